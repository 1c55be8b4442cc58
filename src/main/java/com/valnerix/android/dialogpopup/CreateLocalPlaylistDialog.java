/*
 * Asks for a playlist name and creates the playlist through Util. It then either adds the passed
 * song ids to the new playlist or, when there are none, shows a toast and notifies a listener. The
 * listener lives in a static field set by the listener factories, so every instance shares it and
 * the last caller's listener is the one used. The ids reach the input callback through the
 * arguments bundle under "songs".
 */
package com.valnerix.android.dialogpopup;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.PlaylistAddListener;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.util.Util;

public class CreateLocalPlaylistDialog extends DialogFragment {
    /**
     * The array-only factory never writes this field, so whatever listener an earlier call set
     * stays in place.
     */
    private static PlaylistAddListener playlistAddListener;

    public static CreateLocalPlaylistDialog newInstance(PlaylistAddListener listener) {
        return newInstance(null, listener);
    }

    /**
     * A null song gives an empty array. That empty array later sends the callback down the
     * toast-and-listener path instead of adding songs.
     */
    public static CreateLocalPlaylistDialog newInstance(LocalAudio localAudio, PlaylistAddListener listener) {
        playlistAddListener = listener;
        long[] songs;
        if(localAudio != null) {
            songs = new long[1];
            songs[0] = localAudio.getId();
        } else {
            songs = new long[0];
        }
        return newInstance(songs);
    }

    /**
     * The ids are stored in the arguments Bundle under "songs", where the input callback reads
     * them.
     */
    public static CreateLocalPlaylistDialog newInstance(long[] songs) {
        CreateLocalPlaylistDialog frag = new CreateLocalPlaylistDialog();
        Bundle args = new Bundle();

        //we can pass the song
        args.putLongArray("songs", songs);

        //set it
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a text-input dialog coloured by the dark-theme flag. The false flag passed to
        // input() keeps an empty name from being submitted, and the capitalised-sentences input
        // type only affects the keyboard.
        return new MaterialDialog.Builder(getActivity())
                .theme(Helper.getInstance(getActivity()).isThemeDark() ? Theme.DARK : Theme.LIGHT)
                .positiveText(getResources().getString(R.string.txt_create))
                .positiveColorRes(Helper.getInstance(getActivity()).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                .negativeText(getResources().getString(R.string.txt_cancel))
                .negativeColorRes(Helper.getInstance(getActivity()).isThemeDark() ? R.color.colorLightBlue : R.color.colorBlue)
                .backgroundColorRes(Helper.getInstance(getActivity()).isThemeDark() ? R.color.colorLightBlack : R.color.colorWhite)
                .input(getResources().getString(R.string.hint_enter_playlist_name), "",
                        false, (dialog, input) -> {
                    long[] songs = getArguments().getLongArray("songs");
                    // createPlaylist returns -1 when it could not make the playlist, and that
                    // value selects the error toast below.
                    long id = Util.createPlaylist(getActivity(), input.toString());
                    if (id != -1) {
                        // With no ids, only the "created" toast and the listener run. With ids,
                        // the songs are added to the new playlist and the listener is not called
                        // from here.
                        if(songs == null || songs.length == 0) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.msj_created_playlist), Toast.LENGTH_SHORT).show();
                            if(playlistAddListener != null) {
                                playlistAddListener.onAddedPlaylistItem();
                            }
                        } else {
                            Util.getInstance(getActivity()).addToPlaylist(getActivity(),
                                    songs, id);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msj_unable_created_playlist),
                                Toast.LENGTH_SHORT).show();
                    }
                }).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).build();
    }
}
