/*
 * Checks where the splash screen leads and that the local database opens after an older version
 * number. The first two tests build SplashActivity and advance the paused main looper by three
 * seconds. A fresh install then ends on the login screen, and so does a stored login response that
 * has no user record. The third test marks the asset database with version 6 and then does a round
 * trip through Transaction.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.AssetDatabaseHelper;
import net.rallalia.mobi.database.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshInstallOpensLoginWithItsFields() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the main looper's clock forward so that messages the splash posts with a delay of
        // up to three seconds run before the test looks for the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LoginActivity login = Harness.follow(LoginActivity.class);
        assertNotNull((EditText) login.findViewById(R.id.editText_username));
        assertNotNull((EditText) login.findViewById(R.id.editText_password));
        // After the login screen, nothing else was started, so the splash opened only one screen.
        assertEquals(null, Harness.nextStarted());
    }

    @Test
    public void aStoredLoginWithoutItsUserOpensLogin() {
        // The stored response has a token and a userId but no matching user row, and the splash
        // must still send the user to login.
        new Transaction(RuntimeEnvironment.getApplication()).insertLoginResponse("{\"code\":200,\"data\":{\"token\":\"t\",\"userId\":1}}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
    }

    @Test
    public void anUpdateFromAnOlderDatabaseVersionUpgradesTheFileInUse() {
        // Sets the file's version to 6 before Transaction opens it, so Transaction's open sees an
        // older version number than its own.
        new AssetDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().setVersion(6);
        Transaction trans = new Transaction(RuntimeEnvironment.getApplication());
        trans.insertWODetails("1001", "{\"code\":200}", "");
        assertEquals("{\"code\":200}", trans.getWO_DetailsModel("1001")[0]);
    }
}
