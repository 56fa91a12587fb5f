/*
 * Registers itself as a LocationListener when created and unregisters when destroyed, so fixes are
 * handled only while the service exists. Each fix becomes a signed POST: the stored login response
 * supplies the token, the static CustomHeader.header is filled with method, URI and form
 * parameters, and the MD5 of its signature for one timestamp becomes the authorization value
 * before RestService sends latitude and longitude. These header fields are set right before the
 * call that uses them, because CustomHeader.header is a single static value.
 */
package net.rallalia.mobi.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.Gson;

import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.TechLinkApplication;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;

/**
 * Sends the device location to the server while an installer is signed in. Listens to the GPS
 * and network providers that the device has.
 */
public class LocationUpdateService extends Service implements LocationListener {

    /**
     * The minimum interval, 60000 ms or one minute, and minimum distance, 50 m, handed to
     * requestLocationUpdates for each provider.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 50;

    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            // Only providers that the device lists are requested, since requestLocationUpdates
            // rejects an unknown provider; when both exist, fixes from each arrive here and each
            // one is posted.
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes every registration made with this listener, so no post is made after the service
        // is gone.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        postLocation(location.getLatitude(), location.getLongitude());
    }

    private void postLocation(double latitude, double longitude) {
        // Reads and parses the stored login response on every fix, so a newly stored token is used
        // from the next post; a sign-in must have stored a response first.
        String loginResponse = new Transaction(this).getLoginResponse();
        PostAuthTokenModel authTokenModel = new Gson().fromJson(loginResponse, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(authTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        CustomHeader.header.setUri(GlobalVariables.LOCATION_API);

        // One timestamp feeds both the signature and the authorization string, so the two always
        // carry the same value.
        String timeStamp = CustomHeader.header.getTimestamp();
        // Same order and number formatting as the form fields that postLocation sends.
        CustomHeader.header.setParameter("lat=" + latitude + "&lng=" + longitude);
        // Computed only after method, URI and parameter are set on the header, then reduced to 32
        // hex digits by getMd5Hash.
        String signature = ConvertStringToMD5.getMd5Hash(CustomHeader.header.getSignature(timeStamp));

        // Three colon-separated parts in this order: token, timestamp and signature.
        String authorization = CustomHeader.header.getToken() + ":"
                + timeStamp + ":"
                + signature;
        CustomHeader.header.setxAuthorization(authorization);

        RestService service = TechLinkApplication.getInstance().getRestAdapter().create(RestService.class);
        // The callback gets the application context and SERVICE_MODE.LOCATION, so the answer is
        // handled apart from any screen.
        service.postLocation(latitude, longitude,
                new MyCallback<>(getApplicationContext(), null, false, null, GlobalVariables.SERVICE_MODE.LOCATION));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
