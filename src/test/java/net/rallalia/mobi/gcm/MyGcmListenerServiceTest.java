/*
 * Checks that a push message handled by MyGcmListenerService posts a notification only once
 * reminders are on, and that tapping it restarts the app at SplashActivity in a fresh task.
 * receive hands the message to the service as its start intent, the way the GcmListenerService
 * stub expects it. notifications reads everything the notification manager holds.
 */
package net.rallalia.mobi.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest extends ServerTest {

    @Test
    public void messageIsShownAndItsTapStartsTheAppAgain() throws Exception {
        Harness.signIn(server, "installer", "secret");
        Harness.follow(HomeActivity.class);
        receive("Work order 1001 was rescheduled");

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Work order 1001 was rescheduled",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the content intent starts an activity; both NEW_TASK and CLEAR_TASK must be set,
        // so the app opens from the splash screen on an emptied back stack.
        shown.get(0).contentIntent.send();
        Intent started = Harness.nextStarted();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void noNotificationBeforeRemindersAreSetOrAfterTheyAreTurnedOff() {
        // Nobody has signed in and no home screen has opened yet, so nothing is posted.
        receive("Before the app was opened");
        assertTrue(notifications().isEmpty());

        Harness.signIn(server, "installer", "secret");
        HomeActivity home = Harness.follow(HomeActivity.class);
        ((CheckBox) home.findViewById(R.id.cb_reminder_toggle)).setChecked(false);
        receive("After reminders were turned off");
        assertTrue(notifications().isEmpty());
    }

    private static void receive(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .putExtra("from", "1234567890").putExtra("message", message);
        // The extras other than from become the message data; startCommand runs onStartCommand,
        // which passes them to onMessageReceived.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
