package com.valnerix.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.valnerix.android.R;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's playlists from the MediaStore, by name, each with its song count and total
 * duration (ms). The "last added" list is a pseudo-playlist with id -1.
 */
public class LocalPlaylistLoader {
    /**
     * With withLastAdded the "last added" pseudo-playlist comes first; without it only real
     * playlists are listed (songs can be added to those).
     */
    public static List<LocalPlaylist> getPlaylists(Context context, boolean withLastAdded) {
        List<LocalPlaylist> list = new ArrayList<>();
        // The pseudo-playlist is built from the last-added list, so its count and duration cover
        // all music songs.
        if (withLastAdded)
            list.add(makePlaylist(-1, context.getString(R.string.sort_last_added),
                    LastAddedLoader.getLastAddedAudios(context)));
        list.addAll(getPlaylists(context, null, null));
        return list;
    }

    /**
     * Playlists whose name contains the query.
     */
    public static List<LocalPlaylist> getPlaylists(Context context, String query) {
        return getPlaylists(context, MediaStore.Audio.Playlists.NAME + " LIKE ?", new String[]{"%" + query + "%"});
    }

    private static List<LocalPlaylist> getPlaylists(Context context, String selection, String[] selectionArgs) {
        List<LocalPlaylist> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                selection, selectionArgs, MediaStore.Audio.Playlists.NAME + " ASC");
        if (cursor == null) return list;
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // Each playlist runs its own song query to get its count and duration, so this makes
            // one query per playlist.
            list.add(makePlaylist(id, cursor.getString(1), PlaylistAudioLoader.getSongsInPlaylist(context, id)));
        }
        cursor.close();
        return list;
    }

    private static LocalPlaylist makePlaylist(long id, String name, List<LocalAudio> songs) {
        int duration = 0;
        // Durations are MediaStore milliseconds; songs of 180000 and 240000 give 420000.
        for (LocalAudio audio : songs) duration += audio.getDuration();
        return new LocalPlaylist(id, name, songs.size(), duration);
    }
}
