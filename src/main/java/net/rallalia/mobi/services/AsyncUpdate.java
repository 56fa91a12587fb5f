package net.rallalia.mobi.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import net.rallalia.mobi.base.BaseActivity;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.Preferences;

/**
 * One sync pass. The in-progress flag is set before it and cleared after it, so UpdateService
 * never starts a second pass while this one runs.
 */
public class AsyncUpdate extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private SynchronizationListener listener;

    public AsyncUpdate(Context context, SynchronizationListener listener) {
        this.context = context;
        this.listener = listener;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // set synchronization in progress to true
        Preferences.setSyncInProgress(context, true);

        // in this case we know that this code will be executed from UpdateService.startService(),
        // therefore, we can set sync needed to false
        Preferences.setSyncNeeded(context, false);

        // Progress is shown here on the UI thread and hidden again in onPostExecute.
        BaseActivity.setIndeterminateProgress(true);
        LogUtils.d("AsyncUpdate started!");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LogUtils.w("EXECUTING");
        // do synchronization here ...

        SystemClock.sleep(5000);
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        LogUtils.d("AsyncUpdate finished!");

        // set synchronization in progress to off
        Preferences.setSyncInProgress(context, false);

        BaseActivity.setIndeterminateProgress(false);
        // Observers run after the in-progress flag is cleared, so they see the sync as finished.
        BaseActivity.notifyObservers();

        // The listener runs last, so any restart it triggers is not blocked by the in-progress
        // check.
        if (listener != null) {
            listener.onSynchronizationCompleted(context);
        }
    }
}
