/*
 * Result callback handing back a VKAudio on success, or signalling failure with no argument.
 */
package com.valnerix.android.listener;

import com.valnerix.android.model.VKAudio;

public interface OnAudioUrlUpdateListener {
    void onSuccess(VKAudio vkAudio);

    void onFailed();
}
