/*
 * Reacts to playback broadcasts: a dismiss action, a pause action, media-button presses and
 * headset plug changes. Each one is forwarded to the LocalAudioService singleton, and nothing
 * happens unless that service reports itself active. Media-button presses are debounced through
 * the "isReadyEvent" preference. Previous and next pick neighbours from LocalPlaylistHolder,
 * wrapping around at both ends.
 */
package com.valnerix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.service.LocalAudioService;
import com.valnerix.android.service.TimerService;

public class LocalAudioReceiver extends BroadcastReceiver {
    private final String TAG = LocalAudioReceiver.class.getSimpleName();
    private LocalPlaylistHolder localPlaylistHolder;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {

            // While the service is inactive, every action is ignored, headset plug events
            // included.
            if (!LocalAudioService.getInstance().isActive()) {
                return;
            }

            if (intent.getAction().equals("dismiss")) {
                // Does not return, but no later check can match the "dismiss" action.
                context.getApplicationContext().stopService(new Intent(context, TimerService.class));
            }

            if (intent.getAction().equals("pause")) {
                // Pause is a no-op when nothing is playing.
                if (!LocalAudioService.getInstance().isPlayingLocalService()) {
                    return;
                }

                LocalAudioService.getInstance().pauseAudioService(context);
            }

            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                mediaButtonActions(context, intent);
                // Returns so media-button intents skip the headset check.
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                headsetPlugActions(context, intent);
            }
        }
    }

    private void headsetPlugActions(Context context, Intent intent) {
        // A missing "state" extra gives -1, which matches no case, so nothing happens.
        int state = intent.getIntExtra("state", -1);
        switch (state) {
            // State 0 (unplugged) pauses playback, and only if something is playing.
            case 0:

                if (!LocalAudioService.getInstance().isPlayingLocalService())
                    return;

                Log.i(TAG, "UNPLUGGED");
                LocalAudioService.getInstance().pauseAudioService(context);
                break;
            // State 1 (plugged) restarts the last played track, but only if nothing is playing and
            // a last track exists.
            case 1:
                if (LocalAudioService.getInstance().isPlayingLocalService())
                    return;

                LocalAudio lastPlaying = LocalPlaylistHolder.getInstance().getLastPlaying();
                if (lastPlaying == null) return;

                Log.i(TAG, "PLUGGED");
                LocalAudioService.getInstance().startAudioService(context, lastPlaying);
                break;
        }
    }

    private void mediaButtonActions(Context context, Intent intent) {
        // The flag is false during the 300 ms after a handled press, so presses in that window are
        // dropped; the default true lets the first press through.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isReadyEvent", true))
            return;

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                Log.i(TAG, "KEYCODE_MEDIA_PAUSE");
                if (LocalAudioService.getInstance().isPlayingLocalService()) {
                    LocalAudioService.getInstance().pauseAudioService(context);
                } else {
                    LocalAudioService.getInstance().resumeAudioService(context);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Log.i(TAG, "PREV");
                localPlaylistHolder = LocalPlaylistHolder.getInstance();

                if (localPlaylistHolder != null) {
                    LocalAudio localPrevAudio;
                    // With current 0 and a playlist of 5, the index is -1, so the track at index 4
                    // plays.
                    int localPrevIndex = localPlaylistHolder.getCurrentPlaying() - 1;
                    if (localPrevIndex >= 0) {
                        localPrevAudio = localPlaylistHolder.getPlaylist().get(localPrevIndex);
                    } else {
                        localPrevAudio = localPlaylistHolder.getPlaylist().get(localPlaylistHolder.getPlaylist().size() - 1);
                    }

                    LocalAudioService.getInstance().startAudioService(context, localPrevAudio);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Log.i("EVENT", "NEXT");
                localPlaylistHolder = LocalPlaylistHolder.getInstance();

                if (localPlaylistHolder != null) {
                    LocalAudio nextAudio;
                    int nextIndex = localPlaylistHolder.getCurrentPlaying() + 1;
                    // With current 4 and a playlist of 5, the index is 5, which is not below the
                    // size, so the track at index 0 plays.
                    if (nextIndex < localPlaylistHolder.getPlaylist().size()) {
                        nextAudio = localPlaylistHolder.getPlaylist().get(nextIndex);
                    } else {
                        nextAudio = localPlaylistHolder.getPlaylist().get(0);
                    }

                    LocalAudioService.getInstance().startAudioService(context, nextAudio);
                }
                break;
        }

        // The reset is scheduled 300 ms ahead and can only run after the flag is cleared on the
        // next line, so the debounce window always opens and then closes.
        new Handler().postDelayed(() -> PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", true).apply(), 300);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", false).apply();
    }
}
