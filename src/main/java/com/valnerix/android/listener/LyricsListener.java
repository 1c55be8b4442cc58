/*
 * Result callback where onSuccess delivers a string value and onError signals failure without
 * details.
 */
package com.valnerix.android.listener;

public interface LyricsListener {
    void onSuccess(String value);

    void onError();
}
