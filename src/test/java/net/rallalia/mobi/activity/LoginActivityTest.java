/*
 * Robolectric tests of sign-in against the ServerTest server, covering where each role lands,
 * which services start, what is stored locally, and how empty fields, a wrong password, a restart
 * and logout behave. Harness.signIn drives the login screen and Harness.follow picks up the
 * activity it started. Assertions on started services and activities read Robolectric's queues,
 * which are consumed as they are read, so the order of these reads matters.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.services.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    @Test
    public void installerSignsInToHomeAndLocationUpdatesStart() {
        Harness.signIn(server, "installer", "secret");
        // getNextStartedService takes the first service from the queue, so the location service
        // must be the first one started by an installer's sign-in.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), service.getComponent().getClassName());
        assertNotNull(Harness.follow(HomeActivity.class));
        // The stored user response is raw JSON text, and the quoted role name inside it is enough
        // to show that the installer's answer was saved.
        assertTrue(new Transaction(RuntimeEnvironment.getApplication()).getUserResponse().contains("\"installer\""));
    }

    @Test
    public void employeeAndClientSignInToHomeWithoutLocationUpdates() {
        for (String user : new String[]{"employee", "client"}) {
            Harness.signIn(server, user, "secret");
            // This drains every service started by this sign-in, so none of them may be the
            // location service; draining also leaves the queue empty for the next user in the
            // loop.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                assertTrue(!LocationUpdateService.class.getName().equals(i.getComponent().getClassName()));
            }
            assertNotNull(Harness.follow(HomeActivity.class));
        }
    }

    @Test
    public void applicantIsToldAndSentToTheStepTheServerNames() {
        Harness.signIn(server, "applicant", "secret");
        // An applicant gets this toast instead of the home screen.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.role_not_assigned),
                ShadowToast.getTextOfLatestToast());
        // The application record fetched here decides the next screen; the applicant's application
        // is 4, and its step leads to TechAgreementActivity.
        assertEquals(1, server.calls("GET", "/api/1/application/4").size());
        assertNotNull(Harness.follow(TechAgreementActivity.class));
    }

    @Test
    public void emptyFieldsAreRefusedWithoutSigningIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = (EditText) login.findViewById(R.id.editText_username);
        EditText password = (EditText) login.findViewById(R.id.editText_password);
        login.findViewById(R.id.button_login).performClick();
        // The check runs on the main looper, so the test waits for the error to appear; with both
        // fields empty only the username is flagged first.
        Harness.waitUntil("username error", () -> username.getError() != null);
        assertEquals(login.getString(R.string.enter_username), username.getError().toString());

        username.setText("installer");
        login.findViewById(R.id.button_login).performClick();
        Harness.waitUntil("password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.enter_password), password.getError().toString());
        // Neither refused click reached the token endpoint.
        assertEquals(0, server.calls("POST", "/api/1/auth/token").size());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_username)).setText("installer");
        ((EditText) login.findViewById(R.id.editText_password)).setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        Harness.waitUntil("failure alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert shows the server's own message text rather than a message from the app's
        // resources.
        assertEquals("Failure", shadowOf(alert).getTitle().toString());
        assertEquals("Invalid username or password", shadowOf(alert).getMessage().toString());
        // An empty stored login response shows that nothing was kept after the failed attempt.
        assertEquals("", new Transaction(login).getLoginResponse());
    }

    @Test
    public void startingAgainAfterSignInGoesStraightHome() {
        Harness.signIn(server, "employee", "secret");
        // This drains the HomeActivity start left by sign-in, so the nextStarted below sees only
        // what the splash screen starts.
        Harness.nextStarted();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen moves on only after a delay on the main looper, so idling for three
        // seconds lets that step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
    }

    @Test
    public void logoutFromTheSideMenuClearsTheStoredLogin() {
        Harness.signIn(server, "installer", "secret");
        HomeActivity home = Harness.follow(HomeActivity.class);
        // The side menu shows the installer's name taken from the stored login.
        assertEquals("Ivan Fitter", ((TextView) home.findViewById(R.id.profileName)).getText().toString());
        home.findViewById(R.id.logout).performClick();
        Transaction trans = new Transaction(home);
        assertEquals("", trans.getLoginResponse());
        // Logout both clears the stored login and sends the user to LoginActivity, and the home
        // screen finishes so that back cannot return to it.
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
