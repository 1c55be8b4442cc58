/*
 * Shows a list dialog for adding one or more song ids to a device playlist. The first row opens
 * the create-playlist dialog, and the other rows name existing playlists in the order the loader
 * returns them. The ids travel through the fragment's argument bundle under "songs", and the click
 * callback reads them back from there.
 */
package com.valnerix.android.dialogpopup;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.dataloader.LocalPlaylistLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.util.Util;

import java.util.List;

public class AddLocalPlaylistDialog extends DialogFragment {
    private static LocalAudio lastLocalAudio;
    private static long[] songs;

    /**
     * Wraps the one song's id in a one-element array and hands it to the array factory. The song
     * and the array are also kept in static fields, which every instance shares.
     */
    public static AddLocalPlaylistDialog newInstance(LocalAudio localAudio) {
        lastLocalAudio = localAudio;
        songs = new long[1];
        songs[0] = localAudio.getId();
        return newInstance(songs);
    }

    /**
     * The ids go into the arguments Bundle, which the fragment manager keeps when it recreates the
     * fragment, so the dialog still has them after a configuration change.
     */
    public static AddLocalPlaylistDialog newInstance(long[] songs) {
        AddLocalPlaylistDialog frag = new AddLocalPlaylistDialog();
        Bundle args = new Bundle();

        //pass to dialog
        args.putLongArray("songs", songs);

        //set it
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Helper helper = Helper.getInstance(getActivity());
        //get local playlists
        List<LocalPlaylist> localPlaylists = LocalPlaylistLoader.getPlaylists(getActivity(), false);

        //array to hold local playlist names
        CharSequence[] playlistNames;

        // The array holds one more slot than there are playlists, because index 0 is the create
        // row and playlist i sits at i + 1. For example, with 3 playlists the array has 4 entries.
        playlistNames = new CharSequence[localPlaylists.size() + 1];
        playlistNames[0] = getResources().getString(R.string.txt_create_new_playlist);

        for (int i = 0; i < localPlaylists.size(); i++) {
            playlistNames[i + 1] = localPlaylists.get(i).getName();
        }

        return createPlaylistDialog(playlistNames, localPlaylists, helper);
    }

    private Dialog createPlaylistDialog(CharSequence[] playlistNames, List<LocalPlaylist> localPlaylists, Helper helper) {
        return new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.txt_add_to_playlist))
                .titleColorRes(helper.isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                .items(playlistNames)
                .backgroundColorRes(helper.isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                .itemsColorRes(helper.isThemeDark() ? R.color.colorWhite : R.color.colorBlack)
                .itemsCallback((dialog, itemView, position, text) -> {
                    long[] songs = getArguments().getLongArray("songs");
                    // Row 0 passes the ids on to the create dialog, which adds them once the
                    // playlist exists. Row p above 0 maps back to playlist p - 1, so row 2 is
                    // localPlaylists index 1.
                    if(position == 0) { //to create playlist
                        CreateLocalPlaylistDialog.newInstance(songs).show(getActivity().getSupportFragmentManager(), "CREATE_PLAYLIST");
                    } else {  //existing playlist
                        Util.getInstance(getActivity()).addToPlaylist(getActivity(), songs, localPlaylists.get(position - 1).getId());
                        dialog.dismiss();
                    }
                }).build();
    }
}
