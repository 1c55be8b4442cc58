/*
 * Shows audio results either for an artist search or for tracks similar to a given audio, chosen
 * from the fragment arguments each time the fragment is shown. getSearch and getSimilar hide the
 * list, show progress and hand the request to ApiUtil under this fragment's TAG; onEvent passes
 * the returned rows to setData, which builds VKAudio entries for a fresh adapter. When the search
 * callback reports false, a sync section appears whose buttons log in again or refresh a cookie
 * before repeating the request. artist and targetAudio hold the current request, so refresh and
 * retry reuse it.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import org.json.JSONObject;
import org.jsoup.parser.Parser;

public class VKFindFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Serves as the EventBus address: onEvent handles only Data events that list this tag.
     */
    private final String TAG = VKFindFragment.class.getSimpleName();
    private SharedPreferences pref;
    private LinearLayout secSync;
    private TextView btnRelogin, btnSyncCookie, txtTitle;
    private ProgressBar progress;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private FadeTextView emptyText;
    private SwipeRefreshLayout refreshView;
    private List<VKAudio> vkAudioList;
    private VKAudioAdapter vkAudioAdapter;
    /**
     * A non-null artist selects search for refresh and retry; otherwise the similar-tracks request
     * runs with targetAudio.
     */
    private String targetAudio, artist;
    private VKAudioListener listener;
    private Helper helper;
    
    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_vk_find_dark : R.layout.lay_frag_vk_find_light, container, false);
        initComponents(view);
        // Only the two sync-section buttons get this fragment as click listener.
        setOnClickListeners(btnSyncCookie, btnRelogin);
        return view;
    }
    
    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }
    
    private void initComponents(@NonNull View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progress = v.findViewById(R.id.progress);
        secSync = v.findViewById(R.id.sec_sync);
        btnRelogin = v.findViewById(R.id.btn_login);
        btnSyncCookie = v.findViewById(R.id.btn_sync_cookie);
        refreshView = v.findViewById(R.id.refresh);
        if (helper.isThemeDark())
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        emptyText = v.findViewById(R.id.empty_text);
        txtTitle = v.findViewById(R.id.txt_title);
        refreshView.setOnRefreshListener(this);
        recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        // Reloads on every show. "artist_name" wins: target_audio is read only when no artist name
        // is present, so arguments holding both run a search.
        if (!hidden && getActivity() != null) {
            // Without arguments the method returns here, which also skips the fast-scroller update
            // below.
            if (getArguments() == null) return;
            artist = getArguments().getString("artist_name");
            if (artist != null) {
                txtTitle.setText(R.string.txt_artist_audio);
                getSearch();
            } else {
                targetAudio = getArguments().getString("target_audio");
                txtTitle.setText(R.string.txt_similar_audio);
                getSimilar();
            }
        }
        if (!hidden && fastScroller != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
    
    private void getSimilar() {
        recyclerView.setVisibility(View.INVISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Passes the stored access token, falling back to "default" when none is saved; the result
        // is handled by onEvent under "getSimilarTracks".
        ApiUtil.getInstance(getActivity()).getSimilarTracks(targetAudio, pref.getString("access_token", "default"), TAG);
    }
    
    private void getSearch() {
        recyclerView.setVisibility(View.INVISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // The callback value is cast to boolean. False swaps progress and list for the sync
        // section. True leaves the progress bar up until the result event arrives.
        ApiUtil.getInstance(getActivity()).search(pref.getString("user_id", "default"), artist, TAG, p -> {
            if (!(boolean) p) {
                secSync.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.GONE);
            }
        });
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    
    @Override
    public void onStop() {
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
                            // Both actions share one parser, since both return rows in the same
                            // shapes.
                            case "getSimilarTracks":
                                setData(event.getData());
                                break;
                            case "getSearch":
                                setData(event.getData());
                                break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each index is tried twice, first as an array read by position, then as an object read by
     * key. An array entry fails the object attempt and vice versa, so normally one row is added
     * per index and the other attempt only prints a stack trace. Positions follow the raw index i,
     * so if entry 1 fails, entry 2 still gets position 2. A null array changes nothing and leaves
     * the progress bar showing.
     */
    private void setData(JSONArray jsonArray) {
        if (jsonArray != null) {
            // Read once per batch; the object branch uses it as the owner value and as the prefix
            // of the file name it builds.
            String userId = pref.getString("user_id", "default");
            vkAudioList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONArray jsonArrayOfValues = jsonArray.getJSONArray(i);
                    String meta = jsonArrayOfValues.getString(12);
                    // Marks the entry as blocked unless field 12 is exactly "[]".
                    boolean isBlocked = meta == null || !meta.equals("[]");
                    // Field 13 and field 14 are split the same way as in the chart list, and a
                    // field 13 with fewer than six '/' parts throws into the catch below.
                    VKAudio vkAudio = new VKAudio(
                            isBlocked,
                            "download",
                            "/f",
                            jsonArrayOfValues.getString(1) + "_" + jsonArrayOfValues.getString(0) + ".frogo",
                            jsonArrayOfValues.getString(0),
                            jsonArrayOfValues.getString(1),
                            Parser.unescapeEntities(jsonArrayOfValues.getString(4), true),
                            Parser.unescapeEntities(jsonArrayOfValues.getString(3), true),
                            jsonArrayOfValues.getString(5),
                            jsonArrayOfValues.getString(14).split(",").length == 2 ? jsonArrayOfValues.getString(14).split(",")[1] : "null",
                            jsonArrayOfValues.getString(1) + "_" + jsonArrayOfValues.getString(0) + "_" + jsonArrayOfValues.getString(13).split("/")[2] + "_" + jsonArrayOfValues.getString(13).split("/")[5],
                            "",
                            jsonArrayOfValues.getString(13).split("/")[3],
                            0 + i,
                            Constant.SECTION_FIND
                    );
                    vkAudioList.add(vkAudio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Object entries are never marked blocked, take their link straight from
                    // "url", and leave the values that array entries derive from fields 13 and 14
                    // empty.
                    VKAudio vkAudio = new VKAudio(
                            false,
                            "download",
                            "/f",
                            userId + "_" + jsonObject.getString("id") + ".frogo",
                            jsonObject.getString("id"),
                            userId,
                            jsonObject.getString("artist"),
                            jsonObject.getString("title"),
                            jsonObject.getString("duration"),
                            "",
                            jsonObject.getString("url"),
                            "",
                            "",
                            0 + i,
                            Constant.SECTION_FIND
                    );
                    vkAudioList.add(vkAudio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setAudios();
        }
    }
    
    /**
     * Same steps as the chart list's setAudios, plus stopping the swipe spinner; no chart listener
     * or type is set on this adapter.
     */
    private void setAudios() {
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(
                getActivity(),
                vkAudioList,
                listener,
                TAG,
                false,
                false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        refreshView.setRefreshing(false);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
        registerForContextMenu(recyclerView);
    }
    
    private void setEmptyText() {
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
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                helper.loginVK(getActivity());
                break;
            case R.id.btn_sync_cookie:
                // Hides the sync section and shows progress before the cookie refresh. The
                // callback ignores its value and reruns the search or the similar-tracks request,
                // whichever artist selects.
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                helper.refreshCookie(
                        getActivity(),
                        "https://login.vk.com",
                        p -> {
                            if (artist != null) {
                                getSearch();
                            } else {
                                getSimilar();
                            }
                        });
                break;
            case R.id.ic_vk_popular_menu:
                // Asks MainActivity, by its class name as tag, to open the menu.
                String[] tag = {MainActivity.class.getSimpleName()};
                Data data = new Data(tag, "openMenu");
                EventBus.getDefault().post(data);
                break;
        }
    }
    
    @Override
    public void onRefresh() {
        // Stops the swipe spinner at once and repeats the current request, showing the progress
        // bar instead.
        refreshView.setRefreshing(false);
        if (artist != null) {
            getSearch();
        } else {
            getSimilar();
        }
    }
}
