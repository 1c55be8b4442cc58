/*
 * Builds the local library menu of five cards, hands them to Helper and, 500 ms after the view is
 * created, asks Helper to mark the all-songs card as checked using that card's view tag. A sixth
 * card is shown or hidden according to the "is_amk" preference. While started, the fragment takes
 * sticky Data events, so a matching event posted with postSticky is still delivered at the next
 * registration. An event tagged with this class's name and carrying the action "checkIsAmk"
 * re-reads that preference and updates the card.
 */
package com.valnerix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalMenuFragment extends Fragment {

    private final String TAG = LocalMenuFragment.class.getSimpleName();

    private SharedPreferences pref;

    private CardView localAllSongs;
    private CardView localAlbums;
    private CardView localArtists;
    private CardView localPlaylists;
    private CardView localFolders;

    private LinearLayout disableAds;
    private CardView localDisableAds;

    private Helper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.lay_frag_menu_local, container, false);

        initComponents(rootView);

        checkIsAmk();

        // Add friendly menu view to helper class
        helper.addMenuViews(localAllSongs, localAlbums, localArtists, localPlaylists, localFolders);
        // Select the default item
        new Handler().postDelayed(()->{
            helper.setCheckedMenuItem((String) localAllSongs.getTag());
        }, 500);

        return rootView;
    }

    private void initComponents(View rootView) {

        // Get Preference values
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        helper = Helper.getInstance(getActivity());

        localAllSongs = rootView.findViewById(R.id.local_all_songs);
        localAlbums = rootView.findViewById(R.id.local_albums);
        localArtists = rootView.findViewById(R.id.local_artists);
        localPlaylists = rootView.findViewById(R.id.local_playlists);
        localFolders = rootView.findViewById(R.id.local_folders);

        localDisableAds = rootView.findViewById(R.id.disable_ads_);
        disableAds = rootView.findViewById(R.id.disable_ads);

    }

    private void checkIsAmk() {
        // A missing "is_amk" key reads as false, which shows the card.
        if (!pref.getBoolean("is_amk", false)) {
            localDisableAds.setVisibility(View.VISIBLE);
        } else {
            localDisableAds.setVisibility(View.GONE);
        }
    }

    // Start EventBus
    @Override
    public void onStart() {
        super.onStart();

        // EventBus register
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // Stop EventBus
    @Override
    public void onStop() {

        // EventBus unregister.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Sticky delivery means that a matching event posted while this fragment was stopped is
     * received again as soon as onStart registers it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (final String s : data.getTag()) {
                // Events whose tag array does not contain this fragment's simple name are ignored;
                // an event that names it several times runs the action once for each occurrence.
                if (s.equals(TAG) && data.getAction() != null) {
                    switch (data.getAction()) {
                        case "checkIsAmk":
                            checkIsAmk();
                            break;
                    }
                }
            }
        }
    }
}
