package com.valnerix.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.valnerix.android.model.LocalAudio;

import java.util.List;

/**
 * The songs of one album, in the order of pref "local_audio_sort".
 */
public class AlbumAudioLoader {
    public static List<LocalAudio> getSongsForAlbum(Context context, long albumId) {
        // The id is bound as an argument, and makeSongCursor adds the music-only filter; album 7
        // gives "album_id = ?" with "7".
        return LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context,
                MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)}));
    }
}
