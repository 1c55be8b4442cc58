/*
 * Callbacks for moving an item between two positions and dismissing the item at a position.
 */
package com.valnerix.android.listener;

import android.view.View;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(View view, int position);
}
