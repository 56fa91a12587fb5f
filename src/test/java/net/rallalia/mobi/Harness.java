/*
 * Static helpers for Robolectric tests that run against a StubServer: starting it and pointing the
 * app at it through system properties, moving work-order times, pumping the main looper until a
 * condition holds, signing in through the login screen, and picking started activities out of the
 * application's queue. Robolectric runs queued main-looper work only when told to, so every wait
 * here idles the looper in a loop. A test calls finishRequests before it ends so that late
 * Retrofit answers are not delivered into a later test.
 */
package net.rallalia.mobi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.rallalia.mobi.activity.LoginActivity;
import net.rallalia.mobi.utils.GlobalVariables;
import net.renladex.lib.core.RestCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.EOFException;
import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import retrofit.RetrofitError;

import stubserver.StubServer;

/** What the tests share: the stand-in server, waiting on the main looper, and following started screens. */
public final class Harness {

    private Harness() {
    }

    /** Starts a fresh stand-in server on a free port and points the app (and its W9 form link) at it. */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0);
        System.setProperty("techlink.endpoint", server.url());
        System.setProperty("techlink.w9form", server.url() + "/forms/fw9.pdf");
        return server;
    }

    /**
     * Moves today's work orders 1005 and 1001 to one and two hours from now, and sets a time zone in which
     * they fall on the same day as now and no other work order does, so that both reminders lie ahead at
     * any hour. ServerTest puts the time zone back.
     */
    public static void scheduleTodayAhead(StubServer server) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // The offset is minus the current UTC hour, but never below -10. At 07:30 UTC it is UTC-7,
        // so local time is 00:30 and 01:30 and 02:30 fall on the same day; at 15:00 UTC the -10
        // limit gives 05:00 local.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.max(-10, -now.getHour()))));
        for (JsonElement e : server.data.getAsJsonArray("workorders")) {
            JsonObject wo = e.getAsJsonObject();
            // Id 1005 moves one hour ahead and id 1001 two hours; every other order gets 0 and is
            // left unchanged.
            int ahead = "1005".equals(wo.get("id").getAsString()) ? 1 : "1001".equals(wo.get("id").getAsString()) ? 2 : 0;
            if (ahead > 0) {
                wo.getAsJsonObject("scheduled").addProperty("gmtTime",
                        now.plusHours(ahead).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'GMT'")));
            }
        }
    }

    /** Runs the main looper until the condition holds; Retrofit delivers its callbacks there. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds of wall time and checks about every 10 ms; the condition is
        // tested after each idle, so callbacks posted in the meantime count.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until no request of the app is under way, so that no answer of one test reaches the next. */
    public static void finishRequests() {
        // Treats any live thread whose name starts with "Retrofit-", other than "Retrofit-Idle",
        // as a request still in progress.
        waitUntil("the app's requests", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle")));
        // One more idle delivers any callback that the last request posted just before its thread
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports an end-of-stream failure of the GET of path to the screen twice in a row, as a server that keeps ending
     * its answers early would; waits for the one call made again and returns the message of the alert shown, or null. */
    public static String endOfStreamTwice(StubServer server, RestCallback screen, String path, GlobalVariables.SERVICE_MODE mode) {
        // Counts the earlier GETs of path so that only the single retry caused by the two failures
        // is awaited.
        int before = server.calls("GET", path).size();
        for (int i = 0; i < 2; i++) {
            // Calls the screen's failure handler directly, without a real request, passing an
            // EOFException wrapped in an IOException as a network error.
            screen.onFailure(RetrofitError.networkError(server.url() + path, new IOException(new EOFException())), mode);
        }
        waitUntil("one more request", () -> server.calls("GET", path).size() == before + 1);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the message of the most recent alert, which can be one shown before this call.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** Signs in on the login screen as a user would and waits for the answer to the user-info call. */
    public static LoginActivity signIn(StubServer server, String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_username)).setText(username);
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        // The path is a pattern that matches any numeric user id, for example /api/1/user/42.
        int before = server.calls("GET", "/api/1/user/\\d+").size();
        login.findViewById(R.id.button_login).performClick();
        waitUntil("user info", () -> server.calls("GET", "/api/1/user/\\d+").size() > before);
        // Sign-in counts as done when the login screen is finishing or has started another screen;
        // peeking leaves that intent in the queue for follow to take.
        waitUntil("stored user", () -> login.isFinishing() || nextStartedPeek() != null);
        return login;
    }

    /**
     * Unlike getNextStartedActivity, peeking does not remove the intent from the queue.
     */
    private static Intent nextStartedPeek() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start the given screen and opens it with that intent. */
    public static <T extends Activity> T follow(Class<T> screen) {
        final Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            Intent intent = nextStarted();
            // Started intents that have no component or name another screen are taken off the
            // queue and dropped, so a later follow call cannot find them.
            while (intent != null && (intent.getComponent() == null
                    || !screen.getName().equals(intent.getComponent().getClassName()))) {
                intent = nextStarted();
            }
            started[0] = intent;
            return intent != null;
        });
        // Builds the screen with the matched intent, so its extras reach onCreate.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }
}
