package com.valnerix.android.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.valnerix.android.model.VKAudio;

import java.util.List;

/**
 * Queue rows of DBContext. A row is one track with its action (the cache or download text), so a
 * track can wait in both queues at once. Lists come in queue order: the first one added comes first.
 */
@Dao
public interface DBActions {
    /**
     * The row key of the track queued for this action, or null when it is not queued.
     */
    @Query("SELECT dbId FROM download_audio WHERE id = :id AND ownerId = :ownerId AND action = :action LIMIT 1")
    Long getId(String id, String ownerId, String action);

    /**
     * Nothing here stops a track being queued twice for one action; getId tells whether it already
     * is.
     */
    @Insert
    void addDownloadAudio(VKAudio vkAudio);

    @Query("SELECT * FROM download_audio WHERE action = :action ORDER BY dbId")
    List<VKAudio> getTotalAudioListByAction(String action);

    /**
     * Both actions come mixed, in queue order.
     */
    @Query("SELECT * FROM download_audio ORDER BY dbId")
    List<VKAudio> getTotalAudioList();

    /**
     * Removes the track from both queues.
     */
    @Query("DELETE FROM download_audio WHERE id = :id AND ownerId = :ownerId")
    void removeDownloadAudio(String id, String ownerId);
}
