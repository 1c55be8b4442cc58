/*
 * Stand-in for top.gardario.circularanim.CircularAnim (the CircularAnim library), which the registry does not serve.
 * Own code written from the app's calls: fullActivity(activity, view).colorOrImageRes(res).duration(ms).go(listener)
 * grows a circle of the colour or image from the view's centre until it covers the activity, then calls the listener;
 * the cover is taken away a moment later.
 */
package top.gardario.circularanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

public class CircularAnim {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public static FullActivityBuilder fullActivity(Activity activity, View triggerView) {
        return new FullActivityBuilder(activity, triggerView);
    }

    public static class FullActivityBuilder {
        private final Activity activity;
        private final View triggerView;
        private int colorOrImageRes = android.R.color.white;
        private long duration = 600;

        FullActivityBuilder(Activity activity, View triggerView) {
            this.activity = activity;
            this.triggerView = triggerView;
        }

        public FullActivityBuilder colorOrImageRes(int res) {
            colorOrImageRes = res;
            return this;
        }

        public FullActivityBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public void go(OnAnimationEndListener listener) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int[] at = new int[2];
            int[] decorAt = new int[2];
            triggerView.getLocationInWindow(at);
            decor.getLocationInWindow(decorAt);
            float cx = at[0] - decorAt[0] + triggerView.getWidth() / 2f;
            float cy = at[1] - decorAt[1] + triggerView.getHeight() / 2f;
            Reveal reveal = new Reveal(activity, ContextCompat.getDrawable(activity, colorOrImageRes), cx, cy);
            decor.addView(reveal, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            float w = Math.max(cx, decor.getWidth() - cx);
            float h = Math.max(cy, decor.getHeight() - cy);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) Math.hypot(w, h));
            animator.setDuration(duration);
            animator.addUpdateListener(a -> reveal.setRadius((float) a.getAnimatedValue()));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null) listener.onAnimationEnd();
                    reveal.postDelayed(() -> decor.removeView(reveal), 1000);
                }
            });
            animator.start();
        }
    }

    /** The growing circle: the drawable clipped to a circle around the trigger view's centre; it takes all touches. */
    private static class Reveal extends View {
        private final Drawable drawable;
        private final float cx, cy;
        private final Path circle = new Path();
        private float radius;

        Reveal(Context context, Drawable drawable, float cx, float cy) {
            super(context);
            this.drawable = drawable;
            this.cx = cx;
            this.cy = cy;
            setClickable(true);
        }

        void setRadius(float radius) {
            this.radius = radius;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            circle.reset();
            circle.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
