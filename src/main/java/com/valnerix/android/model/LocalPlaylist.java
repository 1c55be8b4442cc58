/*
 * Holds a playlist's id, name, audio count and total duration, and can travel inside an Android
 * Parcel. writeToParcel and the Parcel constructor both handle the fields in declaration order:
 * id, name, audioCount, totalDuration. Any added field must go at the same place in both.
 */
package com.valnerix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalPlaylist implements Parcelable {
    private long id;
    private String name;
    private int audioCount;
    private int totalDuration;

    /**
     * Leaves the numbers at zero and name null.
     */
    public LocalPlaylist() {
    }

    public LocalPlaylist(long id, String name, int audioCount, int totalDuration) {
        this.id = id;
        this.name = name;
        this.audioCount = audioCount;
        this.totalDuration = totalDuration;
    }

    /**
     * audioCount and totalDuration are both ints, so reading them in swapped order would not fail
     * but would exchange their values.
     */
    public LocalPlaylist(Parcel in) {
        id = in.readLong();
        name = in.readString();
        audioCount = in.readInt();
        totalDuration = in.readInt();
    }

    /**
     * Lets the platform recreate a LocalPlaylist, or an array of them, from a Parcel.
     */
    public static final Creator<LocalPlaylist> CREATOR = new Creator<LocalPlaylist>() {
        @Override
        public LocalPlaylist createFromParcel(Parcel in) {
            return new LocalPlaylist(in);
        }

        @Override
        public LocalPlaylist[] newArray(int size) {
            return new LocalPlaylist[size];
        }
    };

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

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    @Override
    public String toString() {
        return "LocalPlaylist{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", audioCount=" + audioCount +
                ", totalDuration=" + totalDuration +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(audioCount);
        dest.writeInt(totalDuration);
    }
}
