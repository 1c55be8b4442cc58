package com.valnerix.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import com.valnerix.android.constant.Constant;
import com.valnerix.android.model.LocalAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's songs from the MediaStore (music only), in the order chosen by pref
 * "local_audio_sort". Album and artist songs are read through here too.
 */
public class LocalAudioLoader {
    /**
     * getSongs reads these by position 0..6. PlaylistAudioLoader passes its own projection in the
     * same order, so keep both aligned.
     */
    static final String[] SONG_PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};

    /**
     * Songs matching the selection (null for all), sorted by the pref.
     */
    public static Cursor makeSongCursor(Context context, String selection, String[] selectionArgs) {
        String where = MediaStore.Audio.Media.IS_MUSIC + " = 1";
        // The selection is parenthesized so an OR inside it stays under the music filter; "title
        // LIKE ?" gives "is_music = 1 AND (title LIKE ?)".
        if (selection != null) where += " AND (" + selection + ")";
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_PROJECTION, where, selectionArgs, getSortOrder(context));
    }

    /**
     * Reads and closes the cursor; each song's line is its index. A null cursor gives an empty list.
     */
    public static List<LocalAudio> getSongsForCursor(Cursor cursor) {
        // Songs read here carry playlistId -1000, while playlist songs carry their playlist's id.
        return getSongs(cursor, -1000);
    }

    public static List<LocalAudio> searchSongs(Context context, String query) {
        return getSongsForCursor(makeSongCursor(context, MediaStore.Audio.Media.TITLE + " LIKE ?",
                new String[]{"%" + query + "%"}));
    }

    /**
     * Songs of a cursor with SONG_PROJECTION's columns first; playlistId is set on each one.
     */
    static List<LocalAudio> getSongs(Cursor cursor, long playlistId) {
        List<LocalAudio> list = new ArrayList<>();
        if (cursor == null) return list;
        while (cursor.moveToNext()) {
            // list.size() before the add is the row's index, 0 for the first song.
            list.add(new LocalAudio(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getInt(6),
                    list.size(), playlistId));
        }
        cursor.close();
        return list;
    }

    private static String getSortOrder(Context context) {
        // A missing or unknown pref value falls back to title ascending.
        switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("local_audio_sort", Constant.SORT_BY_TITLE_ASC)) {
            case Constant.SORT_BY_TITLE_DESC:
                return MediaStore.Audio.Media.TITLE + " DESC";
            case Constant.SORT_BY_ARTIST_ASC:
                // Both artist orders break ties on title ascending.
                return MediaStore.Audio.Media.ARTIST + " ASC, " + MediaStore.Audio.Media.TITLE + " ASC";
            case Constant.SORT_BY_ARTIST_DESC:
                return MediaStore.Audio.Media.ARTIST + " DESC, " + MediaStore.Audio.Media.TITLE + " ASC";
            case Constant.SORT_BY_LAST_ADDED:
                return MediaStore.Audio.Media.DATE_ADDED + " DESC";
            default:
                return MediaStore.Audio.Media.TITLE + " ASC";
        }
    }
}
