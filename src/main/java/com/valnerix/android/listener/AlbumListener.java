/*
 * Two callbacks, for item and action clicks, each receiving the affected LocalAlbum.
 */
package com.valnerix.android.listener;

import com.valnerix.android.model.LocalAlbum;

public interface AlbumListener {
    void onLocalAlbumItemClickListener(LocalAlbum localAlbum);

    void onLocalAlbumActionClickListener(LocalAlbum localAlbum);
}
