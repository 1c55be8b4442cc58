package com.valnerix.android.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.fragment.VKPopularFragment;
import com.valnerix.android.holder.Event;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.receiver.VKAudioReceiver;
import com.valnerix.android.util.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Host;
import stubs.server.Servers;

import static com.valnerix.android.fragment.VKDiscoverTest.open;
import static com.valnerix.android.fragment.VKDiscoverTest.row;
import static com.valnerix.android.fragment.VKDiscoverTest.startLoggedIn;
import static com.valnerix.android.fragment.VKDiscoverTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing VK tracks: the URL from audio.getById, the player page, resuming a paused track, the foreground
 * service, and playback stopped from outside.
 */
@RunWith(RobolectricTestRunner.class)
public class VKPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<VKAudioService> controller;
    private VKAudioService service;
    /**
     * Counts the commands handed over, so each onStartCommand gets a new start id from 1 up, as
     * the system gives.
     */
    private int starts;

    @Before
    public void setUp() {
        Host.setUp();
        Servers.reset();
    }

    /** The process ends: the service goes, with its position timer. */
    @After
    public void tearDown() {
        // Null when no command reached the service; such a test has nothing to destroy.
        if (controller != null) controller.destroy();
    }

    /** Hands the commands started for VKAudioService to it, as the system would; the first one creates it. */
    private Intent deliver() {
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts for other services are taken off the queue and dropped, never run.
            if (!intent.getComponent().getClassName().equals(VKAudioService.class.getName())) continue;
            // Made once, on the first command; later commands reach the same instance, as they
            // would a running service.
            if (service == null) service = (controller = Robolectric.buildService(VKAudioService.class).create()).get();
            service.onStartCommand(intent, 0, ++starts);
            last = intent;
        }
        // The last command handed over, or null when none was waiting.
        return last;
    }

    /** Runs the main looper in short steps (the tracks last 2-3 s) while the network and the service work. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms sleep and 10 ms of looper time: about 6 s of real time
        // before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            deliver();
            // The real sleep gives work off the main thread its time; idleFor only moves the main
            // looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** A finger's tap: down and up on the view, then the click it posts. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, well under the long-press timeout, so the
        // view takes it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The click that the up event posts runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track of the last "audio" broadcast with this command. */
    private VKAudio broadcast(Event command) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Newest first, so a command broadcast more than once gives its latest track; null when it
        // was never sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (command.equals(sent.get(i).getSerializableExtra("command"))) return sent.get(i).getParcelableExtra("vk_audio");
        }
        return null;
    }

    @Test
    public void onlineTrackPlaysAndThePlayerPageControlsIt() throws Exception {
        MainActivity activity = startLoggedIn();
        Fragment popular = open(activity, R.id.vk_popular, VKPopularFragment.class);
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        await(MediaPlayer::isPlayingPlayer);
        assertEquals(Servers.FILES + "audio/-100_1.mp3", broadcast(Event.MP_PREPARED).getUrl());

        activity.findViewById(R.id.equalizer).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("vk_player", page.getAction());
        // bindService from the page is answered with this service's binder; without it the page
        // could not reach the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VKAudioService.class), service.onBind(page));
        // The baseline before the page opens; the closing check compares with it, not with zero.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
        ActivityController<PlayerActivity> pageController = Robolectric.buildActivity(PlayerActivity.class, page).setup();
        PlayerActivity player = pageController.get();
        // The connection callback is posted, so the page knows its service only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = player.findViewById(R.id.player_title);
        ToggleButton playPause = player.findViewById(R.id.player_play_pause);
        assertEquals("Golden Hour", title.getText().toString());

        tap(player.findViewById(R.id.section_play_pause));
        // The toggle follows the service's reply, not the tap itself, so this waits rather than
        // asserting at once.
        await(() -> !playPause.isChecked());
        assertFalse(MediaPlayer.isPlayingPlayer());
        tap(player.findViewById(R.id.section_play_pause));
        await(playPause::isChecked);
        assertTrue(MediaPlayer.isPlayingPlayer());
        // TalkBack's double tap (or a keyboard's Enter) clicks the frame with no touch: it pauses too.
        player.findViewById(R.id.section_play_pause).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        await(() -> !MediaPlayer.isPlayingPlayer() && !playPause.isChecked());

        player.findViewById(R.id.section_next).performClick();
        await(() -> title.getText().toString().equals("Wild Heart") && MediaPlayer.isPlayingPlayer());
        assertEquals(Servers.FILES + "audio/-100_3.mp3", broadcast(Event.MP_PREPARED).getUrl());

        // The page closes: it no longer watches the volume settings.
        pageController.pause().stop().destroy();
        // An equal count means every observer the page added was removed on destroy.
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void pausedTrackTappedAgainResumesWhereItStopped() throws Exception {
        MainActivity activity = startLoggedIn();
        Fragment popular = open(activity, R.id.vk_popular, VKPopularFragment.class);
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        await(MediaPlayer::isPlayingPlayer);
        // The shadow player's position follows this clock, so the pause below comes at 800 ms or
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // A tap on the playing row pauses it.
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        await(() -> !MediaPlayer.isPlayingPlayer());
        int stoppedAt = service.getCurrentPosition();
        assertTrue(stoppedAt >= 800);

        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        // The tap asks for a resume (issue 12.1: a fresh start was asked before, which only the service's own check
        // of the paused line turned into a resume).
        assertEquals(Event.MP_RESUME, deliver().getSerializableExtra("command"));
        assertTrue(MediaPlayer.isPlayingPlayer());
        assertEquals(stoppedAt, service.getCurrentPosition());
    }

    /** The player page that a notification left from an earlier run opens: no track yet, and its service not yet connected. */
    @Test
    public void playerPageBeforeAnyTrackAndItsServiceTakesTaps() {
        // bindService fails for this service, so the page never connects.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, VKAudioService.class));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).setAction("vk_player")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton playPause = player.findViewById(R.id.player_play_pause);

        // Online, the artist line with no track has no artist to look for.
        tap(player.findViewById(R.id.player_artist));
        // The first tap turns the toggle to Pause; the second presses Pause before the service has come.
        tap(player.findViewById(R.id.section_play_pause));
        // With no service the toggle still flips on the tap alone.
        assertTrue(playPause.isChecked());
        tap(player.findViewById(R.id.section_play_pause));
        assertFalse(playPause.isChecked());
    }

    /** A command started for the foreground must bring startForeground soon (a phone ends the app otherwise). */
    @Test
    public void playingIsInTheForegroundAtOnceAndAPauseAsksForNoForegroundStart() throws Exception {
        MainActivity activity = startLoggedIn();
        Fragment popular = open(activity, R.id.vk_popular, VKPopularFragment.class);
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        // No looper idle after this: the foreground must come from onStartCommand itself.
        deliver();
        // In the foreground once the play command is handled, not only once the cover has come.
        assertEquals(102, shadowOf(service).getLastForegroundNotificationId());
        await(MediaPlayer::isPlayingPlayer);

        // The headset comes out: the pause leaves the foreground, so it is no foreground start.
        List<Intent> foregroundStarts = new ArrayList<>();
        // Records the receiver's foreground starts and still passes them on, so the command
        // reaches the service as usual.
        Context receiverContext = new ContextWrapper(service) {
            @Override
            public ComponentName startForegroundService(Intent intent) {
                foregroundStarts.add(intent);
                return super.startForegroundService(intent);
            }
        };
        // A state of 0 in the headset-plug broadcast means the headset was taken out.
        new VKAudioReceiver().onReceive(receiverContext, new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await(() -> !MediaPlayer.isPlayingPlayer() && shadowOf(service).isForegroundStopped());
        // Any command the receiver sent went through a plain start.
        assertTrue(foregroundStarts.isEmpty());
    }

    /** Playback stopped from outside (the stream breaks off, another app takes the sound) plays on when the track is tapped. */
    @Test
    public void trackStoppedFromOutsidePlaysAgainWhenTapped() throws Exception {
        // The network drops half a second into the first stream: the player reports an I/O error.
        int[] breaks = {1};
        // The provider is asked for every source prepared from here on; the counter lets only the
        // first one break.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 2900 ms track that takes 10 ms to prepare.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2900, 10);
            // breaks[0]-- > 0 holds once (1 > 0), then 0 and below fail; an array because the
            // lambda needs an effectively final variable.
            if (breaks[0]-- > 0) info.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        MainActivity activity = startLoggedIn();
        Fragment popular = open(activity, R.id.vk_popular, VKPopularFragment.class);
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        await(MediaPlayer::isPlayingPlayer);
        // The first wait sees the track play, the second the stop that the error at 500 ms brings.
        await(() -> !MediaPlayer.isPlayingPlayer());
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        await(MediaPlayer::isPlayingPlayer);

        // Another app takes the audio focus for good; tapped again, the track asks for the focus anew.
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        // Kept to show that the next play makes a new request rather than keeping this one.
        ShadowAudioManager.AudioFocusRequest held = audio.getLastAudioFocusRequest();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(MediaPlayer.isPlayingPlayer());
        row(popular, "Golden Hour").findViewById(R.id.audio).performClick();
        await(MediaPlayer::isPlayingPlayer);
        // A new request object, not the one held before the loss.
        assertNotSame(held, audio.getLastAudioFocusRequest());
        assertEquals(service, audio.getLastAudioFocusRequest().listener);
        // So does another track started after such a loss.
        ShadowAudioManager.AudioFocusRequest heldAgain = audio.getLastAudioFocusRequest();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        row(popular, "Wild Heart").findViewById(R.id.audio).performClick();
        // A loop rather than an assert: the new request can come later than the play itself.
        await(() -> MediaPlayer.isPlayingPlayer() && heldAgain != audio.getLastAudioFocusRequest());
    }

    /** A search in my music, closed again, leaves each track its place: a tap on a track plays that track. */
    @Test
    public void afterASearchATappedTrackPlays() throws Exception {
        MainActivity activity = startLoggedIn();
        Fragment myMusic = activity.getSupportFragmentManager().findFragmentByTag(VKMyMusicFragment.class.getSimpleName());
        // All three tracks must be in the list before the search filters it.
        await(() -> titles(myMusic).size() == 3);
        View search = myMusic.getView().findViewById(R.id.ic_vk_my_music_action);
        search.performClick();
        ((EditText) myMusic.getView().findViewById(R.id.et_search)).setText("quiet");
        // Lets the filtered list appear before the search is closed.
        shadowOf(Looper.getMainLooper()).idle();
        // The second click closes the search and brings the full list back.
        search.performClick();
        row(myMusic, "Quiet Morning").findViewById(R.id.audio).performClick();
        await(MediaPlayer::isPlayingPlayer);
        // The title, not only playing, shows that the tapped row maps to its own track after the
        // list was restored.
        assertEquals("Quiet Morning", broadcast(Event.MP_PREPARED).getTitle());
    }
}
