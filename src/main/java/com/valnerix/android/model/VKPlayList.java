/*
 * Holds a playlist's id, owner id, title, cover and access hash, and can travel inside an Android
 * Parcel. Parceling writes and reads the fields in declaration order: two longs, then three
 * strings. toString renders them as single-quoted, JSON-like text with snake_case keys.
 */
package com.valnerix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VKPlayList implements Parcelable {
    private long id;
    private long ownerID;
    private String title;
    private String cover;
    private String accessHash;

    /**
     * Leaves both ids at zero and all three strings null.
     */
    public VKPlayList() {
    }

    public VKPlayList(long id, long ownerID, String title, String cover, String accessHash) {
        this.id = id;
        this.ownerID = ownerID;
        this.title = title;
        this.cover = cover;
        this.accessHash = accessHash;
    }

    /**
     * Must read in the order writeToParcel writes; because title, cover and accessHash are all
     * strings, a reordering would swap values without any error.
     */
    public VKPlayList(Parcel in) {
        id = in.readLong();
        ownerID = in.readLong();
        title = in.readString();
        cover = in.readString();
        accessHash = in.readString();
    }

    public static final Creator<VKPlayList> CREATOR = new Creator<VKPlayList>() {
        @Override
        public VKPlayList createFromParcel(Parcel in) {
            return new VKPlayList(in);
        }

        @Override
        public VKPlayList[] newArray(int size) {
            return new VKPlayList[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(long ownerID) {
        this.ownerID = ownerID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(String accessHash) {
        this.accessHash = accessHash;
    }

    @Override
    public String toString() {
        // Example: id 5, owner 7, title Mix and a null cover and hash give {'id':5, 'owner_id':7,
        // 'title':'Mix', 'cover':'null', 'access_hash':'null'}. Strings are inserted as-is, so a
        // null becomes the quoted text null.
        return "{'id':" + id +
                ", 'owner_id':" + ownerID +
                ", 'title':'" + title + '\'' +
                ", 'cover':'" + cover + '\'' +
                ", 'access_hash':'" + accessHash + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the parceled values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(ownerID);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(accessHash);
    }
}
