/*
 * Shows a bottom sheet of actions for one VKAudio, which it reads from the fragment arguments
 * under "vk_audio". It fills in the title, artist, duration and cover, and hides actions that do
 * not fit the track's section or its caller. onCreateView binds the views and fills them through
 * setData. caculate then starts two background tasks that work out file size and bitrate when the
 * track lacks them, writing the results back into the same VKAudio. Each tap goes through onClick,
 * which calls ApiUtil, queues rows through a Room DAO, deletes cached files, shows lyrics in
 * place, or posts EventBus Data events addressed by class simple name.
 */
package com.valnerix.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.activity.PlayerActivity;
import com.valnerix.android.adapter.VKAudioAdapter;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.fragment.VKChartTopFragment;
import com.valnerix.android.fragment.VKFriendSongsFragment;
import com.valnerix.android.fragment.VKFriendsFragment;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.fragment.VKPlaylistSongsFragment;
import com.valnerix.android.fragment.VKPlaylistsFragment;
import com.valnerix.android.fragment.VKPopularFragment;
import com.valnerix.android.fragment.VKSearchFragment;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.LyricsListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * One instance listens to all eight action views, and onClick tells them apart by view id.
 */
public class VKAudioActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private final String TAG = VKAudioActionDialog.class.getSimpleName();
    private final VKAudioAdapter adapter;
    private final int position;
    /**
     * Passed unchanged with the start_vk_audio event; it is null when the sheet comes from the
     * no-argument constructor.
     */
    private final List<VKAudio> vkAudioList;
    /**
     * When true, Play now is hidden.
     */
    private final boolean fromPlayer;
    /**
     * Chooses which activity the navigation events are addressed to: MainActivity when true,
     * PlayerActivity otherwise.
     */
    private final boolean fromMainActivity;
    private View view;
    private TextView audioTitle;
    private TextView audioArtist;
    private TextView audioDuration;
    private ImageView audioCover;
    private LinearLayout contentActions;
    private LinearLayout playNow;
    private LinearLayout download;
    private LinearLayout cache;
    private TextView txtCache;
    private LinearLayout findLyrics;
    private LinearLayout findArtist;
    private LinearLayout findSimilar;
    private LinearLayout addToMyMusic;
    private LinearLayout removeFromMyMusic;
    private TemplateView template;
    private TextView txtLyrics;
    private ProgressBar loadingView;
    private ImageView playNowIcon;
    private TextView playNowText;
    private TextView bitrate, size;
    private Helper helper;
    private SQLite sqlite;
    private SharedPreferences pref;
    /**
     * Assigned only in setData from the arguments; both background tasks write their results into
     * it, so showing the same object again skips the tasks.
     */
    private VKAudio vkAudio;
    private SizeProcess sizeProcess;
    private QualityProcess qualityProcess;

    /**
     * Used when the system makes the sheet again, e.g. after a rotation: the track comes back
     * from the arguments, the list, adapter and caller are not kept.
     */
    public VKAudioActionDialog() {
        // With fromMainActivity set to true, a recreated sheet addresses its events to
        // MainActivity, and Play now sends a null list.
        this(null, -1, null, false, true);
    }

    public VKAudioActionDialog(VKAudioAdapter adapter, int position, List<VKAudio> vkAudioList,
                               boolean fromPlayer, boolean fromMainActivity) {
        this.adapter = adapter;
        this.position = position;
        this.vkAudioList = vkAudioList;
        this.fromPlayer = fromPlayer;
        this.fromMainActivity = fromMainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 drops the default dialog frame, so the inflated layout and
        // the window background set in onCreateView are what show.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dialog already exists when onCreateView runs, so its animation, translucent backdrop
        // and tap-outside cancel can be set here before it is shown.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);
        // helper must be set before setData, which uses it to format the duration and to pick the
        // placeholder.
        helper = Helper.getInstance(getActivity());
        view = View.inflate(getActivity(), helper.isThemeDark() ?
                R.layout.lay_vk_audio_bottom_action_dark : R.layout.lay_vk_audio_bottom_action_light, null);
        // Must run first, because it sets sqlite and every view field that setData, caculate and
        // the listeners use.
        initializeComponents(view);
        // Only registers a show listener; the expansion happens later, when the dialog appears.
        setDialogStateExpanded(getDialog());
        setData();
        // Runs after setData because it reads vkAudio; if vkAudio is null, each try block catches
        // the dereference and size and bitrate keep their inflated text.
        caculate();
        // Only these eight views get the click listener; the cover, title and info texts do not
        // react to taps.
        setOnClickListeners(findArtist, findSimilar, findLyrics, cache, addToMyMusic,
                removeFromMyMusic, playNow, download);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setDialogStateExpanded(Dialog dialog) {
        // On show, finds Material's sheet container by the design_bottom_sheet id and expands it,
        // so the whole action list is visible rather than the peek height; if no container is
        // found, nothing changes.
        dialog.setOnShowListener(di -> {
            BottomSheetDialog d = (BottomSheetDialog) di;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null)
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }

    private void setData() {
        // With no arguments or no attached activity, nothing is filled and vkAudio stays null.
        if (getArguments() == null || getActivity() == null)
            return;
        vkAudio = getArguments().getParcelable("vk_audio");
        if (vkAudio != null) {
            // The duration is a string of seconds parsed with Long.parseLong, so it must be a
            // whole decimal number; it is scaled by Constant.one_second before makeShortTimeString
            // formats it.
            String duration = helper.makeShortTimeString(Long.parseLong(vkAudio.getDuration()) * Constant.one_second);
            audioDuration.setText(duration);
            audioTitle.setText(vkAudio.getTitle());
            audioArtist.setText(vkAudio.getArtist());
            // Hide the actions that don't apply to the audio's section
            if (vkAudio.getSection() == Constant.SECTION_MY_MUSIC)
                addToMyMusic.setVisibility(View.GONE);
            else if (vkAudio.getSection() == Constant.SECTION_CHART_SONGS || vkAudio.getSection() == Constant.SECTION_NEW_SONGS) {
                // For example, a SECTION_CHART_SONGS track keeps Add but loses Cache and Remove, a
                // SECTION_MY_MUSIC track keeps Cache and Remove but loses Add, and any other
                // section keeps Add and Cache.
                cache.setVisibility(View.GONE);
                removeFromMyMusic.setVisibility(View.GONE);
            } else
                removeFromMyMusic.setVisibility(View.GONE);
            // centerInside fits the cover without cropping, and skipMemoryCache(false) keeps
            // Glide's memory cache in use.
            Glide.with(getActivity())
                    .load(vkAudio.getCover())
                    .centerInside()
                    .skipMemoryCache(false)
                    .placeholder(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light)
                    .into(audioCover);


            if (fromPlayer)
                playNow.setVisibility(View.GONE);

            // If the track already has a row in the SQLite cache store, both the label and the tag
            // switch to the clear-cache string; onClick compares the tag, not the text, to pick
            // caching or clearing, and otherwise the tag keeps its inflated value.
            if (sqlite.checkItemExists(vkAudio)) {
                txtCache.setText(getResources().getString(R.string.txt_clear_cache));
                txtCache.setTag(getResources().getString(R.string.txt_clear_cache));
            }
        }
    }

    /**
     * Fetches size and bitrate only when the VKAudio does not already carry them. Each step has
     * its own try, so a failure in one still lets the other run. THREAD_POOL_EXECUTOR lets the two
     * tasks run in parallel instead of queuing on AsyncTask's serial default.
     */
    private void caculate() {
        try {
            if (vkAudio.getSize() == null) {
                sizeProcess = new SizeProcess();
                sizeProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vkAudio);
            } else
                size.setText(vkAudio.getSize());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (vkAudio.getBitrate() == null) {
                qualityProcess = new QualityProcess();
                qualityProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vkAudio);
            } else
                bitrate.setText(vkAudio.getBitrate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOnClickListeners(View...views) {
        for (View v : views)
            v.setOnClickListener(this);
    }

    /**
     * sqlite and pref are taken here because setData and onClick both rely on them; contentActions
     * is the container hidden while lyrics are shown.
     */
    private void initializeComponents(View view) {
        sqlite = SQLite.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        bitrate = view.findViewById(R.id.bitrate);
        size = view.findViewById(R.id.size);
        playNow = view.findViewById(R.id.play_now);
        playNowIcon = view.findViewById(R.id.play_now_icon);
        playNowText = view.findViewById(R.id.play_now_text);
        download = view.findViewById(R.id.download);
        cache = view.findViewById(R.id.cache);
        txtCache = view.findViewById(R.id.txt_cache);
        audioCover = view.findViewById(R.id.audio_cover);
        audioTitle = view.findViewById(R.id.audio_title);
        audioArtist = view.findViewById(R.id.audio_artist);
        audioDuration = view.findViewById(R.id.audio_duration);
        findLyrics = view.findViewById(R.id.find_lyrics);
        findArtist = view.findViewById(R.id.find_artist);
        findSimilar = view.findViewById(R.id.find_similar);
        addToMyMusic = view.findViewById(R.id.add_to_my_music);
        removeFromMyMusic = view.findViewById(R.id.remove_from_my_music);
        contentActions = view.findViewById(R.id.content_actions);
        txtLyrics = view.findViewById(R.id.txt_view);
        loadingView = view.findViewById(R.id.progress_bar);
        template = view.findViewById(R.id.template_ads);
    }

    @Override
    public void onClick(View v) {
        // Every branch except play_now first checks helper.isNetworkReady() and shows a
        // no-connection toast when it fails.
        switch (v.getId()) {
            case R.id.add_to_my_music:
                if (helper.isNetworkReady()) {
                    // The token and user id come from default shared preferences, and the literal
                    // "default" is sent when either is absent; the sheet closes once the call
                    // returns.
                    ApiUtil.getInstance(getActivity()).addVKAudioToMyMusic(pref.getString("access_token", "default"),
                            pref.getString("user_id", "default"), vkAudio);
                    getDialog().dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.cache:
                // The tag decides the branch: the cache string starts a cache job, and the
                // clear-cache string set in setData asks to delete.
                if (txtCache.getTag().equals(getResources().getString(R.string.txt_cache))) {
                    if (!helper.isNetworkReady()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (getActivity() == null)
                        return;
                    // Setting the action before the lookup keys the existing-row check on id,
                    // owner id and action, so one track can hold a cache entry and a download
                    // entry side by side; addDownloadAudio receives this same vkAudio with the
                    // action set.
                    vkAudio.setAction(getResources().getString(R.string.txt_cache));
                    // allowMainThreadQueries lets the lookup below run synchronously inside the
                    // click handler, and fallbackToDestructiveMigration recreates the tables on a
                    // schema version change that has no migration.
                    DBContext db = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_player")
                            .fallbackToDestructiveMigration()
                            .allowMainThreadQueries()
                            .build();
                    // A null id means there is no row yet for this track and action; if one
                    // exists, nothing happens and the sheet stays open.
                    if (db.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null){
                        // The counter and the insert run only inside this callback, and true here
                        // against false in the download branch is what separates the two calls.
                        // For example, with total_caching_count at 4, ++count stores 5.
                        helper.checkPermissionsForStartDownService(getActivity(), true, o -> {
                            int count = pref.getInt("total_caching_count", 0);
                            pref.edit().putInt("total_caching_count", ++count).apply();
                            db.dbActions().addDownloadAudio(vkAudio);
                        });
                        // Dismisses right away without waiting for the callback to run.
                        getDialog().dismiss();
                    }
                } else if (txtCache.getTag().equals(getResources().getString(R.string.txt_clear_cache))) {
                    // The sheet closes first and the confirmation is built on the activity, hence
                    // the null check that follows.
                    getDialog().dismiss();
                    if (getActivity() != null) {
                        new MaterialDialog.Builder(getActivity())
                                .content(getResources().getString(R.string.msj_remove_audio_question))
                                .positiveText(getResources().getString(R.string.txt_delete))
                                .onPositive((dialog, which) -> {
                                    // The file and the lists are touched only when the SQLite row
                                    // was deleted; a false result gives no toast and no event.
                                    if (SQLite.getInstance(getActivity()).deleteCacheItem(vkAudio)) {
                                        // The path joins the external storage root, a fixed hidden
                                        // folder, the track's cache folder and its cache name, as
                                        // root/folder/cacheFolder/cacheName.
                                        File file = new File(Environment.getExternalStorageDirectory().toString() + "/.Frogo Player/" +
                                                vkAudio.getCacheFolder() + "/" +
                                                vkAudio.getCacheName());
                                        helper.deleteFileDir(file);
                                        Toast.makeText(dialog.getContext(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
                                        String[] target = new String[]{VKMyMusicFragment.class.getSimpleName(),
                                                VKSearchFragment.class.getSimpleName(), VKPlaylistsFragment.class.getSimpleName(),
                                                VKPlaylistSongsFragment.class.getSimpleName(), VKPopularFragment.class.getSimpleName(),
                                                VKFriendsFragment.class.getSimpleName(), VKFriendSongsFragment.class.getSimpleName(),
                                                VKChartTopFragment.class.getSimpleName()};
                                        // postSticky keeps this last Data event inside EventBus,
                                        // so a listed fragment that registers later still receives
                                        // updateList; the target array names, by simple class
                                        // name, which fragments should act on it.
                                        EventBus.getDefault().postSticky(new Data(target, "updateList"));
                                    }
                                })
                                .negativeText(getResources().getString(R.string.txt_cancel))
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .cancelable(false)
                                .show();
                    }
                }
                break;
            case R.id.download:
                if (helper.isNetworkReady()) {
                    if (getActivity() == null)
                        return;
                    // Same flow as caching, but keyed by the download action and counted into
                    // total_downloading_count.
                    vkAudio.setAction(getResources().getString(R.string.txt_download));
                    DBContext db = Room.databaseBuilder(getActivity(), DBContext.class, "frogo_player")
                            .fallbackToDestructiveMigration()
                            .allowMainThreadQueries()
                            .build();
                    if (db.dbActions().getId(vkAudio.getId(), vkAudio.getOwnerId(), vkAudio.getAction()) == null) {
                        helper.checkPermissionsForStartDownService(getActivity(), false, o -> {
                            int count = pref.getInt("total_downloading_count", 0);
                            pref.edit().putInt("total_downloading_count", ++count).apply();
                            db.dbActions().addDownloadAudio(vkAudio);
                        });
                        getDialog().dismiss();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.find_artist:
                if (helper.isNetworkReady()) {
                    String[] target;
                    if (fromMainActivity)
                        target = new String[]{MainActivity.class.getSimpleName()};
                    else
                        target = new String[]{PlayerActivity.class.getSimpleName()};
                    // A plain post reaches only subscribers registered at this moment; the artist
                    // name is the only element of the JSONArray payload.
                    EventBus.getDefault().post(new Data(target, "showVKFindArtistFragment",
                            new JSONArray().put(vkAudio.getArtist())));
                    getDialog().dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.find_lyrics:
                if (helper.isNetworkReady()) {
                    // The sheet stays open: the action list gives way to the loader, then to the
                    // lyrics or a not-found message.
                    contentActions.setVisibility(View.GONE);
                    txtLyrics.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    // Both outcomes hide the loader, show txtLyrics and call loadNativeAds, so an
                    // ad is requested whether or not lyrics were found.
                    ApiUtil.getInstance(getActivity()).getAudioLyrics(vkAudio.getArtist(), vkAudio.getTitle(),
                            new LyricsListener() {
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
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
                break;
            case R.id.find_similar:
                if (helper.isNetworkReady()) {
                    String[] target;
                    if (fromMainActivity)
                        target = new String[]{MainActivity.class.getSimpleName()};
                    else
                        target = new String[]{PlayerActivity.class.getSimpleName()};
                    EventBus.getDefault().post(new Data(target, "showVKFindSimilarFragment",
                            new JSONArray().put(vkAudio.getOwnerId() + "_" + vkAudio.getId())));
                    getDialog().dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                break;
            case R.id.play_now:
                String[] target;
                if (fromMainActivity)
                    target = new String[]{MainActivity.class.getSimpleName()};
                else
                    target = new String[]{PlayerActivity.class.getSimpleName()};
                // Sends the whole list together with the chosen track; this branch has no network
                // check.
                EventBus.getDefault().post(new Data(target, "start_vk_audio", vkAudioList, vkAudio));
                getDialog().dismiss();
                break;
            case R.id.remove_from_my_music:
                if (helper.isNetworkReady()) {
                    // Only the user id and the track are passed here, while adding also sends
                    // access_token.
                    ApiUtil.getInstance(getActivity()).removeVKAudioFromMyMusic(
                            pref.getString("user_id", "default"),
                            vkAudio);
                    getDialog().dismiss();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void loadNativeAds() {
        if (getActivity() == null)
            return;
        // The ad unit id comes from string resources. The template becomes visible only when an ad
        // loads; no failure listener is set, so on failure it keeps its current visibility.
        AdLoader adLoader = new AdLoader.Builder(getActivity(), getActivity().getResources().getString(R.string.native_ad_unit_id))
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    template.setNativeAd(unifiedNativeAd);
                    template.setVisibility(View.VISIBLE);
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Works out the file size off the main thread, measuring a cached local copy through its URI
     * or else asking about the remote URL.
     */
    private class SizeProcess extends AsyncTask<VKAudio, Void, String> {

        @Override
        protected String doInBackground(VKAudio... params) {
            VKAudio vkAudio = params[0];
            // isAudioCached gives a URI string or null, and a non-null value means the local copy
            // is measured instead of the URL.
            String cacheUri = helper.isAudioCached(vkAudio);
            if (cacheUri != null)
                return helper.getSizeUri(cacheUri);
            else
                return helper.getSize(vkAudio.getUrl());
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the TextView can be set here; storing into
            // the outer vkAudio lets caculate skip this task the next time the same object is
            // shown.
            vkAudio.setSize(result);
            size.setText(vkAudio.getSize());
        }
    }

    /**
     * Works out the bitrate off the main thread, using the cached copy when isAudioCached finds
     * one and the remote URL otherwise.
     */
    private class QualityProcess extends AsyncTask<VKAudio, Void, String> {

        @Override
        protected String doInBackground(VKAudio... params) {
            VKAudio vkAudio = params[0];
            // The duration string goes to whichever helper is called, together with that source.
            String duration = vkAudio.getDuration();
            String cacheUri = helper.isAudioCached(vkAudio);
            if (cacheUri != null)
                return helper.getQualityUri(cacheUri, duration);
            else
                return helper.getQuality(vkAudio.getUrl(), duration);
        }

        @Override
        protected void onPostExecute(String result) {
            // The helper's text is stored with "kbps" appended, so "320" is saved and shown as
            // "320kbps".
            vkAudio.setBitrate(result + "kbps");
            bitrate.setText(vkAudio.getBitrate());
        }
    }
}
