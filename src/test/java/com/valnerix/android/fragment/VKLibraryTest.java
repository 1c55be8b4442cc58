/*
 * Tests the logged-in user's VK library screens in MainActivity: my music, playlists and their
 * songs, friends and their songs, and adding or removing a track through its action sheet. setUp
 * starts the activity and logs in through VKAccountTest, and Servers.reset runs both before and
 * after each test. The private helpers find a screen's fragment by its class's simple name as the
 * tag. rows lays out that screen's list and collects row texts until the expected count shows.
 * click and sheet tap views inside a row, and shows waits for a view to become visible. The
 * failure tests switch Servers.webStatus mid-test and check that each screen ends in its empty
 * text or its cookie-sync section.
 */
package com.valnerix.android.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.dialogbottom.VKAudioActionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.Servers;

import static com.valnerix.android.fragment.VKAccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The logged-in user's music: my music, playlists, friends, and adding and removing tracks. */
@RunWith(RobolectricTestRunner.class)
public class VKLibraryTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stubs.host.Host.setUp();
        Servers.reset();
        activity = VKAccountTest.start();
        VKAccountTest.logIn(activity);
    }

    /** Other tests get the catalogue and config as the data file has them. */
    @After
    public void tearDown() {
        Servers.reset();
    }

    /** The list of a screen once it has rows, laid out; a row's text of the given view id for each row shown. */
    private List<String> rows(Class<? extends Fragment> screen, int textId, int count) throws InterruptedException {
        // The list is looked up once, so the layout calls inside the condition run on the same
        // RecyclerView each time await evaluates it.
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName()).getView().findViewById(R.id.rv);
        List<String> texts = new ArrayList<>();
        await(() -> {
            // A fixed 1080 by 4000 pixel exact size forces the RecyclerView to bind enough rows to
            // show short lists whole, since no real window lays it out.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            // Cleared on every evaluation so that only the rows of the latest layout are counted,
            // not ones left from an earlier pass.
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(textId);
                // Rows without a view of this id, such as a header, are skipped, so the count
                // covers only the rows that have it.
                if (text != null) texts.add(text.getText().toString());
            }
            return texts.size() == count;
        });
        // Returned even when the count was never reached, so the caller's assertEquals fails by
        // showing what the list held.
        return texts;
    }

    /** Clicks the view of the given id in the row of a screen's list that shows the text. */
    private void click(Class<? extends Fragment> screen, String text, int id) {
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName()).getView().findViewById(R.id.rv);
        ArrayList<View> found = new ArrayList<>();
        // Matches any view in the list whose text contains the string, case ignored; if nothing
        // matches, found.get(0) throws.
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (row.getParent() != list) row = (View) row.getParent();
        row.findViewById(id).performClick();
    }

    /** Opens the action sheet of a track in a screen's list and clicks one of its actions. */
    private void sheet(Class<? extends Fragment> screen, String title, int action) throws InterruptedException {
        click(screen, title, R.id.audio_action);
        // A one-element array, because the lambda can only capture an effectively final variable
        // but must hand the dialog out.
        VKAudioActionDialog[] dialog = new VKAudioActionDialog[1];
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof VKAudioActionDialog && f.getView() != null) dialog[0] = (VKAudioActionDialog) f;
            return dialog[0] != null;
        });
        // If no sheet appeared, dialog[0] is still null and this line throws.
        dialog[0].getView().findViewById(action).performClick();
    }

    /** Waits for the view of a screen to show; whether it does. */
    private boolean shows(Class<? extends Fragment> screen, int id) throws InterruptedException {
        View view = activity.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName()).getView().findViewById(id);
        await(() -> view.getVisibility() == View.VISIBLE);
        // The visibility is read again after waiting, so a timeout surfaces as a false assertTrue
        // in the caller.
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void myMusicThenRemoveATrack() throws Exception {
        activity.findViewById(R.id.vk_my_music).performClick();
        // Waiting for exactly three rows makes the assertion compare the fully loaded list, not a
        // partial one.
        assertEquals(Arrays.asList("Night Drive", "Rock & Roll Tonight", "Quiet Morning"), rows(VKMyMusicFragment.class, R.id.audio_title, 3));

        sheet(VKMyMusicFragment.class, "Rock & Roll Tonight", R.id.remove_from_my_music);
        assertEquals(Arrays.asList("Night Drive", "Quiet Morning"), rows(VKMyMusicFragment.class, R.id.audio_title, 2));
        // The toast is read only after the two-row list has shown, so the removal has finished.
        assertEquals(activity.getString(R.string.msj_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistsThenItsSongsThenAddOneToMyMusic() throws Exception {
        activity.findViewById(R.id.vk_playlists).performClick();
        assertEquals(Arrays.asList("Road songs", "Chill", "Anna's picks"), rows(VKPlaylistsFragment.class, R.id.playlist_name, 3));

        click(VKPlaylistsFragment.class, "Road songs", R.id.playlist);
        assertEquals(Arrays.asList("Night Drive", "Highway", "Blue Lights"), rows(VKPlaylistSongsFragment.class, R.id.audio_title, 3));

        sheet(VKPlaylistSongsFragment.class, "Highway", R.id.add_to_my_music);
        // The add runs in the background, so the test waits for any toast before checking its
        // text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msj_successful), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.vk_my_music).performClick();
        // The added track heads my music, ahead of the three tracks that were already there.
        assertEquals(Arrays.asList("Highway", "Night Drive", "Rock & Roll Tonight", "Quiet Morning"),
                rows(VKMyMusicFragment.class, R.id.audio_title, 4));
    }

    @Test
    public void friendsThenAFriendsSongs() throws Exception {
        activity.findViewById(R.id.vk_friends).performClick();
        assertEquals(Arrays.asList("Anna Lee", "Boris Orlov", "Clara Vega"), rows(VKFriendsFragment.class, R.id.user_title, 3));

        click(VKFriendsFragment.class, "Boris Orlov", R.id.user);
        assertEquals(Arrays.asList("Thunder", "Blue Lights"), rows(VKFriendSongsFragment.class, R.id.audio_title, 2));
    }

    /** VK's web pages failing: each list stops loading; the playlists offer the cookie sync twice, then are empty. */
    @Test
    public void failingWebPagesEndTheLoading() throws Exception {
        // My music and the playlists load once while the web pages still answer, so both screens
        // exist with rows before the failures start.
        activity.findViewById(R.id.vk_my_music).performClick();
        rows(VKMyMusicFragment.class, R.id.audio_title, 3);
        activity.findViewById(R.id.vk_playlists).performClick();
        rows(VKPlaylistsFragment.class, R.id.playlist_name, 3);
        Servers.webStatus(500);
        click(VKPlaylistsFragment.class, "Road songs", R.id.playlist);
        assertTrue(shows(VKPlaylistSongsFragment.class, R.id.empty_text));
        activity.findViewById(R.id.vk_my_music).performClick();
        ((VKMyMusicFragment) activity.getSupportFragmentManager().findFragmentByTag(VKMyMusicFragment.class.getSimpleName())).onRefresh();
        assertTrue(shows(VKMyMusicFragment.class, R.id.empty_text));

        activity.findViewById(R.id.vk_playlists).performClick();
        VKPlaylistsFragment playlists = (VKPlaylistsFragment) activity.getSupportFragmentManager().findFragmentByTag(VKPlaylistsFragment.class.getSimpleName());
        // The first two failing refreshes of the playlists each show the cookie-sync section; the
        // third shows the empty text instead.
        for (int i = 0; i < 2; i++) {
            playlists.onRefresh();
            assertTrue(shows(VKPlaylistsFragment.class, R.id.sec_sync));
        }
        playlists.onRefresh();
        assertTrue(shows(VKPlaylistsFragment.class, R.id.empty_text));
        // No answer at all.
        Servers.webStatus(0);
        playlists.onRefresh();
        assertTrue(shows(VKPlaylistsFragment.class, R.id.empty_text));
    }

    /** My music of 45 tracks (42 added elsewhere): the list ends with its last track. */
    @Test
    public void longMyMusicEndsWithItsLastTrack() throws Exception {
        activity.findViewById(R.id.vk_my_music).performClick();
        rows(VKMyMusicFragment.class, R.id.audio_title, 3);
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("access_token", null);
        // getResponseCode sends each request, so the server adds the same track 42 times, giving 3
        // + 42 = 45 tracks.
        for (int i = 0; i < 42; i++)
            ((HttpURLConnection) new URL(Servers.VK + "method/audio.add?owner_id=2001&audio_id=500001&access_token=" + token).openConnection()).getResponseCode();
        VKMyMusicFragment myMusic = (VKMyMusicFragment) activity.getSupportFragmentManager().findFragmentByTag(VKMyMusicFragment.class.getSimpleName());
        myMusic.onRefresh();
        RecyclerView list = myMusic.getView().findViewById(R.id.rv);
        // Waits for more than 45 items, that is the 45 tracks and at least one other row.
        await(() -> list.getAdapter().getItemCount() > 45);
        // Scrolling to the last position and then laying out at 1080 by 1920 puts the list's end
        // on screen, so the last child is the final row.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.audio_title);
        // A last row without a title compares as null, so the assertion fails with a message and
        // not a NullPointerException.
        assertEquals("Quiet Morning", last == null ? null : last.getText().toString());
    }
}
