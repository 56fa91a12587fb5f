/*
 * Gathers unrelated helpers: reading a Retrofit response body and its Last-Modified header, hiding
 * the keyboard when a non-text view is touched, formatting times, showing toasts, and decoding
 * Base64 into files. The instance holds no state, so the lazily created singleton only groups the
 * instance methods, and the static ones need no instance. All three file writers go through
 * writeBase64, which creates the folder, writes the decoded bytes, and turns decode or write
 * errors into null.
 */
package net.rallalia.mobi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.rallalia.mobi.model.DownloadDocumentModel;
import net.rallalia.mobi.model.DownloadPictureModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Shared helpers for responses, the soft keyboard, toasts and files written from Base64 data.
 */
public class UtilitySingleton {

    private static UtilitySingleton instance;

    /**
     * Creates the one instance lazily under the class lock; context is not used, so any context
     * can be passed.
     */
    public static synchronized UtilitySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new UtilitySingleton();
        }
        return instance;
    }

    /**
     * The body as text, or null with no response, no body, or a body already consumed.
     */
    public String getResponse(Response response) {
        if (response == null || response.getBody() == null) {
            return null;
        }
        try {
            // Copies the stream in 1 KB chunks until read returns -1 and then decodes all the
            // bytes at once as UTF-8, so a multi-byte character split across two chunks still
            // decodes correctly.
            InputStream in = response.getBody().in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Header names are compared ignoring case, so "last-modified" also matches, and the first
     * match wins; there is no null check, so response must not be null.
     */
    public static String getLastModified(Response response) {
        for (Header header : response.getHeaders()) {
            if ("Last-Modified".equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return "";
    }

    /**
     * Touching any view in the tree other than an EditText hides the soft keyboard.
     */
    public void setupUI(Activity activity, View view) {
        hideKeyboardOnTouch(activity, activity.getWindow(), view);
    }

    public void setupUI(Activity activity, Dialog dialog, ViewGroup view) {
        hideKeyboardOnTouch(activity, dialog.getWindow(), view);
    }

    /**
     * Walks the view tree depth-first. EditTexts get no listener, so tapping into a field keeps
     * the keyboard open, while the groups that contain them still get one; returning false lets
     * each touch go on to the view's own handling.
     */
    private void hideKeyboardOnTouch(final Activity activity, final Window window, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The focused view is read at touch time, not at setup, so its window token is
                    // current.
                    hideSoftKeyboard(activity, window.getCurrentFocus());
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideKeyboardOnTouch(activity, window, group.getChildAt(i));
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideSoftKeyboard(activity, activity.getCurrentFocus());
    }

    private static void hideSoftKeyboard(Activity activity, View focus) {
        // With no focused view there is no window token to use, so nothing is hidden.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static String getCurrentDateTime(long millis) {
        // Formats in the device's default time zone and locale; for example, millis 0 gives
        // "1970-01-01 00:00:00" when the zone is UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    public void ShowToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads go to shared storage so that other apps can open them. Each returns null when the
     * file cannot be written.
     */
    public File convertBitmapImageIntoFile(Context context, DownloadPictureModel model) {
        // File joins the child path under the storage root even though it starts with a slash,
        // giving .../TechLink/Pictures/Download.
        File dir = new File(Environment.getExternalStorageDirectory(), "/TechLink/Pictures/Download/");
        return writeBase64(dir, model.getData().getFilename(), model.getData().getFiledata());
    }

    public File convertDocIntoFile(Context context, DownloadDocumentModel model) {
        File dir = new File(Environment.getExternalStorageDirectory(), "/TechLink/Documents/Download/");
        return writeBase64(dir, model.getData().getFilename(), model.getData().getFiledata());
    }

    /**
     * Writes the decoded image into the app's private files and returns its path, or null.
     */
    public String convertBitmapStringIntoFile(Context context, String base64, String fileName) {
        File file = writeBase64(context.getFilesDir(), fileName, base64);
        return file == null ? null : file.getAbsolutePath();
    }

    private File writeBase64(File dir, String fileName, String base64) {
        try {
            // Decoding comes first, so bad Base64 throws IllegalArgumentException before any
            // folder or file is created, and the catch turns that into null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // If the folders cannot be made, the FileOutputStream constructor throws
            // FileNotFoundException, an IOException, and the method returns null.
            dir.mkdirs();
            // An existing file with the same name is overwritten, because FileOutputStream
            // truncates it on opening.
            File file = new File(dir, fileName);
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            return file;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
