/*
 * Wraps AlertDialog.Builder so a titled message with the platform's OK and Cancel labels is shown
 * in one call. Neither method returns the dialog, so a caller cannot dismiss it from code.
 */
package net.rallalia.mobi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert dialogs: one with OK only, one with OK and Cancel.
 */
public class UtilityDialog {

    public static void openAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * okClickListener runs on OK; Cancel just closes the dialog.
     */
    public static void openOK_CancelAlert(Context context, DialogInterface.OnClickListener okClickListener,
                                          String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
