/*
 * Holds a locally stored artist's id, name and album and audio counts, and can be passed through
 * an Android Parcel. writeToParcel writes albumCount, id, name and audioCount in that order, and
 * the Parcel constructor reads the same order back, so the two must change together. This order
 * differs from the field declarations.
 */
package com.valnerix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalArtist implements Parcelable {
    private long id;
    private int audioCount;
    private int albumCount;
    private String name;

    /**
     * Leaves id and both counts at zero and name null until the setters fill them.
     */
    public LocalArtist() {
    }

    public LocalArtist(long id, String name, int albumCount, int audioCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.audioCount = audioCount;
    }

    /**
     * Reads must mirror writeToParcel exactly; swapping the two int reads would silently exchange
     * albumCount and audioCount because both are ints.
     */
    public LocalArtist(Parcel in) {
        albumCount = in.readInt();
        id = in.readLong();
        name = in.readString();
        audioCount = in.readInt();
    }

    /**
     * Used by the platform to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<LocalArtist> CREATOR = new Creator<LocalArtist>() {
        @Override
        public LocalArtist createFromParcel(Parcel in) {
            return new LocalArtist(in);
        }

        @Override
        public LocalArtist[] newArray(int size) {
            return new LocalArtist[size];
        }
    };

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    @Override
    public String toString() {
        return "LocalArtist{" +
                "albumCount=" + albumCount +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", audioCount=" + audioCount +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the written values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(albumCount);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(audioCount);
    }
}
