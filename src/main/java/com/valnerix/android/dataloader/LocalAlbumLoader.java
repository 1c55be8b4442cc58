/*
 * Reads album rows from the MediaStore's external album table into LocalAlbum objects, ascending
 * by album name. Both public methods go through one private query: the full list passes no filter,
 * and the search passes a LIKE clause with its argument.
 */
package com.valnerix.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.valnerix.android.model.LocalAlbum;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's albums from the MediaStore, by name.
 */
public class LocalAlbumLoader {
    public static List<LocalAlbum> getAllAlbums(Context context) {
        return getAlbums(context, null, null);
    }

    /**
     * Albums whose name contains the query.
     */
    public static List<LocalAlbum> getAlbums(Context context, String query) {
        // The query is wrapped in % on both ends, so "rock" matches "Hard Rock Hits".
        return getAlbums(context, MediaStore.Audio.Albums.ALBUM + " LIKE ?", new String[]{"%" + query + "%"});
    }

    private static List<LocalAlbum> getAlbums(Context context, String selection, String[] selectionArgs) {
        List<LocalAlbum> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ARTIST_ID, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.FIRST_YEAR},
                selection, selectionArgs, MediaStore.Audio.Albums.ALBUM + " ASC");
        if (cursor == null) return list;
        while (cursor.moveToNext()) {
            // Reads go by column index, so 0 to 5 must stay in the projection's order: id, album,
            // artist, artist id, song count, first year.
            list.add(new LocalAlbum(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getInt(4), cursor.getInt(5)));
        }
        cursor.close();
        return list;
    }
}
