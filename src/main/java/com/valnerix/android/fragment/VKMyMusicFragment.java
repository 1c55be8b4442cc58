/*
 * Shows the user's VK music list in a searchable RecyclerView and loads it only once the fragment
 * is first shown. getMySongs either reads cached items from SQLite and renders them at once, or
 * asks ApiUtil for the user's songs. Online rows come back as a Data event that onEvent routes to
 * setData, which parses them into VKAudio objects before setAudios builds a fresh adapter.
 * vkAudioList keeps the loaded list, while typed search text in query produces filtered copies for
 * the adapter. A false result from the online request reveals a sync section whose buttons refresh
 * the cookie or start a login.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.valnerix.android.db.SQLite;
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
import org.jsoup.parser.Parser;

/**
 * Also handles clicks and swipe-to-refresh for its own views; onAttach requires the hosting
 * context to implement VKAudioListener, which is passed on to each adapter.
 */
public class VKMyMusicFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Serves as both the log tag and the event tag: requests carry it, and onEvent acts only on
     * Data whose tag list contains it.
     */
    private final String TAG = VKMyMusicFragment.class.getSimpleName();
    private SharedPreferences pref;
    private ProgressBar progress;
    private LinearLayout secSync;
    private FastScroller fastScroller;
    private ImageView openMenu, albumAction;
    private TextView btnRelogin, btnSyncCookie, txtTitle;
    private EditText etSearch;
    private FadeTextView emptyText;
    private SwipeRefreshLayout refreshView;
    /**
     * The full, unfiltered list from the last load; filter builds copies from it, and clearing the
     * search gives it back to the adapter.
     */
    private List<VKAudio> vkAudioList;
    private Helper helper;
    /**
     * Current search text; null or empty means setAudios shows the list unfiltered.
     */
    private String query;
    private RecyclerView recyclerView;
    private VKAudioAdapter vkAudioAdapter;
    private VKAudioListener listener;
    /**
     * True while the search field is closed, so the next tap on the action icon opens it;
     * showSearchView flips it.
     */
    private boolean isSearch = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Helper must exist before inflating because its theme check picks the dark or light
        // layout.
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(helper.isThemeDark() ?
                R.layout.lay_frag_vk_my_music_dark :
                R.layout.lay_frag_vk_my_music_light, container, false);
        initComponents(view);
        // All four views route to onClick, which switches on their ids.
        setOnClickListeners(openMenu, albumAction, btnSyncCookie, btnRelogin);
        searchViewTextChangeListener();
        return view;
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) v.setOnClickListener(this);
    }

    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        openMenu = view.findViewById(R.id.ic_vk_my_music_menu);
        progress = view.findViewById(R.id.progress);
        emptyText = view.findViewById(R.id.empty_text);
        refreshView = view.findViewById(R.id.refresh);
        if (helper.isThemeDark())
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        refreshView.setOnRefreshListener(this);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_login);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);
        txtTitle = view.findViewById(R.id.txt_title);
        etSearch = view.findViewById(R.id.et_search);
        albumAction = view.findViewById(R.id.ic_vk_my_music_action);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller stays visible unless the fast_scroll preference is explicitly false;
        // onHiddenChanged reads it again on every show.
        fastScroller.setVisibility(!pref.getBoolean("fast_scroll", true) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        // onCreateView loads nothing; the first load waits until the fragment is shown with no
        // adapter yet, so later shows keep the existing list.
        if (!hidden && vkAudioAdapter == null && getActivity() != null) {
            emptyText.setVisibility(View.GONE);
            getMySongs(true);
        }
        if (!hidden && fastScroller != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * With showLoading, the list, sync section and empty text are hidden behind the progress bar;
     * every caller here passes true.
     */
    private void getMySongs(boolean showLoading) {
        if (showLoading) {
            recyclerView.setVisibility(View.INVISIBLE);
            secSync.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        // Cache-only mode and an offline device both read cached my-music items synchronously,
        // while online loading returns through the getUserSongs event.
        if (pref.getBoolean("only_cache", false)) {
            vkAudioList = SQLite.getInstance(getActivity())
                    .getCacheItemList(Constant.SECTION_MY_MUSIC);
            setAudios();
        } else {
            if (!helper.isNetworkReady()) {
                vkAudioList = SQLite.getInstance(getActivity())
                        .getCacheItemList(Constant.SECTION_MY_MUSIC);
                setAudios();
            } else {
                ApiUtil.getInstance(getActivity()).getUserSongs(
                        pref.getString("user_id", "default"),
                        pref.getString("user_id", "default"),
                        TAG,
                        result -> {
                            // On a false result the sync section replaces both the spinner and the
                            // list, offering cookie refresh and login.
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
        // EventBus throws when an already registered subscriber registers again, so the check
        // keeps a repeated onStart safe; onStop unregisters, so a stopped fragment gets no events.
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
            // Each tag is compared, so one event addressed to several screens still reaches this
            // one when TAG is among them.
            for (String tag : data.getTag())
                if (tag.equals(TAG) && data.getAction() != null)
                    switch (data.getAction()) {
                        case "getUserSongs":
                            setData(data.getData());
                            break;
                        case "updateList":
                        case "loginVK":
                            // Reloads are skipped while hidden, and because onHiddenChanged loads
                            // only when no adapter exists, a hidden fragment that already has a
                            // list keeps its old one.
                            if (!isHidden()) getMySongs(true);
                            break;
                    }
        }
    }

    private void setData(JSONArray songs) {
        vkAudioList = new ArrayList<>();
        // skipped entries shift the line index of the following ones back
        int totalIgnored = 0;
        for (int i = 0; i < songs.length(); i++)
            try {
                JSONArray row = songs.getJSONArray(i);
                String meta = row.getString(12);
                // A null meta counts as blocked; only the literal "[]" means not blocked.
                boolean isBlocked = meta == null || !meta.equals("[]");
                // Any failing lookup, such as a missing column or a column-13 value with fewer
                // than six slash-separated parts, throws and skips the row through the catch
                // below. Column 14 contributes its second comma-separated part only when it splits
                // into exactly two parts; otherwise the string "null" is stored.
                VKAudio entity = new VKAudio(
                        isBlocked,
                        "download",
                        "/m",
                        row.getString(1) + "_" + row.getString(0) + ".frogo",
                        row.getString(0),
                        row.getString(1),
                        Parser.unescapeEntities(row.getString(4), true),
                        Parser.unescapeEntities(row.getString(3), true),
                        row.getString(5),
                        row.getString(14).split(",").length == 2 ? row.getString(14).split(",")[1] : "null",
                        row.getString(1) + "_" + row.getString(0) + "_" +
                                row.getString(13).split("/")[2] + "_" +
                                row.getString(13).split("/")[5],
                        "",
                        row.getString(13).split("/")[3],
                        i + totalIgnored,
                        Constant.SECTION_MY_MUSIC);
                vkAudioList.add(entity);
            } catch (Exception e) {
                totalIgnored--;
            }
        // An empty JSON array yields an empty list, which setAudios shows as the empty-list
        // message.
        setAudios();
    }

    private void setAudios() {
        setEmptyText();
        // A new adapter is built on every load rather than updated, so the layout animation and
        // context-menu registration below run again each time.
        vkAudioAdapter = new VKAudioAdapter(
                getActivity(),
                vkAudioList,
                listener,
                TAG,
                false,
                false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                    getActivity(), R.anim.layout_fall_down));
        registerForContextMenu(recyclerView);
        // Reapplies an active search, so a refresh or reload keeps the list filtered by what is
        // still typed.
        if (query != null && !query.isEmpty()) filter();
    }

    private void setEmptyText() {
        // A null list hides the message; only a loaded list with no items shows the animated empty
        // text.
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else emptyText.setVisibility(View.GONE);
    }

    private void searchViewTextChangeListener() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text filters, one keystroke at a time; query is stored first
                // because filter reads it.
                if (!String.valueOf(editable).isEmpty()) {
                    query = etSearch.getText().toString();
                    filter();
                } else if (vkAudioAdapter != null) {
                    query = null;
                    vkAudioAdapter.updateList(vkAudioList);
                }
            }
        });
    }

    private void filter() {
        // Does nothing on a null or empty list, and callers make sure query is non-empty before
        // calling.
        if (vkAudioList != null && vkAudioList.size() != 0) {
            List<VKAudio> tempList = new ArrayList<>();
            int index = 0;
            for (VKAudio entity : vkAudioList) {
                // Both sides are lowercased, so the query "Rock" matches the artist "rockers" or a
                // title containing "ROCK".
                if (entity.getArtist().toLowerCase().contains(query.toLowerCase()) ||
                        entity.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    // A copy takes the position within the filtered list as its line, so the songs
                    // of the full list keep theirs for when the search is cleared.
                    VKAudio match = new VKAudio(entity);
                    match.setLine(index);
                    tempList.add(match);
                    index++;
                }
            }
            // The update is posted to the RecyclerView's queue rather than applied at once, so it
            // runs after the current event finishes.
            recyclerView.post(() -> vkAudioAdapter.updateList(tempList));
        }
    }

    private void showSearchView() {
        if (isSearch) {
            isSearch = false;
            albumAction.setImageResource(helper.isThemeDark() ?
                    R.drawable.ic_close_dark : R.drawable.ic_close_light);
            txtTitle.setVisibility(View.INVISIBLE);
            etSearch.setVisibility(View.VISIBLE);
            etSearch.setFocusableInTouchMode(true);
            etSearch.requestFocus();
            Helper.showKeyboard(getActivity());
        } else {
            isSearch = true;
            albumAction.setImageResource(helper.isThemeDark() ?
                    R.drawable.ic_search_dark : R.drawable.ic_search_light);
            txtTitle.setVisibility(View.VISIBLE);
            etSearch.setVisibility(View.INVISIBLE);
            // query is cleared before the text is emptied; setText("") also triggers the watcher's
            // empty branch, which restores the same full list.
            query = null;
            etSearch.setText("");
            if (vkAudioAdapter != null) vkAudioAdapter.updateList(vkAudioList);
            Helper.dismissKeyboard(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so that the adapter never gets a context without the listener
        // interface.
        if (context instanceof VKAudioListener) listener = (VKAudioListener) context;
        else throw new RuntimeException(context.toString() + " must implement VKAudioListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being held through this
        // fragment.
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_vk_my_music_menu:
                EventBus.getDefault().post(new Data(new String[]
                        {MainActivity.class.getSimpleName()}, "openMenu"));
                break;
            case R.id.btn_sync_cookie:
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                // The songs are reloaded when the cookie refresh calls back, whatever result it
                // reports.
                helper.refreshCookie(
                        getActivity(),
                        "https://login.vk.com",
                        result -> getMySongs(true));
                break;
            case R.id.ic_vk_my_music_action:
                showSearchView();
                break;
            case R.id.btn_login:
                helper.loginVK(getActivity());
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once because getMySongs shows its own progress bar
        // instead.
        refreshView.setRefreshing(false);
        getMySongs(true);
    }
}
