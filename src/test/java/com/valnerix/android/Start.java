package com.valnerix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README, "Start"): runs the app as a phone would, with Robolectric as the host. It sets
 * up the phone's part and the replacement servers (stubs.host.Host), launches the activity that the
 * manifest's MAIN/LAUNCHER intent names, lets it settle, writes a screenshot of the window to
 * target/start.png and prints the texts on screen. It is no test and asserts nothing; `mvn test`
 * leaves it out (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The host's parts are set up before the launch intent is read or the activity built, so
        // its start already finds them.
        Host.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // getLaunchIntentForPackage returns null when the manifest names no MAIN/LAUNCHER
        // activity, and getComponent() then throws.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 40 rounds give background threads 2 s of real time (40 × 50 ms) and the main looper 4 s
        // of its own time (40 × 100 ms).
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View window = activity.getWindow().getDecorView();
        // Runs before the draw, because it ends the animations and the picture should show the
        // settled rows.
        showTexts(window);
        // At w360dp-h640dp-xhdpi (2×) the window is 720 × 1280 px.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** Prints the texts on screen, and ends the views' animations (the lists' rows fall in), as they are once settled. */
    private static void showTexts(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) ((ViewGroup) view).setLayoutAnimation(null);
        // Hidden views are not printed, and their children are not visited, so those children keep
        // their animations.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                showTexts(((ViewGroup) view).getChildAt(i));
    }
}
