/*
 * Single callback receiving the LocalAudio behind a clicked folder item.
 */
package com.valnerix.android.listener;

import com.valnerix.android.model.LocalAudio;

public interface FolderListener {
    void onLocalFolderItemClickListener(LocalAudio localAudio);
}
