/*
 * Runs the app's start-up once as a program rather than as a test. main drives JUnit over the
 * single launch test and turns its result into the exit code. launch builds SplashActivity and
 * then keeps building whichever activity the last one started, so the screen it ends on is the
 * last activity built. It then lays that screen's decor view out at a fixed 1080x1920, prints its
 * view tree and renders it into a PNG.
 */
package garlania.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import garlania.android.app.activities.SplashActivity;

/**
 * The start under Robolectric: starts the stand-in server, launches SplashActivity, follows it into the screen it opens,
 * waits until that screen's background work has ended (Host runs it in line) and its images have arrived (up to 3 s), prints the screen's views and texts and
 * writes target/screenshot.png. Run with
 * mvn -B test-compile exec:exec@launch (not a test: surefire's includes do not match it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * JUnitCore is used so the Robolectric runner still sets up the Android environment. Each
     * failure's trace goes to stderr, and the process exits 1 if any test failed, otherwise 0.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Host.start();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        // Each started intent is turned into its activity class by name and built with that same
        // intent. If A starts B and B starts C, the loop builds B and then C, and stops when C
        // started nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        Host.idle();
        View root = activity.getWindow().getDecorView();
        for (int wait = 0; wait < 60 && loading(root); wait++) { // the images the screen loads (Picasso's threads): up to 3 s
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        // The EXACTLY specs force the root to exactly w by h, whatever window size Robolectric set
        // up. Measure and layout have to run before dump and draw, so the printed bounds and the
        // bitmap match this size.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        dump(root, "");

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
    }

    /**
     * Answers true when any visible ImageView in the subtree still has no drawable. A view that is
     * not VISIBLE ends the search for its whole subtree, so hidden images are never waited for.
     */
    private static boolean loading(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() == null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (loading(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Prints one line per visible view, with children two spaces deeper. Left and top are relative
     * to the parent; TextViews and their subclasses also add their text.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " [" + v.getLeft() + "," + v.getTop()
                + " " + v.getWidth() + "x" + v.getHeight() + "]" + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
