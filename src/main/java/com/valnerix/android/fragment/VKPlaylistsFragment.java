/*
 * Shows the user's VK playlists in a RecyclerView. They load the first time the fragment becomes
 * visible, and again on swipe-refresh, cookie sync, or updateList and loginVK events. getPlaylists
 * reads the SQLite cache when offline or when only_cache is set; otherwise it starts an ApiUtil
 * request whose callback only reports readiness. The playlist data comes in through onEvent, which
 * matches Data events on TAG and passes them to setData. setData and the cache path both end in
 * setPlaylists, which rebuilds the adapter and sets which views are visible.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.VKPlaylistAdapter;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.VKPlaylistListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKPlayList;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

public class VKPlaylistsFragment extends Fragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Doubles as the EventBus routing key. onEvent ignores any Data whose tag array lacks this
     * name, and the same string is passed to ApiUtil and used in log lines.
     */
    private final String TAG = VKPlaylistsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private VKPlaylistAdapter vkPlaylistAdapter;
    private List<VKPlayList> vkPlaylistList;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; each new adapter receives
     * whatever value it holds at that moment.
     */
    private VKPlaylistListener listener;
    private FadeTextView emptyText;
    private FastScroller fastScroller;
    /**
     * Holds the relogin and cookie-sync buttons; it is shown only when a fetch reports it is not
     * ready.
     */
    private LinearLayout secSync;
    private TextView btnRelogin, btnSyncCookie;
    private ImageView openMenu;
    private ProgressBar progress;
    private SharedPreferences pref;
    private SwipeRefreshLayout refreshView;
    private Helper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        // Dark and light themes inflate separate layout files, so both must define every view id
        // that initComponents looks up.
        View convertView = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_vk_playlists_dark : R.layout.lay_frag_vk_playlists_light, container, false);
        initComponents(convertView);
        setOnClickListeners(openMenu, btnSyncCookie, btnRelogin);
        return convertView;
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        openMenu = view.findViewById(R.id.ic_vk_playlists_menu);
        progress = view.findViewById(R.id.progress);
        emptyText = view.findViewById(R.id.empty_text);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_login);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);
        refreshView = view.findViewById(R.id.refresh);
        if (helper.isThemeDark())
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        refreshView.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // fast_scroll defaults to true when unset. onHiddenChanged repeats this check, so a
        // changed preference takes effect when the fragment is shown again.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG,"onHiddenChanged: "+hidden);
        // Lazy first load: playlists are fetched only when the fragment becomes visible, no
        // adapter exists yet, and an activity is attached. Once setPlaylists has built an adapter,
        // later unhides skip the fetch.
        if (!hidden && (vkPlaylistAdapter == null) && (getActivity() != null))
            getPlaylists(true);
        if ((!hidden) && (fastScroller != null))
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getPlaylists(boolean shouldAnimate) {
        // Leaves only the progress bar visible while loading. setPlaylists or the not-ready
        // callback below restores the other views.
        if (shouldAnimate) {
            recyclerView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            secSync.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
        // only_cache defaults to false, so the network path is the default. Without a connection,
        // the cached playlists are shown instead.
        if (!pref.getBoolean("only_cache",false)) {
            if (!helper.isNetworkReady()) {
                vkPlaylistList = SQLite.getInstance(getActivity()).getCachePlaylistList();
                setPlaylists();
                return;
            }
            // The callback's Boolean only signals readiness. False swaps the list for the sync
            // section with its relogin and cookie buttons. True changes nothing here, and the
            // progress bar stays until a getPlaylists event reaches onEvent.
            ApiUtil.getInstance(getActivity()).getPlaylist(TAG, results -> {
                boolean isReady = (boolean) results;
                if (!isReady) {
                    secSync.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
            });
        }else {
            vkPlaylistList = SQLite.getInstance(getActivity()).getCachePlaylistList();
            setPlaylists();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because EventBus throws when a subscriber that is already registered registers
        // again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            // Data carries an array of target tags, and a match on any entry is enough. updateList
            // and loginVK reload only while the fragment is visible.
            for (String tag : data.getTag()) {
                if (tag.equals(TAG)) 
                    if (data.getAction() != null)
                        switch (data.getAction()) {
                            case "getPlaylists":
                                setData(data.getData());
                                break;
                            case "updateList":
                            case "loginVK":
                                if (!isHidden())
                                    getPlaylists(true);
                                break;
                        }
            }
        }
    }

    private void setData(JSONArray array) {
        // A null array leaves the current list and views untouched. Each entry needs id, owner_id,
        // title, cover and access_hash. An entry that lacks one, or has the wrong type, is logged
        // and skipped, so three entries with one bad entry yield two playlists. HTML entities in
        // title and cover are decoded, so &amp; becomes &.
        if (array != null) {
            vkPlaylistList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    VKPlayList vkPlayList = new VKPlayList(
                            object.getLong("id"),
                            object.getLong("owner_id"),
                            Parser.unescapeEntities(object.getString("title"), true),
                            Parser.unescapeEntities(object.getString("cover"), true),
                            object.getString("access_hash"));
                    vkPlaylistList.add(vkPlayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setPlaylists();
        }
    }


    private void setPlaylists() {
        // Runs first so the empty message matches the list about to be shown. A new adapter is
        // built on each call, and its presence is what onHiddenChanged checks to skip reloading.
        setEmptyText();
        vkPlaylistAdapter = new VKPlaylistAdapter(getActivity(), vkPlaylistList, listener);
        recyclerView.setAdapter(vkPlaylistAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        // Loading the animation needs a context, so it is skipped once the fragment has no
        // activity.
        if(getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // Shown only for a non-null, empty list while attached, because getResources needs an
        // attached fragment. A null list hides the message.
        if ((vkPlaylistList != null) &&
                (vkPlaylistList.size() == 0) &&
                (getActivity() != null)) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else
            emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VKPlaylistListener. Any other context fails at attach time
        // rather than later, when the adapter would use the listener.
        if (context instanceof VKPlaylistListener) {
            listener = (VKPlaylistListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VKPlaylistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                helper.loginVK(getActivity());
                break;
            case R.id.btn_sync_cookie:
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                // Shows the progress bar and refreshes the cookie for the VK login host. It then
                // reloads whatever the refresh callback reports.
                helper.refreshCookie(getActivity(), "https://login.vk.com",
                        results -> getPlaylists(true));
                break;
            case R.id.ic_vk_popular_menu:
            case R.id.ic_vk_playlists_menu:
                // The menu is opened by the receiver of a Data event tagged with MainActivity's
                // simple name and carrying action openMenu.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "openMenu"));
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The pull-to-refresh indicator is dismissed at once; getPlaylists shows the fragment's
        // own progress bar instead.
        refreshView.setRefreshing(false);
        getPlaylists(true);
    }
}
