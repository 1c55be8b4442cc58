/*
 * Shows a bottom sheet for one local playlist that was passed in the arguments under
 * "local_playlist", with its name, audio count, total duration and a cover image, plus two
 * actions. onCreateView inflates the themed layout, binds the views, arranges for the sheet to
 * open fully expanded, fills the views from the arguments and then wires the clicks. Delete hands
 * the playlist and the listener on to a confirmation dialog. Play all loads the playlist's audios
 * and posts them to MainActivity over EventBus. Both actions close the sheet.
 */
package com.valnerix.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.dataloader.LastAddedLoader;
import com.valnerix.android.dataloader.PlaylistAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.PlaylistDeleteListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.util.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalPlaylistActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private final String TAG = LocalPlaylistActionDialog.class.getSimpleName();
    private View view;

    private PlaylistDeleteListener listener;

    private LinearLayout deletePlaylist;

    private TextView playlistName, playlistAudioCount, playlistTotalDuration;
    private ImageView playlistCover;

    private LinearLayout playAll;

    private Helper helper;

    private LocalPlaylist localPlaylist;

    private SharedPreferences pref;

    /**
     * The listener is only stored here and is passed on to the delete confirmation dialog when
     * delete is tapped.
     */
    public LocalPlaylistActionDialog(PlaylistDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * The system recreates the sheet through this constructor, with a null listener.
     */
    public LocalPlaylistActionDialog() {
        this(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A style id of 0 keeps the default bottom sheet theme while dropping the frame.
        this.setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        // A translucent black window background stands in for the usual dim behind the sheet.
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);

        helper = Helper.getInstance(getActivity());

        // The dark or light layout is chosen from the helper's theme flag, so the helper must be
        // set before this line.
        this.view = View.inflate(getActivity(), helper.isThemeDark() ? R.layout.lay_local_playlist_bottom_action_dark : R.layout.lay_local_playlist_bottom_action_light, null);

        initializeComponents(view);

        // This only installs a show listener; the sheet is expanded later, when the dialog
        // actually appears.
        setDialogStateExpanded(getDialog());

        // Must run after initializeComponents, because it writes into the bound views.
        getData();

        setOnClickListeners(deletePlaylist, playAll);

        return view;
    }

    private void getData() {
        // Without an activity or arguments the views keep their layout defaults and localPlaylist
        // stays null.
        if (getActivity() == null || getArguments() == null) return;

        localPlaylist = getArguments().getParcelable("local_playlist");

        if (localPlaylist == null) return;

        playlistName.setText(localPlaylist.getName());

        // Only counts above 1 use the plural string: 3 gives txt_audios_count, while both 1 and 0
        // give the singular txt_audio_count.
        playlistAudioCount.setText(localPlaylist.getAudioCount() > 1 ?
                getResources().getString(R.string.txt_audios_count, localPlaylist.getAudioCount())
                : getResources().getString(R.string.txt_audio_count, localPlaylist.getAudioCount()));

        playlistTotalDuration.setText(helper.makeShortTimeString(localPlaylist.getTotalDuration()));

        Glide.with(getActivity())
                .load("")
                .centerInside()
                .skipMemoryCache(false)
                .placeholder(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light)
                .into(playlistCover);
    }

    /**
     * Set dialog state expanded by default
     */
    private void setDialogStateExpanded(Dialog dialog) {
        // The sheet view with id design_bottom_sheet exists only once the dialog is shown, so it
        // is looked up inside the show listener and forced to STATE_EXPANDED instead of the
        // collapsed peek height.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void initializeComponents(View view) {
        deletePlaylist = view.findViewById(R.id.delete_playlist);
        playAll = view.findViewById(R.id.play_all);

        playlistCover = view.findViewById(R.id.playlist_cover);
        playlistName = view.findViewById(R.id.playlist_name);
        playlistAudioCount = view.findViewById(R.id.playlist_audio_count);
        playlistTotalDuration = view.findViewById(R.id.playlist_total_duration);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_playlist:
                Util.showDeleteLocalPlaylistDialog(getActivity(), localPlaylist, listener);
                // The sheet closes right away, and the confirmation dialog that was just opened is
                // left to handle the delete.
                getDialog().dismiss();
                break;

            case R.id.play_all:
                // Without storage permission nothing is loaded or posted, but the sheet is still
                // dismissed below.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    List<LocalAudio> list;

                    // Id -1 stands for the "last added" playlist
                    if (localPlaylist.getId() == -1L) {
                        list = LastAddedLoader.getLastAddedAudios(getActivity());
                    } else {
                        list = PlaylistAudioLoader.getSongsInPlaylist(getActivity(), localPlaylist.getId());
                    }

                    // Ask MainActivity to play all audios of the playlist
                    String[] tags = {MainActivity.class.getSimpleName()};

                    // An empty playlist posts nothing; this check also keeps list.get(0) from
                    // running on an empty list. The first audio is sent alongside the full list.
                    if (list.size() > 0) {
                        EventBus.getDefault().post(new Data(tags, "playAllLocalAudios", list, list.get(0)));
                    }
                }

                getDialog().dismiss();
                break;
        }
    }
}
