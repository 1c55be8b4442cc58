/*
 * A search screen over local albums, artists, playlists and songs. Each non-empty edit of the
 * input field saves the text in query and calls getSearch, which hides the list, runs the four
 * loaders in the background into shared fields, and back on the UI thread builds a new
 * SearchLocalAdapter over the merged list. The host activity must implement four listener
 * interfaces; onAttach checks this, and the listeners are passed to each adapter so taps on
 * results reach the activity. Pull-to-refresh reruns the search with the last query, and the back
 * icon posts an "openMenu" event to MainActivity through EventBus.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.SearchLocalAdapter;
import com.valnerix.android.dataloader.LocalAlbumLoader;
import com.valnerix.android.dataloader.LocalArtistLoader;
import com.valnerix.android.dataloader.LocalAudioLoader;
import com.valnerix.android.dataloader.LocalPlaylistLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.AlbumListener;
import com.valnerix.android.listener.ArtistListener;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.PlaylistListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class SearchLocalFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used as the log tag in onHiddenChanged.
     */
    private final String TAG = SearchLocalFragment.class.getSimpleName();

    private Helper helper;

    private SharedPreferences pref;

    private ImageView back, clear;

    private EditText inputText;

    private FadeTextView emptyText;

    private ProgressBar progress;

    private RecyclerView recyclerView;

    private SwipeRefreshLayout refreshView;

    /**
     * Written on the UI thread by the text watcher, but read by doInBackground when the task
     * actually runs, not when it is queued, so a queued search may use text typed after it was
     * started.
     */
    private String query;

    private SearchLocalAdapter searchLocalAdapter;

    private AlbumListener albumListener;
    private ArtistListener artistListener;
    private PlaylistListener playlistListener;
    private LocalAudioListener localAudioListener;

    /**
     * Holds albums, then artists, playlists and songs in that order; it stays null until a search
     * runs with the storage permission granted.
     */
    private List<Object> searchList;
    /**
     * Only this list decides whether the empty text is shown in setEmptyText.
     */
    private List<LocalAudio> localAudioList;
    private List<LocalAlbum> localAlbumList;
    private List<LocalArtist> localArtistList;
    private List<LocalPlaylist> localPlaylistList;

    private FastScroller fastScroller;

    /** Searches run one at a time, in the order typed, as they share the fields above. */
    private static final Executor SEARCH_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Needed before inflating, because the layout is picked by the helper's dark-theme flag.
        this.helper = Helper.getInstance(getActivity());

        View rootView = inflater.inflate(helper.isThemeDark() ?
                R.layout.lay_activity_search_dark : R.layout.lay_activity_search_light, container, false);

        // Finds back and clear, so it has to run before setOnClickListeners, which would otherwise
        // receive nulls.
        initComponents(rootView);
        setOnClickListeners(back, clear);

        searchViewTextChangeListener();
        searchViewEditorClickListener();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof AlbumListener) {
            albumListener = (AlbumListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement AlbumListener");
        }

        if (context instanceof ArtistListener) {
            artistListener = (ArtistListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ArtistListener");
        }

        if (context instanceof PlaylistListener) {
            playlistListener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlaylistListener");
        }

        if (context instanceof LocalAudioListener) {
            localAudioListener = (LocalAudioListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocalAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listeners drops the references to the activity; a search that finishes
        // after this returns early in onPostExecute because getActivity() is then null.
        albumListener = null;
        artistListener = null;
        playlistListener = null;
        localAudioListener = null;
    }

    private void initComponents(View rootView) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        back = rootView.findViewById(R.id.ic_search_menu);
        clear = rootView.findViewById(R.id.clear);
        // Hidden until the text watcher sees input.
        clear.setVisibility(View.GONE);
        progress = rootView.findViewById(R.id.progress);
        inputText = rootView.findViewById(R.id.text);
        emptyText = rootView.findViewById(R.id.empty_text);
        refreshView = rootView.findViewById(R.id.refresh);
        if (helper.isThemeDark()) {
            // Only the dark theme sets the refresh colour; the light theme keeps the default
            // spinner colours.
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        recyclerView = rootView.findViewById(R.id.rv_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // Shares the "fast_scroll" key with LocalSettingsFragment; when it has never been set, the
        // default of true shows the scroller.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void searchViewTextChangeListener() {
        inputText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Any change first shows the clear icon, and the branch below hides it again when
                // the text is empty; below Jelly Bean the icon stays GONE as set in
                // initComponents.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clear.setVisibility(View.VISIBLE);
                }
                // Empty text starts no search, so the previous results stay on screen; for
                // example, tapping clear after "ab" hides the icon but leaves the results for "ab"
                // shown.
                if (String.valueOf(s).isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        clear.setVisibility(View.GONE);
                } else {
                    // Reads the field rather than s; both hold the same text at this point.
                    query = inputText.getText().toString();

                    getSearch();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    private void searchViewEditorClickListener() {
    }

    /**
     * Every call starts a new task; fast typing queues several searches, which run one after the
     * other, so the last one typed fills the shared lists and the adapter last.
     */
    private void getSearch() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread as soon as executeOnExecutor is called, so
                // the list hides at once even when the search itself waits behind earlier ones.
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Covers a fragment that was detached while its task waited on the executor.
                if (getActivity() == null) {
                    return null;
                }

                // Without the permission nothing is loaded, and the fields keep the previous
                // search's lists, or null before any search has loaded them, which then go to the
                // new adapter.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAlbumList = LocalAlbumLoader.getAlbums(getActivity(), query);
                    localArtistList = LocalArtistLoader.getArtists(getActivity(), query);
                    localPlaylistList = LocalPlaylistLoader.getPlaylists(getActivity(), query);
                    localAudioList = LocalAudioLoader.searchSongs(getActivity(), query);

                    // A fresh list each run, so the list object handed to an earlier adapter is
                    // not changed by this run.
                    searchList = new ArrayList<>();

                    searchList.addAll(localAlbumList);
                    searchList.addAll(localArtistList);
                    searchList.addAll(localPlaylistList);
                    searchList.addAll(localAudioList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs before the activity check below, but setEmptyText makes the same check
                // itself.
                setEmptyText();

                if (getActivity() == null) {
                    return;
                }

                // Every search builds a new adapter and replaces the previous one rather than
                // updating it.
                searchLocalAdapter = new SearchLocalAdapter(
                        getActivity(), query, searchList, albumListener,
                        artistListener, playlistListener, localAudioListener);
                recyclerView.setAdapter(searchLocalAdapter);

                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));

                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(SEARCH_EXECUTOR);
    }

    private void setEmptyText() {
        if (getActivity() == null) {
            return;
        }

        // Only songs count: a query matching 2 albums and 0 songs shows the empty text above the 2
        // album rows, and a null song list hides it.
        if (localAudioList != null && localAudioList.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        if (!hidden) {
            if (getActivity() != null) {
                Helper.showKeyboard(getActivity());
                // Simulate a tap on the input field so it takes focus
                new Handler().postDelayed(() -> {
                    inputText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                    inputText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                }, 200);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the progress bar shown in onPreExecute marks the
        // search instead, and if nothing was ever typed, query is null when passed to the loaders.
        refreshView.setRefreshing(false);

        getSearch();
    }

    @Override
    public void onClick(View v) {
        // Addressed to MainActivity, whose subscriber picks events by its simple class name.
        String[] tag = {MainActivity.class.getSimpleName()};
        switch (v.getId()) {
            case R.id.ic_search_menu:
                EventBus.getDefault().post(new Data(tag, "openMenu"));
                break;
            case R.id.clear:
                // Setting empty text fires afterTextChanged, which hides the clear icon and starts
                // no search.
                inputText.setText("");
                break;
        }
    }
}
