/*
 * Shows the device's local albums in a vertical list, loading them on a worker thread when the
 * fragment is shown while no adapter exists yet, and again on each pull-to-refresh. onCreateView
 * picks a dark or light layout, finds the views and wires the listeners. getLocalAlbums then hides
 * the list behind a progress bar, fills localAlbumList off the main thread and builds a fresh
 * LocalAlbumAdapter back on it. Clicks on the menu and search icons are posted on the EventBus as
 * Data events tagged for MainActivity. The host context must implement AlbumListener, which is
 * handed to each adapter.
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
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.LocalAlbumAdapter;
import com.valnerix.android.dataloader.LocalAlbumLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.AlbumListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalAlbumsFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Simple class name, used as the log tag and matched against the tags of incoming Data events.
     */
    private final String TAG = LocalAlbumsFragment.class.getSimpleName();
    private SharedPreferences pref;
    private Helper helper;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private FadeTextView emptyText;
    private ImageView openMenu;
    private ImageView search;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshView;
    private AlbumListener listener;

    /**
     * Written by the worker thread and read in onPostExecute; it stays null until a load runs with
     * the storage permission granted.
     */
    private List<LocalAlbum> localAlbumList;
    /**
     * Non-null once a load has finished, which stops onHiddenChanged from loading again.
     */
    private LocalAlbumAdapter localAlbumAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View root = inflater.inflate(helper.isThemeDark() ?
                R.layout.lay_frag_local_albums_dark : R.layout.lay_frag_local_albums_light, container, false);
        initComponents(root);
        // Runs after initComponents, because openMenu and search are still null until it has found
        // them.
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
        openMenu = root.findViewById(R.id.ic_local_albums_menu);
        search = root.findViewById(R.id.search);
        progress = root.findViewById(R.id.progress);
        emptyText = root.findViewById(R.id.empty_text);
        refreshView = root.findViewById(R.id.refresh);

        // Only the dark theme recolours the refresh spinner; the light theme keeps the default
        // colours.
        if (helper.isThemeDark()) {
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);

        recyclerView = root.findViewById(R.id.rv_local_albums);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The "fast_scroll" preference defaults to true, so the scroller shows unless it was
        // switched off; onHiddenChanged reads it again so a change applies the next time the
        // fragment is shown.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getLocalAlbums() {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Without the permission the list keeps its previous value, null on a first load,
                // and the adapter is built from that.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAlbumList = LocalAlbumLoader.getAllAlbums(context);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Checked before the adapter is built, so the empty text reflects the list this
                // load just produced.
                setEmptyText();
                // A new adapter replaces the old one on every load, including refreshes.
                localAlbumAdapter = new LocalAlbumAdapter(getActivity(), localAlbumList, listener);
                recyclerView.setAdapter(localAlbumAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                // The animation is loaded only while attached, because it needs the activity as a
                // context.
                if (getActivity() != null) {
                    LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(
                            getActivity(), R.anim.layout_fall_down);
                    recyclerView.setLayoutAnimation(animationController);
                }

                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyText() {
        // An empty list shows the animated text, while null (for example no permission yet) or a
        // list of 3 albums hides it; it also stays hidden once the fragment is detached.
        if (localAlbumList != null && localAlbumList.size() == 0 && getActivity() != null) {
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
        // Loads only on being shown and only once, because a finished load leaves
        // localAlbumAdapter non-null.
        if (!hidden && localAlbumAdapter == null && getActivity() != null) {
            getLocalAlbums();
        }
        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if an object registers twice, so registration is skipped when it already
        // holds.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement AlbumListener, instead of later when
        // the adapter uses it.
        if (context instanceof AlbumListener) {
            listener = (AlbumListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AlbumListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached host; an adapter built after
        // this gets null.
        listener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() == null) return;
        for (String tag : data.getTag()) {
            if (tag.equals(TAG) && data.getAction() != null) {
                switch (data.getAction()) {

                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Events are addressed by tag, so only subscribers matching MainActivity's simple name act
        // on them.
        String[] tag = {MainActivity.class.getSimpleName()};
        int id = v.getId();
        if (id == R.id.ic_local_albums_menu) {
            EventBus.getDefault().post(new Data(tag, "openMenu"));
        } else if (id == R.id.search) {
            EventBus.getDefault().post(new Data(tag, "searchLocal"));
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; the progress bar shown by onPreExecute marks the load
        // instead.
        refreshView.setRefreshing(false);
        getLocalAlbums();
    }
}
