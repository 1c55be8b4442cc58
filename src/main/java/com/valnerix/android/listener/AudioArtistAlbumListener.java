/*
 * Two callbacks receiving a LocalAudio, one for artist and one for album navigation.
 */
package com.valnerix.android.listener;

import com.valnerix.android.model.LocalAudio;

public interface AudioArtistAlbumListener {
    void onClickGoToArtist(LocalAudio localAudio);

    void onClickGoToAlbum(LocalAudio localAudio);
}
