/*
 * Broadcast receiver that drives background synchronization from a repeating system alarm.
 * startAlarm schedules the alarm, or starts UpdateService at once if the alarm's PendingIntent
 * already exists. Each alarm tick starts UpdateService and stops the alarm once the app is no
 * longer in the foreground. The schedule, the existence check and stopAlarm all build the same
 * intent with ACTION and REQUEST_CODE, which lets them find one another's PendingIntent.
 */
package net.rallalia.mobi.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.rallalia.mobi.base.BaseActivity;
import net.rallalia.mobi.utils.LogUtils;

/**
 * General manager for synchronization in background
 */
public class AlarmManager extends BroadcastReceiver {
    private static final String TAG = AlarmManager.class.getName();
    private static final String ACTION = "SYNCHRONISATION_ACTION";
    private static final int REQUEST_CODE = 1337;
    private static final int ALARM_TIMER_MIN = 1; // time in minutes

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.w("Broadcast receiver: onReceive");
        UpdateService.startService(context);
        // Once stopped here, the alarm stays off until startAlarm is called again.
        if (!BaseActivity.isAppInForeground()) {
            stopAlarm(context);
        }
    }

    public void startAlarm(Context context) {
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManager.class);
        i.setAction(ACTION);

        if (isAlarmRunning(context, i)) {
            LogUtils.i(TAG, "Alarm already running, fire service");
            UpdateService.startService(context.getApplicationContext());
        } else {
            LogUtils.i(TAG, "starting Synchronization Alarm manager");
            // real time interval
            int interval = 1000 * 60 * ALARM_TIMER_MIN; //  minuta

            PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, i, PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC starting at the current time fires the first tick right away and does not wake a
            // sleeping device.
            am.setRepeating(android.app.AlarmManager.RTC, System.currentTimeMillis(), interval, pi);
        }
    }

    private boolean isAlarmRunning(Context context, Intent intent) {
        return (PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * Stop alarm manager for synchronisation and position update
     *
     * @param context
     */
    public void stopAlarm(Context context) {
        LogUtils.i(TAG, "stopping Synchronization Alarm manager");
        Intent intent = new Intent(context, AlarmManager.class);
        intent.setAction(ACTION);
        PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in isAlarmRunning
        // return null, so a later startAlarm schedules a new alarm.
        sender.cancel();
    }
}
