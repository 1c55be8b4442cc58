/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library), which the registry does not
 * serve. Own code written from the app's calls, on platform views: a menu layout lies behind the activity's content,
 * and the content slides to the right to show it (and back), by toggle() or by a sideways drag. The content leaves a
 * strip of "behind offset" uncovered; the menu is darkened by the fade degree while it is covered.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private int touchModeAbove;
    private boolean fadeEnabled;
    private float fadeDegree;
    private boolean showing;
    private ValueAnimator animator;
    private float downX, downY, startOffset;
    private boolean dragging, downOnContent;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /** Only the left menu exists here. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** The width of the content strip left showing when the menu is open. */
    public void setBehindOffsetRes(int dimenRes) {
        ((LayoutParams) behind.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(dimenRes);
        requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        setOffset(above.getTranslationX());
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        setOffset(above.getTranslationX());
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the content always slides, as with SLIDING_CONTENT; the
        // library's SLIDING_WINDOW moves the whole window instead.
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child, child.getLayoutParams());
        }
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        above.setBackground(a.getDrawable(0));
        a.recycle();
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        slideTo(!showing, animate);
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - ((LayoutParams) behind.getLayoutParams()).rightMargin);
    }

    private void slideTo(boolean open, boolean animate) {
        showing = open;
        if (animator != null) animator.cancel();
        if (open) behind.setVisibility(VISIBLE);
        float target = open ? menuWidth() : 0;
        if (!animate) {
            setOffset(target);
            if (!open) behind.setVisibility(INVISIBLE);
            return;
        }
        animator = ValueAnimator.ofFloat(above.getTranslationX(), target);
        animator.setDuration(250);
        animator.addUpdateListener(a -> setOffset((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!showing) behind.setVisibility(INVISIBLE);
            }
        });
        animator.start();
    }

    private void setOffset(float offset) {
        above.setTranslationX(offset);
        int width = menuWidth();
        float openness = width > 0 ? offset / width : 1f;
        // Fades by lowering the menu's alpha, so what lies under it shows through; the library
        // draws black over the menu instead.
        behind.setAlpha(fadeEnabled ? 1f - fadeDegree * (1f - openness) : 1f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (showing && (animator == null || !animator.isRunning())) setOffset(menuWidth());
    }

    // While the menu is open, a touch on the uncovered content strip belongs to this view (a tap closes the menu);
    // in full-screen touch mode a sideways drag over the content opens or closes it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = above.getTranslationX();
                dragging = false;
                downOnContent = showing && downX >= startOffset;
                return downOnContent;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Only full-screen mode starts a drag; the library's margin mode, which drags from
                // the screen edge, acts here like no touch mode.
                if (touchModeAbove == TOUCHMODE_FULLSCREEN && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY) && (showing ? dx < 0 : dx > 0)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && touchModeAbove == TOUCHMODE_FULLSCREEN && Math.abs(dx) > touchSlop) dragging = true;
                if (dragging) {
                    if (animator != null) animator.cancel();
                    behind.setVisibility(VISIBLE);
                    setOffset(Math.max(0, Math.min(menuWidth(), startOffset + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) slideTo(above.getTranslationX() > menuWidth() / 2f, true);
                else if (downOnContent && showing) slideTo(false, true);
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
