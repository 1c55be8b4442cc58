package com.valnerix.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.listener.BubbleTextGetterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastScrollerTest {

    /** 101 rows of 40 px; the bubble text is the row number. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BubbleTextGetterListener {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(String.valueOf(position));
        }

        @Override
        public int getItemCount() {
            return 101;
        }

        @Override
        public String getTextToShowInBubble(int pos) {
            return "#" + pos;
        }
    }

    @Test
    public void draggingTheHandleMovesTheListToThePositionUnderIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        FastScroller scroller = new FastScroller(activity, null);
        root.addView(list);
        root.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        activity.setContentView(root);
        scroller.setRecyclerView(list);
        // As in the list screens, the adapter comes after setRecyclerView.
        list.setAdapter(new Rows());
        shadowOf(Looper.getMainLooper()).idle();

        float x = scroller.getWidth() - 2;
        drag(scroller, MotionEvent.ACTION_DOWN, x, scroller.getHeight() / 2f);
        assertEquals(50, manager.findFirstVisibleItemPosition());
        assertEquals("#50", ((TextView) scroller.getChildAt(0)).getText().toString());

        drag(scroller, MotionEvent.ACTION_MOVE, x, scroller.getHeight());
        assertEquals(100, manager.findLastVisibleItemPosition());

        drag(scroller, MotionEvent.ACTION_MOVE, x, 0);
        assertEquals(0, manager.findFirstVisibleItemPosition());
    }

    private static void drag(FastScroller scroller, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
