/*
 * Two callbacks, for item and action clicks, each receiving the affected LocalArtist.
 */
package com.valnerix.android.listener;

import com.valnerix.android.model.LocalArtist;

public interface ArtistListener {
    void onLocalArtistItemClickListener(LocalArtist localArtist);

    void onLocalArtistActionClickListener(LocalArtist localArtist);
}
