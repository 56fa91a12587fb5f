/*
 * Robolectric tests that open the install-reminder prompt for work order 1001 the way its
 * notification would, pick a delay and sometimes a reason, and then check both sides of the
 * result. The server side is the ETA stored on the first work order of the server data; the device
 * side is the notification row kept by Transaction. openPrompt signs in and then clears the shared
 * header token, so the prompt must work without a token already held. assertEta and assertMarked
 * read the state that the screens leave behind, so they are called only after the screen has
 * finished.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.database.Transaction;

import net.renladex.lib.core.CustomHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class InstallReminderNotifyTest extends ServerTest {

    @Test
    public void runningLateWithAReasonPostsTheEtaAndMarksTheReminder() {
        // The prompt row clicked here, followed by rl2 on the delay screen, is what yields delay
        // "10" with reason "Traffic", as the two asserts below confirm.
        openPrompt().findViewById(R.id.rl3).performClick();
        InstallReminderDelay delay = Harness.follow(InstallReminderDelay.class);
        delay.findViewById(R.id.rl2).performClick();
        // The ETA is posted off the main thread and the delay screen finishes only once that is
        // done, so the asserts must wait for it or they would read the server data too early.
        Harness.waitUntil("ETA sent", delay::isFinishing);

        assertEta("10", "Traffic");
        assertMarked("10");
    }

    @Test
    public void anotherReasonMustBeTypedBeforeItIsSent() {
        openPrompt().findViewById(R.id.rl6).performClick();
        Harness.follow(InstallReminderDelay.class).findViewById(R.id.rl5).performClick();
        InstallReminderOther other = Harness.follow(InstallReminderOther.class);
        EditText reason = (EditText) other.findViewById(R.id.et1);
        other.findViewById(R.id.rl3).performClick();
        // The first click, with the reason field still empty, only sets this error on the field
        // and neither sends anything nor finishes the screen.
        assertEquals("Enter some reason here", reason.getError().toString());

        reason.setText("Gate locked, waiting for the client");
        other.findViewById(R.id.rl3).performClick();
        Harness.waitUntil("ETA sent", other::isFinishing);
        // Exactly one POST shows that the refused click sent nothing and only the second click,
        // with a reason typed, reached the server.
        assertEquals(1, server.calls("POST", "/api/1/workorder/1001/eta").size());
        assertEta("30+", "Gate locked, waiting for the client");
        assertMarked("30+");
    }

    @Test
    public void onTimeMarksTheReminderWithoutPostingAndItIsNotSetAgain() {
        // This is set up before the prompt opens so that the alarms scheduled after reaching home
        // can be counted; the single alarm, for 1005, shows that 1001 is not scheduled again once
        // it has been marked.
        Harness.scheduleTodayAhead(server);
        InstallReminderNotify prompt = openPrompt();
        prompt.findViewById(R.id.rl2).performClick();
        assertTrue(prompt.isFinishing());
        assertMarked("0");
        // The path is matched as a pattern, so this checks that no ETA was posted for any work
        // order, not only for 1001.
        assertEquals(0, server.calls("POST", "/api/1/workorder/\\d+/eta").size());

        Harness.follow(HomeActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The reminder alarms are set asynchronously after HomeActivity starts, so the test waits
        // for at least one before it asserts the exact count.
        Harness.waitUntil("reminder alarms", () -> !alarms.getScheduledAlarms().isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("1005", shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("wo"));
    }

    /** The prompt for work order 1001 as its notification opens it: in a fresh process, where no token is held yet. */
    private InstallReminderNotify openPrompt() {
        Harness.signIn(server, "installer", "secret");
        // Clearing the token after sign-in mimics a process started fresh from the notification,
        // where the stored login exists but no token is held in memory.
        CustomHeader.header.setToken(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallReminderNotify.class).putExtra("wo", "1001");
        return Robolectric.buildActivity(InstallReminderNotify.class, intent).setup().get();
    }

    private void assertEta(String delay, String reason) {
        // This relies on work order 1001 being the first entry of the server's "workorders" array.
        JsonObject eta = server.data.getAsJsonArray("workorders").get(0).getAsJsonObject().getAsJsonObject("eta");
        assertEquals(delay, eta.get("delay").getAsString());
        assertEquals(reason, eta.get("reason").getAsString());
    }

    private static void assertMarked(String delay) {
        // The row is read back through a new Transaction, so this checks what was persisted rather
        // than any state held by the screen.
        Transaction.NotificationModel row = new Transaction(RuntimeEnvironment.getApplication()).getNotification("1001");
        assertEquals("1", row.isNotified);
        assertEquals(delay, row.delay);
    }
}
