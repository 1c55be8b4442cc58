/*
 * Hosts the full-screen player: a two-page pager holding a player page and a playlist page, whose
 * fragments are chosen by the launching intent's action, plus three hidden overlay fragments that
 * EventBus messages addressed to this class bring to the front. Playback requests from adapter
 * listener callbacks or from "start_" events all go through startLocalAudioService or
 * startVKAudioService. These compare the chosen track with the playlist holder's playing and
 * last-played items to decide between pause, resume and a fresh start. Bulk cache and download
 * actions queue tracks in a Room database opened in initComponents and closed in onDestroy, and
 * bump counters in the default shared preferences. Both the back button and the back view finish
 * this activity and relaunch MainActivity.
 */
package com.valnerix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.adapter.PlayerViewPagerAdapter;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.fragment.LocalAlbumSongsFragment;
import com.valnerix.android.fragment.LocalAlbumsFragment;
import com.valnerix.android.fragment.LocalArtistSongsFragment;
import com.valnerix.android.fragment.LocalArtistsFragment;
import com.valnerix.android.fragment.LocalPlayerFragment;
import com.valnerix.android.fragment.LocalPlaylistHolderFragment;
import com.valnerix.android.fragment.VKFindFragment;
import com.valnerix.android.fragment.VKPlayerFragment;
import com.valnerix.android.fragment.VKPlaylistHolderFragment;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.FragmentHolder;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.service.LocalAudioService;
import com.valnerix.android.service.VKAudioService;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Implements both listener interfaces so that item, action, shuffle, cache and download clicks
 * reported through them are handled here rather than in the fragments.
 */
public class PlayerActivity extends AppCompatActivity implements LocalAudioListener,
        VKAudioListener {
    /**
     * Serves as the log tag and also as the address onEvent looks for in each Data tag list, so
     * renaming the class changes which events this activity accepts.
     */
    private final String TAG = PlayerActivity.class.getSimpleName();
    /**
     * Only the local-artist and local-album cases of onEvent assign this field; setViewPager and
     * the other event cases declare a local transaction that shadows it.
     */
    private FragmentTransaction transaction;
    private LocalArtistSongsFragment localArtistSongsFragment;
    private LocalAlbumSongsFragment localAlbumSongsFragment;
    private VKFindFragment vkFindFragment;
    /**
     * Compared with "vk_player" in setViewPager; any other non-null action gets the local player
     * and local playlist pages.
     */
    private String action;
    private Helper helper;
    /**
     * Replaced on every startVKAudioService call; playItem and playCacheItem read it, so they rely
     * on that method having set it first.
     */
    private VKPlaylistHolder vkPlaylistHolder;
    /**
     * Refreshed from the singleton each time an overlay is shown, then given the shown overlay's
     * tag.
     */
    private FragmentHolder fragmentHolder;
    /**
     * Its queries run directly on the main thread inside the dialog callbacks, which the builder's
     * allowMainThreadQueries permits.
     */
    private DBContext dbContext;
    private SharedPreferences pref;
    private FrameLayout back;
    private ViewPager viewPager;
    private WormDotsIndicator dotsIndicator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        helper = Helper.getInstance(this);
        // Theme and window flags are applied before super.onCreate and setContentView, because a
        // theme set after inflation does not restyle views already created.
        if (helper.isThemeDark())
            setTheme(R.style.AppThemeDarkMode);
        else
            setTheme(R.style.AppThemeLightMode);
        setWindowFlag();

        super.onCreate(savedInstanceState);
        // Read before setViewPager, which depends on it to pick the pager's fragments.
        action = getIntent().getAction();
        setContentView(helper.isThemeDark() ? R.layout.lay_activity_player_dark : R.layout.lay_activity_player_light);
        // Must run before the calls below, since setViewPager and the click listener use the views
        // it looks up.
        initComponents();
        setStatusBarColor();
        // The dark flag is passed as the isAmoled argument, so dark theme clears the light-bar
        // flags and light theme asks for dark bar icons.
        setActionBarTextColor(helper.isThemeDark());
        setViewPager();

        back.setOnClickListener(v -> exit());
    }

    private void initComponents() {
        // With destructive fallback, a schema version change that has no migration drops the
        // stored queue instead of failing to open.
        dbContext = Room.databaseBuilder(this,
                DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        viewPager = findViewById(R.id.view_pager);
        back = findViewById(R.id.back);
        dotsIndicator = findViewById(R.id.dots_indicator);
    }

    /**
     * Passing 0 clears every system UI flag, leaving light icons on dark bars; in the light
     * branch, releases below API 23 keep whatever flags are already set.
     */
    public void setActionBarTextColor(boolean isAmoled) {
        View decorView = getWindow().getDecorView();
        if (isAmoled) {
            decorView.setSystemUiVisibility(0);
        } else {
            if (Build.VERSION.SDK_INT >= 23)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Translucent status is cleared and system bar backgrounds are requested so that
     * setStatusBarColor takes effect; the bar is black for both themes.
     */
    private void setStatusBarColor() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= 21)
            window.setStatusBarColor(getResources().getColor(R.color.colorBlack));
    }

    /**
     * Taken together, the two branches add FLAG_FORCE_NOT_FULLSCREEN on API 21 and later and add
     * nothing on older releases.
     */
    private void setWindowFlag() {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        else if (Build.VERSION.SDK_INT >= 23)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void setViewPager() {
        // Page 0 is the player and page 1 is the playlist holder, both of the same kind, local or
        // VK.
        PlayerViewPagerAdapter adapter = new PlayerViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(action.equals("vk_player") ? new VKPlayerFragment() : new LocalPlayerFragment());
        adapter.addFrag(action.equals("vk_player") ? new VKPlaylistHolderFragment() : new LocalPlaylistHolderFragment());

        // The pager has only two pages, so a limit of 2 keeps both alive and swiping never
        // recreates them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // Bound after setAdapter because the indicator reads the page count from the pager's
        // adapter.
        dotsIndicator.setViewPager(viewPager);

        // The three overlay fragments are added once and hidden. The onEvent handlers only toggle
        // show/hide on these same instances, so they must exist before any event arrives. After a
        // recreation the fragment manager has restored them, shown or hidden, and those are kept.
        localArtistSongsFragment = (LocalArtistSongsFragment) getSupportFragmentManager()
                .findFragmentByTag(LocalArtistSongsFragment.class.getSimpleName());
        localAlbumSongsFragment = (LocalAlbumSongsFragment) getSupportFragmentManager()
                .findFragmentByTag(LocalAlbumSongsFragment.class.getSimpleName());
        vkFindFragment = (VKFindFragment) getSupportFragmentManager()
                .findFragmentByTag(VKFindFragment.class.getSimpleName());
        // Only vkFindFragment is tested; all three overlays are added in one transaction, so
        // finding it stands for finding the other two.
        if (vkFindFragment != null)
            return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        localArtistSongsFragment = new LocalArtistSongsFragment();
        localAlbumSongsFragment = new LocalAlbumSongsFragment();
        vkFindFragment = new VKFindFragment();

        transaction.add(R.id.container, localArtistSongsFragment,
                LocalArtistSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, localAlbumSongsFragment,
                LocalAlbumSongsFragment.class.getSimpleName());
        transaction.add(R.id.container, vkFindFragment,
                VKFindFragment.class.getSimpleName());

        // Hiding in the same transaction as the add means none of the overlays shows up before an
        // event asks for it.
        transaction.hide(localArtistSongsFragment);
        transaction.hide(localAlbumSongsFragment);
        transaction.hide(vkFindFragment);
        // commit is asynchronous, so the manager attaches the overlays on a later pass of the main
        // loop.
        transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if an already registered subscriber registers again, so the check lets
        // onStart run repeatedly.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // While the activity is stopped it receives no events, so show or start requests posted
        // then are not delivered here.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the database opened in initComponents.
        dbContext.close();
        super.onDestroy();
    }

    /**
     * Runs on the main thread. The action is processed once for each entry in the tag list that
     * equals TAG, so a list naming this class twice runs it twice. A null tag list, a null action
     * or an unknown action does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (String tag: data.getTag()) {
                if (tag != null && tag.equals(TAG)) {
                    Bundle bundle;

                    if (data.getAction() != null) {
                        switch (data.getAction()) {
                            case "start_local_audio":
                                // Both the list and the chosen item must be present; otherwise the
                                // event is dropped without feedback.
                                if (data.getLocalAudioList() != null && data.getLocalAudio() != null)
                                    startLocalAudioService(data.getLocalAudio(), data.getLocalAudioList());
                                break;
                            case "start_vk_audio":
                                if (data.getVkAudioList() != null && data.getVkAudio() != null)
                                    startVKAudioService(data.getVkAudio(), data.getVkAudioList());
                                break;
                            case "goBack":
                                // Goes through onBackPressed, so it behaves exactly like the back
                                // button and leaves the activity.
                                onBackPressed();
                                break;
                            case "showVKFindSimilarFragment":
                                // If getData has no string at index 0, getString throws
                                // JSONException before anything is shown, so the event only prints
                                // a stack trace.
                                try {
                                    bundle = new Bundle();
                                    bundle.putString("target_audio", data.getData().getString(0));
                                    // The same VKFindFragment instance serves both the similar
                                    // search and the artist search; the argument key,
                                    // "target_audio" here, tells them apart.
                                    vkFindFragment.setArguments(bundle);

                                    // The pager is hidden so the overlay added to the container is
                                    // the only visible content.
                                    viewPager.setVisibility(View.GONE);

                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.show(vkFindFragment);
                                    transaction.hide(localArtistSongsFragment);
                                    transaction.hide(localAlbumSongsFragment);
                                    transaction.commit();

                                    fragmentHolder = FragmentHolder.getInstance(this);
                                    // The tag recorded is the class simple name the overlay was
                                    // added under in setViewPager.
                                    fragmentHolder.addFragment(vkFindFragment.getTag());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "showVKFindArtistFragment":
                                try {
                                    bundle = new Bundle();
                                    // Same flow as the similar case, but the first string is
                                    // passed under "artist_name".
                                    bundle.putString("artist_name", data.getData().getString(0));
                                    vkFindFragment.setArguments(bundle);

                                    viewPager.setVisibility(View.GONE);

                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.show(vkFindFragment);
                                    transaction.hide(localArtistSongsFragment);
                                    transaction.hide(localAlbumSongsFragment);
                                    transaction.commit();

                                    fragmentHolder = FragmentHolder.getInstance(this);
                                    fragmentHolder.addFragment(vkFindFragment.getTag());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "showLocalArtistFragment":
                                bundle = new Bundle();
                                // The LocalAudio is put in as is; a null one ends up as a null
                                // "local_audio" argument.
                                bundle.putParcelable("local_audio", data.getLocalAudio());
                                localArtistSongsFragment.setArguments(bundle);

                                viewPager.setVisibility(View.GONE);

                                // Assigns the field rather than a local, since no local
                                // transaction is in scope in this case.
                                transaction = getSupportFragmentManager().beginTransaction();
                                transaction.hide(vkFindFragment);
                                transaction.show(localArtistSongsFragment);
                                transaction.hide(localAlbumSongsFragment);
                                transaction.commit();

                                fragmentHolder = FragmentHolder.getInstance(this);
                                fragmentHolder.addFragment(localArtistSongsFragment.getTag());
                                break;
                            case "showLocalAlbumFragment":
                                bundle = new Bundle();
                                bundle.putParcelable("local_audio", data.getLocalAudio());
                                localAlbumSongsFragment.setArguments(bundle);

                                viewPager.setVisibility(View.GONE);

                                transaction = getSupportFragmentManager().beginTransaction();
                                transaction.hide(vkFindFragment);
                                transaction.hide(localArtistSongsFragment);
                                transaction.show(localAlbumSongsFragment);
                                transaction.commit();

                                fragmentHolder = FragmentHolder.getInstance(this);
                                fragmentHolder.addFragment(localAlbumSongsFragment.getTag());
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        finish();
        // overridePendingTransition is called right after startActivity so the enter and
        // slide_down animations apply to this switch.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.enter, R.anim.slide_down);
    }

    @Override
    public void onLocalAudioItemClickListener(List<LocalAudio> localAudios, LocalAudio localAudio) {
        helper.addLog(TAG, "onLocalAudioItemClickListener");
        // Takes the same pause, resume or start path as a "start_local_audio" event.
        startLocalAudioService(localAudio, localAudios);
    }

    @Override
    public void onLocalAudioActionClickListener(LocalAudioAdapter adapter, List<LocalAudio> localAudios, LocalAudio localAudio, int position) {
        helper.addLog(TAG, "onLocalAudioActionClickListener");
        // runOnUiThread runs the dialog call at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> helper.showLocalAudioBottomActionDialog(PlayerActivity.this,
                getSupportFragmentManager(), localAudios, localAudio, adapter, position, false, false));
    }

    @Override
    public void onLocalShuffleAllClickListener(List<LocalAudio> localAudios) {
        helper.addLog(TAG, "onLocalShuffleAllClickListener");
        if (localAudios == null || localAudios.size() <= 0)
            return;

        Collections.shuffle(localAudios);
        int i = 0;
        for (LocalAudio localAudio: localAudios)
            localAudio.setLine(i++);
    }

    @Override
    public void onVKAudioItemClickListener(VKAudioAdapter adapter, List<VKAudio> vkAudios, VKAudio vkAudio) {
        helper.addLog(TAG, "onVKAudioItemClickListener");
        startVKAudioService(vkAudio, vkAudios);
    }

    @Override
    public void onVKAudioActionClickListener(VKAudioAdapter adapter, List<VKAudio> vkAudios, VKAudio vkAudio, int position) {
        helper.addLog(TAG, "onVKAudioActionClickListener");
        runOnUiThread(() -> helper.checkUrlAndShowActionDialog(PlayerActivity.this,
                getSupportFragmentManager(), vkAudios, vkAudio, adapter, position, false, false));
    }

    @Override
    public void onVKShuffleAllClickListener(List<VKAudio> vkAudios) {
        helper.addLog(TAG, "onVKShuffleAllClickListener");
        if (vkAudios == null || vkAudios.size() <= 0)
            return;

        Collections.shuffle(vkAudios);
        int i = 0;
        for (VKAudio vkAudio: vkAudios)
            vkAudio.setLine(i++);
    }

    @Override
    public void onVKCacheAllClickListener(List<VKAudio> vkAudios) {
        helper.addLog(TAG, "onVKCacheAllClickListener");
        if (vkAudios == null || vkAudios.size() <= 0)
            return;

        // The "is_amk" preference, false by default, decides between the cache dialog and opening
        // DisableAdsActivity.
        if (pref.getBoolean("is_amk", false))
            showCacheAllDialog(vkAudios);
        else {
            startActivity(new Intent(PlayerActivity.this, DisableAdsActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.fade_out);
        }
    }

    @Override
    public void onVKDownloadAllClickListener(List<VKAudio> vkAudios) {
        helper.addLog(TAG, "onVKDownloadAllClickListener");
        if (vkAudios == null || vkAudios.size() <= 0)
            return;

        if (pref.getBoolean("is_amk", false))
            showDownloadAllDialog(vkAudios);
        else {
            startActivity(new Intent(PlayerActivity.this, DisableAdsActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.fade_out);
        }
    }

    private void showCacheAllDialog(List<VKAudio> vkAudios) {
        // Without a network only a toast is shown and the dialog never opens.
        if (helper.isNetworkReady()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.txt_cache_all)
                    .titleColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .content(R.string.msj_cache_all)
                    .contentColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .positiveText(R.string.txt_cache_all)
                    .positiveColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                    .negativeText(getResources().getString(R.string.txt_cancel))
                    .negativeColorRes(!Helper.getInstance(this).isThemeDark() ? R.color.colorBlue : R.color.colorLightBlue)
                    .backgroundColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                    .onPositive((dialog, action) -> {
                        // For each track, a row is added only if no row with the same id, owner id
                        // and cache action exists and the track is not already in the SQLite
                        // store. For example, 5 tracks with 2 already queued and 1 already stored
                        // add 2 rows and raise the counter by 2.
                        for (VKAudio audio : vkAudios) {
                            boolean isVKAudioCached = SQLite.getInstance(this).checkItemExists(audio);
                            // setAction changes the objects in the passed list itself, and the
                            // query below uses that action as part of the lookup key.
                            audio.setAction(getResources().getString(R.string.txt_cache));

                            if(dbContext.dbActions().getId(audio.getId(), audio.getOwnerId(), audio.getAction()) == null
                                    && !isVKAudioCached) {
                                dbContext.dbActions().addDownloadAudio(audio);

                                // Each new row raises the counter by one. apply updates the
                                // in-memory preferences at once, so the next getInt in the loop
                                // sees the previous increment.
                                int count = pref.getInt("total_caching_count", 0);
                                pref.edit().putInt("total_caching_count", count + 1).apply();
                            }
                        }

                        // This counts every cache row, not just the ones added now, so the service
                        // is also started when every track had already been queued earlier.
                        if(dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_cache)).size() > 0)
                            helper.checkPermissionsForStartDownService(this,
                                    true, null);
                    })
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .show();
        } else
            Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
    }
    private void showDownloadAllDialog(List<VKAudio> vkAudios) {
        if (helper.isNetworkReady()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.txt_download_all)
                    .titleColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .content(R.string.msj_download_all)
                    .contentColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                    .positiveText(R.string.txt_download_all)
                    .positiveColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                    .negativeText(getResources().getString(R.string.txt_cancel))
                    .negativeColorRes(!Helper.getInstance(this).isThemeDark() ? R.color.colorBlue : R.color.colorLightBlue)
                    .backgroundColorRes(Helper.getInstance(this).isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                    .onPositive((dialog, action) -> {
                        // Same flow as the cache dialog, but with the download action, no SQLite
                        // existence check, the downloading counter, and false passed when starting
                        // the service.
                        for(VKAudio audio : vkAudios) {
                            audio.setAction(getResources().getString(R.string.txt_download));

                            if(dbContext.dbActions().getId(audio.getId(), audio.getOwnerId(), audio.getAction()) == null) {
                                dbContext.dbActions().addDownloadAudio(audio);

                                int count = pref.getInt("total_downloading_count", 0);
                                pref.edit().putInt("total_downloading_count", count + 1).apply();
                            }
                        }

                        // As with caching, any existing download rows are enough for the service
                        // to start, even if this pass added none.
                        if(dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_download)).size() > 0)
                            helper.checkPermissionsForStartDownService(this,
                                    false, null);
                    })
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .show();
        } else
            Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the local playlist holder from the given list and then compares ids. If the holder
     * reports id 7 as playing, choosing 7 pauses it. If 7 is only the last played track, choosing
     * it resumes it. Choosing 9 starts 9.
     */
    private void startLocalAudioService(LocalAudio localAudio, List<LocalAudio> localAudios) {
        runOnUiThread(() -> {
            helper.addLog(TAG, "startLocalAudioService");
            // A null audio returns after the log line, so neither the holder nor the service is
            // touched.
            if (localAudio == null)
                return;

            LocalPlaylistHolder localPlaylistHolder = LocalPlaylistHolder.newInstance(localAudios);
            LocalAudio itemPlaying = localPlaylistHolder.getItemPlaying();
            LocalAudio lastPlaying = localPlaylistHolder.getLastPlaying();

            if (itemPlaying != null && itemPlaying.getId() == localAudio.getId()) {
                Log.e(TAG, "Local item paused");
                LocalAudioService.getInstance().pauseAudioService(this);
            } else {
                if (lastPlaying != null && lastPlaying.getId() == localAudio.getId()) {
                    Log.e(TAG, "Local item resume");
                    LocalAudioService.getInstance().resumeAudioService(this);
                } else {
                    Log.e(TAG, "Local item start");
                    LocalAudioService.getInstance().startAudioService(this, localAudio);
                }
            }
        });
    }

    private void startVKAudioService(VKAudio vkAudio, List<VKAudio> vkAudios) {
        runOnUiThread(() -> {
            helper.addLog(TAG, "startVKAudioService");
            if (vkAudio == null)
                return;

            // The local holder's playing item is replaced with a fresh empty LocalAudio before any
            // VK playback decision.
            LocalPlaylistHolder.getInstance().setItemPlaying(new LocalAudio());

            // The VK holder is rebuilt before the network check, so it reflects the new list even
            // when playback is refused.
            vkPlaylistHolder = VKPlaylistHolder.newInstance(vkAudios);
            // A null from isAudioCached means no cached copy; playback is refused only when the
            // track is neither cached nor reachable online, so a cached track still plays offline.
            if (helper.isAudioCached(vkAudio) == null && !helper.isNetworkReady()) {
                Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            playItem(vkAudio);
        });
    }

    /**
     * Copies the tapped item's section into the holder, then compares. A match needs equal id,
     * title and artist and an equal line, so the same track at another line counts as a different
     * item and starts anew.
     */
    private void playItem(VKAudio vkAudio) {
        vkPlaylistHolder.setSection(vkAudio.getSection());

        VKAudio itemPlaying = vkPlaylistHolder.getItemPlaying();
        VKAudio lastPlaying = vkPlaylistHolder.getLastPlaying();
        try {
            if (itemPlaying != null && itemPlaying.getId().equals(vkAudio.getId()) &&
                    itemPlaying.getTitle().equals(vkAudio.getTitle()) &&
                    itemPlaying.getArtist().equals(vkAudio.getArtist()) &&
                    itemPlaying.getLine() == vkAudio.getLine()) {
                Log.e(TAG, "item paused");
                VKAudioService.getInstance().pauseAudioService(this);
            } else {
                if (lastPlaying != null && lastPlaying.getId().equals(vkAudio.getId()) &&
                        lastPlaying.getTitle().equals(vkAudio.getTitle()) &&
                        lastPlaying.getArtist().equals(vkAudio.getArtist()) &&
                        lastPlaying.getLine() == vkAudio.getLine()) {
                    Log.e(TAG, "item resume");
                    VKAudioService.getInstance().resumeAudioService(this);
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
     * Matches on title, artist and line only, without the id, and checks for nulls instead of
     * relying on a catch; the list argument is not read.
     */
    private void playCacheItem(VKAudio vkAudio, List<VKAudio> vkAudios) {
        VKAudio itemPlaying = vkPlaylistHolder.getItemPlaying();
        VKAudio lastPlaying = vkPlaylistHolder.getLastPlaying();
        if (itemPlaying != null && itemPlaying.getTitle() != null && itemPlaying.getTitle().equals(vkAudio.getTitle()) &&
                itemPlaying.getArtist() != null && itemPlaying.getArtist().equals(vkAudio.getArtist()) &&
                itemPlaying.getLine() == vkAudio.getLine()) {
            Log.e(TAG, "Storage item paused: New " + vkAudio.getLine() + ", Last: " + itemPlaying.getLine());
            VKAudioService.getInstance().pauseAudioService(this);
        } else {
            if (lastPlaying != null && lastPlaying.getTitle() != null && lastPlaying.getTitle().equals(vkAudio.getTitle()) &&
                    lastPlaying.getArtist() != null && lastPlaying.getArtist().equals(vkAudio.getArtist()) &&
                    lastPlaying.getLine() == vkAudio.getLine()) {
                Log.e(TAG, "Storage item resume");
                VKAudioService.getInstance().resumeAudioService(this);
            } else {
                Log.e(TAG, "Storage item start");
                // Logs the cache name and uri used to locate the stored copy before starting it.
                Log.e(TAG, "Storage item cache name: " + vkAudio.getCacheName() + ", uri: " + vkAudio.getUri());
                startAudioService(vkAudio);
            }
        }
    }

    /**
     * The one place that asks VKAudioService to start a track; both playItem and playCacheItem end
     * here for a fresh start.
     */
    private void startAudioService(VKAudio vkAudio) {
        VKAudioService.getInstance().startAudioService(this, vkAudio);
    }
}
