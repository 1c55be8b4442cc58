/*
 * Two callbacks, for item and action clicks, each receiving the affected LocalPlaylist.
 */
package com.valnerix.android.listener;

import com.valnerix.android.model.LocalPlaylist;

public interface PlaylistListener {
    void onLocalPlaylistItemClickListener(LocalPlaylist localPlaylist);

    void onLocalPlaylistActionClickListener(LocalPlaylist localPlaylist);
}
