/*
 * Single callback handed the RecyclerView.ViewHolder for which a drag should begin.
 */
package com.valnerix.android.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
