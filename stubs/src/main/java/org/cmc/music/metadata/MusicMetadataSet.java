/*
 * Stand-in for org.cmc.music.metadata.MusicMetadataSet (the MyID3 library), which the registry does not serve. Own
 * code written from the app's calls: the tags MyID3.read found in a file (held as mp3agic's ID3v2 tag, null when the
 * file has none), which MyID3.update writes back with the new values.
 */
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v2;

public class MusicMetadataSet {
    private final ID3v2 id3v2;

    public MusicMetadataSet(ID3v2 id3v2) {
        this.id3v2 = id3v2;
    }

    public ID3v2 getId3v2() {
        return id3v2;
    }
}
