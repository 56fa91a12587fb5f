/*
 * A static helper that maps a file's extension to a MIME type through MimeTypeMap and starts an
 * ACTION_VIEW intent for the file's file Uri.
 */
package net.rallalia.mobi.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens a stored file in whichever app handles its type, as told by the file's extension.
 */
public class OpenFile {

    /**
     * Throws ActivityNotFoundException when no app handles the type.
     */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        // Takes the text after the last dot, lower-cased. A name with no dot yields the whole
        // name, so "README" looks up "readme"; an unknown extension leaves mimeType null.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // A context that is not an activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
