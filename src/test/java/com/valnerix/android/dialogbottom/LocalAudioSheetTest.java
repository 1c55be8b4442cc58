/*
 * Starts MainActivity from its launcher intent, opens the song action sheet from a row and checks
 * what its actions do: started services, the artist and album screens, file details, deletion,
 * lyrics and recreation. UI steps are followed by idle() or waitFor(), which alternate short real
 * sleeps for background threads with runs of the main looper, because loading and actions finish
 * asynchronously. The row helpers first lay a list out on a tall screen, since a RecyclerView has
 * no row views before layout.
 */
package com.valnerix.android.dialogbottom;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.model.LocalAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Host;
import stubs.host.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The song action sheet (LocalAudioActionDialog) opened from a row of All songs. The static helpers are shared by the
 * other tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAudioSheetTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void playNowStartsThatSong() {
        MainActivity main = startMain();
        click(sheet(main, "Dusk Parade"), R.id.play_now);
        // Play now reaches the player as a started service whose intent carries the chosen song as
        // the local_audio parcelable.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("Dusk Parade", start.<LocalAudio>getParcelableExtra("local_audio").getTitle());
    }

    @Test
    public void goToArtistAndGoToAlbumShowTheirSongs() {
        MainActivity main = startMain();
        click(sheet(main, "Copper Sky"), R.id.go_to_artist);
        RecyclerView artistSongs = main.findViewById(R.id.rv_local_artist_songs);
        // The adapter holds one item more than there are titled rows: two items but one song
        // title, because titles() skips rows with neither title view.
        waitFor(() -> count(artistSongs) == 2);
        assertEquals("Aria Moss", text(main, R.id.artist_name));
        assertEquals(Arrays.asList("Copper Sky"), titles(artistSongs));

        // Back returns from the artist screen to All songs, so the next sheet opens from that
        // list.
        main.onBackPressed();
        idle();
        click(sheet(main, "Blue Hour"), R.id.go_to_album);
        RecyclerView albumSongs = main.findViewById(R.id.rv_local_album_songs);
        waitFor(() -> count(albumSongs) == 3);
        assertEquals("Harbor Lights", text(main, R.id.album_title));
        assertEquals(Arrays.asList("Amber Road", "Blue Hour"), titles(albumSongs));
    }

    @Test
    public void sizeAndBitrateShown() {
        View sheet = sheet(startMain(), "Amber Road");
        // Size and bitrate fill in after the sheet opens, so the test waits until both views hold
        // text.
        waitFor(() -> ((TextView) sheet.findViewById(R.id.bitrate)).length() > 0
                && ((TextView) sheet.findViewById(R.id.size)).length() > 0);
        assertEquals("8.3 KB", ((TextView) sheet.findViewById(R.id.size)).getText().toString());
        assertEquals("33kbps", ((TextView) sheet.findViewById(R.id.bitrate)).getText().toString());
    }

    @Test
    public void deleteFileRemovesItFromListStoreAndFolder() {
        MainActivity main = startMain();
        click(sheet(main, "Ember Tide"), R.id.delete_from_device);
        // Delete asks for confirmation in a dialog; the button labelled with txt_delete confirms
        // it.
        press(getString(R.string.txt_delete));
        RecyclerView list = main.findViewById(R.id.rv_local_all_songs);
        // The removal is checked in three places: the list, the file in the music folder and the
        // MediaStore row; try-with-resources closes the cursor.
        assertEquals(Arrays.asList("Amber Road", "Blue Hour", "Copper Sky", "Dusk Parade"), titles(list));
        assertFalse(new File(MediaStoreProvider.musicDir(), "Ember Tide.mp3").exists());
        try (Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.TITLE + " = ?", new String[]{"Ember Tide"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void lyricsFromTheServerOrNotFound() {
        MainActivity main = startMain();
        View sheet = sheet(main, "Copper Sky");
        click(sheet, R.id.find_lyrics);
        TextView lyrics = sheet.findViewById(R.id.txt_view);
        waitFor(() -> lyrics.getVisibility() == View.VISIBLE);
        assertEquals("Copper sky above the bay\nHold the light another day", lyrics.getText().toString());
        // While the lyrics are shown, the sheet's action list is hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.content_actions).getVisibility());

        // The first sheet is dismissed and idled away before the next one opens, because shown()
        // returns the first added, non-removing LocalAudioActionDialog and could otherwise return
        // the old sheet.
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LocalAudioActionDialog)
                .forEach(f -> ((LocalAudioActionDialog) f).dismiss());
        idle();
        View other = sheet(main, "Dusk Parade");
        click(other, R.id.find_lyrics);
        TextView none = other.findViewById(R.id.txt_view);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        // A song the server has no lyrics for shows the msj_not_found text in the same view.
        assertEquals(getString(R.string.msj_not_found), none.getText().toString());
    }

    @Test
    public void turningThePhoneWithTheSheetOpenRestartsTheScreen() {
        ActivityController<MainActivity> main = launch();
        sheet(main.get(), "Copper Sky");
        // recreate() replaces the activity while the sheet fragment is attached; main.get() then
        // returns the new instance, whose list must reload all six items.
        main.recreate();
        waitFor(() -> count(main.get().findViewById(R.id.rv_local_all_songs)) == 6);
    }

    // ---- helpers shared by the tests of this package ----

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String getString(int id) {
        return app().getString(id);
    }

    /** MainActivity from the launcher intent, once All songs lists the five sample songs. */
    static MainActivity startMain() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() takes the activity through create, start and resume until it is visible; waiting
        // for six adapter items means every helper starts from a loaded list.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        RecyclerView list = main.get().findViewById(R.id.rv_local_all_songs);
        waitFor(() -> count(list) == 6);
        return main;
    }

    /** Lets background work finish and the main looper run its due messages. */
    static void idle() {
        try {
            // The real sleep lets background threads post their results; idleFor then advances the
            // paused main looper by 100 ms and runs what is due. An interrupt is rethrown
            // unchecked, so callers need no throws clause.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier done) {
        // At most 100 rounds of idle(), about 2 s of sleep and 10 s of looper time; the final
        // assert reads the condition again, so a timeout fails the test with an AssertionError.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) idle();
        assertTrue(done.getAsBoolean());
    }

    static int count(RecyclerView list) {
        // Returns -1 for a list with no adapter yet, so a wait for a count never matches before
        // the adapter is set.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The rows of a list, laid out as on a tall screen. */
    static List<View> rows(RecyclerView list) {
        // EXACTLY specs of 1080 by 4000 pixels; the large height lets the list create views for
        // all its rows, because a RecyclerView only makes child views for the area it lays out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The titles the rows of a list show (songs or playlists), in order. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            TextView title = row.findViewById(R.id.audio_title);
            // Song rows use audio_title and playlist rows use item_title; a row with neither is
            // skipped, so this list can be shorter than the adapter count.
            if (title == null) title = row.findViewById(R.id.item_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The row of a list that shows the title. */
    static View row(RecyclerView list, String title) {
        for (View row : rows(list)) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches on containment and ignores case, so the first row whose
            // text includes the title wins.
            row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the action button of the song's row in All songs: the sheet's view. */
    static View sheet(FragmentActivity activity, String title) {
        return sheet(activity, activity.findViewById(R.id.rv_local_all_songs), title);
    }

    static View sheet(FragmentActivity activity, RecyclerView list, String title) {
        // Tapping the row's audio_action button opens the sheet; after an idle, the sheet's root
        // view is looked up among the activity's fragments.
        row(list, title).findViewById(R.id.audio_action).performClick();
        idle();
        return shown(activity, LocalAudioActionDialog.class);
    }

    /** The view of the sheet of that class that the activity shows. */
    static View shown(FragmentActivity activity, Class<?> type) {
        // Only fragments that are added and not being removed count, so a closing sheet is
        // skipped; the first match is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The idle after the click lets the effect show before the caller checks it.
        idle();
    }

    /** Taps the view showing the text in the dialog shown last (a button or a list item). */
    static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Because matching is by containment, both the exact text and a click listener are
        // required; this skips labels and longer items that only contain the text.
        for (View v : found) if (((TextView) v).getText().toString().equals(text) && v.hasOnClickListeners()) {
            v.performClick();
            idle();
            return;
        }
        throw new AssertionError("no " + text + " in the dialog");
    }
}
