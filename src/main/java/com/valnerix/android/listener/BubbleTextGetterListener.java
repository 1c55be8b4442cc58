package com.valnerix.android.listener;

/**
 * Supplies the label text for each list position.
 */
public interface BubbleTextGetterListener {
    //Returns the text shown in the bubble for the given position
    String getTextToShowInBubble(int pos);
}
