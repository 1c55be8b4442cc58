/*
 * Shows playlists as rows with a title and a cover loaded by Glide, using a theme-specific
 * placeholder while the cover loads. A tap forwards the whole list and the tapped playlist to the
 * VKPlaylistListener, and the count, duration and action views are hidden on every bind. Rows map
 * one to one onto list indexes, and that mapping also picks the fast-scroll bubble's letter.
 */
package com.valnerix.android.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.VKPlaylistListener;
import com.valnerix.android.model.VKPlayList;

import java.util.List;

public class VKPlaylistAdapter extends RecyclerView.Adapter<VKPlaylistAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * The caller's list object, indexed directly by adapter position because there is no header or
     * ad row.
     */
    private List<VKPlayList> vkPlaylistList;
    private Activity context;
    private final Helper helper;
    private final VKPlaylistListener listener;

    public VKPlaylistAdapter(Activity context, List<VKPlayList> vkPlaylistList, VKPlaylistListener listener) {
        this.context = context;
        this.vkPlaylistList = vkPlaylistList;
        this.listener = listener;
        this.helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public VKPlaylistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read when a holder is created, so existing holders keep their layout after
        // a theme change.
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.lay_playlist_dark : R.layout.lay_playlist_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.currentPlaylist = vkPlaylistList.get(position);
        holder.playlistName.setText(holder.currentPlaylist.getTitle());

        // The placeholder is the theme's default playlist image, chosen again at each bind.
        Glide.with(context).load(Uri.parse(holder.currentPlaylist.getCover())).centerInside().skipMemoryCache(false).placeholder(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light).into(holder.playlistCover);

        // The listener is called without a null check, so it must be non-null. The tap reads
        // currentPlaylist at click time, which a recycled holder has already updated.
        holder.playlist.setOnClickListener(v -> listener.onVKPlaylistItemClickListener(vkPlaylistList, holder.currentPlaylist));

        // These three views are hidden on every bind, so each row shows only its cover and title.
        holder.playlistAction.setVisibility(View.GONE);
        holder.playlistAudioCount.setVisibility(View.GONE);
        holder.totalDuration.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount () {
        // A null list gives no rows.
        return vkPlaylistList != null ? vkPlaylistList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (vkPlaylistList != null && vkPlaylistList.size() != 0) {
            // The first character of the title decides the letter, and any digit becomes '#'; an
            // empty title throws StringIndexOutOfBoundsException.
            Character character = vkPlaylistList.get(pos).getTitle().charAt(0);
            if (Character.isDigit(character))
                return "#";
            else
                return Character.toString(character);
        } else
            return "";
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private VKPlayList currentPlaylist;
        private final LinearLayout playlist;
        private final ImageView playlistCover;
        private final TextView playlistName;
        private final TextView playlistAudioCount;
        private final TextView totalDuration;
        private final ImageView playlistAction;

        ViewHolder(View itemView) {
            super(itemView);
            playlist = itemView.findViewById(R.id.playlist);
            playlistCover = itemView.findViewById(R.id.playlist_cover);
            playlistName = itemView.findViewById(R.id.playlist_name);
            playlistAudioCount = itemView.findViewById(R.id.playlist_audio_count);
            totalDuration = itemView.findViewById(R.id.playlist_total_duration);
            playlistAction = itemView.findViewById(R.id.playlist_action);
        }
    }
}
