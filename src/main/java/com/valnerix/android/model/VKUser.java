package com.valnerix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * VK user (a friend) that can be passed through a Parcel. It holds an id, a title (the full name)
 * and a cover (the photo URL).
 */
public class VKUser implements Parcelable {
    private long id;
    private String title;
    private String cover;

    public VKUser(long id, String title, String cover) {
        this.id = id;
        this.title = title;
        this.cover = cover;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public VKUser(Parcel in) {
        // Argument order follows writeToParcel: id, title, cover.
        this(in.readLong(), in.readString(), in.readString());
    }

    public static final Creator<VKUser> CREATOR = new Creator<VKUser>() {
        @Override
        public VKUser createFromParcel(Parcel in) {
            return new VKUser(in);
        }

        @Override
        public VKUser[] newArray(int size) {
            return new VKUser[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    /**
     * Single-quoted JSON: with the quotes replaced by double quotes it parses as an object with
     * the keys id, title and cover.
     */
    @Override
    public String toString() {
        // id goes in bare as a number and the two texts in quotes, e.g. {'id':5, 'title':'A B',
        // 'cover':'u'}; a null title or cover shows as the text null in quotes.
        return "{'id':" + id +
                ", 'title':'" + title + '\'' +
                ", 'cover':'" + cover + '\'' +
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
        dest.writeString(cover);
    }
}
