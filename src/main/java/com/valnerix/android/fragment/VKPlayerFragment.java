/*
 * Shows the player screen for one VKAudio track and keeps it in step with VKAudioService, which
 * reports playback as "audio" broadcasts carrying an Event under "command". Commands go back
 * through the bound service: play, pause, seek, previous and next. onCreateView builds the views,
 * wires this class as their listener and takes a starting track from VKPlaylistHolder. onStart
 * registers the receiver and binds the service, and onStop undoes both. onResume redraws the title
 * after pending work, and onDestroyView drops the volume observer. Shared state includes the
 * current track, the cover's scaled flag, the highest buffer position and the initTitle gate.
 */
package com.valnerix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.Event;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.service.VKAudioService;
import com.valnerix.android.view.RepeatButton;
import com.valnerix.android.view.ShuffleButton;
import com.valnerix.android.view.SquareCardView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Serves as the one listener for both seek bars, the play/pause toggle and every clickable
 * section, and each callback dispatches on the view id.
 */
public class VKPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private final String TAG = VKPlayerFragment.class.getSimpleName();
    /**
     * Set in getAudioFromHolder; the action dialog later reads its playlist.
     */
    private VKPlaylistHolder playlistHolder;
    
    private FrameLayout sectionPrev;
    private FrameLayout sectionNext;
    private FrameLayout sectionPlayPause;
    private FrameLayout sectionShuffle;
    private FrameLayout sectionRepeat;
    private FrameLayout sectionAction;
    /**
     * True while the cover card is shrunk. showAnimation checks it so repeated pause or resume
     * broadcasts don't restart the same scale animation.
     */
    private boolean isScaled = false;
    /**
     * Holds the most recently started cover animation.
     */
    private ScaleAnimation anim;
    private FrameLayout sectionVolumeFull;
    private FrameLayout sectionVolumeZero;
    private FrameLayout sectionStopwatch;

    private ImageView imgVolumeFull;
    private ImageView imgVolumeZero;
    private SeekBar sbProgress;
    private SeekBar sbVolume;
    private TextView playerArtist;
    private TextView playerTitle;
    private ImageView cover;
    private SquareCardView coverCardView;
    private ImageView stopwatch;
    private TextView currentDur;
    private TextView allDur;
    private ToggleButton playerPlayPause;
    private ShuffleButton playerShuffle;
    private RepeatButton playerRepeat;
    private ProgressBar progress;

    private Helper helper;
    private SharedPreferences pref;
    /**
     * Stays null until onServiceConnected runs, so every command first checks it and is dropped
     * while the service is not yet bound.
     */
    private VKAudioService audioService;
    /**
     * True from connect to disconnect; onStop unbinds only while it is set.
     */
    private boolean mBound = false;
    private AudioManager audioManager;
    /**
     * Created in setSystemVolumeSeekBar and unregistered in onDestroyView.
     */
    private ContentObserver volumeObserver;
    
    /**
     * The command of the latest broadcast.
     */
    private Event event;
    private VKAudio vkAudio;
    /**
     * Last reported position and buffer from MP_TICK and MP_BUFFER, in the seek bar's units.
     */
    private int playingMs;
    private int bufferMs;
    private boolean isPaused;
    private boolean isLoading;
    /**
     * Highest buffer position shown for the current track; setBufferMs only lets it grow, and zero
     * resets it.
     */
    private int lastBuffer = 0;

    /**
     * Length of each cover scale animation; setDuration takes milliseconds.
     */
    private static final long COVER_ANIM_DUR = 250L;
    /**
     * Gate for the one-time part of initTitle: at 1, artist, title and cover are loaded and the
     * value is then incremented. MP_PREPARING and onResume set it back to 1 so a new or resumed
     * track redraws them.
     */
    private int initTitle = 1;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service must hand back a VKAudioService.MusicServiceBinder, or this cast throws
            // ClassCastException.
            VKAudioService.MusicServiceBinder b = (VKAudioService.MusicServiceBinder) binder;
            audioService = b.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            mBound = false;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop for the "audio" action, and it runs on the
     * main thread, so it may touch views directly. Each case reads only the extras its command
     * carries.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                event = (Event) intent.getSerializableExtra("command");
                switch (event) {

                    case MP_RESUME:
                        // Adopts the track sent with the broadcast, if any.
                        getAudioFromReceiver(intent);
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        
                        // Checked means playing. This setChecked comes from code, so the button is
                        // not pressed and onCheckedChanged sends nothing back to the service.
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);

                        showAnimation(isPaused);
                        break;

                    // Unlike the other state commands, a pause does not update the track.
                    case MP_PAUSE:
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);

                        showAnimation(isPaused);
                        break;
                        
                    // A new track is starting: the gate reset makes initTitle reload text and
                    // cover, and setBufferMs(0) clears the buffer bar along with lastBuffer.
                    case MP_PREPARING:
                        getAudioFromReceiver(intent);
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        isLoading = intent.getBooleanExtra("is_loading", true);

                        initTitle = 1;
                        initTitle(vkAudio, isPaused);

                        setBufferMs(0);
                        // The spinner replaces the toggle only when paused or not loading.
                        // is_loading defaults to true, so with is_paused false and no is_loading
                        // extra the toggle stays visible.
                        if (isPaused || !isLoading) {
                            playerPlayPause.setVisibility(View.INVISIBLE);
                            progress.setVisibility(View.VISIBLE);
                        }
                        break;

                    case MP_PREPARED:
                        getAudioFromReceiver(intent);
                        isPaused = intent.getBooleanExtra("is_paused", false);

                        playerPlayPause.setVisibility(View.VISIBLE);
                        playerPlayPause.setChecked(!isPaused);
                        progress.setVisibility(View.INVISIBLE);

                        showAnimation(isPaused);
                        break;

                    // A missing or zero value is skipped, so it can't wipe the buffer bar;
                    // resetting is left to MP_PREPARING.
                    case MP_BUFFER:
                        bufferMs = intent.getIntExtra("buffer_ms", 0);
                        if (bufferMs > 0) {
                            setBufferMs(bufferMs);
                        }
                        break;

                    case MP_TICK:
                        playingMs = intent.getIntExtra("playing_ms", 0);
                        // A zero position leaves the bar and label at their previous values.
                        if (playingMs > 0) {
                            setProgressMs(playingMs);
                            currentDur.setText(helper.makeShortTimeString(playingMs));
                        }

                        // Both timer preferences at -1, whether missing or stored that way, give
                        // the theme-coloured stopwatch icon. Any other value shows the dark icon,
                        // on every tick.
                        if (pref.getInt("timer_sec", -1) == -1 &&
                                pref.getInt("timer_count", -1) == -1) {

                            if (helper.isThemeDark()) {
                                stopwatch.setImageResource(R.drawable.ic_stopwatch_white);
                            } else {
                                stopwatch.setImageResource(R.drawable.ic_stopwatch_light);
                            }

                        } else {
                            stopwatch.setImageResource(R.drawable.ic_stopwatch_dark);
                        }

                        break;
                }
            }

        }
    };

    /**
     * Shrinks the cover card about its centre to 70% when paused and grows it back when resumed,
     * doing nothing when isScaled already matches. The work is posted to a Handler on the calling
     * thread's looper, so it runs after the current message finishes.
     */
    private void showAnimation(boolean isPaused) {
        if (isPaused && !isScaled) {
            Handler handler = new Handler();
            handler.post(() -> {

                anim = new ScaleAnimation(
                        1f, 0.7f,
                        1f, 0.7f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                // Keeps the end scale once the animation finishes; without it the card would snap
                // back to full size.
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = true;
            });
        } else if (!isPaused && isScaled) {
            Handler handler = new Handler();
            handler.post(() -> {

                anim = new ScaleAnimation(
                        0.7f, 1f,
                        0.7f, 1f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = false;
            });
        }
    }
    
    /**
     * Replaces the track only when the broadcast carries one, so commands sent without a track
     * keep the current one.
     */
    private void getAudioFromReceiver(Intent intent) {
        if (intent.getParcelableExtra("vk_audio") != null) {
            vkAudio = intent.getParcelableExtra("vk_audio");
        }
    }

    //  Override   /////////////////

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseLayout;
        // The helper must exist before inflating, because the theme picks the layout.
        helper = Helper.getInstance(getActivity());

        if (helper.isThemeDark()) {
            baseLayout = inflater.inflate(R.layout.lay_frag_player_dark, container, false);
        } else {
            baseLayout = inflater.inflate(R.layout.lay_frag_player_light, container, false);
        }

        // Must run before the listener and volume setup below, which use the fields it fills.
        initializeComponents(baseLayout);
        setOnCheckedChangeListeners(playerPlayPause);
        setOnSeekBarChangeListener(sbProgress, sbVolume);
        setOnClickListeners(sectionVolumeFull, sectionVolumeZero, sectionPrev, sectionNext, sectionPlayPause,
                sectionShuffle, sectionRepeat, sectionAction, sectionStopwatch, playerArtist);

        // Needs sbVolume and both volume images from initializeComponents.
        setSystemVolumeSeekBar();
        
        // Picks the track used by the artist and action clicks before any broadcast arrives; the
        // title itself is drawn in onResume.
        getAudioFromHolder();

        return baseLayout;
    }
    
    /**
     * Prefers the last-playing track over the playing item, the reverse of onResume's order. When
     * both are null, vkAudio keeps its previous value.
     */
    private void getAudioFromHolder() {
        playlistHolder = VKPlaylistHolder.getInstance();
        
        VKAudio lastPlaying = playlistHolder.getLastPlaying();
        VKAudio itemPlaying = playlistHolder.getItemPlaying();
        
        if (lastPlaying != null) {
            vkAudio = lastPlaying;
        } else if (itemPlaying != null) {
            vkAudio = itemPlaying;
        }
    }

    private void initializeComponents(View baseLayout) {
        // Read on every MP_TICK for the timer preferences.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sectionPrev = baseLayout.findViewById(R.id.section_prev);
        sectionNext = baseLayout.findViewById(R.id.section_next);
        sectionPlayPause = baseLayout.findViewById(R.id.section_play_pause);
        sectionShuffle = baseLayout.findViewById(R.id.section_shuffle);
        sectionRepeat = baseLayout.findViewById(R.id.section_repeat);
        sectionAction = baseLayout.findViewById(R.id.section_player_action);
        sectionVolumeFull = baseLayout.findViewById(R.id.volume_full);
        sectionVolumeZero = baseLayout.findViewById(R.id.volume_zero);
        sectionStopwatch = baseLayout.findViewById(R.id.section_stopwatch);

        imgVolumeFull = baseLayout.findViewById(R.id.img_volume_full);
        imgVolumeZero = baseLayout.findViewById(R.id.img_volume_zero);
        sbProgress = baseLayout.findViewById(R.id.sb_progress);
        sbVolume = baseLayout.findViewById(R.id.sb_volume);
        playerArtist = baseLayout.findViewById(R.id.player_artist);
        playerArtist.setSelected(true);
        playerTitle = baseLayout.findViewById(R.id.player_title);
        playerTitle.setSelected(true);
        cover = baseLayout.findViewById(R.id.cover);
        coverCardView = baseLayout.findViewById(R.id.cover_card_view);
        stopwatch = baseLayout.findViewById(R.id.stopwatch);
        currentDur = baseLayout.findViewById(R.id.current_duration);
        allDur = baseLayout.findViewById(R.id.all_duration);
        playerPlayPause = baseLayout.findViewById(R.id.player_play_pause);
        playerShuffle = baseLayout.findViewById(R.id.player_shuffle);
        playerRepeat = baseLayout.findViewById(R.id.player_repeat);
        // The spinner that stands in for the toggle while a track prepares.
        progress = baseLayout.findViewById(R.id.prog_snackbar);
    }

    private void setOnCheckedChangeListeners(CompoundButton... views) {
        for (CompoundButton view : views) {
            view.setOnCheckedChangeListener(this);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }

    }

    /**
     * Each argument is cast to SeekBar, so passing any other view throws ClassCastException.
     */
    private void setOnSeekBarChangeListener(View... views) {
        for (View view : views) {
            ((SeekBar) view).setOnSeekBarChangeListener(this);
        }
    }

    /**
     * Maps the volume bar one to one onto the music stream's volume index. With a maximum of 15
     * and a current volume of 7, the bar sits at 7 of 15 and neither volume icon is lit.
     */
    private void setSystemVolumeSeekBar() {

        Context context = getActivity();
        if (context != null) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Kept for the observer, onProgressChanged and the volume icon clicks.
            this.audioManager = audioManager;
            if (audioManager != null) {

                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                sbVolume.setMax(max);
                sbVolume.setProgress(progress);

                setBackground(max, progress);
            }

            // This observes every change under system settings, not only volume changes. Volume
            // changes made with the hardware keys or from other apps then move the seek bar.
            // Exceptions while reading the volume are swallowed. It goes with the view, in
            // onDestroyView.
            getActivity().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true,
                    volumeObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            if (audioManager != null && getActivity() != null) {
                                try {

                                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                                    sbVolume.setProgress(progress);
                                    setBackground(max, progress);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Lights the icon for the extreme the volume sits at and records it in the tags "true" or
     * "false", which onClick reads to skip a no-op. The maximum is tested first, so with max 15:
     * 15 lights full, 0 lights zero, and 7 lights neither.
     */
    private void setBackground(int max, int progress) {
        if (max == progress) {

            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("true");

            imgVolumeZero.setImageDrawable(getResources().
                    getDrawable(helper.isThemeDark() ?
                            R.drawable.ic_volume_0_false_dark : R.drawable.ic_volume_0_false_light));

            imgVolumeFull.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_volume_100_true));

        } else if (progress == 0) {

            imgVolumeZero.setTag("true");
            imgVolumeFull.setTag("false");

            imgVolumeZero.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_volume_0_true));

            imgVolumeFull.setImageDrawable(getResources().
                    getDrawable(helper.isThemeDark() ?
                            R.drawable.ic_volume_100_false_dark : R.drawable.ic_volume_100_false_light));

        } else {

            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("false");

            imgVolumeZero.setImageDrawable(getResources().
                    getDrawable(helper.isThemeDark() ?
                            R.drawable.ic_volume_0_false_dark : R.drawable.ic_volume_0_false_light));

            imgVolumeFull.setImageDrawable(getResources().
                    getDrawable(helper.isThemeDark() ?
                            R.drawable.ic_volume_100_false_dark : R.drawable.ic_volume_100_false_light));
        }
    }


    /**
     * Sets the seek bar range from the track's duration, the toggle state and the duration label.
     * It returns early on a null track or a detached fragment. The duration is a string of
     * seconds: a value of at least one sets the range to that many seconds times
     * Constant.one_second; zero or less leaves the range unchanged; a null or non-numeric value
     * gives 100.
     */
    private void initTitle(VKAudio audio, boolean isPaused) {

        if (audio == null || getActivity() == null) {
            return;
        }

        if (audio.getDuration() != null) {
            try {
                if (Integer.parseInt(audio.getDuration()) > 0) {
                    sbProgress.setMax(Integer.parseInt(audio.getDuration()) * Constant.one_second);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sbProgress.setMax(100);
            }
        } else {
            sbProgress.setMax(100);
        }
        // Set from code, so the pressed guard in onCheckedChanged sends no command.
        playerPlayPause.setChecked(!isPaused);

        // Runs once per reset of the gate, so ticks that pass through here don't reload the cover
        // each time.
        if (initTitle == 1) {

            playerArtist.setText(audio.getArtist());
            playerTitle.setText(audio.getTitle());

            // Width is set to the cover's current height so the image area is square.
            cover.getLayoutParams().width = cover.getHeight();

            try {
                // Glide may cache the loaded cover both on disk, original and transformed, and in
                // memory.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false);

                // The literal string "null" counts as no cover, the same as null, and gets the
                // theme's default image.
                if (audio.getCover() != null && !audio.getCover().equals("null") && getActivity() != null) {

                    // Padding is in pixels and is applied to both the real and the default cover.
                    cover.setPadding(50, 50, 50, 50);
                    Glide.with(getActivity())
                            .load(audio.getCover())
                            .apply(requestOptions)
                            .into(cover);

                } else {

                    if (getActivity() != null) {
                        cover.setPadding(50, 50, 50, 50);
                        Glide.with(getActivity())
                                .load(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                                .into(cover);
                    }
                }
            } catch (Exception e) {

                cover.setPadding(50, 50, 50, 50);

                if (getActivity() != null) {
                    Glide.with(getActivity())
                            .load(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                            .into(cover);
                }
            }
            // Closes the gate until MP_PREPARING or onResume resets it.
            initTitle++;
        }

        if (audio.getDuration() != null) {
            // Seconds are converted to milliseconds for makeShortTimeString. A duration that is
            // not numeric leaves the label as it is.
            try {
                allDur.setText(helper.makeShortTimeString(Long.parseLong(audio.getDuration()) * Constant.one_second));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setProgressMs(int ms) {
        sbProgress.setProgress(ms);
    }

    /**
     * Keeps the secondary progress from moving back. With lastBuffer at 40000, a report of 30000
     * leaves it at 40000, 50000 raises it, and 0 resets it to 0.
     */
    private void setBufferMs(int ms) {

        if (lastBuffer < ms || ms == 0) {
            lastBuffer = ms;
        }

        sbProgress.setSecondaryProgress(lastBuffer);
    }

    /**
     * Seeks the service to a position in the seek bar's units; it is ignored while unbound.
     */
    private void playHere(int duration) {

        if (audioService != null) {
            audioService.playHere(duration);
        }
    }

    //  Override   /////////////////

    @Override
    public void onResume() {
        super.onResume();

        // Reopening the screen reloads artist, title and cover.
        initTitle = 1;
        Handler handler = new Handler();
        // A playing item is drawn as playing. Without one, the last-played track is drawn as
        // paused and the card is shrunk at once.
        handler.post(() -> {
            if (VKPlaylistHolder.getInstance().getItemPlaying() != null) {
                initTitle(VKPlaylistHolder.getInstance().getItemPlaying(), false);
            } else if (VKPlaylistHolder.getInstance().getLastPlaying() != null){
                initTitle(VKPlaylistHolder.getInstance().getLastPlaying(), true);

                anim = new ScaleAnimation(
                        1f, 0.7f,
                        1f, 0.7f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                anim.setFillAfter(true);
                // Ten milliseconds makes the card look already shrunk rather than animating.
                anim.setDuration(10L);
                coverCardView.startAnimation(anim);
            }
        });
    }

    /**
     * Starts listening before binding, so broadcasts sent while the service starts are not missed.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            getActivity().registerReceiver(receiver, new IntentFilter("audio"));
        }

        Intent intent = new Intent(getActivity(), VKAudioService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Undoes onStart in the same order: it unregisters the receiver, then unbinds only while
     * bound.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }

        if (mBound && getActivity() != null) {

            getActivity().unbindService(mConnection);
        }
        super.onStop();
    }

    /**
     * Stops volume tracking together with the view that the observer updates.
     */
    @Override
    public void onDestroyView() {
        if (volumeObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        }
        super.onDestroyView();
    }

    /**
     * Acts only on user drags, so setProgress calls from ticks, the observer or the volume clicks
     * don't loop back into a seek or a volume change. Flags of 0 set the stream volume without
     * showing the system volume panel.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {

            case R.id.sb_progress:
                if (fromUser) {
                    playHere(progress);
                }
                break;

            case R.id.sb_volume:
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only a change made while the button is pressed counts as a command; setChecked calls from
     * the receiver and initTitle are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.player_play_pause:
                // Checked asks the service to resume, unchecked to pause, and either does nothing
                // while unbound.
                if (isChecked) {
                    if (audioService != null) {
                        audioService.resumeMusic();
                    } else {
                        return;
                    }

                } else {
                    if (audioService != null) {
                        audioService.pauseMusic();
                    }
                }
                break;

        }
    }

    /**
     * Handles the enlarged touch sections and the artist label; the previous and next buttons go
     * straight to the service and need it bound.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.section_prev:
                if (audioService != null) {
                    audioService.playPrevious();
                }
                break;

            case R.id.section_play_pause:
                // The section frames widen the touch area. They forward clicks to the real
                // controls, so those controls keep their own state handling. A touch presses the
                // frame and with it the toggle; a click without one (keyboard, accessibility) does
                // not, so the toggle is pressed here and onCheckedChanged still passes its guard.
                playerPlayPause.setPressed(true);
                playerPlayPause.performClick();
                playerPlayPause.setPressed(false);
                break;

            case R.id.section_next:
                if (audioService != null) {
                    audioService.playNext();
                }
                break;

            // Shuffle and repeat keep their own state in their button classes, so the sections
            // only pass the click on.
            case R.id.section_shuffle:
                playerShuffle.performClick();
                break;

            case R.id.section_repeat:
                playerRepeat.performClick();
                break;

            // The timer dialog needs the hosting activity's fragment manager.
            case R.id.section_stopwatch:

                if (getActivity() != null) {
                    helper.showTimerBottomDialog(getActivity(),
                            getActivity().getSupportFragmentManager());
                }

                break;

            // Skips when the tag already marks full volume. Otherwise it moves both the bar and
            // the stream to the bar's maximum, which matches the stream maximum, and lights the
            // full icon.
            case R.id.volume_full:
                if (!imgVolumeFull.getTag().equals("true")) {

                    sbVolume.setProgress(sbVolume.getMax());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sbVolume.getMax(), 0);

                    imgVolumeZero.setImageDrawable(getResources().
                            getDrawable(helper.isThemeDark() ?
                                    R.drawable.ic_volume_0_false_dark : R.drawable.ic_volume_0_false_light));
                    imgVolumeFull.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_volume_100_true));
                }
                break;

            case R.id.volume_zero:
                // Same as full volume but toward 0, lighting the zero icon.
                if (!imgVolumeZero.getTag().equals("true")) {

                    sbVolume.setProgress(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                    imgVolumeZero.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_volume_0_true));
                    imgVolumeFull.setImageDrawable(getResources().
                            getDrawable(helper.isThemeDark() ?
                                    R.drawable.ic_volume_100_false_dark : R.drawable.ic_volume_100_false_light));
                }
                break;

            case R.id.player_artist:

                // With no network, it shows a message and posts nothing.
                if (helper.isNetworkReady()) {
                    String[] path = new String[]{PlayerActivity.class.getSimpleName()};
                    // The artist search is posted over EventBus and addressed by path to
                    // PlayerActivity, with the artist name as the only argument. With no track
                    // yet there is no artist to look for.
                    if (vkAudio != null) {
                        EventBus.getDefault().post(new Data(path, "showVKFindArtistFragment", new JSONArray().put(vkAudio.getArtist())));
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.msj_no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }

                break;

            // Opens the action dialog for the current track with the holder's playlist, and only
            // when both an activity and a track exist.
            case R.id.section_player_action:

                if (getActivity() != null && vkAudio != null) {
                    helper.checkUrlAndShowActionDialog(getActivity(),
                            getActivity().getSupportFragmentManager(), playlistHolder.getPlaylist(),
                            vkAudio, null, -1, true, false);
                }

                break;
        }
    }

}
