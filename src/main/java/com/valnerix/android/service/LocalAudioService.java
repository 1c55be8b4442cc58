/*
 * Runs local audio files through a single shared MediaPlayer and keeps playback alive in the
 * background as a foreground service with a media-style notification. Callers use the
 * static-backed instance from getInstance to send start, pause and resume commands as intents;
 * onStartCommand turns those, and the notification's prev/play/next actions, into playMusic,
 * pauseMusic, resumeMusic, playNext and playPrevious. Track choice is read from and written to
 * LocalPlaylistHolder, and shuffle, repeat and stop-after-count settings come from default
 * SharedPreferences. Every state change is broadcast as an "audio" intent carrying an Event
 * command, with a timer adding position ticks while a client is bound. A MediaSession mirrors the
 * state for system media controls, and audio focus changes pause and resume playback.
 */
package com.valnerix.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.Event;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.receiver.LocalAudioReceiver;
import com.valnerix.android.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that keeps local audio playing even in background.
 * It also notifies activities of audio updates
 * and receives actions from the notification.
 */
public class LocalAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {
    //TAG of service
    private final String TAG = LocalAudioService.class.getSimpleName();
    //instance of LocalAudioService used across activities,
    // this is needed to control Activity-service
    @SuppressLint("StaticFieldLeak")
    private static LocalAudioService musicService;
    private FirebaseAnalytics mFirebaseAnalytics;

    private SharedPreferences pref;
    /**
     * Registered in onCreate for the "dismiss", headset-plug and media-button actions and
     * unregistered in onDestroy.
     */
    private LocalAudioReceiver localAudioReceiver;

    private NotificationChannel mChannel;
    private NotificationManager mNotificationManager;

    private MediaSessionManager mediaSessionManager;
    private MediaSession mediaSession;

    //Timer used to broadcast the playing position
    private Timer timer;
    /**
     * Only one tick task runs at a time, because setDuration cancels the old timer before
     * scheduling a new one.
     */
    private TimerTask tTask;

    /**
     * isLoading stays true from play() until onPrepared, and while it is true the pause, seek and
     * position calls leave the player alone.
     */
    private boolean isPaused = false, isLoading = true;
    /**
     * Set to true only when a focus loss paused active playback, so a later focus gain resumes
     * only what this service itself paused.
     */
    private boolean isPlaying = false;
    /**
     * These flags are static, so an instance from getInstance and the instance the system starts
     * read and write the same values.
     */
    private static boolean isPlayingLocal, isActive;
    private static boolean isServiceRunning;

    /**
     * Every one of these intents is broadcast with the action "audio" and the extras "command",
     * "local_audio", "is_paused", "is_loading", "playing_ms" or "buffer_ms".
     */
    private Intent response, notifIntent, bufferIntent, durIntent;
    private Event event;
    /**
     * A copy of the holder's current index, refreshed at the start of playNext and playPrevious.
     */
    private int currentPlaying;
    private PendingIntent result;
    private TaskStackBuilder tStackBuilder;

    private AudioManager mAudioManager;
    private Bitmap icon;
    /**
     * Static and set only by the start, pause and resume helpers, and only when still null;
     * showNotification returns early until it is set.
     */
    private static Context context;
    /**
     * Only currentAudio is read by the notification and session code; nextAudio and prevAudio hold
     * the last pick of playNext and playPrevious.
     */
    private LocalAudio nextAudio, currentAudio, prevAudio;

    /**
     * Lets bound clients reach this service object directly through MusicServiceBinder.getService.
     */
    private Binder mBinder = new MusicServiceBinder();

    /**
     * Static, so the player outlives any single service object; releaseMP sets it to null and
     * play() gets a new one from the util factory.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Returns the cached instance or builds a plain object with the constructor; that object is
     * not started by the system, so its helper methods act through the Context they are given.
     */
    public static LocalAudioService getInstance() {
        if (musicService == null) {
            musicService = new LocalAudioService();
        }

        return musicService;
    }

    public LocalAudioService() {
    }

    // Based on this variable we will know media playing globally
    public void setPlaying(boolean isPlaying) {
        isPlayingLocal = isPlaying;
    }

    /**
     * Writes the static flag even though it is reached through this, so every instance sees the
     * change.
     */
    public void setActivateStatus(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isPlayingLocalService() {
        return isPlayingLocal;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Sends an MP_PLAY command with the track as the "local_audio" extra; on API 26 and newer it
     * must use startForegroundService, which obliges the service to call startForeground soon
     * after, and that happens in showNotification's async post step.
     */
    public void startAudioService(final Context context, final LocalAudio audio) {
        if (this.context == null) {
            this.context = context;
        }
        Intent intent = new Intent(context, LocalAudioService.class);
        intent.putExtra("command", Event.MP_PLAY);
        intent.putExtra("local_audio", audio);
        intent.setAction("start_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.getApplicationContext().startService(intent);
        }

        // Tells the VK audio service that it is neither playing nor active, so the two services do
        // not both report playback.
        VKAudioService.getInstance().setPlaying(false);
        VKAudioService.getInstance().setActivateStatus(false);
    }

    /**
     * Sends MP_PAUSE through the same start path as startAudioService; the running service pauses
     * only if the player is loaded and playing.
     */
    public void pauseAudioService(Context context) {
        Log.e(TAG, "pauseAudioService: ");
        if (this.context == null) {
            this.context = context;
        }
        Intent intent = new Intent(context, LocalAudioService.class);
        intent.putExtra("command", Event.MP_PAUSE);
        intent.setAction("pause_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.getApplicationContext().startService(intent);
        }

        VKAudioService.getInstance().setActivateStatus(false);
        // Marks this local service as the active one although playback is now paused, so callers
        // still treat it as the current player.
        isActive = true;
    }

    /**
     * Stops the service outright; onDestroy then releases the player, unregisters the receiver and
     * gives up audio focus.
     */
    public void dismissAudioService(Context context) {

        Intent intent = new Intent(context, LocalAudioService.class);
        context.getApplicationContext().stopService(intent);
    }

    /**
     * Sends MP_RESUME; resumeMusic either restarts the paused player or, if there is no player,
     * replays the holder's last playing track from the start.
     */
    public void resumeAudioService(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        Intent intent = new Intent(context, LocalAudioService.class);
        intent.putExtra("command", Event.MP_RESUME);
        intent.setAction("resume_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.getApplicationContext().startService(intent);
        }

        VKAudioService.getInstance().setPlaying(false);
        VKAudioService.getInstance().setActivateStatus(false);
        isActive = true;
    }

    /**
     * The most recent album-art bitmap, kept across notifications by LoadImageAsync and used as
     * the notification's large icon when art exists.
     */
    private Bitmap lastCover = null;
    /**
     * Shared between showNotification and LoadImageAsync: the first fills it in, and the async
     * task sets the large icon and builds it.
     */
    private Notification.Builder builder;
    private Notification notif;

    /**
     * Sets up analytics, preferences, the broadcast receiver and media-button routing, then
     * requests audio focus once for the life of the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //get Preferences
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        //Register receiver for dismiss, headset and media button events
        localAudioReceiver = new LocalAudioReceiver();
        // "dismiss" is the action of the notification's delete intent built in showNotification.
        IntentFilter filter = new IntentFilter();
        filter.addAction("dismiss");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(this, LocalAudioReceiver.class);
        if (audioManager != null) {
            // Routes hardware media-button events to LocalAudioReceiver through the AudioManager
            // as well as through the dynamic registration below.
            audioManager.registerMediaButtonEventReceiver(componentName);
        }
        registerReceiver(localAudioReceiver, filter);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Asking for permanent focus on the music stream makes the system call
            // onAudioFocusChange when another app takes or returns focus.
            mAudioManager.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Handles two kinds of intent: bare action intents from the notification buttons, and command
     * intents with extras from the start, pause and resume helpers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        // The PendingIntents from retreivePlaybackAction carry no extras, so they always take this
        // branch and are told apart by action name.
        if (intent == null || intent.getExtras() == null) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals("prev")) {
                    playPrevious();
                } else if (action.equals("play")) {
                    // While the player is still preparing, a tap on play/pause is ignored rather
                    // than acting on an unprepared player.
                    if (mediaPlayer != null && !isLoading) {
                        if (mediaPlayer.isPlaying()) {
                            pauseMusic();
                        } else {
                            resumeMusic();
                        }
                    }
                } else if (action.equals("next")) {
                    playNext();
                }
            }
        } else {
            try {
                // Any failure in this branch, such as a missing command extra, is caught below and
                // only printed, so a bad intent never crashes the service.
                event = (Event) intent.getSerializableExtra("command");

                this.currentAudio = intent.getParcelableExtra("local_audio");
                if (this.currentAudio != null) {
                    // Posts the notification first so the foreground call follows soon after a
                    // startForegroundService request.
                    showNotification(true, true);
                }
                // A new MediaSession is built on every command intent, using the metadata of the
                // audio just read.
                initMediaSessions();
                if (event.equals(Event.MP_PLAY)) {
                    // Compares tracks by getLine, so tapping the paused track again continues from
                    // its position, while a different track starts from the beginning.
                    if (isPaused && currentAudio.getLine() == LocalPlaylistHolder.getInstance().getLastPlaying().getLine())
                        resumeMusic();
                    else
                        playMusic(currentAudio);
                } else if (event.equals(Event.MP_PAUSE)) {
                    if (mediaPlayer != null && !isLoading && mediaPlayer.isPlaying()) {
                        pauseMusic();
                    }
                } else if (event.equals(Event.MP_RESUME)) {
                    resumeMusic();
                } else if (event.equals(Event.MP_DISMISS)) {
                    dissmissMediaSession();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it;
        // playback only comes back through a new command.
        return Service.START_NOT_STICKY;
    }

    /**
     * Clears the running flag and the builder, pauses, and takes the service out of the foreground
     * while removing its notification.
     */
    private void killMusicService() {
        isServiceRunning = false;
        builder = null;
        pauseMusic();
        stopForeground(true);
    }

    /**
     * On first bind, broadcasts the current state so a new client can draw itself at once, then
     * starts the position ticks.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LocalPlaylistHolder local = LocalPlaylistHolder.getInstance();
        if (local != null) {
            // MP_PREPARING is reported while loading and MP_PREPARED after; "local_audio" is then
            // overwritten with the holder's playing item, or its last playing item when nothing is
            // playing.
            response = new Intent("audio").putExtra("command", isLoading ? Event.MP_PREPARING : Event.MP_PREPARED)
                    .putExtra("local_audio", this.currentAudio)
                    .putExtra("is_paused", isPaused);
            if (LocalPlaylistHolder.getInstance().getItemPlaying() != null) {
                response = response.putExtra("local_audio", LocalPlaylistHolder.getInstance().getItemPlaying());
            } else {
                if (LocalPlaylistHolder.getInstance().getLastPlaying() != null) {
                    response = response.putExtra("local_audio", LocalPlaylistHolder.getInstance().getLastPlaying());
                }
            }
            // Tick broadcasts only run while a client is bound; onUnbind stops them.
            sendBroadcast(response);
            setDuration();
        }
        return mBinder;
    }

    /**
     * Called instead of onBind because onUnbind returns true; it rebroadcasts the current state
     * and restarts the ticks.
     */
    @Override
    public void onRebind(Intent intent) {
        LocalPlaylistHolder local = LocalPlaylistHolder.getInstance();
        if (local != null) {
            if (LocalPlaylistHolder.getInstance().getItemPlaying() != null) {
                response = response.putExtra("local_audio", LocalPlaylistHolder.getInstance().getItemPlaying());
            } else {
                if (LocalPlaylistHolder.getInstance().getLastPlaying() != null) {
                    response = response.putExtra("local_audio", LocalPlaylistHolder.getInstance().getLastPlaying());
                }
            }
            // This new intent replaces the one filled in above, so the broadcast carries
            // this.currentAudio and the is_loading flag.
            response = new Intent("audio").putExtra("command", isLoading ? Event.MP_PREPARING : Event.MP_PREPARED)
                    .putExtra("is_paused", isPaused)
                    .putExtra("local_audio", this.currentAudio)
                    .putExtra("is_loading", isLoading);
            sendBroadcast(response);
            setDuration();
        }
        super.onRebind(intent);
    }

    /**
     * Stops the position ticks and sends one last state broadcast for listeners that are still
     * registered.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        finishTimer();
        response = new Intent("audio").putExtra("command", isLoading ? Event.MP_PREPARING : Event.MP_PREPARED).putExtra("is_paused", isPaused)
                .putExtra("local_audio", this.currentAudio)
                .putExtra("is_loading", isLoading);
        sendBroadcast(response);
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Broadcasts the playing position periodically with a Timer and a Handler
     */
    private void setDuration() {
        // Cancels any earlier timer first so repeated binds do not stack several tick tasks.
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the work is posted to the main
                // looper, where the player is read and the broadcast is sent.
                new Handler(Looper.getMainLooper()).post(() -> {
                    durIntent = new Intent("audio");
                    durIntent.putExtra("command", Event.MP_TICK).putExtra("playing_ms", getCurrentPosition())
                            .putExtra("is_paused", isPaused);
                    sendBroadcast(durIntent);
                });
            }
        };

        //0 delay means start immediately, 10 is the period
        timer.schedule(tTask, 0, 10);
    }

    /**
     * Installed from onPrepared, replacing the empty onBufferingUpdate listener that play()
     * registers.
     */
    private void setBufferPosition() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> {
                bufferIntent = new Intent("audio");
                //Buffering is returned in percentage so we need to convert it to ms
                int bufferMs = 0;
                if (LocalPlaylistHolder.getInstance().getItemPlaying() != null) {
                    // Turns a percentage into milliseconds from the track duration, scaled by
                    // Constant.one_second: with a duration of 200 and percent 25 the value is 200
                    // * one_second * 25 / 100, that is 50 * one_second.
                    bufferMs = (LocalPlaylistHolder.getInstance().getItemPlaying().getDuration() * Constant.one_second * percent) / 100;
                } else if (LocalPlaylistHolder.getInstance().getLastPlaying() != null) {
                    bufferMs = (LocalPlaylistHolder.getInstance().getLastPlaying().getDuration() * Constant.one_second * percent) / 100;
                }
                bufferIntent.putExtra("command", Event.MP_BUFFER).putExtra("buffer_ms", bufferMs)
                        .putExtra("is_paused", isPaused);
                sendBroadcast(bufferIntent);
            });
        }
    }

    /**
     * purge drops the cancelled tasks from the timer's queue; the field is kept and replaced by
     * the next setDuration.
     */
    private void finishTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Releases the player first so the tick timer stops before the receiver and audio focus are
     * given up.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        releaseMP();
        // Unregistering fails if the receiver is not registered, and that exception is ignored so
        // teardown can continue.
        try {
            unregisterReceiver(localAudioReceiver);
        } catch (Exception e) {
        }
        mAudioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    /**
     * Records the track as the holder's playing item before loading it; play() itself does not
     * touch the holder.
     */
    public void playMusic(LocalAudio localAudio) {
        LocalPlaylistHolder.getInstance().setItemPlaying(localAudio);
        play(localAudio);
    }

    /**
     * Broadcasts MP_PREPARING, then loads the track asynchronously; playback starts in onPrepared,
     * never here.
     */
    private void play(final LocalAudio localAudio) {
        this.currentAudio = localAudio;
        // Buffer position is reported as 0 so clients clear the previous track's buffer bar.
        response = new Intent("audio");
        response.putExtra("command", Event.MP_PREPARING).putExtra("buffer_ms", 0)
                .putExtra("local_audio", localAudio).putExtra("is_paused", isPaused)
                .putExtra("is_loading", isLoading);
        sendBroadcast(response);

        //clears cache files

        try {
            // Deleting the app cache directory runs on each track change, and a failure there does
            // not stop playback.
            File fileCacheDir = getCacheDir();
            Helper.getInstance(LocalAudioService.this.context).deleteFileDir(fileCacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before the player is touched, so pause, seek and position requests wait until
        // onPrepared clears it.
        isLoading = true;
        if (mediaPlayer == null) {
            mediaPlayer = com.valnerix.android.util.MediaPlayer.getMediaPlayer();
        }

        // reset() puts a reused player back into its idle state, which setDataSource requires.
        try {
            // Set the audio stream type
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Keep the CPU awake while playing
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // setting the source and then start playing when it is ready
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(Util.getInstance(context).getLocalAudioPath(localAudio)));
            // Returns at once, and onPrepared (registered just below) calls start when loading
            // completes.
            mediaPlayer.prepareAsync();   // prepare async to not block main thread
        } catch (Exception e) {
            // On any setup error the player is dropped, the notification shows a play button and
            // can be swiped away, and the error message goes to analytics.
            releaseMP();  // remove the media player
            showNotification(false, false);
            Toast.makeText(this, getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            sendLogData(e);
            return;
        }
        // Set UI listeners
        mediaPlayer.setOnPreparedListener(this);     // what to do when prepare() is done
        mediaPlayer.setOnCompletionListener(this);   // what to do when media is done playing
        mediaPlayer.setOnErrorListener(this);        // what to do when an error occurs
        // This listener is empty; onPrepared replaces it through setBufferPosition.
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Shows the pause button and keeps the service in the foreground while the track loads.
        showNotification(true, true);
    }

    /**
     * Logs an analytics event named after this class, adding the exception's message when it has
     * one.
     */
    private void sendLogData(Exception e) {
        Bundle bundle = new Bundle();
        if (e.getMessage() != null)
            bundle.putString("error_message", e.getMessage());
        // Log an event that contains the parameters defined in the bundle
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(TAG, bundle);
    }

    /**
     * Picks the track shown in the broadcast and notification from the holder, preferring the last
     * playing item over the current item.
     */
    public void pauseMusic() {
        LocalAudio lastPlaying = LocalPlaylistHolder.getInstance().getLastPlaying();
        LocalAudio itemPlaying = LocalPlaylistHolder.getInstance().getItemPlaying();
        if (lastPlaying != null) {
            this.currentAudio = lastPlaying;
        } else if (itemPlaying != null) {
            this.currentAudio = itemPlaying;
        }
        // With no player there is nothing to pause, and the flags stay as they were.
        if (mediaPlayer == null) return;
        // A player that is still preparing cannot be paused, so a pause request during loading is
        // dropped.
        if (!isLoading) {
            mediaPlayer.pause();
            isPlayingLocal = false;
            isPaused = true;
            // The holder's own paused state must change together with isPaused, since MP_PLAY in
            // onStartCommand relies on it to choose between resume and restart.
            LocalPlaylistHolder.getInstance().setPaused();
            showNotification(false, false);
            sendBroadcast(new Intent("audio").putExtra("command", Event.MP_PAUSE)
                    .putExtra("local_audio", this.currentAudio).putExtra("is_paused", isPaused));
        }
    }

    /**
     * Continues the paused player in place, or starts the last playing track over when the player
     * has been released.
     */
    public void resumeMusic() {
        try {

            LocalAudio lastPlaying = LocalPlaylistHolder.getInstance().getLastPlaying();
            if (lastPlaying != null) { // there is some music playlist
                this.currentAudio = lastPlaying;
            }
            // After releaseMP the player is null, so the only way back is loading the last track
            // again from its start.
            if (mediaPlayer == null) {
                if (lastPlaying != null) {
                    playMusic(lastPlaying);
                }
            } else if (isPaused && !isLoading) {
                mediaPlayer.start();
                isPlayingLocal = true;
                isPaused = false;
                // Puts the last playing item back as the current item, undoing the holder's paused
                // state set in pauseMusic.
                LocalPlaylistHolder.getInstance().setItemPlaying(lastPlaying);
                showNotification(true, true);
                sendBroadcast(new Intent("audio").putExtra("command", Event.MP_RESUME)
                        .putExtra("local_audio", this.currentAudio).putExtra("is_paused", isPaused));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deactivates the session so system media controls stop routing to it; the player is left as
     * it is.
     */
    public void dissmissMediaSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null)
                mediaSession.setActive(false);
        }
    }

    /**
     * Stops the tick timer and resets the player, then clears the static field so play() gets a
     * fresh player next time.
     */
    public void releaseMP() {
        Log.e(TAG, "releaseMP");
        if (mediaPlayer != null) {
            try {
                finishTimer();
                mediaPlayer.reset();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only for an empty playlist; otherwise it starts a track and returns true.
     */
    public boolean playNext() {
        if (LocalPlaylistHolder.getInstance().getPlaylist().size() == 0) return false;
        this.currentPlaying = LocalPlaylistHolder.getInstance().getCurrentPlaying();
        Log.d(TAG, this.currentPlaying + ", " + LocalPlaylistHolder.getInstance().getPlaylist().size());
        // With 5 items and index 2, 2 + 1 < 5, so item 3 is chosen; at index 4 the test fails and
        // the else branch wraps to item 0.
        if (this.currentPlaying + 1 < LocalPlaylistHolder.getInstance().getPlaylist().size()) {
            int index = this.currentPlaying;
            int shuffleState = pref.getInt("shuffle_state", 0);
            // When shuffle_state is 1 any index from 0 to size - 1 can come up, including the
            // current one; a value other than 0 or 1 keeps nextAudio from the previous call.
            if (shuffleState == 1) {
                Random random = new Random();
                index = random.nextInt(LocalPlaylistHolder.getInstance().getPlaylist().size());
                this.nextAudio = LocalPlaylistHolder.getInstance()
                        .getPlaylist().get(index);
            } else if (shuffleState == 0) {
                this.nextAudio = LocalPlaylistHolder.getInstance()
                        .getPlaylist().get(index + 1);
            }
        } else {
            // Wrapping to the first item happens whatever the shuffle state.
            this.nextAudio = LocalPlaylistHolder.getInstance()
                    .getPlaylist().get(0);
        }

        playMusic(nextAudio);
        return true;
    }

    /**
     * Seeks to ms milliseconds; requests made while the player is missing or loading are ignored.
     */
    public void playHere(int ms) {
        if (mediaPlayer != null && !isLoading) {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * Returns false when it only restarts the current track or when the playlist is empty, and
     * true when another track starts.
     */
    public boolean playPrevious() {
        // More than 3000 ms in means the player exists and is loaded, since getCurrentPosition
        // gives 0 otherwise; the track restarts instead of going back.
        if (getCurrentPosition() > 3000) {//Restart audio
            mediaPlayer.seekTo(0);
            return false;
        }
        if (LocalPlaylistHolder.getInstance().getPlaylist().size() == 0) return false;

        this.currentPlaying = LocalPlaylistHolder.getInstance().getCurrentPlaying();
        // At index 3 item 2 plays; at index 0 the test fails and the else branch wraps to the last
        // item.
        if (this.currentPlaying - 1 >= 0 && this.currentPlaying <= LocalPlaylistHolder.getInstance().getPlaylist().size()) {
            int index = this.currentPlaying;
            int shuffleState = pref.getInt("shuffle_state", 0);
            if (shuffleState == 1) {
                Random random = new Random();
                index = random.nextInt(LocalPlaylistHolder.getInstance().getPlaylist().size());
                this.prevAudio = LocalPlaylistHolder.getInstance()
                        .getPlaylist().get(index);
            } else if (shuffleState == 0) {
                this.prevAudio = LocalPlaylistHolder.getInstance()
                        .getPlaylist().get(index - 1);
            }
        } else {
            // Going back from the first item wraps to the end of the playlist.
            this.prevAudio = LocalPlaylistHolder.getInstance()
                    .getPlaylist().get(LocalPlaylistHolder.getInstance().getPlaylist().size() - 1);
        }

        playMusic(prevAudio);

        return true;
    }

    /**
     * Returns 0 while there is no player or it is still preparing, since the position of an
     * unprepared player is not meaningful.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer == null) return 0;
        else if (!isLoading) return mediaPlayer.getCurrentPosition();
        return 0;
    }

    /**
     * @param playOrPause flag checker to set pause or play button
     * @param ongoing     flag to keep the notification ongoing and the service in foreground
     */
    private void showNotification(boolean playOrPause, boolean ongoing) {
        // Without the static context there is no notification at all, which also means no
        // startForeground call.
        if (context == null) return;
        // The content intent and default icon are built once and reused; they are rebuilt only if
        // one of them is missing.
        if (icon == null || notifIntent == null || result == null) {
            notifIntent = new Intent(this, PlayerActivity.class);
            notifIntent.setAction("local_player");
            tStackBuilder = TaskStackBuilder.create(this);
            tStackBuilder.addParentStack(MainActivity.class);
            tStackBuilder.addNextIntent(notifIntent);
            // Opening the notification starts PlayerActivity with MainActivity as its parent, so
            // Back returns to the main screen.
            result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            icon = Helper.getInstance(context).getBitmapFromVectorDrawable(
                    pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
        }

        // Swiping the notification away broadcasts "dismiss", which the receiver registered in
        // onCreate receives.
        Intent dissmiss = new Intent("dismiss");
        PendingIntent dissmissPE = PendingIntent.getBroadcast(context, 0, dissmiss, 0);

        // Buttons are added in the order prev, play/pause, next, matching action codes 3, 1 and 2
        // of retreivePlaybackAction; the title and artist fall back to the holder's playing item
        // when currentAudio is null.
        builder = new Notification.Builder(this)
                .setContentIntent(result)
                .setSmallIcon(R.drawable.ic_note)
                .setOngoing(ongoing)
                .setLargeIcon(icon)
                .setShowWhen(false)
                .setDeleteIntent(dissmissPE)
                .setContentTitle((currentAudio == null ? LocalPlaylistHolder.getInstance().getItemPlaying() : currentAudio).getTitle())
                .setContentText((currentAudio == null ? LocalPlaylistHolder.getInstance().getItemPlaying() : currentAudio).getArtist())
                .addAction(R.drawable.ic_notif_prev, "prevAudio", retreivePlaybackAction(3))
                .addAction(playOrPause ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, playOrPause ? "pause" : "play", retreivePlaybackAction(1))
                .addAction(R.drawable.ic_notif_next, "nextAudio", retreivePlaybackAction(2));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id does not reset it, so
            // calling this each time is harmless.
            mChannel = new NotificationChannel("channel_player", Constant.NOTIFICATION_CHANNEL_PLAYER_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("channel_player");
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder.setColorized(true);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.MediaStyle style = new Notification.MediaStyle();
            // Indexes 0, 1 and 2 are the three buttons added above, so all of them show in the
            // compact view.
            style.setShowActionsInCompactView(0, 1, 2);
            // The session must exist before its token is read here and before updateMediaSession
            // uses it below.
            if (mediaSession == null)
                initMediaSessions();
            style.setMediaSession(mediaSession.getSessionToken());
            builder.setStyle(style);
        }

        // Uses playOrPause rather than the player's state, because during loading the player is
        // not playing yet.
        updateMediaSession(playOrPause);

        // The notification is only built and posted once this task finishes, so the foreground
        // call always comes after this method returns.
        new LoadImageAsync(currentAudio, ongoing).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves the album art for the notification, then builds and posts it and either enters or
     * leaves the foreground.
     */
    private class LoadImageAsync extends AsyncTask {
        private Bitmap newCover;
        private boolean isOngoing;

        /**
         * The art is loaded here on the calling thread, before the task is executed.
         */
        public LoadImageAsync(LocalAudio currentAudio, boolean isOngoing) {
            this.isOngoing = isOngoing;

            if (currentAudio != null)
                this.newCover = Util.getSongArtBitmap(context, currentAudio.getId());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // lastCover takes the new art when it has none yet or the bitmaps differ, so a track
            // without art leaves the previous cover in lastCover.
            if (lastCover == null && newCover != null)
                lastCover = newCover;
            if (lastCover != null && newCover != null && !lastCover.equals(newCover))
                lastCover = newCover;

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Reads the field currentAudio rather than the constructor argument, so it sees
            // whatever track is current when the background step runs.
            if (currentAudio == null) return null;
            Bitmap bitmap = Util.getSongArtBitmap(context, currentAudio.getId());

            // When the current track has no art the default theme icon is used, so an old cover is
            // not shown for it.
            if (bitmap == null) {
                builder.setLargeIcon(icon);
                return null;
            } else {
                try {
                    builder.setLargeIcon(lastCover);
                } catch (Exception e) {
                    builder.setLargeIcon(icon);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the main thread after the background step, building from the shared builder
            // that step updated.
            notif = builder.build();
            mNotificationManager.notify(Constant.NOTIFICATION_PLAYER_ID, notif);
            // Ongoing notifications keep the service in the foreground; otherwise
            // stopForeground(false) leaves the notification visible but lets the service be
            // stopped.
            if (isOngoing) {
                startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
            } else {
                stopForeground(false);
            }
        }
    }

    /**
     * Builds an explicit intent to this service for each button; 1 is play/pause, 2 is next and 3
     * is previous, and any other code gives null.
     */
    private PendingIntent retreivePlaybackAction(int action) {
        ComponentName serviceName = new ComponentName(this, LocalAudioService.class);
        Intent intent;
        PendingIntent pendingIntent;
        switch (action) {
            case 1:
                // Play and pause
                intent = new Intent("play");
                intent.setComponent(serviceName);
                // Each action uses its own request code, so the system keeps three separate
                // PendingIntents instead of merging them.
                pendingIntent = PendingIntent.getService(this, 1, intent, 0);
                return pendingIntent;
            case 2:
                // Skip tracks
                intent = new Intent("next");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 2, intent, 0);
                return pendingIntent;
            case 3:
                // Previous tracks
                intent = new Intent("prev");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 3, intent, 0);
                return pendingIntent;
            default:
                break;
        }
        return null;
    }

    /**
     * True from the first onStartCommand until killMusicService clears it.
     */
    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * MediaPlayerCallbacks
     *
     * @param mp
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The media player is done preparing, start playing
        mp.start();
        // Marks local playback as active and playing in the static flags that the session
        // callbacks and focus handling check.
        isActive = true;
        isPlayingLocal = true;
        // Replaces the empty buffering listener from play() with the one that broadcasts buffer
        // milliseconds.
        setBufferPosition();
        // Clearing isLoading here is what allows pause, seek and position reads from now on.
        isLoading = false;
        isPaused = false;
        response = new Intent("audio");
        response.putExtra("command", Event.MP_PREPARED).putExtra("is_paused", isPaused)
                .putExtra("local_audio", this.currentAudio);
        sendBroadcast(response);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // repeat_state 1 repeats the current track, -1 stops after the last playlist item, and 0
        // moves on and wraps to the first; the lookup of the last item assumes a non-empty
        // playlist.
        int repeatState = pref.getInt("repeat_state", -1);
        LocalAudio lastAudio = LocalPlaylistHolder.getInstance().getPlaylist().get(LocalPlaylistHolder.getInstance().getPlaylist().size() - 1);
        LocalAudio itemPlaying = LocalPlaylistHolder.getInstance().getItemPlaying();
        // timer_count counts finished tracks before stopping: with 2 the first completion stores 1
        // and playback continues; the next one stores 0, pauses, rewinds and stores -1 to turn the
        // feature off.
        int timerCount = pref.getInt("timer_count", -1);
        if (timerCount > 0) {
            pref.edit().putInt("timer_count", timerCount - 1).apply();
            if (pref.getInt("timer_count", -1) == 0) {
                // pauseMusic ignores a loading player, so the flag is cleared first to make sure
                // this pause takes effect.
                isLoading = false;
                pauseMusic();
                this.mediaPlayer.seekTo(0);
                pref.edit().putInt("timer_count", -1).apply();
                return;
            }
        }

        // Repeating one track pauses, rewinds and resumes the same player instead of loading the
        // file again.
        if (repeatState == 1) {
            if (itemPlaying != null) {
                pauseMusic();
                this.mediaPlayer.seekTo(0);
                resumeMusic();
            }
        } else if (repeatState == -1) {
            // Tracks are compared by getLine; a match with the last playlist item ends playback
            // and rewinds, leaving the player ready to play again.
            if (itemPlaying != null && itemPlaying.getLine() == lastAudio.getLine()) { // if end of play list. Stop playing.
                pauseMusic();
                this.mediaPlayer.seekTo(0);
            } else playNext();
        } else if (repeatState == 0) {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false means the error is not handled here, so MediaPlayer then calls
        // onCompletion, which moves on according to the repeat rules.
        return false;
    }

    /**
     * Handed out by onBind so a bound client in the same process can call this service's public
     * methods directly.
     */
    public class MusicServiceBinder extends Binder {
        public LocalAudioService getService() {
            return LocalAudioService.this;
        }
    }

    /**
     * Builds a new active session with the current track's title and artist, the default icon as
     * art, and the available transport actions; any exception, such as from a null currentAudio,
     * is caught and ignored.
     */
    private void initMediaSessions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try {
                mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                // The session token is passed to the notification's MediaStyle in
                // showNotification, which links the notification buttons to this session.
                mediaSession = new MediaSession(getApplicationContext(), "sample session");
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                MediaMetadata.Builder builder = new MediaMetadata.Builder();
                builder.putString(MediaMetadata.METADATA_KEY_TITLE, this.currentAudio.getTitle());
                builder.putString(MediaMetadata.METADATA_KEY_ARTIST, this.currentAudio.getArtist());
                this.icon = Helper.getInstance(context).getBitmapFromVectorDrawable(
                        pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                        icon);
                mediaSession.setMetadata(builder.build());

                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                stateBuilder.setActions(
                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);

                try {
                    // With no player the state is left unset in the builder.
                    if (mediaPlayer != null) {
                        stateBuilder.setState(!mediaPlayer.isPlaying() ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING,
                                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaSession.setPlaybackState(stateBuilder.build());

                mediaSession.setActive(true);

                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public void onPlay() {
                        super.onPlay();
                        Log.e(TAG, "onPlay: session");
                        // The checks against isPlayingLocal stop a repeated play or pause from the
                        // system controls from acting twice.
                        if (!isPlayingLocal)
                            resumeMusic();
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        Log.e(TAG, "onPause: session");
                        if (isPlayingLocal)
                            pauseMusic();
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        // Skips run 100 ms later through a Handler on the calling thread's looper.
                        new Handler().postDelayed(() -> playNext(), 100);
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        new Handler().postDelayed(() -> playPrevious(), 100);
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                });

            } catch (Exception ex) {
            }
    }

    /**
     * Refreshes the metadata and playback state of the existing session; the session must already
     * exist, which showNotification ensures on these API levels.
     */
    void updateMediaSession(boolean playOrPause) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaMetadata.Builder builder = new MediaMetadata.Builder();
            builder.putString(MediaMetadata.METADATA_KEY_TITLE, (currentAudio == null ? LocalPlaylistHolder.getInstance().getItemPlaying() : currentAudio).getTitle());
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, (currentAudio == null ? LocalPlaylistHolder.getInstance().getItemPlaying() : currentAudio).getArtist());
            this.icon = Helper.getInstance(context).getBitmapFromVectorDrawable(
                    pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                    icon);
            mediaSession.setMetadata(builder.build());

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);

            try {
                // The state follows playOrPause, so a track still loading is already shown as
                // playing.
                if (mediaPlayer != null) {
                    stateBuilder.setState(!playOrPause ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING,
                            PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaSession.setPlaybackState(stateBuilder.build());

            mediaSession.setActive(true);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            // The loss constants are zero or below (loss, transient loss, loss with ducking) and
            // the gain constants are positive, so one test splits the two cases.
            if (focusChange <= 0) {
                //focus loss
                if (isPlayingLocalService()) {
                    pauseMusic();
                    // Remembers that this service paused for focus loss, so a later gain resumes
                    // only this paused playback.
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else { //gain focus
                // Playback paused by the user is not resumed on gain, because isPlaying is false
                // then.
                if (!isPlayingLocalService() && isPlaying) {
                    resumeMusic();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty on purpose; the lambda set in setBufferPosition replaces it once the track is
     * prepared.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }
}
