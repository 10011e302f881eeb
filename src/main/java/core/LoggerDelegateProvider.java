/*
 * Supplies the LoggerDelegate that Logger's messages can be sent to.
 */
package core;

import logging.LoggerDelegate;

public interface LoggerDelegateProvider {
    LoggerDelegate getLoggerDelegate();
}
