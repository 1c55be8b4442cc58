package com.valnerix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnerix.android.constant.Constant;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.model.VKPlayList;
import com.valnerix.android.model.VKUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache: the VK tracks whose files were cached, with the playlists and friends they
 * were cached from, so the lists can be shown in cache-only mode or without a network. A track row
 * keeps its cache folder (the list it was cached from), its section and its parent id (the playlist
 * or friend id, 0 for the other lists). Lists come in the order the rows were stored and are never
 * null.
 */
public class SQLite extends SQLiteOpenHelper {
    /**
     * Raising DB_VERSION runs onUpgrade, which drops all three tables and loses the whole cache.
     */
    private static final String DB_NAME = "frogo_cache";
    private static final int DB_VERSION = 1;
    private static final String TABLE_AUDIO = "cache_audio";
    private static final String TABLE_PLAYLIST = "cache_playlist";
    private static final String TABLE_FRIEND = "cache_friend";

    /**
     * The cache folders of the categories the settings screen clears, by category number:
     * 0 my music, 1 search, 2 playlists, 3 popular, 4 friends.
     */
    private static final String[] CATEGORY_FOLDERS = {Constant.CACHE_FOLDER_MY_MUSIC,
            Constant.CACHE_FOLDER_SEARCH, Constant.CACHE_FOLDER_MY_PLAYLIST,
            Constant.CACHE_FOLDER_POPULAR, Constant.CACHE_FOLDER_MY_FRIENDS};

    private static SQLite instance;
    private final Context context;

    /**
     * One instance per application (a test run makes a new application for each test).
     */
    public static synchronized SQLite getInstance(Context context) {
        // Keyed on the application context, which outlives activities. A new application replaces
        // the helper without closing the old one.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new SQLite(context.getApplicationContext());
        return instance;
    }

    private SQLite(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Kept so getInstance can tell whether the application changed.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique key includes parent_id, so a track is stored once per folder and parent.
        // Storing it again replaces the row with a new _id, which moves it to the end of its list.
        db.execSQL("CREATE TABLE " + TABLE_AUDIO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER,"
                + " block INTEGER, cache_folder TEXT, cache_name TEXT, id TEXT, owner_id TEXT, artist TEXT,"
                + " title TEXT, duration TEXT, cover TEXT, url TEXT, uri TEXT, hash TEXT, section INTEGER,"
                + " play_list TEXT, user TEXT, UNIQUE (id, owner_id, cache_folder, parent_id) ON CONFLICT REPLACE)");
        // Playlists are unique by id and owner. A repeat insert replaces the row, giving it a new
        // _id and last place.
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER,"
                + " owner_id INTEGER, title TEXT, cover TEXT, access_hash TEXT, UNIQUE (id, owner_id) ON CONFLICT REPLACE)");
        // Friends are unique by id alone; a repeat insert also moves the friend to the end.
        db.execSQL("CREATE TABLE " + TABLE_FRIEND + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE ON CONFLICT REPLACE,"
                + " title TEXT, cover TEXT)");
    }

    /**
     * Cached rows are not carried over: every table is dropped and made anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND);
        onCreate(db);
    }

    /**
     * True when the track is cached from the list it belongs to (same id, owner and cache folder).
     */
    public boolean checkItemExists(VKAudio audio) {
        // parent_id is not matched, so a track cached under any playlist or friend of that folder
        // counts.
        try (Cursor c = getReadableDatabase().query(TABLE_AUDIO, new String[]{"_id"},
                "id = ? AND owner_id = ? AND cache_folder = ?",
                new String[]{audio.getId(), audio.getOwnerId(), audio.getCacheFolder()}, null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

    public List<VKAudio> getCacheItemList(int section) {
        // Matches on section alone, across every cache folder and parent.
        return getAudios("section = ?", String.valueOf(section));
    }

    public List<VKAudio> getCachePlaylistItemList(VKPlayList playList) {
        // Rows match on folder and parent, so a track cached under two playlists comes back for
        // each.
        return getAudios("cache_folder = ? AND parent_id = ?", Constant.CACHE_FOLDER_MY_PLAYLIST,
                String.valueOf(playList.getId()));
    }

    public List<VKAudio> getCacheFriendItemList(VKUser user) {
        return getAudios("cache_folder = ? AND parent_id = ?", Constant.CACHE_FOLDER_MY_FRIENDS,
                String.valueOf(user.getId()));
    }

    public List<VKPlayList> getCachePlaylistList() {
        List<VKPlayList> list = new ArrayList<>();
        // Ordered by _id, so a playlist stored again comes last.
        try (Cursor c = getReadableDatabase().query(TABLE_PLAYLIST, null, null, null, null, null, "_id")) {
            while (c.moveToNext())
                list.add(new VKPlayList(c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getLong(c.getColumnIndexOrThrow("owner_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("cover")),
                        c.getString(c.getColumnIndexOrThrow("access_hash"))));
        }
        return list;
    }

    public List<VKUser> getCacheUserList() {
        List<VKUser> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_FRIEND, null, null, null, null, null, "_id")) {
            while (c.moveToNext())
                list.add(new VKUser(c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("cover"))));
        }
        return list;
    }

    /**
     * Stores a cached track under its parent: the playlist or friend id, or 0.
     */
    public boolean insertCacheAudio(VKAudio audio, long parentId) {
        ContentValues values = new ContentValues();
        // Use 0 for lists without a parent. Together with id, owner and folder, this decides which
        // existing row gets replaced.
        values.put("parent_id", parentId);
        values.put("block", audio.isBlock() ? 1 : 0);
        values.put("cache_folder", audio.getCacheFolder());
        values.put("cache_name", audio.getCacheName());
        values.put("id", audio.getId());
        values.put("owner_id", audio.getOwnerId());
        values.put("artist", audio.getArtist());
        values.put("title", audio.getTitle());
        values.put("duration", audio.getDuration());
        values.put("cover", audio.getCover());
        values.put("url", audio.getUrl());
        values.put("uri", audio.getUri());
        values.put("hash", audio.getHash());
        values.put("section", audio.getSection());
        values.put("play_list", audio.getPlayList());
        values.put("user", audio.getUser());
        // insert returns -1 on failure. A duplicate key is not a failure here, because the table
        // replaces the old row.
        return getWritableDatabase().insert(TABLE_AUDIO, null, values) != -1;
    }

    /**
     * Stores the playlist, or updates it when it is already stored.
     */
    public boolean insertCachePlaylist(VKPlayList playList) {
        ContentValues values = new ContentValues();
        values.put("id", playList.getId());
        values.put("owner_id", playList.getOwnerID());
        values.put("title", playList.getTitle());
        values.put("cover", playList.getCover());
        values.put("access_hash", playList.getAccessHash());
        // A duplicate id and owner replaces the old row rather than failing.
        return getWritableDatabase().insert(TABLE_PLAYLIST, null, values) != -1;
    }

    /**
     * Stores the friend, or updates it when it is already stored.
     */
    public boolean insertCacheFriend(VKUser user) {
        ContentValues values = new ContentValues();
        values.put("id", user.getId());
        values.put("title", user.getTitle());
        values.put("cover", user.getCover());
        // A duplicate id replaces the old row rather than failing.
        return getWritableDatabase().insert(TABLE_FRIEND, null, values) != -1;
    }

    /**
     * Removes the track's rows of its cache folder; true when something was removed.
     */
    public boolean deleteCacheItem(VKAudio audio) {
        // Deletes under every parent of that folder, so a track cached in two playlists leaves
        // both.
        return getWritableDatabase().delete(TABLE_AUDIO, "id = ? AND owner_id = ? AND cache_folder = ?",
                new String[]{audio.getId(), audio.getOwnerId(), audio.getCacheFolder()}) > 0;
    }

    /**
     * Removes one category's tracks (0 my music, 1 search, 2 playlists, 3 popular, 4 friends, the
     * order of the settings screen's folders); playlists and friends also lose their list rows.
     */
    public void clearCacheDbByCategory(int category) {
        SQLiteDatabase db = getWritableDatabase();
        // A category outside 0..4 throws ArrayIndexOutOfBoundsException before anything is
        // deleted.
        db.delete(TABLE_AUDIO, "cache_folder = ?", new String[]{CATEGORY_FOLDERS[category]});
        // Playlist and friend rows are dropped whole once their tracks are gone, so the cached
        // lists show no empty entries.
        if (category == 2) db.delete(TABLE_PLAYLIST, null, null);
        if (category == 4) db.delete(TABLE_FRIEND, null, null);
    }

    private List<VKAudio> getAudios(String selection, String... args) {
        List<VKAudio> list = new ArrayList<>();
        // Ordered by _id, the insert order; a replaced row counts as newly inserted.
        try (Cursor c = getReadableDatabase().query(TABLE_AUDIO, null, selection, args, null, null, "_id")) {
            while (c.moveToNext()) {
                // Built as the online lists build them; the line is the index in the returned list.
                VKAudio audio = new VKAudio(c.getInt(c.getColumnIndexOrThrow("block")) != 0,
                        Constant.vk_audio_action_download,
                        c.getString(c.getColumnIndexOrThrow("cache_folder")),
                        c.getString(c.getColumnIndexOrThrow("cache_name")),
                        c.getString(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("owner_id")),
                        c.getString(c.getColumnIndexOrThrow("artist")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("duration")),
                        c.getString(c.getColumnIndexOrThrow("cover")),
                        c.getString(c.getColumnIndexOrThrow("url")),
                        c.getString(c.getColumnIndexOrThrow("uri")),
                        c.getString(c.getColumnIndexOrThrow("hash")),
                        list.size(),
                        c.getInt(c.getColumnIndexOrThrow("section")));
                // play_list and user are not constructor arguments, so they are set after the
                // track is built.
                audio.setPlayList(c.getString(c.getColumnIndexOrThrow("play_list")));
                audio.setUser(c.getString(c.getColumnIndexOrThrow("user")));
                list.add(audio);
            }
        }
        return list;
    }
}
