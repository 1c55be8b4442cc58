/*
 * Stand-in for org.cmc.music.myid3.MyID3 (the MyID3 library), which the registry does not serve. Own code written
 * from the app's calls, handing the work to mp3agic (com.mpatric:mp3agic): read gives the tags of an MP3 file, update
 * writes the artist, title and first picture of a MusicMetadata into its ID3v2 tag (other frames are kept), by
 * writing a new copy of the file and putting it in the old one's place.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    /** The tags of an MP3 file; an IOException when the file cannot be read as MP3. */
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3 = open(file);
        return new MusicMetadataSet(mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null);
    }

    public void update(File file, MusicMetadataSet set, MusicMetadata values) throws IOException, ID3WriteException {
        Mp3File mp3 = open(file);
        ID3v2 tag = set != null && set.getId3v2() != null ? set.getId3v2()
                : mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        if (values.getArtist() != null) tag.setArtist(values.getArtist());
        if (values.getSongTitle() != null) tag.setTitle(values.getSongTitle());
        if (!values.getPictureList().isEmpty()) {
            ImageData picture = values.getPictureList().get(0);
            tag.setAlbumImage(picture.imageData, picture.mimeType, (byte) picture.type, picture.description);
        }
        mp3.setId3v2Tag(tag);
        File temp = new File(file.getPath() + ".id3tmp");
        try {
            mp3.save(temp.getPath());
        } catch (NotSupportedException e) {
            temp.delete();
            throw new ID3WriteException("The tag cannot be written: " + e.getMessage(), e);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    private static Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
            throw new IOException("Not a readable MP3 file: " + file, e);
        }
    }
}
