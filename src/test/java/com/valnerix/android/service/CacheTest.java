/*
 * Tests caching VK tracks to storage, driven through MainActivity, the track action sheet, the
 * settings dialogs and the services the app starts. logIn resets the stub servers, stores the
 * token, user id and cookies from Servers.signIn, and opens the app's Room database so the
 * download and cache queue can be inspected. waitFor stands in for the system: in each round it
 * starts any service intents the app sent, keeping one instance per service class, then lets real
 * threads and the main looper run. Results are checked through notification 106's title and text,
 * the cached files under external storage, and the queue table. Helpers navigate to my music, a
 * playlist, or a screen whose songs failed to load.
 */
package com.valnerix.android.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.SettingsActivity;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.dialogbottom.VKAudioActionDialog;
import com.valnerix.android.fragment.VKMyMusicFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.host.Host;
import stubs.server.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Caching VK tracks (issue 9; issue 12 slips 3-5; issue 20), driven through MainActivity, the track sheet and the services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Service controllers by class; kept across waitFor calls so every intent of one class reaches
     * the same instance, and cleared in logIn so each test starts fresh services.
     */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The app's queue database, reopened per test with main-thread queries allowed so queueEmpty
     * can query from the test thread.
     */
    static DBContext queue;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        logIn();
    }

    /** The state a login leaves: the redirect's token and user id, and the session cookies. */
    static void logIn() throws Exception {
        Servers.reset();
        services.clear();
        // Built with the app's database name, so it reads the same tables the services write.
        queue = Room.databaseBuilder(app(), DBContext.class, "frogo_player").allowMainThreadQueries().build();
        String[] login = Servers.signIn();
        // The token is the text between "access_token=" and the next "&", and the user id is
        // everything after "user_id=". For "...#access_token=abc&user_id=7" that stores "abc" and
        // "7", so user_id must end the string.
        pref().edit().putBoolean("vk_enable", true)
                .putString("access_token", login[0].split("access_token=")[1].split("&")[0])
                .putString("user_id", login[0].split("user_id=")[1]).putString("vk_cookies", login[1]).apply();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The system's part: runs the services the app started, one instance per class, and lets the loopers work. */
    static boolean waitFor(BooleanSupplier done) throws Exception {
        // At most 80 rounds, each with 40 ms of real sleep and 200 ms of main-looper time, about
        // 3.2 seconds of real waiting.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            Intent intent;
            // Drains every service intent started since the last round, including those a service
            // started during the previous round.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type);
                // The first intent of a class creates and registers its service; later intents
                // only deliver another start command to that instance.
                if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
                // The round number is passed as the start id, so intents started in the same round
                // share one id.
                service.withIntent(intent).startCommand(0, i);
            }
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The condition is read once more and returned, so callers can assertTrue it or ignore a
        // timeout, as with waitFor(() -> false).
        return done.getAsBoolean();
    }

    /** MainActivity from the launcher, switched to the VK part, which opens my music. */
    static MainActivity myMusic() throws Exception {
        // MainActivity is started with the launcher intent so it opens as it would from the home
        // screen.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(waitFor(() -> activity.findViewById(R.id.ic_menu_vk).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.ic_menu_vk).performClick();
        // More than one item is needed because the list holds one row even with no tracks; a bare
        // count of 1 means nothing loaded.
        assertTrue(waitFor(() -> list(activity, "VKMyMusicFragment").getAdapter() != null
                && list(activity, "VKMyMusicFragment").getAdapter().getItemCount() > 1));
        return activity;
    }

    static RecyclerView list(MainActivity activity, String tag) {
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.rv);
        // Every call lays the list out again at 1080 by 1920 pixels, so its children match the
        // adapter's current data when used inside a waitFor condition.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The row of the list showing the title. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.audio_title);
            // Only rows laid out within the 1920 pixels are searched; contentEquals compares
            // against the CharSequence without converting it.
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens a row's track sheet and taps one of its actions. */
    static void sheetAction(MainActivity activity, RecyclerView list, String title, int action) throws Exception {
        row(list, title).findViewById(R.id.audio_action).performClick();
        assertTrue(waitFor(() -> sheet(activity) != null));
        // sheet is looked up again after the wait, which only confirmed that one exists.
        sheet(activity).getView().findViewById(action).performClick();
    }

    static VKAudioActionDialog sheet(MainActivity activity) {
        // Takes the first action sheet fragment that has a view, so one still being created is not
        // returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof VKAudioActionDialog && f.getView() != null) return (VKAudioActionDialog) f;
        return null;
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification of that id is posted, including after it was cancelled.
        return shadowOf(manager).getNotification(id);
    }

    static File cached(String folder, String name) {
        // Folders are passed with a leading slash such as "/m", and the doubled separator
        // collapses into one in the File path. An empty name gives the folder itself.
        return new File(Environment.getExternalStorageDirectory(), ".Frogo Player/" + folder + "/" + name);
    }

    /** The last dialog shown: ticks the item with the given text (if any) and presses the button. */
    static void answer(String item, DialogAction button) {
        // Only the most recently shown dialog is answered, so the dialog must be on screen and be
        // a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        // With a null item nothing is ticked and only the button is pressed, as for a plain
        // confirmation.
        if (item != null) dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, item, View.FIND_VIEWS_WITH_TEXT);
        // Every matching CheckBox is clicked, so an item whose text appears in several boxes ticks
        // each of them.
        for (View box : found) if (box instanceof CheckBox) box.performClick();
        dialog.getActionButton(button).performClick();
    }

    static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // activity or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** The download and cache queue is empty. */
    static boolean queueEmpty() {
        // An empty audio list means nothing is waiting to be downloaded or cached and nothing is
        // in progress.
        return queue.dbActions().getTotalAudioList().isEmpty();
    }

    static String title(int id) {
        Notification n = notification(id);
        // Null when the notification is absent, so conditions such as "Cached".equals(title(106))
        // keep waiting instead of throwing.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Opens a list of the VK menu, then one of its playlists. */
    static RecyclerView playlist(MainActivity activity, String name) throws Exception {
        activity.findViewById(R.id.vk_playlists).performClick();
        View[] row = new View[1];
        assertTrue(waitFor(() -> {
            RecyclerView playlists = list(activity, "VKPlaylistsFragment");
            for (int i = 0; i < playlists.getChildCount(); i++)
                if (name.contentEquals(((TextView) playlists.getChildAt(i).findViewById(R.id.playlist_name)).getText())) row[0] = playlists.getChildAt(i);
            return row[0] != null;
        }));
        row[0].findViewById(R.id.playlist).performClick();
        // Waits until the songs screen is shown and its list is visible, so the returned list
        // holds the playlist's songs.
        assertTrue(waitFor(() -> !activity.getSupportFragmentManager().findFragmentByTag("VKPlaylistSongsFragment").isHidden()
                && list(activity, "VKPlaylistSongsFragment").getVisibility() == View.VISIBLE));
        return list(activity, "VKPlaylistSongsFragment");
    }

    /** Opens the row showing the name in the list of a VK menu card once the web session has run out: the songs of that playlist or friend cannot load, so its screen offers the cookie sync. */
    static void openUnloaded(MainActivity activity, int card, String rows, String name, String screen) throws Exception {
        activity.findViewById(card).performClick();
        ArrayList<View> found = new ArrayList<>();
        // The row is located while the session still works, since the list must load before the
        // session expires.
        assertTrue(waitFor(() -> {
            found.clear();
            list(activity, rows).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }));
        // Expiring the sessions only after the list has loaded makes the next request, for that
        // row's songs, fail.
        Servers.expireSessions();
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(screen).getView().findViewById(R.id.sec_sync).getVisibility() == View.VISIBLE));
    }

    @Test
    public void cacheOneTrackFromTheSheet() throws Exception {
        MainActivity activity = myMusic();
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Night Drive", R.id.cache);
        // The "cached" notice is posted (slip 5) once the file is written.
        long length = new File(Servers.DATA, "audio/tone_a.mp3").length();
        // Both the "Cached" title and a file as long as the served one are required, so the test
        // waits until the copy is complete.
        assertTrue(waitFor(() -> "Cached".equals(title(106)) && cached("/m", "12345_456239017.frogo").length() == length));
        assertEquals("The Frogs - Night Drive", notification(106).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A file sent without a length is complete at the end of its stream: it leaves the queue and is not fetched again.
        Servers.streamAudio();
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Quiet Morning", R.id.cache);
        // The text is checked because the title still reads "Cached" from the first track; only
        // the second track's name shows that this copy ended.
        assertTrue(waitFor(() -> queueEmpty() && "Mira Sol - Quiet Morning".equals(String.valueOf(notification(106).extras.getCharSequence(Notification.EXTRA_TEXT)))));
        assertEquals("Cached", title(106));
        assertEquals(new File(Servers.DATA, "audio/tone_e.mp3").length(), cached("/m", "12345_456239019.frogo").length());
    }

    @Test
    public void cancelFromTheNotificationLetsTheWakeLockGo() throws Exception {
        MainActivity activity = myMusic();
        // The copy waits until the user has pressed cancel.
        List<Runnable> copies = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the copy cannot start until the test lets
        // it.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);
        sheetAction(activity, list(activity, "VKMyMusicFragment"), "Night Drive", R.id.cache);
        assertTrue(waitFor(() -> title(106) != null && !copies.isEmpty()));
        // The notification's first action is sent as the user's cancel while the copy is still
        // held.
        notification(106).actions[0].actionIntent.send();
        // The result is not asserted; the wait only gives the cancel time to empty the queue.
        waitFor(CacheTest::queueEmpty);
        ShadowPausedAsyncTask.reset();
        // The held copies run on real threads after the executor is reset, so they start only
        // after the cancel.
        for (Runnable copy : copies) new Thread(copy).start();
        // Passes only when the notification is gone and the latest wake lock has been released.
        assertTrue(waitFor(() -> notification(106) == null && !ShadowPowerManager.getLatestWakeLock().isHeld()));
    }

    @Test
    public void playlistSongCachedIsListedInCacheOnlyModeAndCleared() throws Exception {
        MainActivity activity = myMusic();
        sheetAction(activity, playlist(activity, "Road songs"), "Night Drive", R.id.cache);
        // The song is cached from the playlist screen, so its file goes to the "/p" folder.
        assertTrue(waitFor(() -> queueEmpty() && "Cached".equals(title(106))));
        // Cache-only mode: the lists come from the cache alone (the web session is gone): the playlist (slip 3) and its song.
        activity.findViewById(R.id.vk_playlists).performClick();
        assertTrue(waitFor(() -> !activity.getSupportFragmentManager().findFragmentByTag("VKPlaylistsFragment").isHidden()));
        Servers.expireSessions();
        activity.findViewById(R.id.toggle_cache_mode).performClick();
        // With the session expired, only the playlist that has a cached song is listed.
        assertTrue(waitFor(() -> list(activity, "VKPlaylistsFragment").getChildCount() == 1));
        RecyclerView songs = playlist(activity, "Road songs");
        // Two items: the one cached song and the list's extra row.
        assertEquals(2, songs.getAdapter().getItemCount());
        // Clear one: the sheet offers to clear the cached track; confirmed, the file and the row go.
        sheetAction(activity, songs, "Night Drive", R.id.cache);
        // On a track that is already cached, the sheet's cache action opens a confirmation, which
        // is accepted to clear it.
        answer(null, DialogAction.POSITIVE);
        assertTrue(waitFor(() -> list(activity, "VKPlaylistSongsFragment").getAdapter().getItemCount() == 1));
        assertFalse(cached("/p", "12345_456239017.frogo").exists());
    }

    @Test
    public void cacheAllIsForGoldUsersAndWorksOfflineUntilItsCategoryIsCleared() throws Exception {
        MainActivity activity = myMusic();
        View cacheAll = list(activity, "VKMyMusicFragment").getChildAt(0).findViewById(R.id.cache_all);
        // Without is_amk set, the tap opens DisableAdsActivity instead of caching.
        cacheAll.performClick();
        assertEquals(".activity.DisableAdsActivity", started(activity));
        pref().edit().putBoolean("is_amk", true).apply();
        cacheAll.performClick();
        // Accepts the confirmation that cache-all shows once is_amk is true.
        answer(null, DialogAction.POSITIVE);
        assertTrue(waitFor(() -> queueEmpty() && "Cached".equals(title(106))));
        // Offline, my music is the cached tracks, each marked as cached.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VKMyMusicFragment fragment = (VKMyMusicFragment) activity.getSupportFragmentManager().findFragmentByTag("VKMyMusicFragment");
        fragment.onRefresh();
        // Four children: the three cached tracks and the list's extra row.
        assertTrue(waitFor(() -> list(activity, "VKMyMusicFragment").getChildCount() == 4));
        assertEquals(View.VISIBLE, row(list(activity, "VKMyMusicFragment"), "Quiet Morning").findViewById(R.id.audio_cache).getVisibility());
        // The settings' clear cache dialog, category "My music": the folder and the rows go.
        activity.findViewById(R.id.toggle_settings).performClick();
        // SettingsActivity is built from the intent the settings button started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("VKSettingsFragment")).findPreference("clear_cache").performClick();
        answer("My music", DialogAction.POSITIVE);
        assertFalse(cached("/m", "").exists());
        fragment.onRefresh();
        // After the "My music" cache is cleared, an offline refresh leaves only the extra row.
        assertTrue(waitFor(() -> list(activity, "VKMyMusicFragment").getAdapter().getItemCount() == 1));
    }

    @Test
    public void autoCacheCachesAPlayedTrackOfItsCategory() throws Exception {
        MainActivity activity = myMusic();
        activity.findViewById(R.id.toggle_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Preference autoCache = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("VKSettingsFragment")).findPreference("auto_cache");
        autoCache.performClick();
        assertEquals(".activity.DisableAdsActivity", started(settings));
        pref().edit().putBoolean("is_amk", true).apply();
        autoCache.performClick();
        answer("My music", DialogAction.POSITIVE);
        // Ticking only "My music" stores the list "[0]" as the auto-cache categories.
        assertEquals("[0]", pref().getString("auto_cache_categories", null));
        // Tapping the row's audio view plays the track, and auto-cache then caches it into the
        // "/m" folder.
        row(list(activity, "VKMyMusicFragment"), "Quiet Morning").findViewById(R.id.audio).performClick();
        assertTrue(waitFor(() -> "Cached".equals(title(106))));
        assertTrue(cached("/m", "12345_456239019.frogo").isFile());
    }

    @Test
    public void aFailedTrackEmptiesTheWholeQueue() throws Exception {
        // The first track of the playlist cannot be written; the others are of other owners (slip 4).
        assertTrue(new File(cached("/p", "12345_456239017.frogo"), "x").mkdirs());
        pref().edit().putBoolean("is_amk", true).apply();
        MainActivity activity = myMusic();
        playlist(activity, "Road songs");
        activity.findViewById(R.id.download_all_vk_playlist_songs).performClick();
        activity.findViewById(R.id.cache_all_vk_playlist_songs).performClick();
        assertTrue(waitFor(CacheTest::queueEmpty));
        // Always runs all 80 rounds, giving the services time to post their final notification
        // after the queue empties.
        waitFor(() -> false);
        assertEquals("Caching failed", title(106));
        // Neither of the other tracks in the queue was written, so one failure removed the whole
        // queue.
        assertFalse(cached("/p", "2001_500002.frogo").exists());
        assertFalse(cached("/p", "2002_600002.frogo").exists());
        // The failed track is not recorded as cached.
        assertTrue(SQLite.getInstance(app()).getCachePlaylistList().isEmpty());
    }

    /** Download all (the second tap) and cache all on a playlist's and a friend's songs that could not load queue nothing. */
    @Test
    public void downloadAndCacheAllOfSongsNotLoadedQueueNothing() throws Exception {
        pref().edit().putBoolean("is_amk", true).apply();
        MainActivity activity = myMusic();
        // Each openUnloaded waits until the sync section shows, and its waitFor rounds run any
        // service the earlier taps started.
        openUnloaded(activity, R.id.vk_playlists, "VKPlaylistsFragment", "Road songs", "VKPlaylistSongsFragment");
        activity.findViewById(R.id.download_all_vk_playlist_songs).performClick();
        activity.findViewById(R.id.download_all_vk_playlist_songs).performClick();
        activity.findViewById(R.id.download_all_vk_playlist_songs).performClick();
        activity.findViewById(R.id.cache_all_vk_playlist_songs).performClick();
        openUnloaded(activity, R.id.vk_friends, "VKFriendsFragment", "Boris Orlov", "VKFriendSongsFragment");
        activity.findViewById(R.id.download_all_vk_friend_songs).performClick();
        activity.findViewById(R.id.download_all_vk_friend_songs).performClick();
        activity.findViewById(R.id.download_all_vk_friend_songs).performClick();
        activity.findViewById(R.id.cache_all_vk_friend_songs).performClick();
        // Checked right away, with no wait: nothing was queued by the taps on either screen.
        assertTrue(queueEmpty());
    }
}
