/*
 * Sends every message, with its throwable if there is one, to Log.w under the tag Tracer; the
 * tests read logs under that tag.
 */
package logging;

import android.util.Log;

/**
 * Writes to android.util.Log.
 */
public final class DefaultLoggerDelegate implements LoggerDelegate {
    public static final DefaultLoggerDelegate INSTANCE = new DefaultLoggerDelegate();

    private static final String TAG = "Tracer";

    private DefaultLoggerDelegate() {
    }

    @Override
    public void log(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
