/*
 * Shows a player screen for local audio: the current track's title, artist and cover, playback and
 * buffer progress, the music volume and a sleep-timer indicator. It also sends the user's controls
 * to LocalAudioService. Player state arrives as "audio" broadcasts, which receiver turns into
 * updates of localAudio, isPaused and the views through initTitle, setBufferMs, setProgressMs and
 * showAnimation. Commands go out through audioService, which is filled in only once the bind made
 * in onStart completes, so every command first checks it for null. Setup and teardown come in
 * pairs: onCreateView wires views and the volume observer and onDestroyView removes the observer,
 * onStart registers the receiver and binds the service and onStop undoes both. onResume redraws
 * the track from LocalPlaylistHolder.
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
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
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
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.Event;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.service.LocalAudioService;
import com.valnerix.android.util.Util;
import com.valnerix.android.view.RepeatButton;
import com.valnerix.android.view.ShuffleButton;
import com.valnerix.android.view.SquareCardView;

public class LocalPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    /**
     * Length in milliseconds of the cover shrink and grow animation in showAnimation; onResume
     * uses 10 ms instead so the cover appears already shrunk.
     */
    private static final long COVER_ANIM_DUR = 250;
    private final String TAG = LocalPlayerFragment.class.getSimpleName();
    private boolean mBound = false;
    /**
     * True while coverCardView is held at 0.7 scale. showAnimation reads it so that repeated pause
     * or resume broadcasts don't replay an animation that has already run.
     */
    private boolean isScaled = false;
    private Event event;
    private AudioManager audioManager;

    private ProgressBar progress;
    private FrameLayout sectionPrev;
    private FrameLayout sectionNext;
    private FrameLayout sectionPlayPause;
    private FrameLayout sectionShuffle;
    private FrameLayout sectionRepeat;
    private FrameLayout sectionVolumeFull;
    private FrameLayout sectionVolumeZero;
    private FrameLayout sectionStopwatch;
    private FrameLayout sectionAction;
    private ImageView imgVolumeFull;
    private ImageView imgVolumeZero;

    private ImageView cover;
    private SquareCardView coverCardView;
    private ImageView stopwatch;
    private TextView currentDur;
    private TextView allDur;
    private TextView playerArtist;
    private TextView playerTitle;
    private SeekBar sbProgress;
    private SeekBar sbVolume;
    private ToggleButton playerPlayPause;
    private ShuffleButton playerShuffle;
    private RepeatButton playerRepeat;

    private LocalAudioService audioService;
    private LocalPlaylistHolder playlistHolder;
    private LocalAudio localAudio;
    private ScaleAnimation anim;
    private int playingMs;
    private int bufferMs;
    /**
     * Highest buffer position shown since the last reset. setBufferMs only raises it, except that
     * a value of 0 resets it.
     */
    private int lastBuffer = 0;
    /**
     * Used as a flag by initTitle, which redraws artist, title and cover only while this is 1 and
     * then increments it. Later calls refresh only the bar maximum and the total time.
     * MP_PREPARING and onResume set it back to 1.
     */
    private int initTitle = 1;
    private boolean isPaused;
    private boolean isLoading;
    private SharedPreferences pref;
    private Helper helper;
    /**
     * Kept so that onDestroyView can unregister the same observer that setSystemVolumeSeekBar
     * registered.
     */
    private ContentObserver volumeObserver;

    /**
     * audioService stays null until the bind completes, and commands sent before then are dropped.
     * A disconnect clears only mBound, and onStop reads mBound to decide whether to unbind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalAudioService.MusicServiceBinder binder = (LocalAudioService.MusicServiceBinder) service;
            audioService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player update arrives as one "audio" broadcast, and the "command" extra
            // selects which Event it is. Views are updated only while the receiver is registered,
            // between onStart and onStop; a broadcast without a command is ignored.
            if (intent != null && intent.getSerializableExtra("command") != null) {
                event = ((Event) intent.getSerializableExtra("command"));
                switch (event) {
                    // A new track is starting. Resetting initTitle makes its artist, title and
                    // cover get drawn, and the zero buffer clears lastBuffer.
                    case MP_PREPARING:
                        getAudioFromReceiver(intent);
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        isLoading = intent.getBooleanExtra("is_loading", true);
                        initTitle = 1;
                        initTitle(localAudio, isPaused);
                        setBufferMs(0);
                        // When the track is playing and loading, the controls are left as they
                        // are. Otherwise the toggle is hidden and the spinner shown until
                        // MP_PREPARED or a pause or resume restores them.
                        if (!isPaused && isLoading) {
                            break;
                        }
                        playerPlayPause.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.VISIBLE);
                        break;
                    case MP_PREPARED:
                        getAudioFromReceiver(intent);
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        // A checked toggle means playing, so it is set to the opposite of
                        // isPaused.
                        playerPlayPause.setChecked(!isPaused);
                        progress.setVisibility(View.INVISIBLE);
                        showAnimation(isPaused);
                        break;
                    case MP_BUFFER:
                        bufferMs = intent.getIntExtra("buffer_ms", 0);
                        // Non-positive values are skipped because setBufferMs treats 0 as a reset
                        // and would wipe the shown buffer in mid-track.
                        if (bufferMs <= 0) {
                            break;
                        }
                        setBufferMs(bufferMs);
                        break;
                    case MP_TICK:
                        playingMs = intent.getIntExtra("playing_ms", 0);
                        // A tick of 0 ms leaves both the bar and the elapsed-time text unchanged.
                        if (playingMs > 0) {
                            setProgressMs(playingMs);
                            currentDur.setText(helper.makeShortTimeString(playingMs));
                        }

                        //timer load
                        int timerSec = pref.getInt("timer_sec", -1);
                        int timerCount = pref.getInt("timer_count", -1);
                        if (timerSec == -1 && timerCount == -1) {
                            stopwatch.setImageResource(helper.isThemeDark() ? R.drawable.ic_stopwatch_white : R.drawable.ic_stopwatch_light);
                        } else {
                            stopwatch.setImageResource(R.drawable.ic_stopwatch_dark);
                        }
                        break;
                    // Unlike MP_RESUME, a pause broadcast doesn't read a track, so localAudio
                    // keeps its current value.
                    case MP_PAUSE:
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        showAnimation(isPaused);
                        break;
                    case MP_RESUME:
                        getAudioFromReceiver(intent);
                        isPaused = intent.getBooleanExtra("is_paused", false);
                        playerPlayPause.setChecked(!isPaused);
                        playerPlayPause.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        showAnimation(isPaused);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shrinks the cover card to 0.7 around its center on pause and grows it back on resume.
     * setFillAfter keeps the final scale after the animation ends. isScaled is read when the call
     * is made but set only when the posted runnable runs.
     */
    private void showAnimation(boolean isPaused) {
        if (isPaused && !isScaled) {
            new Handler().post(() -> {
                anim = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = true;
            });
        } else if (!isPaused && isScaled) {
            new Handler().post(() -> {
                anim = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(COVER_ANIM_DUR);
                anim.setInterpolator(new DecelerateInterpolator());
                coverCardView.startAnimation(anim);
                isScaled = false;
            });
        }
    }

    /**
     * When a broadcast carries no "local_audio" extra, the previous localAudio is kept, so the
     * screen goes on showing the same track.
     */
    private void getAudioFromReceiver(Intent intent) {
        if (intent.getParcelableExtra("local_audio") != null) {
            localAudio = intent.getParcelableExtra("local_audio");
        }
    }

    /**
     * The layout is chosen by theme. initializeComponents must run first because the listener,
     * volume and audio steps after it all use the fields it fills. getAudio gives localAudio a
     * value before any broadcast arrives, so the action dialog can open straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_player_dark : R.layout.lay_frag_player_light, container, false);
        initializeComponents(view);
        setOnCheckedChangeListeners(playerPlayPause);
        setOnSeekBarChangeListener(sbProgress, sbVolume);
        setOnClickListeners(sectionVolumeFull, sectionVolumeZero, sectionPrev, sectionNext, sectionPlayPause, sectionShuffle, sectionRepeat, sectionAction, sectionStopwatch);
        setSystemVolumeSeekBar();
        getAudio();
        return view;
    }

    /**
     * The last-played track is preferred over the playing item. If both are null, localAudio keeps
     * whatever value it had.
     */
    private void getAudio() {
        playlistHolder = LocalPlaylistHolder.getInstance();
        LocalAudio audio = playlistHolder.getLastPlaying();
        LocalAudio itemPlaying = playlistHolder.getItemPlaying();
        if (audio != null) {
            localAudio = audio;
        } else if (itemPlaying != null) {
            localAudio = itemPlaying;
        }
    }

    private void initializeComponents(View view) {
        //prefs
        pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        //controls
        sectionPrev = view.findViewById(R.id.section_prev);
        sectionNext = view.findViewById(R.id.section_next);
        sectionPlayPause = view.findViewById(R.id.section_play_pause);
        sectionShuffle = view.findViewById(R.id.section_shuffle);
        sectionRepeat = view.findViewById(R.id.section_repeat);
        sectionAction = view.findViewById(R.id.section_player_action);

        //volume
        sectionVolumeFull = view.findViewById(R.id.volume_full);
        sectionVolumeZero = view.findViewById(R.id.volume_zero);
        sectionStopwatch = view.findViewById(R.id.section_stopwatch);
        imgVolumeFull = view.findViewById(R.id.img_volume_full);
        imgVolumeZero = view.findViewById(R.id.img_volume_zero);

        sbProgress = view.findViewById(R.id.sb_progress);
        sbVolume = view.findViewById(R.id.sb_volume);

        playerArtist = view.findViewById(R.id.player_artist);
        // A TextView runs marquee scrolling only while it is selected, so both text lines are
        // selected here.
        playerArtist.setSelected(true);
        playerTitle = view.findViewById(R.id.player_title);
        playerTitle.setSelected(true);
        cover = view.findViewById(R.id.cover);
        coverCardView = view.findViewById(R.id.cover_card_view);
        stopwatch = view.findViewById(R.id.stopwatch);
        currentDur = view.findViewById(R.id.current_duration);
        allDur = view.findViewById(R.id.all_duration);
        playerPlayPause = view.findViewById(R.id.player_play_pause);
        playerShuffle = view.findViewById(R.id.player_shuffle);
        playerRepeat = view.findViewById(R.id.player_repeat);
        progress = view.findViewById(R.id.prog_snackbar);
    }

    private void setOnCheckedChangeListeners(CompoundButton... compoundButtons) {
        for (CompoundButton cb : compoundButtons) {
            cb.setOnCheckedChangeListener(this);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Each view is cast to SeekBar, so any other view passed in would throw a ClassCastException.
     */
    private void setOnSeekBarChangeListener(View... views) {
        for (View v : views) {
            ((SeekBar) v).setOnSeekBarChangeListener(this);
        }
    }

    /**
     * The slider's maximum is the stream's maximum index, so its progress is the raw volume index.
     * For example, with a maximum of 15 and a current volume of 7, the slider sits at 7 of 15 and
     * neither end icon is lit.
     */
    private void setSystemVolumeSeekBar() {
        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                sbVolume.setMax(maxVolume);
                sbVolume.setProgress(currentVolume);
                setBackground(maxVolume, currentVolume);
            }
            // Volume changes made elsewhere, such as with the hardware keys, are seen through
            // changes under Settings.System, which keeps the slider and icons in sync until the
            // view is destroyed. Exceptions thrown while updating are swallowed.
            getActivity().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, volumeObserver = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            if (audioManager != null && getActivity() != null) {
                                try {
                                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    sbVolume.setProgress(currentVolume);
                                    setBackground(maxVolume, currentVolume);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Lights the full or zero icon according to the volume and records the choice in the tags
     * "true" and "false", which onClick reads. The maximum is tested first, so a stream whose
     * maximum and current volume are both 0 shows as full.
     */
    private void setBackground(int maxVolume, int currentVolume) {
        if (maxVolume == currentVolume) {
            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("true");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(helper.isThemeDark() ? R.drawable.ic_volume_0_false_dark : R.drawable.ic_volume_0_false_light));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_true));
        } else if (currentVolume == 0) {
            imgVolumeZero.setTag("true");
            imgVolumeFull.setTag("false");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_true));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(helper.isThemeDark() ? R.drawable.ic_volume_100_false_dark : R.drawable.ic_volume_100_false_light));
        } else {
            imgVolumeZero.setTag("false");
            imgVolumeFull.setTag("false");
            imgVolumeZero.setImageDrawable(getResources().getDrawable(helper.isThemeDark() ? R.drawable.ic_volume_0_false_dark : R.drawable.ic_volume_0_false_light));
            imgVolumeFull.setImageDrawable(getResources().getDrawable(helper.isThemeDark() ? R.drawable.ic_volume_100_false_dark : R.drawable.ic_volume_100_false_light));
        }
    }

    private void initTitle(LocalAudio localAudio, boolean isPaused) {
        if (localAudio != null && getActivity() != null) {
            // A positive duration becomes the bar maximum, in the same units as the tick values
            // passed to setProgressMs. A zero duration falls back to 100, and a negative one
            // leaves the maximum unchanged.
            if(localAudio.getDuration() != 0) {
                try {
                    if(localAudio.getDuration() > 0) {
                        sbProgress.setMax(localAudio.getDuration());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sbProgress.setMax(100);
                }
            } else {
                sbProgress.setMax(100);
            }

            playerPlayPause.setChecked(!isPaused);

            if (initTitle == 1) {
                playerArtist.setText(localAudio.getArtist());
                playerTitle.setText(localAudio.getTitle());

                // Makes the cover square by copying its height into its width. Before layout the
                // height is 0, which is why onResume posts its call.
                cover.getLayoutParams().width = cover.getHeight();

                try {
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false);
                    // An album id of -1 takes the default themed icon. Otherwise the track's art
                    // is read as a Bitmap by track id and loaded through Glide, with the themed
                    // icon as placeholder.
                    if (localAudio.getAlbumId() != -1 && getActivity() != null) {
                        cover.setPadding(50, 50, 50, 50);
                        Bitmap bitmap = Util.getSongArtBitmap(getActivity(), localAudio.getId());
                        Glide.with(getActivity()).load(bitmap)
                                .placeholder(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                                .apply(options)
                                .into(cover);

                    } else if (getActivity() != null) {
                        cover.setPadding(50, 50, 50, 50);
                        Glide.with(getActivity())
                                .load(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                                .into(cover);
                    }
                } catch (Exception e) {
                    cover.setPadding(50, 50, 50, 50);
                    if (getActivity() != null) {
                        Glide.with(getActivity())
                                .load(!helper.isThemeDark() ? R.drawable.ic_def_audio_light : R.drawable.ic_def_audio_dark)
                                .into(cover);
                    }
                }
                initTitle++;
            }

            // When the duration is 0, the total-time text keeps its previous value.
            if(localAudio.getDuration() != 0) {
                allDur.setText(helper.makeShortTimeString(localAudio.getDuration()));
            }
        }
    }

    private void setProgressMs(int progressMs) {
        sbProgress.setProgress(progressMs);
    }

    /**
     * The secondary progress never goes backwards except on a reset. For example, with lastBuffer
     * at 3000, a call with 2000 keeps 3000, a call with 5000 shows 5000, and a call with 0 resets
     * it to 0.
     */
    private void setBufferMs(int bufferMs) {
        if (lastBuffer < bufferMs || bufferMs == 0) {
            lastBuffer = bufferMs;
        }
        sbProgress.setSecondaryProgress(lastBuffer);
    }

    /**
     * Seeks the service to the given position; nothing happens while the service is unbound.
     */
    public void playHere(int progressMs) {
        if (audioService != null) {
            audioService.playHere(progressMs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the next initTitle call to redraw artist, title and cover, which may have changed
        // while the screen was hidden.
        initTitle = 1;

        // Posted so it runs after the current message, once the views have been laid out. A
        // playing item is shown unpaused. With only a last-played track, the cover is shrunk to
        // the paused scale in 10 ms, so it appears already scaled rather than animating, and is
        // marked scaled so that a resume grows it back.
        new Handler().post(() -> {
            if (LocalPlaylistHolder.getInstance().getItemPlaying() != null) {
                initTitle(LocalPlaylistHolder.getInstance().getItemPlaying(), false);
            } else if (LocalPlaylistHolder.getInstance().getLastPlaying() != null) {
                initTitle(LocalPlaylistHolder.getInstance().getLastPlaying(), true);
                anim = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(10);
                coverCardView.startAnimation(anim);
                isScaled = true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // Registered here and unregistered in onStop, so the pair stays balanced across every
            // start and stop. Not exported (Android 13 and later), so only the app's own service
            // reaches it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(receiver, new IntentFilter("audio"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(receiver, new IntentFilter("audio"));
            }
        }
        // BIND_AUTO_CREATE creates the service if it isn't running. The binder arrives later in
        // mConnection, so audioService may still be null right after this call.
        Intent intent = new Intent(getActivity(), LocalAudioService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
        // mBound is true only between connect and disconnect, so the connection is unbound only
        // while it is live.
        if (mBound && getActivity() != null) {
            getActivity().unbindService(mConnection);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The volume observer goes with the view whose slider it updates.
        if (volumeObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        }
        super.onDestroyView();
    }

    /**
     * Only changes made by the user act. The bars are also moved in code by ticks and the volume
     * observer, and without the fromUser check those moves would seek or set the volume again. A
     * flags value of 0 shows no system volume panel.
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
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked calls made from broadcasts arrive here too. Requiring the button to be
        // pressed lets only real touches send pause or resume to the service.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.player_play_pause:
                    if (isChecked) {
                        // A checked toggle asks to play. When the service is unbound nothing is
                        // sent and the toggle stays in its new state.
                        if (audioService == null) {
                            return;
                        }
                        audioService.resumeMusic();
                    } else if (audioService != null) {
                        audioService.pauseMusic();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The outer frame sections hand their taps to the inner toggle, shuffle and repeat
        // controls with performClick, while previous and next go straight to the service.
        switch (v.getId()) {
            case R.id.section_prev:
                if (audioService != null) {
                    audioService.playPrevious();
                }
                break;
            case R.id.section_play_pause:
                playerPlayPause.performClick();
                break;
            case R.id.section_next:
                if (audioService != null) {
                    audioService.playNext();
                }
                break;
            case R.id.section_shuffle:
                playerShuffle.performClick();
                break;
            case R.id.section_repeat:
                playerRepeat.performClick();
                break;
            case R.id.volume_full:
                // A tag of "true" means the volume is already at maximum, so nothing is done.
                // Otherwise the slider, the stream and both icons are set, but the tags themselves
                // are left unchanged.
                if (!imgVolumeFull.getTag().equals("true")) {
                    sbVolume.setProgress(sbVolume.getMax());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sbVolume.getMax(), 0);
                    imgVolumeZero.setImageDrawable(getResources().getDrawable(helper.isThemeDark() ? R.drawable.ic_volume_0_false_dark : R.drawable.ic_volume_0_false_light));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_100_true));
                }
                break;
            case R.id.volume_zero:
                // Same as the full case, but it mutes to 0 unless the zero icon is already marked
                // "true".
                if (!imgVolumeZero.getTag().equals("true")) {
                    sbVolume.setProgress(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    imgVolumeZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_0_true));
                    imgVolumeFull.setImageDrawable(getResources().getDrawable(helper.isThemeDark() ? R.drawable.ic_volume_100_false_dark : R.drawable.ic_volume_100_false_light));
                }
                break;
            case R.id.section_stopwatch:
                if (getActivity() != null) {
                    helper.showTimerBottomDialog(getActivity(), getActivity().getSupportFragmentManager());
                }
                break;
            case R.id.section_player_action:
                // Opens the action dialog for the current track within the holder's playlist; it
                // is skipped while no track is known.
                if (getActivity() != null && localAudio != null) {
                    helper.showLocalAudioBottomActionDialog(
                            getActivity(),
                            getActivity().getSupportFragmentManager(),
                            playlistHolder.getPlaylist(),
                            localAudio,
                            null,
                            -1,
                            true,
                            false);
                }
                break;
            default:
                break;
        }
    }

}
