package com.valnerix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.SettingsActivity;
import com.valnerix.android.helper.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The VK account: the online menu, log in and out, the cookie refresh, and the account in settings. */
@RunWith(RobolectricTestRunner.class)
public class VKAccountTest {

    @Before
    public void setUp() {
        stubs.host.Host.setUp();
        // Server state from an earlier test is cleared before the app starts.
        Servers.reset();
    }

    /** Other tests get the catalogue and config as the data file has them. */
    @After
    public void tearDown() {
        Servers.reset();
    }

    /** Lets the main looper and the network threads run until the condition holds (or ~10 s pass). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of a 20 ms sleep and 100 ms of looper time: about 2 s real, 10 s on the
        // looper. No assertion here; callers check the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts MainActivity and waits for the server's config. */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // api_url is stored once the server's config has arrived.
        await(() -> pref.contains("api_url"));
        return activity;
    }

    /**
     * Logs in as a user would (a shared approach others may copy): the VK menu page's login row opens the login
     * dialog, whose WebView would show the login page and follow its redirect. Here the cookies the login sets go
     * into CookieManager, as the WebView would put them, and the dialog's WebViewClient gets the redirect
     * (Servers.signIn()). Returns the dialog's WebView.
     */
    static WebView logIn(MainActivity activity) throws Exception {
        activity.findViewById(R.id.ic_menu_vk).performClick();
        activity.findViewById(R.id.vk_login).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.getCustomView().findViewById(R.id.web_view);
        // grant[0] is the redirect URL, grant[1] the cookie header of the login.
        String[] grant = Servers.signIn();
        // The header holds "name=value; name=value"; setCookie takes one cookie per call.
        for (String cookie : grant[1].split("; ")) CookieManager.getInstance().setCookie(Servers.VK, cookie);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, grant[0]);
        await(() -> !dialog.isShowing());
        return web;
    }

    @Test
    public void configNamingInstalledPluginAddsOnlineMenuAndLogInShowsIt() throws Exception {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.menu_view_pager);
        // Two pages: the local menu and the online one.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_menu_vk).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vk_menu).getVisibility());

        WebView web = logIn(activity);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The login dialog loaded the config's authUrl.
        assertEquals(Servers.config().getJSONObject("vk").getString("authUrl"), shadowOf(web).getLastLoadedUrl());
        assertEquals("12345", pref.getString("user_id", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vk_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vk_login).getVisibility());
    }

    @Test
    public void noInstalledPluginNoOnlineMenu() throws Exception {
        // The served config is changed before start, naming a plugin not installed.
        Servers.config().getJSONObject("vk").put("pluginIds", "com.example.other");
        MainActivity activity = start();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.menu_view_pager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ic_menu_vk).getVisibility());
    }

    @Test
    public void settingsShowAccountThenLogOut() throws Exception {
        MainActivity activity = start();
        // Once the menu has settled (All songs checked), the user opens Albums.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.local_albums).performClick();
        logIn(activity);
        activity.findViewById(R.id.toggle_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        VKSettingsFragment fragment = (VKSettingsFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(VKSettingsFragment.class.getSimpleName());
        Preference account = fragment.findPreference("vk_login_logout");
        await(() -> "Ivan Petrov".equals(String.valueOf(account.getTitle())));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Ivan Petrov", account.getTitle());
        assertEquals(Servers.FILES + "img/u1.png", pref.getString("photo_200", null));

        account.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.txt_login), account.getSummary());
        assertNull(pref.getString("user_id", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vk_login).getVisibility());
        // The main screen is back on All songs, which its menu shows checked (white).
        TextView allSongs = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.local_all_songs)).getChildAt(0)).getChildAt(1);
        assertEquals(activity.getResources().getColor(R.color.colorWhite), allSongs.getCurrentTextColor());
    }

    @Test
    public void cookieProblemOffersSyncThatRenewsTheSession() throws Exception {
        MainActivity activity = start();
        logIn(activity);
        // The server forgets the sessions, so the next request hits the cookie problem.
        Servers.expireSessions();
        activity.findViewById(R.id.vk_my_music).performClick();
        View screen = activity.getSupportFragmentManager().findFragmentByTag(VKMyMusicFragment.class.getSimpleName()).getView();
        await(() -> screen.findViewById(R.id.sec_sync).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sec_sync).getVisibility());

        // A sync whose page stays on the login page (the login was forgotten too) ends, and the sync is offered again.
        screen.findViewById(R.id.btn_sync_cookie).performClick();
        // The sync's WebView, read from Helper's field after the click.
        WebView browser = ReflectionHelpers.getField(Helper.getInstance(activity), "browser");
        HttpURLConnection login = (HttpURLConnection) new URL(Servers.VK + "slogin").openConnection();
        // Redirects are not followed, so the Location header can be read.
        login.setInstanceFollowRedirects(false);
        String page = login.getHeaderField("Location");
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, page);
        // The page finished on the login page, which ends the sync without a session.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, page);
        await(() -> screen.findViewById(R.id.sec_sync).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sec_sync).getVisibility());

        screen.findViewById(R.id.btn_sync_cookie).performClick();
        // The sync's hidden WebView would open VK's login host, which renews the session and redirects.
        browser = ReflectionHelpers.getField(Helper.getInstance(activity), "browser");
        login = (HttpURLConnection) new URL(Servers.VK + "slogin").openConnection();
        login.setInstanceFollowRedirects(false);
        // The current cookies go with the request so the server can renew the session; only the
        // name=value part of Set-Cookie is stored.
        login.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(Servers.VK));
        CookieManager.getInstance().setCookie(Servers.VK, login.getHeaderField("Set-Cookie").split(";")[0]);
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, login.getHeaderField("Location"));
        RecyclerView list = screen.findViewById(R.id.rv);
        await(() -> list.getAdapter() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.sec_sync).getVisibility());
        // The renewed session loads the user's four tracks.
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
