/*
 * Shows the shared VK playlist from the VKPlaylistHolder singleton in a themed list, building its
 * adapter only when the fragment first becomes visible to the user. setUserVisibleHint drives the
 * flow: showing fades in a shadow, fills the list and may add a banner ad, while hiding scrolls to
 * the playing track and fades the shadow out. The host activity must implement VKAudioListener,
 * which is handed on to the adapter, and the fragment takes EventBus events only between onStart
 * and onStop.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.util.Util;
import com.valnerix.android.view.FastScroller;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VKPlaylistHolderFragment extends Fragment implements View.OnClickListener {

    private final String TAG = VKPlaylistHolderFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar progress;
    private FastScroller fastScroller;
    private FrameLayout top, sectionAds;
    private TextView addToPlaylist;
    private View shadow;

    private VKAudioAdapter vkAudioAdapter;
    /**
     * Singleton shared with the rest of the app, so the list shows whatever playlist and playing
     * index it holds when the adapter is built.
     */
    private VKPlaylistHolder playlistHolder;

    private Helper helper;
    private SharedPreferences pref;
    /**
     * Set in onAttach and cleared in onDetach, so it is valid only while the fragment is attached.
     */
    private VKAudioListener listener;
    /**
     * Created for each new view in initializeComponents but not attached there; showAds puts it
     * into sectionAds.
     */
    private AdView bannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v;
        // The helper's theme flag picks between the dark and light layouts, which must both hold
        // the same view ids.
        helper = Helper.getInstance(getActivity());
        if (helper.isThemeDark()) {
            v = inflater.inflate(R.layout.lay_frag_playlist_holder_dark, container, false);
        } else {
            v = inflater.inflate(R.layout.lay_frag_playlist_holder_light, container, false);
        }
        initializeComponents(v);
        setOnClickListeners();
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    private void showAds() {
        // The banner is added once per view; a later pass over an empty playlist finds it in place.
        if (null != getActivity() && bannerView.getParent() == null) {
            sectionAds.addView(bannerView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        }
    }

    private void getPlaylist() {
        // An empty playlist leaves the adapter null and the progress bar showing.
        if (recyclerView != null && playlistHolder.getPlaylist().size() > 0) {
            // The adapter gets this fragment's TAG and the host listener.
            vkAudioAdapter = new VKAudioAdapter(getActivity(), playlistHolder.getPlaylist(), listener, TAG, false, true);
            recyclerView.setAdapter(vkAudioAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            if (null != getActivity()) {
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
            }
            registerForContextMenu(recyclerView);
            // Puts the playing row at the top with zero offset once the list is filled.
            layoutManager.scrollToPositionWithOffset(playlistHolder.getCurrentPlaying(), 0);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initializeComponents(View v) {
        // With no activity every view field stays null, which is why the visibility callbacks
        // check shadow and fastScroller for null first.
        if (null != getActivity()) {
            playlistHolder = VKPlaylistHolder.getInstance();
            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            progress = v.findViewById(R.id.progress);
            // Stays visible until getPlaylist finds a non-empty playlist and hides it.
            progress.setVisibility(View.VISIBLE);
            shadow = v.findViewById(R.id.shadow);
            shadow.setVisibility(View.GONE);

            addToPlaylist = v.findViewById(R.id.add_to_playlist);

            top = v.findViewById(R.id.top);
            top.setVisibility(View.GONE);

            sectionAds = v.findViewById(R.id.section_ads);

            recyclerView = v.findViewById(R.id.rv);

            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            fastScroller = v.findViewById(R.id.fast_scroller);
            fastScroller.setRecyclerView(recyclerView);
            // The "fast_scroll" preference defaults to true, so the scroller shows unless it was
            // turned off.
            boolean fastScroll = pref.getBoolean("fast_scroll", true);
            if (fastScroll) {
                fastScroller.setVisibility(View.VISIBLE);
            } else {
                fastScroller.setVisibility(View.GONE);
            }

            bannerView = new AdView(getActivity());
            bannerView.setAdSize(Util.getAdSize(getActivity()));
            bannerView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && fastScroller != null) {
            // The preference is read again each time the fragment is shown, so a change made
            // elsewhere takes effect without rebuilding the view.
            if (pref.getBoolean("fast_scroll", true)) {
                fastScroller.setVisibility(View.VISIBLE);
            } else {
                fastScroller.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && shadow != null) {
            shadow.setAlpha(0f);
            shadow.setVisibility(View.VISIBLE);
            // Clearing the listener drops the end listener left by an earlier fade-out, which
            // would otherwise set the shadow to GONE after this fade-in.
            shadow.animate().alpha(1f).setDuration(300).setListener(null);
            // A list without an adapter means the playlist has not been shown in this view yet, so
            // the list and banner are set up on the first visible pass, also after the view is made
            // again. If the playlist was empty, the adapter stays null and this block runs again on
            // the next visible pass.
            if (recyclerView.getAdapter() == null) {
                getPlaylist();
                // The banner is skipped when the "is_amk" preference is true; it defaults to
                // false.
                if (!pref.getBoolean("is_amk", false)) {
                    showAds();
                }
            }
        } else if (shadow != null) {
            // Skipped when the holder's playing index is -1.
            if (null != getActivity() && playlistHolder.getCurrentPlaying() != -1) {
                // shift the target position by one extra row for every 23 items
                int toScroll = playlistHolder.getCurrentPlaying() / Constant.ITEM_PER_ADS;
                layoutManager.scrollToPosition(playlistHolder.getCurrentPlaying() + toScroll);
            }
            shadow.setAlpha(1f);
            // The shadow is set to GONE only after its 100 ms fade ends, so it does not disappear
            // at once.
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
        // EventBus throws if a subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with onStart, so no events reach the fragment while it is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Events come on the main thread, and only those whose tag list contains this fragment's
        // TAG and that carry a non-null action reach the switch.
        if (data.getTag() != null) {
            String[] tags = data.getTag();
            for (String s : tags) {
                if (s.equals(TAG) && data.getAction() != null) {
                    switch (data.getAction()) {
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement VKAudioListener fails at attach time rather than later
        // when the adapter needs the listener.
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding on to the old activity.
        listener = null;
    }
}
