/*
 * Shows a bottom sheet of actions for one device track, read from the arguments under
 * "local_audio", while the caller's adapter, position and track list are held in final fields for
 * the play and delete actions. onCreateView binds the views, fills title, artist, duration and
 * art, starts two AsyncTasks that compute file size and bitrate off the main thread, and wires
 * eight action rows to onClick. Play and navigation actions post Data events on the default
 * EventBus, addressed to MainActivity or PlayerActivity according to fromMainActivity. Playlist,
 * tag and delete actions hand off to other dialogs. The lyrics action keeps the sheet open, swaps
 * the action list for a progress bar and then the text, and finally requests a native ad.
 */
package com.valnerix.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.adapter.LocalAudioAdapter;
import com.valnerix.android.dialogpopup.AddLocalPlaylistDialog;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.LyricsListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.util.Util;
import com.valnerix.android.view.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalAudioActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private final String TAG = LocalAudioActionDialog.class.getSimpleName();
    private TextView audioTitle, audioArtist, audioDuration, txtLyrics, bitrate, size;
    private LinearLayout playNow, addToPlaylist, removeFromPlaylist, goToArtist, goToAlbum, deleteFromDevice, findLyrics, editTags, contentActions;
    private ImageView audioCover;
    private final LocalAudioAdapter adapter;
    private final int position;
    private final List<LocalAudio> localAudioList;
    private Helper helper;
    private final boolean fromMainActivity;
    private final boolean fromPlayer;
    private ProgressBar loadingView;
    private Long playlistId;
    private SharedPreferences pref;
    private View v;
    private TemplateView template;
    private SizeProcess sizeProcess;
    private QualityProcess qualityProcess;

    private LocalAudio localAudio;

    /**
     * The system recreates the sheet through this constructor. The track still comes from the
     * arguments; list, position and adapter are not restored, so "play now" is then ignored and
     * a delete has no row to drop.
     */
    public LocalAudioActionDialog() {
        // Because fromMainActivity is false here, events from a recreated sheet are addressed to
        // PlayerActivity. Because fromPlayer is false, the play-now row stays visible.
        this(null, -1, null, false, false);
    }

    /**
     * localAudioList becomes the play queue for "play now", adapter and position go to the delete
     * dialog, fromPlayer hides "play now", and fromMainActivity picks the event target.
     */
    public LocalAudioActionDialog(LocalAudioAdapter adapter, int position, List<LocalAudio> localAudioList, boolean fromPlayer, boolean fromMainActivity) {
        this.adapter = adapter;
        this.position = position;
        this.localAudioList = localAudioList;
        this.fromPlayer = fromPlayer;
        this.fromMainActivity = fromMainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog frame; theme 0 keeps the default theme for that style.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is already built when onCreateView runs, so its window animation, translucent
        // background and outside-tap cancel are configured here.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);
        helper = Helper.getInstance(getActivity());
        v = View.inflate(getActivity(), (helper.isThemeDark()) ? R.layout.lay_local_audio_bottom_action_dark : R.layout.lay_local_audio_bottom_action_light, null);
        initializeComponents(v);
        setDialogStateExpanded(getDialog());
        // setData must come before caculate, because both background tasks take the localAudio it
        // reads from the arguments.
        setData();
        caculate();
        // removeFromPlaylist and playNow are wired even when setData hides them; a hidden row
        // cannot be tapped.
        setOnClickListeners(addToPlaylist, removeFromPlaylist, goToArtist, findLyrics, goToAlbum, deleteFromDevice, playNow, editTags);
        return v;
    }

    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }


    private void setData() {
        if (getArguments() != null && getActivity() != null) {
            // If arguments or the track are missing, localAudio stays null and the views keep
            // their layout defaults.
            localAudio = getArguments().getParcelable("local_audio");

            if (localAudio != null) {
                long audioId = localAudio.getId();
                int audioDur = localAudio.getDuration();
                // Duration is formatted by Helper from the track's int duration before it is
                // shown.
                String duration = helper.makeShortTimeString(audioDur);
                audioDuration.setText(duration);

                audioTitle.setText(localAudio.getTitle());
                audioArtist.setText(localAudio.getArtist());

                // -1000 means the audio is not opened from a playlist
                playlistId = localAudio.getPlaylistId();
                if (playlistId != -1000L) removeFromPlaylist.setVisibility(View.VISIBLE);
                else removeFromPlaylist.setVisibility(View.GONE);

                // The art bitmap is produced synchronously by Util on the main thread and then
                // handed to Glide, with the theme's default audio drawable as placeholder.
                Bitmap audioArt = Util.getSongArtBitmap(getActivity(), audioId);

                Glide.with(getActivity())
                        .load(audioArt)
                        .centerInside()
                        .skipMemoryCache(false)
                        .placeholder((helper.isThemeDark()) ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                        .into(audioCover);

                // When opened from the player, the play-now row is hidden.
                if (fromPlayer) {
                    playNow.setVisibility(View.GONE);
                }
            }
        }
    }

    private void caculate() {
        // Each task is started in its own try, so a failure starting one does not skip the other.
        // With execute, both run one after the other on AsyncTask's default serial executor.
        try {
            sizeProcess = new SizeProcess();
            sizeProcess.execute(localAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            qualityProcess = new QualityProcess();
            qualityProcess.execute(localAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOnClickListeners(View ...views) {
        for (View view : views) view.setOnClickListener(this);
    }

    private void initializeComponents(View v) {
        // pref comes from the app's default SharedPreferences; this happens before the views are
        // bound.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        bitrate = v.findViewById(R.id.bitrate);
        size = v.findViewById(R.id.size);
        playNow = v.findViewById(R.id.play_now);
        audioCover = v.findViewById(R.id.audio_cover);
        audioTitle = v.findViewById(R.id.audio_title);
        audioArtist = v.findViewById(R.id.audio_artist);
        audioDuration = v.findViewById(R.id.audio_duration);
        addToPlaylist = v.findViewById(R.id.add_to_playlist);
        removeFromPlaylist = v.findViewById(R.id.remove_from_playlist);
        findLyrics = v.findViewById(R.id.find_lyrics);
        goToArtist = v.findViewById(R.id.go_to_artist);
        goToAlbum = v.findViewById(R.id.go_to_album);
        editTags = v.findViewById(R.id.edit_tags);
        deleteFromDevice = v.findViewById(R.id.delete_from_device);
        contentActions = v.findViewById(R.id.content_actions);
        txtLyrics = v.findViewById(R.id.txt_view);
        loadingView = v.findViewById(R.id.progress_bar);
        template = v.findViewById(R.id.template_ads);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_now:
                // The one-element array names the subscriber screen. Play now sends the caller's
                // whole list as the queue, with this track as the item to start from.
                String[] sourceName = new String[1];
                if (fromMainActivity) sourceName[0] = MainActivity.class.getSimpleName();
                else sourceName[0] = PlayerActivity.class.getSimpleName();
                EventBus.getDefault().post(new Data(sourceName, "start_local_audio", localAudioList, localAudio));
                getDialog().dismiss();
                break;
            case R.id.go_to_artist:
                String[] artistSourceName = new String[1];
                if (fromMainActivity) artistSourceName[0] = MainActivity.class.getSimpleName();
                else artistSourceName[0] = PlayerActivity.class.getSimpleName();
                EventBus.getDefault().post(new Data(artistSourceName, "showLocalArtistFragment", localAudio));
                getDialog().dismiss();
                break;
            case R.id.go_to_album:
                String[] albumSourceName = new String[1];
                if (fromMainActivity) albumSourceName[0] = MainActivity.class.getSimpleName();
                else albumSourceName[0] = PlayerActivity.class.getSimpleName();
                EventBus.getDefault().post(new Data(albumSourceName, "showLocalAlbumFragment", localAudio));
                getDialog().dismiss();
                break;
            case R.id.add_to_playlist:
                // A single track is passed to the playlist dialog here, unlike the id arrays used
                // by the album and artist sheets.
                if (getActivity() != null) AddLocalPlaylistDialog.newInstance(localAudio).show(getActivity().getSupportFragmentManager(), "ADD_PLAYLIST");
                getDialog().dismiss();
                break;
            case R.id.remove_from_playlist:
                // Uses the playlistId stored by setData; this row is only visible when that id is
                // not -1000.
                if (getActivity() != null) Util.showRemoveFromLocalPlaylistDialog(getActivity(), localAudio.getId(), playlistId);
                getDialog().dismiss();
                break;
            case R.id.find_lyrics:
                // Without a network only a toast is shown and the sheet stays open. With one, the
                // actions are hidden and the spinner is shown until the listener reports back.
                // Success shows the lyrics, error shows the not-found message, and both then
                // request an ad.
                if (helper.isNetworkReady()) {
                    contentActions.setVisibility(View.GONE);
                    txtLyrics.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    ApiUtil.getInstance(getActivity()).getAudioLyrics(localAudio.getArtist(), localAudio.getTitle(), new LyricsListener() {
                        @Override
                        public void onSuccess(String lyrics) {
                            loadingView.setVisibility(View.GONE);
                            txtLyrics.setText(lyrics);
                            txtLyrics.setVisibility(View.VISIBLE);
                            loadNativeAds();
                        }

                        @Override
                        public void onError() {
                            loadingView.setVisibility(View.GONE);
                            txtLyrics.setText(R.string.msj_not_found);
                            txtLyrics.setVisibility(View.VISIBLE);
                            loadNativeAds();
                        }
                    });
                } else Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.edit_tags:
                // Tag editing is handed to Util with the current track, and the sheet closes right
                // away.
                Util.getInstance(getActivity()).updateID3Tag(getActivity(), localAudio);
                getDialog().dismiss();
                break;
            case R.id.delete_from_device:
                if (getActivity() != null) {
                    // A one-element id array, the title, and the adapter and position from the
                    // constructor are passed to Util's delete dialog.
                    long[] ids = new long[]{ localAudio.getId() };
                    Util.getInstance(getActivity()).deleteLocalAudioDialog(getActivity(), adapter, localAudio.getTitle(), ids, position);
                }
                getDialog().dismiss();
                break;
        }
    }

    /**
     * doInBackground runs off the main thread and passes the file path and the duration, as a
     * string, to Helper to get the bitrate. onPostExecute runs on the main thread and appends the
     * unit, so a result of 320 shows as 320kbps.
     */
    private class QualityProcess extends AsyncTask<LocalAudio, Void, String> {

        @Override
        protected String doInBackground(LocalAudio... params) {
            LocalAudio audio = params[0];
            String time = String.valueOf(audio.getDuration());
            String path = Util.getInstance(getActivity()).getLocalAudioFullPath(audio);

            return helper.getQualityUri(path, time);
        }

        @Override
        protected void onPostExecute(String result) {
            bitrate.setText(result + "kbps");
        }
    }

    /**
     * Resolves the track's full path through Util off the main thread, asks Helper for the size
     * text of that file, and shows the returned string unchanged in the size view.
     */
    private class SizeProcess extends AsyncTask<LocalAudio, Void, String> {
        @Override
        protected String doInBackground(LocalAudio... params) {
            LocalAudio audio = params[0];
            String path = Util.getInstance(getActivity()).getLocalAudioFullPath(audio);
            return helper.getSizeUri(path);
        }

        @Override
        protected void onPostExecute(String result) {
            size.setText(result);
        }
    }

    private void loadNativeAds() {
        // Returns early when detached, since the ad unit id is read from the activity's resources.
        if (getActivity() == null) return;

        AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getActivity().getResources().getString(R.string.native_ad_unit_id));
        // The template stays in its layout visibility until an ad arrives; it is then filled and
        // made visible.
        builder.forUnifiedNativeAd(unifiedNativeAd -> {
            template.setNativeAd(unifiedNativeAd);
            template.setVisibility(View.VISIBLE);
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
