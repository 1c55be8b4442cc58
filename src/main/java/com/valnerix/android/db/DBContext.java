package com.valnerix.android.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.valnerix.android.model.VKAudio;

/**
 * Room database "frogo_player": the queue of tracks waiting to be cached or downloaded. Callers
 * build it with Room.databaseBuilder(context, DBContext.class, "frogo_player").
 */
@Database(entities = {VKAudio.class}, version = 1, exportSchema = false)
public abstract class DBContext extends RoomDatabase {
    // Changing VKAudio's columns changes this schema, so the version must rise then, or Room will
    // not open an existing database.
    public abstract DBActions dbActions();
}
