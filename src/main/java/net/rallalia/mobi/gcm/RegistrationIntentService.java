/*
 * Fetches a push registration token on a background worker thread and sends it to the server's
 * /api/1/pushtoken endpoint. onHandleIntent gets the token from InstanceID and passes it to
 * sendPushToken, which signs the request with the stored login token and issues it through the
 * application's RestAdapter. Any exception on this path, including one thrown inside
 * sendPushToken, records SENT_TOKEN_TO_SERVER as false in the default preferences. Reaching the
 * end records it as true.
 */
package net.rallalia.mobi.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.TechLinkApplication;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService implements RestCallback {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locking on the interned TAG string serializes token requests across every instance
            // of this service in the process.
            synchronized (TAG) {
                String projectNumber = "YOUR_GCM_SENDER_ID";
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(projectNumber,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token: " + token);
                sendPushToken(token);
                // The flag is written once the request has been handed to Retrofit with a
                // callback, not when the server answers.
                sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    public void sendPushToken(String pushID) {
        Transaction transaction = new Transaction(this);
        String loginResponse = transaction.getLoginResponse();
        // With no stored login response Gson returns null, so the following getData call throws;
        // onHandleIntent catches this and records it as a failure.
        PostAuthTokenModel authTokenModel = new Gson().fromJson(loginResponse, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(authTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        CustomHeader.header.setUri("/api/1/pushtoken");

        // One timestamp is read and used both for the signature and inside the authorization
        // value, so the two agree.
        String timeStamp = CustomHeader.header.getTimestamp();
        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The token, method, URI and this parameter string are all set on the shared header before
        // getSignature is called. An example parameter is
        // "platform=gcm&deviceid=abc&regtoken=xyz".
        CustomHeader.header.setParameter("platform=gcm&deviceid=" + deviceId + "&regtoken=" + pushID);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        // The authorization value has the form token:timestamp:md5(signature).
        String authorization = CustomHeader.header.getToken() + ":"
                + timeStamp + ":"
                + signature;

        CustomHeader.header.setxAuthorization(authorization);
        TechLinkApplication application = (TechLinkApplication) getApplication();
        RestAdapter restAdapter = application.getRestAdapter();
        RestService service = restAdapter.create(RestService.class);
        service.sendPushToken("gcm", deviceId, pushID, new MyCallback<>(getApplication(), this, false, null, "Loading...", GlobalVariables.SERVICE_MODE.PUSH_TOKEN));
    }

    @Override
    public void onSuccess(Object modelClass, Response response, GlobalVariables.SERVICE_MODE TAG) {

    }

    @Override
    public void onFailure(RetrofitError errorModel, GlobalVariables.SERVICE_MODE TAG) {

    }
}
