/*
 * Starts MainActivity the way the launcher does, then checks that All songs lists the sample
 * library and that the rating prompt is set up for the app's own package.
 */
package com.valnerix.android.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chameleon.rateapp.RateApp;
import com.valnerix.android.BuildConfig;
import com.valnerix.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void launcherStartsWithAllSongs() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_local_all_songs);
        // Each round sleeps 50 ms of real time for background loading, then runs 200 ms of
        // main-looper time; the loop stops after 50 rounds or once the adapter holds at least five
        // items.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 5); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // A RecyclerView creates no row views until it is measured and laid out, so
        // findViewsWithText would find nothing before this.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<View> found = new ArrayList<>();
        list.findViewsWithText((ArrayList<View>) found, "Amber Road", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(1, found.size());
        // The start also sets up the app-store rating prompt for the app's own store page.
        assertEquals(BuildConfig.APPLICATION_ID, RateApp.getPackageName());
    }
}
