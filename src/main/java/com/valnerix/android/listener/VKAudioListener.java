/*
 * Callbacks for VKAudio lists: item and action clicks carry the VKAudioAdapter and the full list,
 * and action clicks also the position, while shuffle, download and cache-all each receive only the
 * list.
 */
package com.valnerix.android.listener;

import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.model.VKAudio;

import java.util.List;

public interface VKAudioListener {
    void onVKAudioItemClickListener(VKAudioAdapter vkAudioAdapter, List<VKAudio> list, VKAudio value);

    void onVKShuffleAllClickListener(List<VKAudio> list);

    void onVKDownloadAllClickListener(List<VKAudio> list);

    void onVKCacheAllClickListener(List<VKAudio> list);

    void onVKAudioActionClickListener(VKAudioAdapter vkAudioAdapter, List<VKAudio> list, VKAudio vkAudio, int position);
}
