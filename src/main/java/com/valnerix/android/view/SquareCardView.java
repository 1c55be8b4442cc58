package com.valnerix.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * A CardView kept square: its height is always measured as its width.
 */
public class SquareCardView extends CardView {

    public SquareCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec. A card given 300 px of width therefore
        // measures 300 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
