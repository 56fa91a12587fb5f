/*
 * Drives the sync step by step. A resumed MainActivity schedules a repeating alarm, and a tick of
 * that alarm starts UpdateService. The pass then waits on a paused background executor until the
 * test releases it, and the main looper is idled so the screen refreshes. State shared across
 * steps is the application, the executor installed for all AsyncTask work in setUp, and the
 * MainActivity controller, which tearDown destroys unless it is already destroyed.
 */
package net.rallalia.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import net.rallalia.mobi.MainActivity;
import net.rallalia.mobi.R;
import net.rallalia.mobi.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The sync that base.BaseActivity screens run: alarm, UpdateService, AsyncUpdate, refresh of the resumed screens. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Holds each pass's background work until the test lets it run. */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Sends AsyncTask work to the paused executor, so a pass stays in progress until runAll
        // and its progress state can be observed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (!main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void resumeStartsTheAlarmWhoseTickRunsAPassThatRefreshesTheScreen() {
        // The resumed screen's alarm repeats every 60000 ms.
        assertEquals(60000, alarms().peekNextScheduledAlarm().interval);
        tick();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, startedService());
        service.create().startCommand(0, 1);
        // The pass is held by the paused executor, so the in-progress flag and the progress
        // spinner are both on at this point.
        assertTrue(Preferences.getSyncInProgress(app));
        assertEquals(View.VISIBLE, progress().getVisibility());

        endPass();
        // The users text changes only after the pass has run and the main looper has delivered the
        // result.
        assertTrue(users().endsWith("\n2\ninstaller@test.example"));
        assertFalse(Preferences.getSyncInProgress(app));
        assertEquals(View.GONE, progress().getVisibility());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRequestDuringAPassRunsOneMorePassAfterIt() {
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        // A start request made while a pass is held records a new intent, which reaches the
        // running service as a second command.
        UpdateService.startService(app);
        assertNotNull(startedService());
        service.startCommand(0, 2);
        // Only one task ran, so the second command did not start a parallel pass.
        assertEquals(1, background.runAll());
        ShadowLooper.idleMainLooper();
        assertTrue(users().endsWith("\n2\ninstaller@test.example"));

        // Afterwards the app starts the service again for the owed pass; once that ends, the
        // sync-needed flag is cleared and no further start is queued.
        Intent again = startedService();
        assertNotNull(again);
        Robolectric.buildService(UpdateService.class, again).create().startCommand(0, 3);
        endPass();
        assertTrue(users().endsWith("\n3\ninstaller@test.example"));
        assertFalse(Preferences.getSyncNeeded(app));
        assertNull(startedService());
    }

    @Test
    public void aServiceStartedOfflineRunsNoPassAndStops() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        assertFalse(Preferences.getSyncInProgress(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theAlarmStopsAtATickWithNoScreenInTheForeground() {
        // With the screen paused, the tick still starts the service but cancels the alarm.
        main.pause();
        tick();
        assertNotNull(startedService());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void tick() {
        try {
            // Fires the alarm's PendingIntent by hand, because Robolectric does not fire alarms on
            // its own.
            alarms().peekNextScheduledAlarm().operation.send();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private void endPass() {
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    /** The UpdateService intent the app started last, or null. */
    private Intent startedService() {
        Intent found = null;
        // Drains every started service and keeps the last UpdateService intent, so the queue is
        // empty afterwards and the next call only sees newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (UpdateService.class.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private View progress() {
        return main.get().getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
    }

    private String users() {
        return ((TextView) main.get().findViewById(R.id.txtUsers)).getText().toString();
    }
}
