/*
 * Answers media-store queries with at most one row, so that code looking up a file through the
 * media store finds the file the test chose. Every requested column holds 1 except the data
 * column, which holds the static path. The row is left out when path is null or the query is for
 * image thumbnails. Inserts, updates and deletes change nothing and report nothing changed.
 */
package net.rallalia.mobi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The media store as the camera and the gallery fill it in the tests: one row that names the file in path, none
 * when path is null; the thumbnails stay empty, as on a device that has made none yet.
 */
public class MediaStoreRows extends ContentProvider {
    /**
     * Set by a test before it registers the provider. Being static, it keeps its value across
     * later queries and tests until a test sets it again.
     */
    public static String path;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Example: projection {_id, _data} gives the row {1, path}. Columns other than the
            // data column all get the integer 1.
            row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? path : 1;
        }
        // The row is built even when it is left out, so an empty result still carries the
        // requested columns.
        if (path != null && !uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
