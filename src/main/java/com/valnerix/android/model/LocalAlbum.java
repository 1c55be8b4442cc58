package com.valnerix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Album entry of the device's media store that can be passed through a Parcel. It holds an id, a
 * title, the artist's name and id, the number of songs and the year.
 */
public class LocalAlbum implements Parcelable {
    private long id;
    private String title;
    private String artistName;
    private long artistId;
    private int audioCount;
    private int year;

    public LocalAlbum(long id, String title, String artistName, long artistId, int audioCount, int year) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.artistId = artistId;
        this.audioCount = audioCount;
        this.year = year;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public LocalAlbum(Parcel in) {
        // A Parcel carries no field names, so a change of order or type here or in writeToParcel
        // shifts every later value read.
        this(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readInt(), in.readInt());
    }

    public static final Creator<LocalAlbum> CREATOR = new Creator<LocalAlbum>() {
        @Override
        public LocalAlbum createFromParcel(Parcel in) {
            return new LocalAlbum(in);
        }

        @Override
        public LocalAlbum[] newArray(int size) {
            return new LocalAlbum[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getAudioCount() {
        return audioCount;
    }

    @Override
    public String toString() {
        // artistId and year are left out of this text.
        return "LocalAlbum{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", artistName='" + artistName + '\'' +
                ", audioCount=" + audioCount +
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
        dest.writeString(artistName);
        // artistId and year go through the Parcel though no getter returns them; drop or add a
        // field in both places, or the reads after it misalign.
        dest.writeLong(artistId);
        dest.writeInt(audioCount);
        dest.writeInt(year);
    }
}
