/*
 * Checks under Robolectric that dragging the fast scroller of the local all-songs list moves the
 * label in its first child with the touch. It builds MainActivity, waits for the list to fill,
 * then sends a press at the top and a move to the bottom of the scroller, reading the label after
 * each.
 */
package com.valnerix.android.view;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FastScrollerTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** All songs: the header row, then Amber Road ... Ember Tide; the bubble shows the first letter of the song under the handle. */
    @Test
    public void draggingTheHandleOverAllSongsShowsTheSongUnderIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_local_all_songs);
        // Polls at most 50 times, each a 50 ms real sleep for background loading and 200 ms of
        // main-looper time, until the adapter holds at least 6 rows; if it never does, the loop
        // just ends and the label assertions fail.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 6); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        FastScroller scroller = activity.findViewById(R.id.fast_scroller);
        // Two pixels inside the right edge, so the touch lands within the scroller's bounds; y
        // then goes from 0 to its full height.
        float x = scroller.getWidth() - 2;
        drag(scroller, MotionEvent.ACTION_DOWN, x, 0);
        assertEquals("A", ((TextView) scroller.getChildAt(0)).getText().toString());
        drag(scroller, MotionEvent.ACTION_MOVE, x, scroller.getHeight());
        assertEquals("E", ((TextView) scroller.getChildAt(0)).getText().toString());
    }

    private static void drag(FastScroller scroller, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same for every event; idling the main looper runs what the
        // touch posted before the label is read.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
