/*
 * Installs a default uncaught-exception handler that writes the thread name and stack trace to a
 * new file under files/crash_reports. It logs the file, or the failure to write it, through
 * Logger, and then calls whichever default handler was set before install. The report is written
 * before the previous handler runs, because on Android that handler may end the process.
 */
package crash;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import logging.Logger;

/**
 * Writes the stack trace of each uncaught exception to a report file in the app's files folder,
 * logs it, then hands the exception on to the handler that was there before.
 */
public final class CrashReporter {
    public static final CrashReporter INSTANCE = new CrashReporter();

    static final String REPORT_FOLDER = "crash_reports";

    private CrashReporter() {
    }

    public void install(Context context) {
        File folder = new File(context.getFilesDir(), REPORT_FOLDER);
        // Read before it is replaced, so the chain is kept; when it is null, handling ends after
        // the log.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                File report = writeReport(folder, thread, throwable);
                Logger.log("Crash report written to " + report, throwable, 0, null);
            } catch (IOException e) {
                Logger.log("Crash report could not be written", e, 0, null);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    private static File writeReport(File folder, Thread thread, Throwable throwable) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // Named crash_ plus the current time in milliseconds, ending in .txt.
        File report = new File(folder, "crash_" + System.currentTimeMillis() + ".txt");
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(report), StandardCharsets.UTF_8))) {
            writer.println("Thread: " + thread.getName());
            // printStackTrace writes the throwable's class and message first, then its frames and
            // causes.
            throwable.printStackTrace(writer);
        }
        return report;
    }
}
