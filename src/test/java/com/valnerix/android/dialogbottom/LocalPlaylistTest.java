/*
 * Creates, fills, empties and deletes local playlists through MainActivity's screens, reusing the
 * sheet, dialog and wait helpers of LocalAudioSheetTest. The playlists list puts the
 * sort_last_added entry first; the delete test shows that this entry appears even when MediaStore
 * holds no playlist rows. Moves between screens go through the side menu's views, and each step
 * idles so that loading and dialogs settle before the next check.
 */
package com.valnerix.android.dialogbottom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.model.LocalAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import stubs.host.Host;

import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.app;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.click;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.count;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.getString;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.idle;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.launch;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.press;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.row;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.sheet;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.shown;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.startMain;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.titles;
import static com.valnerix.android.dialogbottom.LocalAudioSheetTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local playlists through MainActivity: the playlists screen, its create dialog, the song sheet's add and remove,
 * a playlist's songs, the playlist sheet's delete and play all, and the "last added" list.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaylistTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void createAddOpenAndRemove() {
        MainActivity main = startMain();
        RecyclerView playlists = openPlaylists(main);
        main.findViewById(R.id.ic_local_playlist_add).performClick();
        idle();
        // The create dialog is the latest MaterialDialog; its input field takes the name and its
        // positive button saves it.
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        create.getInputEditText().setText("Road trip");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(getString(R.string.sort_last_added), "Road trip"), titles(playlists));

        // Song sheets open from All songs, so the test returns there through the side menu before
        // adding.
        main.findViewById(R.id.local_all_songs).performClick();
        idle();
        click(sheet(main, "Amber Road"), R.id.add_to_playlist);
        // Add to playlist opens a dialog listing the playlists; pressing a name picks that
        // playlist.
        press("Road trip");

        openPlaylists(main);
        // Tapping the row itself opens the playlist's songs, while the row's item_action opens its
        // sheet.
        row(playlists, "Road trip").performClick();
        idle();
        RecyclerView songs = main.findViewById(R.id.rv_local_playlist_songs);
        // Two adapter items for one song title: one more than the titled rows, as in the other
        // lists.
        waitFor(() -> count(songs) == 2);
        assertEquals(Collections.singletonList("Amber Road"), titles(songs));

        // The sheet overload that takes a list is used because the song sits in the playlist's
        // list, not in All songs; removing asks for confirmation with txt_remove.
        click(sheet(main, songs, "Amber Road"), R.id.remove_from_playlist);
        press(getString(R.string.txt_remove));
        assertEquals(Collections.emptyList(), titles(songs));
    }

    @Test
    public void deletePlaylistFromItsSheet() {
        // The playlist is inserted into MediaStore before the activity starts, so the first load
        // lists it next to the last-added entry, giving two items.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Old mix");
        app().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        MainActivity main = startMain();
        RecyclerView playlists = openPlaylists(main);
        waitFor(() -> count(playlists) == 2);

        row(playlists, "Old mix").findViewById(R.id.item_action).performClick();
        idle();
        click(shown(main, LocalPlaylistActionDialog.class), R.id.delete_playlist);
        press(getString(R.string.txt_delete));
        assertEquals(Collections.singletonList(getString(R.string.sort_last_added)), titles(playlists));
        // The delete reaches MediaStore too: no playlist rows remain.
        try (Cursor c = app().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void turningThePhoneWithThePlaylistSheetOpenRestartsTheScreen() {
        ActivityController<MainActivity> main = launch();
        // Opens the sheet of the last-added entry, which needs no playlist to be created first.
        row(openPlaylists(main.get()), getString(R.string.sort_last_added)).findViewById(R.id.item_action).performClick();
        idle();
        shown(main.get(), LocalPlaylistActionDialog.class);
        // recreate() runs with the playlist sheet attached; the new activity must then reload All
        // songs.
        main.recreate();
        waitFor(() -> count(main.get().findViewById(R.id.rv_local_all_songs)) == 6);
    }

    @Test
    public void lastAddedNewestFirstAndPlayAll() {
        MainActivity main = startMain();
        RecyclerView playlists = openPlaylists(main);
        row(playlists, getString(R.string.sort_last_added)).performClick();
        idle();
        RecyclerView songs = main.findViewById(R.id.rv_local_playlist_songs);
        waitFor(() -> count(songs) == 6);
        // Each sample was added on January 1 of its tag's year: 2020, 2019, 2018, 2017, 2016.
        assertEquals(Arrays.asList("Copper Sky", "Amber Road", "Ember Tide", "Dusk Parade", "Blue Hour"), titles(songs));

        // The playlist screen's own action button opens the same LocalPlaylistActionDialog as a
        // row's item_action.
        main.findViewById(R.id.ic_local_playlist_action).performClick();
        idle();
        click(shown(main, LocalPlaylistActionDialog.class), R.id.play_all);
        Intent start = shadowOf(app()).getNextStartedService();
        // Play all starts the service with the first song in the list's order, the newest one.
        assertEquals("Copper Sky", start.<LocalAudio>getParcelableExtra("local_audio").getTitle());
    }

    /** The playlists screen from the side menu, once its list is loaded. */
    static RecyclerView openPlaylists(MainActivity main) {
        main.findViewById(R.id.local_playlists).performClick();
        idle();
        RecyclerView playlists = main.findViewById(R.id.rv_local_playlists);
        // Waits for at least one item; the last-added entry alone is enough.
        waitFor(() -> count(playlists) > 0);
        return playlists;
    }
}
