/*
 * Stand-in for org.cmc.music.metadata.MusicMetadata (the MyID3 library), which the registry does not serve. Own code
 * written from the app's calls: the tag values to write (artist, song title, pictures); a value left unset is kept
 * as the file has it.
 */
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

public class MusicMetadata {
    private final String name;
    private String artist;
    private String songTitle;
    private final List<ImageData> pictures = new ArrayList<>();

    public MusicMetadata(String name) {
        this.name = name;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void addPicture(ImageData picture) {
        pictures.add(picture);
    }

    public String getArtist() {
        return artist;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public List<ImageData> getPictureList() {
        return pictures;
    }
}
