/*
 * Searches audio by a typed query and lists the results in a pull-to-refresh list, or shows cached
 * search rows when the only_cache preference is on. The keyboard search action stores the query
 * and calls getSearch, which either reads the cache and binds it at once, or starts ApiUtil.search
 * tagged with TAG. The rows come back later as an EventBus Data event with that tag and the
 * getSearch action; onEvent hands it to setData to parse and setAudios to bind. The host activity
 * must implement VKAudioListener, and bus events arrive only between onStart and onStop.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class VKSearchFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Serves as both the log tag and the routing key: the search request carries it, and onEvent
     * only reacts to Data whose tag array contains it.
     */
    private final String TAG = VKSearchFragment.class.getSimpleName();

    private SharedPreferences pref;
    private Helper helper;
    /**
     * Set only when the search action fires, so a refresh or a cookie sync reruns the last
     * submitted query, not whatever is currently typed in the box.
     */
    private String query;

    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    private VKAudioAdapter vkAudioAdapter;
    private ProgressBar progress;
    private EditText inputText;
    private ImageView clear;
    private ImageView openMenu;

    private LinearLayout secSync;
    private FadeTextView emptyText;

    private TextView btnRelogin;
    private TextView btnSyncCookie;

    private FastScroller fastScroller;

    /**
     * Replaced wholesale by a cache read or by setData; setEmptyText treats null as not loaded and
     * shows no empty message.
     */
    private List<VKAudio> vkAudioList;
    /**
     * Taken from the host activity in onAttach and passed to every adapter built in setAudios;
     * null after onDetach.
     */
    private VKAudioListener listener;

    public VKSearchFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must be set before inflating, because the theme picks the layout, and initComponents
        // reads it again for the refresh colours.
        helper = Helper.getInstance(getActivity());

        View view = inflater.inflate(helper.isThemeDark()
                ? R.layout.lay_frag_vk_search_dark
                : R.layout.lay_frag_vk_search_light, container, false);

        initComponents(view);
        searchViewTextChangeListener();
        searchViewEditorClickListener();


        // All four views route to onClick, which tells them apart by id.
        setOnClickListeners(
                openMenu,
                clear,
                btnSyncCookie,
                btnRelogin);

        return view;
    }


    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }


    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        emptyText = view.findViewById(R.id.empty_text);
        openMenu = view.findViewById(R.id.ic_vk_search_menu);
        progress = view.findViewById(R.id.progress);
        refreshView = view.findViewById(R.id.refresh);
        inputText = view.findViewById(R.id.et_search);
        secSync = view.findViewById(R.id.sec_sync);
        btnRelogin = view.findViewById(R.id.btn_login);
        btnSyncCookie = view.findViewById(R.id.btn_sync_cookie);

        clear = view.findViewById(R.id.clear);
        // Starts hidden because the box starts empty; the text watcher toggles it afterwards.
        clear.setVisibility(View.GONE);

        // Swipe PtR
        if (helper.isThemeDark()) {
            // Only the dark theme recolours the refresh spinner; the light theme keeps the default
            // colours.
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);

        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // A missing fast_scroll preference counts as on.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void searchViewTextChangeListener() {
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clear.setVisibility(View.VISIBLE);
                }

                if (String.valueOf(editable).isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        clear.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void searchViewEditorClickListener() {
        // Returns true only when a search was actually started; on no network, an empty query or
        // another action it returns false, leaving the event unconsumed.
        inputText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Helper.dismissKeyboard(getActivity());
                // Captured even when offline, so a later refresh can still use it.
                query = inputText.getText().toString();
                if (!helper.isNetworkReady()) {
                    Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    if (query.length() > 0) {
                        getSearch(true);
                        return true;
                    } else {
                        Toast.makeText(getActivity(), R.string.msj_query_is_empty, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return false;
        });
    }

    /**
     * refresh=false lets the only_cache preference answer from the database without the network
     * (used on first show); refresh=true always goes to the network when a query exists. With no
     * query the cache is shown if only_cache is on, otherwise the screen is left blank.
     */
    private void getSearch(boolean refresh) {
        boolean onlyCache = pref.getBoolean("only_cache", false);
        if (onlyCache && !refresh) {
            vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(Constant.SECTION_SEARCH);
            setAudios();
        } else {
            if (this.query != null && this.query.length() > 0) {
                recyclerView.setVisibility(View.INVISIBLE);
                secSync.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);

                // The user_id falls back to the text "default" when nobody is logged in. The
                // callback handles only failure; success does nothing here, as the list is filled
                // solely by the getSearch event reaching onEvent.
                ApiUtil.getInstance(getActivity()).search(pref.getString("user_id", "default"), query, TAG, o -> {
                    boolean success = (Boolean) o;
                    if (!success) {
                        // On failure the sync section replaces the list, offering the login and
                        // cookie-sync buttons.
                        secSync.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                });
            } else {
                if (onlyCache) {
                    vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(Constant.SECTION_SEARCH);
                    setAudios();
                } else {
                    recyclerView.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);

        // Loads only on the first show, while no adapter exists yet.
        if (!hidden && vkAudioAdapter == null) {
            if (getActivity() != null) {
                getSearch(false);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Checked again because getSearch(false) with only_cache builds the adapter
                // synchronously; the keyboard is forced open only when nothing was shown.
                if (vkAudioAdapter == null) {
                    if (inputText.requestFocus()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            }

        } else {
            // Reached both when hiding and when re-showing a fragment that already has a list;
            // either way the keyboard is closed.
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
            }
        }

        // Re-reads fast_scroll on every show, so a change made in settings while the fragment was
        // hidden takes effect.
        if (!hidden && fastScroller != null) {
            int fsVisibility = View.GONE;
            if (pref.getBoolean("fast_scroll", true)) {
                fsVisibility = View.VISIBLE;
            }
            fastScroller.setVisibility(fsVisibility);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded because onStart can run again after a stop, and registering twice with EventBus
        // throws.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Each occurrence of TAG in the tag array runs the action once, so a tag listed twice
        // handles the event twice.
        if (data.getTag() != null) {
            for (String tag : data.getTag()) {
                if (tag.equals(TAG)) {
                    if (data.getAction() != null) {
                        switch (data.getAction()) {
                            case "getSearch": {
                                setData(data.getData());
                                break;
                            }
                            case "updateList":
                            case "loginVK": {
                                // A hidden fragment ignores these events and keeps its current
                                // list.
                                if (!isHidden()) {
                                    getSearch(true);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setData(JSONArray response) {
        // A null response is ignored, leaving the previous list and view state untouched.
        if (response != null) {
            vkAudioList = new ArrayList<>();
            // Decremented on every skipped item so positions stay contiguous
            int index = 0;

            // Example: with four rows where row 1 throws, index becomes -1, so rows 2 and 3 get
            // positions 1 and 2, matching their places in the list.
            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONArray arr = response.getJSONArray(i);

                    String meta = arr.getString(12);
                    // Field 12 holding the literal "[]" means not blocked. Any other value counts
                    // as blocked.
                    boolean isBlocked = meta == null || !meta.equals("[]");

                    // If column 1 is "5" and column 0 is "7", the file name is "5_7.frogo" and the
                    // key is "5_7_" plus parts 2 and 5 of column 13 split on "/". Column 14 is
                    // used only when it splits into exactly two comma parts, otherwise the text
                    // "null" is passed. Column 13 needs at least six slash-separated parts, or the
                    // row is skipped by the catch.
                    VKAudio vkAudio = new VKAudio(
                            isBlocked,
                            "download",
                            "/s",
                            arr.getString(1) + "_" + arr.getString(0) + ".frogo",
                            arr.getString(0),
                            arr.getString(1),
                            Parser.unescapeEntities(arr.getString(4), true),
                            Parser.unescapeEntities(arr.getString(3), true),
                            arr.getString(5),
                            arr.getString(14).split(",").length == 2 ? arr.getString(14).split(",")[1] : "null",
                            arr.getString(1) + "_" + arr.getString(0) + "_" +
                                    arr.getString(13).split("\\/")[2] + "_" +
                                    arr.getString(13).split("\\/")[5],
                            "",
                            arr.getString(13).split("\\/")[3],
                            index + i,
                            Constant.SECTION_SEARCH
                    );

                    vkAudioList.add(vkAudio);
                } catch (Exception e) {
                    // Any failure in a row, whether a missing column, a bad split or an HTML
                    // unescape problem, skips only that row.
                    index--;
                }
            }
            setAudios();
        }
    }

    private void setAudios() {
        // Runs first so the empty message matches the list that is about to be bound.
        setEmptyText();

        // A new adapter is built on every load, even for an empty list; it also ends the refresh
        // spinner and hides the progress bar and sync section.
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, false, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        refreshView.setRefreshing(false);
        secSync.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        if (getActivity() != null) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
            recyclerView.setLayoutAnimation(controller);
        }

        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // Requires a non-null empty list and an attached activity, because getResources fails on a
        // detached fragment.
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
            // Makes the listener mandatory, so a host without VKAudioListener fails as soon as it
            // attaches.
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity; any adapter built
        // afterwards receives null.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_vk_search_menu: {
                // Asks MainActivity to open the menu through the bus instead of calling it
                // directly.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "openMenu"));
                break;
            }
            case R.id.clear: {
                inputText.setText("");
                break;
            }
            case R.id.btn_login: {
                helper.loginVK(getActivity());
                break;
            }
            case R.id.btn_sync_cookie: {
                secSync.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                // The search reruns after the cookie refresh whatever result the callback
                // receives, since its argument is ignored.
                helper.refreshCookie(getActivity(), "https://login.vk.com", o -> getSearch(true));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is dismissed at once; when a query exists, getSearch shows the
        // progress bar instead.
        refreshView.setRefreshing(false);
        getSearch(true);
    }
}
