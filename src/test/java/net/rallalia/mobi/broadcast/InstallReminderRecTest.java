/*
 * Tests the install reminders that Home schedules after an installer signs in. Each work order
 * scheduled later today gets an alarm for InstallReminderRec 30 minutes before its GMT time, plus
 * a notification row in the database that starts as not notified. Firing the alarm posts a
 * notification, and its content intent opens the InstallReminderNotify prompt. A work order whose
 * reminder time has already passed gets no alarm. scheduledAt reads a work order's time back from
 * server.data to check each alarm's trigger.
 */
package net.rallalia.mobi.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.activity.InstallReminderNotify;
import net.rallalia.mobi.database.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InstallReminderRecTest extends ServerTest {

    @Test
    public void todaysWorkOrdersGetAReminderWhoseTapOpensItsPrompt() throws Exception {
        Harness.scheduleTodayAhead(server);
        Harness.signIn(server, "installer", "secret");
        Harness.follow(HomeActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Waits until exactly two reminder alarms exist, one for each work order that the schedule
        // puts later today.
        Harness.waitUntil("reminder alarms", () -> alarms.getScheduledAlarms().size() == 2);
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(InstallReminderRec.class.getName(), intent.getComponent().getClassName());
            String wo = intent.getStringExtra("wo");
            // Each alarm fires 30 × 60 × 1000 = 1,800,000 ms before its work order's scheduled
            // time.
            assertEquals(scheduledAt(wo) - 30 * 60 * 1000, alarm.getTriggerAtMs());
            if (wo.equals("1001")) {
                reminder = alarm;
            }
        }
        Transaction.NotificationModel row = new Transaction(RuntimeEnvironment.getApplication()).getNotification("1001");
        // The stored reminder row exists but is still marked "0" until the alarm fires.
        assertEquals("0", row.isNotified);

        alarms.fireAlarm(reminder);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Harness.waitUntil("reminder notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Reminder WO #1001", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent is the same as tapping the notification, and it must open the
        // prompt screen.
        notification.contentIntent.send();
        InstallReminderNotify prompt = Harness.follow(InstallReminderNotify.class);
        assertEquals("You are scheduled at 1001 in 30 minutes", ((TextView) prompt.findViewById(R.id.tv1)).getText().toString());
    }

    @Test
    public void aReminderWhoseTimeHasPassedIsNotSet() {
        // Formats the current time in GMT with a literal GMT suffix, the same shape scheduledAt
        // parses. The time therefore lands on that work order's scheduled time, when its 30-minute
        // reminder point is already past.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'") {{
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }}.format(new Date());
        server.data.getAsJsonArray("workorders").get(4).getAsJsonObject().getAsJsonObject("scheduled").addProperty("gmtTime", now);
        Harness.signIn(server, "installer", "secret");
        Harness.follow(HomeActivity.class);
        Transaction trans = new Transaction(RuntimeEnvironment.getApplication());
        // The notification row for 1005 is written while reminders are processed. Waiting for it
        // means the alarms have been decided before the loop checks them.
        Harness.waitUntil("reminders", () -> trans.getNotification("1005") != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Every alarm left is for 1001, so none was set for the work order whose time was moved to
        // now.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals("1001", shadowOf(alarm.operation).getSavedIntent().getStringExtra("wo"));
        }
    }

    private long scheduledAt(String wo) throws Exception {
        for (JsonElement e : server.data.getAsJsonArray("workorders")) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("id").getAsString().equals(wo)) {
                String gmt = order.getAsJsonObject("scheduled").get("gmtTime").getAsString();
                // The z pattern parses the zone name in the text, such as GMT, so the result is an
                // absolute epoch time whatever the default zone is.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(gmt).getTime();
            }
        }
        throw new AssertionError("No work order " + wo);
    }
}
