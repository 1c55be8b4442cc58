/*
 * Stand-in for io.gresse.hugo.vumeterlibrary.VuMeterView (the VuMeter library), which the registry does not serve.
 * Own code written from the app's calls: three bars in the theme's accent colour that rise and fall at random while
 * running (resume) and sink to a flat low level when stopped (stop); with animate false the change is at once.
 */
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

/**
 * Draws a fixed three bars and passes the layout attributes only to View, so the vumeter_
 * attributes that the VuMeter library reads from the layout (such as the bar count and colour)
 * have no effect in this stub.
 */
public class VuMeterView extends View {
    private static final int BARS = 3;
    private static final float LOW = 0.1f;
    private static final float SPEED = 2f; // share of the height per second

    private final float[] levels = new float[BARS];
    private final float[] targets = new float[BARS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private boolean running;
    private long lastFrame;

    public VuMeterView(Context context) {
        this(context, null);
    }

    public VuMeterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VuMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedValue value = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        paint.setColor(found ? value.data : 0xFF199EEB);
        java.util.Arrays.fill(levels, LOW);
        java.util.Arrays.fill(targets, LOW);
    }

    public void resume(boolean animate) {
        running = true;
        for (int i = 0; i < BARS; i++) {
            targets[i] = nextLevel();
            if (!animate) levels[i] = targets[i];
        }
        lastFrame = 0;
        invalidate();
    }

    public void stop(boolean animate) {
        running = false;
        for (int i = 0; i < BARS; i++) {
            targets[i] = LOW;
            if (!animate) levels[i] = LOW;
        }
        lastFrame = 0;
        invalidate();
    }

    private float nextLevel() {
        return 0.2f + 0.8f * random.nextFloat();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        float step = lastFrame == 0 ? 0 : SPEED * (now - lastFrame) / 1000f;
        lastFrame = now;
        boolean moving = false;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float gap = width / (BARS * 3f - 1f);
        float barWidth = gap * 2f;
        for (int i = 0; i < BARS; i++) {
            float diff = targets[i] - levels[i];
            if (Math.abs(diff) <= step) {
                levels[i] = targets[i];
                if (running) targets[i] = nextLevel();
            } else {
                levels[i] += Math.signum(diff) * step;
            }
            moving |= levels[i] != targets[i];
            float left = getPaddingLeft() + i * (barWidth + gap);
            float bottom = getPaddingTop() + height;
            canvas.drawRect(left, bottom - height * levels[i], left + barWidth, bottom, paint);
        }
        if (running || moving) postInvalidateOnAnimation();
    }
}
