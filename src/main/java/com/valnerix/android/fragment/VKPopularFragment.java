/*
 * Shows recommended VK audio tracks for the stored user_id. They load the first time the fragment
 * becomes visible, and again on swipe-refresh, cookie sync, or updateList and loginVK events.
 * getPopularSongs reads the popular section of the SQLite cache when only_cache is set, shows an
 * empty list when offline, or otherwise starts an ApiUtil request whose callback only reports
 * readiness. Rows come in through onEvent as a JSON array of arrays. setData turns them into
 * VKAudio items with contiguous positions, and setAudios then rebuilds the adapter and sets which
 * views are visible.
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
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.FastScroller;
import com.google.android.gms.tasks.OnSuccessListener;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

@SuppressWarnings("unchecked")
public class  VKPopularFragment extends Fragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Routing key for EventBus and the tag passed to ApiUtil.getRecomSongs. onEvent reacts only to
     * Data whose tag array contains it.
     */
    private final String TAG = VKPopularFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private VKAudioAdapter vkAudioAdapter;
    private List<VKAudio> vkAudioList;
    /**
     * Assigned in onAttach and cleared in onDetach; every adapter built in setAudios receives its
     * current value.
     */
    private VKAudioListener listener;
    private FadeTextView emptyText;
    private FastScroller fastScroller;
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
        // Separate dark and light layouts must both supply every id that initComponents and
        // onClick rely on.
        View convertView = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_vk_popular_dark : R.layout.lay_frag_vk_popular_light, container, false);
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
        // This menu icon id differs from the one on the playlists screen, and onClick matches on
        // it.
        openMenu = view.findViewById(R.id.ic_vk_popular_menu);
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
        // fast_scroll defaults to true; onHiddenChanged reapplies it whenever the fragment is
        // shown.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG,"onHiddenChanged: "+hidden);
        // Fetches only on the first visible showing while attached; once setAudios has built an
        // adapter, later unhides keep the existing list.
        if (!hidden && (vkAudioAdapter == null) && (getActivity() != null))
            getPopularSongs();
        if ((!hidden) && (fastScroller != null))
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getPopularSongs() {
        // There is no flag to skip this, so every load, swipe-refresh included, hides the list and
        // shows the progress bar.
        recyclerView.setVisibility(View.INVISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        if (!pref.getBoolean("only_cache",false)) {
            // Offline shows an empty list, which setEmptyText turns into the empty-list message.
            // The cache is read only when only_cache is set.
            if (!helper.isNetworkReady()) {
                vkAudioList = new ArrayList<>();
                setAudios();
                return;
            }
            // user_id falls back to the literal default when unset. False swaps the list for the
            // sync section. The rows themselves arrive later through onEvent with action
            // getPopularSongs.
            ApiUtil.getInstance(getActivity()).getRecomSongs(pref.getString("user_id", "default"), TAG, new OnSuccessListener() {
                @Override
                public void onSuccess(Object results) {
                    boolean isReady = (boolean) results;
                    if (!isReady) {
                        secSync.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                }
            });
        }else {
            // The cache is read by the popular section, the same value passed as the last
            // VKAudio field in setData.
            vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(Constant.SECTION_POPULAR);
            setAudios();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips registration if already registered, because EventBus throws on a second register
        // of the same subscriber.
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
            // Any matching entry in the tag array routes the event here. Reload actions run only
            // while the fragment is visible.
            for (String tag : data.getTag()) {
                if (tag.equals(TAG)) {
                    if (data.getAction() != null)
                        switch (data.getAction()) {
                            case "getPopularSongs":
                                setData(data.getData());
                                break;
                            case "updateList":
                            case "loginVK":
                                if (!isHidden())
                                    getPopularSongs();
                                break;
                        }
                }
            }
        }
    }

    private void setData(JSONArray array) {
        // A null array skips parsing, but setAudios still runs. The progress bar is cleared and
        // whatever vkAudioList already held is shown.
        if (array != null) {
            vkAudioList = new ArrayList<>();
            // counts down for each skipped entry so positions stay contiguous
            int offset  = 0;
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Each row is read by index. Indices 0 and 1 build the file name as
                    // index1_index0.frogo and are passed on themselves. Indices 4 and 3 are
                    // entity-decoded, and index 5 is copied as it is.
                    JSONArray row = array.getJSONArray(i);
                    // Index 14 is split on commas, and only a two-part value keeps its second
                    // part: a,b gives b, while a or a,b,c give the string null. Index 13 is split
                    // on slashes. For x/y/A/B/C/D the key ends _A_D and the later field is B;
                    // fewer than six parts throws and the row is skipped.
                    VKAudio vkAudio = new VKAudio(
                            false, "download", "/r",
                            row.getString(1) + "_" + row.getString(0) + ".frogo",
                            row.getString(0), row.getString(1),
                            Parser.unescapeEntities(row.getString(4), true),
                            Parser.unescapeEntities(row.getString(3), true),
                            row.getString(5),
                            row.getString(14).split(",").length == 2 ? row.getString(14).split(",")[1] : "null",
                            row.getString(1) + "_" + row.getString(0)
                                    + "_" + row.getString(13).split("/")[2]
                                    + "_" + row.getString(13).split("/")[5]
                            , "", row.getString(13).split("/")[3], i + offset, Constant.SECTION_POPULAR);
                    vkAudioList.add(vkAudio);
                }catch (Exception e){
                    // Any failure skips the row, such as a short row, a missing index or a
                    // non-array entry. add is the last step, so no half-built item enters the
                    // list. If rows 0, 1 and 2 arrive and row 1 fails, row 2 gets position 1.
                    offset--;
                }
            }
        }
        setAudios();
    }


    private void setAudios() {
        // The empty message is settled before the new adapter replaces the old one. The adapter's
        // presence stops onHiddenChanged from fetching again.
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, false, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if(getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // Requires an attached fragment for getResources. A null list hides the message rather
        // than showing it.
        if ((vkAudioList != null) &&
                (vkAudioList.size() == 0) &&
                (getActivity() != null)) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else
            emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VKAudioListener, otherwise attaching fails at once.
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
                // Shows the progress bar, refreshes the cookie for the VK login host, and then
                // reloads whatever the callback result is.
                helper.refreshCookie(getActivity(), "https://login.vk.com",
                        results -> getPopularSongs());
                break;
            case R.id.ic_vk_popular_menu:
                // Posts openMenu addressed to MainActivity's simple name; the receiver of that
                // event opens the menu.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "openMenu"));
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is cleared immediately; getPopularSongs shows the fragment's
        // progress bar in its place.
        refreshView.setRefreshing(false);
        getPopularSongs();
    }
}
