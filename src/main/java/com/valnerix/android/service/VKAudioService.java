/*
 * Runs audio playback as an Android service that is driven in three ways: command intents sent by
 * the static helper methods, action intents from the notification buttons, and media-session
 * callbacks. All three reach the same playback methods. One static MediaPlayer does the playing:
 * playMusic resets it and picks a source (a cached file, an https URL, or a URL fetched through
 * ApiUtil), play prepares it asynchronously, and onPrepared starts it. State is shared through
 * static flags and the VKPlaylistHolder singleton, and state changes are broadcast as "audio"
 * intents that carry an Event command. showNotification builds the media notification and moves
 * the service into or out of the foreground, and the notification is posted only after the cover
 * image has been loaded in the background.
 */
package com.valnerix.android.service;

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
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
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
import androidx.room.Room;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.Event;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.listener.OnAudioUrlUpdateListener;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.receiver.VKAudioReceiver;
import com.valnerix.android.util.ApiUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service itself implements the player and audio-focus listener interfaces, so play() and
 * onCreate pass this as the listener. onBufferingUpdate has an empty body, and setBufferPosition
 * later replaces that listener with one that broadcasts.
 */
public class VKAudioService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener {

    private final String TAG = VKAudioService.class.getSimpleName();
    /**
     * Static so the static isServiceRunning() can read it without an instance. onStartCommand sets
     * it to true on every delivered intent.
     */
    private static boolean isServiceRunning;
    /**
     * getInstance fills this with new, so it is a different object from the instance the system
     * starts. Its helper methods only send intents and write static fields.
     */
    private static VKAudioService musicService;
    /**
     * Set to true when onPrepared or resumeMusic starts playback, and to false by pauseMusic and
     * onError. The focus handler and the session callbacks read it to decide whether to pause or
     * resume.
     */
    private static boolean isPlayingVK;
    /**
     * Set to true by the pause and resume helpers and by onPrepared, and changed directly by
     * setActivateStatus. It is read only through isActive().
     */
    private static boolean isActive;
    private AudioManager mAudioManager;
    /**
     * Set only from the first caller's context, by the start, pause and resume helpers.
     * showNotification does nothing while it is null, and the Helper lookups use it.
     */
    private static Context context;
    /**
     * Static and created lazily in play. releaseMP sets it back to null, so every method that uses
     * it checks for null first.
     */
    private static MediaPlayer mediaPlayer;
    private boolean isPaused = false;
    /**
     * Starts as true, so pause, seek, position reads and the prepared-state checks ignore the
     * player until the first onPrepared sets it to false.
     */
    private boolean isLoading = true;
    /**
     * Remembers whether playback was running when audio focus was lost, so a later focus gain
     * resumes only in that case.
     */
    private boolean isPlaying = false;
    /**
     * The track shown in the notification, the session metadata and the broadcasts. It is replaced
     * by incoming start intents, by play, and by pauseMusic and resumeMusic.
     */
    private VKAudio currentAudio;
    private VKAudio next;
    private VKAudio prev;
    private VKAudioReceiver vkAudioReceiver;
    private SharedPreferences pref;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int currentPlaying;
    private Intent response;
    /**
     * Set to true after every reset and back to false once prepareAsync has been accepted.
     * onPrepared starts the player only when it is false, so a preparation that was overtaken by a
     * reset is ignored.
     */
    private boolean resetted;
    private Event event;
    private Binder mBinder = new MusicServiceBinder();
    private Intent durIntent;
    private Timer timer;
    private TimerTask tTask;
    private Intent bufferIntent;
    /**
     * Shared between showNotification, which fills it, and LoadImageAsync, which sets the large
     * icon and builds and posts it.
     */
    private Notification.Builder builder;
    /**
     * Default artwork chosen by the theme preference. Being null is also one of the triggers that
     * rebuilds the notification's content intent.
     */
    private Bitmap icon;
    private TaskStackBuilder tStackBuilder;
    private Intent notifIntent;
    private PendingIntent result;
    private NotificationManager mNotificationManager;
    private Notification notif;
    /**
     * Cover URL that the next LoadImageAsync will fetch. A null value makes the fetch fail, and
     * the default icon is used instead.
     */
    private String lastCover = null;
    private Bitmap lastCoverBmp;
    private NotificationChannel mChannel;

    private MediaSessionManager mediaSessionManager;
    private MediaSession mediaSession;

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            // Focus losses are negative (AUDIOFOCUS_LOSS is -1, LOSS_TRANSIENT is -2,
            // LOSS_TRANSIENT_CAN_DUCK is -3) and gains are positive, so every kind of loss,
            // including ducking, pauses playback.
            if (focusChange <= 0) {
                if (isPlayingVkService()) {
                    pauseMusic();
                    // Records that the pause came from the focus loss. For example, a call arrives
                    // during playback: the track pauses and isPlaying is true, so when focus comes
                    // back the track resumes.
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                // A track the user had already paused before the loss has isPlaying false, so it
                // stays paused when focus returns.
                if (!isPlayingVkService() && isPlaying) {
                    resumeMusic();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static VKAudioService getInstance() {
        if (musicService == null) {
            musicService = new VKAudioService();
        }
        return musicService;
    }

    public void setPlaying(boolean isPlaying) {
        isPlayingVK = isPlaying;
    }

    public void setActivateStatus(boolean status) {
        isActive = status;
    }

    public boolean isPlayingVkService() {
        return isPlayingVK;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Запуск музыки
     *
     * @param contextApp
     * @param audio
     */
    public void startAudioService(Context contextApp, VKAudio audio) {
        if (context == null) {
            context = contextApp;
        }
        // Because this intent carries extras, onStartCommand dispatches on the "command" extra,
        // and the action string is not used for routing.
        Intent intent = new Intent(contextApp, VKAudioService.class);
        intent.putExtra("command", Event.MP_PLAY);
        intent.putExtra("vk_audio", audio);
        intent.setAction("start_action");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(contextApp, intent);
        } else {
            contextApp.getApplicationContext().startService(intent);
        }

        // Tells LocalAudioService, through its own setters, that it is neither playing nor active
        // while this service takes over.
        LocalAudioService.getInstance().setPlaying(false);
        LocalAudioService.getInstance().setActivateStatus(false);
    }

    /**
     * Пауза музыки
     *
     * @param contextApp
     */
    public void pauseAudioService(Context contextApp) {
        Log.e(TAG, "pauseAudioService: ");
        if (context == null) {
            context = contextApp;
        }
        Intent intent = new Intent(contextApp, VKAudioService.class);
        intent.putExtra("command", Event.MP_PAUSE);
        intent.setAction("pause_action");
        // A pause takes the service out of the foreground and so is no foreground start: the
        // service is already running, in the foreground, while it plays.
        contextApp.getApplicationContext().startService(intent);
        LocalAudioService.getInstance().setActivateStatus(false);
        // A paused track still counts as active, so isActive() stays true until something else
        // clears it.
        isActive = true;
    }

    /**
     * Остановка сервиса
     *
     * @param contextApp
     */
    public void dismissAudioService(Context contextApp) {
        Intent intent = new Intent(contextApp, VKAudioService.class);
        // Stopping the service leads to onDestroy, which resets the player and releases the
        // receiver, audio focus and media session.
        contextApp.getApplicationContext().stopService(intent);
    }

    /**
     * Возобновление музыки
     *
     * @param contextApp
     */
    public void resumeAudioService(Context contextApp) {
        if (context == null) {
            context = contextApp;
        }
        Intent intent = new Intent(contextApp, VKAudioService.class);
        intent.putExtra("command", Event.MP_RESUME);
        intent.setAction("start_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(contextApp, intent);
        } else {
            contextApp.getApplicationContext().startService(intent);
        }
        LocalAudioService.getInstance().setPlaying(false);
        LocalAudioService.getInstance().setActivateStatus(false);
        isActive = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The receiver gets "dismiss" (the notification's delete intent), headset plug events and
        // media-button events, and its component is also registered with AudioManager for media
        // buttons.
        vkAudioReceiver = new VKAudioReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dismiss");
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(this, VKAudioReceiver.class);
        if (audioManager != null) {
            audioManager.registerMediaButtonEventReceiver(componentName);
        }
        registerReceiver(vkAudioReceiver, filter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Focus is requested when the service is created, again each time playback starts
            // (another app may have taken it for good), and released in onDestroy.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set again on every delivered intent, including notification actions.
        isServiceRunning = true;
        if (intent != null) {
            if (intent.getExtras() != null) {
                try {
                    // An intent with extras but without a "command" leaves event null.
                    // event.equals then throws, the catch below swallows it, and nothing plays.
                    event = (Event) intent.getSerializableExtra("command");
                    currentAudio = intent.getParcelableExtra("vk_audio");
                    // The notification is shown before playback starts. On Android O and later, a
                    // service started with startForegroundService must call startForeground soon,
                    // which showNotification does at once when fix is true.
                    if (currentAudio != null) {
                        showNotification(true, true);
                    }

                    // Called on every command. The session object is created only once, but its
                    // state, flags and callback are refreshed each time.
                    initMediaSessions();

                    if (event.equals(Event.MP_PLAY)) {
                        if (isPaused && currentAudio.getLine() == VKPlaylistHolder.getInstance().getLastPlaying().getLine()) {
                            resumeMusic();
                        } else {
                            // The playlist entry at the audio's line index is played, not the
                            // parcelled copy, so the holder's version of the track is used.
                            playMusic(VKPlaylistHolder.getInstance().getPlaylist().get(currentAudio.getLine()), "play");
                        }
                    } else if (event.equals(Event.MP_PAUSE)) {
                        // A pause that arrives while the track is still preparing is dropped, so
                        // onPrepared will start playback anyway.
                        if (mediaPlayer != null && !isLoading) {
                            if (mediaPlayer.isPlaying()) {
                                pauseMusic();
                            }
                        }
                    } else if (event.equals(Event.MP_RESUME)) {
                        resumeMusic();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction() != null) {
                if (intent.getAction().equals("prev")) {
                    playPrevious();
                } else if (intent.getAction().equals("play")) {
                    // The single play button toggles between pause and resume depending on the
                    // player's real state, and does nothing while a track is loading.
                    if (mediaPlayer != null && !isLoading) {
                        if (mediaPlayer.isPlaying()) {
                            pauseMusic();
                        } else {
                            resumeMusic();
                        }
                    }
                } else if (intent.getAction().equals("next")) {
                    playNext();
                }
            }
        }
        // A service killed by the system is not recreated. The null-intent check still guards any
        // delivery without an intent.
        return START_NOT_STICKY;
    }

    private void killMusicService() {
        isServiceRunning = false;
        builder = null;
        pauseMusic();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Sends the current state at once so a newly bound screen can draw it, then starts the
        // position ticks.
        if (VKPlaylistHolder.getInstance() != null) {
            response = new Intent("audio")
                    .putExtra("command", isLoading ? Event.MP_PREPARING : Event.MP_PREPARED)
                    .putExtra("vk_audio", currentAudio)
                    .putExtra("is_paused", isPaused);

            if (VKPlaylistHolder.getInstance().getItemPlaying() != null) {
                // putExtra with the same key overwrites the earlier value, so the holder's playing
                // item, or else its last played item, wins over currentAudio.
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance().getItemPlaying());
            } else if (VKPlaylistHolder.getInstance().getLastPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance().getLastPlaying());
            }
            sendBroadcast(response);

            setDuration();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        if (VKPlaylistHolder.getInstance() != null) {
            response = new Intent("audio")
                    .putExtra("command", isLoading ? Event.MP_PREPARING : Event.MP_PREPARED)
                    .putExtra("is_paused", isPaused)
                    .putExtra("vk_audio", currentAudio)
                    .putExtra("is_loading", isLoading);
            // As in onBind, the item playing or else the last played item replaces currentAudio.
            if (VKPlaylistHolder.getInstance().getItemPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance().getItemPlaying());
            } else if (VKPlaylistHolder.getInstance().getLastPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance().getLastPlaying());
            }
            sendBroadcast(response);

            setDuration();
        }

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the ticks because no bound client is left to receive them. Returning true makes
        // the next bind call onRebind instead of onBind.
        finishTimer();
        response = new Intent("audio")
                .putExtra("command", isLoading ? Event.MP_PREPARING : Event.MP_PREPARED)
                .putExtra("is_paused", isPaused)
                .putExtra("vk_audio", currentAudio)
                .putExtra("is_loading", isLoading);
        sendBroadcast(response);

        return true;
    }

    /**
     * Cancels any earlier timer first, so only one ticker runs. It then fires immediately and
     * every 10 ms after that, which is about 100 MP_TICK broadcasts per second while a client is
     * bound.
     */
    private void setDuration() {
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread. Posting to the main looper does the
                // position read and the broadcast on the main thread, where the other player calls
                // are made.
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            durIntent = new Intent("audio");
                            durIntent
                                    .putExtra("command", Event.MP_TICK)
                                    .putExtra("playing_ms", getCurrentPosition())
                                    .putExtra("is_paused", isPaused);
                            sendBroadcast(durIntent);
                        });
            }
        };
        timer.schedule(tTask, 0, 10L);
    }

    private void setBufferPosition() {
        if (mediaPlayer != null) {
            // Replaces the listener set in play. onPrepared calls this method, so buffer
            // broadcasts start only after preparation.
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                bufferIntent = new Intent("audio");
                try {
                    int bufferMs = 0;
                    if (VKPlaylistHolder.getInstance().getItemPlaying() != null) {
                        // Turns the buffered percentage into a position. With a duration of "200"
                        // and percent 50, the value is 200 × Constant.one_second × 50 / 100. The
                        // multiplication comes before the integer division so the result is not
                        // cut to zero. A duration that is not a number throws, the catch skips the
                        // broadcast, and nothing is sent.
                        bufferMs = Integer.parseInt(VKPlaylistHolder.getInstance().getItemPlaying().getDuration()) * Constant.one_second * percent / 100;
                    } else if (VKPlaylistHolder.getInstance().getLastPlaying() != null) {
                        bufferMs = Integer.parseInt(VKPlaylistHolder.getInstance().getLastPlaying().getDuration()) * Constant.one_second * percent / 100;
                    }

                    bufferIntent.putExtra("command", Event.MP_BUFFER)
                            .putExtra("buffer_ms", bufferMs)
                            .putExtra("is_paused", isPaused);
                    sendBroadcast(bufferIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * cancel stops future runs and purge drops the cancelled tasks. The field keeps the cancelled
     * timer, and calling cancel on it again is harmless.
     */
    private void finishTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // releaseMP also stops the tick timer.
        releaseMP();
        try {
            // unregisterReceiver throws if the receiver is not registered, so that case is
            // ignored.
            unregisterReceiver(vkAudioReceiver);
        } catch (Exception ignored) {
        }

        mAudioManager.abandonAudioFocus(this);
        if (mediaSession != null) {
            mediaSession.release();
        }

        super.onDestroy();
    }

    /**
     * Records the item in the holder before anything else, so the notification and buffer code can
     * fall back to it. The action tells a skipped track which way to go: blocked tracks continue
     * with playNext for "next" or playPrevious for "prev", and do nothing for "play".
     */
    public void playMusic(VKAudio item, String action) {
        VKPlaylistHolder.getInstance().setItemPlaying(item);

        /* If the media player is already playing a track: Reset MediaPlayer to uninitialized state. */
        try {
            // With no player yet, the reset throws and is caught, and resetted keeps its old
            // value.
            mediaPlayer.reset();
            resetted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item.isBlock()) {
            playItemByAction(action);
        } else {
            // && binds tighter than ||, so the track plays directly when it has an https URL or
            // when a cached copy exists. Only otherwise is a new URL requested.
            if (item.getUrl() != null && item.getUrl().startsWith("https://")
                    || Helper.getInstance(context).isAudioCached(item) != null) {
                play(item);
            } else {
                updateUrlAndPlayAudio(item, action);
            }
        }
    }

    private void updateUrlAndPlayAudio(VKAudio item, String action) {
        // Without a network the track does not play: a toast is shown, and the player is left
        // reset and silent.
        if (!Helper.getInstance(context).isNetworkReady()) {
            Toast.makeText(VKAudioService.this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            // When no token is saved, the string "default" is sent in its place.
            ApiUtil.getInstance(this).getAudioData(item, pref.getString("access_token", "default"), new OnAudioUrlUpdateListener() {
                @Override
                public void onSuccess(VKAudio musicItem) {
                    if (musicItem.getUrl() != null && !musicItem.getUrl().isEmpty()) {
                        play(musicItem);
                    } else {
                        Toast.makeText(getApplicationContext(), "Audio not found", Toast.LENGTH_SHORT).show();
                        // A track with no playable URL is skipped in the same direction the user
                        // was moving. After "play" it simply stays silent.
                        playItemByAction(action);
                    }
                }

                @Override
                public void onFailed() {
                    // An API failure only shows a toast, and playback does not move on to another
                    // track.
                    Toast.makeText(getApplicationContext(), "Api error", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void playItemByAction(String action) {
        // Any other action, "play" included, does nothing.
        if (action.equals("next")) {
            playNext();
        } else if (action.equals("prev")) {
            playPrevious();
        }
    }

    private void play(VKAudio audio) {
        currentAudio = audio;
        // The preference holds a list such as "[0, 2]". contains is a substring test on that text,
        // so "[0, 2]" auto-caches both the My Music and the friend-songs sections. The default
        // "[]" caches nothing.
        String value = pref.getString("auto_cache_categories", Arrays.toString(new Integer[]{}));
        if (value != null) {
            if (audio.getSection() == Constant.SECTION_MY_MUSIC && value.contains("0")) {
                cacheAudio(audio, pref);
            } else if (audio.getSection() == Constant.SECTION_PLAYLIST_SONGS && value.contains("1")) {
                cacheAudio(audio, pref);
            } else if (audio.getSection() == Constant.SECTION_FRIEND_SONGS && value.contains("2")) {
                cacheAudio(audio, pref);
            }
        }

        // Broadcast before the source is set, with the buffer at 0, so listeners reset their
        // progress display for the new track.
        response = new Intent("audio")
                .putExtra("command", Event.MP_PREPARING)
                .putExtra("buffer_ms", 0)
                .putExtra("vk_audio", audio)
                .putExtra("is_paused", isPaused)
                .putExtra("is_loading", isLoading);
        sendBroadcast(response);

        // The app cache directory is passed to Helper.deleteFileDir before each track, and any
        // failure there is ignored.
        try {
            File cache = getCacheDir();
            Helper.getInstance(context).deleteFileDir(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From here until onPrepared, pause, seek, position reads and the toggle button ignore the
        // player.
        isLoading = true;
        if (mediaPlayer == null) {
            mediaPlayer = com.valnerix.android.util.MediaPlayer.getMediaPlayer();
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            String cachedFile = Helper.getInstance(context).isAudioCached(audio);
            // A cached file is preferred over the URL even when a URL exists.
            if (cachedFile != null) {
                Log.e(TAG, "play cache music");
                mediaPlayer.setDataSource(cachedFile);
            } else {
                Log.e(TAG, "play network music");
                if (Helper.getInstance(context).isNetworkReady()) {
                    mediaPlayer.setDataSource(currentAudio.getUrl());
                } else {
                    // With no cache and no network, no data source is set, so prepareAsync cannot
                    // start and control reaches the catch below.
                    Toast.makeText(VKAudioService.this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
            mediaPlayer.prepareAsync();
            // Cleared only after prepareAsync has been accepted, so the coming onPrepared will
            // start this track.
            resetted = false;
        } catch (Exception e) {
            // Any failure drops the player reference, so the next play gets a player again from
            // getMediaPlayer. The notification is shown as paused and not ongoing, and the error
            // message is logged.
            releaseMP();
            showNotification(false, false);
            Toast.makeText(VKAudioService.this, getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            sendLogData(e);
            return;
        }

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Registers the empty onBufferingUpdate for now. onPrepared's setBufferPosition swaps in
        // the broadcasting listener.
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Ongoing and playing, which keeps the service in the foreground while the track prepares.
        showNotification(true, true);
    }

    /**
     * Logs an analytics event named after TAG, and adds the exception message only when there is
     * one.
     */
    private void sendLogData(Exception e) {
        Bundle bundle = new Bundle();
        if (e.getMessage() != null) {
            bundle.putString("error_message", e.getMessage());
        }
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(TAG, bundle);
        }
    }

    /**
     * Queues the track for download only when neither the Room table (keyed by id, owner and
     * action) nor the SQLite store already has it. The lookup uses the action the track has on
     * entry, and the action is set to the cache label only afterwards. The Room database is built
     * on each call, and main-thread queries are allowed because this runs on the playback path.
     */
    private void cacheAudio(VKAudio vkAudio, SharedPreferences pref) {
        DBContext dbContext = Room.databaseBuilder(this, DBContext.class, "frogo_player").fallbackToDestructiveMigration().allowMainThreadQueries().build();
        boolean exists = SQLite.getInstance(this).checkItemExists(vkAudio);
        if (dbContext.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null && !exists) {
            if (Helper.getInstance(context).isNetworkReady()) {
                vkAudio.setAction(getResources().getString(R.string.txt_cache));
                Helper.getInstance(context).checkPermissionsForStartDownService(this, true, isPermissionGranted -> {
                    // Each queued track adds one to the total_caching_count preference before it
                    // is added to the download table.
                    int newCount = pref.getInt("total_caching_count", 0);
                    pref.edit().putInt("total_caching_count", newCount + 1).apply();
                    dbContext.dbActions().addDownloadAudio(vkAudio);
                });
            } else {
                Toast.makeText(this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pauses playback, updates the notification and notifies listeners.
     */
    public void pauseMusic() {
        // The last played item takes precedence over the current item when choosing what the
        // notification and the broadcast show.
        VKAudio lastPlaying = VKPlaylistHolder.getInstance().getLastPlaying();
        VKAudio itemPlaying = VKPlaylistHolder.getInstance().getItemPlaying();
        if (lastPlaying != null) {
            currentAudio = lastPlaying;
        } else if (itemPlaying != null) {
            currentAudio = itemPlaying;
        }
        if (mediaPlayer == null) return;

        // A pause during preparation is ignored here, as it is in onStartCommand.
        if (!isLoading) {
            mediaPlayer.pause();
            isPlayingVK = false;
            isPaused = true;
            VKPlaylistHolder.getInstance().setPaused();
            // The notification is not ongoing, so LoadImageAsync calls stopForeground(false): the
            // notification stays visible, and the service leaves the foreground so the user can
            // swipe it away.
            showNotification(false, false);

            sendBroadcast(new Intent("audio")
                    .putExtra("command", Event.MP_PAUSE)
                    .putExtra("vk_audio", currentAudio)
                    .putExtra("is_paused", isPaused));
        }
    }

    /**
     * Three cases. With no player, the last played item is played again from the start. When
     * paused and prepared, the player continues where it stopped. Otherwise, for example while
     * loading or already playing, nothing happens.
     */
    public void resumeMusic() {
        try {
            VKAudio lastPlaying = VKPlaylistHolder.getInstance().getLastPlaying();
            if (mediaPlayer == null) {
                if (lastPlaying != null) {
                    playMusic(lastPlaying, "play");
                }
            } else if (isPaused && !isLoading) {
                currentAudio = lastPlaying;

                // Focus is requested again because another app may have taken it while playback
                // was paused.
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                mediaPlayer.start();
                isPlayingVK = true;
                isPaused = false;
                VKPlaylistHolder.getInstance().setItemPlaying(lastPlaying);
                showNotification(true, true);

                sendBroadcast(new Intent("audio")
                        .putExtra("command", Event.MP_RESUME)
                        .putExtra("vk_audio", currentAudio)
                        .putExtra("is_paused", isPaused));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the player instead of releasing it, then drops the static reference. The next play
     * obtains a player from getMediaPlayer, and the position ticks stop as well.
     */
    public void releaseMP() {
        if (mediaPlayer != null) {
            try {
                finishTimer();
                mediaPlayer.reset();
                resetted = true;
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only for an empty playlist. With 5 tracks and the current index at 2, the next
     * index is 3. At index 4, 4+1 < 5 fails, so playback wraps to index 0 even when shuffle is on.
     * With shuffle (state 1), any index can be chosen, including the current one. Other shuffle
     * values keep the previously chosen next.
     */
    public boolean playNext() {
        if (VKPlaylistHolder.getInstance().getPlaylist().size() == 0) {
            return false;
        }
        currentPlaying = VKPlaylistHolder.getInstance().getCurrentPlaying();
        Log.d(TAG, currentPlaying + ", " + VKPlaylistHolder.getInstance().getPlaylist().size());
        if (currentPlaying + 1 < VKPlaylistHolder.getInstance().getPlaylist().size()) {
            int currentPosition = currentPlaying;
            int shuffleState = pref.getInt("shuffle_state", 0);
            if (shuffleState == 1) {
                int position = new Random().nextInt(VKPlaylistHolder.getInstance().getPlaylist().size());
                next = VKPlaylistHolder.getInstance().getPlaylist().get(position);
            } else if (shuffleState == 0) {
                next = VKPlaylistHolder.getInstance().getPlaylist().get(currentPosition + 1);
            }
        } else {
            next = VKPlaylistHolder.getInstance().getPlaylist().get(0);
        }
        playMusic(next, "next");
        return true;
    }

    /**
     * The position is in milliseconds. It is ignored when there is no player or a track is still
     * loading.
     */
    public void playHere(int ms) {
        if (mediaPlayer != null && !isLoading) {
            mediaPlayer.seekTo(ms);
        }
    }

    public boolean playPrevious() {
        // More than 3 seconds into a track, "previous" restarts it and returns false. A position
        // above 3000 implies a player exists, because getCurrentPosition returns 0 without one.
        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        } else {
            if (VKPlaylistHolder.getInstance().getPlaylist().size() == 0) {
                return false;
            }
            currentPlaying = VKPlaylistHolder.getInstance().getCurrentPlaying();
            // With the current index at 3, prev is 2. At index 0, playback wraps to the last
            // track. Shuffle picks any index in the same way as playNext.
            if (currentPlaying - 1 >= 0 && currentPlaying <= VKPlaylistHolder.getInstance().getPlaylist().size()) {
                int currentPosition = currentPlaying;
                int shuffleState = pref.getInt("shuffle_state", 0);
                if (shuffleState == 1) {
                    int position = new Random().nextInt(VKPlaylistHolder.getInstance().getPlaylist().size());
                    prev = VKPlaylistHolder.getInstance().getPlaylist().get(position);
                } else if (shuffleState == 0) {
                    prev = VKPlaylistHolder.getInstance().getPlaylist().get(currentPosition - 1);
                }
            } else {
                prev = VKPlaylistHolder.getInstance().getPlaylist().get(VKPlaylistHolder.getInstance().getPlaylist().size() - 1);
            }
            playMusic(prev, "prev");
            return true;
        }
    }

    /**
     * Returns 0 both without a player and while a track prepares, so the ticks show 0 until the
     * track starts.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        if (!isLoading) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * playing chooses the pause or play icon and the session state. fix makes the notification
     * ongoing and keeps the service in the foreground, while false lets it leave the foreground
     * once the cover step finishes.
     */
    private void showNotification(boolean playing, boolean fix) {
        if (context == null) return;

        // The content intent opens PlayerActivity with MainActivity as its parent in the back
        // stack. It is built once and rebuilt while any of these three is missing.
        if (icon == null || notifIntent == null || result == null) {
            notifIntent = new Intent(this, PlayerActivity.class);
            notifIntent.setAction("vk_player");
            tStackBuilder = TaskStackBuilder.create(context);
            tStackBuilder.addParentStack(MainActivity.class);
            tStackBuilder.addNextIntent(notifIntent);
            result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            icon = Helper.getInstance(context).getBitmapFromVectorDrawable(pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
        }

        // Swiping the notification away sends the "dismiss" broadcast to the receiver registered
        // in onCreate.
        Intent dismiss = new Intent("dismiss");
        PendingIntent dismissPending = PendingIntent
                .getBroadcast(context, 0, dismiss, 0);

        builder = new Notification.Builder(this)
                .setContentIntent(result)
                .setSmallIcon(R.drawable.ic_note)
                .setOngoing(fix)
                .setLargeIcon(icon)
                .setShowWhen(false)
                .setDeleteIntent(dismissPending)
                .setContentTitle(currentAudio == null ? VKPlaylistHolder.getInstance().getItemPlaying().getTitle() : currentAudio.getTitle())
                .setContentText(currentAudio == null ? VKPlaylistHolder.getInstance().getItemPlaying().getArtist() : currentAudio.getArtist())
                .addAction(R.drawable.ic_notif_prev, "prev", retreivePlaybackAction(3))
                .addAction(playing ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, playing ? "pause" : "play", retreivePlaybackAction(1))
                .addAction(R.drawable.ic_notif_next, "next", retreivePlaybackAction(2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call. Creating a channel that already exists with
            // the same id keeps its importance and settings.
            mChannel = new NotificationChannel(
                    "channel_player",
                    Constant.NOTIFICATION_CHANNEL_PLAYER_NAME,
                    NotificationManager.IMPORTANCE_LOW);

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
            style.setShowActionsInCompactView(0, 1, 2);
            // The media style needs a session token, so the session is created here if no command
            // has made it yet.
            if (mediaSession == null) {
                initMediaSessions();
            }
            style.setMediaSession(mediaSession.getSessionToken());
            builder.setStyle(style);
        }

        updateMediaSession(playing);

        // The final build and posting happen in LoadImageAsync once the cover is fetched. An
        // ongoing notification also puts the service in the foreground at once, as a foreground
        // start asks, without waiting for the cover.
        if (fix) {
            startForeground(Constant.NOTIFICATION_PLAYER_ID, builder.build());
        }
        // Loads the cover on the thread pool, then builds and posts the final notification.
        LoadImageAsync task = new LoadImageAsync(currentAudio, fix);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each PendingIntent targets this service directly and carries no extras, so it reaches the
     * action branch of onStartCommand. which 1 is play/pause, 2 is next and 3 is prev. Any other
     * value returns null.
     */
    private PendingIntent retreivePlaybackAction(int which) {

        Intent intent;
        final ComponentName serviceName = new ComponentName(this, VKAudioService.class);
        switch (which) {
            case 1:
                // Play and pause
                intent = new Intent("play");
                intent.setComponent(serviceName);
                return PendingIntent.getService(this, 1, intent, 0);
            case 2:
                // Skip tracks
                intent = new Intent("next");
                intent.setComponent(serviceName);
                return PendingIntent.getService(this, 2, intent, 0);
            case 3:
                // Previous tracks
                intent = new Intent("prev");
                intent.setComponent(serviceName);
                return PendingIntent.getService(this, 3, intent, 0);
            default:
                break;
        }
        return null;
    }

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A preparation that a later reset has overtaken is ignored, so a stale track does not
        // start over the new one.
        if (!resetted) {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mp.start();
            isActive = true;
            isPlayingVK = true;
            // Replaces the empty listener registered in play with one that broadcasts buffer
            // positions.
            setBufferPosition();
            isLoading = false;
            isPaused = false;

            response = new Intent("audio");
            response.putExtra("command", Event.MP_PREPARED)
                    .putExtra("is_paused", isPaused)
                    .putExtra("vk_audio", currentAudio);
            sendBroadcast(response);
        }
    }

    /**
     * repeat_state 1 repeats the same track. -1, which is also the default, stops at the end of
     * the list. 0 moves on and wraps through playNext. A positive timer_count is the number of
     * completions left before sleeping. With timer_count 2, the first completion stores 1 and
     * advances as usual, and the second stores 0, pauses at the start and resets the count to -1.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int repeatState = pref.getInt("repeat_state", -1);
        int lastIndex = VKPlaylistHolder.getInstance().getPlaylist().size() - 1;
        Log.e(TAG, String.valueOf(lastIndex));
        VKAudio lastAudio = VKPlaylistHolder.getInstance().getPlaylist().get(lastIndex);
        VKAudio itemPlaying = VKPlaylistHolder.getInstance().getItemPlaying();

        int timerCount = pref.getInt("timer_count", -1);

        if (timerCount > 0) {
            pref.edit().putInt("timer_count", timerCount - 1).apply();
            // apply updates the in-memory preferences at once, so this read sees the value just
            // written.
            if (pref.getInt("timer_count", -1) == 0) {
                pauseMusic();
                mediaPlayer.seekTo(0);
                pref.edit().putInt("timer_count", -1).apply();
            } else {
                if (repeatState == 1) {
                    if (itemPlaying != null) {
                        // Marks the player as paused and prepared so that resumeMusic's start
                        // condition holds after the seek to 0.
                        isPaused = true;
                        isLoading = false;
                        mediaPlayer.seekTo(0);
                        resumeMusic();
                    }
                } else if (repeatState == -1) {
                    // Line indices are compared, so finishing the last track of the list pauses
                    // and rewinds it instead of wrapping to the first.
                    if (itemPlaying != null && itemPlaying.getLine() == lastAudio.getLine()) {
                        pauseMusic();
                        mediaPlayer.seekTo(0);
                    } else {
                        playNext();
                    }
                } else if (repeatState == 0) {
                    playNext();
                }
            }
        } else {
            if (repeatState == 1) {
                if (itemPlaying != null) {
                    isPaused = true;
                    isLoading = false;
                    mediaPlayer.seekTo(0);
                    resumeMusic();
                }
            } else if (repeatState == -1) {
                if (itemPlaying != null && itemPlaying.getLine() == lastAudio.getLine()) {
                    pauseMusic();
                    mediaPlayer.seekTo(0);
                } else {
                    playNext();
                }
            } else if (repeatState == 0) {
                playNext();
            }
        }
    }

    /**
     * Creates the session once and refreshes its flags, playback state and callback on each call.
     * Any exception is ignored, and the service keeps playing without a session.
     */
    private void initMediaSessions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                // The session is created on the first call and released in onDestroy; each call
                // marks it active with both media-button and transport-control handling.
                if (mediaSession == null) {
                    mediaSession = new MediaSession(getApplicationContext(), "sample session");
                }
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                // Pause and resume commands carry no track: the metadata is then left as it is,
                // and updateMediaSession sets it when the notification is shown.
                if (currentAudio != null) {
                    MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentAudio.getTitle());
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentAudio.getArtist());

                    // Also replaces the shared default icon that the notification uses.
                    icon = Helper.getInstance(context).getBitmapFromVectorDrawable(pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
                    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);

                    mediaSession.setMetadata(metadataBuilder.build());
                }

                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                stateBuilder.setActions(
                        PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE |
                                PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS);
                try {
                    if (mediaPlayer != null) {
                        // The state comes from the player itself, with the position unknown and a
                        // speed of 1. Without a player, the state is left unset.
                        stateBuilder.setState(mediaPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaSession.setPlaybackState(stateBuilder.build());
                mediaSession.setActive(true);

                // The callback is replaced on every call, so only the newest one handles session
                // commands.
                mediaSession.setCallback(new MediaSession.Callback() {

                    @Override
                    public void onPlay() {
                        super.onPlay();
                        Log.e(TAG, "onPlay: session");
                        // The guards make repeated play or pause commands from headsets or the
                        // lock screen do nothing, instead of toggling playback.
                        if (!isPlayingVK) {
                            resumeMusic();
                        }
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        Log.e(TAG, "onPause: session");
                        if (isPlayingVK) {
                            pauseMusic();
                        }
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        // new Handler() uses the looper of the calling thread, and the skip runs
                        // 100 ms later.
                        new Handler()
                                .postDelayed(() -> playNext(), 100);
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        new Handler()
                                .postDelayed(() -> playPrevious(), 100);
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                });
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Mirrors initMediaSessions, but takes the playing state from the argument instead of the
     * player. It uses mediaSession directly, so callers must make sure it exists, as
     * showNotification does.
     */
    void updateMediaSession(boolean playing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentAudio == null ? VKPlaylistHolder.getInstance().getItemPlaying().getTitle() : currentAudio.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentAudio == null ? VKPlaylistHolder.getInstance().getItemPlaying().getArtist() : currentAudio.getArtist());

            icon = Helper.getInstance(context).getBitmapFromVectorDrawable(pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);

            mediaSession.setMetadata(metadataBuilder.build());

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS);
            try {
                if (mediaPlayer != null) {
                    stateBuilder.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaSession.setPlaybackState(stateBuilder.build());

            mediaSession.setActive(true);
        }
    }

    /**
     * Registered in play only until onPrepared replaces it with the broadcasting listener.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion. The broken player is released and the track is shown paused, so a
        // resume starts it again.
        releaseMP();
        // Shown as paused and not loading, so a resume finds no player and plays the last played
        // item again from the start.
        isLoading = false;
        isPlayingVK = false;
        isPaused = true;
        VKPlaylistHolder.getInstance().setPaused();
        showNotification(false, false);
        Toast.makeText(VKAudioService.this, getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();

        sendBroadcast(new Intent("audio")
                .putExtra("command", Event.MP_PAUSE)
                .putExtra("vk_audio", currentAudio)
                .putExtra("is_paused", isPaused));
        return true;
    }

    /**
     * onPreExecute runs on the main thread and picks the cover URL. doInBackground downloads it
     * into the shared builder. onPostExecute posts the notification and sets the foreground state.
     */
    private class LoadImageAsync extends AsyncTask {

        private VKAudio musicItem;
        private String newCover;
        private boolean isOngoing;

        public LoadImageAsync(VKAudio musicItem, boolean isOngoing) {
            this.isOngoing = isOngoing;
            if (musicItem != null) {
                this.musicItem = musicItem;
                this.newCover = musicItem.getCover();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Taken together, these checks make lastCover equal newCover whenever the cover is
            // neither null nor the text "null", and null when it is either. It stays unchanged
            // only when no track was given. For example, cover "a" followed by cover "null" leaves
            // lastCover null.
            if (lastCover == null && newCover != null) {
                lastCover = newCover;
            }
            if (lastCover != null && newCover != null && !lastCover.equals(newCover)) {
                lastCover = newCover;
            }
            if (musicItem != null && musicItem.getCover() != null) {
                if (musicItem.getCover().equals("null")) {
                    lastCover = null;
                }
            }
            if (musicItem != null && musicItem.getCover() == null) {
                lastCover = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // A null lastCover makes the URL constructor throw MalformedURLException, which is
                // an IOException, so the default icon is used.
                URL url = new URL(lastCover);
                lastCoverBmp = BitmapFactory.decodeStream(url.openStream());
                builder.setLargeIcon(lastCoverBmp);
            } catch (IOException e) {
                builder.setLargeIcon(icon);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            notif = builder.build();
            // The notification is posted first, then the service either stays in the foreground or
            // calls stopForeground(false), which keeps the notification visible.
            mNotificationManager.notify(Constant.NOTIFICATION_PLAYER_ID, notif);
            if (isOngoing) {
                startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
            } else {
                stopForeground(false);
            }
        }
    }

    /**
     * Bound clients in the same process get the running instance of the service through this,
     * unlike getInstance.
     */
    public class MusicServiceBinder extends Binder {
        public VKAudioService getService() {
            return VKAudioService.this;
        }
    }
}
