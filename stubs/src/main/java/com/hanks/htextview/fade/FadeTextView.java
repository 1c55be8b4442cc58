/*
 * Stand-in for com.hanks.htextview.fade.FadeTextView (the HTextView library), which the registry does not serve.
 * Own code written from the app's calls: a TextView whose animateText(text) shows the new text fading in.
 */
package com.hanks.htextview.fade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadeTextView extends TextView {
    private static final long FADE_MS = 1000;

    public FadeTextView(Context context) {
        super(context);
    }

    public FadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animateText(CharSequence text) {
        animate().cancel();
        setText(text);
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_MS).start();
    }
}
