/*
 * Runs the app's main screen: a sliding side menu holding a pager of local and VK menu pages, and
 * one container in which eighteen pre-created screens are stacked and switched by hiding all but
 * one. Startup sets the theme, views, database, menu and screens, then, when online, fetches a
 * remote JSON config that can open UpdateActivity, store VK settings and a notification, and lead
 * into a second request for an image ad. Menu clicks, list adapter callbacks through the listener
 * interfaces, and EventBus Data events all end in showFragment for navigation or in the local and
 * VK audio services for playback. A broadcast receiver on action "audio" drives the equalizer
 * animation, and the FragmentHolder tag stack that showFragment feeds decides what Back does.
 */
package com.valnerix.android.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chameleon.rateapp.RateApp;
import com.valnerix.android.R;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.adapter.VKPlaylistAdapter;
import com.valnerix.android.adapter.VKUserAdapter;
import com.valnerix.android.adapter.ViewPagerAdapter;
import com.valnerix.android.app.App;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.fragment.LocalAlbumSongsFragment;
import com.valnerix.android.fragment.LocalAlbumsFragment;
import com.valnerix.android.fragment.LocalAllSongsFragment;
import com.valnerix.android.fragment.LocalArtistSongsFragment;
import com.valnerix.android.fragment.LocalArtistsFragment;
import com.valnerix.android.fragment.LocalFoldersFragment;
import com.valnerix.android.fragment.LocalMenuFragment;
import com.valnerix.android.fragment.LocalPlaylistSongsFragment;
import com.valnerix.android.fragment.LocalPlaylistsFragment;
import com.valnerix.android.fragment.SearchLocalFragment;
import com.valnerix.android.fragment.VKChartTopFragment;
import com.valnerix.android.fragment.VKFindFragment;
import com.valnerix.android.fragment.VKFriendSongsFragment;
import com.valnerix.android.fragment.VKFriendsFragment;
import com.valnerix.android.fragment.VKMenuFragment;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.fragment.VKPlaylistSongsFragment;
import com.valnerix.android.fragment.VKPlaylistsFragment;
import com.valnerix.android.fragment.VKPopularFragment;
import com.valnerix.android.fragment.VKSearchFragment;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.Event;
import com.valnerix.android.holder.FragmentHolder;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.listener.AlbumListener;
import com.valnerix.android.listener.ArtistListener;
import com.valnerix.android.listener.FolderListener;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.PlaylistListener;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.listener.VKPlaylistListener;
import com.valnerix.android.listener.VKUserListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.model.VKPlayList;
import com.valnerix.android.model.VKUser;
import com.valnerix.android.receiver.NetworkChangeReceiver;
import com.valnerix.android.service.LocalAudioService;
import com.valnerix.android.service.VKAudioService;
import com.valnerix.android.util.MediaPlayer;
import com.valnerix.android.util.Util;
import com.valnerix.android.view.SquareCardView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.gardario.circularanim.CircularAnim;

/**
 * Implements the adapter listener interfaces itself, so list item and action clicks reported
 * through them arrive here; it also hears the menu pager's page changes and the equalizer click.
 */
public class MainActivity extends AppCompatActivity implements LocalAudioListener, VKAudioListener, VKUserListener,
                                                               VKPlaylistListener, FolderListener, ArtistListener,
                                                               AlbumListener, PlaylistListener, View.OnClickListener,
                                                               ViewPager.OnPageChangeListener {

    /**
     * Also compared with each tag of incoming Data in onEvent, so events meant for this activity
     * must list this simple class name.
     */
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Milliseconds, compared in checkAds with the time since last_time_millis; 172800000 ms is 48
     * hours, after which the clicked-ads flag is reset and the image ad shows again.
     */
    private static final long INTERVAL_SHOW_ADS = 172800000;
    /**
     * Default shared preferences, the store for theme, ad, VK and notification flags that this
     * class reads and that several network callbacks write.
     */
    private SharedPreferences pref;

    /**
     * Side menu wrapping the content; it hosts the pager and toggles, and Back closes it before
     * anything else.
     */
    private SlidingMenu menu;
    /**
     * Page 0 is the local menu; page 1 exists only when vk_enable is true, see loadMenu and
     * onPageSelected.
     */
    private ViewPager menuViewPager;
    private ViewPagerAdapter vpAdapter;
    /**
     * Last command read from an audio broadcast; only the receiver below writes it.
     */
    private Event event;
    private Helper helper;
    /**
     * Room database built in initComponents with main-thread queries allowed, which the cache-all
     * and download-all dialogs rely on, since they query from button callbacks.
     */
    private DBContext dbContext;

    private ToggleButton toggleTheme, toggleSettings, toggleCacheMode;
    private TextView txtOffline;
    private RelativeLayout sectionSnackbar;
    private FrameLayout container, equalizer, sectionAds;
    /**
     * Held in a static field; each onCreate assigns a new AdView through initComponents, and
     * checkIsAmk destroys it when the server returns status 1.
     */
    public static AdView bannerView;

    private VuMeterView equalizerView;
    private Button btnCloseAds;

    /**
     * Rebuilt by startVKAudioService just before playItem runs; playItem and playCacheItem read
     * it, so they need that call to have happened first.
     */
    private VKPlaylistHolder vkPlaylistHolder;
    /**
     * Registered for action "audio" in onStart and removed in onStop, so the meter only follows
     * player events while the activity is started. MP_PREPARING resumes the meter when an
     * is_paused extra exists, whatever its value; MP_PREPARED reads that extra to choose resume or
     * stop; events with no case leave the meter unchanged.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Keeps the meter update on the main thread; when already on it, runOnUiThread
                // runs the block at once.
                runOnUiThread(() -> {
                    if (intent != null) {
                        event = (Event) intent.getSerializableExtra("command");
                        switch (event) {
                            case MP_PREPARING:
                                if (intent.hasExtra("is_paused")) {
                                    equalizerView.resume(true);
                                }
                                break;
                            case MP_PREPARED:
                                if (intent.hasExtra("is_paused")) {
                                    if (!intent.getBooleanExtra("is_paused", false)) {
                                        equalizerView.resume(true);
                                    } else {
                                        equalizerView.stop(true);
                                    }
                                }
                                break;
                            case MP_PLAY:
                            case MP_RESUME:
                                equalizerView.resume(true);
                                break;
                            case MP_PAUSE:
                                equalizerView.stop(true);
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each screen is created once with the activity; loadAllViews adds them to R.id.container
     * tagged with their simple class names, and those tags are the keys showFragment,
     * FragmentHolder and onBackPressed work with.
     */
    private LocalAllSongsFragment localAllSongsFragment = new LocalAllSongsFragment();
    private LocalAlbumsFragment localAlbumsFragment = new LocalAlbumsFragment();
    private LocalAlbumSongsFragment localAlbumSongsFragment = new LocalAlbumSongsFragment();
    private LocalArtistSongsFragment localArtistSongsFragment = new LocalArtistSongsFragment();
    private LocalPlaylistSongsFragment localPlaylistSongsFragment = new LocalPlaylistSongsFragment();
    private LocalArtistsFragment localArtistsFragment = new LocalArtistsFragment();
    private LocalPlaylistsFragment localPlaylistsFragment = new LocalPlaylistsFragment();
    private LocalFoldersFragment localFoldersFragment = new LocalFoldersFragment();
    private VKSearchFragment vkSearchFragment = new VKSearchFragment();
    private VKPopularFragment vkPopularFragment = new VKPopularFragment();
    private VKChartTopFragment vkChartTopFragment = new VKChartTopFragment();
    private VKMyMusicFragment vkMyMusicFragment = new VKMyMusicFragment();
    private VKFriendsFragment vkFriendsFragment = new VKFriendsFragment();
    private VKFriendSongsFragment vkFriendSongsFragment = new VKFriendSongsFragment();
    private VKPlaylistsFragment vkPlaylistsFragment = new VKPlaylistsFragment();
    private VKPlaylistSongsFragment vkPlaylistSongsFragment = new VKPlaylistSongsFragment();
    private VKFindFragment vkFindFragment = new VKFindFragment();
    private SearchLocalFragment searchLocalFragment = new SearchLocalFragment();

    /**
     * Built by addFragments; showFragment walks only this list, so a screen left out of it is
     * never hidden or shown by navigation.
     */
    private List<Fragment> fragmentList;
    private ImageView covLocal, covVK;
    private SquareCardView icMenuLocal, icMenuVK;
    /**
     * Last menu item clicked on each pager page; showLocalView and showVKView reopen the screen
     * named by its tag when the pager comes back to that page.
     */
    private View lastLocalView, lastVKView;
    /**
     * isUpdateActivityNotShowing gates the interstitial in onStart; isClickedAliAds lets one ad
     * touch open the URL and blocks more until onResume clears it.
     */
    private boolean backToExitPressed = false, isUpdateActivityNotShowing,
            isAppExisted /*check there is vk app*/, isClickedAliAds = false;

    private ImageView adsImg;
    private JSONArray jsonDB;

    private String adsUrl, adsImgUrl, notificationMessage;

    private boolean adsStatus, isSkipButtonVisible;
    private InterstitialAd mInterstitialAd;

    private String chameleonId, chameleonApkName, chameleonUrl, chameleonTitle, chameleonIcon;
    private boolean chameleonIsApk;
    private String[] chameleonDesc;
    private NetworkChangeReceiver networkChangeListener;
    private int lastAppVersionCode;
    private String lastAppId, lastAppApkName, lastAppUrl;
    private String[] lastAppNewsLines;
    private boolean lastAppIsApk;
    private String pluginUrls;

    /**
     * The theme is set before super.onCreate so the window is built with it, and the matching
     * layout follows. The order matters: views and database, the optional config request, the side
     * menu, the menu pager, icons, screens added then listed then hidden, the first local screen,
     * then ads. The config request is asynchronous, so its callbacks run after this method has
     * returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        Util.getInstance(this);

        helper = Helper.getInstance(this);
        setTheme(helper.isThemeDark() ? R.style.AppThemeDarkMode : R.style.AppThemeLightMode);
        setWindowFlag();
        super.onCreate(savedInstanceState);

        setContentView(helper.isThemeDark() ? R.layout.lay_activity_main_dark : R.layout.lay_activity_main_light);

        initComponents();

        setActionBarTextColor(helper.isThemeDark());

        // Offline start skips the config request and marks the update screen as not showing, which
        // lets onStart show an interstitial once one has loaded.
        if (helper.isNetworkReady()) {
            checkJson();
        } else {
            isUpdateActivityNotShowing = true;
        }

        // Must come before loadMenu and setMenuIcLocal, which use the pager and icon views looked
        // up in the menu layout.
        setSlidingMenu();

        loadMenu();

        setPagerChangeListener(menuViewPager);

        setMenuIcLocal();

        setOnClickListeners(equalizer);

        // Adds the screens to the container in one transaction; addFragments then records the same
        // instances for showFragment.
        loadAllViews();

        addFragments(localAllSongsFragment, localAlbumsFragment, localAlbumSongsFragment,
                localArtistSongsFragment, localPlaylistSongsFragment, localArtistsFragment,
                localPlaylistsFragment, localFoldersFragment, vkSearchFragment, vkPopularFragment,
                vkChartTopFragment, vkMyMusicFragment, vkFriendsFragment, vkPlaylistsFragment,
                vkFindFragment, vkFriendSongsFragment, vkPlaylistSongsFragment, searchLocalFragment);

        // Every screen starts hidden, so that the first show of each one reaches its
        // onHiddenChanged(false), where it loads.
        FragmentTransaction hideAll = getSupportFragmentManager().beginTransaction();
        for (Fragment f : fragmentList) hideAll.hide(f);
        hideAll.commit();

        // With no local item clicked yet this opens all songs, or asks for storage permission when
        // it is missing.
        showLocalView();

        showAds();

        RateApp.initialize(this, "frogo." + "player", Color.parseColor("#199eeb"));
    }

    /**
     * Rebuilds the menu pager from vk_enable with a new adapter each call: the local menu page
     * always, the VK menu page only when enabled, and an offscreen limit equal to the page count.
     * Runs from onCreate and again from setVkData when the config response arrives.
     */
    private void loadMenu() {
        isAppExisted = pref.getBoolean("vk_enable", false);
        if (isAppExisted) {
            icMenuVK.setVisibility(View.VISIBLE);
        } else {
            icMenuVK.setVisibility(View.GONE);
        }

        vpAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        vpAdapter.addFrag(new LocalMenuFragment());
        if (isAppExisted) {
            vpAdapter.addFrag(new VKMenuFragment());
        }

        menuViewPager.setOffscreenPageLimit(isAppExisted ? 2 : 1);
        menuViewPager.setAdapter(vpAdapter);
    }

    /**
     * Does nothing once is_amk is true. Otherwise puts the banner made in initComponents into the
     * ad section and loads it, and starts loading an interstitial that onStart shows once it
     * reports loaded.
     */
    private void showAds() {
        boolean isAmk = pref.getBoolean("is_amk", false);
        if (isAmk) {
            return;
        }

        sectionAds.addView(bannerView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bannerView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.full_ad_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .build());
    }

    /**
     * Fetches the remote config and applies its sections in order: VK settings, then update; if
     * the update screen opens, processing stops there and no image ad is requested, and the
     * chameleon screen does the same. Otherwise the notification and promotion are stored and the
     * interstitial is allowed before getAds runs.
     */
    private void checkJson() {
        App.getFrogoApi().getJson().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // The body text is read once and parsed into a single JSONObject, since an
                        // OkHttp body can only be consumed once.
                        JSONObject json = new JSONObject(response.body().string());
                        setVkData(json);
                        boolean isUpdateShow = setUpdateData(json);
                        if (isUpdateShow) {
                            return;
                        }
                        boolean isChameleonShow = setChameleonData(json);
                        if (isChameleonShow) {
                            return;
                        }
                        setNotificationData(json);
                        setPromotionData(json);

                        // Reached only when neither screen opened; a parse error, a null body or a
                        // failed request leaves this flag as it was, so onStart then shows no
                        // interstitial.
                        isUpdateActivityNotShowing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after both a full pass and a caught parse error; the two early returns
                    // above skip it.
                    getAds();
                } else {
                    getAds();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed request still leads to the ad request, with no config applied.
                if (t.getMessage() != null) {
                    Log.e("onFailure", t.getMessage());
                }
                getAds();
            }
        });
    }

    /**
     * Stores the promotion section's repost and audio strings under promo_repost and promo_audio.
     * Both keys are read before the write, so a missing one throws and nothing is stored.
     */
    private void setPromotionData(JSONObject json) {
        try {
            JSONObject jsonPromotion = json.getJSONObject("promotion");
            String promotionRepost = jsonPromotion.getString("repost");
            String promotionAudio = jsonPromotion.getString("audio");

            pref.edit().putString("promo_repost", promotionRepost)
                    .putString("promo_audio", promotionAudio)
                    .apply();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads three strings from the vk section, saves the auth URL and the trimmed API version,
     * then rebuilds the menu pager. When vk_enable is false, isAppExisted is refreshed from
     * helper.isAppExisted with the plugin ids. A missing key throws before the preference write,
     * leaving the settings and the menu as they were.
     */
    private void setVkData(JSONObject json) {
        try {
            JSONObject jsonVk = json.getJSONObject("vk");
            String pluginIds = jsonVk.getString("pluginIds");
            String authUrl = jsonVk.getString("authUrl");
            String apiVersion = jsonVk.getString("apiVersion");

            isAppExisted = pref.getBoolean("vk_enable", false);
            if (!isAppExisted) {
                isAppExisted = helper.isAppExisted(pluginIds);
            }

            pref.edit().putString("api_url", authUrl)
                    .putString("VK_SDK_APP_VERSION_PLEASE_DONT_TOUCH", apiVersion.trim())
                    .apply();

            loadMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message that differs from the stored one replaces it and turns is_enable_notification back
     * on, so a new message shows even after the user declined the previous one; the same message
     * keeps the user's choice. Errors here are dropped and skip the dialog.
     */
    private void setNotificationData(JSONObject json) {
        try {
            JSONObject jsonNotification = json.getJSONObject("notification");
            String jsonNotificationMsg = jsonNotification.getString("notificationMessage");

            String currentNotificationMessage = pref.getString("notification_message", "");
            if (!currentNotificationMessage.equals(jsonNotificationMsg)) {
                pref.edit().putString("notification_message", jsonNotificationMsg)
                        .putBoolean("is_enable_notification", true)
                        .apply();
            }
            showNotificationMessageIfExist();
        } catch (Exception e) {
        }
    }

    /**
     * Every key read below must be present; a missing one throws, is logged, and false is returned
     * so checkJson goes on. The update screen opens when versionCode is above 26 and the default
     * block is visible, or the device's manufacturer matches one of three vendor blocks whose
     * isVisible is true. Example: versionCode 30, default hidden, the first vendor matching with
     * isVisible true gives an intent with isVisible and that block's url, and the method returns
     * true.
     */
    private boolean setUpdateData(JSONObject json) {
        try {

            JSONObject jsonUpdate = json.getJSONObject("update");
            String releaseNote = jsonUpdate.getString("releaseNote");
            int versionCode = jsonUpdate.getInt("versionCode");
            boolean isSkipVisible = jsonUpdate.getBoolean("isSkipVisible");
            JSONObject jsonHuawei = jsonUpdate.getJSONObject("huawei");
            boolean huaweiVisible = jsonHuawei.getBoolean("isVisible");
            String hUrl = jsonHuawei.getString("url");

            JSONObject jsonSamsung = jsonUpdate.getJSONObject("samsung");
            boolean samsungVisible = jsonSamsung.getBoolean("isVisible");
            String sUrl = jsonSamsung.getString("url");

            JSONObject jsonXiaomi = jsonUpdate.getJSONObject("xiaomi");
            boolean xiaomiVisible = jsonXiaomi.getBoolean("isVisible");
            String xUrl = jsonXiaomi.getString("url");

            JSONObject jsonDefault = jsonUpdate.getJSONObject("default");
            boolean defaultIsVisible = jsonDefault.getBoolean("isVisible");
            boolean defaultIsApk = jsonDefault.getBoolean("isApk");
            String defaultId = jsonDefault.getString("id");
            String defaultApkName = jsonDefault.getString("apkName");
            String defaultUrl = jsonDefault.getString("url");

            boolean isUpdateShow = false;

            // One intent collects the release note and skip flag, plus extras from the default
            // block and from at most one vendor block.
            Intent intent = new Intent(MainActivity.this, UpdateActivity.class);

            intent.setAction("update");
            intent.putExtra("releaseNote", releaseNote);
            intent.putExtra("isSkipVisible", isSkipVisible);
            // The default block depends only on the version and its own flag, whatever the
            // manufacturer.
            if (versionCode > 26 && defaultIsVisible) {
                isUpdateShow = true;
                intent.putExtra("defaultIsVisible", true);
                intent.putExtra("defaultIsApk", defaultIsApk);
                intent.putExtra("defaultId", defaultId);
                intent.putExtra("defaultApkName", defaultApkName);
                intent.putExtra("defaultUrl", defaultUrl);
            }

            // Build.MANUFACTURER is lower-cased and matched by substring; the else-if chain writes
            // isVisible and url for at most one vendor, next to the default extras when both
            // apply.
            if (Build.MANUFACTURER.toLowerCase().contains("huawei") && versionCode > 26 && huaweiVisible) {
                isUpdateShow = true;
                intent.putExtra("isVisible", true);
                intent.putExtra("url", hUrl);
            } else if (Build.MANUFACTURER.toLowerCase().contains("samsung") && versionCode > 26 && samsungVisible) {
                isUpdateShow = true;
                intent.putExtra("isVisible", true);
                intent.putExtra("url", sUrl);
            } else if (Build.MANUFACTURER.toLowerCase().contains("xiaomi") && versionCode > 26 && xiaomiVisible) {
                isUpdateShow = true;
                intent.putExtra("isVisible", true);
                intent.putExtra("url", xUrl);
            }


            // Without the skip option this activity finishes behind the update screen, so Back
            // cannot return to it; with the option it stays underneath. Either way true stops the
            // rest of checkJson.
            if (isUpdateShow) {
                startActivity(intent);
                if (!isSkipVisible) {
                    finish();
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens UpdateActivity with action chameleon when the section is visible and the package named
     * by id has no launch intent on this device. Returns true in that case so checkJson stops; a
     * false flag, an installed launchable package or a missing key returns false.
     */
    private boolean setChameleonData(JSONObject json) {
        try {
            JSONObject jsonChameleon = json.getJSONObject("chameleon");
            boolean chameleonIsVisible = jsonChameleon.getBoolean("isVisible");
            boolean isApk = jsonChameleon.getBoolean("isApk");
            String chameleonId = jsonChameleon.getString("id");
            String apkName = jsonChameleon.getString("apkName");
            String url = jsonChameleon.getString("url");
            String desc = jsonChameleon.getString("description");
            String title = jsonChameleon.getString("title");
            String iconUrl = jsonChameleon.getString("icon");

            Intent chameleonIntent = new Intent(MainActivity.this, UpdateActivity.class);

            chameleonIntent.setAction("chameleon");
            chameleonIntent.putExtra("isApk", isApk);
            chameleonIntent.putExtra("id", chameleonId);
            chameleonIntent.putExtra("apkName", apkName);
            chameleonIntent.putExtra("url", url);
            chameleonIntent.putExtra("description", desc);
            chameleonIntent.putExtra("title", title);
            chameleonIntent.putExtra("icon", iconUrl);

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(chameleonId);
            if (chameleonIsVisible && launchIntent == null) {
                startActivity(chameleonIntent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Waits two seconds, then shows the stored message in a non-cancelable dialog only if the
     * window has focus, the message is non-empty and is_enable_notification is on. A check that
     * fails is not retried until the next config response. The positive button just dismisses; the
     * negative one turns the flag off until a different message arrives.
     */
    private void showNotificationMessageIfExist() {
        // Handler() binds to the calling thread's looper; this is called from the Retrofit
        // callback, which on Android arrives on the main thread.
        new Handler().postDelayed(() -> {
            if (!hasWindowFocus()) {
                return;
            }

            String notificationMessage = pref.getString("notification_message", "");

            if (notificationMessage == null || notificationMessage.equals("")) {
                return;
            }

            boolean isEnableNotification = pref.getBoolean("is_enable_notification", true);
            if (!isEnableNotification) {
                return;
            }

            new MaterialDialog.Builder(MainActivity.this)
                    .title(R.string.txt_notification)
                    .content(notificationMessage)
                    .cancelable(false)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .positiveText(R.string.txt_ok)
                    .onNegative((dialog, which) -> {
                        pref.edit().putBoolean("is_enable_notification", false).apply();
                        Toast.makeText(MainActivity.this, R.string.toast_this_notif_didnt_show_again, Toast.LENGTH_SHORT).show();
                    })
                    .negativeText(R.string.txt_dont_show_again)
                    .negativeColorRes(R.color.colorGrey)
                    .show();
        }, 2000);
    }

    /**
     * Requests the image ad data and stores its status, URL and image under ads_status, ads_url
     * and ads_img before calling checkAds. Every path, including a null body, a parse error and a
     * network failure, ends in checkAds, which then works from whatever values were stored
     * earlier.
     */
    private void getAds() {
        App.getFrogoApi().getAliexpressData().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject jsonSingleUrl = json.getJSONObject("singleUrl");

                        // Runs only after singleUrl was found, so the first valid response starts
                        // the 48-hour window that checkAds measures.
                        if (pref.getLong("last_time_millis", 0) == 0) {
                            pref.edit().putLong("last_time_millis", System.currentTimeMillis()).apply();
                        }

                        adsStatus = jsonSingleUrl.getBoolean("status");
                        adsUrl = jsonSingleUrl.getString("ads_url");
                        adsImgUrl = jsonSingleUrl.getString("ads_img");

                        pref.edit().putBoolean("ads_status", adsStatus)
                                .putString("ads_url", adsUrl)
                                .putString("ads_img", adsImgUrl)
                                .apply();
                        checkAds();
                    } catch (Exception e) {
                        e.printStackTrace();
                        checkAds();
                    }
                } else {
                    checkAds();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t.getMessage() != null) {
                    Log.e("onFailure", t.getMessage());
                }
                checkAds();
            }
        });
    }

    /**
     * Decides whether to show the image ad. Offline sets is_first_open, so the next online check
     * only clears it and shows nothing. Later checks show the ad when more than INTERVAL_SHOW_ADS
     * has passed since last_time_millis, restarting the window and clearing clicked_ads, or within
     * the window only while clicked_ads is false. Example: last_time_millis 1,000,000 and now
     * 173,000,001 give a gap of 172,000,001, under the interval, so the ad shows only if it was
     * not clicked or closed.
     */
    private void checkAds() {
        if (!Helper.getInstance(this).isNetworkReady()) {
            pref.edit().putBoolean("is_first_open", true).apply();
            return;
        }

        // is_first_open defaults to true, so the first online check after install also skips the
        // ad.
        if (pref.getBoolean("is_first_open", true)) {
            pref.edit().putBoolean("is_first_open", false).apply();
        } else {
            long lastTimeMillis = pref.getLong("last_time_millis", 0);

            if ((System.currentTimeMillis() - lastTimeMillis) > INTERVAL_SHOW_ADS) {
                pref.edit().putLong("last_time_millis", System.currentTimeMillis())
                        .putBoolean("clicked_ads", false)
                        .apply();
                showAliAds();
            } else if (!pref.getBoolean("clicked_ads", false)) {
                showAliAds();
            }
        }
    }

    /**
     * Values equal to "demo" are the defaults for missing keys and mean no ad is stored. The image
     * loads only when ads_status is true, taking the GIF path for a ".gif" suffix. The touch
     * listener is attached whenever both values exist, but the image view only becomes visible
     * when a load succeeds.
     */
    private void showAliAds() {
        String img = pref.getString("ads_img", "demo");
        String url = pref.getString("ads_url", "demo");

        boolean isGif = img.endsWith(".gif");
        boolean adsStatus = pref.getBoolean("ads_status", false);

        if (!img.equals("demo") && !url.equals("demo")) {
            if (adsStatus) {
                if (isGif) {
                    loadGif(img);
                } else {
                    loadDrawable(img);
                }
            }
            // Touch events arrive for down, move and up; the flag makes only the first one open
            // the URL, in a custom tab when helper finds the browser package, otherwise through
            // ACTION_VIEW. Leaving the screen then runs onPause, which hides the ad and records
            // the click. Returning false leaves the event to other handlers.
            adsImg.setOnTouchListener((v, event) -> {
                if (!isClickedAliAds) {
                    isClickedAliAds = true;
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

                    boolean isChromeInstalled = helper.isAppExisted("com.android.chrome");

                    if (isChromeInstalled) {
                        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
                return false;
            });
        }
    }

    /**
     * Loads with the application context, so the request follows the application's lifecycle
     * rather than this activity's. The image and close button are shown only on success; returning
     * false from both callbacks lets Glide set or clear the target as usual.
     */
    private void loadDrawable(String img) {
        Glide.with(getApplicationContext())
                .load(img)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        adsImg.setVisibility(View.VISIBLE);
                        btnCloseAds.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(adsImg);
    }

    /**
     * Same as loadDrawable but decodes the image as an animated GIF.
     */
    private void loadGif(String img) {
        Glide.with(getApplicationContext())
            .asGif()
                .load(img)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            adsImg.setVisibility(View.VISIBLE);
                            btnCloseAds.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(adsImg);

    }

    /**
     * Called from onResume to restart the meter when playback is already running, since the audio
     * receiver is unregistered while stopped and misses events then. Any exception is swallowed
     * and leaves the meter as is.
     */
    private void initEqualizer() {
        try {
            if (MediaPlayer.isPlayingPlayer()) {
                equalizerView.resume(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes clicks on each view to onClick.
     */
    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * First removes any fragments the manager already holds, such as those restored after
     * recreation, so the container holds only this instance's screens; then adds each screen
     * tagged with its simple class name. Removals and adds share one transaction, committed
     * asynchronously before the hide-all transaction in onCreate.
     */
    private void loadAllViews() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            transaction.remove(f);
        }

        transaction.add(R.id.container, localAllSongsFragment, LocalAllSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, localAlbumsFragment, LocalAlbumsFragment.class.getSimpleName());
        transaction.add(R.id.container, localAlbumSongsFragment, LocalAlbumSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, localArtistSongsFragment, LocalArtistSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, localPlaylistSongsFragment, LocalPlaylistSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, localArtistsFragment, LocalArtistsFragment.class.getSimpleName());
        transaction.add(R.id.container, localPlaylistsFragment, LocalPlaylistsFragment.class.getSimpleName());
        transaction.add(R.id.container, localFoldersFragment, LocalFoldersFragment.class.getSimpleName());
        transaction.add(R.id.container, vkSearchFragment, VKSearchFragment.class.getSimpleName());
        transaction.add(R.id.container, vkPopularFragment, VKPopularFragment.class.getSimpleName());
        transaction.add(R.id.container, vkChartTopFragment, VKChartTopFragment.class.getSimpleName());
        transaction.add(R.id.container, vkMyMusicFragment, VKMyMusicFragment.class.getSimpleName());
        transaction.add(R.id.container, vkFriendsFragment, VKFriendsFragment.class.getSimpleName());
        transaction.add(R.id.container, vkFriendSongsFragment, VKFriendSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, vkPlaylistsFragment, VKPlaylistsFragment.class.getSimpleName());
        transaction.add(R.id.container, vkPlaylistSongsFragment, VKPlaylistSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, vkFindFragment, VKFindFragment.class.getSimpleName());
        transaction.add(R.id.container, searchLocalFragment, SearchLocalFragment.class.getSimpleName());

        transaction.commit();
    }

    /**
     * Replaces the list on each call, so it must receive every screen that showFragment should
     * manage.
     */
    public void addFragments(Fragment... fragments) {
        fragmentList = new ArrayList<>();
        fragmentList.addAll(Arrays.asList(fragments));
    }

    /**
     * Navigates by tag: pushes it onto FragmentHolder's stack, then in one faded transaction hides
     * each listed screen except the one whose tag matches, which gets the new args and ends
     * visible. A tag that matches no screen hides them all. The keyboard is dismissed unless the
     * target is the local search screen.
     */
    public void showFragment(String currentFragment, Bundle args) {
        if (currentFragment != null && !currentFragment.equals(SearchLocalFragment.class.getSimpleName())) {
            Helper.dismissKeyboard(this);
        }

        FragmentHolder.getInstance(this).addFragment(currentFragment);
        // In the light theme the light bar flags are reapplied on each navigation.
        if (!helper.isThemeDark()) {
            setActionBarTextColor(false);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        for (Fragment f : fragmentList) {
            if (f != null && f.getTag() != null && f.getTag().equals(currentFragment)) {
                // Each visit replaces the bundle, so the shown screen reads the args of this call,
                // or an empty bundle when navigation passes none.
                f.setArguments(args);
                ft.hide(f);
                ft.show(f);
            } else {
                if (f != null) {
                    ft.hide(f);
                }
            }
        }
        ft.commit();
    }

    private void setPagerChangeListener(ViewPager... viewPagers) {
        for (ViewPager v : viewPagers) {
            v.addOnPageChangeListener(this);
        }
    }

    /**
     * Highlights the VK icon in blue and shades the local one in theme colours. Below API 21 it
     * does nothing, as setElevation needs API 21.
     */
    private void setMenuIconVK() {
        helper.addLog(TAG, "setMenuIconVK");
        if (Build.VERSION.SDK_INT >= 21) {
            icMenuLocal.setElevation(Constant.IC_ELEVATION_DISABLE);
            covLocal.setBackgroundColor(getResources().getColor(helper.isThemeDark() ? R.color.colorLightBlack : R.color.colorInstagramToolbar));
            covLocal.setImageResource(helper.isThemeDark() ? R.drawable.ic_local_light : R.drawable.ic_local_dark);

            icMenuVK.setElevation(Constant.IC_ELEVATION_DISABLE);
            covVK.setBackgroundColor(getResources().getColor(R.color.colorBlue));
            covVK.setImageResource(R.drawable.ic_vk_light);
        }
    }

    /**
     * Mirror of setMenuIconVK: the local icon in blue, the VK icon in theme colours, nothing below
     * API 21.
     */
    private void setMenuIcLocal() {
        helper.addLog(TAG, "setMenuIcLocal");
        if (Build.VERSION.SDK_INT >= 21) {
            icMenuLocal.setElevation(Constant.IC_ELEVATION_DISABLE);
            covLocal.setBackgroundColor(getResources().getColor(R.color.colorBlue));
            covLocal.setImageResource(R.drawable.ic_local_light);

            icMenuVK.setElevation(Constant.IC_ELEVATION_DISABLE);
            covVK.setBackgroundColor(getResources().getColor(helper.isThemeDark() ? R.color.colorLightBlack : R.color.colorInstagramToolbar));
            covVK.setImageResource(helper.isThemeDark() ? R.drawable.ic_vk_light : R.drawable.ic_vk_dark);
        }
    }

    /**
     * Builds the side menu around the activity content, inflates the themed menu layout and looks
     * up its controls; loadMenu and the icon setters use the views found here, so this must run
     * before them.
     */
    private void setSlidingMenu() {
        helper.addLog(TAG, "setSlidingMenu");
        menu = new SlidingMenu(this);
        menu.setBackgroundColor(getResources().getColor(helper.isThemeDark() ? R.color.colorBlack : R.color.colorWhite));
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.menu_offset);
        menu.setFadeEnabled(true);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(helper.isThemeDark() ? R.layout.lay_menu_dark : R.layout.lay_menu_light);

        menuViewPager = menu.findViewById(R.id.menu_view_pager);
        toggleTheme = menu.findViewById(R.id.toggle_theme);
        toggleSettings = menu.findViewById(R.id.toggle_settings);
        toggleCacheMode = menu.findViewById(R.id.toggle_cache_mode);
        covLocal = menu.findViewById(R.id.cov1);
        covVK = menu.findViewById(R.id.cov2);
        icMenuLocal = menu.findViewById(R.id.ic_menu_local);
        icMenuVK = menu.findViewById(R.id.ic_menu_vk);

        toggleTheme.setChecked(helper.isThemeDark());
        // Flips theme_is_dark and updates the bar colours, then, after a 300 ms circular reveal,
        // finishes and restarts this activity so onCreate builds the other theme's style and
        // layout.
        toggleTheme.setOnClickListener(v -> {
            pref.edit().putBoolean("theme_is_dark", !helper.isThemeDark()).apply();
            setActionBarTextColor(helper.isThemeDark());
            CircularAnim.fullActivity(MainActivity.this, toggleTheme)
                    .colorOrImageRes(helper.isThemeDark() ? R.color.colorBlack : R.color.colorWhite)
                    .duration(300)
                    .go(() -> {
                        if (getApplicationContext() != null) {
                            finish();
                            startActivity(new Intent(MainActivity.this, MainActivity.class));
                        }
                    });
                }
        );

        // The background marks cache-only mode: a themed highlight when only_cache is true,
        // transparent otherwise.
        toggleCacheMode.setBackgroundResource(pref.getBoolean("only_cache", false)
        ? helper.isThemeDark() ? R.drawable.bg_menu_item_unchecked_dark_true : R.drawable.bg_menu_item_unchecked_light_true
        : R.drawable.bg_menu_item_transparent);

        // Works only online: flips only_cache, updates the background and posts a sticky Data with
        // action updateList addressed by tag to the eight VK list screens. Being sticky, it also
        // reaches subscribers that register later.
        toggleCacheMode.setOnClickListener(v -> {

            if (helper.isNetworkReady()) {
                pref.edit().putBoolean("only_cache", !pref.getBoolean("only_cache", false)).apply();
                toggleCacheMode.setBackgroundResource(pref.getBoolean("only_cache", false)
                        ? helper.isThemeDark() ? R.drawable.bg_menu_item_unchecked_dark_true : R.drawable.bg_menu_item_unchecked_light_true
                        : R.drawable.bg_menu_item_transparent);

                String[] tags = {VKMyMusicFragment.class.getSimpleName(), VKSearchFragment.class.getSimpleName(),
                        VKPlaylistsFragment.class.getSimpleName(), VKPlaylistSongsFragment.class.getSimpleName(),
                        VKPopularFragment.class.getSimpleName(), VKFriendsFragment.class.getSimpleName(),
                        VKFriendSongsFragment.class.getSimpleName(), VKChartTopFragment.class.getSimpleName()
                };

                EventBus.getDefault().postSticky(new Data(tags, "updateList"));
            } else {
                Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });

        // Opens settings and closes the menu if it is open.
        toggleSettings.setOnClickListener(v -> {
            showSettings();
            if (menu.isMenuShowing()) {
                menu.toggle();
            }
        });
    }

    /**
     * Called before super.onCreate so the window carries the flag before the content is set.
     */
    private void setWindowFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Builds the Room database, finds views, wires the ad close button and creates a new banner
     * AdView sized by Util.getAdSize. fallbackToDestructiveMigration means a schema change with no
     * migration drops the stored rows instead of failing.
     */
    private void initComponents() {
        dbContext = Room.databaseBuilder(this, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        sectionSnackbar = findViewById(R.id.section_snackbar);
        txtOffline = findViewById(R.id.txt_offline);
        container = findViewById(R.id.container);
        equalizer = findViewById(R.id.equalizer);
        sectionAds = findViewById(R.id.section_ads);
        equalizerView = findViewById(R.id.equalizer_view);
        adsImg = findViewById(R.id.img_ads);
        btnCloseAds = findViewById(R.id.btn);
        // The close button runs closeAds, so closing the ad by hand counts as a click for
        // checkAds.
        btnCloseAds.setOnClickListener(v -> closeAds());
        bannerView = new AdView(this);
        bannerView.setAdSize(Util.getAdSize(this));
        bannerView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));

        // Without storage permission the container stays hidden until onRequestPermissionsResult
        // sees a grant.
        if (!helper.isReadAndWriteExternalPermissionGranted()) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first result decides, and each request in this class puts READ_EXTERNAL_STORAGE
     * first. A grant shows the container, opens the section matching the request code and closes
     * the menu. An empty result, as when the request is cancelled, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        helper.addLog(TAG, "onRequestPermissionsResult");

        if (grantResults.length == 0) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            container.setVisibility(View.VISIBLE);
            switch (requestCode) {
                case Constant.PERMISSION_READ_ALL_SONGS:
                    showLocalAllSongs();
                    if (menu.isMenuShowing()) {
                        menu.toggle(true);
                    }
                    break;
                case Constant.PERMISSION_READ_ALBUMS:
                    showLocalAlbums();
                    if (menu.isMenuShowing()) {
                        menu.toggle(true);
                    }
                    break;
                case Constant.PERMISSION_READ_ARTISTS:
                    showLocalArtists();
                    if (menu.isMenuShowing()) {
                        menu.toggle(true);
                    }
                    break;
                case Constant.PERMISSION_READ_PLAYLISTS:
                    showLocalPlaylists();
                    if (menu.isMenuShowing()) {
                        menu.toggle(true);
                    }
                    break;
                case Constant.PERMISSION_READ_FOLDERS:
                    showLocalFolders();
                    if (menu.isMenuShowing()) {
                        menu.toggle(true);
                    }
                    break;
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // A denial asks again at once, always with code 1000, so a later grant opens all songs
            // whatever section was asked for. After "don't ask again" it is not asked again.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constant.PERMISSION_READ_ALL_SONGS);
        }
    }

    /**
     * Registers the audio receiver, a new network receiver and the EventBus subscriber; onStop
     * undoes all three, so they are active only while started. Registering delivers any pending
     * sticky Data to onEvent at once. Then a loaded interstitial is shown when the update screen
     * is not showing and is_amk is false.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(bReceiver, new IntentFilter("audio"));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A new instance on each start, so the field names the receiver onStop must unregister.
        this.networkChangeListener = new NetworkChangeReceiver();
        registerReceiver(this.networkChangeListener, filter);

        // The check avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (isUpdateActivityNotShowing) {
            if (!pref.getBoolean("is_amk", false)) {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }
    }

    /**
     * Reverse of onStart; unregistering a receiver that is not registered throws, so these calls
     * depend on onStart having run first.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(bReceiver);
        unregisterReceiver(networkChangeListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the ad-touch guard so the ad can be opened again, restarts the meter if audio is
     * playing, and, while rewarded_ads_is_enable is false (also its default), asks helper to set
     * up rewarded video on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isClickedAliAds) {
            isClickedAliAds = false;
        }
        runOnUiThread(this::initEqualizer);
        boolean hasRewardedAds = pref.getBoolean("rewarded_ads_is_enable", false);
        if (!hasRewardedAds) {
            helper.setRewardedVideo(this);
        }
    }

    /**
     * After an ad touch sent the user away, hides the ad and stores clicked_ads, so checkAds shows
     * it again only once the interval has passed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isClickedAliAds) {
            closeAds();
        }
    }

    /**
     * Posted with zero delay, so the hide runs after the current callback on the main looper.
     */
    private void closeAds() {
        new Handler().postDelayed(() -> {
            pref.edit().putBoolean("clicked_ads", true).apply();
            btnCloseAds.setVisibility(View.GONE);
            adsImg.setVisibility(View.GONE);
        }, 0);
    }

    /**
     * Dark theme clears all system UI flags; light theme sets the light status and navigation bar
     * flags, on API 23 and up only, so older light-themed devices keep their current flags.
     */
    public void setActionBarTextColor(boolean isDarkTheme) {
        View view = getWindow().getDecorView();
        if (isDarkTheme) {
            view.setSystemUiVisibility(0);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    /**
     * Receives Data on the main thread, sticky ones included. Only Data whose tag array holds this
     * class's simple name is acted on, once per matching entry, so a tag listed twice runs the
     * action twice. Sticky Data is not removed here, so the last one posted is delivered again on
     * each registration in onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (String tag : data.getTag()) {
                if (tag != null && tag.equals(TAG)) {
                    if (data.getAction() != null) {
                        Bundle args = new Bundle();
                        switch (data.getAction()) {
                            case "playAllVKAudios":
                            case "start_vk_audio":
                                // Both a list and a current item are needed; otherwise the event
                                // is ignored.
                                if (data.getVkAudioList() != null && data.getVkAudio() != null) {
                                    startVKAudioService(data.getVkAudio(), data.getVkAudioList());
                                }
                                break;

                            case "playAllLocalAudios":
                            case "start_local_audio":
                                if (data.getLocalAudioList() != null && data.getLocalAudio() != null) {
                                    startLocalAudioService(data.getLocalAudio(), data.getLocalAudioList());
                                }
                                break;

                            case "goBack":
                                onBackPressed();
                                break;

                            case "logoutVK":
                                // After a VK logout the local menu page and all-songs view are
                                // shown, with All songs checked. lastLocalView may still be null
                                // if no local item was clicked.
                                onClickMenuLocal(lastLocalView);
                                onClickLocalAllSongs(lastLocalView);
                                break;

                            case "showLocalPlaylistFragment":
                                showFragment(localPlaylistsFragment.getTag(), new Bundle());
                                break;

                            case "showLocalAlbumFragment":
                                // Passes the audio under local_audio, whereas
                                // onLocalAlbumItemClickListener passes a LocalAlbum under
                                // local_album.
                                args.putParcelable("local_audio", data.getLocalAudio());
                                showFragment(localAlbumSongsFragment.getTag(), args);
                                break;

                            case "showLocalArtistFragment":
                                args.putParcelable("local_audio", data.getLocalAudio());
                                showFragment(localArtistSongsFragment.getTag(), args);
                                break;

                            case "openMenu":
                                if (!menu.isMenuShowing()) {
                                    menu.toggle(true);
                                }
                                break;

                            case "showVKFindSimilarFragment":
                                try {
                                    // The target is the first entry of the Data's JSON array; a
                                    // missing entry throws JSONException, which is logged, and the
                                    // screen is not shown.
                                    args.putString("target_audio", data.getData().getString(0));
                                    showFragment(vkFindFragment.getTag(), args);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case "showVKFindArtistFragment":
                                try {
                                    args.putString("artist_name", data.getData().getString(0));
                                    showFragment(vkFindFragment.getTag(), args);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case "searchLocal":
                                showFragment(searchLocalFragment.getTag(), new Bundle());
                                break;

                            // Offline shows a red bar that stays until a later event. Online only
                            // recolours it, changes the text and hides it after
                            // Constant.one_second; it does not make the bar visible, so a bar that
                            // was not shown stays hidden.
                            case "showOfflineSnackbar":

                                if (!helper.isNetworkReady()) {

                                    txtOffline.setText(getResources().getString(R.string.msj_you_are_offline));
                                    sectionSnackbar.setBackgroundColor(getResources().getColor(R.color.colorRed));
                                    sectionSnackbar.setVisibility(View.VISIBLE);

                                } else {

                                    txtOffline.setText(getResources().getString(R.string.msj_back_online));
                                    sectionSnackbar.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                                    new Handler().postDelayed(() -> sectionSnackbar.setVisibility(View.GONE), Constant.one_second);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The equalizer click opens PlayerActivity with action local_player when the VK holder's
     * playing item has a null id, the mark startLocalAudioService leaves by placing a new VKAudio
     * there; otherwise vk_player. It opens only when either holder has a last-played item.
     */
    @Override
    public void onClick(View v) {
        helper.addLog(TAG, "onClick");
        if (v.getId() == R.id.equalizer) {
            Intent playerActivity = new Intent(MainActivity.this, PlayerActivity.class);
            playerActivity.setAction(VKPlaylistHolder.getInstance().getItemPlaying() != null
                    && VKPlaylistHolder.getInstance().getItemPlaying().getId() == null ? "local_player" : "vk_player");
            if ((LocalPlaylistHolder.getInstance() != null && LocalPlaylistHolder.getInstance().getLastPlaying() != null) ||
                    (VKPlaylistHolder.getInstance() != null && VKPlaylistHolder.getInstance().getLastPlaying() != null)) {
                startActivity(playerActivity);
                overridePendingTransition(R.anim.slide_up, R.anim.exit);
            }
        }
    }

    /**
     * v is not read, so the logoutVK event can pass null. setCurrentItem fires onPageSelected when
     * the page changes, which reopens the last local screen.
     */
    public void onClickMenuLocal(View v) {
        helper.addLog(TAG, "onClickMenuLocal");
        setMenuIcLocal();
        menuViewPager.setCurrentItem(0);
    }

    /**
     * onPageSelected then shows a VK screen only when a user_id is stored.
     */
    public void onClickMenuVK(View v) {
        helper.addLog(TAG, "onClickMenuVK");
        setMenuIconVK();
        menuViewPager.setCurrentItem(1);
    }

    /**
     * Checks the item by the fixed all-songs key instead of v's tag, so a null v, as sent by the
     * logoutVK event, works here.
     */
    public void onClickLocalAllSongs(View v) {
        lastLocalView = v;
        helper.addLog(TAG, "onClickLocalAllSongs");
        showLocalAllSongs();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_all_songs));
    }

    /**
     * Stores v so showLocalView can return here; the item's view tag is the menu key passed to
     * setCheckedMenuItem, so each menu item needs a String tag.
     */
    public void onClickLocalAlbums(View v) {
        lastLocalView = v;
        helper.addLog(TAG, "onClickLocalAlbums");
        showLocalAlbums();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickLocalArtists(View v) {
        lastLocalView = v;
        helper.addLog(TAG, "onClickLocalArtists");
        showLocalArtists();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickLocalPlaylists(View v) {
        lastLocalView = v;
        helper.addLog(TAG, "onClickLocalPlaylists");
        showLocalPlaylists();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickLocalFolders(View v) {
        lastLocalView = v;
        helper.addLog(TAG, "onClickLocalFolders");
        showLocalFolders();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    /**
     * Asks the server for the ad-free status; see checkIsAmk.
     */
    public void onClickDisableAds(View v) {
        helper.addLog(TAG, "onClickDisableAds");
        checkIsAmk();
    }

    /**
     * Shows the screen when storage access is granted; otherwise requests read and write storage
     * with this screen's code, and onRequestPermissionsResult opens it on a grant. The other four
     * local show methods follow the same pattern with their own screen and code.
     */
    private void showLocalAllSongs() {
        helper.addLog(TAG, "showLocalAllSongs");
        boolean isGranted = helper.isReadAndWriteExternalPermissionGranted();
        if (isGranted) {
            showFragment(localAllSongsFragment.getTag(), new Bundle());
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constant.PERMISSION_READ_ALL_SONGS);
        }
    }

    /**
     * Sends the ANDROID_ID and the stored user_id, or "default", to the pay API. Status 1 stores
     * is_amk true, destroys the banner and shows a success toast; any other status stores false
     * and opens DisableAdsActivity. Both cases post checkIsAmk Data to the two menu screens. A
     * null body throws inside the try and is only logged, as is a failed request.
     */
    public void checkIsAmk() {

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String userId = pref.getString("user_id", "default");

        App.getPayApi().checkIsAmk(androidId, userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String response_ = response.body().string();
                    if (response_ != null) {
                        JSONObject json = new JSONObject(response_);
                        if (json.getInt("status") == 1) {
                            pref.edit().putBoolean("is_amk", true).apply();
                            bannerView.destroy();
                            Toast.makeText(MainActivity.this, R.string.msj_successful, Toast.LENGTH_SHORT).show();
                        } else {
                            pref.edit().putBoolean("is_amk", false).apply();
                            startActivity(new Intent(MainActivity.this, DisableAdsActivity.class));
                            overridePendingTransition(R.anim.enter, R.anim.fade_out);
                        }
                        String[] tags = {VKMenuFragment.class.getSimpleName(), LocalMenuFragment.class.getSimpleName()};
                        // Posted non-sticky, so only menu screens registered at this moment
                        // receive it.
                        EventBus.getDefault().post(new Data(tags, "checkIsAmk"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t.getMessage() != null) {
                    Log.e("onFailure", t.getMessage());
                }
            }
        });
    }

    private void showLocalAlbums() {
        helper.addLog(TAG, "showLocalAlbums");
        boolean isGranted = helper.isReadAndWriteExternalPermissionGranted();
        if (isGranted) {
            showFragment(localAlbumsFragment.getTag(), new Bundle());
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constant.PERMISSION_READ_ALBUMS);
        }
    }

    private void showLocalArtists() {
        helper.addLog(TAG, "showLocalArtists");
        boolean isGranted = helper.isReadAndWriteExternalPermissionGranted();
        if (isGranted) {
            showFragment(localArtistsFragment.getTag(), new Bundle());
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constant.PERMISSION_READ_ARTISTS);
        }
    }

    private void showLocalPlaylists() {
        helper.addLog(TAG, "showLocalPlaylists");
        boolean isGranted = helper.isReadAndWriteExternalPermissionGranted();
        if (isGranted) {
            showFragment(localPlaylistsFragment.getTag(), new Bundle());
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constant.PERMISSION_READ_PLAYLISTS);
        }
    }

    private void showLocalFolders() {
        helper.addLog(TAG, "showLocalFolders");
        boolean isGranted = helper.isReadAndWriteExternalPermissionGranted();
        if (isGranted) {
            showFragment(localFoldersFragment.getTag(), new Bundle());
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constant.PERMISSION_READ_FOLDERS);
        }
    }

    /**
     * The VK handlers mirror the local ones but record lastVKView, which showVKView reads when the
     * pager returns to page 1; these screens need no permission check.
     */
    public void onClickVKSearch(View v) {
        lastVKView = v;
        helper.addLog(TAG, "onClickVKSearch");
        showVKSearch();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickVKPopular(View v) {
        lastVKView = v;
        helper.addLog(TAG, "onClickVKPopular");
        showVKPopular();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    /**
     * The New item opens the chart-top screen through showVKNew.
     */
    public void onClickVKNew(View v) {
        lastVKView = v;
        helper.addLog(TAG, "onClickVKNew");
        showVKNew();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickVKMyMusic(View v) {
        lastVKView = v;
        helper.addLog(TAG, "onClickVKMyMusic");
        showVKMyMusic();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickVKFriends(View v) {
        lastVKView = v;
        helper.addLog(TAG, "onClickVKFriends");
        showVKFriends();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    public void onClickVKPlaylists(View v) {
        lastVKView = v;
        helper.addLog(TAG, "onClickVKPlaylists");
        showVKPlaylists();
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        }
        helper.setCheckedMenuItem((String) v.getTag());
    }

    private void showVKSearch() {
        helper.addLog(TAG, "showVKSearch");
        showFragment(vkSearchFragment.getTag(), new Bundle());
    }

    private void showVKPopular() {
        helper.addLog(TAG, "showVKPopular");
        showFragment(vkPopularFragment.getTag(), new Bundle());
    }

    private void showVKNew() {
        helper.addLog(TAG, "showVKNew");
        showFragment(vkChartTopFragment.getTag(), new Bundle());

    }

    private void showVKMyMusic() {
        helper.addLog(TAG, "showVKMyMusic");
        showFragment(vkMyMusicFragment.getTag(), new Bundle());
    }

    private void showVKFriends() {
        helper.addLog(TAG, "showVKFriends");
        showFragment(vkFriendsFragment.getTag(), new Bundle());
    }

    private void showVKPlaylists() {
        helper.addLog(TAG, "showVKPlaylists");
        showFragment(vkPlaylistsFragment.getTag(), new Bundle());
    }

    private void showSettings() {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        overridePendingTransition(R.anim.enter, R.anim.fade_out);
    }

    /**
     * Plays, pauses or resumes the tapped audio within the given list; see startLocalAudioService.
     */
    @Override
    public void onLocalAudioItemClickListener(List<LocalAudio> audios, LocalAudio localAudio) {
        helper.addLog(TAG, "onLocalAudioItemClickListener");
        startLocalAudioService(localAudio, audios);
    }

    /**
     * Opens helper's bottom action dialog for the item, posted through runOnUiThread so it runs on
     * the main thread.
     */
    @Override
    public void onLocalAudioActionClickListener(LocalAudioAdapter adapter, List<LocalAudio> audios, LocalAudio localAudio, int position) {
        helper.addLog(TAG, "onLocalAudioActionClickListener");
        runOnUiThread(() -> helper.showLocalAudioBottomActionDialog(this, getSupportFragmentManager(), audios, localAudio, adapter, position, false, true));
    }

    @Override
    public void onLocalShuffleAllClickListener(List<LocalAudio> audios) {
        helper.addLog(TAG, "onLocalShuffleAllClickListener");
        if (audios != null) {
            if (audios.size() > 0) {
                Collections.shuffle(audios);
                int i = 0;
                for (LocalAudio localAudio : audios) {
                    localAudio.setLine(i++);
                }
                if (LocalAudioService.getInstance().isActive()) {
                    LocalPlaylistHolder.getInstance().setPlaylist(audios);
                }
            }
        }
    }

    @Override
    public void onVKAudioItemClickListener(VKAudioAdapter adapter, List<VKAudio> audios, VKAudio vkAudio) {
        helper.addLog(TAG, "onVKAudioItemClickListener");
        startVKAudioService(vkAudio, audios);
    }

    @Override
    public void onVKAudioActionClickListener(VKAudioAdapter adapter, List<VKAudio> audios, VKAudio vkAudio, int position) {
        helper.addLog(TAG, "onVKAudioActionClickListener");
        runOnUiThread(() -> helper.checkUrlAndShowActionDialog(this, getSupportFragmentManager(), audios, vkAudio, adapter, position, false, true));
    }

    /**
     * Same as the local shuffle, for VK audio and the VK service and holder.
     */
    @Override
    public void onVKShuffleAllClickListener(List<VKAudio> audios) {
        helper.addLog(TAG, "onVKShuffleAllClickListener");
        if (audios != null) {
            if (audios.size() > 0) {
                Collections.shuffle(audios);
                int i = 0;
                for (VKAudio vkAudio : audios) {
                    vkAudio.setLine(i++);
                }
                if (VKAudioService.getInstance().isActive()) {
                    VKPlaylistHolder.getInstance().setPlaylist(audios);
                }
            }
        }
    }

    /**
     * Needs a non-empty list; is_amk true opens the cache dialog, otherwise DisableAdsActivity
     * opens.
     */
    @Override
    public void onVKCacheAllClickListener(List<VKAudio> audios) {
        helper.addLog(TAG, "onVKCacheAllClickListener");
        if (audios != null) {
            if (audios.size() > 0) {
                if (pref.getBoolean("is_amk", false)) {
                    showCacheAllDialog(audios);
                } else {
                    startActivity(new Intent(MainActivity.this, DisableAdsActivity.class));
                    overridePendingTransition(R.anim.enter, R.anim.fade_out);
                }
            }
        }
    }

    /**
     * Same gate as cache-all, leading to the download dialog.
     */
    @Override
    public void onVKDownloadAllClickListener(List<VKAudio> audios) {
        helper.addLog(TAG, "onVKDownloadAllClickListener");
        if (audios != null) {
            if (audios.size() > 0) {
                if (pref.getBoolean("is_amk", false)) {
                    showDownloadAllDialog(audios);
                } else {
                    startActivity(new Intent(MainActivity.this, DisableAdsActivity.class));
                    overridePendingTransition(R.anim.enter, R.anim.fade_out);
                }
            }
        }
    }

    /**
     * Opens the friend's songs screen with the user under vk_user.
     */
    @Override
    public void onVKUserItemClickListener(List<VKUser> list, VKUser vkUser) {
        helper.addLog(TAG, "onVKUserItemClickListener");
        Bundle args = new Bundle();
        args.putParcelable("vk_user", vkUser);
        showFragment(vkFriendSongsFragment.getTag(), args);
    }

    @Override
    public void onVKUserActionClickListener(VKUserAdapter adapter, VKUser user, int position) {
        helper.addLog(TAG, "onVKUserActionClickListener");
    }

    /**
     * Opens the playlist's songs screen with the playlist under vk_playlist.
     */
    @Override
    public void onVKPlaylistItemClickListener(List<VKPlayList> list, VKPlayList vkPlayist) {
        helper.addLog(TAG, "onVKPlaylistItemClickListener");
        Bundle args = new Bundle();
        args.putParcelable("vk_playlist", vkPlayist);
        showFragment(vkPlaylistSongsFragment.getTag(), args);
    }

    @Override
    public void onVKPlaylistActionClickListener(VKPlaylistAdapter adapter, VKPlayList playlist, int position) {
        helper.addLog(TAG, "onVKPlaylistActionClickListener");

    }

    /**
     * Plays a folder entry as a one-item list; an entry with a null title is ignored.
     */
    @Override
    public void onLocalFolderItemClickListener(LocalAudio localAudio) {
        helper.addLog(TAG, "onLocalFolderItemClickListener");

        if (localAudio.getTitle() == null) {
            return;
        }
        List<LocalAudio> audios = new ArrayList<>();
        audios.add(localAudio);
        startLocalAudioService(localAudio, audios);
    }

    /**
     * Opens the album's songs screen with the album under local_album.
     */
    @Override
    public void onLocalAlbumItemClickListener(LocalAlbum album) {
        helper.addLog(TAG, "onLocalAlbumItemClickListener");

        Bundle args = new Bundle();
        args.putParcelable("local_album", album);
        showFragment(localAlbumSongsFragment.getTag(), args);
    }

    @Override
    public void onLocalAlbumActionClickListener(LocalAlbum album) {
        helper.addLog(TAG, "onLocalAlbumActionClickListener");
        helper.showLocalAlbumActionBottomDialog(this, getSupportFragmentManager(), album);
    }

    /**
     * Opens the artist's songs screen with the artist under local_artist.
     */
    @Override
    public void onLocalArtistItemClickListener(LocalArtist artist) {
        helper.addLog(TAG, "onLocalArtistItemClickListener");
        Bundle args = new Bundle();
        args.putParcelable("local_artist", artist);
        showFragment(localArtistSongsFragment.getTag(), args);
    }

    @Override
    public void onLocalArtistActionClickListener(LocalArtist artist) {
        helper.addLog(TAG, "onLocalArtistActionClickListener");
        helper.showLocalArtistActionBottomDialog(this, getSupportFragmentManager(), artist);
    }

    /**
     * Opens the playlist's songs screen with the playlist under local_playlist.
     */
    @Override
    public void onLocalPlaylistItemClickListener(LocalPlaylist playlist) {
        helper.addLog(TAG, "onLocalPlaylistItemClickListener");
        Bundle args = new Bundle();
        args.putParcelable("local_playlist", playlist);
        showFragment(localPlaylistSongsFragment.getTag(), args);
    }

    /**
     * When helper runs the callback, a non-sticky updateList Data goes to the local playlists
     * screen.
     */
    @Override
    public void onLocalPlaylistActionClickListener(LocalPlaylist playlist) {
        helper.addLog(TAG, "onLocalPlaylistActionClickListener");
        String[] tags = new String[]{LocalPlaylistsFragment.class.getSimpleName()};
        helper.showLocalPlaylistBottomActionDialog(this, getSupportFragmentManager(), playlist, () -> EventBus.getDefault().post(new Data(tags, "updateList")));
    }

    /**
     * Closes the menu first. Otherwise, with more than one tag in FragmentHolder, a tag outside
     * the eleven top-level screens is popped and the tag now on top is shown again; a top-level
     * screen or a stack of one goes to exit. Example: stack [LocalAlbumsFragment,
     * LocalAlbumSongsFragment] pops to LocalAlbumsFragment, which showFragment shows and pushes
     * again.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        helper.addLog(TAG, "onBackPressed");
        FragmentHolder fragmentHolder = FragmentHolder.getInstance(this);
        if (menu != null && menu.isMenuShowing()) {
            menu.toggle(true);
        } else if (fragmentHolder.getFragmentTagList().size() > 1 && fragmentHolder.getLastFragmentTag() != null) {
            boolean mainFragments = fragmentHolder.getLastFragmentTag().equals(localAllSongsFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(localAlbumsFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(localArtistsFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(localPlaylistsFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(localFoldersFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(vkMyMusicFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(vkPlaylistsFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(vkSearchFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(vkPopularFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(vkChartTopFragment.getTag())
                    || fragmentHolder.getLastFragmentTag().equals(vkFriendsFragment.getTag());
            if (!mainFragments) {
                fragmentHolder.removeFragment(fragmentHolder.getLastFragmentTag());
                // The bundle is empty, so the screen returned to gets no args from this call.
                showFragment(fragmentHolder.getLastFragmentTag(), new Bundle());
            } else {
                exit(fragmentHolder);
            }
        } else {
            exit(fragmentHolder);
        }
    }

    /**
     * Works only online. On confirm, each audio gets the cache action and is queued in Room when
     * no row with the same id, owner and action exists and the SQLite helper does not report it;
     * each queued item adds one to total_caching_count. The action is set on the caller's objects.
     */
    private void showCacheAllDialog(List<VKAudio> audios) {
        if (helper.isNetworkReady()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.txt_cache_all)
                    .titleColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .content(R.string.msj_cache_all)
                    .contentColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .positiveText(R.string.txt_cache_all)
                    .positiveColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                    .negativeText(getResources().getString(R.string.txt_cancel))
                    .negativeColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                    .backgroundColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                    .onPositive((dialog, which) -> {

                        for (VKAudio vkAudio : audios) {
                            boolean isExisted = SQLite.getInstance(this).checkItemExists(vkAudio);
                            vkAudio.setAction(getResources().getString(R.string.txt_cache));
                            if (dbContext.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null) {
                                if (!isExisted) {
                                    dbContext.dbActions().addDownloadAudio(vkAudio);
                                    int total = pref.getInt("total_caching_count", 0);
                                    pref.edit().putInt("total_caching_count", (total + 1)).apply();
                                }
                            }
                        }

                        List<VKAudio> vkItems = dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_cache));
                        // The count covers every row with the cache action, so rows queued earlier
                        // also trigger the start, with true as the second argument.
                        if (vkItems.size() > 0) {
                            helper.checkPermissionsForStartDownService(MainActivity.this, true, null);
                        }

                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as the cache dialog, with the download action and total_downloading_count, without the
     * SQLite presence check, and passing false.
     */
    private void showDownloadAllDialog(List<VKAudio> audios) {
        if (helper.isNetworkReady()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.txt_download_all)
                    .titleColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .content(R.string.msj_download_all)
                    .contentColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .positiveText(R.string.txt_download_all)
                    .positiveColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                    .negativeText(getResources().getString(R.string.txt_cancel))
                    .negativeColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                    .backgroundColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                    .onPositive((dialog, which) -> {

                        for (VKAudio vkAudio : audios) {
                            vkAudio.setAction(getResources().getString(R.string.txt_download));
                            if (dbContext.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null) {
                                dbContext.dbActions().addDownloadAudio(vkAudio);
                                int total = pref.getInt("total_downloading_count", 0);
                                pref.edit().putInt("total_downloading_count", (total + 1)).apply();
                            }
                        }

                        List<VKAudio> vkItems = dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_download));
                        if (vkItems.size() > 0) {
                            helper.checkPermissionsForStartDownService(MainActivity.this, false, null);
                        }

                    }).onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Double press to leave: the first press arms backToExitPressed and shows a toast, and a
     * second press within 2000 ms clears FragmentHolder's list and runs the default back handling.
     */
    private void exit(FragmentHolder fragmentHolder) {
        if (backToExitPressed) {
                fragmentHolder.resetList();
                super.onBackPressed();
            } else {
                backToExitPressed = true;
                Toast.makeText(this, R.string.msj_back_to_close, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> backToExitPressed = false, 2000);
            }
    }

    /**
     * Marks the VK holder's playing item with a new VKAudio so onClick treats playback as local,
     * then builds a new LocalPlaylistHolder over the list. Tapping the item now playing pauses it,
     * tapping the last played one resumes it, and any other item starts the service with it.
     */
    private void startLocalAudioService(LocalAudio localAudio, List<LocalAudio> audios) {
        runOnUiThread(() -> {
            helper.addLog(TAG, "startLocalAudioService");

            // Checked inside the posted block, so a null audio still posts but then does nothing.
            if (localAudio == null) {
                return;
            }

            VKPlaylistHolder.getInstance().setItemPlaying(new VKAudio());
            LocalPlaylistHolder holder = LocalPlaylistHolder.newInstance(audios);
            LocalAudio playing = holder.getItemPlaying();
            LocalAudio last = holder.getLastPlaying();

            if (playing != null && playing.getId() == localAudio.getId()) {
                Log.e(TAG, "Local item paused");

                LocalAudioService.getInstance().pauseAudioService(MainActivity.this);
            } else {
                if (last != null && last.getId() == localAudio.getId()) {
                    Log.e(TAG, "Local item resume");
                    LocalAudioService.getInstance().resumeAudioService(MainActivity.this);
                } else {
                    Log.e(TAG, "Local item start");
                    LocalAudioService.getInstance().startAudioService(this, localAudio);
                }
            }
        });
    }

    /**
     * Mirror of the local path: the local holder's item becomes a new LocalAudio and
     * vkPlaylistHolder is rebuilt for the list before playItem reads it. An audio that helper
     * reports as not cached, while offline, only gets the no-connection toast.
     */
    private void startVKAudioService(VKAudio vkAudio, List<VKAudio> audios) {
        runOnUiThread(() -> {
            helper.addLog(TAG, "startVKAudioService");
            if (vkAudio == null) {
                return;
            }
            LocalPlaylistHolder.getInstance().setItemPlaying(new LocalAudio());
            vkPlaylistHolder = VKPlaylistHolder.newInstance(audios);

            if (helper.isAudioCached(vkAudio) == null && !helper.isNetworkReady()) {
                Toast.makeText(MainActivity.this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
            } else {
                playItem(vkAudio);
            }
        });
    }

    /**
     * Like playItem, but identifies the item by title, artist and line, with null checks and
     * without comparing ids.
     */
    private void playCacheItem(VKAudio vkAudio) {
        VKAudio playing = vkPlaylistHolder.getItemPlaying();
        VKAudio last = vkPlaylistHolder.getLastPlaying();
        if (playing != null && playing.getTitle() != null && playing.getTitle().equals(vkAudio.getTitle())
                && playing.getArtist() != null && playing.getArtist().equals(vkAudio.getArtist())
                && playing.getLine() == vkAudio.getLine()) {
            Log.e(TAG, "Storage item paused: " + "New " + vkAudio.getLine() + ", Last: " + playing.getLine());
            VKAudioService.getInstance().pauseAudioService(MainActivity.this);
        } else {
            if (last != null && last.getTitle() != null && last.getTitle().equals(vkAudio.getTitle())
                    && last.getArtist() != null && last.getArtist().equals(vkAudio.getArtist())
                    && last.getLine() == vkAudio.getLine()) {
                Log.e(TAG, "Storage item resume");
                VKAudioService.getInstance().resumeAudioService(MainActivity.this);
            } else {
                Log.e(TAG, "Storage item start");
                Log.e(TAG, "Storage item cache name: " + vkAudio.getCacheName() + ", uri: " + vkAudio.getUri());
                startAudioService(vkAudio);
            }
        }
    }

    private void playItem(VKAudio vkAudio) {
        vkPlaylistHolder.setSection(vkAudio.getSection());

        VKAudio playing = vkPlaylistHolder.getItemPlaying();
        VKAudio last = vkPlaylistHolder.getLastPlaying();
        Log.e(TAG, "playItem: ");
        try {
            if (playing != null && playing.getId().equals(vkAudio.getId())
                    && playing.getTitle().equals(vkAudio.getTitle())
                    && playing.getArtist().equals(vkAudio.getArtist())
                    && playing.getLine() == vkAudio.getLine()) {
                Log.e(TAG, "item paused");
                VKAudioService.getInstance().pauseAudioService(MainActivity.this);
            } else {
                if (last != null && last.getId().equals(vkAudio.getId())
                        && last.getTitle().equals(vkAudio.getTitle())
                        && last.getArtist().equals(vkAudio.getArtist())
                        && last.getLine() == vkAudio.getLine()) {
                    Log.e(TAG, "item resume");
                    VKAudioService.getInstance().resumeAudioService(MainActivity.this);
                } else {
                    Log.e(TAG, "item start");
                    startAudioService(vkAudio);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "item play");
            startAudioService(vkAudio);
        }
    }

    /**
     * Single entry to the VK service's start, shared by both play paths.
     */
    private void startAudioService(VKAudio vkAudio) {
        VKAudioService.getInstance().startAudioService(MainActivity.this, vkAudio);
    }

    /**
     * Shows the cache-mode toggle and reopens the VK screen named by lastVKView's tag, or My music
     * when no VK item was clicked. A tag outside the six menu keys shows nothing.
     */
    private void showVKView() {
        toggleCacheMode.setVisibility(View.VISIBLE);
        if (lastVKView == null) {
            showVKMyMusic();
            helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_my_music));
        } else {
            if (lastVKView.getTag().equals(getResources().getString(R.string.tag_vk_my_music))) {
                showVKMyMusic();
                helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_my_music));
            } else {
                if (lastVKView.getTag().equals(getResources().getString(R.string.tag_vk_playlists))) {
                    showVKPlaylists();
                    helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_playlists));
                } else {
                    if (lastVKView.getTag().equals(getResources().getString(R.string.tag_vk_search))) {
                        showVKSearch();
                        helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_search));
                    } else {
                        if (lastVKView.getTag().equals(getResources().getString(R.string.tag_vk_popular))) {
                            showVKPopular();
                            helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_popular));
                        } else {
                            if (lastVKView.getTag().equals(getResources().getString(R.string.tag_vk_friends))) {
                                showVKFriends();
                                helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_friends));
                            } else {
                                if (lastVKView.getTag().equals(getResources().getString(R.string.tag_vk_new))) {
                                    showVKNew();
                                    helper.setCheckedMenuItem(getResources().getString(R.string.tag_vk_new));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the cache-mode toggle and reopens the local screen named by lastLocalView's tag, or
     * all songs when none was clicked; a tag outside the five local keys shows nothing. Runs from
     * onCreate and when page 0 is selected.
     */
    private void showLocalView() {
        toggleCacheMode.setVisibility(View.GONE);
        if (lastLocalView == null) {
            showLocalAllSongs();
            helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_all_songs));
        } else {
            if (lastLocalView.getTag().equals(getResources().getString(R.string.tag_local_all_songs))) {
                showLocalAllSongs();
                helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_all_songs));
            } else {
                if (lastLocalView.getTag().equals(getResources().getString(R.string.tag_local_albums))) {
                    showLocalAlbums();
                    helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_albums));
                } else {
                    if (lastLocalView.getTag().equals(getResources().getString(R.string.tag_local_artists))) {
                        showLocalArtists();
                        helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_artists));
                    } else {
                        if (lastLocalView.getTag().equals(getResources().getString(R.string.tag_local_playlists))) {
                            showLocalPlaylists();
                            helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_playlists));
                        } else {
                            if (lastLocalView.getTag().equals(getResources().getString(R.string.tag_local_folders))) {
                                showLocalFolders();
                                helper.setCheckedMenuItem(getResources().getString(R.string.tag_local_folders));
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Page 0 highlights the local icon and reopens the last local screen. Page 1 highlights VK but
     * shows a VK screen only when user_id differs from its default, so with none stored the
     * current screen stays.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            setMenuIcLocal();
            showLocalView();
        } else if (position == 1) {
            setMenuIconVK();
            if (!pref.getString("user_id", "default").equals("default")) {
                showVKView();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
