/*
 * Its one method receives each message and a throwable that may be null.
 */
package logging;

/**
 * Where Logger's messages go.
 */
public interface LoggerDelegate {
    void log(String message, Throwable throwable);
}
