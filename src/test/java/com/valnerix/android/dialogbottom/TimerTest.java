package com.valnerix.android.dialogbottom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.shawnlin.numberpicker.NumberPicker;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.service.LocalAudioService;
import com.valnerix.android.service.TimerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import stubs.host.Host;

import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.app;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.click;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.idle;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.row;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.shown;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sleep timer of the player page (TimerDialog): by time (TimerStopwatchFragment and TimerService) and by song
 * count (TimerAudioCountFragment, counted down by LocalAudioService). The services run as the system would run
 * them: each start or stop the app asks for is delivered to one instance per service.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * One instance per service class, as the system keeps; insertion order makes tearDown destroy
     * them in the order they started.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        // Services still running are destroyed so their timers and notifications end with the
        // test.
        for (Service service : services.values()) service.onDestroy();
    }

    @Test
    public void byTimePausesWhenTheTimeRunsOut() throws Exception {
        PlayerActivity player = playAndOpenPlayer();
        // Repeat all: the five short songs go round, so only the timer can stop them.
        player.findViewById(R.id.section_repeat).performClick();
        View timer = openTimer(player);
        click(timer, R.id.section_switch_stopwatch);
        run();
        assertEquals(app().getString(R.string.txt_stopwatch_running),
                notification(101).extras.getString(Notification.EXTRA_TITLE));

        // TimerService counts on a java.util.Timer thread, in real seconds: its ticks are given here, one per second
        // of the looper's clock. The dial was at 0, so the timer was raised to its least, a minute.
        TimerService timerService = (TimerService) services.get(TimerService.class);
        // In the foreground, so that the system keeps it while the app is in the background.
        assertEquals(101, shadowOf(timerService).getLastForegroundNotificationId());
        // The real Timer is cancelled so its thread never ticks on its own; the task then runs
        // only when this loop calls it, in step with the looper's clock.
        ReflectionHelpers.<Timer>getField(timerService, "timerStop").cancel();
        TimerTask tick = ReflectionHelpers.getField(timerService, "tTaskStop");
        // A minute is 60 ticks; 65 leaves a margin. At tick 50 the timer has not run out, so the
        // player must still be playing.
        for (int second = 1; second <= 65; second++) {
            tick.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            run();
            // The player's notification still offers "pause", so playback was not yet stopped.
            if (second == 50) assertEquals("pause", playAction());
        }
        assertEquals("play", playAction());
        // The timer's own notification is gone once it has fired.
        assertNull(notification(101));
    }

    @Test
    public void bySongCountStopsAfterThatManySongs() throws Exception {
        PlayerActivity player = playAndOpenPlayer();
        View timer = openTimer(player);
        ((ViewPager) timer.findViewById(R.id.vp)).setCurrentItem(1);
        idle();
        ((NumberPicker) timer.findViewById(R.id.number_picker)).setValue(2);
        click(timer, R.id.section_switch_audio_count);

        // 30 seconds of the looper's clock covers two short songs and the start of a third.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            run();
        }
        // Amber Road and Blue Hour ended; Copper Sky, next in the list, never started.
        assertEquals("Blue Hour", notification(102).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("play", playAction());
    }

    /** Plays Amber Road from All songs, then opens the player from the playing bar, as a user does. */
    private PlayerActivity playAndOpenPlayer() {
        MainActivity main = startMain();
        row(main.findViewById(R.id.rv_local_all_songs), "Amber Road").findViewById(R.id.audio).performClick();
        run();
        Intent bind = new Intent(app(), LocalAudioService.class);
        // Needs the start delivered by run() above, or the map has no LocalAudioService. Registers
        // its binder so PlayerActivity binds to the same instance run() drives.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                services.get(LocalAudioService.class).onBind(bind));
        main.findViewById(R.id.equalizer).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Opens the activity the playing bar asked for, with its intent.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        run();
        return player;
    }

    private View openTimer(PlayerActivity player) {
        player.findViewById(R.id.section_stopwatch).performClick();
        idle();
        return shown(player, TimerDialog.class);
    }

    /** The middle (play or pause) action of the player's notification. */
    private String playAction() {
        // Index 1 is the middle action.
        return notification(102).actions[1].title.toString();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Runs the main looper, delivering each service start and stop the app asked for, until none is left. */
    private void run() {
        ShadowApplication system = shadowOf(app());
        // At most 20 rounds, so a service that keeps starting or stopping itself cannot hang the
        // test.
        for (int i = 0; i < 20; i++) {
            idle();
            // One pending start and one pending stop are taken per round, the start delivered
            // first.
            Intent start = system.getNextStartedService(), stop = system.getNextStoppedService();
            if (start == null && stop == null) return;
            if (start != null) {
                Class<?> type = type(start.getComponent());
                Service service = services.get(type);
                if (service == null)
                    services.put(type, service = (Service) Robolectric.buildService((Class) type, start).create().get());
                // The start id is always 1.
                service.onStartCommand(start, 0, 1);
            }
            if (stop != null) {
                // Removed, so a later start builds a fresh instance.
                Service service = services.remove(type(stop.getComponent()));
                if (service != null) service.onDestroy();
            }
        }
    }

    private static Class<?> type(ComponentName name) {
        try {
            return Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
