/*
 * Plays audio from two sources, local files and VK items, through one static MediaPlayer shared by
 * every AudioService object. The start, pause and resume helpers send intents carrying a "command"
 * Event and a "type" extra. Notification buttons send bare "play", "next" and "prev" actions.
 * onStartCommand routes these to local() or vk() and then to the play, pause and resume methods.
 * playLocal and playVk reset the player and call prepareAsync, and onPrepared starts playback.
 * Each state change broadcasts an "audio" intent and rebuilds the notification, whose media
 * session and async cover load finish by posting it and entering or leaving the foreground.
 */
package com.valnerix.android.service;

import static com.valnerix.android.holder.Event.MP_BUFFER;
import static com.valnerix.android.holder.Event.MP_DISMISS;
import static com.valnerix.android.holder.Event.MP_PAUSE;
import static com.valnerix.android.holder.Event.MP_PLAY;
import static com.valnerix.android.holder.Event.MP_PREPARED;
import static com.valnerix.android.holder.Event.MP_PREPARING;
import static com.valnerix.android.holder.Event.MP_RESUME;
import static com.valnerix.android.holder.Event.MP_TICK;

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
import android.graphics.BitmapFactory;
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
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
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.listener.OnAudioUrlUpdateListener;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.receiver.LocalAudioReceiver;
import com.valnerix.android.receiver.VKAudioReceiver;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class is its own MediaPlayer and audio focus listener, so playLocal and playVk can register
 * this instance on the shared player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {

    private final String TAG = AudioService.class.getSimpleName();

    /**
     * getInstance fills this with a plainly constructed object, not the one the system runs. The
     * helpers still work on it because they act only through their Context argument, and the state
     * getters read static fields.
     */
    private static AudioService audioService;

    /**
     * Only a scratch copy of the holder's current index, refreshed at the start of each next or
     * previous step.
     */
    private int currentPlaying;

    /**
     * Stored by the first helper call that passes a Context and never replaced afterward.
     * showNotification does nothing while it is null, and onCreate only gets a Helper if it is
     * already set.
     */
    private static Context context;

    /**
     * One filter serves both receivers, so each of them gets "dismiss" (the notification's delete
     * intent), headset plug and media button broadcasts.
     */
    private IntentFilter filter;
    private LocalAudioReceiver localAudioReceiver;
    private VKAudioReceiver vkAudioReceiver;
    private LocalPlaylistHolder localPlaylistHolder;
    private VKPlaylistHolder vkPlaylistHolder;
    /**
     * Null until the first playLocal or playVk, and set back to null by releaseMP. Every null
     * check against it decides whether a resume can simply restart or must load the track again.
     */
    private static MediaPlayer mediaPlayer;
    private Intent response, bufferIntent, durIntent, notifIntent;
    /**
     * Which source last played, pause or resume set: 0 for local, 1 for VK. It stays -1 until one
     * does, and while it is -1 the notification actions "play", "next" and "prev" do nothing.
     */
    private static int playerState = -1;
    /**
     * Static like the player, so isPlaying() on any instance reports the running service's state.
     */
    private static boolean isPlaying;

    private Timer timer;
    private TimerTask tTask;

    /**
     * Set from the "type" extra. It picks the onCompletion branch, the media session callback
     * targets and the onBind payload.
     */
    private boolean isLocal;

    /**
     * Only assigned in onPrepared, where it becomes true once the first track has been prepared.
     */
    private static boolean isActive;

    private SharedPreferences pref;

    private Helper helper;
    /**
     * True from creation and again before each prepareAsync, and false once onPrepared runs. While
     * it is true, pause, resume, seek and position reads skip the player, so nothing touches it
     * while it is preparing.
     */
    private boolean isLoading = true;

    //notification section
    private NotificationChannel mChannel;
    private Notification notif;
    private Notification.Builder builder;
    private PendingIntent result;
    private TaskStackBuilder tStackBuilder;
    private NotificationManager mNotificationManager;

    private MediaSession mediaSession;
    private MediaSessionManager mediaSessionManager;

    /**
     * Handed to bound clients by onBind.
     */
    private Binder mBinder = new AudioServiceBinder();

    /**
     * Gives a bound client the instance the system actually runs, unlike getInstance.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Default artwork, chosen by the "theme_is_dark" preference. It is used as the large icon
     * whenever no cover can be loaded.
     */
    private Bitmap icon;
    /**
     * Title and artist are set from the item before each play or pause. The notification and the
     * media session fall back to the holder's playing item only while these are null.
     */
    private String notificationTitle;
    private String notificationArtist;

    private AudioManager mAudioManager;

    /**
     * The current item for each source. LoadImageAsync reads them to find cover art, and the pause
     * and resume methods refresh them from the playlist holders.
     */
    private LocalAudio localAudio;
    private VKAudio vkAudio;
    /**
     * The command of the latest extras-carrying intent, read by local() and vk().
     */
    private Event event;

    /**
     * state is the "type" extra and must be "local" or "vk": a string switch on null throws, and
     * any other value matches no case and does nothing.
     */
    public void startAudioService(Context context, Parcelable item, String state) {
        if (AudioService.context == null) {
            AudioService.context = context;
        }
        Intent i = new Intent(context, AudioService.class);
        i.putExtra("command", MP_PLAY);
        i.putExtra("type", state);
        i.putExtra("audio", item);
        i.setAction("start_action");

        // On O and later a foreground start must be followed by startForeground. That call happens
        // in LoadImageAsync.onPostExecute when the notification is ongoing, which is how every
        // play path calls showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, i);
        } else {
            context.getApplicationContext().startService(i);
        }
    }

    /**
     * local() and vk() then pause only if the player exists, is not preparing and is currently
     * playing.
     */
    public void pauseAudioService(Context context, String state) {
        if (AudioService.context == null) {
            AudioService.context = context;
        }
        Intent i = new Intent(context, AudioService.class);
        i.putExtra("command", MP_PAUSE);
        i.putExtra("type", state);
        i.setAction("pause_action");
        // A pause starts no playback and may find nothing to pause, so it is a plain start: a
        // foreground start would have to be answered by startForeground.
        context.getApplicationContext().startService(i);
    }

    /**
     * Stopping the service runs onDestroy, which releases the player, unregisters both receivers,
     * gives up audio focus and removes the notification.
     */
    public void dismissAudioService(Context context) {
        Intent i = new Intent(context, AudioService.class);
        context.getApplicationContext().stopService(i);
    }

    /**
     * MP_RESUME restarts the paused player, or loads the last playing item from the start if no
     * player exists.
     */
    public void resumeAudioService(Context context, String state) {
        if (AudioService.context == null) {
            AudioService.context = context;
        }
        Intent i = new Intent(context, AudioService.class);
        i.putExtra("command", MP_RESUME);
        i.putExtra("type", state);
        i.setAction("resume_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, i);
        } else {
            context.getApplicationContext().startService(i);
        }
    }

    /**
     * Creates the holder object on first call only. Every later call returns the same object.
     */
    public static AudioService getInstance() {
        if (audioService == null) {
            audioService = new AudioService();
        }
        return audioService;
    }

    /**
     * Returns the static playerState: -1, 0 or 1 as described on the field.
     */
    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isServiceActive() {
        return isActive;
    }

    /**
     * Runs once per service creation, before the first onStartCommand, so the receivers and the
     * focus request exist before any playback.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // helper stays null unless a start helper stored a Context before the system created the
        // service, and playVk and playLocal use it to clear the cache dir.
        if (helper == null && context != null) {
            helper = Helper.getInstance(context);
        }
        pref = PreferenceManager.getDefaultSharedPreferences(AudioService.this);

        localAudioReceiver = new LocalAudioReceiver();
        vkAudioReceiver = new VKAudioReceiver();
        filter = new IntentFilter();
        filter.addAction("dismiss");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        // Both receivers are registered here and unregistered in onDestroy.
        registerReceiver(localAudioReceiver, filter);
        registerReceiver(vkAudioReceiver, filter);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ComponentName componentNameLocal = new ComponentName(this, LocalAudioReceiver.class);
        ComponentName componentNameVK = new ComponentName(this, VKAudioReceiver.class);

        // Registers both receiver components as media button targets. The AudioManager is not
        // null-checked elsewhere, so the two checks guard only these calls.
        if (am != null) {
            am.registerMediaButtonEventReceiver(componentNameLocal);
        }
        if (am != null) {
            am.registerMediaButtonEventReceiver(componentNameVK);
        }

        // Focus is requested once, at creation, for the music stream, and given up in onDestroy.
        mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Handles two kinds of intent. Helper intents carry extras and go to the typed route.
     * PendingIntents from choosePlaybackAction carry only an action and no extras, so getExtras is
     * null and they fall to the action route.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null Bundle here means the intent came from a notification button rather than a
            // helper.
            Bundle b = intent.getExtras();
            if (b != null) {
                event = (Event) intent.getSerializableExtra("command");
                Log.e(TAG, "onStartCommand: " + intent.getStringExtra("type"));

                String type = intent.getStringExtra("type");
                // local() and vk() read the event and item stored just before them, so the
                // assignments must come first.
                switch (type) {
                    case "local":
                        isLocal = true;
                        localAudio = intent.getParcelableExtra("audio");
                        if (localAudio != null) {
                            notificationTitle = localAudio.getTitle();
                            notificationArtist = localAudio.getArtist();
                        }
                        local();
                        break;
                    case "vk":
                        isLocal = false;
                        vkAudio = intent.getParcelableExtra("audio");
                        if (vkAudio != null) {
                            notificationTitle = vkAudio.getTitle();
                            notificationArtist = vkAudio.getArtist();
                        }
                        vk();
                        break;
                }

            } else if (intent.getAction() != null) {
                // Actions come from choosePlaybackAction: "play" toggles, "next" and "prev" step.
                // playerState, not isLocal, picks the source, so a button press follows whichever
                // source last played, paused or resumed.
                String action = intent.getAction();
                switch (action) {
                    case "play":
                        // The toggle is ignored while the player is missing or still preparing.
                        if (mediaPlayer != null && !isLoading) {
                            if (playerState == 0) {
                                if (mediaPlayer.isPlaying()) {
                                    pauseLocalMusic();
                                } else {
                                    resumeLocalMusic();
                                }
                            } else if (playerState == 1) {
                                if (mediaPlayer.isPlaying()) {
                                    pauseVkMusic();
                                } else {
                                    resumeVkMusic();
                                }
                            }
                        }
                        break;
                    case "next":
                        if (playerState == 0) {
                            playNextLocal();
                        } else if (playerState == 1) {
                            playNextVk();
                        }
                        break;
                    case "prev":
                        if (playerState == 0) {
                            playPreviousLocal();
                        } else if (playerState == 1) {
                            playPreviousVk();
                        }
                        break;
                }
            }
        }

        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // its process is killed.
        return Service.START_NOT_STICKY;
    }

    private void local() {
        if (event.equals(MP_PLAY)) {
            // localAudio must be non-null here, since the comparison reads its line.
            if (!isPlaying && LocalPlaylistHolder.getInstance().getLastPlaying() != null
                    && localAudio.getLine() == LocalPlaylistHolder.getInstance().getLastPlaying().getLine()) {
                resumeLocalMusic();
            } else {
                playLocal(localAudio);
            }
        } else if (event.equals(MP_PAUSE)) {
            if (mediaPlayer != null && !isLoading && mediaPlayer.isPlaying()) {
                pauseLocalMusic();
            }
        } else if (event.equals(MP_RESUME)) {
            resumeLocalMusic();
        } else if (event.equals(MP_DISMISS)) {
            // nothing to do on dismiss
        }
    }

    /**
     * Same decision as local(), but a fresh VK play goes through checkVk so a blocked item or a
     * missing URL is handled first.
     */
    private void vk() {
        if (event.equals(MP_PLAY)) {
            if (!isPlaying && VKPlaylistHolder.getInstance().getLastPlaying() != null
                    && vkAudio.getLine() == VKPlaylistHolder.getInstance().getLastPlaying().getLine()) {
                resumeVkMusic();
            } else {
                checkVk(vkAudio, "play");
            }
        } else if (event.equals(MP_PAUSE)) {
            if (mediaPlayer != null && !isLoading && mediaPlayer.isPlaying()) {
                pauseVkMusic();
            }
        } else if (event.equals(MP_RESUME)) {
            resumeVkMusic();
        } else if (event.equals(MP_DISMISS)) {
            // nothing to do on dismiss
        }
    }

    /**
     * The item to show comes from the holder's last playing item, then its playing item, otherwise
     * the current vkAudio is kept. Any exception is printed and leaves state as it was.
     */
    public void pauseVkMusic() {
        try {
            vkPlaylistHolder = VKPlaylistHolder.getInstance();
            if (vkPlaylistHolder != null) {
                VKAudio holderAudio = vkPlaylistHolder.getLastPlaying();
                VKAudio holderItemAudio = vkPlaylistHolder.getItemPlaying();
                if (holderAudio != null) {
                    vkAudio = holderAudio;
                } else if (holderItemAudio != null) {
                    vkAudio = holderItemAudio;
                }
                notificationTitle = vkAudio.getTitle();
                notificationArtist = vkAudio.getArtist();
                if (mediaPlayer != null) {
                    // Pausing during preparation is skipped because isLoading is still true until
                    // onPrepared.
                    if (!isLoading) {
                        mediaPlayer.pause();
                        isPlaying = false;
                        playerState = 1;
                        vkPlaylistHolder.setPaused();
                        // ongoing is false, so LoadImageAsync calls stopForeground(false). The
                        // notification stays but can be swiped away, which fires the "dismiss"
                        // delete intent.
                        showNotification(false, false, false);
                        sendBroadcast(new Intent("audio")
                                .putExtra("command", MP_PAUSE).putExtra("vk_audio", vkAudio).putExtra("is_paused", !isPlaying));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After releaseMP there is no player, so the last playing item is loaded again through checkVk
     * from the start. Otherwise the existing player restarts where it paused.
     */
    public void resumeVkMusic() {
        try {
            VKAudio holderItemAudio = VKPlaylistHolder.getInstance().getLastPlaying();
            if (mediaPlayer == null) {
                if (holderItemAudio != null) {
                    checkVk(holderItemAudio, "play");
                }
            } else if (!isPlaying && !isLoading) {
                // Makes the resumed item the holder's playing item as well, so the notification
                // and onBind report it.
                VKPlaylistHolder.getInstance().setItemPlaying(holderItemAudio);
                vkAudio = holderItemAudio;

                mediaPlayer.start();
                isPlaying = true;
                playerState = 1;
                showNotification(true, true, false);
                sendBroadcast(new Intent("audio")
                        .putExtra("command", MP_RESUME).putExtra("vk_audio", vkAudio).putExtra("is_paused", !isPlaying));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkVk(final VKAudio item, final String action) {
        // Before stepping on, the skipped item is marked as the holder's playing item, so each
        // skip continues past it; a run of blocked items is passed one by one.
        if (item.isBlock()) {
            if (action.equals("next")) {
                VKPlaylistHolder.getInstance().setItemPlaying(item);
                playNextVk();
            } else if (action.equals("prev")) {
                VKPlaylistHolder.getInstance().setItemPlaying(item);
                playPreviousVk();
            }
        } else {
            if (item.getUrl() != null && item.getUrl().startsWith("https://")) {
                playVk(item);
            } else {
                // The request is asynchronous, so playback starts only when a callback arrives.
                ApiUtil.getInstance(AudioService.this).getAudioData(item, pref.getString("access_token", "default"), new OnAudioUrlUpdateListener() {
                    @Override
                    public void onSuccess(VKAudio audio) {
                        // Plays item, the object passed into checkVk, not the audio handed to the
                        // callback.
                        playVk(item);
                    }

                    @Override
                    public void onFailed() {
                        // On failure, "next" and "prev" move past the item; a failed "play" stops
                        // here with nothing loaded.
                        if (action.equals("next")) {
                            VKPlaylistHolder.getInstance().setItemPlaying(item);
                            playNextVk();
                        } else if (action.equals("prev")) {
                            VKPlaylistHolder.getInstance().setItemPlaying(item);
                            playPreviousVk();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when an item was handed to checkVk and false for an empty playlist. Past the
     * last index it wraps to item 0 whatever the shuffle mode. Example: size 4, current 1, shuffle
     * 0 gives item 2; current 3 gives item 0.
     */
    public boolean playNextVk() {
        VKAudio audio = null;
        vkPlaylistHolder = VKPlaylistHolder.getInstance();
        if (vkPlaylistHolder != null && vkPlaylistHolder.getPlaylist().size() != 0) {
            currentPlaying = vkPlaylistHolder.getCurrentPlaying();
            // The shuffle preference is only read when the current item is not the last one.
            if (currentPlaying + 1 < vkPlaylistHolder.getPlaylist().size()) {
                int index = currentPlaying;
                int shuffleState = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("shuffle_state", 0);
                // Shuffle 1 draws any index, including the current one.
                if (shuffleState == 1) {
                    int randomIndex = new Random().nextInt(vkPlaylistHolder.getPlaylist().size());
                    audio = vkPlaylistHolder.getPlaylist().get(randomIndex);
                } else if (shuffleState == 0) {
                    audio = vkPlaylistHolder.getPlaylist().get(index + 1);
                }
            } else {
                audio = vkPlaylistHolder.getPlaylist().get(0);
            }
            checkVk(audio, "next");
            return true;
        }
        return false;
    }

    /**
     * More than 3000 ms into the track, it only rewinds and returns false. getCurrentPosition is 0
     * while preparing, so a press during loading always changes track. Otherwise it steps back:
     * size 4, current 2 gives item 1, and current 0 wraps to item 3.
     */
    public boolean playPreviousVk() {
        VKAudio audio = null;

        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        }

        vkPlaylistHolder = VKPlaylistHolder.getInstance();
        if (vkPlaylistHolder != null && vkPlaylistHolder.getPlaylist().size() != 0) {
            currentPlaying = vkPlaylistHolder.getCurrentPlaying();
            // Shuffle -1 is treated like 0 here, stepping back one item.
            if (currentPlaying - 1 >= 0 && currentPlaying <= vkPlaylistHolder.getPlaylist().size()) {
                int index = currentPlaying;
                int shuffleState = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("shuffle_state", 0);
                if (shuffleState == 1) {
                    int randomIndex = new Random().nextInt(vkPlaylistHolder.getPlaylist().size());
                    audio = vkPlaylistHolder.getPlaylist().get(randomIndex);
                } else if (shuffleState == 0 || shuffleState == -1) {
                    audio = vkPlaylistHolder.getPlaylist().get(index - 1);
                }
            } else {
                audio = vkPlaylistHolder.getPlaylist().get(vkPlaylistHolder.getPlaylist().size() - 1);
            }
            checkVk(audio, "prev");
            return true;
        }
        return false;
    }

    /**
     * Sets the notification text, optionally queues the item for caching, then loads it from a
     * cached file when one exists, otherwise from its URL. Playback itself starts in onPrepared.
     */
    private void playVk(VKAudio audio) {
        vkAudio = audio;
        notificationTitle = vkAudio.getTitle();
        notificationArtist = vkAudio.getArtist();
        // The preference holds an integer list as text, "[]" by default. Each section is enabled
        // by a substring test for its digit, so the default enables none.
        String cacheCategories = pref.getString("auto_cache_categories", Arrays.toString(new Integer[]{}));
        if (cacheCategories != null) {
            if (audio.getSection() == Constant.SECTION_MY_MUSIC && cacheCategories.contains("0")) {
                cacheAudio(audio, pref);
            } else if (audio.getSection() == Constant.SECTION_PLAYLIST_SONGS && cacheCategories.contains("1")) {
                cacheAudio(audio, pref);
            } else if (audio.getSection() == Constant.SECTION_FRIEND_SONGS && cacheCategories.contains("2")) {
                cacheAudio(audio, pref);
            }
        }
        vkPlaylistHolder = VKPlaylistHolder.getInstance();
        // Tells listeners a new track is loading before the player is touched, with a buffer
        // position of 0.
        response = new Intent("audio").putExtra("command",
                MP_PREPARING).putExtra("buffer_ms", 0).putExtra("vk_audio", audio)
                .putExtra("is_paused", !isPlaying).putExtra("is_loading", isLoading);
        sendBroadcast(response);

        // The app cache dir is cleared on every track change, and a failure here does not stop
        // playback.
        try {
            File deleteCacheDir = getCacheDir();
            helper.deleteFileDir(deleteCacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before reset so the pause, resume and seek guards skip the player until onPrepared
        // clears it.
        isLoading = true;
        if (mediaPlayer == null) {
            mediaPlayer = com.valnerix.android.util.MediaPlayer.getMediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            File file = null;
            // The cached copy is looked for on the removable SD card when "use_sd_card" is set,
            // otherwise on external storage, under the item's cache folder and name.
            if (pref.getBoolean("use_sd_card", false)) {
                file = new File(helper.getRemovableSdCardPath() + "/.Frogo Player/" + audio.getCacheFolder() + "/" + audio.getCacheName());
            } else {
                file = new File(Environment.getExternalStorageDirectory().toString() + "/.Frogo Player/" + audio.getCacheFolder() + "/" + audio.getCacheName());
            }
            if (file != null && file.exists()) {
                Log.e(TAG, "play cache music");
                mediaPlayer.setDataSource(file.getAbsolutePath());
            } else {
                Log.e(TAG, "play network music");
                if (helper.isNetworkReady() && audio.getUrl() != null) {
                    mediaPlayer.setDataSource(audio.getUrl());
                } else {
                    // No data source is set on this path, so the prepareAsync below is called on
                    // an idle player and throws into the catch.
                    Toast.makeText(context, context.getResources().getString(R.string.msj_no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // On any setup failure the method returns before the listeners are set and the holder
            // is updated, and isLoading stays true.
            Toast.makeText(getApplicationContext(), "ERROR PLAYER", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        // onPrepared later replaces the buffering listener set here with the lambda from
        // setBufferPosition.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        // The holder learns of the new item only after loading has started.
        vkPlaylistHolder.setItemPlaying(audio);

        showNotification(true, true, false);
    }

    /**
     * Queues an item for download only if no download row matches its id, owner and action, and
     * SQLite.checkItemExists is false. A network connection is also required; without one a toast
     * is shown instead.
     */
    private void cacheAudio(VKAudio audio, SharedPreferences pref) {
        // A new Room database object is built on every call, with main-thread queries allowed
        // because this runs on the service's calling thread.
        DBContext dbc = Room.databaseBuilder(this, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
        final boolean isDeleted = SQLite.getInstance(this).checkItemExists(audio);
        // The lookup uses the item's action as it is before setAction below changes it to the
        // cache text.
        if (dbc.dbActions().getId(audio.getId(), audio.getOwnerId(), audio.getAction()) == null) {
            if (!isDeleted) {
                if (helper.isNetworkReady()) {
                    audio.setAction(getResources().getString(R.string.txt_cache));
                    // The counter and the insert run only in the permission callback. Example:
                    // "total_caching_count" 4 becomes 5 and the row is added.
                    helper.checkPermissionsForStartDownService(AudioService.this, true, result -> {
                        int i = pref.getInt("total_caching_count", 0);
                        pref.edit().putInt("total_caching_count", ++i).apply();
                        dbc.dbActions().addDownloadAudio(audio);
                    });
                } else {
                    Toast.makeText(AudioService.this, getResources().getString(R.string.msj_no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Same flow as pauseVkMusic, for the local holder and fields, with playerState 0 and a local
     * notification.
     */
    public void pauseLocalMusic() {
        Log.e(TAG, "pauseLocalMusic: ");
        try {
            localPlaylistHolder = LocalPlaylistHolder.getInstance();
            LocalAudio holderAudio = localPlaylistHolder.getLastPlaying();
            LocalAudio holderItemAudio = localPlaylistHolder.getItemPlaying();
            // The holder's last playing item wins over its playing item. If both are null, the
            // current localAudio is kept.
            if (holderAudio != null) {
                localAudio = holderAudio;
            } else if (holderItemAudio != null) {
                localAudio = holderItemAudio;
            }
            notificationTitle = localAudio.getTitle();
            notificationArtist = localAudio.getArtist();
            if (mediaPlayer != null) {
                if (!isLoading) {
                    mediaPlayer.pause();
                    isPlaying = false;
                    playerState = 0;
                    localPlaylistHolder.setPaused();
                    showNotification(false, false, true);
                    sendBroadcast(new Intent("audio")
                            .putExtra("command", MP_PAUSE).putExtra("local_audio", localAudio).putExtra("is_paused", !isPlaying));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a player, the last playing local item is loaded again from the start. With one, it
     * restarts only if paused and not preparing.
     */
    public void resumeLocalMusic() {
        try {
            LocalAudio holderItemAudio = LocalPlaylistHolder.getInstance().getLastPlaying();

            if (holderItemAudio != null) {
                localAudio = holderItemAudio;
            }

            if (mediaPlayer == null) {
                if (holderItemAudio != null) {
                    playLocal(holderItemAudio);
                }
            } else if (!isPlaying && !isLoading) {
                LocalPlaylistHolder.getInstance().setItemPlaying(holderItemAudio);
                mediaPlayer.start();
                isPlaying = true;
                playerState = 0;
                showNotification(true, true, true);
                sendBroadcast(new Intent("audio")
                        .putExtra("command", MP_RESUME).putExtra("local_audio", localAudio).putExtra("is_paused", !isPlaying));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike playVk, there is no cache lookup or network check: the source is the URI built by
     * Util.getLocalAudioPath for the item.
     */
    private void playLocal(LocalAudio item) {
        localAudio = item;
        notificationTitle = item.getTitle();
        notificationArtist = item.getArtist();
        localPlaylistHolder = LocalPlaylistHolder.getInstance();

        // The loading broadcast goes out before reset so screens can show the new item at once.
        response = new Intent("audio").putExtra("command",
                MP_PREPARING).putExtra("buffer_ms", 0).putExtra("local_audio", item)
                .putExtra("is_paused", !isPlaying).putExtra("is_loading", isLoading);
        sendBroadcast(response);

        try {
            File deleteCacheDir = getCacheDir();
            helper.deleteFileDir(deleteCacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isLoading = true;
        if (mediaPlayer == null) {
            mediaPlayer = com.valnerix.android.util.MediaPlayer.getMediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Any failure in parsing the path or setting the source lands in the catch, which
            // shows a toast and returns before the listeners are set.
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(Util.getInstance(context).getLocalAudioPath(item)));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "ERROR PLAYER", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        localPlaylistHolder.setItemPlaying(item);
        showNotification(true, true, true);
    }

    /**
     * Same stepping rules as playNextVk, but the chosen item goes straight to playLocal. Example:
     * size 3, current 2 wraps to item 0.
     */
    public boolean playNextLocal() {
        LocalAudio audio = null;
        localPlaylistHolder = LocalPlaylistHolder.getInstance();
        if (localPlaylistHolder != null && localPlaylistHolder.getPlaylist().size() != 0) {
            currentPlaying = localPlaylistHolder.getCurrentPlaying();
            Log.d(TAG, currentPlaying + ", " + localPlaylistHolder.getPlaylist().size());
            // The wrap to 0 at the end ignores the shuffle mode.
            if (currentPlaying + 1 < localPlaylistHolder.getPlaylist().size()) {
                int index = currentPlaying;
                int shuffleState = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("shuffle_state", 0);
                if (shuffleState == 1) {
                    int randomIndex = new Random().nextInt(localPlaylistHolder.getPlaylist().size());
                    audio = localPlaylistHolder.getPlaylist().get(randomIndex);
                } else if (shuffleState == 0) {
                    audio = localPlaylistHolder.getPlaylist().get(index + 1);
                }
            } else {
                audio = localPlaylistHolder.getPlaylist().get(0);
            }
            playLocal(audio);
            return true;
        }
        return false;
    }

    /**
     * Mirrors playPreviousVk. Past 3000 ms it only rewinds and returns false; otherwise current 0
     * wraps to the last item.
     */
    public boolean playPreviousLocal() {
        LocalAudio audio = null;

        // Needs a player when the position is over 3000 ms. getCurrentPosition only returns more
        // than 0 when one exists and is not loading.
        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        }

        localPlaylistHolder = LocalPlaylistHolder.getInstance();
        if (localPlaylistHolder != null && localPlaylistHolder.getPlaylist().size() != 0) {
            currentPlaying = localPlaylistHolder.getCurrentPlaying();
            // Shuffle -1 steps back one item here, as in the VK version.
            if (currentPlaying - 1 >= 0 && currentPlaying <= localPlaylistHolder.getPlaylist().size()) {
                int index = currentPlaying;
                int shuffleState = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("shuffle_state", 0);
                if (shuffleState == 1) {
                    int randomIndex = new Random().nextInt(localPlaylistHolder.getPlaylist().size());
                    audio = localPlaylistHolder.getPlaylist().get(randomIndex);
                } else if (shuffleState == 0 || shuffleState == -1) {
                    audio = localPlaylistHolder.getPlaylist().get(index - 1);
                }
            } else {
                audio = localPlaylistHolder.getPlaylist().get(localPlaylistHolder.getPlaylist().size() - 1);
            }
            playLocal(audio);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the whole builder on each call. It sets the content intent to PlayerActivity on top
     * of MainActivity, the "dismiss" delete broadcast, and three transport actions. It then
     * updates the media session and lets LoadImageAsync add the cover and post the notification.
     * Nothing happens until a Context has been stored.
     */
    private void showNotification(boolean playing, boolean ongoing, boolean local) {
        if (context == null) {
            Log.e(TAG, "showNotification: null context");
            return;
        }

        // The same Intent object is reused; only its action changes to pick the local or VK player
        // screen.
        if (notifIntent == null) {
            notifIntent = new Intent(AudioService.this, PlayerActivity.class);
        }
        notifIntent.setAction(local ? "local_player" : "vk_player");
        tStackBuilder = TaskStackBuilder.create(AudioService.this);
        tStackBuilder.addParentStack(MainActivity.class);
        tStackBuilder.addNextIntent(notifIntent);
        // FLAG_UPDATE_CURRENT refreshes the existing PendingIntent's extras and action.
        result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The default art is made once here, but updateMediaSession and initMediaSessions reassign
        // it.
        if (icon == null) {
            icon = Helper.getInstance(context).getBitmapFromVectorDrawable(
                    pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
        }

        // Received by the two receivers registered in onCreate with the same filter.
        Intent dismissIntent = new Intent("dismiss");
        PendingIntent pidDismiss = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);

        // The three addAction calls map to choosePlaybackAction codes 3, 1 and 2, in that order.
        // The middle one shows pause while playing and play otherwise.
        builder = new Notification.Builder(AudioService.this)
                .setContentIntent(result)
                .setSmallIcon(R.drawable.ic_note)
                .setOngoing(ongoing)
                .setLargeIcon(icon)
                .setShowWhen(false)
                .setDeleteIntent(pidDismiss)
                .setContentTitle(notificationTitle != null ? notificationTitle : local ? localPlaylistHolder.getItemPlaying().getTitle() : vkPlaylistHolder.getItemPlaying().getTitle())
                .setContentText(notificationArtist != null ? notificationArtist : local ? localPlaylistHolder.getItemPlaying().getArtist() : vkPlaylistHolder.getItemPlaying().getArtist())
                .addAction(R.drawable.ic_notif_prev, "prevAudio", choosePlaybackAction(3))
                .addAction(playing ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, playing ? "pause" : "play", choosePlaybackAction(1))
                .addAction(R.drawable.ic_notif_next, "nextAudio", choosePlaybackAction(2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values does nothing, so
            // repeating this on each call is harmless.
            mChannel = new NotificationChannel("channel_player",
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
            Notification.MediaStyle slicedViewWithTitle = new Notification.MediaStyle();
            // Indexes 0, 1 and 2 are the prev, play/pause and next actions added above.
            slicedViewWithTitle.setShowActionsInCompactView(0, 1, 2);

            // The session is made on first need, so the token below is only read after
            // initMediaSessions has run.
            if(mediaSession == null) initMediaSessions();

            slicedViewWithTitle.setMediaSession(mediaSession.getSessionToken());
            builder.setStyle(slicedViewWithTitle);
        }

        // Order matters: the builder must be complete before the async task builds the
        // notification from it.
        updateMediaSession(playing, local);
        new LoadImageAsync(ongoing, local).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a service PendingIntent carrying only an action, so onStartCommand takes its action
     * route: 1 is "play", 2 is "next" and 3 is "prev". Any other code returns null.
     */
    private PendingIntent choosePlaybackAction(int action) {
        Intent intent;
        // The explicit component makes the bare action reach this service.
        ComponentName componentName = new ComponentName(AudioService.this, AudioService.class);

        switch (action) {
            case 3:
                intent = new Intent("prev");
                intent.setComponent(componentName);
                return PendingIntent.getService(AudioService.this, 3, intent, 0);
            case 2:
                intent = new Intent("next");
                intent.setComponent(componentName);
                return PendingIntent.getService(AudioService.this, 2, intent, 0);
            case 1:
                intent = new Intent("play");
                intent.setComponent(componentName);
                return PendingIntent.getService(AudioService.this, 1, intent, 0);
            default:
        }
        return null;
    }

    /**
     * Pushes the current title, artist, default art and playing state to the session. The session
     * must already exist; showNotification creates it first.
     */
    @SuppressLint("NewApi")
    void updateMediaSession(boolean playing, boolean local) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The position is always reported as unknown, at speed 1, so the session shows state
            // but no progress.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            //Media Session Information

            MediaMetadata.Builder metaData = new MediaMetadata.Builder();
            metaData.putString(MediaMetadata.METADATA_KEY_TITLE,
                    notificationTitle != null ? notificationTitle : local ? localPlaylistHolder.getItemPlaying().getTitle() : vkPlaylistHolder.getItemPlaying().getTitle());
            metaData.putString(MediaMetadata.METADATA_KEY_ARTIST,
                    notificationArtist != null ? notificationArtist : local ? localPlaylistHolder.getItemPlaying().getArtist() : vkPlaylistHolder.getItemPlaying().getArtist());
            icon = helper.getBitmapFromVectorDrawable(
                    pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
            metaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);

            mediaSession.setMetadata(metaData.build());

            PlaybackState.Builder pb = new PlaybackState.Builder();
            pb.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
            // Without a player the state is left unset on the builder.
            try {
                if (mediaPlayer != null) {
                    pb.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaSession.setPlaybackState(pb.build());
            mediaSession.setActive(true);
        }
    }

    /**
     * Creates the media session, sets its initial metadata and state, and routes its callbacks by
     * isLocal. Any exception is ignored, which leaves the session null.
     */
    private void initMediaSessions() {
        try{
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            // Metadata here takes the title and artist as stored, even when they are null;
            // updateMediaSession adds the holder fallbacks.
            mediaSession = new MediaSession(getApplicationContext(), "sample session");
            //Media Session Information
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            MediaMetadata.Builder metaData = new MediaMetadata.Builder();
            metaData.putString(MediaMetadata.METADATA_KEY_TITLE, notificationTitle);
            metaData.putString(MediaMetadata.METADATA_KEY_ARTIST, notificationArtist);
            icon = helper.getBitmapFromVectorDrawable(
                    pref.getBoolean("theme_is_dark", false) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
            metaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);
            mediaSession.setMetadata(metaData.build());

            PlaybackState.Builder pb = new PlaybackState.Builder();
            pb.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
            try {
                if (mediaPlayer != null) {
                    pb.setState(mediaPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaSession.setPlaybackState(pb.build());
            mediaSession.setActive(true);

            // Play and pause callbacks call the resume and pause methods directly. Skip callbacks
            // set the holder's playing item to the service's current item before stepping, so the
            // next item is chosen relative to it.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    if (isLocal) {
                        resumeLocalMusic();
                    } else {
                        resumeVkMusic();
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    if (isLocal) {
                        pauseLocalMusic();
                    } else {
                        pauseVkMusic();
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    // The step is posted 100 ms later on a new Handler instead of running inside
                    // the callback.
                    new Handler().postDelayed(() -> {
                        if (isLocal) {
                            LocalPlaylistHolder.getInstance().setItemPlaying(localAudio);
                            playNextLocal();
                        } else {
                            VKPlaylistHolder.getInstance().setItemPlaying(vkAudio);
                            playNextVk();
                        }
                    }, 100);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    new Handler().postDelayed(() -> {
                        if (isLocal) {
                            LocalPlaylistHolder.getInstance().setItemPlaying(localAudio);
                            playPreviousLocal();
                        } else {
                            VKPlaylistHolder.getInstance().setItemPlaying(vkAudio);
                            playPreviousVk();
                        }
                    }, 100);
                }

                @Override
                public void onStop() {
                    super.onStop();
                }
            });
        }catch (Exception ignored){
            //ignored
        }
    }

    /**
     * Returns 0 with no player or while preparing, which the 3000 ms rewind rule and the tick
     * broadcast both rely on.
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

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Swaps the player's buffering listener for one that turns the percentage into a position
     * using the local holder's item duration, which is tried first even during VK playback.
     * Example: duration 200 and 50 percent give 200 × Constant.one_second × 50 / 100. Multiplying
     * before dividing keeps integer precision, and with no local item it stays 0.
     */
    private void setBufferPosition() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                bufferIntent = new Intent("audio");
                int ms = 0;
                if (LocalPlaylistHolder.getInstance().getItemPlaying() != null) {
                    ms = LocalPlaylistHolder.getInstance().getItemPlaying().getDuration() * Constant.one_second * percent / 100;
                } else {
                    if (LocalPlaylistHolder.getInstance().getLastPlaying() != null) {
                        ms = LocalPlaylistHolder.getInstance().getLastPlaying().getDuration() * Constant.one_second * percent / 100;
                    }
                }
                bufferIntent.putExtra("command", MP_BUFFER).putExtra("buffer_ms", ms).putExtra("is_paused", !isPlaying);
                sendBroadcast(bufferIntent);
            });
        }
    }

    /**
     * Broadcasts MP_TICK with the position every 10 ms. Each run posts to the main looper so the
     * read and the broadcast happen on the main thread. onBind starts it and releaseMP stops it.
     */
    private void setDuration() {
        // A cancelled Timer cannot take new tasks, so the old one is stopped and a new one is made
        // each time.
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    durIntent = new Intent("audio");
                    durIntent.putExtra("command", MP_TICK).putExtra("playing_ms", getCurrentPosition()).putExtra("is_paused", !isPlaying);
                    sendBroadcast(durIntent);
                });
            }
        };

        timer.schedule(tTask, 0L, 10);
    }

    /**
     * Seek requests are ignored while there is no player or it is preparing.
     */
    public void playHere(int ms) {
        if (mediaPlayer != null && !isLoading) {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * Stops ticks and drops the player reference, so the next play obtains a player again and the
     * resume paths reload from the start.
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
     * cancel stops future runs and purge drops the cancelled tasks. The field is not cleared, so
     * repeated calls just cancel an already cancelled Timer, which has no effect.
     */
    private void finishTimer() {
        Log.e(TAG, "finishTimer");
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        Toast.makeText(getApplicationContext(), "DESTROY!!!", Toast.LENGTH_SHORT).show();
        releaseMP();
        // unregisterReceiver throws if the receiver is not registered, so each call is wrapped
        // separately and one failure does not skip the other.
        try {
            unregisterReceiver(localAudioReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(vkAudioReceiver);
        } catch (Exception e) {
        }
        mAudioManager.abandonAudioFocus(this);
        // true also removes the player notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Returning false means the error was not handled, and MediaPlayer then calls onCompletion. A
     * failed track therefore follows the same repeat and next rules as a finished one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Broadcasts the current state so a newly bound screen can sync. It sends MP_PREPARING while
     * loading and MP_PREPARED otherwise. The item sent is the holder's playing item, then its last
     * playing item, then the service's field. It then restarts the tick timer.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (isLocal) {
            if (LocalPlaylistHolder.getInstance() != null) {
                response = new Intent("audio").putExtra("command",
                        isLoading ? MP_PREPARING : MP_PREPARED).putExtra("local_audio", localAudio).putExtra("is_paused", !isPlaying);
                // Later putExtra calls with the same key replace the field's value set just above.
                if (LocalPlaylistHolder.getInstance().getItemPlaying() != null) {
                    response.putExtra("local_audio", LocalPlaylistHolder.getInstance().getItemPlaying());
                } else if (LocalPlaylistHolder.getInstance().getLastPlaying() != null) {
                    response.putExtra("local_audio", LocalPlaylistHolder.getInstance().getLastPlaying());
                }
            }
        } else {
            if (VKPlaylistHolder.getInstance() != null) {
                response = new Intent("audio").putExtra("command",
                        isLoading ? MP_PREPARING : MP_PREPARED).putExtra("vk_audio", vkAudio).putExtra("is_paused", !isPlaying);
                if (VKPlaylistHolder.getInstance().getItemPlaying() != null) {
                    response.putExtra("vk_audio", VKPlaylistHolder.getInstance().getItemPlaying());
                } else if (VKPlaylistHolder.getInstance().getLastPlaying() != null) {
                    response.putExtra("vk_audio", VKPlaylistHolder.getInstance().getLastPlaying());
                }
            }
        }
        // If the matching holder instance is null, response is whatever was last built and is sent
        // again.
        sendBroadcast(response);

        setDuration();

        return mBinder;
    }

    /**
     * isLocal, not playerState, picks the branch, so it follows the type of the latest play
     * request.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isLocal) {
            onCompletionLocal();
        } else {
            onCompletionVk();
        }
    }

    /**
     * Applies the sleep counter first, then the repeat preference. The playlist must be non-empty,
     * since size is the last index and is read directly.
     */
    private void onCompletionVk() {
        vkPlaylistHolder = VKPlaylistHolder.getInstance();
        int repeatState = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("repeat_state", -1);
        int size = vkPlaylistHolder.getPlaylist().size() - 1;
        Log.e(TAG, String.valueOf(size));
        VKAudio lastItem = vkPlaylistHolder.getPlaylist().get(size);
        VKAudio itemPlaying = vkPlaylistHolder.getItemPlaying();
        // "timer_count" counts finished tracks down. Example: 2 becomes 1 and playback goes on; at
        // the next completion 0 pauses, rewinds and stores -1, which switches the counter off.
        int timerCount = pref.getInt("timer_count", -1);
        if (timerCount > 0) {
            pref.edit().putInt("timer_count", --timerCount).apply();
            timerCount = pref.getInt("timer_count", -1);
            if (timerCount == 0) {
                pauseVkMusic();
                mediaPlayer.seekTo(0);
                pref.edit().putInt("timer_count", -1).apply();
                return;
            }
        }
        if (repeatState == 1) {//single
            if (itemPlaying != null) {
                isPlaying = false;
                playerState = 1;
                // Clearing the flags makes resumeVkMusic's guard pass, so the same track restarts
                // from 0 without reloading.
                isLoading = false;
                mediaPlayer.seekTo(0);
                resumeVkMusic();
            }
        } else if (repeatState == -1) {//no
            // Items are compared by getLine. Finishing the last item with repeat off pauses it at
            // its start instead of wrapping.
            if (itemPlaying != null && itemPlaying.getLine() == lastItem.getLine()) {
                pauseVkMusic();
                mediaPlayer.seekTo(0);
            } else {
                playNextVk();
            }
        } else if (repeatState == 0) {//all
            playNextVk();
        }
    }

    /**
     * Same order as onCompletionVk, over the local holder.
     */
    private void onCompletionLocal() {
        localPlaylistHolder = LocalPlaylistHolder.getInstance();
        int repeatState = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("repeat_state", -1);
        int size = localPlaylistHolder.getPlaylist().size() - 1;
        LocalAudio lastItem = localPlaylistHolder.getPlaylist().get(size);
        LocalAudio itemPlaying = localPlaylistHolder.getItemPlaying();
        int timerCount = pref.getInt("timer_count", -1);
        if (timerCount > 0) {
            pref.edit().putInt("timer_count", --timerCount).apply();
            timerCount = pref.getInt("timer_count", -1);
            if (timerCount == 0) {
                // Unlike the VK branch, the sleep stop only resets flags and rewinds. No pause
                // broadcast is sent and the notification is not updated.
                isPlaying = false;
                playerState = 0;
                isLoading = false;
                mediaPlayer.seekTo(0);
                pref.edit().putInt("timer_count", -1).apply();
                return;
            }
        }
        // Pausing first sets isPlaying to false, so the following resume passes its guard and
        // restarts the track from 0.
        if (repeatState == 1) {//single
            if (itemPlaying != null) {
                pauseLocalMusic();
                mediaPlayer.seekTo(0);
                resumeLocalMusic();
            }
        } else if (repeatState == -1) {//no
            if (itemPlaying != null && itemPlaying.getLine() == lastItem.getLine()) {
                pauseLocalMusic();
                mediaPlayer.seekTo(0);
            } else {
                playNextLocal();
            }
        } else if (repeatState == 0) {//all
            playNextLocal();
        }
    }

    /**
     * Called once preparation finishes. It starts playback, replaces the buffering listener,
     * clears isLoading and announces MP_PREPARED with the item of the current source.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Listeners attached here replace the one set by playLocal or playVk.
        setBufferPosition();
        isLoading = false;
        isPlaying = true;
        isActive = true;
        response = new Intent("audio");
        if (isLocal) {
            playerState = 0;
            response.putExtra("command", MP_PREPARED).putExtra("is_paused", !isPlaying).putExtra("local_audio", localAudio);
        } else {
            playerState = 1;
            response.putExtra("command", MP_PREPARED).putExtra("is_paused", !isPlaying).putExtra("vk_audio", vkAudio);
        }
        sendBroadcast(response);
    }

    /**
     * Kept across tasks, so one track's cover result is what the next LoadImageAsync compares
     * against.
     */
    private Bitmap lastCoverBitmap = null;
    private String lastCoverString = null;

    /**
     * The constructor reads the current item's art on the calling thread. onPreExecute updates the
     * shared last cover and doInBackground sets the builder's large icon. onPostExecute posts the
     * notification and enters or leaves the foreground.
     */
    private class LoadImageAsync extends AsyncTask {

        private boolean isOngoing;
        private boolean isLocal;
        private String newCoverString;
        private Bitmap newCoverBitmap;

        /**
         * Local art comes from Util.getSongArtBitmap by item id. For VK only the cover URL string
         * is taken here; it is fetched later.
         */
        public LoadImageAsync(boolean isOngoing, boolean isLocal){
            this.isOngoing = isOngoing;
            this.isLocal = isLocal;
            if(isLocal){
                newCoverBitmap = Util.getSongArtBitmap(context, localAudio.getId());
            }else{
                newCoverString = vkAudio.getCover();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Taken together, the local checks keep the last cover when the new one is null and
            // take the new one otherwise.
            if(isLocal){
                if(lastCoverBitmap == null){
                    if(newCoverBitmap != null){
                        lastCoverBitmap = newCoverBitmap;
                    }
                }

                if(lastCoverBitmap != null){
                    if(newCoverBitmap != null){
                        if(!lastCoverBitmap.equals(newCoverBitmap)){
                            lastCoverBitmap = newCoverBitmap;
                        }
                    }
                }
            }else{
                // For VK, a new URL replaces the last one. A cover that is null or the literal
                // text "null" clears it, so the fetch below falls back to the default icon.
                if(lastCoverString == null){
                    if(newCoverString != null){
                        lastCoverString = newCoverString;
                    }
                }

                if(lastCoverString != null){
                    if(newCoverString != null){
                        if(!lastCoverString.equals(newCoverString)){
                            lastCoverString = newCoverString;
                        }
                    }
                }

                if(vkAudio != null && vkAudio.getCover() != null){
                    if(vkAudio.getCover().equals("null")){
                        lastCoverString = null;
                    }
                }

                if(vkAudio != null && vkAudio.getCover() == null){
                    lastCoverString = null;
                }
            }
        }

        /**
         * Runs off the main thread, so the network fetch of a VK cover does not block the player.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            if(isLocal){
                // Art is looked up again here, so a local item with no art shows the default icon
                // even if lastCoverBitmap still holds an earlier cover.
                if (Util.getSongArtBitmap(context, localAudio.getId()) == null) {
                    builder.setLargeIcon(icon);
                }else{
                    try {
                        builder.setLargeIcon(lastCoverBitmap);
                    }catch (Exception e){
                        builder.setLargeIcon(icon);
                    }
                }
            }else{
                try {
                    // A null cover string makes new URL throw MalformedURLException, an
                    // IOException, so it lands in the default-icon branch.
                    URL u = new URL(lastCoverString);
                    lastCoverBitmap = BitmapFactory.decodeStream(u.openStream());
                    builder.setLargeIcon(lastCoverBitmap);
                } catch (IOException e) {
                    builder.setLargeIcon(icon);
                }
            }
            return null;
        }

        /**
         * Posts under Constant.NOTIFICATION_PLAYER_ID, replacing the previous player notification
         * rather than adding one.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            notif = builder.build();
            mNotificationManager.notify(Constant.NOTIFICATION_PLAYER_ID, notif);
            // Ongoing states enter the foreground with the same notification; paused states leave
            // it but keep the notification shown.
            if (isOngoing) {
                startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
            } else {
                stopForeground(false);
            }
        }
    }
}
