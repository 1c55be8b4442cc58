package com.valnerix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.listener.BubbleTextGetterListener;

/**
 * A scroll handle beside a RecyclerView, with a bubble showing the text of the item under it.
 * Dragging the handle moves the list so the item at the same share of the list is at the top:
 * the handle at the top shows the first item, at the bottom the last. The adapter is read
 * when the handle is dragged, because the lists set or replace it after setRecyclerView, and
 * the bubble text comes from it when it is a BubbleTextGetterListener.
 */
public class FastScroller extends LinearLayout {

    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            // While the handle is held, it sets the list position and not the other way round.
            if (handle.isSelected()) return;
            // Range is how far the list can scroll. It is zero or less when everything fits, and
            // then the handle stays at the top.
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            float share = range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0f;
            // The handle travels over the view height less its own height, so at share 1 its
            // bottom meets the view's bottom.
            handle.setY(share * (getHeight() - handle.getHeight()));
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;

        bubble = new TextView(context);
        bubble.setBackgroundResource(R.drawable.fast_scroller_bubble);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(22);
        bubble.setGravity(Gravity.CENTER);
        bubble.setVisibility(INVISIBLE);
        // The bubble is 48 by 48 dp. It stays hidden until a drag finds text for it.
        addView(bubble, new LayoutParams(Math.round(48 * density), Math.round(48 * density)));

        handle = new View(context);
        handle.setBackgroundResource(R.drawable.fast_scroller_handle);
        handle.setContentDescription(getResources().getString(R.string.cd_fast_scroller));
        // The handle is 8 dp wide and 48 dp tall, with a 4 dp gap from the bubble.
        LayoutParams handleParams = new LayoutParams(Math.round(8 * density), Math.round(48 * density));
        handleParams.leftMargin = Math.round(4 * density);
        addView(handle, handleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The scroll listener keeps the handle following the list when it is not held.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's strip starts a drag; the bubble area lets
                // touches through to the list.
                if (event.getX() < handle.getX() - handle.getWidth()) return false;
                handle.setSelected(true);
                // This stops the list or pager from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN falls through on purpose, so the first touch already moves the list.
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Deselecting lets onScrolled place the handle again.
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Centres the handle on y and scrolls the list to the item at the handle's share of the
     * track, e.g. the handle half way down a list of 101 items shows item 50 at the top.
     */
    private void moveTo(float y) {
        int track = getHeight() - handle.getHeight();
        // The handle is centred on the finger and kept within 0..track.
        float handleY = Math.max(0, Math.min(track, y - handle.getHeight() / 2f));
        handle.setY(handleY);
        // The bubble's bottom lines up with the handle's bottom and is kept inside the view.
        bubble.setY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), handleY + handle.getHeight() - bubble.getHeight())));

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // On an empty list or with no adapter, the handle still moves, but nothing scrolls and no
        // bubble appears.
        if (adapter == null || adapter.getItemCount() == 0) return;
        int position = Math.round(handleY / track * (adapter.getItemCount() - 1));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // With any other adapter the bubble stays hidden.
        if (adapter instanceof BubbleTextGetterListener) {
            bubble.setText(((BubbleTextGetterListener) adapter).getTextToShowInBubble(position));
            bubble.setVisibility(VISIBLE);
        }
    }
}
