/*
 * Follows the location service for an installer. Signing in starts it, and each simulated GPS fix
 * is posted to /api/1/location, with the server keeping the last position under id 1. Logging out
 * from the home screen stops the service, and destroying it then leaves no listener on the
 * location manager.
 */
package net.rallalia.mobi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceTest extends ServerTest {

    @Test
    public void installerPositionIsPostedUntilLogoutStopsTheService() {
        Harness.signIn(server, "installer", "secret");
        // The first service started by the sign-in is taken to be this one and is run by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<LocationUpdateService> service =
                Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

        locations.simulateLocation(at(45.5017, -73.5673, 0));
        Harness.waitUntil("first position", () -> server.calls("POST", "/api/1/location").size() == 1);
        // The second fix comes 120000 ms later at another spot, and the server's stored position
        // becomes this one.
        locations.simulateLocation(at(45.5231, -73.6001, 120000));
        Harness.waitUntil("second position", () -> server.calls("POST", "/api/1/location").size() == 2);
        JsonObject last = server.data.getAsJsonObject("locations").getAsJsonObject("1");
        assertEquals(45.5231, last.get("lat").getAsDouble(), 1e-9);
        assertEquals(-73.6001, last.get("lng").getAsDouble(), 1e-9);

        HomeActivity home = Harness.follow(HomeActivity.class);
        home.findViewById(R.id.logout).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(LocationUpdateService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric only records the stop and does not tear the service down, so destroy is
        // called by hand before the listeners are checked.
        service.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    private static Location at(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        // Elapsed realtime is the same time in nanoseconds: 120000 ms gives 120000000000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }
}
