/*
 * Feeds a RecyclerView of local audio tracks in which row 0 is a shuffle and sort header, ad rows
 * are placed at fixed intervals, and every other row shows a track from localAudioList. Each
 * adapter position becomes a list index by subtracting the header and the ad rows before it, and
 * binding, bubble text, moves, swipes and undo all repeat this arithmetic. The adapter observes
 * the shared LocalPlaylistHolder singleton. It reads the playing item and the ad list from the
 * holder, writes reordered lists and the current playing line back to it, and refreshes when the
 * holder notifies. Cover art is loaded once per track on a background AsyncTask, cached on the
 * LocalAudio and drawn with Glide.
 */
package com.valnerix.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.holder.LocalPlaylistHolder;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.ItemTouchHelperAdapter;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.OnStartDragListener;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.util.Util;
import com.valnerix.android.view.TemplateView;
import com.google.android.material.snackbar.Snackbar;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Implements Observer to hear from the playlist holder, BubbleTextGetterListener to label a
 * fast-scroll bubble, and ItemTouchHelperAdapter to take drag and swipe events.
 */
public class LocalAudioAdapter extends RecyclerView.Adapter<LocalAudioAdapter.ViewHolder>
        implements Observer,
        BubbleTextGetterListener,
        ItemTouchHelperAdapter {

    private final String TAG = LocalAudioAdapter.class.getSimpleName();

    /**
     * getItemViewType picks these three view types from the position alone, so their values must
     * stay distinct.
     */
    private static final int FIRST_ITEM = 1;
    private static final int AUDIO_ITEM = 2;
    private static final int NATIVE_ADS_ITEM = 3;
    private final LocalPlaylistHolder playlistHolder;
    private final Helper helper;
    /**
     * Must be an Activity whenever ad rows are bound, because bindNativeAdsItem casts it to post
     * onto the UI thread.
     */
    private Context context;
    private List<LocalAudio> localAudioList;
    private LocalAudioListener localAudioListener;
    private OnStartDragListener mDragStartListener;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    /**
     * isChild, isHolder and isPlaylist only change which parts of the header and track rows are
     * shown. isClickedAudio is set by a track tap and cleared by the next ad-row bind.
     */
    private boolean isChild, isHolder, isPlaylist, isClickedAudio;
    /**
     * Counts the ad rows for getItemCount. Java integer division truncates toward zero, so an
     * empty list gives (0 - 1) / 22 = 0 rather than -1.
     */
    private int adsCount;

    public LocalAudioAdapter(Context context,
                             List<LocalAudio> localAudioList,
                             LocalAudioListener localAudioListener,
                             OnStartDragListener mDragStartListener,
                             PopupMenu.OnMenuItemClickListener menuItemClickListener,
                             boolean isChild, boolean isHolder, boolean isPlaylist) {

        this.context = context;
        this.localAudioList = localAudioList;
        this.mDragStartListener = mDragStartListener;
        this.localAudioListener = localAudioListener;
        this.menuItemClickListener = menuItemClickListener;
        this.isChild = isChild;
        this.isHolder = isHolder;
        this.isPlaylist = isPlaylist;
        helper = Helper.getInstance(context);
        // An ad row follows every 22 audio rows that have more audio after them, so getItemCount
        // stays equal to header plus ads plus audio. For example, 45 items give adsCount 2 and 48
        // rows, with the ads at rows 23 and 46. This must be recomputed wherever the list size
        // changes.
        adsCount = (localAudioList.size() - 1) / 22;

        // Any change in the shared holder reaches update(), which recomputes adsCount and rebinds
        // every row.
        playlistHolder = LocalPlaylistHolder.getInstance();
        playlistHolder.addObserver(this);
    }

    @NonNull
    @Override
    public LocalAudioAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read when a holder is created, not on bind, to choose between the dark and
        // light layout of each row type.
        View view;
        if (viewType == FIRST_ITEM) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(helper.isThemeDark() ? R.layout.lay_shuffle_all_dark
                                    : R.layout.lay_shuffle_all_light,
                            parent, false);
            return new ViewHolder(view);
        } else if (viewType == NATIVE_ADS_ITEM) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(helper.isThemeDark() ? R.layout.lay_ads_native_dark
                                    : R.layout.lay_ads_native_light,
                            parent, false);
            return new ViewHolder(view);
        }

        view = LayoutInflater.from(parent.getContext())
                .inflate(helper.isThemeDark() ? R.layout.lay_audio_dark
                                : R.layout.lay_audio_light,
                        parent, false);
        return new LocalAudioAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The view type here is the one getItemViewType returned for this position.
        switch (holder.getItemViewType()) {
            case FIRST_ITEM:
                bindFirstItem(holder);
                break;

            case NATIVE_ADS_ITEM:
                bindNativeAdsItem(holder);
                break;

            default:
                bindAudioItem(holder, position);
                break;
        }
    }

    /**
     * Reads currentAudio from the list, then shows its play state, text and cover, and wires the
     * tap, action and drag handlers. The action listener captures the adapter position at bind
     * time, not the list index.
     */
    private void bindAudioItem(@NonNull ViewHolder holder, int position) {
        // Row 0 is the header and every 23rd row is an ad, so skip both to get the list index
        holder.currentAudio = localAudioList.get(position - 1 - (position / Constant.ITEM_PER_ADS));

        bindPlayButton(holder);

        holder.audioTitle.setText(holder.currentAudio.getTitle());
        holder.audioArtist.setText(holder.currentAudio.getArtist());
        String duration = helper.makeShortTimeString(holder.currentAudio.getDuration());
        holder.audioDuration.setText(duration);

        // The cache indicator is hidden on every track row bound here.
        holder.audioCache.setVisibility(View.GONE);

        // isSetBitmap records that a load has already run, so a track whose art came back null is
        // not loaded again and goes straight to setCover with a null bitmap.
        if (holder.currentAudio.getBitmap() == null && !holder.currentAudio.isSetBitmap()) {
            new LoadAsyncImage(holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setCover(holder);
        }

        // A tap passes the whole list and the tapped track to the listener. It also sets
        // isClickedAudio, so the next ad-row bind is skipped.
        holder.audio.setOnClickListener(view -> {
            if (localAudioListener != null) {
                localAudioListener.onLocalAudioItemClickListener(localAudioList, holder.currentAudio);
            }
            isClickedAudio = true;
        });

        // Outside holder mode the drag handle is hidden and the action area fires the action
        // callback. In holder mode the action icon is hidden instead.
        if (!isHolder) {
            holder.icDrag.setVisibility(View.GONE);
            holder.audioAction.setOnClickListener(view -> {
                if (localAudioListener != null) {
                    localAudioListener.onLocalAudioActionClickListener(this, localAudioList,
                            holder.currentAudio, position);
                }
            });

        } else {
            holder.icAction.setVisibility(View.GONE);
        }

        // This touch listener is set in both modes. Pressing the action area starts a drag through
        // the listener, and returning false lets the click listener still get the tap.
        holder.audioAction.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (mDragStartListener != null) {
                    mDragStartListener.onStartDrag(holder);
                }
            }
            return false;
        });
    }

    /**
     * Fills an ad row with a native ad picked at random from the holder's list, or hides the
     * template when that list is empty. Right after a track tap the bind returns early once,
     * clears the flag and leaves the template as the recycled view had it.
     */
    private void bindNativeAdsItem(@NonNull ViewHolder holder) {
        if (isClickedAudio) {
            isClickedAudio = false;
            return;
        }

        if (playlistHolder.getAdsList().size() == 0) {
            holder.template.setVisibility(View.GONE);
            return;
        }

        // nextInt needs a positive bound, and the empty-list check above ensures one.
        int index = new Random().nextInt(playlistHolder.getAdsList().size());

        ((Activity) context).runOnUiThread(() -> holder.template.setNativeAd(
                playlistHolder.getAdsList().get(index)));
        // Visibility is set at once. setNativeAd goes through runOnUiThread, which runs it
        // immediately when the caller is already on the UI thread.
        holder.template.setVisibility(View.VISIBLE);
    }

    /**
     * Configures the header: the top padding shows only on child screens, the top section is
     * hidden in holder mode, and the sort section is hidden for playlists. The all-section is
     * hidden in every case.
     */
    private void bindFirstItem(@NonNull ViewHolder holder) {
        if (!isChild) {
            holder.paddingTop.setVisibility(View.GONE);
        }

        if (isHolder) {
            holder.sectionTop.setVisibility(View.GONE);
        }

        if (isPlaylist) {
            holder.sectionSort.setVisibility(View.GONE);
        }

        // After the listener handles the shuffle, adsCount is recomputed from the current list
        // size and every row is rebound.
        holder.shuffleAll.setOnClickListener(view -> {
            if (localAudioListener != null) {
                localAudioListener.onLocalShuffleAllClickListener(localAudioList);
            }

            adsCount = (localAudioList.size() - 1) / 22;
            notifyDataSetChanged();
        });

        // Each tap builds a fresh popup. MenuPopupHelper with setForceShowIcon is used so that the
        // check icons set by setSelectedMenuItem are shown, which a plain PopupMenu does not show.
        holder.sort.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(context, holder.sort);
            popup.inflate(R.menu.popup_menu);
            setSelectedMenuItem(popup);
            popup.setOnMenuItemClickListener(menuItemClickListener);

            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), holder.sort);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        });

        holder.sectionAll.setVisibility(View.GONE);
    }

    /**
     * An ad row sits at every positive multiple of ITEM_PER_ADS. The position > 0 test keeps row 0
     * as the header.
     */
    private boolean ifPositionForAds(int position) {
        return (position % Constant.ITEM_PER_ADS == 0) && (position > 0);
    }

    /**
     * The stored sort preference is used directly as a menu item index, so its values must match
     * the order of the first five items in popup_menu. All five items get the white check first,
     * and the selected one is then overwritten with the black check.
     */
    private void setSelectedMenuItem(PopupMenu popup) {
        int sortBy = PreferenceManager.getDefaultSharedPreferences(context).getInt("local_audio_sort", Constant.SORT_BY_TITLE_ASC);

        popup.getMenu().getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(1).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(2).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(3).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(4).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white));
        popup.getMenu().getItem(sortBy).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_black));
    }

    /**
     * Highlights the row whose track matches the holder's last playing item, or the playing item
     * when there is no last one. With neither set, lastPlayingId stays -1.
     */
    private void bindPlayButton(ViewHolder holder) {
        long audioId = holder.currentAudio.getId();
        LocalPlaylistHolder playlistHolder = LocalPlaylistHolder.getInstance();

        if (playlistHolder != null) {
            long lastPlayingId = -1;
            if (playlistHolder.getLastPlaying() != null) {
                lastPlayingId = playlistHolder.getLastPlaying().getId();

            } else if (playlistHolder.getItemPlaying() != null) {
                lastPlayingId = playlistHolder.getItemPlaying().getId();
            }

            Log.e(TAG, audioId + ", " + lastPlayingId);

            if (audioId == lastPlayingId) {
                holder.audioShadow.setVisibility(View.VISIBLE);
                holder.audioEqualizer.setVisibility(View.VISIBLE);
                holder.audioTitle.setSelected(true);
                holder.audioArtist.setSelected(true);

                // The track's line is stored as the current playing position only while something
                // is playing. onItemDismiss compares against that value to refuse swiping away the
                // playing track.
                LocalAudio itemPlaying = LocalPlaylistHolder.getInstance().getItemPlaying();
                if (itemPlaying != null) {
                    LocalPlaylistHolder.getInstance().setCurrentPlaying(holder.currentAudio.getLine());
                }

                // Posting to a Handler defers the equalizer resume or stop to a later pass of the
                // current thread's looper, after this bind has made the view visible.
                new Handler().post(() -> {
                    if (itemPlaying != null) {
                        holder.audioEqualizer.resume(true);
                    } else {
                        holder.audioEqualizer.stop(true);
                    }
                });

            } else {
                // Non-matching rows are reset in full, because a recycled holder may still show
                // the highlight of a previous track.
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

    @Override
    public int getItemViewType(int position) {
        // The ad check runs first. Since it excludes position 0, the header test is reached next.
        if (ifPositionForAds(position)) {
            return NATIVE_ADS_ITEM;
        } else if (position == 0) {
            return FIRST_ITEM;
        }

        return AUDIO_ITEM;
    }

    @Override
    public int getItemCount() {
        if (localAudioList != null) {
            // One header row plus the ad rows plus one row per track. A null list shows nothing,
            // not even the header.
            return adsCount + localAudioList.size() + 1;
        }
        return 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof LocalPlaylistHolder) {
            adsCount = (localAudioList.size() - 1) / 22;
            notifyDataSetChanged();
        }
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (localAudioList != null && localAudioList.size() != 0) {
            char c = localAudioList.get(Math.max(pos - 1 - pos / Constant.ITEM_PER_ADS, 0)).getTitle().charAt(0);
            if (Character.isDigit(c)) {
                return "#";
            }
            return Character.toString(c);
        }
        return "";
    }

    /**
     * Replaces the list reference rather than copying the contents, so the adapter and the caller
     * share the new list afterwards.
     */
    public void updateList(List<LocalAudio> list) {
        localAudioList = list;
        adsCount = (localAudioList.size() - 1) / 22;
        notifyDataSetChanged();
    }

    /**
     * Maps the adapter position to a list index. It then removes the track from the holder's
     * playlist when that playlist holds tracks, or from this list otherwise. In both cases lines
     * are renumbered and every row is rebound.
     */
    public void removeItemPosition(int position) {
        int currentPosition = (position - 1) - (position / Constant.ITEM_PER_ADS);
        if (playlistHolder.getPlaylist() != null &&
                playlistHolder.getPlaylist().size() > 0) {
            playlistHolder.removeFromPlaylist(currentPosition);
        } else {
            localAudioList.remove(currentPosition);
        }

        adsCount = (localAudioList.size() - 1) / 22;
        notifyAudioLines();
        notifyDataSetChanged();
    }

    /**
     * Sets each track's line to its list index, so the line stored by bindPlayButton and checked
     * in onItemDismiss keeps matching list positions after a removal.
     */
    private void notifyAudioLines() {
        for (int i = 0; i < localAudioList.size(); i++) {
            localAudioList.get(i).setLine(i);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both adapter positions are converted to list indices. Collections.swap exchanges only
        // those two entries, which equals a move when they are adjacent.
        int currentFrom = (fromPosition - (fromPosition / Constant.ITEM_PER_ADS)) - 1;
        int currentTo = (toPosition - (toPosition / Constant.ITEM_PER_ADS)) - 1;
        Collections.swap(localAudioList, currentFrom, currentTo);

        notifyItemMoved(fromPosition, toPosition);
        // Pushes the reordered list to the holder so its playlist follows the new order.
        LocalPlaylistHolder.getInstance().setSortedByLinePlaylist(localAudioList);
        return true;
    }

    @Override
    public void onItemDismiss(View view, int position) {
        // corrected - 1 is the list index of the swiped row, the same mapping that bindAudioItem
        // uses.
        int adsMinus = (position / Constant.ITEM_PER_ADS);
        int corrected = (position - adsMinus);

        if (LocalPlaylistHolder.getInstance().getCurrentPlaying() == corrected - 1) {
            // The playing item can't be removed, so put the swiped row back
            notifyItemRemoved(position);
            notifyItemInserted(position);
        } else {
            // The row leaves the view before the list changes, and the removed track is kept for
            // the undo action.
            notifyItemRemoved(position);

            LocalAudio audio = localAudioList.get(corrected - 1);

            localAudioList.remove(corrected - 1);
            LocalPlaylistHolder.getInstance().setSortedByLinePlaylist(localAudioList);

            showUndoSnackbar(view, audio, position);
        }
    }

    /**
     * Undo puts the track back at the index computed from the original adapter position and syncs
     * the holder again. Once the short snackbar ends without a tap, the removal stays.
     */
    private void showUndoSnackbar(View view, LocalAudio localAudio, int position) {
        Snackbar.make(view, context.getResources().getString(R.string.msj_removed_audio), Snackbar.LENGTH_SHORT)
                .setAction("UNDO", v -> {
                    localAudioList.add(position - 1 - (position / Constant.ITEM_PER_ADS), localAudio);

                    LocalPlaylistHolder.getInstance().setSortedByLinePlaylist(localAudioList);
                    notifyItemInserted(position);
                }).show();
    }

    /**
     * Loads through the application context, so the request follows the application's lifecycle
     * rather than the activity's. The placeholder matches the current theme and shows until the
     * bitmap is drawn.
     */
    private void setCover(ViewHolder holder) {
        if (context != null && context.getApplicationContext() != null) {
            Glide.with(context.getApplicationContext())
                    .load(holder.currentAudio.getBitmap())
                    .centerInside()
                    .skipMemoryCache(false)
                    .placeholder(helper.isThemeDark() ? context.getResources().getDrawable(R.drawable.ic_def_audio_dark)
                            : context.getResources().getDrawable(R.drawable.ic_def_audio_light))
                    .into(holder.audioCover);
        }
    }

    /**
     * Fetches the art off the main thread on the shared pool executor and stores it on the track,
     * so later binds skip the load. onPostExecute then draws it on the main thread. The work uses
     * the holder captured at construction, and the varargs argument is unused.
     */
    private class LoadAsyncImage extends AsyncTask<ViewHolder, ViewHolder, ViewHolder> {
        private final ViewHolder viewHolder;

        LoadAsyncImage(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        protected ViewHolder doInBackground(ViewHolder[] holders) {
            Bitmap bitmap = Util.getSongArtBitmap(context, viewHolder.currentAudio.getId());
            viewHolder.currentAudio.setBitmap(bitmap);
            viewHolder.currentAudio.setSetBitmap(true);
            return viewHolder;
        }

        @Override
        protected void onPostExecute(ViewHolder holder) {
            super.onPostExecute(holder);

            setCover(holder);
        }
    }

    /**
     * One holder class serves header, ad and track rows. findViewById returns null for ids a
     * layout lacks, so each bind method reads only the views of its own row type.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout audio;
        private final LinearLayout sectionAll;
        private final RelativeLayout sectionTop;
        private final ImageView shuffleAll;
        private final ImageView audioCover;
        private final ImageView audioShadow;
        private final ImageView audioCache;
        private final TextView audioTitle;
        private final TextView audioArtist;
        private final FrameLayout audioAction;
        private final TemplateView template;
        private final ImageView icAction;
        private final ImageView icDrag;
        private final VuMeterView audioEqualizer;
        private final ImageView sort;
        private final FrameLayout sectionSort;
        private final View paddingTop;
        private final TextView audioDuration;
        /**
         * Set in bindAudioItem and read later by click listeners and the image task, which
         * therefore see the track from the holder's latest bind.
         */
        private LocalAudio currentAudio;

        ViewHolder(View itemView) {
            super(itemView);
            audio = itemView.findViewById(R.id.audio);
            paddingTop = itemView.findViewById(R.id.padding_top);
            sort = itemView.findViewById(R.id.sort);
            sectionSort = itemView.findViewById(R.id.section_sort);
            sectionAll = itemView.findViewById(R.id.section_all);
            sectionTop = itemView.findViewById(R.id.section_top);
            shuffleAll = itemView.findViewById(R.id.shuffle_all);
            audioCover = itemView.findViewById(R.id.audio_cover);
            audioShadow = itemView.findViewById(R.id.audio_shadow);
            audioEqualizer = itemView.findViewById(R.id.audio_equalizer);
            audioTitle = itemView.findViewById(R.id.audio_title);
            audioArtist = itemView.findViewById(R.id.audio_artist);
            audioDuration = itemView.findViewById(R.id.audio_duration);
            audioCache = itemView.findViewById(R.id.audio_cache);
            audioAction = itemView.findViewById(R.id.audio_action);
            icAction = itemView.findViewById(R.id.ic_action);
            icDrag = itemView.findViewById(R.id.ic_drag);
            template = itemView.findViewById(R.id.template_ads);
        }
    }
}
