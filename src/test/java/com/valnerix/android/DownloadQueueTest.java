/*
 * Opens the Room database under the app's own name, queues tracks under the cache and download
 * actions taken from string resources, and checks lookups by action, by id and in total. The same
 * track queued under two actions becomes two rows, and removing it by id and owner clears it from
 * both queues.
 */
package com.valnerix.android;

import android.content.Context;

import androidx.room.Room;

import com.valnerix.android.db.DBContext;
import com.valnerix.android.model.VKAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The download/cache queue (Room "frogo_player"): one track can wait once per action.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    /**
     * Every track has owner "5", so rows differ only in id and action.
     */
    private static VKAudio track(String id) {
        return new VKAudio(false, "download", "/m", "5_" + id + ".frogo", id, "5", "Artist " + id, "Title " + id,
                "3", "null", "5_" + id + "_a_b", "", "h", 0, 2);
    }

    @Test
    public void queueByAction() {
        Context context = RuntimeEnvironment.getApplication();
        String cache = context.getString(R.string.txt_cache), download = context.getString(R.string.txt_download);
        // Destructive migration lets the build go ahead by dropping tables on a schema mismatch,
        // and main-thread queries let the test call the DAO directly.
        DBContext db = Room.databaseBuilder(context, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
        VKAudio first = track("1"), second = track("2");
        first.setAction(cache);
        db.dbActions().addDownloadAudio(first);
        // The same object queued again under another action adds a second row instead of replacing
        // the first, which is why the total below is 3.
        first.setAction(download);
        db.dbActions().addDownloadAudio(first);
        second.setAction(cache);
        db.dbActions().addDownloadAudio(second);

        assertNotNull(db.dbActions().getId("1", "5", download));
        // Track 2 waits only under cache, so a lookup under download finds no id.
        assertNull(db.dbActions().getId("2", "5", download));
        List<VKAudio> caching = db.dbActions().getTotalAudioListByAction(cache);
        assertEquals(2, caching.size());
        assertEquals("1", caching.get(0).getId());
        assertEquals("Title 2", caching.get(1).getTitle());
        assertEquals(1, db.dbActions().getTotalAudioListByAction(download).size());
        assertEquals(3, db.dbActions().getTotalAudioList().size());

        // A finished track leaves both queues.
        db.dbActions().removeDownloadAudio("1", "5");
        // With track 1 gone, track 2 moves to the head of the cache queue.
        assertEquals("2", db.dbActions().getTotalAudioListByAction(cache).get(0).getId());
        assertEquals(0, db.dbActions().getTotalAudioListByAction(download).size());
    }
}
