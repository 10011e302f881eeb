/*
 * Shows toasts through the application context and formats a time stamp for use in file names.
 */
package util;

import android.widget.Toast;

import com.cyneren.carbit.core.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts for messages and errors, and the time stamp that names a backup file.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static void showMessage(String message) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(AppGlobals.appContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void showError(String message) {
        Toast.makeText(AppGlobals.appContext, message, Toast.LENGTH_LONG).show();
    }

    /** The current date and time, usable in a file name. */
    public static String getTimestamp() {
        // Hyphens and an underscore stand in for the colons and spaces that some file systems
        // reject; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }
}
