/*
 * Startup step that starts Tracer with the supplied context and returns its singleton, listing
 * LoggerInitializer as its one dependency.
 */
package ru.ok.tracer;

import bootstrap.Initializer;

import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;

import core.Tracer;

import ru.ok.tracer.utils.LoggerInitializer;

/**
 * Tracer initializer.
 */
public final class TracerInitializer implements Initializer {

    @Override
    public List<Class<? extends Initializer>> getDependencies() {
        return CollectionsKt.listOf(LoggerInitializer.class);
    }

    @Override
    public Tracer create(Context context) {
        // start runs before the instance is returned, so the returned object has already been
        // started.
        Tracer.start(context);
        return Tracer.INSTANCE;
    }
}
