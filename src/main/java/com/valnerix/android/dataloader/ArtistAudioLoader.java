package com.valnerix.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.valnerix.android.model.LocalAudio;

import java.util.List;

/**
 * The songs of one artist, in the order of pref "local_audio_sort".
 */
public class ArtistAudioLoader {
    public static List<LocalAudio> getSongsForArtist(Context context, long artistId) {
        // The id is bound as an argument, and makeSongCursor adds the music-only filter; artist 3
        // gives "artist_id = ?" with "3".
        return LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context,
                MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{String.valueOf(artistId)}));
    }
}
