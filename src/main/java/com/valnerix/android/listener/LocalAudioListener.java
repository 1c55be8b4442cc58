/*
 * Callbacks for local audio lists: a clicked item arrives with its whole list, shuffle-all gets
 * the list, and action clicks also carry the adapter and position.
 */
package com.valnerix.android.listener;

import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.model.LocalAudio;

import java.util.List;

public interface LocalAudioListener {
    void onLocalAudioItemClickListener(List<LocalAudio> list, LocalAudio value);

    void onLocalShuffleAllClickListener(List<LocalAudio> localAudios);

    void onLocalAudioActionClickListener(LocalAudioAdapter localAudioAdapter, List<LocalAudio> localAudios, LocalAudio localAudio, int position);
}
