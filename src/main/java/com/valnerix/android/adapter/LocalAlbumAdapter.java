/*
 * Lists the device's local albums as rows of the shared local row layout, one row per album,
 * taking the dark or light layout and default image from Helper's theme flag. onBindViewHolder
 * fills a row from the album at its position and sends row and action taps to the AlbumListener.
 * getTextToShowInBubble gives the fast-scroll letter for a position from the same list. The list
 * is kept as passed and never changed here, so whoever owns it must notify the adapter after
 * changing it.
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

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.AlbumListener;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.util.Util;

import java.util.List;

/**
 * Adapter for local albums with one row per album, so positions match list indexes directly. A
 * null list (no storage permission) gives an empty adapter.
 */
public class LocalAlbumAdapter extends RecyclerView.Adapter<LocalAlbumAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * May be null; getItemCount then reports zero, so no bind ever indexes into it.
     */
    private final List<LocalAlbum> localAlbumList;
    private final Context context;
    /**
     * Read for the theme flag each time a row is inflated or bound.
     */
    private final Helper helper;
    /**
     * May be null; every click checks it first, so taps then do nothing.
     */
    private final AlbumListener listener;

    public LocalAlbumAdapter(Context context, List<LocalAlbum> localAlbumList, AlbumListener listener) {
        this.context = context;
        this.localAlbumList = localAlbumList;
        this.listener = listener;
        this.helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public LocalAlbumAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read when each holder is created, so holders created earlier keep the
        // layout they were inflated with.
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.item_local_row_dark : R.layout.item_local_row_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Kept on the holder so both click lambdas use the album of the latest bind, not one from
        // before the holder was recycled.
        holder.currentAlbum = localAlbumList.get(position);
        holder.albumTitle.setText(holder.currentAlbum.getTitle());
        holder.albumArtist.setText(holder.currentAlbum.getArtistName());
        int count = holder.currentAlbum.getAudioCount();
        // The plural string is used only above one: a count of 5 picks txt_audios_count formatted
        // with 5, while 0 or 1 pick txt_audio_count.
        holder.albumAudioCount.setText(context.getResources().getString(count > 1 ? R.string.txt_audios_count : R.string.txt_audio_count, count));

        // The album art is read from MediaStore by album id; the theme's default album image shows
        // while it loads or when the album has none.
        Glide.with(holder.itemView.getContext()).load(Util.getAlbumArtUri(holder.currentAlbum.getId())).centerInside().skipMemoryCache(false).placeholder(helper.isThemeDark() ? R.drawable.ic_def_album_dark : R.drawable.ic_def_album_light).into(holder.albumCover);

        // Both listeners are set again on every bind, replacing those of the holder's previous
        // album.
        holder.album.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalAlbumItemClickListener(holder.currentAlbum);
            }
        });
        holder.albumAction.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalAlbumActionClickListener(holder.currentAlbum);
            }
        });
    }

    @Override
    public int getItemCount() {
        return localAlbumList != null ? localAlbumList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // A null or empty list gives an empty bubble instead of indexing into it.
        if (localAlbumList != null && localAlbumList.size() != 0) {
            // The first character of the title, with all digits grouped under "#".
            char c = localAlbumList.get(pos).getTitle().charAt(0);
            if (Character.isDigit(c)) {
                return "#";
            }
            // Other characters are shown as they are, case kept, so titles starting with "a" and
            // "A" give different bubbles.
            return Character.toString(c);
        }
        return "";
    }

    /**
     * Looks up the six row views once per inflated row so binds only set their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The only field that changes; it is rewritten on each bind.
         */
        private LocalAlbum currentAlbum;
        private final LinearLayout album;
        private final ImageView albumCover;
        private final TextView albumTitle;
        private final TextView albumArtist;
        private final TextView albumAudioCount;
        private final ImageView albumAction;

        ViewHolder(View itemView) {
            super(itemView);
            album = itemView.findViewById(R.id.item_row);
            albumCover = itemView.findViewById(R.id.item_cover);
            albumTitle = itemView.findViewById(R.id.item_title);
            albumArtist = itemView.findViewById(R.id.item_subtitle);
            albumAudioCount = itemView.findViewById(R.id.item_info);
            albumAction = itemView.findViewById(R.id.item_action);
        }
    }
}
