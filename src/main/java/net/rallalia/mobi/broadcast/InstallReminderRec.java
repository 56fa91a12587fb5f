/*
 * Turns a reminder broadcast into a notification that opens InstallReminderNotify for the work
 * order named in the "wo" extra. The broadcast must carry extras, and its "id" extra becomes the
 * request code of the pending intent.
 */
package net.rallalia.mobi.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.InstallReminderNotify;

public class InstallReminderRec extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        showNotification(context, intent);
    }

    private void showNotification(Context context, Intent intent) {

        Intent myIntent = new Intent(context, InstallReminderNotify.class);
        // The new-task flag is required to start an activity from a receiver's context.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        myIntent.putExtra("wo", intent.getExtras().getString("wo"));

        // Distinct request codes keep the pending intents separate, since extras are not compared
        // when matching them. A missing "id" reads as 0.
        Integer reqId = intent.getExtras().getInt("id");

        // One-shot, so the intent can be sent once, on the first tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqId, myIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification myNotification = new NotificationCompat.Builder(context)
                .setContentTitle("TECHLINK")
                .setContentText("Reminder WO #" + intent.getExtras().getString("wo"))
                .setTicker("Installer Reminder")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.techlink_app_icon)
                .setAutoCancel(true).build();

        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        Date dateTime = new Date();
        long millis = dateTime.getTime();

        // The id is the current time cut down to an int, so each reminder normally posts its own
        // notification instead of replacing an earlier one.
        notificationManager.notify((int)millis, myNotification);
    }
}
