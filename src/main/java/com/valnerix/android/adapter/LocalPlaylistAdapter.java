/*
 * Lists local playlists as rows of the shared local row layout, one row per playlist, showing the
 * name, a song count, the total duration and the theme's default playlist image. Row and action
 * taps go to the PlaylistListener. updateList replaces the whole list from LocalPlaylistLoader and
 * redraws, and getTextToShowInBubble gives the fast-scroll letter from whichever list is current.
 */
package com.valnerix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.dataloader.LocalPlaylistLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.PlaylistListener;
import com.valnerix.android.model.LocalPlaylist;

import java.util.List;

/**
 * Adapter for local playlists with one row per playlist, so positions match list indexes
 * directly. It is built on a worker thread, so the constructor only keeps its arguments.
 */
public class LocalPlaylistAdapter extends RecyclerView.Adapter<LocalPlaylistAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * Not final because updateList replaces it; may be null until then, giving an empty adapter.
     */
    private List<LocalPlaylist> localPlaylistList;
    private final Context context;
    private final Helper helper;
    /**
     * May be null; each click checks it first, so taps then do nothing.
     */
    private final PlaylistListener listener;

    public LocalPlaylistAdapter(Context context, List<LocalPlaylist> localPlaylistList, PlaylistListener listener) {
        this.context = context;
        this.localPlaylistList = localPlaylistList;
        this.listener = listener;
        this.helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public LocalPlaylistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read when a holder is created, so holders made earlier keep their old
        // layout.
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.item_local_row_dark : R.layout.item_local_row_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Kept on the holder so the click lambdas use the playlist of the latest bind after the
        // holder is recycled.
        holder.currentPlaylist = localPlaylistList.get(position);
        holder.playlistName.setText(holder.currentPlaylist.getName());
        int count = holder.currentPlaylist.getAudioCount();
        // The plural string is used only above one: 3 songs picks txt_audios_count with 3, while 0
        // or 1 pick txt_audio_count.
        holder.playlistAudioCount.setText(context.getResources().getString(count > 1 ? R.string.txt_audios_count : R.string.txt_audio_count, count));
        // The total duration goes into the info slot in Helper's short time format.
        holder.totalDuration.setText(helper.makeShortTimeString(holder.currentPlaylist.getTotalDuration()));

        // Local playlists have no cover of their own, so the theme's default playlist image shows.
        holder.playlistCover.setImageResource(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light);

        // Listeners are set again on each bind, replacing those of the holder's previous playlist.
        holder.playlist.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalPlaylistItemClickListener(holder.currentPlaylist);
            }
        });
        holder.playlistAction.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalPlaylistActionClickListener(holder.currentPlaylist);
            }
        });
    }

    /**
     * Reloads the playlists (with the "last added" entry, as the fragment's first load does) after
     * one was created or deleted, and redraws. Runs on the main thread.
     */
    public void updateList() {
        // Loads on the calling thread and swaps in a new list rather than editing the old one.
        localPlaylistList = LocalPlaylistLoader.getPlaylists(context, true);
        // Any number of rows may have been added or removed, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero while the list is null.
        return localPlaylistList != null ? localPlaylistList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // A null or empty list gives an empty bubble instead of indexing into it.
        if (localPlaylistList != null && localPlaylistList.size() != 0) {
            // The first character of the name, with all digits grouped under "#".
            char c = localPlaylistList.get(pos).getName().charAt(0);
            if (Character.isDigit(c)) {
                return "#";
            }
            // Non-digit characters are shown as they are, case kept.
            return Character.toString(c);
        }
        return "";
    }

    /**
     * Looks up the six row views once per inflated row so binds only set their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private LocalPlaylist currentPlaylist;
        private final LinearLayout playlist;
        private final ImageView playlistCover;
        private final TextView playlistName;
        private final TextView playlistAudioCount;
        private final TextView totalDuration;
        private final ImageView playlistAction;

        ViewHolder(View itemView) {
            super(itemView);
            playlist = itemView.findViewById(R.id.item_row);
            playlistCover = itemView.findViewById(R.id.item_cover);
            playlistName = itemView.findViewById(R.id.item_title);
            playlistAudioCount = itemView.findViewById(R.id.item_subtitle);
            totalDuration = itemView.findViewById(R.id.item_info);
            playlistAction = itemView.findViewById(R.id.item_action);
        }
    }
}
