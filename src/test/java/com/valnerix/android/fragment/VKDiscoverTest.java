package com.valnerix.android.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Host;
import stubs.server.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VK screens that find music: popular, chart and new, search, an artist's and similar tracks, lyrics. */
@RunWith(RobolectricTestRunner.class)
public class VKDiscoverTest {

    /**
     * Each test starts from the stub host and servers as reset here, so what one test changes on
     * the servers does not leak into the next.
     */
    @Before
    public void setUp() {
        Host.setUp();
        Servers.reset();
    }

    /** Other tests get VK's web pages answering. */
    @After
    public void tearDown() {
        Servers.reset();
    }

    /** Lets the main looper and the network threads run until the condition holds (or 100 rounds pass). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 100 rounds and does not fail on timeout, so callers check the
        // result with their own assertion. Each round gives background threads 20 ms of real time,
        // then moves the main looper 100 ms ahead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the app as a login leaves it (the prefs Helper.loginVK stores) and opens the VK menu page. */
    public static MainActivity startLoggedIn() throws Exception {
        String[] grant = Servers.signIn();
        // The part after '#' is split on both '=' and '&', so keys and values alternate. For
        // "a=T&b=E&c=U" this gives [a, T, b, E, c, U]: fields[1] is the first value (the token)
        // and fields[5] the third (the user id).
        String[] fields = grant[0].split("#")[1].split("[=&]");
        // apply() updates the in-memory preferences at once, so the activity built next already
        // reads the login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("access_token", fields[1]).putString("user_id", fields[5])
                .putString("vk_cookies", grant[1]).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.menu_view_pager);
        // The VK menu icon is tapped only once the pager has both of its pages.
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        activity.findViewById(R.id.ic_menu_vk).performClick();
        // Runs the transaction posted by the tap, so the VK menu page is in place when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a VK menu card and waits for the screen's first list; returns the screen. */
    public static Fragment open(MainActivity activity, int card, Class<? extends Fragment> screen) throws Exception {
        // Screens are looked up by their simple class name as tag. The screen and its view must
        // already exist before the card is tapped, because reload reads its list first.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
        reload(fragment, () -> activity.findViewById(card).performClick());
        return fragment;
    }

    /**
     * Unlike Runnable, this may throw checked exceptions, which lets sheet(...) be used inside a
     * reload.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Does the action and waits for the screen to show a new list. */
    static void reload(Fragment screen, Action action) throws Exception {
        RecyclerView rv = screen.getView().findViewById(R.id.rv);
        RecyclerView.Adapter<?> before = rv.getAdapter();
        action.run();
        // A new list counts only when the adapter object changes. A screen that refilled the same
        // adapter would time out here and fail the next assertion.
        await(() -> rv.getAdapter() != before);
        assertNotSame(before, rv.getAdapter());
    }

    /** The rows of the screen's list as laid out on a tall screen, header first. */
    public static List<View> rows(Fragment screen) {
        RecyclerView rv = screen.getView().findViewById(R.id.rv);
        // Without an explicit measure and layout the RecyclerView has no children. 4000 px of
        // height lets every row of these short lists be laid out at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    public static List<String> titles(Fragment screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            TextView title = row.findViewById(R.id.audio_title);
            // Rows without a title, such as the header, are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The row of the track with this title. */
    public static View row(Fragment screen, String title) {
        for (View row : rows(screen)) {
            TextView text = row.findViewById(R.id.audio_title);
            if (text != null && text.getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the "..." of the track's row and waits for its action sheet (its URL is asked of audio.getById first). */
    static Dialog sheet(Fragment screen, String title) throws Exception {
        // The earlier dialog is remembered so an already shown sheet cannot satisfy the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        row(screen, title).findViewById(R.id.audio_action).performClick();
        // The sheet counts as shown only once its find-lyrics action exists.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.find_lyrics) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Pulls the list down as a finger would. */
    static void pull(Fragment screen) {
        SwipeRefreshLayout refresh = screen.getView().findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // Down at y 100, then 28 moves from y 150 to 1500 in steps of 50, then up at 1500. That is
        // a 1400 px drag, with event times rising by the same amounts in ms.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1500; y += 50)
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 500, 1500, 0));
        assertTrue(refresh.isRefreshing());
        // No frames are drawn here, so the spinner's settling animation is ended as its last frame would end it.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(refresh, "mCircleView"), "onAnimationEnd");
    }

    @Test
    public void popularThenLyricsOfATrack() throws Exception {
        MainActivity activity = startLoggedIn();
        Fragment popular = open(activity, R.id.vk_popular, VKPopularFragment.class);
        // Friends' tracks, then the chart's and new ones, none of my own music.
        assertEquals(Arrays.asList("Summer Rain", "Highway", "Thunder", "Blue Lights", "Golden Hour", "Wild Heart",
                "Paper Planes", "Echoes"), titles(popular));
        Dialog sheet = sheet(popular, "Golden Hour");
        sheet.findViewById(R.id.find_lyrics).performClick();
        TextView lyrics = sheet.findViewById(R.id.txt_view);
        await(() -> lyrics.getVisibility() == View.VISIBLE);
        assertEquals("Sun goes down in gold\nEvery story told", lyrics.getText().toString());
        // A second sheet on another track: this one has no lyrics, so the not-found message is
        // shown.
        Dialog other = sheet(popular, "Thunder");
        other.findViewById(R.id.find_lyrics).performClick();
        TextView none = other.findViewById(R.id.txt_view);
        await(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.msj_not_found), none.getText().toString());
    }

    @Test
    public void chartAndNewSwitchedFromHeaderAndRefreshed() throws Exception {
        MainActivity activity = startLoggedIn();
        Fragment chart = open(activity, R.id.vk_new, VKChartTopFragment.class);
        List<String> charted = Arrays.asList("Golden Hour", "Wild Heart", "Paper Planes");
        List<String> fresh = Arrays.asList("Echoes", "Paper Planes");
        assertEquals(charted, titles(chart));
        reload(chart, () -> pull(chart));
        // A pull reloads the same chart with the same tracks.
        assertEquals(charted, titles(chart));
        // The header shows the list's name; a tap on it offers the other one.
        rows(chart).get(0).findViewById(R.id.chart).performClick();
        // rows() is called again after each tap because the header row may have been rebound.
        reload(chart, () -> rows(chart).get(0).findViewById(R.id.top).performClick());
        assertEquals(fresh, titles(chart));
        reload(chart, () -> pull(chart));
        assertEquals(fresh, titles(chart));
        rows(chart).get(0).findViewById(R.id.top).performClick();
        reload(chart, () -> rows(chart).get(0).findViewById(R.id.chart).performClick());
        assertEquals(charted, titles(chart));
    }

    @Test
    public void searchThenTheArtistAndSimilarTracks() throws Exception {
        MainActivity activity = startLoggedIn();
        activity.findViewById(R.id.vk_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag(VKSearchFragment.class.getSimpleName());
        EditText query = search.getView().findViewById(R.id.et_search);
        // An empty query only shows a toast and loads nothing, so there is no reload to wait on
        // here.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.msj_query_is_empty), ShadowToast.getTextOfLatestToast());
        query.setText("drive");
        reload(search, () -> query.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals(Arrays.asList("Night Drive"), titles(search));

        // Artist and similar tracks open in a separate screen, whose heading tells which list it
        // shows.
        Fragment find = activity.getSupportFragmentManager().findFragmentByTag(VKFindFragment.class.getSimpleName());
        TextView heading = find.getView().findViewById(R.id.txt_title);
        reload(find, () -> sheet(search, "Night Drive").findViewById(R.id.find_artist).performClick());
        assertEquals(activity.getString(R.string.txt_artist_audio), heading.getText().toString());
        assertEquals(Arrays.asList("Night Drive", "Highway"), titles(find));

        // Back returns to the search results so the same row's sheet can be opened again.
        activity.onBackPressed();
        reload(find, () -> sheet(search, "Night Drive").findViewById(R.id.find_similar).performClick());
        assertEquals(activity.getString(R.string.txt_similar_audio), heading.getText().toString());
        // The artist's other track and the genre's, without the track itself.
        assertEquals(Arrays.asList("Highway", "Blue Lights", "Paper Planes"), titles(find));
    }

    /** VK's web pages failing: popular and a search end their loading with an empty list. */
    @Test
    public void failingWebPagesGiveEmptyPopularAndSearch() throws Exception {
        MainActivity activity = startLoggedIn();
        // Set before the screen is opened, so its very first load fails.
        Servers.webStatus(500);
        Fragment popular = open(activity, R.id.vk_popular, VKPopularFragment.class);
        assertEquals(View.VISIBLE, popular.getView().findViewById(R.id.empty_text).getVisibility());
        activity.findViewById(R.id.vk_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag(VKSearchFragment.class.getSimpleName());
        EditText query = search.getView().findViewById(R.id.et_search);
        query.setText("drive");
        reload(search, () -> query.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.empty_text).getVisibility());
    }

    /** A rotation while a track's sheet is shown: the screen is made again from what it saved, the sheet included. */
    @Test
    public void rotationWhileATrackSheetIsShown() throws Exception {
        MainActivity activity = startLoggedIn();
        sheet(open(activity, R.id.vk_popular, VKPopularFragment.class), "Golden Hour");
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's controller holds the activity made by recreate(). A different instance
        // that is not destroyed shows that restoring the saved sheet did not end it.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        assertNotSame(activity, controller.get());
        assertFalse(controller.get().isDestroyed());
    }
}
