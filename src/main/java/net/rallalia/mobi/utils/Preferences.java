/*
 * Stores two boolean sync flags, sync needed and sync in progress, in a private SharedPreferences
 * file named by KEY_APP. Each getter returns false until its setter has run. The setters use
 * apply, which updates the in-memory values at once and writes to disk in the background, so a
 * following get in the same process already sees the new value.
 */
package net.rallalia.mobi.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String KEY_APP = "TechLink";
    private static final String KEY_SYNC_NEEDED = "sync_needed";
    private static final String KEY_SYNC_IN_PROGRESS = "sync_in_progress";

    public static boolean getSyncNeeded(Context context) {
        return context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE).getBoolean(KEY_SYNC_NEEDED, false);
    }

    public static void setSyncNeeded(Context context, boolean sync) {
        SharedPreferences mine = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mine.edit();
        edit.putBoolean(KEY_SYNC_NEEDED, sync);
        edit.apply();
    }

    public static boolean getSyncInProgress(Context context) {
        return context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE).getBoolean(KEY_SYNC_IN_PROGRESS, false);
    }

    public static void setSyncInProgress(Context context, boolean inProgress) {
        SharedPreferences mine = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mine.edit();
        edit.putBoolean(KEY_SYNC_IN_PROGRESS, inProgress);
        edit.apply();
    }


}
