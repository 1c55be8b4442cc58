package com.valnerix.android.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds empty space below the last item of a list, so the bottom player bar does not cover it.
 */
public class RecyclerViewDecoration extends RecyclerView.ItemDecoration {

    private final int bottomPadding;

    public RecyclerViewDecoration(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Only the last adapter position gets the space. All other items get no offset.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom = bottomPadding;
        }
    }
}
