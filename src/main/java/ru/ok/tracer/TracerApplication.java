/*
 * Abstract Application base that fills in the provider interfaces it implements with defaults: an
 * empty configuration map and the shared default logger delegate, either of which a subclass may
 * override.
 */
package ru.ok.tracer;

import logging.DefaultLoggerDelegate;
import logging.LoggerDelegate;

import android.app.Application;

import java.util.Map;

import kotlin.collections.MapsKt;

import core.ConfigProvider;
import core.LoggerDelegateProvider;
import core.LoggerProvider;

/**
 * An application that uses Tracer.
 * This class provides a logger delegate and a tracer configuration.
 */
public abstract class TracerApplication extends Application
                                        implements LoggerDelegateProvider,
                                                   ConfigProvider,
                                                   LoggerProvider {

    @Override
    public Map<String, String> getConfig() {
        // An empty map, never null, so callers that read the configuration simply find no entries.
        return MapsKt.emptyMap();
    }

    @Override
    public LoggerDelegate getLoggerDelegate() {
        return DefaultLoggerDelegate.INSTANCE;
    }
}
