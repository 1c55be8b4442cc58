/*
 * Shows a list of audio entries in one of two modes, chart (type 0) and new songs (type 1), inside
 * a swipe-to-refresh RecyclerView. A load starts in getChartSongs or getNewSongs. These either
 * build an empty list locally, when the cache-only preference is set or there is no network, or
 * hand the request to ApiUtil under this fragment's TAG; the rows later arrive through onEvent and
 * setData parses them. setAudios then builds a fresh adapter and gives it this fragment as its
 * ChartTopListener, so onChange can switch modes. The host must implement VKAudioListener, and
 * events are received only between onStart and onStop.
 */
package com.valnerix.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.ChartTopListener;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

public class VKChartTopFragment extends Fragment implements ChartTopListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used as the EventBus address: onEvent reacts only to Data events whose tag list contains it,
     * and it is also handed to ApiUtil and to the adapter.
     */
    private final String TAG = VKChartTopFragment.class.getSimpleName();
    /**
     * Requested mode, 0 for chart and 1 for new songs; only onChange writes it, and onRefresh and
     * the "updateList" event read it to pick which loader to rerun.
     */
    private int type = 0;
    /**
     * Records which loader ran last, so onChange can tell whether the requested mode is already on
     * screen and skip a reload.
     */
    private boolean isChartShowing;
    private SharedPreferences pref;
    private ImageView openMenu;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private ProgressBar progress;
    private FadeTextView emptyText;
    private SwipeRefreshLayout refreshView;
    private List<VKAudio> vkAudioList;
    private VKAudioAdapter vkAudioAdapter;
    private VKAudioListener listener;
    private Helper helper;
    
    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_vk_new_music_dark : R.layout.lay_frag_vk_new_music_light, container, false);
        initComponents(view);
        setOnClickListeners(openMenu);
        return view;
    }
    
    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }
    
    private void initComponents(@NonNull View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        openMenu = v.findViewById(R.id.ic_vk_new_music_menu);
        progress = v.findViewById(R.id.progress);
        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);
        if (helper.isThemeDark())
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        refreshView.setOnRefreshListener(this);
        recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The "fast_scroll" preference defaults to true; onHiddenChanged checks it again so a
        // change made while hidden takes effect when the fragment is shown.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        // Loads only on the first show, while no adapter exists; setAudios creates an adapter even
        // for an empty list, so later shows keep what is displayed and only a refresh or an event
        // reloads.
        if (!hidden && vkAudioAdapter == null && getActivity() != null) {
            getChartSongs();
        }
        if (!hidden && fastScroller != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
    
    private void getChartSongs() {
        // The list and empty text stay hidden behind the progress bar until setAudios swaps them
        // back.
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Cache-only or offline: no request is made and setAudios(0) shows the empty-list text at
        // once.
        if (pref.getBoolean("only_cache", false)) {
            vkAudioList = new ArrayList<>();
            setAudios(0);
        } else if (!helper.isNetworkReady()) {
            vkAudioList = new ArrayList<>();
            setAudios(0);
        } else
            ApiUtil.getInstance(getActivity()).getChartSongs(TAG);
        isChartShowing = true;
    }
    
    /**
     * Same steps as getChartSongs but for type 1, and it clears isChartShowing so onChange(0)
     * triggers a chart reload.
     */
    private void getNewSongs() {
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        if (pref.getBoolean("only_cache", false)) {
            vkAudioList = new ArrayList<>();
            setAudios(1);
        } else if (!helper.isNetworkReady()) {
            vkAudioList = new ArrayList<>();
            setAudios(1);
        } else {
            ApiUtil.getInstance(getActivity()).getNewSongs(TAG);
        }
        isChartShowing = false;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when one subscriber is registered twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    
    @Override
    public void onStop() {
        // While stopped, events posted for this TAG are not delivered here, so a load finishing
        // then leaves the progress bar showing.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data event) {
        if (event.getTag() != null) {
            for (String tag : event.getTag()) {
                if (tag.equals(TAG)) {
                    if (event.getAction() != null) {
                        switch (event.getAction()) {
                            case "getChartSongs":
                                setData(event.getData(), 0);
                                break;
                            case "getNewSongs":
                                setData(event.getData(), 1);
                                break;
                            case "updateList":
                                // A hidden fragment ignores "updateList"; a visible one reloads
                                // whichever mode type names.
                                if (!isHidden()) {
                                    if (type == 0)
                                        getChartSongs();
                                    else
                                        getNewSongs();
                                }
                                break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each entry of jsonArray must itself be an array read by position. With a null array the old
     * list is kept but setAudios still runs, so the progress bar is cleared.
     */
    private void setData(JSONArray jsonArray, int type) {
        if (jsonArray != null) {
            vkAudioList = new ArrayList<>();
            int i;
            // Entries that fail to parse are skipped without leaving gaps in the positions
            int offset = 0;
            for (i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONArray jsonArrayOfValues = jsonArray.getJSONArray(i);
                    // A missing index, a non-array entry, or a field 13 with fewer than six
                    // '/'-separated parts throws and goes to the catch. Field 14 gives a value
                    // only when it splits into exactly two comma parts: "a,b" yields "b", while
                    // "a" or "a,b,c" yields the literal string "null".
                    VKAudio vkAudio = new VKAudio(
                            false,
                            "download",
                            type == 0 ? "/u" : "/y",
                            null,
                            jsonArrayOfValues.getString(0),
                            jsonArrayOfValues.getString(1),
                            Parser.unescapeEntities(jsonArrayOfValues.getString(4), true),
                            Parser.unescapeEntities(jsonArrayOfValues.getString(3), true),
                            jsonArrayOfValues.getString(5),
                            jsonArrayOfValues.getString(14).split(",").length == 2 ? jsonArrayOfValues.getString(14).split(",")[1] : "null",
                            jsonArrayOfValues.getString(1) + "_" + jsonArrayOfValues.getString(0) + "_" + jsonArrayOfValues.getString(13).split("/")[2] + "_" + jsonArrayOfValues.getString(13).split("/")[5],
                            "",
                            jsonArrayOfValues.getString(13).split("/")[3],
                            offset + i,
                            type == 0 ? Constant.SECTION_CHART_SONGS : Constant.SECTION_NEW_SONGS
                    );
                    vkAudioList.add(vkAudio);
                } catch (Exception e) {
                    // Keeps positions contiguous: entry 0 parses to position 0, entry 1 fails so
                    // offset becomes -1, and entry 2 gets 2 + (-1) = 1.
                    offset--;
                }
            }
        }
        setAudios(type);
    }
    
    /**
     * Replaces the adapter instead of updating the old one, so every load also resets scroll
     * position and replays the layout animation.
     */
    private void setAudios(int type) {
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(
                getActivity(),
                vkAudioList,
                listener,
                TAG,
                false,
                false);
        // The adapter gets this fragment and the type of the list it shows, which is how onChange
        // is reached.
        vkAudioAdapter.setChartTopListener(this);
        vkAudioAdapter.setChartTopType(type);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        // Loading the animation needs a context, so it is skipped when detached.
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
        registerForContextMenu(recyclerView);
    }
    
    private void setEmptyText() {
        // Shows only for a list that exists, is empty and belongs to an attached fragment; a list
        // that was never loaded keeps the text hidden.
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else {
            // Fails at attach time rather than later when the adapter would use the listener.
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Adapters built after detach receive a null listener.
        listener = null;
    }
    
    @Override
    public void onClick(View view) {
        // Only the menu icon is registered, and it asks MainActivity, by its class name as tag, to
        // open the menu.
        if (view.getId() == R.id.ic_vk_new_music_menu) {
            String[] tag = {MainActivity.class.getSimpleName()};
            Data data = new Data(tag, "openMenu");
            EventBus.getDefault().post(data);
        }
    }
    
    @Override
    public void onRefresh() {
        // Stops the swipe spinner at once; the loaders show the progress bar instead.
        refreshView.setRefreshing(false);
        if (type == 0)
            getChartSongs();
        else
            getNewSongs();
    }
    
    @Override
    public void onChange(int type) {
        this.type = type;
        // Reloads only when the requested mode differs from what is shown: onChange(1) while the
        // chart shows calls getNewSongs, and a second onChange(1) does nothing. Any other value is
        // stored but loads nothing here, though onRefresh later treats it as new songs.
        if (type == 0 && !isChartShowing) {
            getChartSongs();
        } else if (type == 1 && isChartShowing) {
            getNewSongs();
        }
    }
}
