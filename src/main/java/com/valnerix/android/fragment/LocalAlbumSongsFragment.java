/*
 * Shows the songs of one device album under a collapsing header that carries the album's blurred
 * cover, title and artist. Loading starts in onHiddenChanged when the fragment becomes visible: it
 * reads the album from the arguments (or builds one from a song), starts the cover blur on the
 * shared thread pool, and queues the song query. Each song query replaces localAudioList and
 * installs a new adapter; sorting and pull-to-refresh go through the same loader. Scrolling the
 * app bar fades the header and swaps the two toolbars, and back and play-all are sent to
 * MainActivity over EventBus.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.valnerix.android.dataloader.AlbumAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.util.Util;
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

/**
 * The host activity must implement LocalAudioListener, or onAttach throws.
 */
public class LocalAlbumSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used both as the log tag and as the tag that EventBus events must carry to reach onEvent.
     */
    private final String TAG = LocalAlbumSongsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private FrameLayout collapsingInside;
    private ImageView goBack,
            goBack2,
            albumAction,
            albumAction2,
            albumCover,
            albumCoverMid;
    private TextView albumTitle, albumArtistName;
    private Helper helper;
    private LocalAudioAdapter localAudioAdapter;
    private SwipeRefreshLayout refreshView;
    private FastScroller fastScroller;
    private LocalAudioListener listener;
    private SharedPreferences pref;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    private LocalAlbum localAlbum;
    private LocalAudio localAudio;
    private Toolbar toolbar, toolbarBack;
    private AppBarLayout appBarLayout;
    private RelativeLayout toolbarInside;
    private ProgressBar progress;
    /**
     * Set from the album being shown and reused by sort and refresh. It stays 0 until
     * onHiddenChanged finds an album.
     */
    private long albumId;
    private View shadow;
    /**
     * True while the header action section is showing. onOffsetChanged checks it so the hide and
     * show animations run once per crossing instead of on every offset callback.
     */
    private boolean isVisible = true;
    private LinearLayout sectionAction, playAllAlbumSongs;
    private FadeTextView emptyText;
    /**
     * Written on the worker thread by the loader and read on the main thread by the adapter, the
     * empty text and play-all. It stays null until a load finishes with the storage permission
     * granted.
     */
    private List<LocalAudio> localAudioList;

    /** Song loads run one at a time, in the order asked, as they share localAudioList. */
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        // The layout depends on the theme. All views are looked up before any click listener is
        // attached.
        View v = inflater.inflate(helper.isThemeDark() ?
                R.layout.lay_frag_local_album_songs_dark : R.layout.lay_frag_local_album_songs_light, container, false);

        initComponents(v);
        setOnClickListeners(goBack, goBack2, albumAction, albumAction2, playAllAlbumSongs);

        setSortListener();

        return v;
    }

    private void setSortListener() {
        // Stores the chosen menu item's order under "local_audio_sort" and reloads the album
        // currently held in albumId.
        menuItemClickListener = item -> {
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getAlbumSongs(albumId);
            return false;
        };
    }

    private void setOnClickListeners(View... views) {
        for(View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        shadow = v.findViewById(R.id.shadow);

        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);

        // Only the dark theme tints the refresh spinner blue; the light theme keeps the default
        // colours.
        if(helper.isThemeDark()) {
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }

        refreshView.setOnRefreshListener(this);

        collapsingInside = v.findViewById(R.id.collapsing_inside);
        playAllAlbumSongs = v.findViewById(R.id.play_all_local_album_songs);
        goBack = v.findViewById(R.id.ic_local_album_back);
        goBack2 = v.findViewById(R.id.ic_local_album_back2);
        albumAction = v.findViewById(R.id.ic_local_album_action);
        albumAction2 = v.findViewById(R.id.ic_local_album_action2);
        albumTitle = v.findViewById(R.id.album_title);
        albumArtistName = v.findViewById(R.id.album_artist_name);
        albumCover = v.findViewById(R.id.album_cover);
        albumCoverMid = v.findViewById(R.id.album_cover_mid);
        sectionAction = v.findViewById(R.id.section_action);
        toolbarBack = v.findViewById(R.id.toolbar_back);
        toolbar = v.findViewById(R.id.toolbar);
        toolbarInside = v.findViewById(R.id.toolbar_inside);
        appBarLayout = v.findViewById(R.id.app_bar_layout);
        // The fragment gets every app bar offset change, which drives the fades and toolbar swap
        // in onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);
        progress = v.findViewById(R.id.progress);

        recyclerView = v.findViewById(R.id.rv_local_album_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // Visibility comes from the "fast_scroll" preference, which defaults to true, and it is
        // checked again each time the fragment is shown.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * setSystemUiVisibility replaces all flags at once. With dark true, a dark theme clears every
     * flag (0) and a light theme sets only the light navigation bar flag. With dark false, API 23
     * and above gets light status and navigation bars, and older versions are left unchanged.
     */
    public void setActionBarTextColor(boolean dark) {
        if(getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (dark) {
                decorView.setSystemUiVisibility(helper.isThemeDark() ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }
    }

    /**
     * Hides the list and shows the progress bar, queries the album's songs on LOAD_EXECUTOR, and
     * then builds a new adapter on the main thread.
     */
    private void getAlbumSongs(long albumId) {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without the read/write permission the list keeps its previous value, which is
                // null on the first load.
                if(helper.isReadAndWriteExternalPermissionGranted()) {
                    localAudioList = AlbumAudioLoader.getSongsForAlbum(context, albumId);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs before the activity check below, because setEmptyText checks getActivity
                // itself.
                setEmptyText();

                if(getActivity() == null)
                    return;

                // Every load creates a new adapter over the freshly loaded list rather than
                // updating the old adapter.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener,
                        null, menuItemClickListener, true, false, false);
                recyclerView.setAdapter(localAudioAdapter);

                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
                // Context-menu registration is repeated on every load.
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(LOAD_EXECUTOR);
    }

    private void setEmptyText() {
        // Only a loaded, empty list shows the empty text and collapses the app bar. A null list,
        // as when permission was missing, takes the else branch and expands the bar.
        if(localAudioList != null && localAudioList.size() == 0 && getActivity() != null) {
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
        // The album comes from "local_album", or, when that key is absent, it is built from the
        // song under "local_audio".
        if(!hidden && getArguments() != null && getActivity() != null) {
            localAlbum = getArguments().getParcelable("local_album");
            localAudio = getArguments().getParcelable("local_audio");

            if(localAlbum == null && localAudio != null) {
                // The album is built from the song's album id, album name, artist and artist id,
                // with 0 for the last two constructor values.
                localAlbum = new LocalAlbum(localAudio.getAlbumId(), localAudio.getAlbum(),
                        localAudio.getArtist(), localAudio.getArtistId(), 0, 0);
            }

            if(localAlbum != null) {
                albumId = localAlbum.getId();
                String albumName = localAlbum.getTitle();
                String artistName = localAlbum.getArtistName();

                // The cover Uri is derived only from the album id and is passed to the blur task.
                Uri uri = Util.getAlbumArtUri(albumId);

                albumArtistName.setText(artistName);
                albumTitle.setText(albumName);

                //blur album art
                new setBlurredAlbumArt(uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{});

                //expand appbar
                appBarLayout.setExpanded(true, false);

                //set action bar text color
                setActionBarTextColor(true);

                //load album songs
                getAlbumSongs(albumId);
            }
        }
        // Runs on every showing, even when there are no arguments or no album, so a changed
        // preference takes effect.
        if(!hidden && fastScroller != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once because getAlbumSongs shows its own progress bar.
        refreshView.setRefreshing(false);
        getAlbumSongs(albumId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so events are delivered only between onStart
        // and onStop.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread. An event is only inspected when its tag list contains this TAG
     * and it has an action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if(data.getTag() != null) {
            for(String tag : data.getTag()) {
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
        // Keeps the activity as the listener that is passed to each new adapter; onDetach clears
        // it.
        if(context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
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
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed. With a
        // range of 300 and an offset of -150, alpha = -0.5 + 1 = 0.5 and the shadow is 0.5; at
        // -300, alpha is 0 and the shadow is 1.
        float alpha = ((float) verticalOffset / appBarLayout.getTotalScrollRange()) + 1;
        float alphaShadow = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(alpha); //this is how you set alpha, be sure to be in range 0.0f to 1.0f
        shadow.setAlpha(alphaShadow); //this is how you set alpha, be sure to be in range 0.0f to 1.0f

        // Alpha reaches exactly 0 only when the bar is fully collapsed, and isVisible makes this
        // branch run once per collapse.
        if(alpha == 0 && isVisible) {
            //set action bar text color
            if(!helper.isThemeDark())
                setActionBarTextColor(false);

            Animation pushLeftOut = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(pushLeftOut);
            // The section itself is hidden 100 ms later, after its first child's scale animation
            // has started.
            new Handler().postDelayed(() -> sectionAction.setAlpha(0), 100);
            isVisible = false;

            // When collapsed, the plain toolbar replaces the one with the back icon. The else
            // branch swaps them back.
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);

        } else if(alpha != 0 && !isVisible){
            //set action bar text color
            setActionBarTextColor(true);

            Animation pushRightIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1);
            sectionAction.getChildAt(0).startAnimation(pushRightIn);
            isVisible = true;

            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_local_album_back:
            case R.id.ic_local_album_back2:
                // Both back icons send "goBack" to MainActivity over EventBus rather than handling
                // navigation here.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "goBack"));
                break;
            case R.id.ic_local_album_action:
            case R.id.ic_local_album_action2:
                if(getActivity() != null)
                    helper.showLocalAlbumActionBottomDialog(getActivity(),
                            getActivity().getSupportFragmentManager(), localAlbum);
                break;
            case R.id.play_all_local_album_songs:
                // Play-all only fires once songs are loaded, and it starts from the first song of
                // the current list.
                if(localAudioList != null && !localAudioList.isEmpty())
                    EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "playAllLocalAudios",
                            localAudioList, localAudioList.get(0)));
                break;
        }
    }

    /**
     * The constructor runs on the main thread and puts the blurred default image at index 0.
     * doInBackground then appends the blurred album art at index 1 if it can be read.
     */
    private class setBlurredAlbumArt extends AsyncTask<Bitmap, Void, List<Drawable>> {

        List<Drawable> drawableList = new ArrayList<>();
        private Bitmap bitmap;
        private final Uri albumArtUri;

        public setBlurredAlbumArt(Uri uri) {
            albumArtUri = uri;
            //put default image in a drawable
            try {
                Bitmap defBitmap = helper.getBitmapFromVectorDrawable(helper.isThemeDark() ? R.drawable.ic_def_album_dark : R.drawable.ic_def_album_light);
                drawableList.add(helper.convertBitmapToBlurredDrawable(defBitmap, getActivity(), 6));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<Drawable> doInBackground(Bitmap... bitmaps) {
            try {
                //get image to blur from uri
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), albumArtUri);
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity(), 6));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawables) {
            if(getActivity() != null) {
                // Uses the real blurred art when present, otherwise the default; nothing is set
                // when neither could be blurred.
                if (!drawables.isEmpty()) {
                    // Uses the real blurred art when it is present and the default otherwise, with
                    // the default as placeholder. Nothing is set when neither image could be
                    // blurred.
                    Glide.with(getActivity()).load(drawables.size() > 1 ? drawables.get(1) : drawables.get(0)).centerInside().
                            skipMemoryCache(true).placeholder(drawables.get(0)).into(albumCover);
                }

                // The middle cover shows the unblurred bitmap, with the theme's default album
                // image as placeholder.
                Glide.with(getActivity()).load(bitmap).centerInside().
                        skipMemoryCache(true).placeholder(helper.isThemeDark() ? R.drawable.ic_def_album_dark : R.drawable.ic_def_album_light).into(albumCoverMid);
            }
        }
    }
}
