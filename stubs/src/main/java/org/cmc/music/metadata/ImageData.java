/*
 * Stand-in for org.cmc.music.metadata.ImageData (the MyID3 library), which the registry does not serve. Own code
 * written from the app's calls: a picture to embed in a tag (its bytes, MIME type, description and ID3 picture type,
 * e.g. 3 for a front cover).
 */
package org.cmc.music.metadata;

public class ImageData {
    public final byte[] imageData;
    public final String mimeType;
    public final String description;
    public final int type;

    public ImageData(byte[] imageData, String mimeType, String description, int type) {
        this.imageData = imageData;
        this.mimeType = mimeType;
        this.description = description;
        this.type = type;
    }
}
