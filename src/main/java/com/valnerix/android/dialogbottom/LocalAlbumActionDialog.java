/*
 * Shows a bottom sheet of actions for one device album, read from the arguments under
 * "local_album". onCreateView picks a dark or light layout by theme, binds the views, asks the
 * sheet to open expanded when shown, fills title, track count and cover, and then makes this
 * fragment the click handler for the two action rows. Both actions reload the album's tracks
 * through AlbumAudioLoader only when storage read/write permission is granted. One passes their
 * ids to the add-to-playlist dialog; the other posts a play-all event on the default EventBus.
 * Either way the sheet then closes.
 */
package com.valnerix.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.dataloader.AlbumAudioLoader;
import com.valnerix.android.dialogpopup.AddLocalPlaylistDialog;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.util.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalAlbumActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private final String TAG = LocalAlbumActionDialog.class.getSimpleName();
    private TextView albumName, albumAudioCount;
    private ImageView albumCover;
    private LinearLayout addToPlaylist, playAll;
    private Helper helper;
    private View v;
    private SharedPreferences pref;

    private LocalAlbum localAlbum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog frame so the inflated layout draws its own look; a
        // theme of 0 keeps the default theme for that style.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so window animation, the translucent
        // black background and outside-tap cancelling are set on it here.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);
        helper = Helper.getInstance(getActivity());
        // Inflated with no parent; the returned view is what the fragment places in the sheet.
        v = View.inflate(getActivity(), (helper.isThemeDark()) ? R.layout.lay_local_album_bottom_action_dark : R.layout.lay_local_album_bottom_action_light, null);
        initializeComponents(v);
        // This only registers a show listener; the sheet state changes later, when the dialog is
        // shown.
        setDialogStateExpanded(getDialog());
        // Must run after initializeComponents, because it writes into the views bound there.
        getData();
        setOnClickListeners(addToPlaylist, playAll);
        return v;
    }

    private void getData() {
        // Without arguments or an album, the views keep their layout text and localAlbum stays
        // null.
        if (getActivity() != null && getArguments() != null) {
            localAlbum = getArguments().getParcelable("local_album");

            if (localAlbum != null) {
                albumName.setText(localAlbum.getTitle());
                // The plural string is used when the count is above 1, the singular otherwise; for
                // example 5 gives txt_audios_count, while 1 and 0 give txt_audio_count.
                albumAudioCount.setText(localAlbum.getAudioCount() > 1 ? getResources().getString(R.string.txt_audios_count, localAlbum.getAudioCount()) : getResources().getString(R.string.txt_audio_count, localAlbum.getAudioCount()));

                // The cover URI is built from the album id, and the theme's default album drawable
                // shows while Glide loads it.
                Uri albumArtUri = Util.getAlbumArtUri(localAlbum.getId());
                Glide.with(getActivity())
                        .load(albumArtUri)
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder((helper.isThemeDark()) ? R.drawable.ic_def_album_dark : R.drawable.ic_def_album_light)
                        .into(albumCover);
            }
        }
    }

    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // design_bottom_sheet is the Material sheet container; if it is not found the sheet
            // keeps its default state.
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void initializeComponents(View v) {
        addToPlaylist = v.findViewById(R.id.add_to_playlist);
        playAll = v.findViewById(R.id.play_all);
        albumName = v.findViewById(R.id.album_name);
        albumCover = v.findViewById(R.id.album_cover);
        albumAudioCount = v.findViewById(R.id.album_audio_count);
    }

    private void setOnClickListeners(View ...views) {
        // Every registered row routes to onClick, which tells them apart by view id.
        for (View view : views) view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_to_playlist:
                // With no activity or no permission nothing opens, but the sheet is still
                // dismissed below.
                if (getActivity() != null && helper.isReadAndWriteExternalPermissionGranted())
                    AddLocalPlaylistDialog.newInstance(Util.getLocalAudiosIds(AlbumAudioLoader.getSongsForAlbum(getActivity(), localAlbum.getId())))
                            .show(getActivity().getSupportFragmentManager(), "ADD_PLAYLIST");
                getDialog().dismiss();
                break;
            case R.id.play_all: {
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    // Tracks are queried again on every tap. The event is posted only for a
                    // non-empty album, with the first track as the start item, and it is addressed
                    // to MainActivity by its simple class name.
                    List<LocalAudio> playItems = AlbumAudioLoader.getSongsForAlbum(getActivity(), localAlbum.getId());
                    String[] sourceNames = {MainActivity.class.getSimpleName()};

                    if (playItems.size() > 0)
                        EventBus.getDefault().post(new Data(sourceNames, "playAllLocalAudios", playItems, playItems.get(0)));
                }
                getDialog().dismiss();
            }
            break;
        }
    }
}
