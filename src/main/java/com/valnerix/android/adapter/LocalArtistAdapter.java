/*
 * Lists the device's local artists as rows of the shared local row layout, one row per artist,
 * with the dark or light layout and default artist image chosen from Helper's theme flag. Each
 * bind fills the name and an album and song count line, hides the info view, and sends row and
 * action taps to the ArtistListener. getTextToShowInBubble gives the fast-scroll letter from the
 * same list. The list is kept as passed and never changed here.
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
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.ArtistListener;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.model.LocalArtist;

import java.util.List;

/**
 * Adapter for local artists with one row per artist, so positions match list indexes directly. A
 * null list (no storage permission) gives an empty adapter.
 */
public class LocalArtistAdapter extends RecyclerView.Adapter<LocalArtistAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * May be null; getItemCount then reports zero, so no bind indexes into it.
     */
    private final List<LocalArtist> localArtistList;
    private final Context context;
    private final Helper helper;
    /**
     * May be null; each click checks it first, so taps then do nothing.
     */
    private final ArtistListener listener;

    public LocalArtistAdapter(Context context, List<LocalArtist> localArtistList, ArtistListener listener) {
        this.context = context;
        this.localArtistList = localArtistList;
        this.listener = listener;
        this.helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public LocalArtistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read when a holder is created, so holders made earlier keep their old
        // layout.
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.item_local_row_dark : R.layout.item_local_row_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Kept on the holder so the click lambdas use the artist of the latest bind after the
        // holder is recycled.
        holder.currentArtist = localArtistList.get(position);
        holder.artistName.setText(holder.currentArtist.getName());

        // "3 albums, 12 songs": the singular form is used for counts of 0 and 1, as in the
        // artist's action sheet.
        int albums = holder.currentArtist.getAlbumCount();
        int audios = holder.currentArtist.getAudioCount();
        // Each count picks its plural string only above one: 1 album and 1 song gives both
        // singular forms, joined by ", ".
        holder.artistCounts.setText(context.getResources().getString(albums > 1 ? R.string.scr_albums_count : R.string.scr_album_count, albums)
                + ", " + context.getResources().getString(audios > 1 ? R.string.txt_audios_count : R.string.txt_audio_count, audios));

        // MediaStore has no artist images, so the theme's default artist image is shown.
        holder.artistCover.setImageResource(helper.isThemeDark() ? R.drawable.ic_def_artist_dark : R.drawable.ic_def_artist_light);
        // The info slot, used for counts or durations in other rows, stays unused for artists.
        holder.artistInfo.setVisibility(View.GONE);

        // Listeners are set again on each bind, replacing those of the holder's previous artist.
        holder.artist.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalArtistItemClickListener(holder.currentArtist);
            }
        });
        holder.artistAction.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocalArtistActionClickListener(holder.currentArtist);
            }
        });
    }

    @Override
    public int getItemCount() {
        return localArtistList != null ? localArtistList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // A null or empty list gives an empty bubble instead of indexing into it.
        if (localArtistList != null && localArtistList.size() != 0) {
            // The first character of the name, with all digits grouped under "#".
            char c = localArtistList.get(pos).getName().charAt(0);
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

        /**
         * The only field that changes; it is rewritten on each bind.
         */
        private LocalArtist currentArtist;
        private final LinearLayout artist;
        private final ImageView artistCover;
        private final TextView artistName;
        private final TextView artistCounts;
        private final TextView artistInfo;
        private final ImageView artistAction;

        ViewHolder(View itemView) {
            super(itemView);
            artist = itemView.findViewById(R.id.item_row);
            artistCover = itemView.findViewById(R.id.item_cover);
            artistName = itemView.findViewById(R.id.item_title);
            artistCounts = itemView.findViewById(R.id.item_subtitle);
            artistInfo = itemView.findViewById(R.id.item_info);
            artistAction = itemView.findViewById(R.id.item_action);
        }
    }
}
