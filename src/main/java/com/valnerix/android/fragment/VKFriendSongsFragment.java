/*
 * Shows one friend's audio list under a collapsing header with a blurred cover, and queues bulk
 * play, download or cache of that list. Each time the fragment is shown, it reads the friend from
 * its arguments and starts getUserSongs. That method either reads the local SQLite cache directly
 * or asks ApiUtil for the list. ApiUtil answers through an EventBus Data event tagged with TAG,
 * which onEvent passes to setData. Both paths end in setAudios, which rebuilds the adapter. Bulk
 * actions write rows to the Room database and bump preference counters before the download service
 * is started; the app bar offset drives which header and toolbar are visible.
 */
package com.valnerix.android.fragment;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.valnerix.android.model.VKUser;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.FastScroller;
import com.google.android.material.appbar.AppBarLayout;
import com.hanks.htextview.fade.FadeTextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

/**
 * The fragment is its own listener for app bar offsets, clicks, swipe refresh and touches, so each
 * callback below must check which view or state triggered it.
 */
public class VKFriendSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    /**
     * Used both as the log tag and as the EventBus tag that ApiUtil and onEvent match on.
     */
    private final String TAG = VKFriendSongsFragment.class.getSimpleName();
    private Helper helper;
    private DBContext dbContext;
    private SharedPreferences pref;
    private VKAudioListener listener;
    private VKUser vkUser;
    private TextView friendTitle;
    private View shadow;
    private ImageView goBack, goBack2;
    private LinearLayout playAllFriendSongs, downloadAllFriendSongs, cacheAllFriendSongs;
    private FrameLayout collapsingInside;
    private AppBarLayout appBarLayout;
    private ImageView vkFriendCover, vkFriendCoverMid;
    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    private ProgressBar progress;
    private VKAudioAdapter vkAudioAdapter;
    /**
     * isVisible tracks whether the expanded header is showing, so the collapse and expand
     * animations in onOffsetChanged run once per crossing. isVisibleAllCacheSongs tracks whether
     * the cache button is revealed.
     */
    private boolean isVisible = true, isVisibleAllCacheSongs = false;
    private FadeTextView emptyText;
    /**
     * Null until the first load finishes; the click handlers and setEmptyText check for null
     * before using it.
     */
    private List<VKAudio> vkAudioList;
    private LinearLayout sectionAction, secSync;
    private Toolbar toolbarBack, toolbar;
    private String friendCoverUrl, friendName;
    private FastScroller fastScroller;
    /**
     * Copied from vkUser in onHiddenChanged and sent to the API as the owner whose songs are
     * requested.
     */
    private long ownerID;
    private TextView btnRelogin, btnSyncCookie;

    public VKFriendSongsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        int vkFriendsId = R.layout.lay_frag_vk_friend_songs_light;
        if (helper.isThemeDark()) {
            vkFriendsId = R.layout.lay_frag_vk_friend_songs_dark;
        }
        View view = inflater.inflate(vkFriendsId, container, false);
        initComponents(view);

        setOnClickListeners(goBack, goBack2, playAllFriendSongs, downloadAllFriendSongs, cacheAllFriendSongs, btnSyncCookie, btnRelogin);
        // The cache button is left out of this list, so touching any listed view hides it through
        // onTouch before the tap's click runs.
        setOnTouchListeners(view, recyclerView, goBack, goBack2, playAllFriendSongs);

        return view;
    }

    private void setOnTouchListeners(View... views) {
        for (View view : views) view.setOnTouchListener(this);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) view.setOnClickListener(this);
    }

    private void initComponents(View view) {
        // Without an activity every field stays null, so later callbacks that touch these views
        // depend on this having run.
        if (getActivity() == null) return;

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // allowMainThreadQueries is needed because onClick reads and writes this database on the
        // UI thread. fallbackToDestructiveMigration drops the stored data when the schema changes
        // and no migration exists.
        dbContext = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
        shadow = view.findViewById(R.id.shadow);
        playAllFriendSongs = view.findViewById(R.id.play_all_vk_friend_songs);
        downloadAllFriendSongs = view.findViewById(R.id.download_all_vk_friend_songs);
        cacheAllFriendSongs = view.findViewById(R.id.cache_all_vk_friend_songs);
        friendTitle = view.findViewById(R.id.friend_title);
        sectionAction = view.findViewById(R.id.section_action);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_login);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);
        // Animates the action row when its children change size or visibility, such as when the
        // cache button is shown or hidden.
        sectionAction.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        emptyText = view.findViewById(R.id.empty_text);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        collapsingInside = view.findViewById(R.id.collapsing_inside);
        goBack = view.findViewById(R.id.ic_vk_friend_back);
        goBack2 = view.findViewById(R.id.ic_vk_friend_back2);
        vkFriendCover = view.findViewById(R.id.vk_friend_cover);
        vkFriendCoverMid = view.findViewById(R.id.vk_friend_cover_mid);
        progress = view.findViewById(R.id.progress);
        toolbarBack = view.findViewById(R.id.toolbar_back);
        toolbar = view.findViewById(R.id.toolbar);
        refreshView = view.findViewById(R.id.refresh);
        if (helper.isThemeDark())
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        refreshView.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The same preference is read again each time the fragment is shown, so a changed setting
        // takes effect without recreating the view.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * true clears every system UI flag. false sets the light status bar and light navigation bar
     * flags, so the system draws dark icons; on API levels below 23 false does nothing.
     */
    public void setActionBarTextColor(boolean isNormal) {
        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (isNormal) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Loading happens here rather than in onCreateView, so each show of the fragment re-reads
        // the friend and reloads the list.
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        if (!hidden && getArguments() != null && getActivity() != null) {
            // A missing "vk_user" parcel leaves the previous list and header untouched.
            vkUser = getArguments().getParcelable("vk_user");

            if (vkUser != null) {
                ownerID = vkUser.getId();

                friendCoverUrl = vkUser.getCover();
                friendName = vkUser.getTitle();
                friendTitle.setText(friendName);

                // The empty Bitmap array is only there to satisfy the varargs signature;
                // doInBackground ignores it.
                new setBlurredFriendArt(friendCoverUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[0]);

                emptyText.setVisibility(View.GONE);
                // Resets the system bar icons to normal, because the previous view may have left
                // the light flags on.
                setActionBarTextColor(true);

                getUserSongs(true);
            }
        }

        if (!hidden && fastScroller != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("StaticFieldLeak")
    private class setBlurredFriendArt extends AsyncTask<Bitmap, Void, List<Drawable>> {

        private final String url;
        private Bitmap bitmap;
        List<Drawable> drawableList = new ArrayList<>();

        /**
         * Runs on the caller's thread, so the default art is already in the list before the
         * background download starts.
         */
        public setBlurredFriendArt(String pic) {
            this.url = pic;

            try {
                final Bitmap defaultArt = helper.getBitmapFromVectorDrawable(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light);
                if (defaultArt != null)
                    drawableList.add(helper.convertBitmapToBlurredDrawable(defaultArt, getActivity(), 6));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<Drawable> doInBackground(Bitmap... bitmaps) {

            try {
                // If the URL fails to open or decode, the exception is printed and the list keeps
                // only the default art, so onPostExecute still has something to show.
                InputStream stream = new URL(url).openConnection().getInputStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();

                // Uses the same blur radius of 6 as the default art, so the placeholder and the
                // final image look alike.
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity(), 6));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return drawableList;
        }

        @Override
        protected void onPostExecute(final List<Drawable> drawables) {
            // Skipped when the fragment has lost its activity, or when even the default art could
            // not be built.
            if (getActivity() != null && drawables.size() > 0) {
                Glide.with(getActivity())
                        .load(drawables.size() > 1 ? drawables.get(1) : drawables.get(0))
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(drawables.get(0))
                        .into(vkFriendCover);

                Glide.with(getActivity())
                        .load(bitmap)
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(helper.isThemeDark() ? R.drawable.ic_def_artist_dark : R.drawable.ic_def_artist_light)
                        .into(vkFriendCoverMid);
            }
        }
    }

    /**
     * show chooses whether the list is hidden and the spinner shown while loading; every caller in
     * this class passes true.
     */
    private void getUserSongs(boolean show) {
        if (show) {
            recyclerView.setVisibility(View.INVISIBLE);
            secSync.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        final boolean isOnlyCache = pref.getBoolean("only_cache", false);

        if (vkUser != null) {
            // Offline mode and a missing network both read the friend's saved songs from SQLite
            // and render them at once.
            if (isOnlyCache) {
                vkAudioList = SQLite.getInstance(getActivity()).getCacheFriendItemList(vkUser);
                setAudios();
            } else if (!helper.isNetworkReady()) {
                vkAudioList = SQLite.getInstance(getActivity()).getCacheFriendItemList(vkUser);
                setAudios();
            } else {
                // The fetched list does not come back in this callback. It arrives as a Data event
                // tagged with TAG and the action "getUserSongs", which onEvent hands to setData.
                // The callback only handles failure, by showing the sync section with its login
                // and cookie buttons.
                ApiUtil.getInstance(getActivity()).getUserSongs(pref.getString("user_id", "default"), String.valueOf(ownerID), TAG, result -> {
                    if (!(boolean) result) {
                        secSync.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Events posted while the fragment is stopped, including a late song-list reply, are not
        // received.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data event) {
        if (event.getTag() != null) {
            for (String tag : event.getTag()) {
                // Each tag in the event is compared, so an event addressed to several receivers is
                // handled here when one of its tags equals TAG.
                if (tag.equals(TAG) && event.getAction() != null) {
                    switch (event.getAction()) {
                        case "getUserSongs":
                            setData(event.getData());
                            break;
                        case "loginVK":
                        case "updateList":
                            // Reloads only while the fragment is shown; a hidden fragment reloads
                            // the next time onHiddenChanged shows it.
                            if (!isHidden())
                                getUserSongs(true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns each inner array into a VKAudio. The id is at index 0, the owner at 1, the title and
     * artist at 3 and 4, and the duration at 5. Parts of indices 13 and 14 form the remaining
     * fields.
     */
    private void setData(JSONArray json) {
        vkAudioList = new ArrayList<>();
        // Each entry is a raw VK audio array; malformed entries are skipped without leaving a gap in positions
        int offset = 0;
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONArray arr = json.getJSONArray(i);
                // The item is flagged blocked unless element 12 is exactly the string "[]".
                boolean isBlocked = arr.getString(12) == null || !arr.getString(12).equals("[]");
                // Index 14 split by commas must give exactly two parts to supply a value;
                // otherwise the literal string "null" is stored. Index 13 is split by "/", and any
                // missing part throws, so the whole entry is skipped.
                VKAudio vkAudio = new VKAudio(isBlocked, "download", "/o",
                        arr.getString(1) + "_" + arr.getString(0) + ".frogo",
                        arr.getString(0),
                        arr.getString(1),
                        Parser.unescapeEntities(arr.getString(4), true),
                        Parser.unescapeEntities(arr.getString(3), true),
                        arr.getString(5),
                        (arr.getString(14).split(",").length == 2) ? arr.getString(14).split(",")[1] : "null",
                        arr.getString(1) + "_" + arr.getString(0) + "_" + arr.getString(13).split("/")[2] + "_" + arr.getString(13).split("/")[5],
                        "",
                        arr.getString(13).split("/")[3], offset + i, Constant.SECTION_FRIEND_SONGS);
                // Stores the friend's string form with single quotes replaced by double quotes.
                vkAudio.setUser(vkUser.toString().replace("'", "\""));
                vkAudioList.add(vkAudio);
            } catch (Exception e) {
                offset--;
            }
        }

        setAudios();
    }


    /**
     * Shared by the cache and network paths. A fresh adapter is built on every load rather than
     * updating the old one.
     */
    private void setAudios() {
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, true, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));

        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // Only a loaded, empty list counts as empty; a null list takes the else branch and expands
        // the header.
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
            // Collapsing the bar also fires onOffsetChanged, which swaps in the compact toolbar
            // above the empty message.
            appBarLayout.setExpanded(false, true);
        } else {
            emptyText.setVisibility(View.GONE);
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        cacheAllFriendSongs.setVisibility(View.GONE);
        isVisibleAllCacheSongs = false;
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VKAudioListener, because the listener is passed into
        // every adapter setAudios creates; any other host fails at attach time.
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to its former activity.
        listener = null;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_all_vk_friend_songs:
                if (vkAudioList != null && vkAudioList.size() >= 1)
                    EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "playAllVKAudios", vkAudioList, vkAudioList.get(0)));
                break;
            case R.id.download_all_vk_friend_songs:
                // The first tap only reveals the cache button; the second tap hides it and runs
                // the download, so downloading takes two taps.
                if (!isVisibleAllCacheSongs) {
                    cacheAllFriendSongs.setVisibility(View.VISIBLE);
                    isVisibleAllCacheSongs = true;
                } else {
                    cacheAllFriendSongs.setVisibility(View.GONE);
                    isVisibleAllCacheSongs = false;
                    // When the "is_amk" preference is false, DisableAdsActivity opens and nothing
                    // is queued.
                    if (!pref.getBoolean("is_amk", false) && getActivity() != null) {
                        startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                        getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                        return;
                    }

                    if (helper.isNetworkReady()) {
                        // Nothing is queued while the list has not loaded.
                        if (vkAudioList != null) for (VKAudio audio : vkAudioList) {
                            boolean isItemAdded = SQLite.getInstance(getActivity()).checkItemExists(audio);
                            // The action is set before the lookup, because getId matches on the
                            // audio's current action. This changes the shared list items
                            // themselves.
                            audio.setAction(getResources().getString(R.string.txt_download));
                            // An item is queued only if neither the Room queue nor the SQLite
                            // store already holds it, so repeated taps do not queue or count the
                            // same song twice.
                            if (dbContext.dbActions().getId(audio.getId(), audio.getOwnerId(), audio.getAction()) == null && !isItemAdded) {
                                dbContext.dbActions().addDownloadAudio(audio);
                                int t = pref.getInt("total_downloading_count", 0);
                                pref.edit().putInt("total_downloading_count", t + 1).apply();
                            }
                        }
                        // The service starts when any download is queued, including ones added
                        // earlier from other screens, not only in this pass.
                        if (dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_download)).size() > 0)
                            helper.checkPermissionsForStartDownService(getActivity(), false, null);
                    } else
                        Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cache_all_vk_friend_songs:
                // Caching follows the same gate and duplicate checks as downloading, but uses the
                // cache action string, its own counter, and true for the service's cache mode.
                cacheAllFriendSongs.setVisibility(View.GONE);
                isVisibleAllCacheSongs = false;
                if (!pref.getBoolean("is_amk", false) && getActivity() != null) {
                    startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                    getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                    return;
                }

                if (helper.isNetworkReady()) {
                    if (vkAudioList != null) for (VKAudio audio : vkAudioList) {
                        boolean isItemAdded = SQLite.getInstance(getActivity()).checkItemExists(audio);
                        audio.setAction(getResources().getString(R.string.txt_cache));
                        if (dbContext.dbActions().getId(audio.getId(), audio.getOwnerId(), audio.getAction()) == null && !isItemAdded) {
                            dbContext.dbActions().addDownloadAudio(audio);
                            int t = pref.getInt("total_caching_count", 0);
                            pref.edit().putInt("total_caching_count", t + 1).apply();
                        }
                    }
                    if (dbContext.dbActions().getTotalAudioListByAction(getResources().getString(R.string.txt_cache)).size() > 0)
                        helper.checkPermissionsForStartDownService(getActivity(), true, null);
                } else
                    Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ic_vk_friend_back:
            case R.id.ic_vk_friend_back2:
                // Both back icons post the same event, because only one of them is visible at a
                // time, depending on whether the header is collapsed.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "goBack"));
                break;
            case R.id.btn_login:
                helper.loginVK(getActivity());
                break;
            case R.id.btn_sync_cookie:
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                // The list reloads once the cookie refresh callback runs, whatever its result; a
                // further failure brings the sync section back through getUserSongs.
                helper.refreshCookie(getActivity(), "https://login.vk.com", result -> {
                    getUserSongs(true);
                });
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is dismissed at once, because getUserSongs shows its own progress bar
        // instead.
        refreshView.setRefreshing(false);
        getUserSongs(true);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset runs from 0 when the bar is fully expanded down to -getTotalScrollRange()
        // when it is collapsed, so alpha falls from 1 to 0 and alpha2 rises from 0 to 1. For
        // example, with a range of 300 and an offset of -150, both values are 0.5.
        float alpha = (float) verticalOffset / appBarLayout.getTotalScrollRange() + 1;
        final float alpha2 = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(alpha);
        shadow.setAlpha(alpha2);
        // alpha reaches exactly 0 only at full collapse. Then the action buttons scale out, the
        // row fades after 100 ms, and the back toolbar gives way to the compact toolbar. In the
        // light theme the system bar icons also turn dark.
        if (alpha == 0.0f && isVisible) {
            if (!helper.isThemeDark()) {
                setActionBarTextColor(false);
            }
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(animation);
            sectionAction.getChildAt(1).startAnimation(animation);
            new Handler().postDelayed(() -> sectionAction.setAlpha(0.f), 100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (alpha != 0.0f && !isVisible) {
            setActionBarTextColor(true);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1.f);
            sectionAction.getChildAt(0).startAnimation(animation);
            sectionAction.getChildAt(1).startAnimation(animation);
            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }
}
