/*
 * Opens, one after another, every activity the package manager lists for the app, once per role.
 * Before the screens open, the test signs in and stores a selected id, the stub server's jobs and
 * sites, and the selected job, work order and site in shared preferences. Each screen is set up
 * with the same extras and its pending requests are finished. It must then have a content view,
 * and it is torn down before the next one is built.
 */
package net.rallalia.mobi;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import net.rallalia.mobi.database.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every activity of the manifest opens, with a stored login and user of each role, so a missing view,
 * resource or class fails. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTest {

    @Test
    public void everyActivityOpensForInstaller() throws Exception {
        openAll("installer");
    }

    @Test
    public void everyActivityOpensForEmployee() throws Exception {
        openAll("employee");
    }

    @Test
    public void everyActivityOpensForClient() throws Exception {
        openAll("client");
    }

    private void openAll(String role) throws Exception {
        Harness.signIn(server, role, "secret");
        Transaction trans = new Transaction(RuntimeEnvironment.getApplication());
        // The stub server's jobs and sites are wrapped in a {"code":200,"data":...} envelope
        // before they are stored locally.
        trans.insertSelectedId("1", "1");
        trans.insertJobsData("{\"code\":200,\"data\":" + server.data.get("jobs") + "}", "");
        trans.insertSiteMaster("{\"code\":200,\"data\":" + server.data.get("sites") + "}", "");
        // Uses commit rather than apply, so the preferences are on disk before the first activity
        // is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFileJobs", 0).edit()
                .putString("selectedJobId", "7").putString("seleJobWoId", "1007").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit()
                .putString("selectedSiteId", "S-1001").commit();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_ACTIVITIES is what fills activities. Each name must load with Class.forName and be
        // an Activity subclass, or asSubclass throws.
        for (ActivityInfo info : pm.getPackageInfo("net.rallalia.mobi", PackageManager.GET_ACTIVITIES).activities) {
            Intent intent = new Intent().setClassName("net.rallalia.mobi", info.name).putExtra("wo", "1").putExtra("delay", "10");
            // setup() drives the activity through create, start, resume and visible, so inflation
            // or lookup errors surface on this line.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            // Requests the screen started are finished before the check, so their answers don't
            // reach the next screen.
            Harness.finishRequests();
            // The activity's name is the assertion message, so a failure names the screen.
            assertNotNull(info.name, controller.get().getWindow().getDecorView().findViewById(android.R.id.content));
            // Tearing each screen down before the next is built keeps only one activity alive at a
            // time.
            controller.pause().stop().destroy();
        }
    }
}
