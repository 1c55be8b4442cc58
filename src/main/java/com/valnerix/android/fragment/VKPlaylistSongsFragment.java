/*
 * Shows the songs of one playlist passed in through the fragment arguments under "vk_playlist",
 * with a collapsing header, a blurred cover, play-all, download-all and cache-all actions. Each
 * time the fragment is unhidden it reads the playlist, starts the cover task and calls
 * getPlaylistSongs, which either reads the local SQLite cache at once or asks ApiUtil for the
 * songs. Online results come back as EventBus Data events tagged with this fragment's TAG, which
 * onEvent hands to setData to parse and then setAudios to render. The bulk actions queue songs in
 * the Room database and start the download service through Helper. onOffsetChanged swaps toolbars
 * and fades the action buttons as the header collapses.
 */
package com.valnerix.android.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.DisableAdsActivity;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.model.VKPlayList;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.FastScroller;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.hanks.htextview.fade.FadeTextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

public class VKPlaylistSongsFragment extends Fragment implements
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    /**
     * Owner id, playlist id and access hash are copied from vkPlayList in onHiddenChanged and sent
     * together to ApiUtil.getPlaylistSongs to identify the playlist.
     */
    private String accessHash;
    private long ownerID, playlistID;
    private VKPlayList vkPlayList;
    private Toolbar toolbar, toolbarBack;
    private View shadow;
    private ImageView vkPlaylistCover, vkPlaylistCoverMid, goBack, goBack2;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshView;
    /**
     * isVisible is true while the header action buttons are shown, so onOffsetChanged animates
     * them only on a change of state; isVisibleAllCacheSongs is true while the cache-all button
     * has been revealed by a first tap on download-all.
     */
    private boolean isVisible = true, isVisibleAllCacheSongs = false;
    private RecyclerView recyclerView;
    private AppBarLayout appBarLayout;
    private FrameLayout collapsingInside;
    private FadeTextView emptyText;
    /**
     * Replaced as a whole by each load, from SQLite or from setData; stays null until the first
     * load finishes, which the click handlers check before using it.
     */
    private List<VKAudio> vkAudioList;
    private VKAudioAdapter vkAudioAdapter;
    private VKAudioListener listener;
    private Helper helper;
    private LinearLayout playAllPlaylistSongs, downloadAllPlaylistSongs,
            cacheAllPlaylistSongs, secSync, sectionAction;
    private TextView playlistTitle;
    private final String TAG = VKPlaylistSongsFragment.class.getSimpleName();
    private SharedPreferences pref;
    private String playlistName, playlistCoverUrl;
    /**
     * Room database used for the download and cache queue; it stays null if the fragment had no
     * activity when the views were built.
     */
    private DBContext dbContext;
    private FastScroller fastScroller;
    private TextView btnRelogin, btnSyncCookie;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Helper must be set before inflating because the layout, colors and default cover all
        // depend on the dark theme setting.
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(helper.isThemeDark() ?
                R.layout.lay_frag_vk_playlist_songs_dark : R.layout.lay_frag_vk_playlist_songs_light, container, false);
        initComponents(view);
        setOnClickListeners(goBack, goBack2, playAllPlaylistSongs, downloadAllPlaylistSongs,
                cacheAllPlaylistSongs, btnSyncCookie, btnRelogin);
        // Touches on these views call onTouch, which hides the cache-all button again, so the
        // reveal from download-all lasts only until the user touches elsewhere.
        setOnTouchListeners(view, recyclerView, goBack, goBack2, playAllPlaylistSongs);
        return view;
    }

    private void setOnTouchListeners(View... views) {
        for (View view : views) {
            view.setOnTouchListener(this);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (getActivity() != null) {
            // Main-thread queries are allowed because the click handlers query and insert queue
            // rows directly on the UI thread; the destructive migration fallback drops and
            // recreates the tables when the schema version changes without a migration.
            dbContext = Room.databaseBuilder(getActivity(), DBContext.class,
                    "frogo_player").fallbackToDestructiveMigration()
                    .allowMainThreadQueries().build();
        }
        shadow = view.findViewById(R.id.shadow);
        playAllPlaylistSongs = view.findViewById(R.id.play_all_vk_playlist_songs);
        downloadAllPlaylistSongs = view.findViewById(R.id.download_all_vk_playlist_songs);
        cacheAllPlaylistSongs = view.findViewById(R.id.cache_all_vk_playlist_songs);
        playlistTitle = view.findViewById(R.id.playlist_title);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_login);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);
        goBack = view.findViewById(R.id.ic_vk_playlist_back);
        goBack2 = view.findViewById(R.id.ic_vk_playlist_back2);
        collapsingInside = view.findViewById(R.id.collapsing_inside);
        emptyText = view.findViewById(R.id.empty_text);
        sectionAction = view.findViewById(R.id.section_action);
        // Enabling CHANGING transitions animates the section's layout when the cache-all button
        // inside it appears or disappears.
        sectionAction.getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        vkPlaylistCover = view.findViewById(R.id.vk_playlist_cover);
        vkPlaylistCoverMid = view.findViewById(R.id.vk_playlist_cover_mid);
        progress = view.findViewById(R.id.progress);
        refreshView = view.findViewById(R.id.refresh);
        toolbarBack = view.findViewById(R.id.toolbar_back);
        toolbar = view.findViewById(R.id.toolbar);
        if (helper.isThemeDark()) {
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller follows the "fast_scroll" preference, default on; it is read again in
        // onHiddenChanged so a change made while hidden takes effect when shown.
        fastScroller.setVisibility(pref
                .getBoolean("fast_scroll", true) ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        // Nothing is loaded while hidden or before the fragment is attached; the arguments are
        // read again each time so a playlist replaced in the arguments is picked up.
        if (!hidden && getArguments() != null && getActivity() != null) {
            vkPlayList = getArguments().getParcelable("vk_playlist");
            if (vkPlayList != null) {
                ownerID = vkPlayList.getOwnerID();
                playlistID = vkPlayList.getId();
                accessHash = vkPlayList.getAccessHash();
                playlistCoverUrl = vkPlayList.getCover();
                playlistName = vkPlayList.getTitle();
                playlistTitle.setText(playlistName);
                new setBlurredPlaylistArt(playlistCoverUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                emptyText.setVisibility(View.GONE);
                // Passing true clears the light status bar flags, matching the expanded header
                // with its dark cover behind the status bar.
                setActionBarTextColor(true);
                getPlaylistSongs(true);
            }
        }
        if (!hidden && fastScroller != null)
            fastScroller.setVisibility(pref
                    .getBoolean("fast_scroll", true) ?
                    View.VISIBLE : View.GONE);
    }

    /**
     * Chooses the source by preference and network: with "only_cache" set, or with no network, the
     * list is read synchronously from SQLite and rendered at once; otherwise the API request runs
     * and the songs arrive later through onEvent. If vkPlayList is null nothing is loaded and the
     * progress bar stays visible.
     */
    private void getPlaylistSongs(boolean showProgress) {
        // showProgress hides the list, sync section and empty text and shows the spinner until
        // setAudios or the failure callback replaces them.
        if (showProgress) {
            recyclerView.setVisibility(View.INVISIBLE);
            secSync.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        boolean isOnlyCache = pref.getBoolean("only_cache", false);
        if (vkPlayList != null) {
            if (isOnlyCache) {
                vkAudioList = SQLite.getInstance(getActivity()).getCachePlaylistItemList(vkPlayList);
                setAudios();
            } else if (!helper.isNetworkReady()) {
                vkAudioList = SQLite.getInstance(getActivity()).getCachePlaylistItemList(vkPlayList);
                setAudios();
            } else {
                // TAG is passed so the result can be addressed back to this fragment; "default" is
                // used when no user id is stored.
                ApiUtil.getInstance(getActivity()).getPlaylistSongs(pref.getString("user_id", "default"),
                        ownerID, playlistID, accessHash, TAG, new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                // A false result shows the sync section with relogin and cookie
                                // buttons instead of the list; on true nothing happens here
                                // because the songs come through the "getPlaylistSongs" event.
                                if (!(boolean) o) {
                                    secSync.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    progress.setVisibility(View.INVISIBLE);
                                    emptyText.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // repeated onStart from failing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread so the handlers can touch views; only events whose tag array
     * contains this fragment's TAG and which carry an action are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (String oneTag : data.getTag()) {
                if (oneTag.equals(TAG) && data.getAction() != null) {
                    switch (data.getAction()) {
                        case "getPlaylistSongs":
                            setData(data.getData());
                            break;
                        case "updateList":
                        case "loginVK":
                            // A list update or a new login reloads only when the fragment is on
                            // screen; a hidden fragment reloads on its next onHiddenChanged
                            // instead.
                            if (!isHidden()) getPlaylistSongs(true);
                            break;
                    }

                }
            }
        }
    }

    /**
     * true restores the default system bar flags, giving light icons; false asks for dark status
     * and navigation bar icons, only on API 23 and above, and does nothing on older versions.
     */
    public void setActionBarTextColor(boolean isBright) {
        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (isBright) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }
    }

    /**
     * Each row is a JSON array read by position: 0 and 1 are joined into the file name and id
     * fields, 4 and 3 are HTML-unescaped text, 12 sets the first flag, 13 is split on "/" and 14
     * on ",". Any row that throws, for example when field 13 has fewer than six "/"-separated
     * parts, is dropped.
     */
    private void setData(JSONArray jsonArray) {
        vkAudioList = new ArrayList<>();
        // shifts positions back by one for every row that failed to parse
        int offset = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONArray row = jsonArray.getJSONArray(i);
                String VKFrogoDashboard = row.getString(12);
                // The flag is true for every value except the exact string "[]".
                boolean isVKFrogoDashboard = !(VKFrogoDashboard != null && VKFrogoDashboard.equals("[]"));
                // Positions stay contiguous over the kept rows: with rows 0, 1 and 2 where row 1
                // fails, row 0 gets 0 + 0 = 0 and row 2 gets -1 + 2 = 1.
                VKAudio vkAudio = new VKAudio(isVKFrogoDashboard, "download", "/p",
                        row.getString(1) + "_" + row.getString(0) + ".frogo",
                        row.getString(0), row.getString(1),
                        Parser.unescapeEntities(row.getString(4), true),
                        Parser.unescapeEntities(row.getString(3), true),
                        row.getString(5),
                        row.getString(14).split(",").length == 2 ?
                                row.getString(14).split(",")[1] : "null",
                        row.getString(1) + "_" + row.getString(0) + "_" +
                                row.getString(13).split("/")[2] + "_" +
                                row.getString(13).split("/")[5],
                        "",
                        row.getString(13).split("/")[3], offset + i, Constant.SECTION_PLAYLIST_SONGS);
                // Each song keeps its playlist as text with single quotes turned into double
                // quotes; this throws if vkPlayList is null, which drops the row like a parse
                // error.
                vkAudio.setPlayList(vkPlayList.toString().replace("'", "\""));
                vkAudioList.add(vkAudio);
            } catch (Exception ignored) {
                offset--;
            }
        }
        setAudios();
    }

    /**
     * Builds a new adapter for every load rather than updating the old one, so positions and data
     * always match the current vkAudioList, then shows the list and hides the spinner and sync
     * section.
     */
    private void setAudios() {
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(getActivity(),
                vkAudioList, listener, TAG, true, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(),
                    R.anim.layout_fall_down));
        registerForContextMenu(recyclerView);
    }

    /**
     * An empty list collapses the header and animates the empty message; a null or non-empty list
     * hides the message and expands the header.
     */
    private void setEmptyText() {
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
            appBarLayout.setExpanded(false, true);
        } else {
            emptyText.setVisibility(View.GONE);
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        cacheAllPlaylistSongs.setVisibility(View.GONE);
        isVisibleAllCacheSongs = false;
        return false;
    }

    /**
     * Builds the two cover images: the constructor, on the calling thread, blurs the theme's
     * default playlist icon as the first drawable, and doInBackground downloads the cover URL,
     * decodes it and adds a blurred copy as the second drawable. Any failure in either step is
     * printed and leaves the list shorter.
     */
    private class setBlurredPlaylistArt extends AsyncTask<Bitmap, Void, List<Drawable>> {
        private Bitmap bitmap;
        List<Drawable> drawableList = new ArrayList<>();
        private final String url;

        public setBlurredPlaylistArt(String url) {
            this.url = url;
            try {
                Bitmap defaultArt = helper.getBitmapFromVectorDrawable(helper.isThemeDark() ?
                        R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light);
                if (defaultArt != null)
                    drawableList.add(helper.convertBitmapToBlurredDrawable(defaultArt, getActivity(), 6));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<Drawable> doInBackground(Bitmap... params) {
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                // A failed download or decode leaves only the default drawable in the list, so
                // onPostExecute falls back to it.
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity(), 6));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawables) {
            // The background cover uses the blurred download when present and the blurred default
            // otherwise, with the default as placeholder; the middle cover gets the unblurred
            // bitmap, which is null if the download failed, with the vector icon as placeholder.
            // Nothing is loaded if even the default could not be built or the fragment is
            // detached.
            if (getActivity() != null && drawables.size() > 0) {
                Glide.with(getActivity()).load(drawables.size() > 1 ? drawables.get(1) : drawables.get(0))
                        .centerInside().skipMemoryCache(true)
                        .placeholder(drawables.get(0)).into(vkPlaylistCover);
                Glide.with(getActivity()).load(this.bitmap)
                        .centerInside().skipMemoryCache(true)
                        .placeholder(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light)
                        .into(vkPlaylistCoverMid);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VKAudioListener because the adapter reports song
        // actions to it; attaching to any other host fails at once.
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VKAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the old activity; adapters built
        // after this get a null listener.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The relogin button starts the login flow; a later "loginVK" event reloads the list.
            case R.id.btn_login:
                helper.loginVK(getActivity());
                break;
            case R.id.btn_sync_cookie:
                // Shows the spinner while the cookie is refreshed, then reloads with the spinner
                // kept on.
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                helper.refreshCookie(getActivity(), "https://login.vk.com", s -> {
                    getPlaylistSongs(true);
                });
                break;
            case R.id.ic_vk_playlist_back:
            case R.id.ic_vk_playlist_back2:
                // Navigation is handled by MainActivity through an event addressed to its class
                // name.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "goBack"));
                break;
            case R.id.play_all_vk_playlist_songs:
                // Posts the whole list with its first song as the one to start from; an empty or
                // unloaded list posts nothing.
                if (vkAudioList != null && vkAudioList.size() >= 1)
                    EventBus.getDefault().post(new Data(
                            new String[]{MainActivity.class.getSimpleName()},
                            "playAllVKAudios", vkAudioList, vkAudioList.get(0)));
                break;
            case R.id.download_all_vk_playlist_songs:
                // Download-all is a two-step button: the first tap only reveals the cache-all
                // option, the second tap hides it again and queues every song for download.
                if (!isVisibleAllCacheSongs) {
                    cacheAllPlaylistSongs.setVisibility(View.VISIBLE);
                    isVisibleAllCacheSongs = true;
                } else {
                    cacheAllPlaylistSongs.setVisibility(View.GONE);
                    isVisibleAllCacheSongs = false;
                    // Queueing runs only when the "is_amk" preference is true or the activity is
                    // null; otherwise the DisableAdsActivity screen is opened instead.
                    if (pref.getBoolean("is_amk", false) ||
                            getActivity() == null) {
                        if (helper.isNetworkReady()) {
                            // Nothing is queued while the list has not loaded.
                            if (vkAudioList != null) for (VKAudio item : vkAudioList) {
                                // A song is queued only when SQLite has no copy of it and the
                                // queue has no row with the same id, owner id and action; each
                                // song queued adds one to "total_downloading_count". Tapping twice
                                // therefore does not queue a song twice.
                                boolean isDownloaded = SQLite.getInstance(getActivity()).checkItemExists(item);
                                // The action string is set before the lookup because the queue row
                                // is matched on id, owner id and action together, so a pending
                                // cache entry does not block a download entry.
                                item.setAction(getResources().getString(R.string.txt_download));
                                if (dbContext.dbActions().getId(item.getId(), item.getOwnerId(),
                                        item.getAction()) == null && !isDownloaded) {
                                    dbContext.dbActions().addDownloadAudio(item);
                                    int count = pref.getInt("total_downloading_count", 0);
                                    pref.edit().putInt("total_downloading_count", count + 1).apply();
                                }
                            }
                            // The service is started whenever any download rows are pending,
                            // including rows queued earlier, and false selects download rather
                            // than cache mode.
                            if (dbContext.dbActions()
                                    .getTotalAudioListByAction(getResources().getString(R.string.txt_download)).size() > 0)
                                helper.checkPermissionsForStartDownService(getActivity(), false, null);
                        } else {
                            Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                        getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                    }
                }
                break;
            case R.id.cache_all_vk_playlist_songs:
                // Cache-all hides itself first, then follows the same rules as download-all but
                // with the cache action, the "total_caching_count" counter and true passed to
                // start the service in cache mode.
                cacheAllPlaylistSongs.setVisibility(View.GONE);
                isVisibleAllCacheSongs = false;
                if (pref.getBoolean("is_amk", false) ||
                        getActivity() == null) {
                    if (helper.isNetworkReady()) {
                        if (vkAudioList != null) for (VKAudio item : vkAudioList) {
                            boolean isCached = SQLite.getInstance(getActivity()).checkItemExists(item);
                            item.setAction(getResources().getString(R.string.txt_cache));
                            if (dbContext.dbActions().getId(item.getId(), item.getOwnerId(),
                                    item.getAction()) == null && !isCached) {
                                dbContext.dbActions().addDownloadAudio(item);
                                int n = pref.getInt("total_caching_count", 0);
                                pref.edit().putInt("total_caching_count", n + 1).apply();
                            }
                        }
                        if (dbContext.dbActions()
                                .getTotalAudioListByAction(getResources().getString(R.string.txt_cache)).size() > 0)
                            helper.checkPermissionsForStartDownService(getActivity(), true, null);
                    } else {
                        Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                    getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once because getPlaylistSongs shows its own progress bar
        // during the reload.
        refreshView.setRefreshing(false);
        getPlaylistSongs(true);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        final float progress = 1 + (float) offset
                / appBarLayout.getTotalScrollRange();
        float alpha = (float) Math.abs(offset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(progress);
        shadow.setAlpha(alpha);
        // The buttons and toolbars switch only when full collapse is reached or left, and
        // isVisible keeps each switch from repeating on every scroll step.
        if (progress == 0 && isVisible) {
            // Dark status bar icons are requested only in the light theme, where the collapsed
            // toolbar is light.
            if (!helper.isThemeDark())
                setActionBarTextColor(false);
            Animation scaleOut = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(scaleOut);
            sectionAction.getChildAt(1).startAnimation(scaleOut);
            // The section is made transparent 100 ms later so the scale animation on its first two
            // children can run before it disappears.
            new Handler().postDelayed(() -> sectionAction.setAlpha(0), 100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (progress != 0 && !isVisible) {
            // Leaving full collapse restores light icons, fades the section back in and swaps the
            // back toolbar in place of the collapsed toolbar.
            setActionBarTextColor(true);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1);
            sectionAction.getChildAt(0).startAnimation(animation);
            sectionAction.getChildAt(1).startAnimation(animation);
            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }
}
