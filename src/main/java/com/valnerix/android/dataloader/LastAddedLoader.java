package com.valnerix.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.valnerix.android.model.LocalAudio;

import java.util.List;

/**
 * The songs of the "last added" list: all songs, the most recently added first.
 */
public class LastAddedLoader {
    public static List<LocalAudio> getLastAddedAudios(Context context) {
        // Sorted by DATE_ADDED here, so this list ignores local_audio_sort. A null cursor gives an
        // empty list.
        return LocalAudioLoader.getSongsForCursor(context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, LocalAudioLoader.SONG_PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " = 1", null, MediaStore.Audio.Media.DATE_ADDED + " DESC"));
    }
}
