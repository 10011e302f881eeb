/*
 * Startup step with no dependencies that returns the shared Logger, first installing the delegate
 * supplied by the context when that context implements LoggerProvider, as TracerApplication does.
 */
package ru.ok.tracer.utils;

import bootstrap.Initializer;

import logging.Logger;

import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;

import core.LoggerProvider;

/**
 * Logger initializer.
 */
public final class LoggerInitializer implements Initializer {

    @Override
    public List<Class<? extends Initializer>> getDependencies() {
        return CollectionsKt.emptyList();
    }

    @Override
    public Logger create(Context context) {
        Logger logger = Logger.INSTANCE;
        // Any exception from getting or setting the delegate is swallowed and only a message is
        // logged, so startup continues and the logger is still returned.
        try {
            if (context instanceof LoggerProvider) {
                logger.setDelegate(((LoggerProvider) context).getLoggerDelegate());
            }
        } catch (Exception e) {
            // mask 2 keeps the default value for the throwable argument
            Logger.log("Falling back to default logger delegate", null, 2, null);
        }
        return logger;
    }
}
