/*
 * Two no-argument hooks, one for an item becoming selected and one for clearing it.
 */
package com.valnerix.android.listener;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
