/*
 * Forwards each message to one shared delegate, which setDelegate can swap at any time.
 */
package logging;

/**
 * The tracer's logger: hands each message to the current delegate.
 */
public final class Logger {
    public static final Logger INSTANCE = new Logger();

    /**
     * volatile, so a delegate set on one thread is seen by log on any other.
     */
    private volatile LoggerDelegate delegate = DefaultLoggerDelegate.INSTANCE;

    private Logger() {
    }

    public void setDelegate(LoggerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Logs a message. Bit 2 of mask means the throwable was not given and takes its default, null;
     * the last argument is unused.
     */
    public static void log(String message, Throwable throwable, int mask, Object unused) {
        // With mask 2 the given throwable is dropped: log("x", e, 2, null) sends "x" with a null
        // throwable.
        if ((mask & 2) != 0) {
            throwable = null;
        }
        INSTANCE.delegate.log(message, throwable);
    }
}
