package com.valnerix.android.util;

/**
 * Holds the one android.media.MediaPlayer that the local and the VK audio services share, so
 * only one track sounds at a time.
 */
public class MediaPlayer {
    private static android.media.MediaPlayer mediaPlayer;

    /**
     * Hands out the shared player reset to its idle state: whatever it was playing stops, and the
     * caller can set a new source right away.
     */
    public static synchronized android.media.MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new android.media.MediaPlayer();
        } else {
            // reset returns an existing player to the idle state, where setDataSource is allowed;
            // without it a second setDataSource would throw IllegalStateException.
            mediaPlayer.reset();
        }
        return mediaPlayer;
    }

    /**
     * True while the shared player is playing, for either service.
     */
    public static boolean isPlayingPlayer() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
