/*
 * Checks how RegistrationIntentService posts the push token. After sign-in the home screen starts
 * the service, and each run posts the user id, platform, device id and the same token to
 * /api/1/pushtoken. Without a stored login, nothing is posted and the sent flag is stored as
 * false. startedRegistration picks the registration intent out of the services the app has
 * started, and run drives the service with it.
 */
package net.rallalia.mobi.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest extends ServerTest {

    @Test
    public void homeRegistersTheSameTokenForTheInstallEachTime() {
        // A device has an ANDROID_ID; Robolectric starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        Harness.signIn(server, "installer", "secret");
        Harness.follow(HomeActivity.class);
        Intent registration = startedRegistration();
        // The same intent runs twice; the InstanceID stub keeps the token in preferences, so the
        // second post carries the token of the first.
        run(registration);
        Harness.waitUntil("first push token", () -> server.calls("POST", "/api/1/pushtoken").size() == 1);
        run(registration);
        Harness.waitUntil("second push token", () -> server.calls("POST", "/api/1/pushtoken").size() == 2);

        JsonArray tokens = server.data.getAsJsonArray("pushtokens");
        JsonObject push = tokens.get(0).getAsJsonObject();
        assertEquals(1, push.get("userId").getAsInt());
        assertEquals("gcm", push.get("platform").getAsString());
        assertEquals("a1b2c3d4e5f60789", push.get("deviceid").getAsString());
        assertEquals(push.get("regtoken"), tokens.get(1).getAsJsonObject().get("regtoken"));
        // After a successful post the sent flag is true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void withoutAStoredLoginNothingIsSentAndTheTokenIsMarkedUnsent() {
        run(new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class));
        // The wait is on the key existing at all, since false is the value this test expects.
        Harness.waitUntil("the attempt", () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains(QuickstartPreferences.SENT_TOKEN_TO_SERVER));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
        assertEquals(0, server.calls("POST", "/api/1/pushtoken").size());
    }

    private static Intent startedRegistration() {
        // Drains the started services until a registration intent turns up; other services started
        // with the home screen are skipped and consumed.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (RegistrationIntentService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("RegistrationIntentService was not started");
    }

    private static void run(Intent intent) {
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
    }
}
