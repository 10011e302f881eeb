/*
 * Has the same one method as LoggerDelegateProvider: getLoggerDelegate, which returns a
 * LoggerDelegate.
 */
package core;

import logging.LoggerDelegate;

public interface LoggerProvider {
    LoggerDelegate getLoggerDelegate();
}
