/*
 * Shows the songs of one local artist under a collapsing header and loads them on demand. Each
 * time the fragment is unhidden, onHiddenChanged reads the artist from its arguments, starts a
 * task that sets the default cover images, and calls getArtistSongs. getArtistSongs fills
 * localAudioList on a single background executor and then builds a new LocalAudioAdapter on the
 * main thread. The sort menu and swipe refresh call the same loader again with the stored
 * artistId. onOffsetChanged fades the header as the app bar collapses and swaps the two toolbars,
 * tracking the swap in isVisible, while clicks are posted to MainActivity as Data events over
 * EventBus.
 */
package com.valnerix.android.fragment;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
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
import com.valnerix.android.dataloader.ArtistAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.view.FastScroller;
import com.google.android.material.appbar.AppBarLayout;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalArtistSongsFragment extends Fragment implements
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = LocalArtistSongsFragment.class.getSimpleName();

    private LocalAudioAdapter localAudioAdapter;
    private LocalArtist artist;
    private LocalAudio localAudio;
    private LocalAudioListener listener;
    private List<LocalAudio> localAudioList;
    private Helper helper;
    private SharedPreferences pref;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    /**
     * True while the expanded header (action section and back toolbar) is showing; onOffsetChanged
     * flips it only when the header alpha reaches or leaves zero, so each swap animation runs once
     * per collapse or expand rather than on every offset change.
     */
    private boolean isVisible = true;

    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    private ProgressBar progress;
    private ImageView goBack, goBack2, artistAction, artistAction2,
            artistCover, artistCoverMid;
    /**
     * Id of the artist shown now, set in onHiddenChanged and reused by refresh and the sort menu
     * so they reload the same artist.
     */
    private long artistId;

    /** Song loads run one at a time, in the order asked, as they share localAudioList. */
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    private AppBarLayout appBarLayout;
    private View shadow;
    private TextView artistName;
    private FadeTextView emptyText;
    private LinearLayout playAllArtistSongs, sectionAction;
    private FrameLayout collapsingInside;
    private RelativeLayout toolbarInside;
    private Toolbar toolbarBack, toolbar;
    private FastScroller fastScroller;

    public LocalArtistSongsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        // The dark or light layout is chosen once, when the view is made, so a theme change takes
        // effect only with a new view.
        View root = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_local_artist_songs_dark :
                R.layout.lay_frag_local_artist_songs_light, container, false);

        initComponents(root);
        setOnClickListeners(goBack, goBack2, artistAction, artistAction2, playAllArtistSongs);

        // This only builds the menu listener; it is handed to each new adapter in getArtistSongs,
        // so it has to exist before the first load.
        setSortListener();

        return root;

    }

    private void setSortListener() {

        menuItemClickListener = item -> {
            // The clicked item's order value is saved under local_audio_sort before the reload is
            // started; returning false leaves the click unconsumed.
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getArtistSongs(artistId);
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

        shadow = root.findViewById(R.id.shadow);
        emptyText = root.findViewById(R.id.empty_text);
        refreshView = root.findViewById(R.id.refresh);
        if (helper.isThemeDark()) {
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        collapsingInside = root.findViewById(R.id.collapsing_inside);
        playAllArtistSongs = root.findViewById(R.id.play_all_local_artist_songs);
        goBack = root.findViewById(R.id.ic_local_artist_back);
        goBack2 = root.findViewById(R.id.ic_local_artist_back2);
        artistAction = root.findViewById(R.id.ic_local_artist_action);
        artistAction2 = root.findViewById(R.id.ic_local_artist_action2);
        artistName = root.findViewById(R.id.artist_name);
        artistCover = root.findViewById(R.id.artist_cover);
        artistCoverMid = root.findViewById(R.id.artist_cover_mid);
        sectionAction = root.findViewById(R.id.section_action);
        toolbarBack = root.findViewById(R.id.toolbar_back);
        toolbar = root.findViewById(R.id.toolbar);
        toolbarInside = root.findViewById(R.id.toolbar_inside);
        appBarLayout = root.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        progress = root.findViewById(R.id.progress);
        recyclerView = root.findViewById(R.id.rv_local_artist_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // fast_scroll defaults to true when unset; onHiddenChanged applies it again on every show,
        // so a changed setting appears on the next visit.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ?
                View.VISIBLE : View.GONE);

    }


    // set ActionBar Text Color
    public void setActionBarTextColor(boolean gotoLight) {

        if (getActivity() != null) {

            View view = getActivity().getWindow().getDecorView();
            // true gives the state for the expanded header over the cover; false is used when the
            // header has collapsed on the light theme.
            if (gotoLight) {
                // light status bar text, light navigation bar only on light theme
                view.setSystemUiVisibility(helper.isThemeDark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                // dark status bar text
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }

        }

    }


    /**
     * Loads the artist's songs off the main thread. If storage permission is missing,
     * localAudioList keeps its previous value, which is null on first load. Calls that overlap run
     * one after the other, so the last one asked sets the adapter last.
     */
    private void getArtistSongs(long artistId) {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();

        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list is made invisible rather than gone, so it keeps its space in the layout
                // while the progress bar shows.
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    // Written on the worker thread and read later on the main thread in
                    // onPostExecute and onClick; the single executor keeps two loads from writing
                    // it at the same time.
                    localAudioList = ArtistAudioLoader.getSongsForArtist(context, artistId);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // This runs before the detached check because setEmptyText tests getActivity
                // itself; a null list, as when permission is missing, hides the empty text and
                // expands the header.
                setEmptyText();

                if (getActivity() == null) {
                    return;
                }

                // A fresh adapter is built on each load instead of updating the old one, so the
                // current list, listener and sort menu listener are all taken as they are at this
                // moment.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList,
                        listener, null, menuItemClickListener,
                        true, false, false);
                recyclerView.setAdapter(localAudioAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                // The layout animation is set on every load so the rows of each new list run the
                // fall-down animation.
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(),
                        R.anim.layout_fall_down));
                registerForContextMenu(recyclerView);
            }
        };

        task.executeOnExecutor(LOAD_EXECUTOR);
    }

    private void setEmptyText() {

        if (localAudioList != null && localAudioList.size() == 0
                && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
            // An empty list collapses the header with animation, which makes onOffsetChanged swap
            // to the collapsed toolbar.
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

        // Loading happens only when the fragment is being shown, has arguments and is attached;
        // hiding it only logs.
        if (!hidden && getArguments() != null && getActivity() != null) {

            artist = getArguments().getParcelable("local_artist");
            localAudio = getArguments().getParcelable("local_audio");
            // When only a song was passed, a LocalArtist is built from that song's artist id and
            // name, with zeros in its two remaining fields.
            if (artist == null && localAudio != null) {
                artist = new LocalArtist(localAudio.getArtistId(), localAudio.getArtist(), 0, 0);
            }
            if (artist != null) {
                artistId = artist.getId();
                artistName.setText(artist.getName());
                // The cover task runs on the shared pool, apart from LOAD_EXECUTOR, so it does not
                // wait behind queued song loads.
                new setBlurredArtistArt().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Expanding without animation makes each visit start with the full header, even if
                // the last visit ended collapsed.
                appBarLayout.setExpanded(true, false);
                setActionBarTextColor(true);
                getArtistSongs(artistId);
            }
        }

        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ?
                    View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception, when
        // onStart runs again before a matching onStop.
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
        // The host activity is kept as the listener passed to every adapter; attaching to any
        // other host throws at once.
        if (context instanceof LocalAudioListener) {
            listener = ((LocalAudioListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LocalAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

        // offset runs from 0 when fully expanded to minus the total scroll range when fully
        // collapsed. With a range of 400 and offset -100, alpha is 1 - 0.25 = 0.75 and shadow is
        // 0.25; at -400, alpha is exactly 0 and shadow is 1.
        float alphaValue = 1 + (float) offset / appBarLayout.getTotalScrollRange();
        float shadowAlphaValue = (float) Math.abs(offset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(alphaValue);
        shadow.setAlpha(shadowAlphaValue);

        // The exact-zero test is met only at full collapse; any partial expand lifts alpha above
        // zero and takes the second branch once, since isVisible gates both branches.
        if (alphaValue == 0 && isVisible) {
            if (!helper.isThemeDark()) {
                setActionBarTextColor(false);
            }
            Animation animFabOut = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(animFabOut);
            // Alpha is dropped 100 ms later so the scale animation on the first child has started
            // before the whole section vanishes.
            new Handler().postDelayed(() -> sectionAction.setAlpha(0f),100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (alphaValue != 0 && !isVisible) {
            setActionBarTextColor(true);
            Animation animFabIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1f);
            sectionAction.getChildAt(0).startAnimation(animFabIn);
            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.play_all_local_artist_songs:
                // Nothing is posted before a load has filled the list or when it is empty;
                // otherwise the whole list goes to MainActivity, with its first song as the one to
                // start.
                if (localAudioList != null && !localAudioList.isEmpty()) {
                    EventBus.getDefault().post(new Data(
                            new String[]{MainActivity.class.getSimpleName()},
                            "playAllLocalAudios", localAudioList, localAudioList.get(0)));
                }
                break;

            case R.id.ic_local_artist_back:
                EventBus.getDefault().post(new Data(
                        new String[]{MainActivity.class.getSimpleName()}, "goBack"));
                break;

            case R.id.ic_local_artist_back2:
                EventBus.getDefault().post(new Data(
                        new String[]{MainActivity.class.getSimpleName()}, "goBack"));
                break;

            case R.id.ic_local_artist_action:
                if (getActivity() != null) {
                    helper.showLocalArtistActionBottomDialog(getActivity(),
                            getActivity().getSupportFragmentManager(), artist);
                }
                break;

            case R.id.ic_local_artist_action2:
                if (getActivity() != null) {
                    helper.showLocalArtistActionBottomDialog(getActivity(),
                            getActivity().getSupportFragmentManager(), artist);
                }
                break;

        }

    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, because getArtistSongs shows its own progress bar while
        // loading.
        refreshView.setRefreshing(false);
        getArtistSongs(artistId);
    }


    @SuppressLint("StaticFieldLeak")
    private class setBlurredArtistArt extends AsyncTask<Bitmap, Void, List<Drawable>> {

        /**
         * A new task object is made for each show, so this list holds at most the one blurred
         * drawable from this run.
         */
        List<Drawable> drawableList = new ArrayList<>();

        @Override
        protected List<Drawable> doInBackground(Bitmap... bitmaps) {

            // Any failure is printed and leaves the list empty, which onPostExecute checks before
            // using the first element.
            try {

                int drawable = helper.isThemeDark() ?
                        R.drawable.ic_def_artist_dark : R.drawable.ic_def_artist_light;

                Bitmap bitmap = helper.getBitmapFromVectorDrawable(drawable);

                Drawable blurredDrawable = helper.convertBitmapToBlurredDrawable(
                        bitmap, getActivity(), 6);

                drawableList.add(blurredDrawable);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return drawableList;
        }

        @SuppressLint("CheckResult")
        @Override
        protected void onPostExecute(List<Drawable> drawables) {

            // Skipped when the fragment is detached, since Glide.with here needs the activity.
            if (getActivity() != null) {
                // The blurred cover is set only when blurring succeeded; the list is empty when it
                // failed. Memory caching is skipped so each visit decodes fresh.
                if (!drawables.isEmpty()) {
                    Glide.with(getActivity())
                            .load(drawables.get(0))
                            .centerInside()
                            .skipMemoryCache(true)
                            .placeholder(drawables.get(0))
                            .into(artistCover);
                }
                // The middle cover always gets the plain default icon for the theme, whether or
                // not blurring worked.
                Glide.with(getActivity())
                        .load(helper.isThemeDark() ? R.drawable.ic_def_artist_dark :
                                R.drawable.ic_def_artist_light)
                        .centerInside()
                        .skipMemoryCache(true)
                        .into(artistCoverMid);
            }

        }
    }

}
