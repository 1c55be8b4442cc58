package com.valnerix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.valnerix.android.R;

import java.util.Locale;

/**
 * The sleep timer's round dial. Dragging round the ring sets the time in whole minutes, one turn
 * being two hours; the arc and the text in the middle show the time left. startTimer counts down
 * once a second until 0, then reports onTimerStop.
 */
public class CircleTimerView extends View {

    /**
     * One full turn of the dial, in seconds: 7200 s is 360 degrees, so 1800 s draws a quarter arc.
     */
    private static final int MAX_TIME = 2 * 60 * 60;
    /**
     * Dragging snaps the time to multiples of 60 s, so it is always whole minutes.
     */
    private static final int STEP = 60;

    /**
     * Every time passed to these callbacks is in seconds.
     */
    public interface CircleTimerListener {
        void onTimerStop();

        void onTimerStart(int time);

        void onTimerPause(int time);

        // Each second of the countdown.
        void onTimerTimingValueChanged(int time);

        // The user let go of the dial.
        void onTimerSetValueChanged(int time);

        // The user is moving the dial.
        void onTimerSetValueChange(int time);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CircleTimerListener listener;
    /**
     * Seconds left. Nothing clamps it, so setCurrentTime may store any value.
     */
    private int currentTime;
    private boolean running;

    /**
     * Each tick lowers the time before it reports it. The listener therefore sees 0 through
     * onTimerTimingValueChanged and then gets onTimerStop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            currentTime--;
            invalidate();
            if (listener != null) listener.onTimerTimingValueChanged(currentTime);
            // Reposting only while time is left means no tick is pending once the count reaches 0.
            if (currentTime > 0) {
                handler.postDelayed(this, 1000);
            } else {
                running = false;
                if (listener != null) listener.onTimerStop();
            }
        }
    };

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.colorGrey));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorBlue));
        knobPaint.setColor(ContextCompat.getColor(context, R.color.colorBlue));
        // The text takes the theme's main text colour, so it reads on the dark and light sheets.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textPaint.setColor(a.getColor(0, ContextCompat.getColor(context, R.color.colorBlue)));
        a.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36 * density);
    }

    public void setCircleTimerListener(CircleTimerListener listener) {
        this.listener = listener;
    }

    public void setCurrentTime(int seconds) {
        currentTime = seconds;
        invalidate();
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void startTimer() {
        // A second start would post a second tick, and the count would then fall two seconds per
        // second. Zero or less has nothing to count down.
        if (running || currentTime <= 0) return;
        running = true;
        // The first tick comes one second after the start, so the full starting time stays on
        // screen for that second.
        handler.postDelayed(tick, 1000);
        if (listener != null) listener.onTimerStart(currentTime);
    }

    public void pauseTimer() {
        // This runs and reports onTimerPause even when no countdown is running.
        handler.removeCallbacks(tick);
        running = false;
        if (listener != null) listener.onTimerPause(currentTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are dropped so that none fire after the view leaves the window. Clearing
        // running lets startTimer start again later.
        handler.removeCallbacks(tick);
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The knob (1.5 times the ring's width in radius) must fit inside the view.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth() * 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // The arc is a share of two hours, e.g. 5400 s gives 270 degrees.
        float sweep = 360f * currentTime / MAX_TIME;
        canvas.drawArc(oval, -90, sweep, false, arcPaint);
        // Canvas angle 0 is at 3 o'clock. Subtracting 90 puts the knob at the arc's end, measured
        // from 12 o'clock.
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                ringPaint.getStrokeWidth() * 1.5f, knobPaint);

        // For example, 3725 s splits into 1 h, 2 min and 5 s and shows "1:02:05". Under an hour it
        // shows "MM:SS".
        int h = currentTime / 3600, m = currentTime % 3600 / 60, s = currentTime % 60;
        // Locale.US keeps ASCII digits whatever the device language.
        String text = h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
        // The baseline moves down by half of ascent plus descent, which centres the text on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // Keep the pager and the bottom sheet from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Clockwise angle from 12 o'clock, e.g. 3 o'clock is a quarter turn: 30 minutes.
                double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                // atan2 gives -180..180. Wrapping brings it to 0..360, so 9 o'clock becomes 270
                // degrees, or 90 minutes.
                if (degrees < 0) degrees += 360;
                // This rounds to the nearest minute. For example, 91 degrees gives 30.33 minutes,
                // which becomes 30, or 1800 s.
                setCurrentTime((int) Math.round(degrees / 360 * MAX_TIME / STEP) * STEP);
                if (listener != null) listener.onTimerSetValueChange(currentTime);
                return true;
            }
            // Only on release is the final value reported; moves report through
            // onTimerSetValueChange.
            case MotionEvent.ACTION_UP:
                if (listener != null) listener.onTimerSetValueChanged(currentTime);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
