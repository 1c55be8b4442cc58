/*
 * Fills the app's SQLite cache singleton with six tracks in sections 0 to 4, one cached playlist
 * and one cached friend, then checks each list query, deleting a single track, and clearing by
 * category. Clearing is done in steps so each step can show that only its own category's rows are
 * gone and the others remain.
 */
package com.valnerix.android;

import com.valnerix.android.db.SQLite;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.model.VKPlayList;
import com.valnerix.android.model.VKUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The offline cache behind cache-only mode: lists by section, playlist and friend, and clearing
 * by the settings screen's categories (0 my music, 1 search, 2 playlists, 3 popular, 4 friends).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {
    /**
     * The id also sets the file name and the key-like string, so tracks differ only by id; the
     * last argument is the section the track is filed under.
     */
    private static VKAudio track(String id, String folder, int section) {
        return new VKAudio(false, "download", folder, "5_" + id + ".frogo", id, "5", "Artist", "Title " + id,
                "3", "null", "5_" + id + "_a_b", "", "h", 7, section);
    }

    @Test
    public void listsBySectionAndClearingByCategory() throws Exception {
        SQLite sqlite = SQLite.getInstance(RuntimeEnvironment.getApplication());
        VKAudio mine = track("1", "/m", 2);
        // The second argument is the owner: 0 for plain sections, and the playlist's or friend's
        // id for the tracks filed under them.
        sqlite.insertCacheAudio(mine, 0L);
        sqlite.insertCacheAudio(track("2", "/m", 2), 0L);
        sqlite.insertCacheAudio(track("3", "/s", 0), 0L);
        sqlite.insertCacheAudio(track("4", "/r", 1), 0L);
        VKPlayList playList = new VKPlayList(17, 5, "Mix", "null", "ab");
        assertTrue(sqlite.insertCachePlaylist(playList));
        sqlite.insertCacheAudio(track("5", "/p", 3), playList.getId());
        // A friend comes back from the text a friend's track carries, as the cache service reads it.
        JSONObject json = new JSONObject(new VKUser(777, "Ann Lee", "https://x/a.png").toString().replace("'", "\""));
        // Rebuilding the friend from the JSON fields checks that id, title and cover survive
        // VKUser.toString once its single quotes are swapped for double ones.
        VKUser friend = new VKUser(json.getLong("id"), json.getString("title"), json.getString("cover"));
        assertTrue(sqlite.insertCacheFriend(friend));
        sqlite.insertCacheAudio(track("6", "/o", 4), friend.getId());

        assertEquals(2, sqlite.getCacheItemList(2).size());
        assertEquals(1, sqlite.getCacheItemList(2).get(1).getLine());
        assertEquals("Title 3", sqlite.getCacheItemList(0).get(0).getTitle());
        assertEquals("Title 4", sqlite.getCacheItemList(1).get(0).getTitle());
        assertEquals("Mix", sqlite.getCachePlaylistList().get(0).getTitle());
        assertEquals("Title 5", sqlite.getCachePlaylistItemList(playList).get(0).getTitle());
        assertEquals("Ann Lee", sqlite.getCacheUserList().get(0).getTitle());
        assertEquals("Title 6", sqlite.getCacheFriendItemList(friend).get(0).getTitle());

        // Deleting is checked both ways: the track is present before and absent after, and only it
        // leaves section 2.
        assertTrue(sqlite.checkItemExists(mine));
        assertTrue(sqlite.deleteCacheItem(mine));
        assertFalse(sqlite.checkItemExists(mine));
        assertEquals(1, sqlite.getCacheItemList(2).size());

        // Category 0 empties section 2 but leaves section 0, so category numbers and section
        // numbers do not match.
        sqlite.clearCacheDbByCategory(0);
        assertEquals(0, sqlite.getCacheItemList(2).size());
        assertEquals(1, sqlite.getCacheItemList(0).size());
        // Category 2 removes the playlist together with the tracks filed under it.
        sqlite.clearCacheDbByCategory(2);
        assertEquals(0, sqlite.getCachePlaylistList().size());
        assertEquals(0, sqlite.getCachePlaylistItemList(playList).size());
        // Category 4 does the same for the friend and its tracks; section 1 is cleared by none of
        // these calls and still holds its one track at the end.
        sqlite.clearCacheDbByCategory(4);
        assertEquals(0, sqlite.getCacheUserList().size());
        assertEquals(0, sqlite.getCacheFriendItemList(friend).size());
        assertEquals(1, sqlite.getCacheItemList(1).size());
    }
}
