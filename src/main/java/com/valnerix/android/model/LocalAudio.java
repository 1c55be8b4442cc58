package com.valnerix.android.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song of the device's media store that can be passed through a Parcel. The duration is in
 * milliseconds, line is the index in the list it was loaded into, and playlistId is the playlist
 * it was loaded from (-1000 when it was not loaded from a playlist). The cover bitmap is kept in
 * memory only and is not written to the Parcel.
 */
public class LocalAudio implements Parcelable {
    private long id;
    private String title;
    private String artist;
    private long artistId;
    private String album;
    private long albumId;
    private int duration;
    private int line;
    /**
     * -1000 stays only with the no-argument constructor; the full constructor takes whatever
     * playlistId is passed.
     */
    private long playlistId = -1000;
    private Bitmap bitmap;
    private boolean setBitmap;

    public LocalAudio() {
    }

    public LocalAudio(long id, String title, String artist, long artistId, String album, long albumId,
                      int duration, int line, long playlistId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.artistId = artistId;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.line = line;
        this.playlistId = playlistId;
    }

    public LocalAudio(LocalAudio audio) {
        this(audio.id, audio.title, audio.artist, audio.artistId, audio.album, audio.albumId,
                audio.duration, audio.line, audio.playlistId);
        // The copy holds the same Bitmap object, not a copy of its pixels, so a change to one
        // shows in both.
        bitmap = audio.bitmap;
        setBitmap = audio.setBitmap;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public LocalAudio(Parcel in) {
        // Argument order follows writeToParcel: id, title, artist, artistId, album, albumId,
        // duration, line, playlistId. The bitmap is not in the Parcel, so it comes back null and
        // setBitmap false.
        this(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readString(),
                in.readLong(), in.readInt(), in.readInt(), in.readLong());
    }

    public static final Creator<LocalAudio> CREATOR = new Creator<LocalAudio>() {
        @Override
        public LocalAudio createFromParcel(Parcel in) {
            return new LocalAudio(in);
        }

        @Override
        public LocalAudio[] newArray(int size) {
            return new LocalAudio[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getDuration() {
        return duration;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isSetBitmap() {
        return setBitmap;
    }

    public void setSetBitmap(boolean setBitmap) {
        this.setBitmap = setBitmap;
    }

    /**
     * The title is part of this text: the media scan looks a file name up in the list's text.
     */
    @Override
    public String toString() {
        // artistId, albumId, duration and playlistId are not in this text.
        return "LocalAudio{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", line=" + line +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads them.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeLong(artistId);
        dest.writeString(album);
        dest.writeLong(albumId);
        dest.writeInt(duration);
        // line goes out as it stands at write time, so a setLine after writing is not seen by the
        // receiver.
        dest.writeInt(line);
        dest.writeLong(playlistId);
    }
}
