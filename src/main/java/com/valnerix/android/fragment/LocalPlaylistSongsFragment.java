/*
 * Shows the songs of one local playlist, or the last-added audios when the playlist id is -1,
 * under a collapsing header with a blurred default cover. Each time the fragment is un-hidden, it
 * reads the LocalPlaylist from its arguments, starts the blur task and reloads the songs. The
 * reload runs on a thread-pool AsyncTask that fills localAudioList in the background and then
 * builds a fresh LocalAudioAdapter on the main thread. The sort menu, swipe refresh and an
 * "updateList" event addressed to this class all reload from the same playlist id. Clicks reach
 * the main activity only as posted Data events tagged with its simple name.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.dataloader.LastAddedLoader;
import com.valnerix.android.dataloader.PlaylistAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.PlaylistDeleteListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.view.FastScroller;
import com.google.android.material.appbar.AppBarLayout;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the app bar's offset listener, the click listener for the header buttons and the
 * swipe-refresh listener, so all three kinds of callback end up in this one instance.
 */
public class LocalPlaylistSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Also the event-bus address: onEvent acts only on Data whose tag array contains this exact
     * name.
     */
    private final String TAG = LocalPlaylistSongsFragment.class.getSimpleName();
    private View shadow;
    private FrameLayout collapsingInside;
    private ImageView playlistCover, playlistCoverMid, goBack, goBack2, playlistAction, playlistAction2;
    private TextView playlistName;
    private Toolbar toolbarBack, toolbar;
    private FadeTextView emptyText;
    private LinearLayout sectionAction, playAllPlaylistSongs;
    private AppBarLayout appBarLayout;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    /**
     * Set only in onHiddenChanged from the "local_playlist" argument; refresh, sort and events
     * read its id afterwards, so they rely on the fragment having been shown at least once.
     */
    private LocalPlaylist localPlaylist;
    private SharedPreferences pref;
    private LocalAudioAdapter localAudioAdapter;
    private LocalAudioListener listener;
    private Helper helper;
    /**
     * Written on the worker thread in doInBackground and read on the main thread by onPostExecute,
     * onClick and onEvent. It stays null until a load runs with storage permission granted, and it
     * keeps its previous value when permission is missing.
     */
    private List<LocalAudio> localAudioList;
    private FastScroller fastScroller;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    /**
     * True while the expanded header (sectionAction) is showing, so onOffsetChanged runs each
     * show/hide transition once per crossing instead of on every offset callback.
     */
    private boolean isVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View rootView;
        if (helper.isThemeDark()) {
            rootView = inflater.inflate(R.layout.lay_frag_local_playlist_songs_dark, container, false);
        } else {
            rootView = inflater.inflate(R.layout.lay_frag_local_playlist_songs_light, container, false);
        }
        initComponents(rootView);
        setOnClickListeners(playAllPlaylistSongs, playlistAction, playlistAction2, goBack, goBack2);
        setSortListener();
        return rootView;
    }

    private void setSortListener() {
        // Handed to each new adapter; the chosen item's order value is stored as
        // "local_audio_sort" and the current playlist is loaded again. Returning false leaves the
        // click reported as not consumed.
        menuItemClickListener = item -> {
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getPlaylistSongs(localPlaylist.getId());
            return false;
        };
    }

    /**
     * Sets OnClickListener to all given parameters
     */
    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View rootView) {
        // Must be loaded before the fast scroller reads "fast_scroll" at the end of this method.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        shadow = rootView.findViewById(R.id.shadow);
        emptyText = rootView.findViewById(R.id.empty_text);
        refreshView = rootView.findViewById(R.id.refresh);
        if (helper.isThemeDark()) {
            // Only the dark theme recolours the refresh spinner; the light theme keeps the
            // widget's default colours.
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        collapsingInside = rootView.findViewById(R.id.collapsing_inside);
        playAllPlaylistSongs = rootView.findViewById(R.id.play_all_local_playlist_songs);
        goBack = rootView.findViewById(R.id.ic_local_playlist_back);
        goBack2 = rootView.findViewById(R.id.ic_local_playlist_back2);
        playlistAction = rootView.findViewById(R.id.ic_local_playlist_action);
        playlistAction2 = rootView.findViewById(R.id.ic_local_playlist_action2);
        playlistName = rootView.findViewById(R.id.playlist_name);
        playlistCover = rootView.findViewById(R.id.playlist_cover);
        playlistCoverMid = rootView.findViewById(R.id.playlist_cover_mid);
        sectionAction = rootView.findViewById(R.id.section_action);
        toolbarBack = rootView.findViewById(R.id.toolbar_back);
        toolbar = rootView.findViewById(R.id.toolbar);
        appBarLayout = rootView.findViewById(R.id.app_bar_layout);
        // Makes onOffsetChanged drive the header fade and the toolbar swap.
        appBarLayout.addOnOffsetChangedListener(this);
        progress = rootView.findViewById(R.id.progress);
        recyclerView = rootView.findViewById(R.id.rv_local_playlist_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // "fast_scroll" defaults to true; onHiddenChanged reads it again on every show so that a
        // changed preference takes effect.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets color for the ActionBar text and icons based on whether the fragment is visible or not
     */
    public void setActionBarTextColor(boolean isVisible) {
        // setSystemUiVisibility replaces the whole flag set. With the header visible, the dark
        // theme clears every flag and the light theme sets only the light navigation bar. Once the
        // header is collapsed, both light bars are set, but only from API 23; below that this
        // branch changes nothing.
        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (isVisible) {
                decorView.setSystemUiVisibility(helper.isThemeDark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    private void getPlaylistSongs(final long id) {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list stays hidden behind the progress bar until onPostExecute attaches the
                // new adapter.
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAudioList = new ArrayList<>();
                    // -1 marks the last-added pseudo-playlist; onEvent uses the same check, so
                    // both paths load the same source.
                    if (id == -1) {
                        localAudioList = LastAddedLoader.getLastAddedAudios(context);
                    } else {
                        localAudioList = PlaylistAudioLoader.getSongsInPlaylist(context, id);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs before the activity check; setEmptyText does its own getActivity test and
                // hides the text when detached.
                setEmptyText();
                if (getActivity() == null) {
                    return;
                }
                // A new adapter is built on every load instead of updating the old one, so any
                // scroll position is lost. The current sort listener and the activity listener are
                // passed into it.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener, null, menuItemClickListener, true, false, true);
                recyclerView.setAdapter(localAudioAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
                // Called after every load; it registers the same RecyclerView for a context menu
                // again.
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyText() {
        // An empty list shows the animated empty text and collapses the app bar, which through
        // onOffsetChanged switches to the compact toolbar. A null list, a non-empty list or a
        // detached fragment hides the text and expands the bar.
        if (localAudioList != null && localAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
            appBarLayout.setExpanded(false, true);
        } else {
            emptyText.setVisibility(View.GONE);
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: " + hidden);
        if (!hidden) {
            // The arguments are read again on every show, so one instance can show a different
            // playlist each time; the playlist name falls back to an empty string.
            if (getArguments() != null && getActivity() != null) {
                localPlaylist = getArguments().getParcelable("local_playlist");
                playlistName.setText(localPlaylist != null ? localPlaylist.getName() : "");
                new setBlurredPlaylistArt().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setActionBarTextColor(true);
                // The empty text is hidden until the new load decides whether the list is empty.
                emptyText.setVisibility(View.GONE);
                getPlaylistSongs(localPlaylist.getId());
            }
        }
        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the progress bar shown in onPreExecute stands in
        // for it during the reload.
        refreshView.setRefreshing(false);
        getPlaylistSongs(localPlaylist.getId());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids registering twice. Events are received only between onStart and onStop,
        // so updates posted while the fragment is stopped are not seen.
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
                                if (localPlaylist.getId() == -1) {
                                    localAudioList = LastAddedLoader.getLastAddedAudios(getActivity());
                                } else {
                                    localAudioList = PlaylistAudioLoader.getSongsInPlaylist(getActivity(), localPlaylist.getId());
                                }
                                localAudioAdapter.updateList(localAudioList);
                                break;
                            default:
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented to make sure the parent activity has implemented LocalAudioListener
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity itself serves as the LocalAudioListener given to every adapter; attaching
        // to any other context throws.
        if (context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocalAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // offset runs from 0 when fully expanded down to minus the total scroll range when
        // collapsed. With a range of 400 and an offset of -100, the inside alpha is 0.75 and the
        // shadow alpha is 0.25; at -400 they are 0 and 1.
        final float collapsingInsideAlpha = 1 + (float) offset / appBarLayout.getTotalScrollRange();
        final float shadowAlpha = (float) Math.abs(offset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(collapsingInsideAlpha);
        shadow.setAlpha(shadowAlpha);

        // The inside alpha reaches exactly 0 only when the bar is fully collapsed. In the light
        // theme the status bar icons are darkened, and the action section is faded out 100 ms
        // after its scale animation starts.
        if (collapsingInsideAlpha == 0 && isVisible) {
            if (!helper.isThemeDark()) {
                setActionBarTextColor(false);
            }
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(anim);
            new Handler().postDelayed(() -> sectionAction.setAlpha(0), 100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (collapsingInsideAlpha != 0 && !isVisible) {
            setActionBarTextColor(true);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1.0f);
            sectionAction.getChildAt(0).startAnimation(anim);
            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles clicks on the play-all, back and playlist action views
     */
    @Override
    public void onClick(View v) {
        // A one-element tag array addresses the posted events to MainActivity by its simple name.
        String[] tag = new String[1];
        switch (v.getId()) {
            case R.id.play_all_local_playlist_songs:
                // Play-all posts the whole list with its first item as the starting track; nothing
                // is posted for a null or empty list.
                if (localAudioList != null && !localAudioList.isEmpty()) {
                    tag[0] = MainActivity.class.getSimpleName();
                    EventBus.getDefault().post(new Data(tag, "playAllLocalAudios", localAudioList, localAudioList.get(0)));
                }
                break;
            case R.id.ic_local_playlist_back:
            case R.id.ic_local_playlist_back2:
                tag[0] = MainActivity.class.getSimpleName();
                EventBus.getDefault().post(new Data(tag, "goBack"));
                break;
            case R.id.ic_local_playlist_action:
            case R.id.ic_local_playlist_action2:
                if (getActivity() != null) {
                    // The dialog gets showLocalPlaylistFragment so that it can send the main
                    // activity back to the playlist list.
                    helper.showLocalPlaylistBottomActionDialog(getActivity(), getActivity().getSupportFragmentManager(), localPlaylist, showLocalPlaylistFragment);
                }
                break;
        }
    }

    /**
     * Callback handed to the playlist action dialog; when it is invoked, it posts
     * "showLocalPlaylistFragment" to the main activity.
     */
    PlaylistDeleteListener showLocalPlaylistFragment = () -> {
        String[] tag = new String[]{MainActivity.class.getSimpleName()};
        EventBus.getDefault().post(new Data(tag, "showLocalPlaylistFragment"));
    };

    /**
     * Creates a blurred image of the default playlist icon and sets it as the playlist cover
     */
    private class setBlurredPlaylistArt extends AsyncTask<Bitmap, Void, List<Drawable>> {
        /**
         * A new task instance is created on each show, so this list starts empty and holds at most
         * one blurred drawable.
         */
        List<Drawable> drawableList = new ArrayList<>();

        @Override
        protected List<Drawable> doInBackground(Bitmap... params) {
            try {
                // Any failure while rendering or blurring is printed and swallowed, which leaves
                // the list empty for onPostExecute.
                Bitmap bitmap = helper.getBitmapFromVectorDrawable(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light);
                Drawable drawable = helper.convertBitmapToBlurredDrawable(bitmap, getActivity(), 6);
                drawableList.add(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawables) {
            if (getActivity() != null) {
                // The blurred cover is set only when the blur succeeded; if it failed, the list is
                // empty at this point.
                if (!drawables.isEmpty()) {
                    // The blurred drawable is used as both the source and the placeholder, and the
                    // memory cache is skipped.
                    Glide.with(getActivity())
                            .load(drawables.get(0))
                            .centerInside()
                            .skipMemoryCache(true)
                            .placeholder(drawables.get(0))
                            .into(playlistCover);
                }

                // The middle image always gets the plain default icon for the theme, whether or
                // not the blur succeeded.
                Glide.with(getActivity())
                        .load(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light)
                        .centerInside()
                        .skipMemoryCache(true)
                        .into(playlistCoverMid);
            }
        }
    }
}
