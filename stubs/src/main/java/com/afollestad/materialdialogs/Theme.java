/*
 * Stand-in for com.afollestad.materialdialogs.Theme (material-dialogs 0.9.x), which the registry serves only for the
 * old support library. Own code: the two colour sets a MaterialDialog can be built with.
 */
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT, DARK
}
