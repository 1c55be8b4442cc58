package com.valnerix.android.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.holder.Event;
import com.valnerix.android.model.LocalAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LocalAudioService as the app starts it: a tap in All songs, the notification's actions, headset
 * buttons and plugs, and the end of a track, over the five sample songs (Amber Road, Blue Hour,
 * Copper Sky, Dusk Parade, Ember Tide, in this order).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAudioServiceTest {
    /** The one LocalAudioService the system runs (created at the first start or bind). */
    public static ServiceController<LocalAudioService> service;
    /**
     * Static and never reset, so every start command gets a new id, across tests too.
     */
    private static int startId;

    @Before
    public void setUp() {
        start();
    }

    @After
    public void tearDown() {
        // The service is torn down after each test, so the next test builds its own.
        stop();
    }

    public static void start() {
        Host.setUp();
        // Frames (the equalizer's animation) come only as the test moves the clock, so a track
        // ends only when a test plays it out.
        ShadowChoreographer.setPaused(true);
        // Background work (the notification's cover) runs in turn, so the latest notification wins.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void stop() {
        // Unbound before it is destroyed, as the system would do.
        if (service != null) {
            service.get().onUnbind(null);
            service.destroy();
        }
        // Cleared so the next service() call builds a new instance.
        service = null;
    }

    private static LocalAudioService service() {
        // Created on first use only; later starts and binds reach this same instance.
        if (service == null) service = Robolectric.buildService(LocalAudioService.class).create();
        return service.get();
    }

    /** The system's part: each intent the app started reaches the one service; then 200 ms pass. */
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        // 20 rounds of 10 ms make the 200 ms. Intents started during a round are delivered in the
        // next one.
        for (int round = 0; round < 20; round++) {
            Intent intent;
            // Started intents for other services are taken off the queue and dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(LocalAudioService.class.getName())) {
                    service();
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** A bind (BIND_AUTO_CREATE) gets the binder of that same service, as the system gives it. */
    public static void bindable() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocalAudioService.class);
        // Calling service() here creates the service if no start has done so yet.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service().onBind(intent));
    }

    /** The "audio" broadcasts other than position ticks, each as "COMMAND:title". */
    public static List<String> played() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Position ticks arrive steadily while a track plays and would swamp the list.
            if (!"audio".equals(i.getAction()) || i.getSerializableExtra("command") == Event.MP_TICK) continue;
            LocalAudio audio = i.getParcelableExtra("local_audio");
            // A broadcast with no audio shows as "COMMAND:null".
            out.add(i.getSerializableExtra("command") + ":" + (audio == null ? null : audio.getTitle()));
        }
        return out;
    }

    /** The last n of played(). */
    public static List<String> last(int n) {
        List<String> all = played();
        // With fewer than n entries, all of them are returned.
        return all.subList(Math.max(0, all.size() - n), all.size());
    }

    public static MainActivity startMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_local_all_songs);
        // Loading happens off the main thread, hence the real sleep. It waits up to 50 × (50 ms +
        // 200 ms) for six rows: row 0 and the five songs.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 6); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Measured and laid out so the rows exist as view holders for tap().
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    /** A tap on row n of All songs (row 1 is the first song). */
    public static void tap(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.rv_local_all_songs);
        // Laid out again because the list may have changed since startMain().
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.audio).performClick();
        run();
    }

    private static Notification notification() {
        Context app = RuntimeEnvironment.getApplication();
        // The player's notification, as the service last posted it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
    }

    /** Presses the player notification's action 0 (previous), 1 (play/pause) or 2 (next). */
    private static void press(int action) throws Exception {
        notification().actions[action].actionIntent.send();
        run();
    }

    /** Lets the playing track run until the service reports something. */
    private static void playOut() {
        int before = played().size();
        // At most 100 × 50 ms, 5 s of clock, before giving up.
        for (int i = 0; i < 100 && played().size() == before; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        run();
    }

    /** A headset button pressed (key down and up); the receiver takes one press per 300 ms. */
    private static void button(int keyCode) {
        Context app = RuntimeEnvironment.getApplication();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        run();
        // run()'s 200 ms plus these 150 ms make 350 ms, more than the 300 ms gap, so the next
        // press is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static void prefs(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(key, value).apply();
    }

    @Test
    public void tapInAllSongsPlaysPausesAndResumes() throws Exception {
        MainActivity main = startMain();
        // Row 2 is Blue Hour.
        tap(main, 2);
        assertEquals(Arrays.asList("MP_PREPARING:Blue Hour", "MP_PREPARED:Blue Hour"), played());
        Notification n = notification();
        assertEquals("Blue Hour", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pause", n.actions[1].title);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is the one that opens the player.
        assertEquals("local_player", opens[opens.length - 1].getAction());

        tap(main, 2);
        assertEquals(Arrays.asList("MP_PAUSE:Blue Hour"), last(1));
        assertEquals("play", notification().actions[1].title);
        // A paused notification is not ongoing, so the user can dismiss it.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        tap(main, 2);
        assertEquals(Arrays.asList("MP_RESUME:Blue Hour"), last(1));
        assertEquals("pause", notification().actions[1].title);
    }

    @Test
    public void notificationActionsStepThroughTheQueue() throws Exception {
        // Row 5 is Ember Tide. Next wraps around to Amber Road.
        tap(startMain(), 5);
        press(2);
        assertEquals(Arrays.asList("MP_PREPARING:Amber Road", "MP_PREPARED:Amber Road"), last(2));
        // Previous from Amber Road wraps back to Ember Tide.
        press(0);
        assertEquals("MP_PREPARED:Ember Tide", last(1).get(0));
        press(0);
        assertEquals("MP_PREPARED:Dusk Parade", last(1).get(0));
        assertEquals("Dusk Parade", notification().extras.getString(Notification.EXTRA_TITLE));
        press(1);
        assertEquals(Arrays.asList("MP_PAUSE:Dusk Parade"), last(1));
        press(1);
        assertEquals(Arrays.asList("MP_RESUME:Dusk Parade"), last(1));
    }

    @Test
    public void repeatAndShuffleDecideWhatComesNext() throws Exception {
        // Row 4 is Dusk Parade; playing it out moves on to Ember Tide.
        tap(startMain(), 4);
        // Repeat off (-1): the queue plays on, and stops at the end of its last song.
        playOut();
        assertEquals(Arrays.asList("MP_PREPARING:Ember Tide", "MP_PREPARED:Ember Tide"), last(2));
        playOut();
        assertEquals(Arrays.asList("MP_PAUSE:Ember Tide"), last(1));
        int stopped = played().size();
        // Five more seconds bring no further broadcast once the queue has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(stopped, played().size());

        // Repeat all (0): after the last song comes the first.
        prefs("repeat_state", 0);
        // Plays Ember Tide again so it can run out under repeat all.
        press(1);
        playOut();
        assertEquals(Arrays.asList("MP_PREPARING:Amber Road", "MP_PREPARED:Amber Road"), last(2));

        // Repeat one (1): the song starts again.
        prefs("repeat_state", 1);
        playOut();
        // A repeated song shows as a pause followed by a resume of the same title.
        assertEquals(Arrays.asList("MP_PAUSE:Amber Road", "MP_RESUME:Amber Road"), last(2));

        // Shuffle on (1): next picks any song of the queue, not the following one.
        prefs("shuffle_state", 1);
        List<String> titles = Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide");
        boolean inOrder = true;
        // Twenty presses that all happened to land on the next song in order would be very
        // unlikely under shuffle.
        for (int i = 0; i < 20; i++) {
            int from = titles.indexOf(notification().extras.getString(Notification.EXTRA_TITLE));
            press(2);
            int to = titles.indexOf(notification().extras.getString(Notification.EXTRA_TITLE));
            // The modulo counts Ember Tide (4) to Amber Road (0) as in order.
            inOrder &= to == (from + 1) % 5;
        }
        assertFalse(inOrder);
    }

    @Test
    public void headsetButtonsAndPlugReachThePlayer() throws Exception {
        tap(startMain(), 2);
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(Arrays.asList("MP_PAUSE:Blue Hour"), last(1));
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(Arrays.asList("MP_RESUME:Blue Hour"), last(1));
        // A remote's combined play/pause key toggles too.
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(Arrays.asList("MP_PAUSE:Blue Hour"), last(1));
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(Arrays.asList("MP_RESUME:Blue Hour"), last(1));
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(Arrays.asList("MP_PREPARING:Copper Sky", "MP_PREPARED:Copper Sky"), last(2));
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(Arrays.asList("MP_PREPARING:Blue Hour", "MP_PREPARED:Blue Hour"), last(2));

        // Unplugging pauses; plugging in again plays on.
        Context app = RuntimeEnvironment.getApplication();
        // State 0 is unplugged, state 1 plugged in.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        run();
        assertEquals(Arrays.asList("MP_PAUSE:Blue Hour"), last(1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        run();
        assertEquals(Arrays.asList("MP_RESUME:Blue Hour"), last(1));
        // Playing again, the notification is ongoing once more.
        assertNotEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
    }
}
