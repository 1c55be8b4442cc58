/*
 * Exercises ads and the paid state on the main screen under Robolectric, built on MainScreenTest's
 * static helpers: start launches MainActivity and waits, settle and until advance time, pref reads
 * the default preferences, and click, signIn and next drive the screens. Preferences outlive each
 * MainActivity started inside one test, so a test stages state such as is_amk or last_time_millis
 * and then starts again to see its effect. download and downloadStarted work as a pair: the first
 * taps a chart row's download action, the second consumes started-service intents looking for
 * DownloadService.
 */
package com.valnerix.android.activity;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.valnerix.android.R;
import com.valnerix.android.fragment.VKChartTopFragment;
import com.valnerix.android.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.Servers;

import static com.valnerix.android.activity.MainScreenTest.click;
import static com.valnerix.android.activity.MainScreenTest.next;
import static com.valnerix.android.activity.MainScreenTest.pref;
import static com.valnerix.android.activity.MainScreenTest.settle;
import static com.valnerix.android.activity.MainScreenTest.signIn;
import static com.valnerix.android.activity.MainScreenTest.start;
import static com.valnerix.android.activity.MainScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads and the paid state (issue 11), against the ad stand-ins, the licence server and the real Checkout library. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPaidTest {

    /**
     * Runs before every test, so each starts from a freshly set-up Host and freshly reset Servers
     * rather than from what the previous test left.
     */
    @Before
    public void setUp() {
        Host.setUp();
        Servers.reset();
    }

    /**
     * Returned as an Application so shadowOf gives access to the activities and services the app
     * asked to start.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void imageAdFromTheSecondStartHiddenAfterATapFor48Hours() throws Exception {
        // The first start only records that the app has been opened; the image ad stays hidden on
        // it.
        ActivityController<MainActivity> first = start();
        settle(5);
        assertFalse(pref().getBoolean("is_first_open", true));
        assertFalse(first.get().findViewById(R.id.img_ads).isShown());
        first.pause().stop().destroy();

        // From the second start the ad appears; until polls up to 150 settle rounds, 30 s of
        // looper time, for it to be shown.
        ActivityController<MainActivity> second = start();
        View ad = second.get().findViewById(R.id.img_ads);
        until(ad::isShown);
        // Only an ACTION_DOWN at (5, 5) is sent; the checks below show that alone opens a VIEW
        // intent for the stored ads_url.
        ad.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(pref().getString("ads_url", null), browser.getDataString());
        second.pause().stop();
        settle(1);
        assertFalse(ad.isShown());
        assertTrue(pref().getBoolean("clicked_ads", false));
        second.destroy();

        // With clicked_ads stored, even 25 settle rounds (5 s of looper time) on the third start
        // do not bring the ad back.
        ActivityController<MainActivity> third = start();
        settle(25);
        assertFalse(third.get().findViewById(R.id.img_ads).isShown());
        third.pause().stop().destroy();

        // Two days after the ad was last shown it comes back.
        pref().edit().putLong("last_time_millis", System.currentTimeMillis() - 49 * 3600 * 1000L).apply();
        // 49 hours back is just past the 48 hours in the test's name, so this start shows the ad
        // again and clears clicked_ads.
        MainActivity fourth = start().get();
        View again = fourth.findViewById(R.id.img_ads);
        until(again::isShown);
        assertFalse(pref().getBoolean("clicked_ads", true));
        // Its Close button hides the ad and itself.
        View close = fourth.findViewById(R.id.btn);
        assertTrue(close.isShown());
        close.performClick();
        settle(1);
        assertFalse(again.isShown());
        assertFalse(close.isShown());
    }

    @Test
    public void bannerAndInterstitialOnlyWithoutThePaidState() throws Exception {
        ActivityController<MainActivity> free = start();
        ViewGroup section = free.get().findViewById(R.id.section_ads);
        assertTrue(section.getChildAt(0) instanceof AdView);
        assertEquals(1, MobileAds.fillPendingAds(AdView.class));
        // The main screen's interstitial and the one Helper keeps for downloads.
        assertEquals(2, MobileAds.fillPendingAds(InterstitialAd.class));
        free.pause().stop().destroy();

        // is_amk set to true before the next start is the paid state: no banner child, no pending
        // ad requests of either kind, and the disable-ads entry GONE.
        pref().edit().putBoolean("is_amk", true).apply();
        ActivityController<MainActivity> paid = start();
        assertEquals(0, ((ViewGroup) paid.get().findViewById(R.id.section_ads)).getChildCount());
        assertEquals(0, MobileAds.fillPendingAds(AdView.class));
        assertEquals(0, MobileAds.fillPendingAds(InterstitialAd.class));
        assertEquals(View.GONE, paid.get().findViewById(R.id.disable_ads_).getVisibility());
    }

    /** Opens the action sheet of the chart's row and taps "download". */
    static void download(MainActivity a, int row) throws Exception {
        // The chart fragment is looked up by its class's simple name, the tag these tests rely on.
        Fragment chart = a.getSupportFragmentManager().findFragmentByTag(VKChartTopFragment.class.getSimpleName());
        RecyclerView list = chart.getView().findViewById(R.id.rv);
        // Measuring and laying the list out by hand at 1080×1920 creates its view holders, so
        // findViewHolderForAdapterPosition returns a holder for the row instead of null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.audio_action).performClick());
        settle(2);
        // The sheet is the last added DialogFragment: reduce keeps the final element, and get
        // throws if no sheet opened.
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment && f.isAdded()).reduce((x, y) -> y).get();
        assertTrue(sheet.getDialog().findViewById(R.id.download).performClick());
        settle(2);
    }

    /**
     * Each call consumes started-service intents up to and including the first DownloadService
     * one, or all of them if there is none, so a later call sees only services started after that
     * point.
     */
    static boolean downloadStarted() {
        Intent service = shadowOf(app()).getNextStartedService();
        while (service != null && !DownloadService.class.getName().equals(service.getComponent().getClassName()))
            service = shadowOf(app()).getNextStartedService();
        return service != null;
    }

    @Test
    public void rewardedVideoOfferedWhenLoadedAndUnlocksDownloadsForTheDay() throws Exception {
        signIn();
        MainActivity a = start().get();
        click(a, R.id.ic_menu_vk);
        click(a, R.id.vk_new);
        RecyclerView list = a.getSupportFragmentManager().findFragmentByTag(VKChartTopFragment.class.getSimpleName())
                .getView().findViewById(R.id.rv);
        // Rows 1 to 3 are downloaded below, so the adapter must first hold 4 items; position 0 is
        // never downloaded.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // No video loaded: the download starts at once.
        download(a, 1);
        assertTrue(downloadStarted());

        // After one rewarded video has loaded, the download of row 2 is held back and the offer
        // dialog shows instead.
        assertEquals(1, MobileAds.fillPendingAds(RewardedVideoAd.class));
        download(a, 2);
        assertFalse(downloadStarted());
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(a.getString(R.string.txt_activate), ((TextView) offer.getActionButton(DialogAction.POSITIVE)).getText().toString());
        // Accepting the offer is what sets rewarded_ads_is_enable and shows the download-enabled
        // toast.
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        settle(1);
        assertTrue(pref().getBoolean("rewarded_ads_is_enable", false));
        assertEquals(a.getString(R.string.toast_download_enable), ShadowToast.getTextOfLatestToast());

        // Unlocked for the day: a loaded video is no longer offered.
        MobileAds.fillPendingAds(RewardedVideoAd.class);
        // With rewarded_ads_is_enable set, row 3 downloads at once even though another video was
        // loaded.
        download(a, 3);
        assertTrue(downloadStarted());
    }

    @Test
    public void disableAdsAsksThePayServerAndAPurchaseStaysUnpaid() throws Exception {
        signIn();
        MainActivity a = start().get();
        click(a, R.id.disable_ads_);
        // Tapping disable ads makes a server call whose answer is written as is_amk, here false,
        // before DisableAdsActivity is checked.
        until(() -> pref().contains("is_amk"));
        assertFalse(pref().getBoolean("is_amk", true));
        DisableAdsActivity buy = next(DisableAdsActivity.class);
        TextView name = buy.findViewById(R.id.full_name);
        until(() -> name.getText().toString().equals("Ivan Petrov"));
        assertEquals("id 12345", ((TextView) buy.findViewById(R.id.user_id)).getText().toString());
        // After activating and 10 settle rounds (2 s of looper time), the state stays unpaid, the
        // purchase screen stays open and no further activity is started.
        click(buy, R.id.btn_activate);
        settle(10);
        assertFalse(pref().getBoolean("is_amk", false));
        assertFalse(buy.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
