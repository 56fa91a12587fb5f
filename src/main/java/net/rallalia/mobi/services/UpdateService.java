package net.rallalia.mobi.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.Preferences;

/**
 * Update service to handle synchronization of data with server.
 * Implements {@link SynchronizationListener} to manage additional restarts of synchronization
 * in case of 'SyncNeeded' call during synchronization process
 */
public class UpdateService extends Service implements SynchronizationListener {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A pass starts only when none is in progress and the device is connected. Without one the
        // service stops, so that the next startService starts it again.
        if (!Preferences.getSyncInProgress(getApplicationContext()) && Connectivity.isConnected(getApplicationContext())) {
            AsyncUpdate asyncUpdate = new AsyncUpdate(getApplicationContext(), this);
            asyncUpdate.execute();
        } else {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent is not
        // read, so a null redelivery does no harm.
        return START_STICKY;
    }

    /**
     * Method executes AsyncUpdate task to handle all synchronization orders
     * All other synchronization calls should be managed by this method to prevent
     * multiple synchronizations work at the assync task at the same time
     *
     * @param context
     */
    public static void startService(Context context) {
        // if called for some other reason, then startService,
        // it will end on onSynchronizationCompleted() and start again
        Preferences.setSyncNeeded(context, true);

        // While the service runs, setting SyncNeeded above is enough: onSynchronizationCompleted
        // picks it up.
        if (!isServiceRunning(context)) {
            Intent serviceIntent = new Intent(context, UpdateService.class);
            context.startService(serviceIntent);
        }
    }

    private static boolean isServiceRunning(Context context) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists all running services; the match is on the class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UpdateService.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onSynchronizationCompleted(Context context) {
        // The service stops after every pass. AsyncUpdate clears SyncNeeded when it starts, so the
        // flag is true here only if a new request came in during the pass.
        stopSelf();

        // in case that synchronization service needs to be restarted another
        // trigger of async should not be called
        if (Preferences.getSyncNeeded(context)) {
            // we can pass context because service is not yet stopped
            UpdateService.startService(context);
        }
    }
}
