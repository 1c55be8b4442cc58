/*
 * Builds its three children in code, a bold headline, the body text and a button, stacked
 * vertically inside 8dp padding, and starts out GONE. setNativeAd copies the ad's three texts into
 * them and shows the card, or hides it on null.
 */
package com.valnerix.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Shows a native ad as a small card: its headline, body text and call-to-action button. It stays
 * hidden until an ad is set.
 */
public class TemplateView extends LinearLayout {

    private final TextView headline;
    private final TextView body;
    private final Button callToAction;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 8dp in pixels, e.g. 16 px on a screen of density 2.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        headline = new TextView(context);
        headline.setTypeface(Typeface.DEFAULT_BOLD);
        body = new TextView(context);
        callToAction = new Button(context);
        addView(headline);
        addView(body);
        addView(callToAction);

        setVisibility(GONE);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        // A null ad hides a card shown earlier instead of leaving the previous ad's texts on
        // screen.
        if (nativeAd == null) {
            setVisibility(GONE);
            return;
        }
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        setVisibility(VISIBLE);
    }
}
