/*
 * Lists every local song on the device, loading it on a worker thread and rebuilding a
 * LocalAudioAdapter on each pull-to-refresh, sort choice or "updateList" event. The first time the
 * fragment is shown without an adapter, it either loads directly or, when the "auto_scan"
 * preference is on, hands the current songs and the Music and Download folders to helper.scanFiles
 * instead. A chosen sort order is saved under "local_audio_sort" before the list is reloaded. Menu
 * and search clicks are posted on the EventBus for MainActivity. The host must implement
 * LocalAudioListener.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.dataloader.LocalAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalAllSongsFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Simple class name, used as the log tag and as the address that Data events must carry to
     * reach onEvent.
     */
    private final String TAG = LocalAllSongsFragment.class.getSimpleName();
    private SharedPreferences pref;
    private Helper helper;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private FadeTextView emptyText;
    private ImageView openMenu;
    private ImageView search;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshView;
    private LocalAudioListener listener;
    /**
     * Created in onCreateView and passed to each adapter; a chosen item saves the sort order and
     * reloads.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    /**
     * Written on the worker thread and read in onPostExecute; it stays null until a load runs with
     * the storage permission granted.
     */
    private List<LocalAudio> localAudioList;
    private LocalAudioAdapter localAudioAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View root = inflater.inflate(helper.isThemeDark() ?
                R.layout.lay_frag_local_all_songs_dark : R.layout.lay_frag_local_all_songs_light, container, false);
        initComponents(root);
        setOnClickListeners(openMenu, search);
        // Must run before the first load, since getLocalAllSongs passes menuItemClickListener into
        // the adapter.
        setSortListener();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setSortListener() {
        menuItemClickListener = item -> {
            // The item's order in its menu is stored as the sort key; with apply() the write
            // finishes asynchronously while the reload starts at once.
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getLocalAllSongs();
            // Returning false reports the click as not consumed.
            return false;
        };
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View root) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        openMenu = root.findViewById(R.id.ic_local_all_songs_menu);
        search = root.findViewById(R.id.search);
        progress = root.findViewById(R.id.progress);
        emptyText = root.findViewById(R.id.empty_text);
        refreshView = root.findViewById(R.id.refresh);

        if (helper.isThemeDark()) {
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);

        recyclerView = root.findViewById(R.id.rv_local_all_songs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The "fast_scroll" preference defaults to true; onHiddenChanged reads it again so a
        // change applies when the fragment is shown.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        // Runs only on being shown and only until an adapter exists; later reloads come from
        // refresh, sort or events.
        if (!hidden && localAudioAdapter == null && getActivity() != null) {
            // With "auto_scan" on (the default), no load starts here: the list stays hidden behind
            // the progress bar, and in this class getLocalAllSongs then runs only from refresh, a
            // sort choice or an "updateList" event.
            if (pref.getBoolean("auto_scan", true)) {
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                // Unlike getLocalAllSongs, the current songs are read on the main thread here,
                // from a cursor built with null for both of its last two arguments.
                helper.scanFiles(LocalAudioLoader.getSongsForCursor(LocalAudioLoader
                                .makeSongCursor(getActivity(), null, null)),
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                        false, getView());
            } else {
                getLocalAllSongs();
            }
        }
        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ?
                    View.VISIBLE : View.GONE);
        }
    }

    private void getLocalAllSongs() {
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
                // Without the permission the list keeps its previous value, null on a first load.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAudioList = LocalAudioLoader.getSongsForCursor(
                            LocalAudioLoader.makeSongCursor(context, null, null));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs before the detach check, and hides the text itself once getActivity() is
                // null.
                setEmptyText();
                // When detached, no adapter is built and the progress bar stays up;
                // localAudioAdapter keeps its old value, so a first load that hits this is retried
                // the next time the fragment is shown.
                if (getActivity() == null) return;
                // Rebuilt on every load, so a new sort order or a refreshed song list replaces the
                // whole adapter.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener,
                        null, menuItemClickListener, false, false, false);
                recyclerView.setAdapter(localAudioAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(
                        getActivity(), R.anim.layout_fall_down);
                recyclerView.setLayoutAnimation(animationController);

                // Repeated on every load; the same RecyclerView is registered each time.
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyText() {
        // An empty list shows the animated text, while null or a list of 5 songs hides it; it also
        // stays hidden once the fragment is detached.
        if (localAudioList != null && localAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() == null) return;
        // An event can name several targets; it is handled once for each tag equal to TAG, and
        // only if its action is non-null.
        for (String tag : data.getTag()) {
            if (tag.equals(TAG) && data.getAction() != null) {
                switch (data.getAction()) {
                    case "updateList":
                        // Lets other components ask for a fresh load through the EventBus without
                        // holding a reference to this fragment.
                        getLocalAllSongs();
                        break;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement LocalAudioListener, instead of later
        // when the adapter uses it.
        if (context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LocalAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An adapter built after this point receives a null listener.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The tag array addresses these events to subscribers that match MainActivity's simple
        // name.
        String[] tag = {MainActivity.class.getSimpleName()};
        int id = v.getId();
        if (id == R.id.ic_local_all_songs_menu) {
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
        getLocalAllSongs();
    }
}
