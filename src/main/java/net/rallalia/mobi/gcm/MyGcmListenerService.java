/*
 * Receives push messages and, if the user has enabled them, posts a notification that opens the
 * splash screen. onMessageReceived reads the "message" extra and checks the "enable_gcm" string in
 * the "pref_notif" preferences, and only then does createNotification build and post the
 * notification.
 */
package net.rallalia.mobi.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.SplashActivity;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {


        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        String title = data.getString("title");
        String body = data.getString("body");

        SharedPreferences prefs = getSharedPreferences("pref_notif",
                Context.MODE_PRIVATE);
        String gcm_enabled = prefs.getString("enable_gcm", null);
        // A missing key gives null, and any value other than the exact string "true" (for example
        // "TRUE" or "1") suppresses the notification.
        if (gcm_enabled != null && "true".equals(gcm_enabled))
            createNotification(from, message);
    }

    private void createNotification(String from, String message) {
        Context context = getBaseContext();
        Random random = new Random();
        // The same random number serves as both notification id and PendingIntent request code, so
        // each message gets its own notification and its own one-shot intent rather than replacing
        // an earlier one.
        int notificationId = random.nextInt();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.techlink_app_icon)
                        .setContentTitle("Mobi by Techlink")
                        .setContentText(message)
                        .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

}
