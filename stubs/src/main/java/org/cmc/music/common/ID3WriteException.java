/*
 * Stand-in for org.cmc.music.common.ID3WriteException (the MyID3 library), which the registry does not serve.
 * Own code: the error of a tag write that failed (here, when mp3agic cannot write the tag).
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {

    public ID3WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
