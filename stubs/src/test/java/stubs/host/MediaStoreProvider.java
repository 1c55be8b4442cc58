/*
 * Keeps its rows in an in-memory SQLite database that lasts only as long as the provider object,
 * filled by scan() from the .mp3 files of the music folder alone, unlike the phone's media
 * provider, which keeps its database on storage and lists audio files of many formats.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the phone's media provider (authority "media", android.provider.MediaStore), which
 * Robolectric lacks. Its rows come from the MP3 files of the music folder (Environment's public
 * Music directory), read with mp3agic: title, artist, album, year, track and length from the tags,
 * date_added from the file's time. It answers the external volume's audio URIs: media (songs),
 * albums, artists, playlists and a playlist's members (with the song columns joined), and opens
 * albumart/<album id> as the album's embedded cover. Playlists and members are kept for real
 * (insert, delete, members move through update ...?move=true), and a song's row can be updated
 * or deleted (its memberships go with it). Selections, arguments and sort orders are run as SQL
 * over an in-memory database, so the columns are MediaStore's own names.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO = "(SELECT a._id AS _id, _data, _display_name, _size, mime_type, title, artist,"
            + " ar._id AS artist_id, album, al._id AS album_id, album_artist, duration, year, track, date_added, date_modified, is_music"
            + " FROM audio a JOIN artists ar ON ar.name = a.artist JOIN albums al ON al.name = a.album)";
    private static final String ALBUMS = "(SELECT album_id AS _id, album_id, album, MAX(artist) AS artist,"
            + " MAX(artist_id) AS artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
            + " FROM " + AUDIO + " WHERE is_music = 1 GROUP BY album_id)";
    private static final String ARTISTS = "(SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
            + " COUNT(*) AS number_of_tracks FROM " + AUDIO + " WHERE is_music = 1 GROUP BY artist_id)";
    private static final String MEMBERS = "(SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
            + " m.play_order AS play_order, _data, title, artist, artist_id, album, album_id, duration, year, track,"
            + " date_added, is_music FROM members m JOIN " + AUDIO + " s ON s._id = m.audio_id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, title TEXT, artist TEXT, album TEXT, album_artist TEXT, duration INTEGER,"
                + " year INTEGER, track INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER,"
                + " date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                + " play_order INTEGER)");
        scan();
        return true;
    }

    /**
     * The music folder the rows are read from.
     */
    public static File musicDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Adds a row for each MP3 file of the music folder that has none yet, in name order.
     */
    public void scan() {
        File[] files = musicDir().listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (DatabaseUtils.queryNumEntries(db, "audio", "_data = ?", new String[]{file.getAbsolutePath()}) == 0)
                addFile(file);
        }
    }

    private void addFile(File file) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", "audio/mpeg");
        values.put("title", name.substring(0, name.length() - 4));
        values.put("artist", "<unknown>");
        values.put("album", file.getParentFile().getName());
        // date_added is the file's modification time in seconds, whereas the phone's provider
        // records when the item first entered its database.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_music", 1);
        try {
            Mp3File mp3 = new Mp3File(file.getAbsolutePath());
            values.put("duration", mp3.getLengthInMilliseconds());
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
            if (tag != null) {
                if (tag.getTitle() != null) values.put("title", tag.getTitle());
                if (tag.getArtist() != null) values.put("artist", tag.getArtist());
                if (tag.getAlbum() != null) values.put("album", tag.getAlbum());
                values.put("album_artist", tag.getAlbumArtist());
                values.put("year", number(tag.getYear()));
                values.put("track", number(tag.getTrack()));
            }
        } catch (Exception e) {
            values.put("duration", 0);
        }
        insertAudio(values);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.split("/")[0].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void insertAudio(ContentValues values) {
        nameId("artists", values.getAsString("artist"));
        nameId("albums", values.getAsString("album"));
        db.insert("audio", null, values);
    }

    private void nameId(String table, String name) {
        if (name != null && DatabaseUtils.queryNumEntries(db, table, "name = ?", new String[]{name}) == 0) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            db.insert(table, null, values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        Where where = where(path, selection, selectionArgs);
        String table;
        switch (kind(path)) {
            case "media":
                table = AUDIO;
                break;
            case "albums":
                table = ALBUMS;
                break;
            case "artists":
                table = ARTISTS;
                break;
            case "playlists":
                table = "playlists";
                break;
            case "members":
                table = MEMBERS;
                if (sortOrder == null) sortOrder = "play_order";
                break;
            default:
                return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        return qb.query(db, projection, where.sql, where.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        long now = System.currentTimeMillis() / 1000;
        switch (kind(path)) {
            case "playlists": {
                ContentValues row = new ContentValues(values);
                row.put("date_added", now);
                row.put("date_modified", now);
                return ContentUris.withAppendedId(uri, db.insert("playlists", null, row));
            }
            case "members": {
                long playlistId = Long.parseLong(path.get(3));
                ContentValues row = new ContentValues(values);
                row.put("playlist_id", playlistId);
                if (!row.containsKey("play_order"))
                    row.put("play_order", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(play_order) + 1, 0)"
                            + " FROM members WHERE playlist_id = ?", new String[]{String.valueOf(playlistId)}));
                return ContentUris.withAppendedId(uri, db.insert("members", null, row));
            }
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        Where where = where(path, selection, selectionArgs);
        switch (kind(path)) {
            // Only the rows go; the MP3 file stays in the music folder, so a later scan() adds it
            // back, whereas deleting an audio row on the phone deletes the file as well.
            case "media": {
                List<String> ids = ids(AUDIO, where);
                for (String id : ids) {
                    db.delete("members", "audio_id = ?", new String[]{id});
                    db.delete("audio", "_id = ?", new String[]{id});
                }
                return ids.size();
            }
            case "playlists": {
                List<String> ids = ids("playlists", where);
                for (String id : ids) {
                    db.delete("members", "playlist_id = ?", new String[]{id});
                    db.delete("playlists", "_id = ?", new String[]{id});
                }
                return ids.size();
            }
            case "members":
                return db.delete("members", where.sql, where.args);
            default:
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        Where where = where(path, selection, selectionArgs);
        switch (kind(path)) {
            case "media":
                // Artist and album names are kept in their own tables; a new name gets its id there.
                if (values.containsKey("artist")) nameId("artists", values.getAsString("artist"));
                if (values.containsKey("album")) nameId("albums", values.getAsString("album"));
                return db.update("audio", values, where.sql, where.args);
            case "playlists":
                return db.update("playlists", values, where.sql, where.args);
            case "members":
                if ("true".equals(uri.getQueryParameter("move")))
                    return move(path.get(3), Integer.parseInt(path.get(5)), values.getAsInteger("play_order"));
                return db.update("members", values, where.sql, where.args);
            default:
                return 0;
        }
    }

    /**
     * Moves the member at position from to position to (positions in play order) and numbers the
     * play order 0, 1, 2 ... again.
     */
    private int move(String playlistId, int from, int to) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query("members", new String[]{"_id"}, "playlist_id = ?", new String[]{playlistId},
                null, null, "play_order")) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) return 0;
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("play_order", i);
            db.update("members", values, "_id = ?", new String[]{ids.get(i)});
        }
        return 1;
    }

    /**
     * albumart/<album id>: the album's cover, written to a cache file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        byte[] art = path.size() == 4 && path.get(2).equals("albumart") ? albumArt(Long.parseLong(path.get(3))) : null;
        if (art == null) throw new FileNotFoundException("No art for " + uri);
        File file = new File(getContext().getCacheDir(), "albumart_" + path.get(3));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(art);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The cover embedded in a song of the album, or null when none has one.
     */
    public byte[] albumArt(long albumId) {
        try (Cursor c = db.rawQuery("SELECT _data FROM " + AUDIO + " WHERE album_id = ?", new String[]{String.valueOf(albumId)})) {
            while (c.moveToNext()) {
                try {
                    ID3v2 tag = new Mp3File(c.getString(0)).getId3v2Tag();
                    if (tag != null && tag.getAlbumImage() != null) return tag.getAlbumImage();
                } catch (Exception ignored) {
                    // An unreadable file has no cover to give.
                }
            }
        }
        return null;
    }

    /**
     * The ids of the albums that have songs.
     */
    public List<Long> albumIds() {
        List<Long> ids = new ArrayList<>();
        for (String id : ids(ALBUMS, new Where(null, null))) ids.add(Long.parseLong(id));
        return ids;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Which collection the path names: external/audio/{media,albums,artists,playlists}[/id] or
     * external/audio/playlists/id/members[/id].
     */
    private static String kind(List<String> path) {
        // The first segment is never checked, so internal/audio/... reaches the same rows as
        // external/audio/..., where the phone keeps the internal volume's audio apart; collections
        // such as genres fall through to query's null.
        if (path.size() < 3 || !path.get(1).equals("audio")) return "";
        if (path.get(2).equals("playlists") && path.size() > 4 && path.get(4).equals("members")) return "members";
        return path.get(2);
    }

    /**
     * The caller's selection, narrowed to the ids in the path: external/audio/<collection>/<id>,
     * external/audio/playlists/<playlist id>/members[/<member id>].
     */
    private static Where where(List<String> path, String selection, String[] selectionArgs) {
        Where where = new Where(selection, selectionArgs);
        if (kind(path).equals("members")) {
            where = where.by("playlist_id", path.get(3));
            return path.size() > 5 ? where.by("_id", path.get(5)) : where;
        }
        return path.size() > 3 ? where.by("_id", path.get(3)) : where;
    }

    private List<String> ids(String table, Where where) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM " + table + (where.sql == null ? "" : " WHERE " + where.sql), where.args)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /**
     * A selection with its arguments.
     */
    private static final class Where {
        final String sql;
        final String[] args;

        Where(String sql, String[] args) {
            this.sql = sql == null || sql.isEmpty() ? null : sql;
            this.args = args;
        }

        /**
         * This selection and column = value, the value passed as an argument.
         */
        Where by(String column, String value) {
            List<String> all = new ArrayList<>();
            all.add(value);
            if (args != null) all.addAll(Arrays.asList(args));
            return new Where(column + " = ?" + (sql == null ? "" : " AND (" + sql + ")"), all.toArray(new String[0]));
        }
    }
}
