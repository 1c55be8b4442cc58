/*
 * Handles control broadcasts only while VKAudioService reports itself active. The "dismiss" action
 * stops TimerService and the "pause" action pauses playback. Media-button key-downs toggle play
 * and pause, or move to the next or previous track of the VKPlaylistHolder playlist, wrapping at
 * both ends. Headset plug changes pause playback on unplug and restart the last-playing track on
 * plug. A shared-preference flag "isReadyEvent" makes media buttons wait: it is cleared after each
 * handled key-down and set again 300 ms later.
 */
package com.valnerix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.service.TimerService;
import com.valnerix.android.service.VKAudioService;

public class VKAudioReceiver extends BroadcastReceiver {

    private final String TAG = VKAudioReceiver.class.getSimpleName();

    /**
     * Holds the playlist holder fetched most recently; next and previous reassign it each time
     * before use.
     */
    private VKPlaylistHolder vkPlaylistHolder;

    public VKAudioReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an action there is nothing to match, and the equals calls below would throw.
        if (intent == null || intent.getAction() == null) return;

        // Every action below, "dismiss" included, is dropped when the audio service is not active.
        if (!VKAudioService.getInstance().isActive()) return;

        // "dismiss" and "pause" are separate if statements, so both are checked before the
        // media-button and headset branches.
        if (intent.getAction().equals("dismiss")) {
            context.getApplicationContext().stopService(new Intent(context, TimerService.class));
        }

        if (intent.getAction().equals("pause") && VKAudioService.getInstance().isPlayingVkService()) {
            VKAudioService.getInstance().pauseAudioService(context);
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
            mediaButtonActions(context, intent);
        else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            headsetPlugActions(context, intent);

    }

    private void headsetPlugActions(Context context, Intent intent) {
        // The headset plug state extra is 0 for unplugged and 1 for plugged; a missing extra reads
        // as -1, and it and any other value do nothing.
        switch (intent.getIntExtra("state", -1)) {
            case 0: {
                if (VKAudioService.getInstance().isPlayingVkService()) {
                    Log.i(TAG, "UNPLUGGED");
                    VKAudioService.getInstance().pauseAudioService(context);
                }
                break;
            }
            case 1: {
                if (!VKAudioService.getInstance().isPlayingVkService()) {
                    // With no last-playing track the method returns before logging, so plugging in
                    // starts nothing.
                    VKAudio audio = VKPlaylistHolder.getInstance().getLastPlaying();
                    if (audio == null) return;
                    Log.i(TAG, "PLUGGED");
                    VKAudioService.getInstance().startAudioService(context, audio);
                }
                break;
            }
        }
    }

    private void mediaButtonActions(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true lets the first media-button event through before the flag was ever
        // written.
        if (!preferences.getBoolean("isReadyEvent", true)) return;
        // Assumes the media-button intent carries a KeyEvent; without one reading it throws.
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // One press sends a key-down and a key-up; only the key-down acts.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return;
        switch (event.getKeyCode()) {
            // Play, headset hook and pause all fall through to one toggle, decided by whether the
            // service is playing now.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.i(TAG, "KEYCODE_MEDIA_PAUSE");
                if (VKAudioService.getInstance().isPlayingVkService()) {
                    VKAudioService.getInstance().pauseAudioService(context);
                } else VKAudioService.getInstance().resumeAudioService(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Log.i(TAG, "NEXT");
                vkPlaylistHolder = VKPlaylistHolder.getInstance();
                if (vkPlaylistHolder != null) {
                    int nextItemIncrease = 1;
                    // Wraps to the start: current index 4 in a playlist of 5 gives next 5, which
                    // is not below 5, so item 0 plays.
                    int next = vkPlaylistHolder.getCurrentPlaying() + nextItemIncrease;
                    VKAudio audioItem = next < vkPlaylistHolder.getPlaylist().size()
                            ? vkPlaylistHolder.getPlaylist().get(next)
                            : vkPlaylistHolder.getPlaylist().get(0);
                    VKAudioService.getInstance().startAudioService(context, audioItem);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Log.i(TAG, "PREV");
                vkPlaylistHolder = VKPlaylistHolder.getInstance();
                if (vkPlaylistHolder != null) {
                    int lastItemIncrease = 1;
                    // Wraps to the end: current index 0 gives prev -1, so in a playlist of 5 the
                    // item at size minus 1, index 4, plays.
                    int prev = vkPlaylistHolder.getCurrentPlaying() - lastItemIncrease;
                    VKAudio audioItem = prev >= 0
                            ? vkPlaylistHolder.getPlaylist().get(prev)
                            : vkPlaylistHolder.getPlaylist().get(vkPlaylistHolder.getPlaylist().size() - 1);
                    VKAudioService.getInstance().startAudioService(context, audioItem);
                }
                break;
        }
        // The reset to true is posted to run 300 ms later, and the clear below runs at once. Any
        // key-down that gets past the flag check closes the gate for that window, even when the
        // switch matched no key.
        new Handler().postDelayed(() -> PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", true).apply(), 300);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", false).apply();
    }

}
