/*
 * Backs a RecyclerView of audio tracks with one header row at position 0, audio rows, and
 * native-ad rows at every positive multiple of Constant.ITEM_PER_ADS. getItemViewType picks the
 * row kind, and onBindViewHolder sends each row to its own bind method. Audio rows map back to
 * list indexes by subtracting the header and the ads before them; the fast-scroll letter and
 * removal use the same sum. Taps are forwarded to a VKAudioListener along with this adapter and
 * the whole list. The adapter observes the shared VKPlaylistHolder, which also supplies the ads
 * and the now-playing track, and it rebinds every row when that holder reports a change.
 */
package com.valnerix.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.fragment.VKChartTopFragment;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.VKPlaylistHolder;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.ChartTopListener;
import com.valnerix.android.listener.VKAudioListener;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.view.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class VKAudioAdapter extends RecyclerView.Adapter<VKAudioAdapter.ViewHolder> implements Observer, BubbleTextGetterListener {

    private final String TAG = VKAudioAdapter.class.getSimpleName();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; each one picks a layout in the dark or light theme.
     */
    private final static int FIRST_ITEM = 1;
    private final static int AUDIO_ITEM = 2;
    private final static int NATIVE_ADS_ITEM = 3;
    /**
     * Captured once at construction; ad rows read their ads from it, and this adapter is
     * registered on it as an observer.
     */
    private final VKPlaylistHolder playlistHolder;
    /**
     * Header options read only in bindFirstItem: a false isChild hides the top padding, and a true
     * isHolder hides the chart/top section.
     */
    private final boolean isChild;
    private final boolean isHolder;
    private List<VKAudio> vkAudioList;
    /**
     * Set by a tap on an audio row; the first ad row bound after that only clears it and keeps the
     * ad it already shows, instead of drawing a new random one.
     */
    private boolean isClickedAudio;
    private final Context context;
    private final VKAudioListener vkAudioListener;
    private int adsCount;
    /**
     * Class name of the host fragment; bindFirstItem compares it with VKMyMusicFragment and
     * VKChartTopFragment to choose the header sections, and a null tag throws there.
     */
    private final String tag;
    private final Helper helper;
    private ChartTopListener chartTopListener;
    /**
     * A value of 0 shows the chart button in the header and any other value shows the top button;
     * it is read each time the header is bound.
     */
    private int chartTopType;

    public VKAudioAdapter(Context context, List<VKAudio> vkAudioList, VKAudioListener vkAudioListener, String tag, boolean isChild, boolean isHolder) {
        this.context = context;
        this.vkAudioList = vkAudioList;
        this.vkAudioListener = vkAudioListener;
        this.tag = tag;
        this.isChild = isChild;
        this.isHolder = isHolder;
        this.helper = Helper.getInstance(context);
        // An ad row closes each full block of 22 items that more items follow: 45 items give 2 ad
        // rows, 22 give none. Must be recomputed whenever the list changes, or getItemCount will
        // disagree with the list.
        this.adsCount = (vkAudioList.size() - 1) / 22;

        // Creates an empty shared playlist holder if none exists yet, so the registration below
        // and the ad lookups in bindNativeAdsItem have an object to use.
        if (VKPlaylistHolder.getInstance() == null) {
            VKPlaylistHolder.newInstance(new ArrayList<>());
        }

        playlistHolder = VKPlaylistHolder.getInstance();
        // From here on, each change the holder reports reaches update, which rebinds all rows.
        playlistHolder.addObserver(this);
    }

    @NonNull
    @Override
    public VKAudioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One holder class serves all three layouts and only the inflated view differs; the theme
        // is read at creation, so a theme change only affects holders created after it.
        if (viewType == FIRST_ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.lay_shuffle_all_dark : R.layout.lay_shuffle_all_light, parent, false);
            return new ViewHolder(view);
        } else if (viewType == NATIVE_ADS_ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.lay_ads_native_dark : R.layout.lay_ads_native_light, parent, false);
            return new ViewHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.lay_audio_dark : R.layout.lay_audio_light, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The type comes from the holder, which was created for the type getItemViewType returned
        // for this position.
        switch (holder.getItemViewType()) {
            case NATIVE_ADS_ITEM:
                bindNativeAdsItem(holder);
                break;
            case FIRST_ITEM:
                bindFirstItem(holder, position);
                break;
            case AUDIO_ITEM:
            default:
                bindAudioItem(holder, position);
        }
    }

    private void bindAudioItem(@NonNull final ViewHolder holder, int position) {
        // Skip the header row and the ad rows placed before this position
        int ads = position / Constant.ITEM_PER_ADS;
        holder.currentAudio = vkAudioList.get(position - 1 - ads);

        // The cached icon appears only for a track that is outside the chart-songs section and
        // that SQLite reports as stored.
        if (holder.currentAudio.getSection() == Constant.SECTION_CHART_SONGS || !SQLite.getInstance(context).checkItemExists(holder.currentAudio))
            holder.audioCache.setVisibility(View.GONE);
        else holder.audioCache.setVisibility(View.VISIBLE);

        // bindPlayButton reads title, artist and line from the item itself, so it does not depend
        // on the text views set below.
        bindPlayButton(holder);

        // Blocked tracks are dimmed, and both click handlers below show a no-access toast for them
        // instead of calling the listener.
        if (holder.currentAudio.isBlock()) {
            holder.audio.setAlpha(0.5f);
        } else {
            holder.audio.setAlpha(1f);
        }

        holder.audioTitle.setText(holder.currentAudio.getTitle());
        holder.audioArtist.setText(holder.currentAudio.getArtist());
        // The duration string is parsed as a whole number of seconds and scaled by
        // Constant.one_second before formatting; a non-numeric value throws NumberFormatException.
        String currentTime = helper.makeShortTimeString(Long.parseLong(holder.currentAudio.getDuration()) * Constant.one_second);
        holder.audioDuration.setText(currentTime);

        Glide.with(context).load(holder.currentAudio.getCover()).centerInside().skipMemoryCache(false).into(holder.audioCover);

        // The handler reads holder.currentAudio at tap time, so a recycled holder acts on the
        // track it was last bound to.
        holder.audio.setOnClickListener(v -> {
            if (!holder.currentAudio.isBlock()) {
                if (vkAudioListener != null)
                    vkAudioListener.onVKAudioItemClickListener(this, vkAudioList, holder.currentAudio);
                // After the listener runs, the ad count is recomputed from the list's current
                // size, and the flag makes the next ad bind keep its ad.
                adsCount = (vkAudioList.size() - 1) / 22;
                isClickedAudio = true;
            } else
                Toast.makeText(context, R.string.msj_vk_audio_no_access, Toast.LENGTH_SHORT).show();
        });

        holder.icDrag.setVisibility(View.GONE);

        // The action passes getAdapterPosition, the row position that counts the header and the
        // ads, which is the form removeItemPosition expects.
        holder.audioAction.setOnClickListener(v -> {
            if (holder.currentAudio.isBlock())
                Toast.makeText(context, R.string.msj_vk_audio_no_access, Toast.LENGTH_SHORT).show();
            else if (vkAudioListener != null)
                vkAudioListener.onVKAudioActionClickListener(this, vkAudioList, holder.currentAudio, holder.getAdapterPosition());
        });
    }

    private void bindNativeAdsItem(@NonNull ViewHolder holder) {
        // The flag covers a single ad bind: it is cleared here, and the holder keeps whatever ad
        // it last showed.
        if (isClickedAudio) {
            isClickedAudio = false;
        } else {
            // With no loaded ads the row is hidden, but it keeps its slot in getItemCount.
            if (playlistHolder.getAdsList().size() == 0)
                holder.template.setVisibility(View.GONE);
            else {
                // Each bind draws a random ad from the holder's list, so scrolling back may show a
                // different ad; entries are cast to UnifiedNativeAd, so an entry of any other type
                // throws ClassCastException.
                holder.template.setNativeAd((UnifiedNativeAd) playlistHolder.getAdsList().get(new Random().nextInt(playlistHolder.getAdsList().size())));
                holder.template.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindFirstItem(@NonNull final ViewHolder holder, int position) {
        // These steps only hide views; isChild and isHolder are final, so rebinding the header
        // gives the same result.
        if (!isChild)
            holder.paddingTop.setVisibility(View.GONE);

        if (isHolder)
            holder.sectionTop.setVisibility(View.GONE);

        // After the listener, shuffle recomputes the ad count and rebinds every row, so play marks
        // are redrawn from the holder's new state.
        holder.shuffleAll.setOnClickListener(v -> {
            if (vkAudioListener != null)
                vkAudioListener.onVKShuffleAllClickListener(vkAudioList);
            adsCount = (vkAudioList.size() - 1) / 22;
            notifyDataSetChanged();
        });

        holder.cacheAll.setOnClickListener(v -> {
            if (vkAudioListener != null)
                vkAudioListener.onVKCacheAllClickListener(vkAudioList);
        });

        holder.downloadAll.setOnClickListener(v -> {
            if (vkAudioListener != null)
                vkAudioListener.onVKDownloadAllClickListener(vkAudioList);
        });

        // Chart and top work as a two-way picker. Tapping chart while top is also visible keeps
        // chart alone and reports 0 through chartTopListener. Tapping chart while it is shown
        // alone reveals both buttons, resets both icons and reports nothing.
        holder.chart.setOnClickListener(v -> {
            if (holder.top.isShown()) {
                holder.top.setVisibility(View.GONE);
                if (Helper.getInstance(context).isThemeDark())
                    holder.icChart.setImageResource(R.drawable.ic_down_dark);
                else
                    holder.icChart.setImageResource(R.drawable.ic_down_light);
                if (chartTopListener != null)
                    chartTopListener.onChange(0);
            } else {
                holder.top.setVisibility(View.VISIBLE);
                holder.icChart.setImageResource(R.drawable.ic_chart);
                holder.icTop.setImageResource(R.drawable.ic_new);
            }
        });

        // Mirrors the chart handler: choosing top hides chart and reports 1.
        holder.top.setOnClickListener(v -> {
            if (holder.chart.isShown()) {
                holder.chart.setVisibility(View.GONE);
                if (Helper.getInstance(context).isThemeDark())
                    holder.icTop.setImageResource(R.drawable.ic_down_dark);
                else
                    holder.icTop.setImageResource(R.drawable.ic_down_light);
                if (chartTopListener != null)
                    chartTopListener.onChange(1);
            } else {
                holder.chart.setVisibility(View.VISIBLE);
                holder.icChart.setImageResource(R.drawable.ic_chart);
                holder.icTop.setImageResource(R.drawable.ic_new);
            }
        });

        holder.sectionSort.setVisibility(View.GONE);
        // The starting state comes from chartTopType, not from the last tap, so any rebind of the
        // header, such as after notifyDataSetChanged, returns to it unless setChartTopType was
        // called.
        if (chartTopType == 0) {
            holder.chart.setVisibility(View.VISIBLE);
            holder.top.setVisibility(View.GONE);
            if (Helper.getInstance(context).isThemeDark())
                holder.icChart.setImageResource(R.drawable.ic_down_dark);
            else
                holder.icChart.setImageResource(R.drawable.ic_down_light);
        } else {
            holder.chart.setVisibility(View.GONE);
            holder.top.setVisibility(View.VISIBLE);
            if (Helper.getInstance(context).isThemeDark())
                holder.icTop.setImageResource(R.drawable.ic_down_dark);
            else
                holder.icTop.setImageResource(R.drawable.ic_down_light);
        }

        // VKMyMusicFragment shows sectionAll and hides the type card, VKChartTopFragment hides the
        // cache and download sections, and every other tag hides sectionAll.
        if (tag.equals(VKMyMusicFragment.class.getSimpleName())) {
            holder.sectionAll.setVisibility(View.VISIBLE);
            holder.type.setVisibility(View.GONE);
        } else if (tag.equals(VKChartTopFragment.class.getSimpleName())) {
            holder.sectionCache.setVisibility(View.GONE);
            holder.sectionDownload.setVisibility(View.GONE);
        } else {
            holder.sectionAll.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the row whose track matches the playing one by artist, title, line and section, and
     * starts or stops that row's level meter.
     */
    private void bindPlayButton(@NonNull ViewHolder holder) {
        int line = holder.currentAudio.getLine();
        String currentTitle = holder.currentAudio.getTitle();
        String currentArtist = holder.currentAudio.getArtist();

        VKPlaylistHolder vkPlaylistHolder = VKPlaylistHolder.getInstance();

        if (vkPlaylistHolder != null) {
            // The last playing track takes priority, and the current playing item is used only
            // when there is none; with neither, the compared line stays -1.
            VKAudio lastPlaying = vkPlaylistHolder.getLastPlaying();
            String lastTitle = "";
            String lastArtist = "";
            int lastLine = -1;

            if (lastPlaying != null) {
                lastTitle = vkPlaylistHolder.getLastPlaying().getTitle();
                lastArtist = vkPlaylistHolder.getLastPlaying().getArtist();
                lastLine = vkPlaylistHolder.getLastPlaying().getLine();
            } else {
                if (vkPlaylistHolder.getItemPlaying() != null) {
                    lastTitle = vkPlaylistHolder.getItemPlaying().getTitle();
                    lastArtist = vkPlaylistHolder.getItemPlaying().getArtist();
                    lastLine = vkPlaylistHolder.getItemPlaying().getLine();
                }
            }

            int section = holder.currentAudio.getSection();
            // The section compared is the holder's own, so the same track listed under another
            // section is not marked.
            int lastSection = vkPlaylistHolder.getSection();

            if (currentArtist != null && currentArtist.equals(lastArtist) && currentTitle != null && currentTitle.equals(lastTitle) && section == lastSection && line == lastLine) {
                holder.audioShadow.setVisibility(View.VISIBLE);
                holder.audioEqualizer.setVisibility(View.VISIBLE);
                // Selecting the text views lets them scroll long text when marquee is enabled on
                // them.
                holder.audioTitle.setSelected(true);
                holder.audioArtist.setSelected(true);

                // On a match, the shared holder is rebuilt from this adapter's list with
                // newInstance and its playing item is read; when there is one, the current playing
                // line is set to this row's line.
                VKPlaylistHolder newHolder = VKPlaylistHolder.newInstance(vkAudioList);
                final VKAudio vkAudio = newHolder.getItemPlaying();

                if (vkAudio != null)
                    VKPlaylistHolder.getInstance().setCurrentPlaying(holder.currentAudio.getLine());

                // The meter call is posted to this thread's looper, so it runs after this bind
                // returns. It resumes only if the rebuilt holder's playing item has the current
                // playing line, and otherwise it stops.
                Handler handler = new Handler();
                handler.post (() -> {
                    if (vkAudio != null && vkAudio.getLine() == newHolder.getCurrentPlaying()) {
                        holder.audioEqualizer.resume(true);
                    } else {
                        holder.audioEqualizer.stop(true);
                    }
                });
            } else {
                // With no match, the highlight is removed and the meter is stopped, which clears
                // any state a recycled holder kept from its previous track.
                holder.audioShadow.setVisibility(View.GONE);
                holder.audioEqualizer.setVisibility(View.GONE);
                holder.audioEqualizer.stop(true);
                holder.audioTitle.setSelected(false);
                holder.audioArtist.setSelected(false);
            }
        } else {
            holder.audioShadow.setVisibility(View.GONE);
            holder.audioEqualizer.setVisibility(View.GONE);
            holder.audioEqualizer.stop(true);
            holder.audioTitle.setSelected(false);
            holder.audioArtist.setSelected(false);
        }
    }

    private boolean ifPositionForAds(int position) {
        // Position 0 also has remainder 0, so the second test keeps the header from being treated
        // as an ad.
        return (position % Constant.ITEM_PER_ADS == 0) && (position > 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Ads are tested first; the header branch is reached for position 0 because the ad test
        // rejects it.
        if (ifPositionForAds(position)) {
            return NATIVE_ADS_ITEM;
        } else if (position == 0) {
            return FIRST_ITEM;
        } else {
            return AUDIO_ITEM;
        }
    }

    @Override
    public int getItemCount () {
        // Rows are the header plus the tracks plus adsCount ad rows, so 45 tracks give 45 + 2 + 1
        // = 48 rows. A null list gives no rows at all, not even the header.
        return vkAudioList != null ? vkAudioList.size() + adsCount + 1 : 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only changes from the playlist holder recompute the ad count and rebind every row, so
        // the play marks follow the holder.
        if (o instanceof VKPlaylistHolder) {
            adsCount = (vkAudioList.size() - 1) / 22;
            notifyDataSetChanged();
        }
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (vkAudioList != null && vkAudioList.size() != 0) {
            int ads = pos / Constant.ITEM_PER_ADS;
            // The index takes off ad rows and the header, as bindAudioItem does; the header shows
            // the first item's letter. A title that is empty throws StringIndexOutOfBoundsException.
            char name = vkAudioList.get(Math.max(pos - 1 - ads, 0)).getTitle().charAt(0);
            if (Character.isDigit(name))
                return "#";
            else
                return Character.toString(name);
        } else
            return "";
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateList(List<VKAudio> vkAudioList) {
        // The adapter keeps the given list object itself, and the listener callbacks receive that
        // same object.
        this.vkAudioList = vkAudioList;
        this.adsCount = (this.vkAudioList.size() - 1) / 22;
        // An exception from the notify call is printed instead of thrown, and the new list and
        // count stay in place either way.
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the adapter position of an audio row, as passed to onVKAudioActionClickListener;
     * position 0 gives index -1, and remove throws.
     */
    public void removeItemPosition(int position) {
        // The adapter position loses the header and the ad rows before it to give the list index,
        // as in bindAudioItem; the ad rows after it move, so every row is bound again.
        vkAudioList.remove(position - 1 - position / Constant.ITEM_PER_ADS);
        adsCount = (vkAudioList.size() - 1) / 22;
        notifyDataSetChanged();
    }

    /**
     * One holder type serves the header, ad and audio layouts. findViewById leaves a field null
     * when its layout lacks that view, and each bind method touches only the fields of its own row
     * type.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Audio item
         */
        private VKAudio currentAudio;
        private final LinearLayout audio;
        private final FrameLayout audioAction;
        private final TemplateView template;
        private final TextView audioTitle;
        private final TextView audioArtist;
        private final TextView audioDuration;
        private final ImageView audioCache;
        private final ImageView audioCover;
        private final ImageView audioShadow;
        private final VuMeterView audioEqualizer;
        private final ImageView icDrag;

        /**
         * SectionAll
         */
        private final LinearLayout sectionAll;
        private final ImageView shuffleAll;
        private final ImageView cacheAll;
        private final ImageView downloadAll;
        private final FrameLayout sectionCache;
        private final FrameLayout sectionDownload;
        private final View paddingTop;

        /**
         * SectionTop
         */
        private final RelativeLayout sectionTop;
        private final LinearLayout top;
        private final ImageView icChart;
        private final ImageView icTop;
        private final LinearLayout chart;
        private final FrameLayout sectionSort;
        private final CardView type;


        ViewHolder(View itemView) {
            super(itemView);

            /**
             * Audio item
             */
            audio = itemView.findViewById(R.id.audio);
            audioCover = itemView.findViewById(R.id.audio_cover);
            audioShadow = itemView.findViewById(R.id.audio_shadow);
            audioEqualizer = itemView.findViewById(R.id.audio_equalizer);
            audioTitle = itemView.findViewById(R.id.audio_title);
            audioArtist = itemView.findViewById(R.id.audio_artist);
            audioDuration = itemView.findViewById(R.id.audio_duration);
            audioCache = itemView.findViewById(R.id.audio_cache);
            audioAction = itemView.findViewById(R.id.audio_action);
            icDrag = itemView.findViewById(R.id.ic_drag);
            template = itemView.findViewById(R.id.template_ads);

            /**
             * SectionAll
             */
            paddingTop = itemView.findViewById(R.id.padding_top);
            shuffleAll = itemView.findViewById(R.id.shuffle_all);
            sectionAll = itemView.findViewById(R.id.section_all);
            cacheAll = itemView.findViewById(R.id.cache_all);
            downloadAll = itemView.findViewById(R.id.download_all);
            sectionCache = itemView.findViewById(R.id.section_cache);
            sectionDownload = itemView.findViewById(R.id.section_download);

            /**
             * SectionTop
             */
            sectionTop = itemView.findViewById(R.id.section_top);
            top = itemView.findViewById(R.id.top);
            chart = itemView.findViewById(R.id.chart);
            icChart = itemView.findViewById(R.id.ic_chart);
            icTop = itemView.findViewById(R.id.ic_top);
            sectionSort = itemView.findViewById(R.id.section_sort);
            type = itemView.findViewById(R.id.type);
        }
    }

    /**
     * Receives 0 when chart is chosen in the header and 1 when top is chosen; with a null listener
     * those taps report nothing.
     */
    public void setChartTopListener(ChartTopListener chartTopListener) {
        this.chartTopListener = chartTopListener;
    }

    /**
     * Read only when the header is bound; setting it does not rebind anything, so the caller must
     * notify the adapter before the header changes.
     */
    public void setChartTopType(int chartTopType) {
        this.chartTopType = chartTopType;
    }
}
