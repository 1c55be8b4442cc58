/*
 * Drives MainActivity's main screen and the back history of PlayerActivity's overlays under
 * Robolectric, and holds the static helpers that AdsAndPaidTest imports too. start launches
 * MainActivity with the launcher intent and window focus; settle and until advance both real time
 * and the paused main looper so background calls and posted UI work can finish; pref exposes the
 * default preferences the app keeps its flags in. signIn stores a login from Servers for the
 * online pages, and next builds whichever activity the app last asked to start, checking its
 * class. Each test then taps views by id and checks fragments, colours, preferences, toasts and
 * finishing.
 */
package com.valnerix.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valnerix.android.R;
import com.valnerix.android.fragment.LocalAlbumSongsFragment;
import com.valnerix.android.fragment.LocalAlbumsFragment;
import com.valnerix.android.fragment.LocalAllSongsFragment;
import com.valnerix.android.fragment.LocalArtistSongsFragment;
import com.valnerix.android.fragment.LocalArtistsFragment;
import com.valnerix.android.fragment.LocalFoldersFragment;
import com.valnerix.android.fragment.LocalPlaylistsFragment;
import com.valnerix.android.fragment.LocalSettingsFragment;
import com.valnerix.android.fragment.VKChartTopFragment;
import com.valnerix.android.fragment.VKFriendsFragment;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.fragment.VKPlaylistsFragment;
import com.valnerix.android.fragment.VKPopularFragment;
import com.valnerix.android.fragment.VKSearchFragment;
import com.valnerix.android.fragment.VKSettingsFragment;
import com.valnerix.android.holder.FragmentHolder;
import com.valnerix.android.service.LocalAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.Servers;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen (issue 11): side menu and its pages, theme, settings, offline bar, back; and the history of
 * PlayerActivity's overlays (issue 12 slip 2).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Only Host is set up before each test; unlike AdsAndPaidTest, Servers are not reset here.
     */
    @Before
    public void setUp() {
        Host.setUp();
    }

    // Helpers shared by the tests of the main screen, the server config and the ads.

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The default shared preferences of the application, where tests read and stage the app's
     * flags.
     */
    static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Lets the main looper and the background work (server calls) run for a while. */
    static void settle(int rounds) throws Exception {
        // Each round sleeps 30 ms of real time so background threads can progress, then advances
        // the main looper by 200 ms and runs what is due; 5 rounds give 1 s of looper time and 150
        // ms of sleep.
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    static void until(BooleanSupplier done) throws Exception {
        // Polls up to 150 settle rounds, 30 s of looper time and 4.5 s of sleep, stopping as soon
        // as done holds; the final assert fails the test if it never did.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) settle(1);
        assertTrue(done.getAsBoolean());
    }

    /** Starts MainActivity from the launcher, with window focus as on the phone, and waits for the server config. */
    static ActivityController<MainActivity> start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Window focus is given after setup, as a phone does once the screen shows; settle(10)
        // then gives 2 s of looper time for the server config.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
        settle(10);
        return c;
    }

    /** The user logged in to VK (the state Helper.loginVK stores from the login page's redirect). */
    static void signIn() throws Exception {
        // For a first string shaped like access_token=T&expires_in=E&user_id=U, split("=") gives
        // four parts: part 1 is "T&expires_in", whose text before "&" is T, and part 3 is U; the
        // second string is stored as the cookies.
        String[] login = Servers.signIn();
        pref().edit().putString("access_token", login[0].split("=")[1].split("&")[0])
                .putString("user_id", login[0].split("=")[3]).putString("vk_cookies", login[1]).apply();
    }

    /**
     * Takes the next recorded started activity, fails unless it is of this class, and builds and
     * sets it up from that intent, so the caller gets the screen the app opened.
     */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static SlidingMenu menu(Activity a) {
        // The sliding menu is the first child of the content frame and wraps the whole screen.
        return (SlidingMenu) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void click(Activity a, int id) throws Exception {
        // performClick returns false when no click listener ran, so the assert catches a tap that
        // did nothing; settle(3) then gives 600 ms of looper time.
        assertTrue(a.findViewById(id).performClick());
        settle(3);
    }

    static boolean shown(FragmentActivity a, Class<? extends Fragment> type) {
        // Fragments are found by their simple class name as tag; one that is absent, hidden or
        // without a visible view counts as not shown.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return f != null && f.isVisible();
    }

    static int cardTextColor(Activity a, int card) {
        // The card's label is the second child of the card's first child, a LinearLayout; only the
        // current card's label is white.
        return ((TextView) ((LinearLayout) ((CardView) a.findViewById(card)).getChildAt(0)).getChildAt(1)).getCurrentTextColor();
    }

    @Test
    public void sideMenuOpensEachSectionAndSwitchesPages() throws Exception {
        signIn();
        MainActivity a = start().get();
        click(a, R.id.ic_local_all_songs_menu);
        assertTrue(menu(a).isMenuShowing());
        assertTrue(a.findViewById(R.id.local_albums).isShown());
        int white = a.getResources().getColor(R.color.colorWhite);
        // cards and sections are parallel arrays, so cards[i] must open sections[i]; the first
        // five are local, from index 5 on they are online.
        int[] cards = {R.id.local_albums, R.id.local_artists, R.id.local_playlists, R.id.local_folders, R.id.local_all_songs,
                R.id.vk_my_music, R.id.vk_playlists, R.id.vk_friends, R.id.vk_popular, R.id.vk_new, R.id.vk_search};
        Class<?>[] sections = {LocalAlbumsFragment.class, LocalArtistsFragment.class, LocalPlaylistsFragment.class,
                LocalFoldersFragment.class, LocalAllSongsFragment.class, VKMyMusicFragment.class, VKPlaylistsFragment.class,
                VKFriendsFragment.class, VKPopularFragment.class, VKChartTopFragment.class, VKSearchFragment.class};
        for (int i = 0; i < cards.length; i++) {
            // Before the first online card the menu is switched to the online page.
            if (i == 5) {
                // The online page, with the user's music.
                click(a, R.id.ic_menu_vk);
                assertEquals(1, ((ViewPager) a.findViewById(R.id.menu_view_pager)).getCurrentItem());
                assertTrue(shown(a, VKMyMusicFragment.class));
                assertEquals(View.VISIBLE, a.findViewById(R.id.toggle_cache_mode).getVisibility());
            }
            // A swipe opens the menu again.
            if (!menu(a).isMenuShowing()) menu(a).toggle(false);
            click(a, cards[i]);
            assertFalse(menu(a).isMenuShowing());
            assertTrue(shown(a, sections[i].asSubclass(Fragment.class)));
            assertEquals(white, cardTextColor(a, cards[i]));
            // The card before this one, or card 1 when checking the first, is not white, so the
            // highlight moves with the choice.
            assertNotEquals(white, cardTextColor(a, cards[i == 0 ? 1 : i - 1]));
        }
        // Back on the local page, the last local section shows again.
        click(a, R.id.ic_menu_local);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.menu_view_pager)).getCurrentItem());
        assertTrue(shown(a, LocalAllSongsFragment.class));
        assertEquals(View.GONE, a.findViewById(R.id.toggle_cache_mode).getVisibility());
    }

    @Test
    public void themeToggleRecreatesInTheOtherThemeAndKeepsIt() throws Exception {
        MainActivity light = start().get();
        int black = light.getResources().getColor(R.color.colorBlack);
        assertNotEquals(black, ((ColorDrawable) menu(light).getBackground()).getColor());
        // Toggling the theme stores theme_is_dark and finishes this activity; next then builds the
        // activity the app started in its place.
        click(light, R.id.toggle_theme);
        settle(5);
        assertTrue(light.isFinishing());
        assertTrue(pref().getBoolean("theme_is_dark", false));
        MainActivity dark = next(MainActivity.class);
        assertEquals(black, ((ColorDrawable) menu(dark).getBackground()).getColor());
        assertTrue(((ToggleButton) dark.findViewById(R.id.toggle_theme)).isChecked());
        // A later start keeps the dark theme.
        assertEquals(black, ((ColorDrawable) menu(start().get()).getBackground()).getColor());
    }

    @Test
    public void settingsOpenFromTheMenuWithBothPages() throws Exception {
        MainActivity a = start().get();
        // The settings entry starts SettingsActivity, which shows both its fragments at once.
        click(a, R.id.toggle_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        settle(3);
        assertTrue(shown(settings, LocalSettingsFragment.class));
        assertTrue(shown(settings, VKSettingsFragment.class));
        assertTrue(settings.findViewById(R.id.settings_vk_section).isShown());
    }

    @Test
    public void offlineBarFollowsTheNetwork() throws Exception {
        signIn();
        // The system's sticky connectivity broadcast, which a new receiver hears at once.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity a = start().get();
        TextView bar = a.findViewById(R.id.txt_offline);
        // Going offline shows the bar with the offline text, going online switches it to the
        // back-online text, and after 6 more rounds (1.2 s of looper time) the snackbar section is
        // hidden.
        network(false);
        until(() -> a.findViewById(R.id.section_snackbar).isShown());
        assertEquals(a.getString(R.string.msj_you_are_offline), bar.getText().toString());
        network(true);
        until(() -> bar.getText().toString().equals(a.getString(R.string.msj_back_online)));
        settle(6);
        assertFalse(a.findViewById(R.id.section_snackbar).isShown());
    }

    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow sets what getActiveNetworkInfo returns; the last argument marks it connected
        // only when up, then a plain connectivity broadcast tells the app's receivers.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void storageDeniedIsAskedAgainUntilDeniedForGood() throws Exception {
        // Both storage permissions are denied before the start, so MainActivity asks for them,
        // with request code 1000.
        shadowOf((Application) app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = start().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1000, asked.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Denied once: asked again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // The denial is delivered by calling the result callback directly with both entries
        // denied.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The old request is read before the reassignment, so assertNotSame proves a new request
        // was made, and asked now holds it.
        assertNotSame(asked, asked = shadowOf(a).getLastRequestedPermission());
        // Denied with "don't ask again": the system answers at once, so asking again would never end.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The same object shows no new request was made; the content container is GONE instead.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void playerOverlayIsRecordedAndBackTwiceLeaves() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.rv_local_all_songs);
        // Waits until the list holds at least one song row beyond position 0.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Manual measure and layout create the holders, so row 1's play control can be clicked.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.audio).performClick());
        settle(2);
        // The system's part: the started player service gets its intent, and binding to it gives its binder.
        ServiceController<LocalAudioService> service = Robolectric.buildService(LocalAudioService.class).create();
        // Each started-service intent for LocalAudioService is delivered through startCommand;
        // other intents are only consumed.
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(LocalAudioService.class.getName())) service.withIntent(i).startCommand(0, 1);
        settle(5);
        click(a, R.id.equalizer);
        // MainActivity is paused and stopped as the player covers it.
        c.pause().stop();
        Intent bind = new Intent(app(), LocalAudioService.class);
        // The service's own binder is registered for bindService before the player is built, so
        // the player's bind reaches the service started above.
        shadowOf((Application) app()).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf((Application) app()).getNextStartedActivity()).setup();
        PlayerActivity player = pc.get();
        settle(5);
        click(player, R.id.section_player_action);
        // The action sheet is the first DialogFragment among the player's fragments.
        DialogFragment sheet = (DialogFragment) player.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().get();
        assertTrue(sheet.getDialog().findViewById(R.id.go_to_artist).performClick());
        settle(5);
        assertTrue(shown(player, LocalArtistSongsFragment.class));
        // The artist overlay takes the pager's place, which becomes GONE.
        assertEquals(View.GONE, player.findViewById(R.id.view_pager).getVisibility());
        // The overlay's own tag goes into the back history (issue 12 slip 2: it was null).
        assertEquals("LocalArtistSongsFragment", FragmentHolder.getInstance(player).getLastFragmentTag());
        // Turned, the player keeps its one artist overlay, and the album overlay then takes its place.
        player = pc.recreate().get();
        settle(5);
        // After recreate the artist fragments are counted: exactly one shows the restored state
        // added no second copy.
        Fragment[] artist = player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocalArtistSongsFragment).toArray(Fragment[]::new);
        assertEquals(1, artist.length);
        click(player, R.id.section_player_action);
        sheet = (DialogFragment) player.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().get();
        assertTrue(sheet.getDialog().findViewById(R.id.go_to_album).performClick());
        settle(5);
        assertTrue(shown(player, LocalAlbumSongsFragment.class));
        // The album overlay takes over and the artist overlay is no longer visible.
        assertFalse(artist[0].isVisible());
        // Back leaves the player for the main screen; there, back twice leaves the app.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        MainActivity main = next(MainActivity.class);
        settle(5);
        // The first back press only shows the back-to-close toast; the second finishes
        // MainActivity.
        main.onBackPressed();
        assertEquals(a.getString(R.string.msj_back_to_close), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The service was built by hand, so the test destroys it itself.
        service.destroy();
    }
}
