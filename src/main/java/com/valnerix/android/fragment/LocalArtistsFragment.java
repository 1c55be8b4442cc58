/*
 * Lists the local artists returned by LocalArtistLoader and gives the adapter the host's
 * ArtistListener. getLocalArtists loads the list the first time the fragment is unhidden and again
 * on each swipe refresh. It fills localArtistList on a worker thread, and onPostExecute then
 * builds a new LocalArtistAdapter from it. The menu and search icons only post Data events tagged
 * for MainActivity over EventBus.
 */
package com.valnerix.android.fragment;

import android.annotation.SuppressLint;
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
import com.valnerix.android.adapter.LocalArtistAdapter;
import com.valnerix.android.dataloader.LocalArtistLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.ArtistListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalArtistsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = LocalArtistsFragment.class.getSimpleName();

    private ArtistListener listener;
    private LocalArtistAdapter localArtistAdapter;
    /**
     * Null until a load runs with storage permission granted; a load without permission leaves the
     * last value in place.
     */
    private List<LocalArtist> localArtistList;
    private Helper helper;
    private SharedPreferences pref;

    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    private ProgressBar progress;
    private ImageView openMenu, search;
    private FadeTextView emptyText;
    private FastScroller fastScroller;

    public LocalArtistsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        View root = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_local_artists_dark :
                R.layout.lay_frag_local_artists_light, container, false);

        initComponents(root);
        setOnClickListeners(openMenu, search);

        return root;

    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }


    private void initComponents(View root) {

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        openMenu = root.findViewById(R.id.ic_local_artists_menu);
        search = root.findViewById(R.id.search);
        progress = root.findViewById(R.id.progress);
        emptyText = root.findViewById(R.id.empty_text);
        refreshView = root.findViewById(R.id.refresh);
        if (helper.isThemeDark()) {
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        recyclerView = root.findViewById(R.id.rv_local_artists);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // fast_scroll defaults to true when unset, and onHiddenChanged applies it again each time
        // the screen is shown.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ?
                View.VISIBLE : View.GONE);

    }


    /**
     * Reloads the full artist list, running the task on AsyncTask's shared thread pool.
     */
    private void getLocalArtists() {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();

        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list is hidden while loading and shown again in onPostExecute, together with
                // the progress bar.
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    // Without permission the list keeps its earlier value, which is null on the
                    // first load, and the adapter is then built from that value.
                    localArtistList = LocalArtistLoader.getAllArtists(context);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // A null list hides the empty text; only a list that loaded and has no artists
                // shows it.
                setEmptyText();

                // A new adapter is made on each load, taking the listener as it is now; onDetach
                // sets that field to null.
                localArtistAdapter = new LocalArtistAdapter(getActivity(),
                        localArtistList, listener);
                recyclerView.setAdapter(localArtistAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                if (getActivity() != null)
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(),
                            R.anim.layout_fall_down));
                registerForContextMenu(recyclerView);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyText() {

        if (localArtistList != null &&
                localArtistList.size() == 0 && getActivity() != null) {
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

        // The null adapter check limits automatic loading to the first time the screen is shown;
        // later shows keep the current list until a swipe refresh.
        if (!hidden && localArtistAdapter == null && getActivity() != null) {
            getLocalArtists();
        }

        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ?
                    View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The check avoids a second registration, which EventBus rejects, when onStart runs again.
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
            for (String tag : data.getTag()) {
                if (tag.equals(TAG) && data.getAction() != null) {
                    switch (data.getAction()) {

                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ArtistListener; any other host throws while attaching.
        if (context instanceof ArtistListener) {
            listener = ((ArtistListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ArtistListener");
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

            case R.id.ic_local_artists_menu:
                // Both icons only post an action tagged for MainActivity, and handling is left to
                // that subscriber.
                EventBus.getDefault().post(new Data(
                        new String[]{MainActivity.class.getSimpleName()}, "openMenu"));
                break;

            case R.id.search:
                EventBus.getDefault().post(new Data(
                        new String[]{MainActivity.class.getSimpleName()}, "searchLocal"));
                break;

        }

    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, because the load shows its own progress bar.
        refreshView.setRefreshing(false);
        getLocalArtists();
    }
}
