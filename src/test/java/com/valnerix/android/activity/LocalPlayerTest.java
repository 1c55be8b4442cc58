/*
 * Player and queue tests for PlayerActivity opened on a local song, built on
 * LocalAudioServiceTest's static helpers: start and stop bracket each test, startMain and tap play
 * a row of All songs, and last(n) gives the latest n player events as "EVENT:Title" strings.
 * openPlayer ties these together, building the player from the intent the equalizer click started
 * and laying its window out at 1080×1920 so touches land on real coordinates. touch synthesises a
 * whole gesture, and tapAt, swipe and the drag in the queue test all go through it. Results are
 * read from those event strings, broadcast ticks, default preferences, AudioManager and MediaStore
 * playlists.
 */
package com.valnerix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.fragment.LocalPlaylistHolderFragment;
import com.valnerix.android.holder.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.valnerix.android.service.LocalAudioServiceTest.bindable;
import static com.valnerix.android.service.LocalAudioServiceTest.last;
import static com.valnerix.android.service.LocalAudioServiceTest.run;
import static com.valnerix.android.service.LocalAudioServiceTest.start;
import static com.valnerix.android.service.LocalAudioServiceTest.startMain;
import static com.valnerix.android.service.LocalAudioServiceTest.stop;
import static com.valnerix.android.service.LocalAudioServiceTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player page and its queue page (PlayerActivity as MainActivity's equalizer opens it for a
 * local song), over the five sample songs in All songs order: Amber Road, Blue Hour, Copper Sky,
 * Dusk Parade, Ember Tide.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {

    @Before
    public void setUp() {
        start();
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Controller of the player most recently opened by openPlayer, kept so a test can later pause,
     * stop and destroy that activity; each openPlayer call replaces it.
     */
    private static ActivityController<PlayerActivity> playerController;

    /** Plays row n of All songs, then taps the equalizer, which opens the player. */
    private static PlayerActivity openPlayer(int row) throws Exception {
        MainActivity main = startMain();
        tap(main, row);
        return openPlayer(main);
    }

    /** Taps the equalizer, which opens the player of the song played last. */
    private static PlayerActivity openPlayer(MainActivity main) {
        // bindable is called before the equalizer click, and so before the player below is built
        // from the started intent.
        bindable();
        main.findViewById(R.id.equalizer).performClick();
        // The click only records the intent; the test builds the activity from it, and the
        // "local_player" action marks it as the local-song player.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("local_player", open.getAction());
        playerController = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        PlayerActivity player = playerController.get();
        run();
        // A fixed 1080×1920 layout gives every view a real width and height, which tapAt and the
        // touch coordinates depend on.
        layout(player);
        return player;
    }

    /**
     * Exact measure specs force the decor view to 1080×1920 whatever screen is configured, and
     * layout places it at the origin; touch calls this after every move so a dragged row's
     * position is current.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** A finger down at (x, y) of the view, moved by (dx, dy) in steps, and lifted. */
    private static void touch(View view, float x, float y, float dx, float dy, int steps) {
        // All events share one down time, so the views receive them as a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            // Each move waits 16 ms of looper time, about one frame, so posted work and scrolling
            // run between moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / steps, y + dy * i / steps, 0));
            layout((Activity) view.getContext());
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapAt(View view, float fraction) {
        // The tap lands at that fraction of the view's width, halfway down; on a SeekBar, 0.6 is
        // 60% along its width.
        touch(view, view.getWidth() * fraction, view.getHeight() / 2f, 0, 0, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest position tick the service broadcast. */
    private static int lastTick() {
        // Every recorded broadcast is walked, so the last matching tick wins; -1 means no tick has
        // been seen or it had no playing_ms.
        int ms = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("audio".equals(i.getAction()) && i.getSerializableExtra("command") == Event.MP_TICK)
                ms = i.getIntExtra("playing_ms", -1);
        return ms;
    }

    /** The system keeps the stream volume under Settings.System, and tells its observers. */
    private static void volumeStored() {
        // Calling onChange on every observer of Settings.System plays the system's part after a
        // volume change, so the player reads the current stream volume.
        for (ContentObserver observer : shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI)) observer.onChange(false);
    }

    @Test
    public void playerPageControlsThePlayer() throws Exception {
        // Row 2 is Blue Hour, the second song: position 0 of the list is not a song row.
        PlayerActivity player = openPlayer(2);
        assertEquals("Blue Hour", text(player, R.id.player_title));
        // Another app's "audio" broadcast without a command changes nothing.
        player.sendBroadcast(new Intent("audio"));
        run();
        assertEquals("Blue Hour", text(player, R.id.player_title));

        // Play and pause are toggled through real touch events on the section, not performClick.
        tapAt(player.findViewById(R.id.section_play_pause), 0.5f);
        run();
        assertEquals(Arrays.asList("MP_PAUSE:Blue Hour"), last(1));

        // Seeking (here while paused): the position ticks then report the chosen place.
        SeekBar progress = player.findViewById(R.id.sb_progress);
        // half must exceed 500 and the last tick must still be below it, so a tick past half after
        // tapping 60% along can only come from the seek.
        int half = progress.getMax() / 2;
        assertTrue(half > 500 && lastTick() < half);
        tapAt(progress, 0.6f);
        run();
        // Waits up to 100 rounds of 10 ms real time for the service to send a tick at the new
        // place.
        for (int i = 0; i < 100 && lastTick() < half; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lastTick() > half);

        tapAt(player.findViewById(R.id.section_play_pause), 0.5f);
        run();
        assertEquals(Arrays.asList("MP_RESUME:Blue Hour"), last(1));

        // Next moves to Copper Sky and previous returns to Blue Hour; each change reports
        // PREPARING then PREPARED for the new song.
        player.findViewById(R.id.section_next).performClick();
        run();
        assertEquals(Arrays.asList("MP_PREPARING:Copper Sky", "MP_PREPARED:Copper Sky"), last(2));
        assertEquals("Copper Sky", text(player, R.id.player_title));
        player.findViewById(R.id.section_prev).performClick();
        run();
        assertEquals(Arrays.asList("MP_PREPARING:Blue Hour", "MP_PREPARED:Blue Hour"), last(2));

        player.findViewById(R.id.section_shuffle).performClick();
        player.findViewById(R.id.section_repeat).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(player).getInt("shuffle_state", 0));
        // repeat_state is read with default -1, so 0 shows the click stored a value rather than
        // the key being absent.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(player).getInt("repeat_state", -1));

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = player.findViewById(R.id.sb_volume);
        // A tap in the middle of the volume bar must give a level strictly between 0 and the
        // maximum, and the stream volume must equal the slider.
        tapAt(volume, 0.5f);
        volumeStored();
        assertTrue(volume.getProgress() > 0 && volume.getProgress() < volume.getMax());
        assertEquals(volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.findViewById(R.id.volume_full).performClick();
        volumeStored();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.findViewById(R.id.volume_zero).performClick();
        volumeStored();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A change made elsewhere (the phone's volume keys) moves the slider.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        volumeStored();
        assertEquals(7, volume.getProgress());
    }

    /** The scale the cover card's latest animation leaves it at. */
    private static float coverScale(PlayerActivity player) {
        // With the start time set to 0, asking for the transformation at 60 000 ms reads it long
        // after the animation began; MSCALE_X of its matrix is the horizontal scale of the card.
        Animation animation = player.findViewById(R.id.cover_card_view).getAnimation();
        Transformation end = new Transformation();
        animation.setStartTime(0);
        animation.getTransformation(60_000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pausedSongsCoverGrowsOnPlayAndLeavingDropsTheVolumeObserver() throws Exception {
        MainActivity main = startMain();
        // Tapping row 2 twice plays Blue Hour and then pauses it, so the player opens on a paused
        // song.
        tap(main, 2);
        tap(main, 2);
        // Observer count taken before the player opens; destroying the player must bring it back
        // to this number.
        int observers = shadowOf(main.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
        PlayerActivity player = openPlayer(main);
        // A paused song's cover is at 0.7 scale, and playing grows it to 1.
        assertEquals(0.7f, coverScale(player), 0.01f);
        tapAt(player.findViewById(R.id.section_play_pause), 0.5f);
        run();
        assertEquals(Arrays.asList("MP_RESUME:Blue Hour"), last(1));
        assertEquals(1f, coverScale(player), 0.01f);

        // Tearing the player down through its controller is what must unregister its volume
        // observer.
        playerController.pause().stop().destroy();
        assertEquals(observers, shadowOf(main.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    /** The titles the queue page shows, top to bottom. */
    private static List<String> rows(RecyclerView list) {
        // Laid out again first so a holder exists for every row; position 0 is skipped, so the
        // result holds only the song titles, and all rows must fit in 1920 px or a holder is null.
        layout((Activity) list.getContext());
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.audio_title))
                    .getText().toString());
        return titles;
    }

    /** Swipes row n of the queue toward the start edge. */
    private static void swipe(RecyclerView list, int row) {
        // The finger starts at x = 1000 on the row's middle and moves 900 px toward x = 100 in 8
        // steps; then 10 rounds of 50 ms, each with a relayout, let the swipe finish.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        touch(list, 1000, item.getTop() + item.getHeight() / 2f, -900, 0, 8);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout((Activity) list.getContext());
        }
    }

    @Test
    public void queuePageMovesRemovesAndSaves() throws Exception {
        // Row 3 plays Copper Sky; page 1 of the view pager is the queue.
        PlayerActivity player = openPlayer(3);
        ((ViewPager) player.findViewById(R.id.view_pager)).setCurrentItem(1);
        run();
        RecyclerView list = null;
        // The queue list lives in LocalPlaylistHolderFragment; if none is found, list stays null
        // and rows fails.
        for (Fragment f : player.getSupportFragmentManager().getFragments())
            if (f instanceof LocalPlaylistHolderFragment) list = f.getView().findViewById(R.id.rv);
        List<String> all = Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide");
        assertEquals(all, rows(list));

        // The playing song can't be swiped away.
        swipe(list, 3);
        assertEquals(all, rows(list));

        // Dragging Amber Road by its handle two rows down; the rest of Copper Sky plays in that order.
        View handle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.audio_action);
        // The handle's window position minus the list's gives its place inside the list; starting
        // at the handle's centre and moving down 2.2 handle heights in 12 steps carries Amber Road
        // past two rows.
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        touch(list, at[0] - origin[0] + handle.getWidth() / 2f, at[1] - origin[1] + handle.getHeight() / 2f,
                0, handle.getHeight() * 2.2f, 12);
        List<String> moved = Arrays.asList("Blue Hour", "Copper Sky", "Amber Road", "Dusk Parade", "Ember Tide");
        assertEquals(moved, rows(list));
        // Up to 100 rounds of 50 ms looper time, 5 s, for the player to reach Amber Road, which
        // now follows Copper Sky.
        for (int i = 0; i < 100 && !last(1).get(0).equals("MP_PREPARED:Amber Road"); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Arrays.asList("MP_PREPARING:Amber Road", "MP_PREPARED:Amber Road"), last(2));

        // Swiped away, then back with UNDO; then another one away.
        swipe(list, 4);
        assertEquals(Arrays.asList("Blue Hour", "Copper Sky", "Amber Road", "Ember Tide"), rows(list));
        ArrayList<View> undo = new ArrayList<>();
        // UNDO is found by its text anywhere in the player's window.
        player.getWindow().getDecorView().findViewsWithText(undo, "UNDO", View.FIND_VIEWS_WITH_TEXT);
        undo.get(0).performClick();
        assertEquals(moved, rows(list));
        swipe(list, 5);
        assertEquals(moved.subList(0, 4), rows(list));

        // Save the queue as a new playlist.
        player.findViewById(R.id.add_to_playlist).performClick();
        run();
        ArrayList<View> create = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(create,
                player.getString(R.string.txt_create_new_playlist), View.FIND_VIEWS_WITH_TEXT);
        create.get(0).performClick();
        run();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Road trip");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        run();
        List<String> saved = new ArrayList<>();
        // The playlist is read back from MediaStore: its id by name, or -1 if none was saved, then
        // its members ordered by PLAY_ORDER, which must equal the queue after the removals.
        try (Cursor playlists = player.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{"Road trip"}, null);
             Cursor songs = player.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                     playlists.moveToFirst() ? playlists.getLong(0) : -1), new String[]{MediaStore.Audio.Media.TITLE},
                     null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (songs.moveToNext()) saved.add(songs.getString(0));
        }
        assertEquals(moved.subList(0, 4), saved);
    }
}
