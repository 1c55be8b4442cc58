/*
 * Stand-in for com.afollestad.materialdialogs.DialogAction (material-dialogs 0.9.x), which the registry serves only
 * for the old support library. Own code: names the button of a MaterialDialog that was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    /**
     * The library also has NEUTRAL.
     */
    POSITIVE, NEGATIVE
}
