package com.valnerix.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.valnerix.android.model.LocalAudio;

import java.util.List;

/**
 * The songs of one playlist in play order; each carries the playlist's id, so it can be removed
 * from the playlist.
 */
public class PlaylistAudioLoader {
    public static List<LocalAudio> getSongsInPlaylist(Context context, long playlistId) {
        // AUDIO_ID takes the place of _ID at index 0, so getSongs reads the song's own id rather
        // than the member row's. Rows come in PLAY_ORDER.
        return LocalAudioLoader.getSongs(context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " = 1", null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER), playlistId);
    }
}
