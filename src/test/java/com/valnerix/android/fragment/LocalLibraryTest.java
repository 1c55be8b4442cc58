/*
 * Drives MainActivity through the local library screens (All songs, albums, artists, folders,
 * search and the local settings) and checks what their lists show and what the player queues and
 * plays. Each test calls start(), then finds rows by their exact text, clicks them, and lets time
 * pass through step(), the one loop that advances the main looper, gives background threads real
 * time, and hands LocalAudioService its start requests. list() and waitFor() poll up to 100 steps
 * and fail the test if their condition never holds, so a slow load shows up as an assertion error
 * rather than a hang.
 */
package com.valnerix.android.fragment;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mpatric.mp3agic.Mp3File;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.SettingsActivity;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.service.LocalAudioService;
import com.valnerix.android.util.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Host;
import stubs.host.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local library driven through MainActivity over the MediaStore stand-in's five sample songs
 * (title - artist - album - year added): Amber Road - Cedar Lane - Harbor Lights - 2019,
 * Blue Hour - Cedar Lane - Harbor Lights - 2016, Copper Sky - Aria Moss - Quiet Fields - 2020,
 * Dusk Parade - Echo Vale - Night Market - 2017, Ember Tide - Bram Oak - Open Water - 2018.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    /**
     * The application whose shadow supplies the popup windows and the queue of requested service
     * starts, and whose preferences and content resolver the tests read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can drive the activity's lifecycle (pause, stop, destroy, restart) after
     * setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until step() first sees a start request for LocalAudioService; from then on the same
     * controller receives every later start, so one service instance handles all commands of a
     * test.
     */
    private ServiceController<LocalAudioService> service;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void allSongsFollowEachSortOrder() {
        start();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        assertEquals(Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide"), texts(list, R.id.audio_title));
        // Row n-1 is the title order expected after choosing popup item n % 5; the last row is for
        // item 0 and equals the order the list opens with.
        String[][] orders = {
                {"Ember Tide", "Dusk Parade", "Copper Sky", "Blue Hour", "Amber Road"},
                {"Copper Sky", "Ember Tide", "Amber Road", "Blue Hour", "Dusk Parade"},
                {"Dusk Parade", "Amber Road", "Blue Hour", "Ember Tide", "Copper Sky"},
                {"Copper Sky", "Amber Road", "Ember Tide", "Dusk Parade", "Blue Hour"},
                {"Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide"}};
        // Passes pick items 1, 2, 3, 4 and then 0, so every sort is visited and the list ends back
        // in its first order.
        for (int order = 1; order <= 5; order++) {
            // The sort control sits in the first laid-out child of the list.
            list.getChildAt(0).findViewById(R.id.sort).performClick();
            ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, order % 5, 0);
            // The sorted rows load asynchronously, so rows are read only once the list is visible
            // again.
            waitFor(() -> list.getVisibility() == View.VISIBLE);
            // The stored preference holds the chosen popup position, e.g. 2 on the second pass.
            assertEquals(order % 5, PreferenceManager.getDefaultSharedPreferences(app).getInt("local_audio_sort", -1));
            assertEquals(Arrays.asList(orders[order - 1]), texts(list, R.id.audio_title));
        }
    }

    @Test
    public void aLongListShowsEverySongBetweenItsAds() throws Exception {
        // 40 more songs make 45: two blocks of 22 rows, each followed by an ad, and one song more.
        Mp3File mp3 = new Mp3File(new File(Host.MUSIC_SAMPLES, "Ember Tide.mp3"));
        // Without the tag each copy is untitled, so it is listed under its file name, "Track 01"
        // to "Track 40"; the two-digit form keeps Track 10 after Track 09 in title order.
        mp3.removeId3v2Tag();
        for (int i = 1; i <= 40; i++)
            mp3.save(new File(MediaStoreProvider.musicDir(), String.format("Track %02d.mp3", i)).getAbsolutePath());
        start();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Position 0 is skipped and position 1's view type is taken as the song row type, so ad
        // rows are left out of the count; for 45 songs, two ads and the first row the adapter
        // holds 48 items and last is 47.
        int last = adapter.getItemCount() - 1, songs = 0;
        for (int i = 1; i <= last; i++) if (adapter.getItemViewType(i) == adapter.getItemViewType(1)) songs++;
        assertEquals(45, songs);
        // A child exists only for rows inside the laid-out height, so the list is scrolled and
        // laid out before the last row's holder is looked up.
        list.scrollToPosition(last);
        layout(list);
        // All five sample titles sort before "Track", so the last row is the last track.
        assertEquals("Track 40", ((TextView) list.findViewHolderForAdapterPosition(last).itemView
                .findViewById(R.id.audio_title)).getText().toString());
    }

    @Test
    public void leavingWhileTheSongsLoadEndsQuietly() {
        start();
        List<Runnable> loads = new ArrayList<>();
        // Background loads are collected here instead of run, holding the load that onRefresh()
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((LocalAllSongsFragment) fragment(LocalAllSongsFragment.class)).onRefresh();
        // The activity is gone before the held load runs.
        controller.pause().stop().destroy();
        // The load finishes after its screen was destroyed; the test passes only if this and the
        // delivery of its result on the main looper throw nothing.
        for (Runnable load : loads) load.run();
        idle();
    }

    @Test
    public void shuffleAllReordersTheListAndTheQueue() {
        start();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        // A song is started first so there is a queue for the shuffle to reorder.
        click(list, "Dusk Parade", R.id.audio);
        waitFor(MediaPlayer::isPlayingPlayer);
        list.getChildAt(0).findViewById(R.id.shuffle_all).performClick();
        List<String> shown = texts(list, R.id.audio_title);
        // The shuffled order is random, so only the set of titles is compared.
        assertEquals(new HashSet<>(Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide")), new HashSet<>(shown));
        List<String> queue = new ArrayList<>();
        for (LocalAudio audio : LocalPlaylistHolder.getInstance().getPlaylist()) {
            // Each queued song's line must equal its position in the queue.
            assertEquals(queue.size(), audio.getLine());
            queue.add(audio.getTitle());
        }
        // The queue must follow the shuffled order the list shows, row for row.
        assertEquals(shown, queue);
    }

    @Test
    public void tappingASongPlaysPausesAndResumesIt() {
        start();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        View equalizer = activity.findViewById(R.id.equalizer_view);
        click(list, "Blue Hour", R.id.audio);
        waitFor(MediaPlayer::isPlayingPlayer);
        // Only the second row, Blue Hour, shows its equalizer.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE), visibility(list, R.id.audio_equalizer));
        assertTrue(running(equalizer));
        assertTrue(running(row(list, "Blue Hour").findViewById(R.id.audio_equalizer)));

        // A second tap on the playing song pauses it: its row keeps the equalizer visible but
        // still.
        click(list, "Blue Hour", R.id.audio);
        waitFor(() -> !running(equalizer));
        assertFalse(MediaPlayer.isPlayingPlayer());
        assertEquals(View.VISIBLE, row(list, "Blue Hour").findViewById(R.id.audio_equalizer).getVisibility());
        assertFalse(running(row(list, "Blue Hour").findViewById(R.id.audio_equalizer)));

        // A third tap resumes the same song rather than restarting another.
        click(list, "Blue Hour", R.id.audio);
        waitFor(() -> running(equalizer));
        assertTrue(MediaPlayer.isPlayingPlayer());
        assertTrue(running(row(list, "Blue Hour").findViewById(R.id.audio_equalizer)));
    }

    @Test
    public void albumShowsItsSongsAndPlaysAll() throws Exception {
        start();
        menuCard(R.id.local_albums);
        RecyclerView albums = list(LocalAlbumsFragment.class, R.id.rv_local_albums);
        assertEquals(Arrays.asList("Harbor Lights", "Night Market", "Open Water", "Quiet Fields"), texts(albums, R.id.item_title));
        click(albums, "Harbor Lights", R.id.item_row);
        RecyclerView songs = list(LocalAlbumSongsFragment.class, R.id.rv_local_album_songs);
        assertEquals("Harbor Lights", ((TextView) view(LocalAlbumSongsFragment.class, R.id.album_title)).getText().toString());
        assertEquals(Arrays.asList("Amber Road", "Blue Hour"), texts(songs, R.id.audio_title));
        // The header shows the album's cover in the middle and, behind it, a blurred copy read at a sixth of its size.
        byte[] cover = new Mp3File(new File(Host.MUSIC_SAMPLES, "Amber Road.mp3").getPath()).getId3v2Tag().getAlbumImage();
        Bitmap art = BitmapFactory.decodeByteArray(cover, 0, cover.length);
        ImageView mid = (ImageView) view(LocalAlbumSongsFragment.class, R.id.album_cover_mid);
        ImageView back = (ImageView) view(LocalAlbumSongsFragment.class, R.id.album_cover);
        // The back image is checked by width: integer division means a 600-pixel-wide cover gives
        // a 100-pixel back bitmap, and a 605-pixel one also gives 100.
        waitFor(() -> mid.getDrawable() instanceof BitmapDrawable && back.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth() == art.getWidth() / 6);
        // sameAs compares size, configuration and every pixel, so the middle image must be the
        // decoded cover itself.
        assertTrue(art.sameAs(((BitmapDrawable) mid.getDrawable()).getBitmap()));
        view(LocalAlbumSongsFragment.class, R.id.play_all_local_album_songs).performClick();
        waitFor(MediaPlayer::isPlayingPlayer);
        // Play all starts with the album's first song, Amber Road.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), visibility(songs, R.id.audio_equalizer));
        // The queue holds only the album's two songs, not the whole library.
        assertEquals(2, LocalPlaylistHolder.getInstance().getPlaylist().size());
    }

    @Test
    public void artistShowsItsSongs() {
        start();
        menuCard(R.id.local_artists);
        RecyclerView artists = list(LocalArtistsFragment.class, R.id.rv_local_artists);
        // Artists are listed by name, each once, though Cedar Lane has two songs.
        assertEquals(Arrays.asList("Aria Moss", "Bram Oak", "Cedar Lane", "Echo Vale"), texts(artists, R.id.item_title));
        click(artists, "Cedar Lane", R.id.item_row);
        RecyclerView songs = list(LocalArtistSongsFragment.class, R.id.rv_local_artist_songs);
        assertEquals("Cedar Lane", ((TextView) view(LocalArtistSongsFragment.class, R.id.artist_name)).getText().toString());
        assertEquals(Arrays.asList("Amber Road", "Blue Hour"), texts(songs, R.id.audio_title));
    }

    @Test
    public void folderBrowsesToMusicAndPlaysAFile() {
        start();
        menuCard(R.id.local_folders);
        RecyclerView folders = list(LocalFoldersFragment.class, R.id.rv_local_folders);
        // It opens on the storage root, which holds Music.
        click(folders, MediaStoreProvider.musicDir().getName(), R.id.item_row);
        // The ".." row, to go up a level, comes before the files, which are listed by name with
        // their extension.
        assertEquals(Arrays.asList("..", "Amber Road.mp3", "Blue Hour.mp3", "Copper Sky.mp3", "Dusk Parade.mp3", "Ember Tide.mp3"),
                texts(folders, R.id.item_title));
        click(folders, "Copper Sky.mp3", R.id.item_row);
        waitFor(MediaPlayer::isPlayingPlayer);
        assertEquals("Copper Sky", LocalPlaylistHolder.getInstance().getItemPlaying().getTitle());
        // A file played from a folder is queued alone.
        assertEquals(1, LocalPlaylistHolder.getInstance().getPlaylist().size());
    }

    @Test
    public void searchFindsAlbumsArtistsPlaylistsAndSongs() {
        // The playlist is added to the MediaStore before start so the search can find it.
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Guitar Mix");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        start();
        view(LocalAllSongsFragment.class, R.id.search).performClick();
        idle();
        ((EditText) view(SearchLocalFragment.class, R.id.text)).setText("ar");
        RecyclerView results = list(SearchLocalFragment.class, R.id.rv_search);
        // The query matches regardless of case ("ar" finds Aria Moss) and anywhere in a name
        // (Harbor Lights, Cedar Lane, Dusk Parade); results come grouped as albums, artists,
        // playlists, then songs, while Amber Road and Bram Oak hold no "ar" and are left out.
        assertEquals(Arrays.asList("Harbor Lights", "Night Market", "Aria Moss", "Cedar Lane", "Guitar Mix", "Dusk Parade"),
                texts(results, R.id.item_title));
    }

    @Test
    public void fullScanInSettingsFindsANewFile() throws Exception {
        start();
        // The file is written after the start-up scan, so only the full scan can add it.
        File added = newSong();
        activity.findViewById(R.id.toggle_settings).performClick();
        // The main screen is paused and stopped, as when the settings screen covers it.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView prefs = ((LocalSettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("LocalSettingsFragment")).getListView();
        // -1 clicks the whole preference row, found by its title.
        click(prefs, app.getString(R.string.pref_title_full_scan), -1);
        // Polls the MediaStore for exactly one row whose file path is the new file's.
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{added.getAbsolutePath()}, null)) {
                return c.getCount() == 1;
            }
        });
        settings.finish();
        // Back on the main screen, its list is refreshed to read the updated MediaStore.
        controller.restart().resume();
        ((LocalAllSongsFragment) fragment(LocalAllSongsFragment.class)).onRefresh();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        // Six songs plus the list's first, non-song item make 7.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertTrue(texts(list, R.id.audio_title).contains("Night Swim"));
    }

    @Test
    public void autoScanOnStartFindsANewFile() throws Exception {
        // The file exists before start, so the scan run on start can add it.
        newSong();
        start();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        assertEquals(Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade", "Ember Tide", "Night Swim"),
                texts(list, R.id.audio_title));
    }

    @Test
    public void settingsSwitchesAreStoredAndFollowed() throws Exception {
        start();
        activity.findViewById(R.id.toggle_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView prefs = ((LocalSettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("LocalSettingsFragment")).getListView();
        // Each click flips a switch; reading them with a default of true and getting false shows a
        // stored false.
        click(prefs, app.getString(R.string.pref_title_fast_scroll), -1);
        click(prefs, app.getString(R.string.pref_title_auto_scan), -1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fast_scroll", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_scan", true));
        settings.finish();
        // The albums page already built still shows its fast scroller; the setting takes effect
        // only once the page is opened again.
        assertEquals(View.VISIBLE, view(LocalAlbumsFragment.class, R.id.fast_scroller).getVisibility());
        menuCard(R.id.local_albums);
        assertEquals(View.GONE, view(LocalAlbumsFragment.class, R.id.fast_scroller).getVisibility());

        // Without auto scan a new start lists only what the MediaStore already knows.
        newSong();
        // A second MainActivity is launched; the first is left as it was.
        start();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        // Extra steps give any scan started on launch time to finish before counting.
        idle();
        // Five songs plus the first item: Night Swim is not listed.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view(LocalAllSongsFragment.class, R.id.fast_scroller).getVisibility());
    }

    /** A song the MediaStore does not know yet, put in the music folder (no tags: its title is its name). */
    private static File newSong() throws Exception {
        Mp3File mp3 = new Mp3File(new File(Host.MUSIC_SAMPLES, "Ember Tide.mp3"));
        // Without its tag the copy is titled by its file name, "Night Swim".
        mp3.removeId3v2Tag();
        File file = new File(MediaStoreProvider.musicDir(), "Night Swim.mp3");
        mp3.save(file.getAbsolutePath());
        return file;
    }

    private void start() {
        // Launched with the launcher's intent, as a user opening the app would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        RecyclerView list = list(LocalAllSongsFragment.class, R.id.rv_local_all_songs);
        // The list is set up only when its adapter is attached and it is visible.
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
    }

    private void menuCard(int id) {
        // The menu is opened from All songs and the looper run before the card is clicked, so the
        // card exists and responds.
        view(LocalAllSongsFragment.class, R.id.ic_local_all_songs_menu).performClick();
        idle();
        activity.findViewById(id).performClick();
        idle();
    }

    private Fragment fragment(Class<? extends Fragment> type) {
        // Fragments are looked up by a tag equal to their simple class name.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private View view(Class<? extends Fragment> type, int id) {
        // The fragment must exist and have a view here, or this throws.
        return fragment(type).getView().findViewById(id);
    }

    /** The fragment's list once loaded and shown. */
    private RecyclerView list(Class<? extends Fragment> type, int id) {
        RecyclerView list = (RecyclerView) view(type, id);
        // Also waits for at least one item, so a list that is shown but still empty is not
        // returned.
        waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Clicks the view id (the row itself for -1) of the row showing text, then lets the work run. */
    private void click(RecyclerView list, String text, int id) {
        // row() fails the test if no laid-out row shows the text.
        View row = row(list, text);
        (id == -1 ? row : row.findViewById(id)).performClick();
        idle();
    }

    private static View row(RecyclerView list, String text) {
        // Rows exist as children only after layout, so only rows within the laid-out height can be
        // found.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches parts of a text, ignoring case; a row showing "Blue
            // Hour.mp3" contains "Blue Hour".
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // So only an exact match selects the row; every view found is taken to be a
                // TextView.
                if (((TextView) view).getText().toString().equals(text)) return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + list);
    }

    private static void layout(RecyclerView list) {
        // A fixed, exact 1080 by 4000 pixel size makes the list build rows for that height
        // whatever the screen size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The texts of the view id in each row that has it, top to bottom. */
    private static List<String> texts(RecyclerView list, int id) {
        // Only laid-out children are read, and rows without the id, such as ads or the first item,
        // are skipped.
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static List<Integer> visibility(RecyclerView list, int id) {
        layout(list);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) shown.add(view.getVisibility());
        }
        return shown;
    }

    /** Whether the equalizer's bars move. */
    private static boolean running(View vuMeter) {
        // The equalizer view's private running flag is read by reflection and unboxed; a null
        // value would throw.
        return ReflectionHelpers.getField(vuMeter, "running");
    }

    /** Lets the main looper, the worker threads and the started player service run a while. */
    private void idle() {
        // Five steps advance the looper a second and sleep a tenth of a second in real time.
        for (int i = 0; i < 5; i++) step();
    }

    private void waitFor(BooleanSupplier done) {
        // At most 100 steps, twenty seconds of looper time and two of real time; the final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) step();
        assertTrue(done.getAsBoolean());
    }

    private void step() {
        try {
            // The real sleep gives background threads time to work, which idling the looper does
            // not.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Runs every main-looper task due within the next 200 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent intent;
        // Drains every queued start request; starts for other services are dropped unhandled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(LocalAudioService.class.getName())) continue;
            // The service is created on its first start only, then reused, as the system reuses a
            // running service.
            if (service == null) service = Robolectric.buildService(LocalAudioService.class, intent).create();
            // Each start is delivered with its own intent, flags 0 and start id 0.
            service.withIntent(intent).startCommand(0, 0);
        }
    }
}
