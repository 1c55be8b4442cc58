/*
 * Shows a bottom sheet of actions for one device artist, read from the arguments under
 * "local_artist". The lifecycle matches the album sheet: theme-based layout, view binding,
 * expand-on-show, then filling name, track count and a placeholder cover. Both action rows reload
 * the artist's tracks through ArtistAudioLoader only when storage permission is granted. "Add to
 * playlist" turns those tracks into an id array with getLocalAudiosIds and opens the playlist
 * dialog. "Play all" posts the list on the default EventBus for MainActivity. Either way the sheet
 * then closes.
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

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.dataloader.ArtistAudioLoader;
import com.valnerix.android.dialogpopup.AddLocalPlaylistDialog;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalArtistActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private final String TAG = LocalArtistActionDialog.class.getSimpleName();
    private TextView artistName, artistAudioCount;
    private ImageView artistCover;
    private LinearLayout addToPlaylist, playAll;
    private Helper helper;
    private View v;
    private SharedPreferences pref;

    private LocalArtist localArtist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog frame; theme 0 keeps the default theme for that style.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() already exists at this point, so window animation, dimmed background and
        // outside-tap cancel are applied before the view is returned.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);
        helper = Helper.getInstance(getActivity());
        v = View.inflate(getActivity(), (helper.isThemeDark()) ? R.layout.lay_local_artist_bottom_action_dark : R.layout.lay_local_artist_bottom_action_light, null);
        initializeComponents(v);
        // Registers a show listener only; the expansion itself happens once the dialog is shown.
        setDialogStateExpanded(getDialog());
        // Runs after initializeComponents so the name, count and cover views are already bound.
        getData();
        setOnClickListeners(addToPlaylist, playAll);
        return v;
    }

    private void getData() {
        // If arguments or the artist are missing, localArtist stays null and the views keep their
        // layout defaults.
        if (getActivity() != null && getArguments() != null) {
            localArtist = getArguments().getParcelable("local_artist");

            if (localArtist != null) {
                artistName.setText(localArtist.getName());
                // Counts above 1 use the plural string; 1 and 0 use the singular, so 3 tracks read
                // through txt_audios_count and 1 through txt_audio_count.
                artistAudioCount.setText(localArtist.getAudioCount() > 1 ? getResources().getString(R.string.txt_audios_count, localArtist.getAudioCount()) : getResources().getString(R.string.txt_audio_count, localArtist.getAudioCount()));

                // Nothing from localArtist feeds this load; the artist drawable chosen by theme is
                // set as the placeholder.
                Glide.with(getActivity())
                        .load("")
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder((helper.isThemeDark()) ? R.drawable.ic_def_artist_dark : R.drawable.ic_def_artist_light)
                        .into(artistCover);
            }
        }
    }

    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // Looks up the Material sheet container by its library id and forces it to
            // STATE_EXPANDED so the whole action list is visible at once.
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void initializeComponents(View v) {
        addToPlaylist = v.findViewById(R.id.add_to_playlist);
        playAll = v.findViewById(R.id.play_all);
        artistCover = v.findViewById(R.id.artist_cover);
        artistName = v.findViewById(R.id.artist_name);
        artistAudioCount = v.findViewById(R.id.artist_audio_count);
    }

    private void setOnClickListeners(View ...views) {
        // Each view is routed to onClick, which dispatches on the clicked view's id.
        for (View view : views) view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_to_playlist:
                // Uses this class's own getLocalAudiosIds rather than a shared helper. Without an
                // activity or permission no dialog opens, yet the sheet is still dismissed.
                if (getActivity() != null && helper.isReadAndWriteExternalPermissionGranted())
                    AddLocalPlaylistDialog.newInstance(getLocalAudiosIds(ArtistAudioLoader.getSongsForArtist(getActivity(), localArtist.getId())))
                            .show(getActivity().getSupportFragmentManager(), "ADD_PLAYLIST");
                getDialog().dismiss();
                break;
            case R.id.play_all: {
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    // Queried fresh on each tap. The event needs at least one track and starts
                    // playback at the first one, targeting MainActivity by simple class name.
                    List<LocalAudio> playItems = ArtistAudioLoader.getSongsForArtist(getActivity(), localArtist.getId());
                    String[] sourceNames = {MainActivity.class.getSimpleName()};

                    if (playItems.size() > 0)
                        EventBus.getDefault().post(new Data(sourceNames, "playAllLocalAudios", playItems, playItems.get(0)));
                }
                getDialog().dismiss();
            }
            break;
        }
    }

    /**
     * Copies the list and then writes each track's id in list order; for example, tracks with ids
     * 7 and 12 give {7, 12}, and an empty list gives an empty array.
     */
    public long[] getLocalAudiosIds(List<LocalAudio> localAudios) {
        List<LocalAudio> localAudiosDuplicate = new ArrayList<>(localAudios);
        long[] ids = new long[localAudiosDuplicate.size()];
        for (int i = 0; i < localAudiosDuplicate.size(); i++) {
            ids[i] = localAudiosDuplicate.get(i).getId();
        }
        return ids;
    }
}
