package com.valnerix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * VK track that can be passed through a Parcel. It is also a row of the download/cache queue
 * (table download_audio): the row key is generated, so one track can be queued once for each
 * action ("cache" and "download" texts). duration is in seconds, as text; url is the stream address
 * (a placeholder until audio.getById gives the https one); cacheFolder and cacheName name the cached
 * file; section is the list the track came from and line its index there. playList and user hold
 * the JSON text of the parent playlist or friend; size and bitrate are filled in once computed.
 */
@Entity(tableName = "download_audio")
public class VKAudio implements Parcelable {
    /**
     * Zero until Room inserts the row; autoGenerate then gives a new key, so inserting the same
     * track twice makes two rows.
     */
    @PrimaryKey(autoGenerate = true)
    private long dbId;
    private boolean block;
    private String action;
    private String cacheFolder;
    private String cacheName;
    private String id;
    private String ownerId;
    private String artist;
    private String title;
    /**
     * Text in seconds, e.g. "215" for 3 minutes 35 seconds.
     */
    private String duration;
    private String cover;
    private String url;
    private String uri;
    private String hash;
    private int line;
    /**
     * section and line together place the track in the list it was taken from.
     */
    private int section;
    private String size;
    private String bitrate;
    private String playList;
    private String user;

    public VKAudio() {
    }

    /**
     * Leaves dbId at zero and size, bitrate, playList and user null; they are set separately.
     */
    @Ignore
    public VKAudio(boolean block, String action, String cacheFolder, String cacheName, String id,
                   String ownerId, String artist, String title, String duration, String cover,
                   String url, String uri, String hash, int line, int section) {
        this.block = block;
        this.action = action;
        this.cacheFolder = cacheFolder;
        this.cacheName = cacheName;
        this.id = id;
        this.ownerId = ownerId;
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.cover = cover;
        this.url = url;
        this.uri = uri;
        this.hash = hash;
        this.line = line;
        this.section = section;
    }

    /**
     * A copy of the track with all its fields; the queue key is not copied, so the copy is not a
     * queue row.
     */
    @Ignore
    public VKAudio(VKAudio audio) {
        // size, bitrate, playList and user are not constructor arguments, so they are copied one
        // by one below.
        this(audio.block, audio.action, audio.cacheFolder, audio.cacheName, audio.id, audio.ownerId,
                audio.artist, audio.title, audio.duration, audio.cover, audio.url, audio.uri,
                audio.hash, audio.line, audio.section);
        size = audio.size;
        bitrate = audio.bitrate;
        playList = audio.playList;
        user = audio.user;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    @Ignore
    public VKAudio(Parcel in) {
        // The first fifteen values feed the main constructor in its argument order; block comes as
        // a byte, 0 for false and anything else for true.
        this(in.readByte() != 0, in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
        // dbId and the four later fields follow line and section in the Parcel, so a received copy
        // keeps its queue key, unlike the copy constructor.
        dbId = in.readLong();
        size = in.readString();
        bitrate = in.readString();
        playList = in.readString();
        user = in.readString();
    }

    public static final Creator<VKAudio> CREATOR = new Creator<VKAudio>() {
        @Override
        public VKAudio createFromParcel(Parcel in) {
            return new VKAudio(in);
        }

        @Override
        public VKAudio[] newArray(int size) {
            return new VKAudio[size];
        }
    };

    // Room reads and writes the queue rows through these getters and setters.

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getPlayList() {
        return playList;
    }

    public void setPlayList(String playList) {
        this.playList = playList;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Only identity, action and list position; url, cache names and the JSON fields stay out
        // of this text.
        return "VKAudio{" +
                "id='" + id + '\'' +
                ", ownerId='" + ownerId + '\'' +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", action='" + action + '\'' +
                ", section=" + section +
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
        dest.writeByte((byte) (block ? 1 : 0));
        dest.writeString(action);
        dest.writeString(cacheFolder);
        dest.writeString(cacheName);
        dest.writeString(id);
        dest.writeString(ownerId);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(duration);
        dest.writeString(cover);
        dest.writeString(url);
        dest.writeString(uri);
        dest.writeString(hash);
        dest.writeInt(line);
        dest.writeInt(section);
        // Written after the constructor arguments; a new field must go in at the same spot here
        // and in the Parcel constructor.
        dest.writeLong(dbId);
        dest.writeString(size);
        dest.writeString(bitrate);
        dest.writeString(playList);
        dest.writeString(user);
    }
}
