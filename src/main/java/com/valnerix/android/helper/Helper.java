/*
 * Helper is a process-wide singleton that gathers app utilities used across screens. It sets up
 * interstitial and rewarded ads and uses them to gate the start of the download and cache
 * services. It refreshes session cookies in a hidden WebView, estimates file sizes and bitrates,
 * and highlights menu cards. It also opens bottom-sheet dialogs for audio items, scans folders for
 * mp3 files, and runs the login and logout dialogs that announce results over EventBus. State
 * shared between calls lives in fields: the preferences, the busy flags refreshingCookies and
 * isRefreshing, the scan list and snackbar, and the last shown action dialogs.
 */
package com.valnerix.android.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.activity.DisableAdsActivity;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.dialogbottom.LocalAlbumActionDialog;
import com.valnerix.android.dialogbottom.LocalArtistActionDialog;
import com.valnerix.android.dialogbottom.LocalAudioActionDialog;
import com.valnerix.android.dialogbottom.LocalPlaylistActionDialog;
import com.valnerix.android.dialogbottom.TimerDialog;
import com.valnerix.android.dialogbottom.VKAudioActionDialog;
import com.valnerix.android.fragment.LocalAllSongsFragment;
import com.valnerix.android.fragment.VKFindFragment;
import com.valnerix.android.fragment.VKFriendSongsFragment;
import com.valnerix.android.fragment.VKMenuFragment;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.fragment.VKPlaylistSongsFragment;
import com.valnerix.android.fragment.VKPopularFragment;
import com.valnerix.android.fragment.VKSearchFragment;
import com.valnerix.android.fragment.VKSettingsFragment;
import com.valnerix.android.listener.OnAudioUrlUpdateListener;
import com.valnerix.android.listener.PlaylistDeleteListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.service.CacheService;
import com.valnerix.android.service.DownloadService;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.RecyclerViewDecoration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class Helper {
    private final String TAG = Helper.class.getSimpleName();
    /**
     * Lazily created by getInstance, which keeps the Context passed on the first call for the rest
     * of the process; contexts passed later to getInstance are ignored.
     */
    private static Helper instance;
    private final Context context;
    private SharedPreferences pref;
    private WebView browser;
    /**
     * Holds 0 when idle and 1 while a cookie refresh is loading; refreshCookie and
     * CookieRefreshClient are the only code that changes it.
     */
    private int refreshingCookies;
    /**
     * Binary size units for convertToStringRepresentation, each 1024 times the one before, so M is
     * 1,048,576 bytes.
     */
    private final long K = 1024;
    private final long M = K * K;
    private final long G = M * K;
    private final long T = G * K;
    private List<CardView> menuViewList;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd mRewardedVideoAd;
    private ScaleAnimation anim;
    /**
     * Filled by addSongToList on the scan worker thread, then read and replaced with a new list by
     * sendData at the end of each scan.
     */
    private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
    /**
     * Main-looper handler created when the scan snackbar is shown, so the scan thread can change
     * the snackbar text.
     */
    private Handler fullScanMainThread;
    private Snackbar fullScanSnackbar;
    public String apkName = "";
    /**
     * True while refreshAndShowBottomActionDialog waits for the API; checkUrlAndShowActionDialog
     * ignores taps until a callback clears it.
     */
    private boolean isRefreshing = false;
    /**
     * The last sheets shown are kept so that opening a new one dismisses the previous one first.
     */
    private VKAudioActionDialog vkAudioActionDialog;
    private LocalPlaylistActionDialog localPlaylistActionDialog;

    public Helper(final Context context) {
        this.context = context;
        this.menuViewList = new ArrayList<>();
        this.interstitialAd = new InterstitialAd(context);
        this.mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reloading in onAdClosed keeps a fresh interstitial ready for the next download or cache
        // start.
        if (!interstitialAd.isLoading()) {
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.full_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        }
        // Only the day-of-month text is stored. When nothing is stored, or the stored day differs
        // from today, the earned reward is cleared; for example, stored "14" and today "15" resets
        // rewarded_ads_is_enable to false.
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        String currentDate = sdf.format(new Date());
        if (this.pref.getString("rewarded_ads_last_date", "NA").equals("NA") || !this.pref.getString("rewarded_ads_last_date", "NA").equals(currentDate)) {
            this.pref.edit().putString("rewarded_ads_last_date", currentDate).putBoolean("rewarded_ads_is_enable", false).apply();
        }
        // The rewarded video is only loaded while today's reward has not been earned yet.
        if (!pref.getBoolean("rewarded_ads_is_enable", false)) {
            setRewardedVideo(context);
        }
    }

    /**
     * The first caller's context is captured for good, because later calls return the existing
     * instance.
     */
    public static Helper getInstance(final Context context) {
        if (instance == null) {
            instance = new Helper(context);
        }
        return instance;
    }

    /**
     * Loads a rewarded video and installs its listener. onRewardedVideoCompleted turns on
     * rewarded_ads_is_enable, which startCacheService and startDownloadService read to skip the ad
     * prompt. That flag stays on until the constructor sees a new day.
     */
    public void setRewardedVideo(final Context context) {
        // A one-element array is used so the anonymous listener can change the flag it captured.
        final boolean[] isRewardedShow = {false};
        mRewardedVideoAd.loadAd(context.getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // The ad was closed before onRewarded fired, so the user is told that the reward
                // was not granted.
                if (!isRewardedShow[0])
                    Toast.makeText(context, R.string.msj_rewarded_ads_dialog_, Toast.LENGTH_LONG).show();
                // Loading again after every close keeps an ad ready for the next prompt.
                mRewardedVideoAd.loadAd(context.getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                isRewardedShow[0] = true;
            }

            @Override
            public void onRewardedVideoAdLoaded() {
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoCompleted() {
                // Saved with apply, so the preference write finishes asynchronously while the
                // toast shows.
                pref.edit().putBoolean("rewarded_ads_is_enable", true).apply();
                Toast.makeText(context, context.getResources().getString(R.string.toast_download_enable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    public void refreshCookie(final Context context, final String url, final OnSuccessListener onSuccessListener) {
        // refreshingCookies acts as a busy flag: only one refresh runs at a time, and calls made
        // while it is 1 are dropped without calling the listener. It goes back to 0 when
        // CookieRefreshClient sees a matching redirect, or a page finish loading without one.
        if (refreshingCookies == 0) {
            Log.e(TAG, "refreshCookie --------->>> " + url);
            // The browser is built lazily and destroyed after each successful refresh, so a
            // refresh that follows a success always starts with a new WebView.
            if (browser == null) setBrowser(context);
            // A new client per call carries this call's listener; the previous client is replaced.
            browser.setWebViewClient(new CookieRefreshClient(context, onSuccessListener));
            browser.loadUrl(url);
            refreshingCookies = 1;
        }
    }

    /**
     * Builds the hidden WebView used only for cookie refresh. It runs JavaScript and DOM storage,
     * while images, caching, form saving, geolocation and zoom are turned off, since only
     * navigation and cookies matter here.
     */
    private void setBrowser(final Context context) {
        this.browser = new WebView(context);
        this.browser.setLayerType(WebView.LAYER_TYPE_NONE, null);
        this.browser.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 " +
                "(KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
        this.browser.getSettings().setJavaScriptEnabled(true);
        this.browser.getSettings().setBlockNetworkImage(true);
        this.browser.getSettings().setDomStorageEnabled(true);
        this.browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.browser.getSettings().setSaveFormData(false);
        this.browser.getSettings().setLoadsImagesAutomatically(false);
        this.browser.getSettings().setGeolocationEnabled(false);
        this.browser.getSettings().setSupportZoom(false);
    }

    /**
     * Returns the absolute path of the cached copy of the audio, or null when no such file exists.
     * The path is built under a hidden folder on the removable card when use_sd_card is set, and
     * on primary external storage otherwise, followed by the audio's cache folder and cache name.
     */
    public String isAudioCached(VKAudio vkAudio) {
        File checkFile;
        if (pref.getBoolean("use_sd_card", false)) {
            checkFile = new File(getRemovableSdCardPath() + "/.Frogo Player/" + vkAudio.getCacheFolder() + "/" + vkAudio.getCacheName());
        } else {
            checkFile = new File(Environment.getExternalStorageDirectory().toString() + "/.Frogo Player/" + vkAudio.getCacheFolder() + "/" + vkAudio.getCacheName());
        }
        if (checkFile.exists())
            return checkFile.getAbsolutePath();
        return null;
    }

    /**
     * Makes the cookies gathered by browser persistent. On API 21 and up CookieManager.flush
     * writes them and third-party cookies are allowed for that WebView; older versions use
     * CookieSyncManager.sync.
     */
    private void syncCookie() {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(browser, true);
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * WebView client for one refresh. It decides from the URLs it sees whether the refresh
     * succeeded, and reports the result to the listener passed to refreshCookie.
     */
    private class CookieRefreshClient extends WebViewClient {
        private final OnSuccessListener onSuccessListener;
        private final Context context;

        CookieRefreshClient(Context context, final OnSuccessListener onSuccessListener) {
            this.onSuccessListener = onSuccessListener;
            this.context = context;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A redirect carrying setdomain= or reaching the mobile feed page means the session is
            // valid, so the cookies are synced and saved.
            if (url.contains("setdomain=") || url.contains("https://m.vk.com/feed")) {
                syncCookie();
                // The 1.5 s delay gives the cookie store time to settle after the sync before the
                // cookie string is read and saved. Clearing browser and resetting refreshingCookies
                // are what allow the next refreshCookie call to run.
                new Handler().postDelayed(() -> {
                    Log.e(TAG, "COOKIE REFRESHED");
                    String vkCookies = CookieManager.getInstance().getCookie(context.getString(R.string.audio_api_url));
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("vk_cookies", vkCookies).apply();
                    onSuccessListener.onSuccess(true);
                    if (browser != null) browser.destroy();
                    browser = null;
                    refreshingCookies = 0;
                }, 1500);
            }
            // Returning the superclass result lets the WebView keep following the redirect itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A page that loaded without the redirect above, such as the login page, ends the
            // refresh unrenewed, so the caller can offer it again.
            if (!url.contains("setdomain=") && !url.contains("https://m.vk.com/feed")) {
                refreshingCookies = 0;
                onSuccessListener.onSuccess(false);
            }
        }
    }

    /**
     * Makes a network request to read the Content-Length of the URL and formats it as text.
     * Because opening the connection and reading the length touch the network, Android rejects
     * this call on the main thread. A malformed URL or a failed connection leaves the size at 0.
     */
    public String getSize(String url) {
        URL urlU = null;
        try {
            urlU = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        URLConnection urlC = null;
        if (urlU != null) {
            try {
                urlC = urlU.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int size = 0;
        if (urlC != null) {
            // Asking for the identity encoding keeps the server from compressing the body, so the
            // reported length is the real file size.
            urlC.setRequestProperty("Accept-Encoding", "identity");
            size = urlC.getContentLength();
        }
        return "" + convertToStringRepresentation(size);
    }

    /**
     * Formats the length of a local file; File.length gives 0 for a missing file.
     */
    public String getSizeUri(String url) {
        File file = new File(url);
        long length = file.length();
        String r = "" + convertToStringRepresentation(length);
        Log.e("SIZE", r + ", " + url);
        return r;
    }

    /**
     * Picks the largest unit the value reaches and divides by it. For example, 1,572,864 is below
     * T and G but at least M, so it becomes "1.5 MB". Values below 1, such as 0 or -1, match no
     * divider and the method returns null.
     */
    private String convertToStringRepresentation(final long value) {
        final long[] dividers = new long[]{T, G, M, K, 1};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(final long value, final long divider, final String unit) {
        // A divider of 1 means plain bytes, so the value is used unchanged.
        final double result = divider > 1 ? (double) value / divider : (double) value;
        // The pattern keeps at most one decimal digit and groups thousands. For example, 1536 /
        // 1024 gives "1.5 KB", and 2048 / 1024 gives "2 KB".
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    /**
     * Estimates the bitrate from the remote Content-Length as bytes times 8, divided by duration,
     * divided by 1000. For example, 4,800,000 bytes over a duration of 300 gives 128. A duration
     * of "0" returns an empty string, and a non-numeric duration throws NumberFormatException.
     */
    public String getQuality(String url, String duration) {
        URL urlU = null;
        try {
            urlU = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        URLConnection urlC = null;
        if (urlU != null) {
            try {
                urlC = urlU.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int size = 0;
        if (urlC != null) {
            urlC.setRequestProperty("Accept-Encoding", "identity");
            size = urlC.getContentLength();
        }
        if (Integer.parseInt(duration) == 0) return "";
        return String.valueOf(((size * 8) / Integer.parseInt(duration)) / 1000);
    }

    /**
     * Same estimate from a local file, but without the division by 1000. The digits are cut to the
     * first three characters instead, so 4,800,000 bytes over 300 gives 128,000 and then "128". A
     * missing file or a non-positive duration returns "0".
     */
    public String getQualityUri(String url, String duration) {
        File file = new File(url);
        long size = file.length();
        String quality = "0";
        if (size > 0 && Integer.parseInt(duration) > 0) {
            quality = String.valueOf((size * 8) / Integer.parseInt(duration));
            if (quality.length() > 3) quality = quality.substring(0, 3);
        }
        return quality;
    }

    /**
     * Builds a login URL from a "<!>"-separated string. Only when there are exactly seven parts
     * are the query parameters added, taking parts 5 and 6 as ip_h and to. Any other count gives
     * the bare https address with no query, and null gives an empty string. HashMap iteration
     * decides the parameter order.
     */
    public String vkUrlBuilder(final String data) {
        if (data == null) return "";
        Map<String, String> params = new HashMap<>();
        String[] parts = data.split("<!>");
        if (parts.length == 7) {
            params.put("act", "slogin");
            params.put("role", "fast");
            params.put("role", "fast");
            params.put("ip_h", data.split("<!>")[5]);
            params.put("to", data.split("<!>")[6]);
        }
        Uri.Builder url = new Uri.Builder();
        url.scheme("https").authority("login.vk.com");
        for (Map.Entry<String, String> parameter : params.entrySet()) {
            url.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return url.build().toString();
    }

    public boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (cm != null) {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        }
        // Both a present active network and a connected state are required; a missing
        // ConnectivityManager counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }
    /**
     * Each call appends, so views passed again are held twice and repainted twice.
     */
    public void addMenuViews(CardView... cardViews) {
        this.menuViewList.addAll(Arrays.asList(cardViews));
    }

    /**
     * Repaints every registered menu card. The one whose tag equals menuTag gets the checked white
     * style, and the rest get theme-dependent colours. Each card must hold a LinearLayout whose
     * first child is an ImageView and second a TextView, or the casts throw. A null menuTag leaves
     * every card unchecked.
     */
    public void setCheckedMenuItem(String menuTag) {
        for (View v : menuViewList) {
            if (v != null) {
                int white = ContextCompat.getColor(context, R.color.colorWhite);
                int blue = ContextCompat.getColor(context, R.color.colorBlue);
                CardView cardView = (CardView) v;
                LinearLayout lay = (LinearLayout) cardView.getChildAt(0);
                ImageView icon = (ImageView) lay.getChildAt(0);
                TextView name = (TextView) lay.getChildAt(1);
                if (menuTag != null && menuTag.equals(v.getTag())) {
                    icon.getDrawable().setColorFilter(white, PorterDuff.Mode.SRC_IN);
                    name.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    v.setBackgroundResource(R.drawable.selector_menu_item_checked);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cardView.setElevation(0);
                    }
                } else {
                    icon.getDrawable().setColorFilter(isThemeDark() ? white : blue, PorterDuff.Mode.SRC_IN);
                    name.setTextColor(isThemeDark() ? context.getResources().getColor(R.color.colorWhite) : context.getResources().getColor(R.color.colorBlack));
                    v.setBackgroundResource(isThemeDark() ? R.drawable.selector_menu_item_unchecked_dark : R.drawable.selector_menu_item_unchecked_light);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cardView.setElevation(0);
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * remaining entries in place. A null path, or one that is neither file nor directory, returns
     * false.
     */
    public boolean deleteFileDir(final File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFileDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Children are removed before the directory itself, because File.delete only removes empty
     * directories; every delete result is ignored.
     */
    public void deleteRecursive(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Makes a single File.delete call, so a non-empty directory stays in place.
     */
    public void deleteDir(String path) {
        File file = new File(path);
        if (file.exists()) file.delete();
    }

    /**
     * On API 23 and below the installer gets a file URI; newer versions get a content URI from
     * FileProvider with a read grant. The authority string must match the provider declared for
     * the app. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer.
     */
    public void installApk(String apkPath) {
        File file = new File(apkPath);
        if (file.exists()) {
            Uri apkURI = FileProvider.getUriForFile(context, "frogo.player.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Build.VERSION.SDK_INT <= 23 ? Uri.fromFile(file) : apkURI, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }

    /**
     * If no activity accepts the flagged intent, it retries with a plain view intent; any other
     * exception, including one from the retry, is only logged.
     */
    public void goToAppInPlayMarketURL(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Each call acquires a new partial wake lock with a ten-minute timeout and stores it in
     * wakeLock, which stopWakeLook releases.
     */
    public void startWakeLook() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            Log.e(TAG, "WAKE LOOK STARTED");
        }
    }

    public void stopWakeLook() {
        if (wakeLock != null) {
            try {
                // A release after the timeout has already freed the lock can throw, and the catch
                // swallows that.
                wakeLock.release();
                Log.e(TAG, "STOP WAKE LOOK !!!");
            } catch (Throwable th) {

            }
        }
    }

    /**
     * The audio goes to the sheet through the bundle key local_audio, while the adapter, position,
     * list and flags go through its constructor. A null context shows nothing.
     */
    public void showLocalAudioBottomActionDialog(Context context, FragmentManager fm, List<LocalAudio> localAudioList, LocalAudio localAudio, LocalAudioAdapter adapter, final int position, boolean isPlayer, boolean isDelete) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("local_audio", localAudio);
            LocalAudioActionDialog localAudioActionDialog = new LocalAudioActionDialog(adapter, position, localAudioList, isPlayer, isDelete);
            localAudioActionDialog.setArguments(bundle);
            localAudioActionDialog.show(fm, localAudioActionDialog.getTag());
        }
    }

    /**
     * Opens the sheet at once when the audio already has an https URL or a cached file. Otherwise
     * it fetches a fresh URL first. Calls arriving while a fetch is running are dropped.
     */
    public void checkUrlAndShowActionDialog(Context context, FragmentManager fm, List<VKAudio> vkAudioList, VKAudio vkAudio, VKAudioAdapter adapter, final int position, boolean isPlayer, boolean isDelete) {
        if (isRefreshing) return;
        if ((vkAudio.getUrl() != null && vkAudio.getUrl().startsWith("https://")) || isAudioCached(vkAudio) != null) {
            showVKAudioBottomActionDialog(context, fm, vkAudioList, vkAudio, adapter, position, isPlayer, isDelete);
        } else {
            refreshAndShowBottomActionDialog(context, fm, vkAudioList, vkAudio, adapter, position, isPlayer, isDelete);
        }
    }

    /**
     * Without a network only a toast is shown and isRefreshing stays false. Otherwise isRefreshing
     * is set here and cleared only inside the two callbacks below.
     */
    private void refreshAndShowBottomActionDialog(Context context, FragmentManager fragmentManager, List<VKAudio> vkAudioList, VKAudio vkAudio, VKAudioAdapter adapter, int position, boolean isPlayer, boolean isDelete) {
        if (!isNetworkReady()) {
            Toast.makeText(context, context.getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            isRefreshing = true;
            // The stored token is sent, or "default" when none is saved.
            ApiUtil.getInstance(context).getAudioData(vkAudio, pref.getString("access_token", "default"), new OnAudioUrlUpdateListener() {
                @Override
                public void onSuccess(VKAudio data) {
                    isRefreshing = false;
                    // The refreshed audio returned by the API is shown, not the one passed in, so
                    // the sheet gets the new URL.
                    if (data.getUrl() != null && !data.getUrl().isEmpty()) {
                        showVKAudioBottomActionDialog(context, fragmentManager, vkAudioList, data, adapter, position, isPlayer, isDelete);
                    } else {
                        if (context != null) {
                            Toast.makeText(context, "Audio not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    isRefreshing = false;
                    if (context != null) {
                        Toast.makeText(context, "Api error", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Dismissing the previous sheet first keeps at most one audio sheet open through this helper.
     */
    private void showVKAudioBottomActionDialog(final Context context, final FragmentManager fm, List<VKAudio> vkAudioList, VKAudio vkAudio, VKAudioAdapter adapter, final int position, boolean isPlayer, boolean isDelete) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("vk_audio", vkAudio);
            if (vkAudioActionDialog != null) vkAudioActionDialog.dismiss();
            vkAudioActionDialog = new VKAudioActionDialog(adapter, position, vkAudioList, isPlayer, isDelete);
            vkAudioActionDialog.setArguments(bundle);
            vkAudioActionDialog.show(fm, vkAudioActionDialog.getTag());
        }
    }

    public void showLocalPlaylistBottomActionDialog(Context context, FragmentManager fm, LocalPlaylist localPlaylist, PlaylistDeleteListener playlistDeleteListener) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("local_playlist", localPlaylist);
            if (localPlaylistActionDialog != null) localPlaylistActionDialog.dismiss();
            localPlaylistActionDialog = new LocalPlaylistActionDialog(playlistDeleteListener);
            localPlaylistActionDialog.setArguments(bundle);
            localPlaylistActionDialog.show(fm, localPlaylistActionDialog.getTag());
        }
    }

    public void showLocalArtistActionBottomDialog(Context context, FragmentManager fm, LocalArtist localArtist) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("local_artist", localArtist);
            LocalArtistActionDialog dialog = new LocalArtistActionDialog();
            dialog.setArguments(bundle);
            dialog.show(fm, dialog.getTag());
        }
    }

    public void showLocalAlbumActionBottomDialog(Context context, FragmentManager fm, LocalAlbum localAlbum) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("local_album", localAlbum);
            LocalAlbumActionDialog dialog = new LocalAlbumActionDialog();
            dialog.setArguments(bundle);
            dialog.show(fm, dialog.getTag());
        }
    }

    public void showTimerBottomDialog(Context context, FragmentManager fm) {
        if (context != null) {
            TimerDialog timerDialog = new TimerDialog();
            timerDialog.show(fm, timerDialog.getTag());
        }
    }

    /**
     * Decides whether the online section is enabled and mirrors the answer into vk_enable. A
     * stored user_id means a logged-in user, which returns true at once. Without one, appName is
     * read as a ", "-separated list of package names; for example, "a.b, c.d" checks a.b and then
     * c.d, and the first one installed returns true. Any exception, or no match, stores false and
     * returns false.
     */
    public boolean isAppExisted(String appName) {
        try {
            if (pref.getString("user_id", "default").equals("default") &&
                    appName != null && !appName.equals("")) {
                String[] split = appName.split(", ");
                for (String s : split) {
                    PackageManager pm = context.getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                    for (ApplicationInfo packageInfo : packages) {
                        if (packageInfo.packageName.equals(s)) {
                            pref.edit().putBoolean("vk_enable", true).apply();
                            return true;
                        }
                    }
                }
            } else if (!pref.getString("user_id", "default").equals("default")) {
                pref.edit().putBoolean("vk_enable", true).apply();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pref.edit().putBoolean("vk_enable", false).apply();
        return false;
    }

    /**
     * Renders a drawable at its intrinsic size into a new ARGB bitmap. Before Lollipop the
     * drawable is wrapped and mutated through DrawableCompat. A drawable with no intrinsic size
     * reports -1, which makes createBitmap throw.
     */
    public Bitmap getBitmapFromVectorDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap is round-tripped through JPEG so that inSampleSize can shrink it at decode time.
     * For example, a strength of 4 makes a 400x400 image 100x100 before the fixed radius-8 blur,
     * so a higher strength blurs more. The source alpha is lost. The allocations, the script and
     * the RenderScript context are destroyed once the result is copied out.
     */
    public Drawable convertBitmapToBlurredDrawable(Bitmap bitmap, Context context, int strength) {
        RenderScript rs = RenderScript.create(context);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Values of 1 or less mean no downscaling, so the blur then runs on the full-size image.
        options.inSampleSize = strength;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        InputStream inputStream = new ByteArrayInputStream(byteArray);
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        final Allocation input = Allocation.createFromBitmap(rs, bitmap);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(8f);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Does nothing unless a view has focus. toggleSoftInput flips the keyboard state, so an
     * already visible keyboard is hidden.
     */
    public static void showKeyboard(final Activity activity) {
        if (activity == null) return;
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * The window token of the focused view is needed to hide the keyboard; with no focus nothing
     * happens.
     */
    public static void dismissKeyboard(final Activity activity) {
        if (activity == null) return;
        final View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Converts 80 dp to pixels for the screen density, so 160 px at density 2.0, and adds it as a
     * decoration. Each call adds another decoration, so repeated calls stack the space.
     */
    public void setBottomPlayerPadding(RecyclerView recyclerView) {
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                context.getResources().getDisplayMetrics()));
        recyclerView.addItemDecoration(new RecyclerViewDecoration(padding));
    }

    /**
     * On API 27 and up the bottom padding equals the system navigation_bar_height dimension when
     * it exists. On older versions the padding is reset to zero on all sides.
     */
    public void setBottomNavigationPadding(RecyclerView recyclerView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Resources res = context.getResources();
            int bottomResId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (bottomResId > 0) recyclerView.setPadding(0, 0, 0, res.getDimensionPixelSize(bottomResId));
        } else {
            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    public boolean isThemeDark() {
        return pref.getBoolean("theme_is_dark", false);
    }

    public boolean isReadAndWriteExternalPermissionGranted() {
        int storageWrite = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int storageRead = context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both storage permissions must be granted for true; either one missing gives false.
        return storageWrite == PackageManager.PERMISSION_GRANTED &&
                storageRead == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasRemovableSdCard() {
        // getExternalFilesDirs lists primary storage first, so two or more entries mean a second
        // storage volume is mounted.
        return ContextCompat.getExternalFilesDirs(context, null).length >= 2;
    }

    public String getRemovableSdCardPath() {
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        if (files.length >= 2) {
            // Four parent steps climb from the app files directory,
            // <volume>/Android/data/<package>/files, to the volume root, for example
            // /storage/XXXX-XXXX.
            return files[1].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
        }
        return "";
    }

    public String getRemovableInternalStoragePath() {
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        if (files.length >= 1) {
            // The same four-step climb on the primary entry gives its root, for example
            // /storage/emulated/0.
            return files[0].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
        }
        return "";
    }

    /**
     * Converts duration into whole seconds by dividing by Constant.one_second, then splits it into
     * hours, minutes and seconds. For example, 3725 such units give 1 h, 2 min and 5 s. The long
     * format string is used then because hours is not zero.
     */
    public String makeShortTimeString(long duration) {
        long dur = duration / Constant.one_second;
        long hours = dur / 3600;
        long minutes = (dur - hours * 3600) / 60;
        long seconds = dur - (hours * 3600 + minutes * 60);
        String durationformat = context.getResources().getString(
                hours == 0 ? R.string.durationformatshort : R.string.durationformatlong);
        return String.format(durationformat, hours, minutes, seconds);
    }

    /**
     * On API 23 and up it checks only read access. When that is missing it asks for both storage
     * permissions and returns without starting anything, so the Activity's permission result
     * handler must call again. The request code tells cache and download apart. The listener is
     * not called in that branch, and context must be an Activity there.
     */
    public void checkPermissionsForStartDownService(Context context, boolean isCache, OnSuccessListener onSuccessListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        isCache ? Constant.PERMISSION_CACHE : Constant.PERMISSION_DOWNLOAD);
            } else {
                if (!isCache) startDownloadService(context, onSuccessListener);
                else startCacheService(context, onSuccessListener);
            }
        } else {
            if (!isCache) startDownloadService(context, onSuccessListener);
            else startCacheService(context, onSuccessListener);
        }
    }

    /**
     * While no reward was earned today, a rewarded video is loaded and is_amk is false, a prompt
     * is shown instead of starting the service. Its positive button plays the video and its
     * negative button opens DisableAdsActivity. Otherwise the listener gets true, CacheService
     * starts with the start_download action, and a loaded interstitial is shown unless is_amk is
     * set. If the rewarded video has not loaded yet, the service starts directly.
     */
    private void startCacheService(Context context, OnSuccessListener onSuccessListener) {
        if (!pref.getBoolean("rewarded_ads_is_enable", false) && mRewardedVideoAd.isLoaded() &&
                !pref.getBoolean("is_amk", false)) {
            new MaterialDialog.Builder(context)
                    .content(Html.fromHtml(context.getResources().getString(R.string.msj_rewarded_ads_dialog)))
                    .positiveText(context.getResources().getString(R.string.txt_activate))
                    .onPositive((dialog, which) -> mRewardedVideoAd.show())
                    .negativeText(context.getResources().getString(R.string.txt_buy_gold))
                    .onNegative((dialog, which) -> {
                        // The cast to Activity for the transition means this dialog needs an
                        // Activity context.
                        context.startActivity(new Intent(context, DisableAdsActivity.class));
                        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.fade_out);
                    })
                    .cancelable(true)
                    .show();
        } else {
            if (onSuccessListener != null) onSuccessListener.onSuccess(true);
            Intent downloadCacheService = new Intent(context, CacheService.class);
            downloadCacheService.setAction("start_download");
            context.startService(downloadCacheService);
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded() && !pref.getBoolean("is_amk", false)) {
                    interstitialAd.show();
                }
            }
        }
    }

    /**
     * Same gate as startCacheService, but the service started is DownloadService.
     */
    private void startDownloadService(Context context, OnSuccessListener onSuccessListener) {
        if (!pref.getBoolean("rewarded_ads_is_enable", false) && mRewardedVideoAd.isLoaded() &&
                !pref.getBoolean("is_amk", false)) {
            new MaterialDialog.Builder(context)
                    .content(Html.fromHtml(context.getResources().getString(R.string.msj_rewarded_ads_dialog)))
                    .positiveText(context.getResources().getString(R.string.txt_activate))
                    .onPositive((dialog, which) -> mRewardedVideoAd.show())
                    .negativeText(context.getResources().getString(R.string.txt_buy_gold))
                    .onNegative((dialog, which) -> {
                        context.startActivity(new Intent(context, DisableAdsActivity.class));
                        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.fade_out);
                    })
                    .cancelable(true)
                    .show();
        } else {
            if (onSuccessListener != null) onSuccessListener.onSuccess(true);
            Intent downloadService = new Intent(context, DownloadService.class);
            downloadService.setAction("start_download");
            context.startService(downloadService);
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded() && !pref.getBoolean("is_amk", false)) {
                    interstitialAd.show();
                }
            }
        }
    }

    /**
     * Slashes are removed so the name cannot add path levels, and artist and title are each cut to
     * 25 characters. For example, artist "A/B" and title "Song" give "AB - Song.mp3".
     */
    public String generateDownloadItemName(VKAudio vkAudio) {
        String artistName = vkAudio.getArtist().replace("/", "");
        String cropArtistName = artistName.length() > 25 ? artistName.substring(0, 25) : artistName;
        String titleName = vkAudio.getTitle().replace("/", "");
        String cropTitleName = titleName.length() > 25 ? titleName.substring(0, 25) : titleName;
        return cropArtistName + " - " + cropTitleName + ".mp3";
    }

    public void addLog(String tag, String details) {
        // Logs at error level whatever tag is passed.
        Log.e(tag, details);
    }

    /**
     * Shows a waiting snackbar when asked, then scans both root folders recursively on a
     * background thread for mp3 files and hands the result to sendData. Only one task is
     * submitted, so only one pool thread runs it, and sendData shuts the pool down.
     */
    public void scanFiles(final List<LocalAudio> localAudioArrayList, String folder, String folder2, boolean isShowSnackbar, View snackBarRelativeLayout) {
        if (isShowSnackbar) {
            // A scan whose snackbar is still visible makes this call return before any scanning.
            if (fullScanSnackbar != null && fullScanSnackbar.isShown()) return;
            if (snackBarRelativeLayout != null) {
                fullScanSnackbar = Snackbar.make(snackBarRelativeLayout, Html.fromHtml("<font color=\"#ffffff\">Sync all files. Please, wait..</font>"), Snackbar.LENGTH_INDEFINITE);
            }
            if (fullScanSnackbar != null) {
                // The handler is only created when the snackbar exists, and scanDirectory only
                // uses it in that same case.
                fullScanMainThread = new Handler(Looper.getMainLooper());
                fullScanSnackbar.show();
            }
        }
        ExecutorService executorService = Executors.newFixedThreadPool(300);
        executorService.submit(() -> {
            // Null or empty folder paths are skipped, and listFiles returns null for unreadable
            // paths, which is also skipped.
            if (folder != null && !folder.equals("")) {
                File list = new File(folder);
                File[] listFile = list.listFiles();
                if (listFile != null && listFile.length > 0) {
                    for (File file : listFile) {
                        if (file.isDirectory()) {
                            scanDirectory(file);
                        } else {
                            addSongToList(file);
                        }
                    }
                }
            }
            if (folder2 != null && !folder2.equals("")) {
                File list = new File(folder2);
                File[] listFile = list.listFiles();
                if (listFile != null && listFile.length > 0) {
                    for (File file : listFile) {
                        if (file.isDirectory()) {
                            scanDirectory(file);
                        } else {
                            addSongToList(file);
                        }
                    }
                }
            }
            sendData(executorService, localAudioArrayList);
        });
    }

    /**
     * Runs on the scan thread. It asks the media scanner to index each found mp3 whose title does
     * not appear in the text form of the current list. One second later, on the main thread, it
     * closes the snackbar and posts updateList to LocalAllSongsFragment. It then clears songsList
     * for the next scan and shuts the pool.
     */
    private void sendData(ExecutorService executorService,final List<LocalAudio> localAudioArrayList) {
        for (HashMap<String, String> hashMap : songsList) {
            // The match is a substring test on the list's toString, so a title counts as present
            // whenever any item's text contains it; for example, "Song" matches an item containing
            // "Song 2".
            if (!localAudioArrayList.toString().contains(hashMap.get("songTitle").replace(".mp3", ""))) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(hashMap.get("songPath")))));
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (fullScanSnackbar != null && fullScanSnackbar.isShown()) fullScanSnackbar.dismiss();
            String[] classNames = new String[]{LocalAllSongsFragment.class.getSimpleName()};
            Data data = new Data(classNames, "updateList");
            EventBus.getDefault().post(data);
        }, Constant.one_second);
        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
        songsList = new ArrayList<>();
        executorService.shutdown();
    }

    /**
     * Walks depth-first. Snackbar text updates go through the main-thread handler because views
     * must only be changed on that thread.
     */
    private void scanDirectory(File directory) {
        if (fullScanSnackbar != null && fullScanSnackbar.isShown()) {
            fullScanMainThread.post(() -> fullScanSnackbar.setText(Html.fromHtml("<font color=\"#ffffff\">Scanned folder: " + directory.getName() + "</font>")));
        }
        if (directory != null) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addSongToList(file);
                    }
                }
            }
        }
    }

    /**
     * Returns the first slice of source that equals search ignoring case, keeping source's own
     * casing. For example, "rock" in "Hard ROCK" returns "ROCK". No match, or a search longer than
     * source, returns an empty string.
     */
    public String getContainStringCaseInsensitive(String search, String source) {
        int length = search.length();
        int max = source.length() - search.length();
        for (int i = 0; i <= max; i++) {
            if (source.substring(i, length + i).equalsIgnoreCase(search))
                return source.substring(i, length + i);
        }
        return "";
    }

    private void addSongToList(File file) {
        // endsWith is case-sensitive, so a file named "Track.MP3" is not collected. The title
        // drops the last four characters, ".mp3".
        if (file.getName().endsWith(".mp3")) {
            HashMap<String, String> song = new HashMap<>();
            song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));
            song.put("songPath", file.getPath());
            songsList.add(song);
        }
    }

    /**
     * Shrinks the view to 95% around its centre over 80 ms. fillAfter keeps it shrunk until animUp
     * scales it back. new Handler() binds to the calling thread's looper, so the call must come
     * from a thread that has one.
     */
    public void animDown(final View view) {
        new Handler().post(() -> {
            anim = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(80);
            anim.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(anim);
        });
    }

    public void animUp(final View view) {
        new Handler().post(() -> {
            anim = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(80);
            anim.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(anim);
        });
    }


    /**
     * Shows a dialog whose WebView opens the URL stored under api_url and watches each redirect. A
     * URL with access_token is split on "="; for example,
     * "...#access_token=abc&expires_in=0&user_id=42" splits into four pieces, so the token is
     * "abc" and the user id is "42". Token, user id and cookies are saved, the dialog closes, and
     * a sticky loginVK event goes to the listed fragments. A sticky event also reaches fragments
     * that register later.
     */
    public void loginVK(Context context) {
        if (isNetworkReady()) {
            SharedPreferences vkPref = PreferenceManager.getDefaultSharedPreferences(context);
            MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .customView(R.layout.lay_vk_login_dialog, false)
                    .show();
            RelativeLayout customView = (RelativeLayout) dialog.getCustomView();
            if (customView != null) {
                WebView webView = customView.findViewById(R.id.web_view);
                ProgressBar progressBar = customView.findViewById(R.id.progress_bar);
                if (null != webView) webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // The WebView is hidden behind the progress bar while each page loads.
                        progressBar.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("access_token")) {
                            String cookies = CookieManager.getInstance().getCookie(url);
                            String dUrl = url.split("=")[1];
                            String accessToken = dUrl.split("&")[0];
                            String userId = url.split("=")[3];
                            vkPref.edit()
                                    .putString("access_token", accessToken)
                                    .putString("user_id", userId)
                                    .putString("vk_cookies", cookies)
                                    .apply();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            progressBar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                            String[] classes = new String[]{VKSettingsFragment.class.getSimpleName(),
                                    VKMenuFragment.class.getSimpleName(),
                                    VKMyMusicFragment.class.getSimpleName(),
                                    VKSearchFragment.class.getSimpleName(),
                                    VKPlaylistSongsFragment.class.getSimpleName(),
                                    VKPopularFragment.class.getSimpleName(),
                                    VKFriendSongsFragment.class.getSimpleName(),
                                    VKFindFragment.class.getSimpleName()
                            };
                            EventBus.getDefault().postSticky(new Data(classes, "loginVK"));
                        } else if (url.contains("access_denied")) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            progressBar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
                if (null != webView) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.loadUrl(vkPref.getString("api_url", ""));
                }
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation in theme colours. On confirm it removes the session keys, including
     * is_amk, and posts a sticky logoutVK event to the settings, menu and main screens.
     */
    public void logoutVK(final Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.txt_logout)
                .titleColorRes(Helper.getInstance(context).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                .content(R.string.msj_vk_logout)
                .contentColorRes(Helper.getInstance(context).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                .positiveText(R.string.txt_logout)
                .positiveColorRes(Helper.getInstance(context).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                .negativeText(context.getResources().getString(R.string.txt_cancel))
                .negativeColorRes(Helper.getInstance(context).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                .backgroundColorRes(Helper.getInstance(context).isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                .onPositive((dialog, which) -> {
                    pref.edit().remove("is_amk").remove("user_id").remove("access_token")
                            .remove("vk_cookies").remove("name").remove("surname").apply();
                    String[] classes = new String[]{VKSettingsFragment.class.getSimpleName(),
                            VKMenuFragment.class.getSimpleName(),
                            MainActivity.class.getSimpleName()
                    };
                    EventBus.getDefault().postSticky(new Data(classes, "logoutVK"));
                })
                .onNegative((dialog, which) -> dialog.dismiss()).show();
    }
}
