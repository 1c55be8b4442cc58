/*
 * Drives MainActivity through MainScreenTest's start and settle helpers against the JSON config
 * that Servers.config() returns. Each test edits that object before a start, then checks
 * preferences, views, dialogs and started activities. Those edits stay in the shared object, so
 * Servers.reset() runs both before and after each test. The update test shows an order the app
 * keeps: a visible update replaces the main screen and leaves the rest of the config, such as the
 * promotion keys, unapplied until a later start.
 */
package com.valnerix.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.host.Host;
import stubs.server.Servers;

import static com.valnerix.android.activity.MainScreenTest.click;
import static com.valnerix.android.activity.MainScreenTest.next;
import static com.valnerix.android.activity.MainScreenTest.pref;
import static com.valnerix.android.activity.MainScreenTest.settle;
import static com.valnerix.android.activity.MainScreenTest.start;
import static com.valnerix.android.activity.MainScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The maker's config read on start (issue 11): VK plugin, notification, update and chameleon screens, promotion. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Before
    public void setUp() {
        Host.setUp();
        Servers.reset();
    }

    /** Other tests get the catalogue's config. */
    @After
    public void tearDown() {
        Servers.reset();
    }

    /** The text of the dialog shown last, or null when none is showing. */
    static String dialogText() {
        // Robolectric keeps the last dialog even after it closes, hence the isShowing check; null
        // and "" therefore differ: null means no dialog is showing, and "" means a dialog is
        // showing but none of its views matches the search text.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the search string, ignoring case,
        // so only a dialog carrying that text yields a message; the first match is the one
        // returned.
        d.getWindow().getDecorView().findViewsWithText(found, "Frogo", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? "" : ((TextView) found.get(0)).getText().toString();
    }

    @Test
    public void startDetectsVkStoresPromotionAndNotifiesOncePerMessage() throws Exception {
        // A single start with the default config enables the VK part, stores the promotion keys
        // and shows the notification dialog, without starting any other activity.
        MainActivity a = start().get();
        settle(10);
        assertTrue(pref().getBoolean("vk_enable", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ic_menu_vk).getVisibility());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.menu_view_pager)).getAdapter().getCount());
        assertEquals(Servers.VK + "authorize", pref().getString("api_url", null));
        assertEquals("wall-100_1", pref().getString("promo_repost", null));
        assertEquals("-100_1", pref().getString("promo_audio", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Welcome to Frogo Player!", dialogText());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(pref().getBoolean("is_enable_notification", true));
        // The same message again: "don't show again" holds.
        start();
        settle(10);
        assertNull(dialogText());
        // A new message is shown.
        Servers.config().getJSONObject("notification").put("notificationMessage", "Frogo Player 4 is coming");
        start();
        settle(10);
        assertEquals("Frogo Player 4 is coming", dialogText());
    }

    @Test
    public void updateAboveVersion26WithoutSkipReplacesTheMainScreen() throws Exception {
        JSONObject update = Servers.config().getJSONObject("update");
        // JSONObject.put returns the same object, so the chain sets versionCode and isSkipVisible
        // on update, then isVisible and isApk on its nested default object.
        update.put("versionCode", 27).put("isSkipVisible", false).getJSONObject("default").put("isVisible", true).put("isApk", true);
        MainActivity a = start().get();
        settle(5);
        // MainActivity finishes itself and UpdateActivity takes over with the action "update"; the
        // chameleon test starts the same activity with another action.
        assertTrue(a.isFinishing());
        UpdateActivity screen = next(UpdateActivity.class);
        assertEquals("update", screen.getIntent().getAction());
        assertEquals("Bug fixes and faster search.", ((TextView) screen.findViewById(R.id.update_text)).getText().toString());
        // isSkipVisible set to false hides the skip button.
        assertEquals(View.GONE, screen.findViewById(R.id.update_skip).getVisibility());
        // The rest of the config waits for a later start.
        assertNull(pref().getString("promo_repost", null));
        // The APK is downloaded into Download and handed to the installer through the FileProvider.
        click(screen, R.id.update_button);
        // The download runs off the main thread, so the test polls until an activity start is
        // queued; peek leaves the start in the queue for the get that follows.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://frogo.player.provider/external/Download/frogo.apk", install.getDataString());
    }

    @Test
    public void chameleonForAnAppNotInstalled() throws Exception {
        Servers.config().getJSONObject("chameleon").put("isVisible", true);
        // A phone without the VK app: the online part stays off.
        Servers.config().getJSONObject("vk").put("pluginIds", "com.vk.none");
        MainActivity a = start().get();
        settle(5);
        // Unlike the update screen, the chameleon screen opens on top of MainActivity, which keeps
        // running.
        assertFalse(a.isFinishing());
        assertFalse(pref().getBoolean("vk_enable", true));
        assertEquals(View.GONE, a.findViewById(R.id.ic_menu_vk).getVisibility());
        UpdateActivity screen = next(UpdateActivity.class);
        assertEquals("chameleon", screen.getIntent().getAction());
        assertEquals("Frogo Chameleon", ((TextView) screen.findViewById(R.id.update_title)).getText().toString());
        // notification_message stays unset on this start.
        assertNull(pref().getString("notification_message", null));
    }
}
