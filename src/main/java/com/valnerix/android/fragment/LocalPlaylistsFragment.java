/*
 * Lists the device's local playlists. The list is loaded the first time the fragment is shown, on
 * a thread-pool AsyncTask that builds the LocalPlaylistAdapter in the background and attaches it
 * on the main thread. Later shows only refresh the fast-scroller visibility. Swipe refresh builds
 * a whole new adapter, while "updateList" events and the create-playlist dialog call updateList on
 * the existing one. Menu and search clicks go to the main activity as Data events tagged with its
 * simple name.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.LocalPlaylistAdapter;
import com.valnerix.android.dataloader.LocalPlaylistLoader;
import com.valnerix.android.dialogpopup.CreateLocalPlaylistDialog;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.PlaylistListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.view.FastScroller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles its own header clicks and swipe refresh.
 */
public class LocalPlaylistsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Event-bus address: onEvent acts only on Data whose tags contain this exact name.
     */
    private final String TAG = LocalPlaylistsFragment.class.getSimpleName();
    private Helper helper;
    private SwipeRefreshLayout refreshView;
    private ProgressBar progress;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    /**
     * A null adapter also means the list has not been loaded; onHiddenChanged, onEvent and the
     * create dialog check it. It stays null if storage permission was never granted.
     */
    private LocalPlaylistAdapter localPlaylistAdapter;
    private ImageView addPlaylist, search, openMenu;
    /**
     * The activity, passed into the adapter when the adapter is built.
     */
    private PlaylistListener listener;
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View rootView;
        if (helper.isThemeDark()) {
            rootView = inflater.inflate(R.layout.lay_frag_local_playlists_dark, container, false);
        } else {
            rootView = inflater.inflate(R.layout.lay_frag_local_playlists_light, container, false);
        }
        initComponents(rootView);
        setOnClickListeners(openMenu, search, addPlaylist);
        return rootView;
    }

    /**
     * Sets OnClickListener to all given parameters
     */
    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Initializes all components and variables required in the fragment
     */
    private void initComponents(View rootView) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addPlaylist = rootView.findViewById(R.id.ic_local_playlist_add);
        openMenu = rootView.findViewById(R.id.ic_local_playlist_menu);
        search = rootView.findViewById(R.id.search);
        progress = rootView.findViewById(R.id.progress);
        refreshView = rootView.findViewById(R.id.refresh);
        if (helper.isThemeDark()) {
            // Only the dark theme recolours the refresh spinner.
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        recyclerView = rootView.findViewById(R.id.rv_local_playlists);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        // The list is loaded only on the first show, or on later shows while no adapter exists
        // yet.
        if (!hidden && localPlaylistAdapter == null) {
            if (getActivity() != null) {
                getLocalPlaylists();
            }
        }
        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    private void getLocalPlaylists() {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The adapter is built on the worker thread with the captured context. Without
                // permission the previous adapter, possibly null, is kept.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localPlaylistAdapter = new LocalPlaylistAdapter(context, LocalPlaylistLoader.getPlaylists(context, true), listener);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Attached even after detaching, and even when null, which then clears the list;
                // only the layout animation needs an activity.
                recyclerView.setAdapter(localPlaylistAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                if (getActivity() != null) {
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
                }
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids registering twice; events are received only between onStart and onStop.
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
    public void onEvent(Data d) {
        if (d.getTag() != null) {
            for (String tag : d.getTag()) {
                if (tag != null && tag.equals(TAG)) {
                    if (d.getAction() != null) {
                        switch (d.getAction()) {
                            case "updateList":
                                // Before the first successful load there is no adapter to update;
                                // the next show loads the list afresh.
                                if (localPlaylistAdapter != null) {
                                    localPlaylistAdapter.updateList();
                                }
                                break;
                            default:
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented to make sure the parent activity has implemented PlaylistListener
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement PlaylistListener throws, so the adapter
        // always receives one.
        if (context instanceof PlaylistListener) {
            listener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlaylistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Handles onClick actions for the views in this fragment
     */
    @Override
    public void onClick(View v) {
        // Built once for every case but used only by the menu and search events.
        String[] tag = new String[]{MainActivity.class.getSimpleName()};
        switch (v.getId()) {
            case R.id.ic_local_playlist_add:
                // The dialog reloads the list through the adapter once a playlist is created, or
                // loads it when no adapter was built yet. It is shown with the child fragment
                // manager so its lifetime is tied to this fragment.
                CreateLocalPlaylistDialog.newInstance(() -> {
                    if (localPlaylistAdapter != null) localPlaylistAdapter.updateList();
                    else getLocalPlaylists();
                }).show(getChildFragmentManager(), "CREATE_PLAYLIST");
                break;
            case R.id.ic_local_playlist_menu:
                // The main activity receives "openMenu" and "searchLocal" with no payload.
                EventBus.getDefault().post(new Data(tag, "openMenu"));
                break;
            case R.id.search:
                EventBus.getDefault().post(new Data(tag, "searchLocal"));
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once, and the whole adapter is rebuilt rather than updated, with
        // the progress bar shown while it loads.
        refreshView.setRefreshing(false);
        getLocalPlaylists();
    }
}
