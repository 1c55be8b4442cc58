/*
 * Single no-argument callback invoked after a playlist item has been deleted.
 */
package com.valnerix.android.listener;

public interface PlaylistDeleteListener {
    void onDeletedPlaylistItem();
}
