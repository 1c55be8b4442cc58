/*
 * Single no-argument callback invoked after a playlist item has been added.
 */
package com.valnerix.android.listener;

public interface PlaylistAddListener {
    void onAddedPlaylistItem();
}
