/*
 * Callback a sync task invokes once a synchronization pass has finished.
 */
package net.rallalia.mobi.services;

import android.content.Context;

public interface SynchronizationListener {
    void onSynchronizationCompleted(Context context);
}
