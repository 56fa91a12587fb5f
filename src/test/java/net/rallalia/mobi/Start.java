/*
 * Runs the app from its splash screen against the stub server and records the screen that results.
 * Advancing the main looper lets the splash start its next screen. open builds that screen from
 * the intent Harness returns. With a user given, the test signs in and waits until the server's
 * call count has stayed unchanged for half a second. The last screen is then drawn at 480 by 800
 * into a PNG, and its visible texts are printed depth first.
 */
package net.rallalia.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rallalia.mobi.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start (README): runs the stand-in server, launches SplashActivity under Robolectric as the Android host
 * would, follows it to the screen it opens, saves that screen as target/screen.png and prints its texts.
 * With -Dstart.user=NAME (and -Dstart.password, default "secret") it then signs in as that user and shows the
 * screen that the sign-in opens instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = Harness.startServer();
        System.out.println("Stand-in server at " + server.url());
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the paused main looper's clock forward three seconds, so work the splash posted
        // with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = open(Harness.nextStarted());
        String user = System.getProperty("start.user");
        if (user != null) {
            Harness.signIn(server, user, System.getProperty("start.password", "secret"));
            screen = open(Harness.nextStarted());
            // The screen's own calls are answered once the server has had none for half a second.
            int[] seen = {-1};
            long[] quietSince = {0};
            Harness.waitUntil("the screen's calls", () -> {
                if (server.calls.size() != seen[0]) {
                    seen[0] = server.calls.size();
                    quietSince[0] = System.currentTimeMillis();
                }
                // Example: the last change is seen at t=1000 ms, and polls at 1400 and 1600 ms
                // return false and then true.
                return System.currentTimeMillis() - quietSince[0] > 500;
            });
        }
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 layout, whatever size the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (saved as target/screen.png)");
        printTexts(root);
        server.stop();
    }

    private static Activity open(Intent next) throws Exception {
        // The activity is built with the very intent that was started, so its extras reach the
        // screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Work the new screen posted during setup runs before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void printTexts(View view) {
        // The method returns early here, so hidden views' children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint. A null hint turns into the string "null", which
            // the next check skips.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown)) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
