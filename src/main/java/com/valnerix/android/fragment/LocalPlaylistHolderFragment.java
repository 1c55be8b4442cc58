/*
 * Shows the shared local playlist from LocalPlaylistHolder as a list page with drag-to-reorder, a
 * fast scroller and a banner ad. onCreateView inflates a dark or light layout and finds the views,
 * but the list adapter and the banner are only set up when the page becomes visible through
 * setUserVisibleHint. When the page stops being visible, the list scrolls back to the playing item
 * and a shadow fades out. The hosting activity must implement LocalAudioListener, which is passed
 * to the adapter. Drag starts from the adapter come back through onStartDrag to the touch helper
 * that getPlaylist creates.
 */
package com.valnerix.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.dialogpopup.AddLocalPlaylistDialog;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.helper.SimpleItemTouchHelperCallback;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.OnStartDragListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.util.Util;
import com.valnerix.android.view.FastScroller;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalPlaylistHolderFragment extends Fragment implements View.OnClickListener,
    OnStartDragListener {
  /**
   * Matched against the tags of incoming events in onEvent, so only events tagged with this
   * class's simple name are handled.
   */
  private final String TAG = LocalPlaylistHolderFragment.class.getSimpleName();

  private AdView bannerView;
  private TextView addToPlaylist;
  private Helper helper;
  private FastScroller fastScroller;
  private LocalPlaylistHolder playlistHolder;
  private LocalAudioAdapter localAudioAdapter;
  private LinearLayoutManager layoutManager;
  private LocalAudioListener listener;
  private ItemTouchHelper mItemTouchHelper;
  private ProgressBar progress;
  private RecyclerView recyclerView;
  private FrameLayout sectionAds;
  private SharedPreferences pref;
  private View shadow;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    // Fetched before inflation because the theme check picks which layout to inflate.
    helper = Helper.getInstance(getActivity());
    View v = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_playlist_holder_dark :
        R.layout.lay_frag_playlist_holder_light, container, false);
    // Must run before setOnClickListeners, since addToPlaylist is assigned inside it.
    initializeComponents(v);
    setOnClickListeners(addToPlaylist);
    return v;
  }

  private void showAds() {
    // The banner can only be attached once
    if (getActivity() != null && bannerView.getParent() == null) {
      sectionAds.addView(bannerView);
      AdRequest adRequest = new AdRequest.Builder().build();
      bannerView.loadAd(adRequest);
    }
  }

  private void getPlaylist() {
    // With an empty playlist no adapter is set and the progress bar stays visible, so the next
    // visible hint tries again.
    if (recyclerView != null && playlistHolder.getPlaylist().size() > 0) {
      // The adapter works on the holder's own playlist list and gets this fragment as its drag
      // listener.
      localAudioAdapter = new LocalAudioAdapter(getActivity(), playlistHolder.getPlaylist(),
          listener, this, null, false, true, false);
      // The callback wraps the adapter so that move gestures reach it. mItemTouchHelper stays null
      // until this branch runs, and onStartDrag depends on it.
      SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(localAudioAdapter);
      mItemTouchHelper = new ItemTouchHelper(callback);
      mItemTouchHelper.attachToRecyclerView(recyclerView);

      recyclerView.setAdapter(localAudioAdapter);
      recyclerView.setVisibility(View.VISIBLE);
      progress.setVisibility(View.GONE);

      if (getActivity() != null) {
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
            getActivity(), R.anim.layout_fall_down));
      }
      registerForContextMenu(recyclerView);
      // Puts the playing index at the top edge of the list, with zero offset.
      layoutManager.scrollToPositionWithOffset(playlistHolder.getCurrentPlaying(), 0);
    }
  }

  /**
   * Sets the listener of the views.
   *
   * @param views The views to listen to.
   */
  private void setOnClickListeners(View... views) {
    for (View view : views) {
      view.setOnClickListener(this);
    }
  }

  /**
   * Initialize the view components.
   *
   * @param v The view container that holds the view.
   */
  private void initializeComponents(View v) {
    // All fields, including the views, are assigned only while an activity is attached.
    if (getActivity() != null) {
      playlistHolder = LocalPlaylistHolder.getInstance();
      pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

      progress = v.findViewById(R.id.progress);
      // The progress bar stays visible until getPlaylist fills the list. The shadow stays hidden
      // until the page is shown.
      progress.setVisibility(View.VISIBLE);
      shadow = v.findViewById(R.id.shadow);
      shadow.setVisibility(View.GONE);

      addToPlaylist = v.findViewById(R.id.add_to_playlist);

      sectionAds = v.findViewById(R.id.section_ads);

      recyclerView = v.findViewById(R.id.rv);
      layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(layoutManager);

      fastScroller = v.findViewById(R.id.fast_scroller);
      fastScroller.setRecyclerView(recyclerView);
      // The "fast_scroll" preference defaults to true when it has never been set.
      fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);

      // The banner is only built here; showAds attaches it and loads an ad later.
      bannerView = new AdView(getActivity());
      bannerView.setAdSize(Util.getAdSize(getActivity()));
      bannerView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add_to_playlist:
        // The dialog opens only when storage permission is granted, and it receives the ids of
        // every audio in the current playlist.
        if (getActivity() != null && helper.isReadAndWriteExternalPermissionGranted()) {
          AddLocalPlaylistDialog dialog = AddLocalPlaylistDialog.newInstance(Util
              .getLocalAudiosIds(LocalPlaylistHolder.getInstance().getPlaylist()));
          dialog.show(getActivity().getSupportFragmentManager(), "ADD_PLAYLIST");
        }
        break;
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Re-reads the preference on showing, so a change made while the fragment was hidden takes
    // effect.
    if (!hidden && fastScroller != null) {
      fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE :
          View.GONE);
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && shadow != null) {
      shadow.setAlpha(0f);
      shadow.setVisibility(View.VISIBLE);
      // setListener(null) drops the end listener left by the hide animation, which would otherwise
      // set the shadow GONE when an interrupted fade ends.
      shadow.animate().alpha(1f).setDuration(300).setListener(null);

      // The playlist and banner load when the page becomes visible while its list (the one of
      // the current view) has no adapter yet; getPlaylist sets it.
      if (recyclerView.getAdapter() == null) {
        getPlaylist();
        // Ads are shown unless the "is_amk" preference is true; it defaults to false.
        if (!pref.getBoolean("is_amk", false)) {
          showAds();
        }
      }
    } else if (shadow != null) {
      if (getActivity() != null && playlistHolder.getCurrentPlaying() != -1) {
        // Adds one position per ad row placed before the playing item. For example, if
        // ITEM_PER_ADS were 10, playing index 25 gives 25 / 10 = 2 ad rows, so the list scrolls to
        // 27.
        int adRows = playlistHolder.getCurrentPlaying() / Constant.ITEM_PER_ADS;
        layoutManager.scrollToPosition(playlistHolder.getCurrentPlaying() + adRows);
      }
      shadow.setAlpha(1f);
      // The shadow becomes GONE only after the 100 ms fade finishes, so it doesn't vanish
      // abruptly.
      shadow.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          shadow.setVisibility(View.GONE);
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The check prevents a second registration, which EventBus rejects with an exception.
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
    // An event is handled only if its tag array contains TAG and it carries an action. Each
    // matching tag triggers the action switch once.
    if (data.getTag() != null) {
      String[] values = data.getTag();
      for (String value : values) {
        if (value.equals(TAG) && data.getAction() != null) {
          switch (data.getAction()) {
          }
        }
      }
    }
  }

  /**
   * Called when the fragment is attached to an activity.
   *
   * @param context The current context of the activity.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Attaching fails with a RuntimeException unless the context implements LocalAudioListener.
    if (context instanceof LocalAudioListener) {
      listener = (LocalAudioListener) context;
    } else {
      throw new RuntimeException(context.toString() +
          " must implement LocalAudioListener");
    }
  }

  /**
   * Called when the fragment is detached from an activity.
   */
  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment keeps no reference to the detached activity.
    listener = null;
  }

  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    // Called by the adapter when a drag handle is touched. It needs mItemTouchHelper, which
    // getPlaylist has set.
    mItemTouchHelper.startDrag(viewHolder);
  }
}
