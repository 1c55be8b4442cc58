/*
 * Shows a local search result whose items may be albums, artists, playlists or songs, with one row
 * per item. getItemViewType maps each item's class to a view type, and onBindViewHolder casts the
 * item to that class and hands it to the matching bind method, which fills the shared row layout
 * and wires the row and action taps to that kind's listener. The constructor also copies the songs
 * into their own list, which song taps pass on as the queue. highlight colours the query inside
 * each title or name, and getTextToShowInBubble gives the fast-scroll letter from the same name.
 */
package com.valnerix.android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.AlbumListener;
import com.valnerix.android.listener.ArtistListener;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.LocalAudioListener;
import com.valnerix.android.listener.PlaylistListener;
import com.valnerix.android.model.LocalAlbum;
import com.valnerix.android.model.LocalArtist;
import com.valnerix.android.model.LocalAudio;
import com.valnerix.android.model.LocalPlaylist;
import com.valnerix.android.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the mixed local search result (albums, artists, playlists, then songs) with one row per
 * item and one view type per class; each row calls the listener of its own kind. The part of each
 * name that matches the query is coloured. A null list (no storage permission) gives an empty
 * adapter.
 */
public class SearchLocalAdapter extends RecyclerView.Adapter<SearchLocalAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * The four view types; getItemViewType returns them and onBindViewHolder switches on them.
     */
    private static final int ALBUM_ITEM = 1;
    private static final int ARTIST_ITEM = 2;
    private static final int PLAYLIST_ITEM = 3;
    private static final int AUDIO_ITEM = 4;

    private final Context context;
    private final Helper helper;
    private final String query;
    /**
     * May be null; getItemCount is then zero and localAudioList stays empty.
     */
    private final List<Object> searchList;
    // The songs of the result on their own, in result order, so a tapped song plays with the
    // songs after it and its line stays its index.
    private final List<LocalAudio> localAudioList = new ArrayList<>();
    private final AlbumListener albumListener;
    private final ArtistListener artistListener;
    private final PlaylistListener playlistListener;
    /**
     * Any of the four listeners may be null; taps on rows of that kind then do nothing.
     */
    private final LocalAudioListener localAudioListener;

    public SearchLocalAdapter(Context context, String query, List<Object> searchList,
                              AlbumListener albumListener, ArtistListener artistListener,
                              PlaylistListener playlistListener, LocalAudioListener localAudioListener) {
        this.context = context;
        this.query = query;
        this.searchList = searchList;
        this.albumListener = albumListener;
        this.artistListener = artistListener;
        this.playlistListener = playlistListener;
        this.localAudioListener = localAudioListener;
        this.helper = Helper.getInstance(context);
        // Filled once here; the song list never follows later changes to searchList.
        if (searchList != null) {
            for (Object item : searchList) {
                if (item instanceof LocalAudio) {
                    localAudioList.add((LocalAudio) item);
                }
            }
        }
    }

    @NonNull
    @Override
    public SearchLocalAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.item_local_row_dark : R.layout.item_local_row_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The item's class and holder.getItemViewType agree, both coming from getItemViewType for
        // this position, so the cast matches.
        Object item = searchList.get(position);
        // Holders are recycled only within their view type, so a holder keeps showing one kind of
        // item.
        switch (holder.getItemViewType()) {
            case ALBUM_ITEM:
                bindAlbumItem(holder, (LocalAlbum) item);
                break;

            case ARTIST_ITEM:
                bindArtistItem(holder, (LocalArtist) item);
                break;

            case PLAYLIST_ITEM:
                bindPlaylistItem(holder, (LocalPlaylist) item);
                break;

            // Songs land here, as does anything getItemViewType does not class as album, artist or
            // playlist.
            default:
                bindAudioItem(holder, (LocalAudio) item);
                break;
        }
    }

    /**
     * Album rows show the artist as subtitle and the song count as info.
     */
    private void bindAlbumItem(ViewHolder holder, LocalAlbum album) {
        holder.title.setText(highlight(album.getTitle()));
        holder.subtitle.setText(album.getArtistName());
        holder.info.setText(getAudioCount(album.getAudioCount()));
        // Album art is loaded by the album's id, with the default album image while loading or
        // when there is none.
        Glide.with(holder.itemView.getContext()).load(Util.getAlbumArtUri(album.getId())).centerInside().skipMemoryCache(false).placeholder(helper.isThemeDark() ? R.drawable.ic_def_album_dark : R.drawable.ic_def_album_light).into(holder.cover);

        holder.row.setOnClickListener(v -> {
            if (albumListener != null) {
                albumListener.onLocalAlbumItemClickListener(album);
            }
        });
        holder.action.setOnClickListener(v -> {
            if (albumListener != null) {
                albumListener.onLocalAlbumActionClickListener(album);
            }
        });
    }

    /**
     * Artist rows put the song count in the subtitle and no info.
     */
    private void bindArtistItem(ViewHolder holder, LocalArtist artist) {
        holder.title.setText(highlight(artist.getName()));
        holder.subtitle.setText(getAudioCount(artist.getAudioCount()));
        // Safe to hide without showing it again elsewhere, since only artist rows use holders of
        // this view type.
        holder.info.setVisibility(View.GONE);
        holder.cover.setImageResource(helper.isThemeDark() ? R.drawable.ic_def_artist_dark : R.drawable.ic_def_artist_light);

        holder.row.setOnClickListener(v -> {
            if (artistListener != null) {
                artistListener.onLocalArtistItemClickListener(artist);
            }
        });
        holder.action.setOnClickListener(v -> {
            if (artistListener != null) {
                artistListener.onLocalArtistActionClickListener(artist);
            }
        });
    }

    /**
     * Playlist rows show the song count and the total duration in Helper's short time format.
     */
    private void bindPlaylistItem(ViewHolder holder, LocalPlaylist playlist) {
        holder.title.setText(highlight(playlist.getName()));
        holder.subtitle.setText(getAudioCount(playlist.getAudioCount()));
        holder.info.setText(helper.makeShortTimeString(playlist.getTotalDuration()));
        holder.cover.setImageResource(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light);

        holder.row.setOnClickListener(v -> {
            if (playlistListener != null) {
                playlistListener.onLocalPlaylistItemClickListener(playlist);
            }
        });
        holder.action.setOnClickListener(v -> {
            if (playlistListener != null) {
                playlistListener.onLocalPlaylistActionClickListener(playlist);
            }
        });
    }

    /**
     * Song rows load their album's art through the song's album id, with the default song image as
     * placeholder.
     */
    private void bindAudioItem(ViewHolder holder, LocalAudio audio) {
        holder.title.setText(highlight(audio.getTitle()));
        holder.subtitle.setText(audio.getArtist());
        holder.info.setText(helper.makeShortTimeString(audio.getDuration()));
        Glide.with(holder.itemView.getContext()).load(Util.getAlbumArtUri(audio.getAlbumId())).centerInside().skipMemoryCache(false).placeholder(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light).into(holder.cover);

        // The whole song list goes with the tapped song, not only the song.
        holder.row.setOnClickListener(v -> {
            if (localAudioListener != null) {
                localAudioListener.onLocalAudioItemClickListener(localAudioList, audio);
            }
        });
        // This is not a LocalAudioAdapter, so the action sheet gets no adapter to remove the row
        // from; the position is the song's index in the song list.
        holder.action.setOnClickListener(v -> {
            // indexOf returns the first equal entry: a result of [album, song A, artist, song B]
            // gives the song list [A, B], so song B is sent with position 1.
            if (localAudioListener != null) {
                localAudioListener.onLocalAudioActionClickListener(null, localAudioList, audio,
                        localAudioList.indexOf(audio));
            }
        });
    }

    /**
     * The plural string is used only above one: 4 gives txt_audios_count with 4, while 0 or 1 give
     * txt_audio_count.
     */
    private String getAudioCount(int count) {
        return context.getResources().getString(count > 1 ? R.string.txt_audios_count : R.string.txt_audio_count, count);
    }

    /**
     * Colours the first part of the name that matches the query, whatever its case.
     */
    private CharSequence highlight(String name) {
        // A null name or query is returned unchanged, with no span.
        if (name == null || query == null) {
            return name;
        }
        // An empty result means no match, and the name is shown plain.
        String match = helper.getContainStringCaseInsensitive(query, name);
        if (match.isEmpty()) {
            return name;
        }
        // The returned match is searched for in the name to find where the coloured span starts.
        int start = name.indexOf(match);
        SpannableString spannable = new SpannableString(name);
        // The span covers the match only; EXCLUSIVE_EXCLUSIVE keeps it from growing over text
        // inserted at either end.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorBlue)),
                start, start + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Gives the text shown as each item's title, which the bubble letter is taken from.
     */
    private String getName(Object item) {
        if (item instanceof LocalAlbum) {
            return ((LocalAlbum) item).getTitle();
        } else if (item instanceof LocalArtist) {
            return ((LocalArtist) item).getName();
        } else if (item instanceof LocalPlaylist) {
            return ((LocalPlaylist) item).getName();
        }
        // Anything that is not an album, artist or playlist is treated as a song, as in
        // getItemViewType.
        return ((LocalAudio) item).getTitle();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = searchList.get(position);
        if (item instanceof LocalAlbum) {
            return ALBUM_ITEM;
        } else if (item instanceof LocalArtist) {
            return ARTIST_ITEM;
        } else if (item instanceof LocalPlaylist) {
            return PLAYLIST_ITEM;
        }
        // The fallback for every other item, matching the default branch of onBindViewHolder.
        return AUDIO_ITEM;
    }

    @Override
    public int getItemCount() {
        // Zero when no result list was given.
        return searchList != null ? searchList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // A null or empty list gives an empty bubble instead of indexing into it.
        if (searchList != null && searchList.size() != 0) {
            // The first character of the name, with all digits grouped under "#".
            char c = getName(searchList.get(pos)).charAt(0);
            if (Character.isDigit(c)) {
                return "#";
            }
            return Character.toString(c);
        }
        return "";
    }

    /**
     * One holder class serves all four view types, since they share the same row layout and views.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout row;
        private final ImageView cover;
        private final TextView title;
        private final TextView subtitle;
        private final TextView info;
        private final ImageView action;

        ViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.item_row);
            cover = itemView.findViewById(R.id.item_cover);
            title = itemView.findViewById(R.id.item_title);
            subtitle = itemView.findViewById(R.id.item_subtitle);
            info = itemView.findViewById(R.id.item_info);
            action = itemView.findViewById(R.id.item_action);
        }
    }
}
