/*
 * Startup step that installs the crash reporter singleton with the supplied context and returns
 * it, listing TracerInitializer as its one dependency, which in turn lists LoggerInitializer.
 */
package ru.ok.tracer.crash.report;

import crash.CrashReporter;

import bootstrap.Initializer;

import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;

import ru.ok.tracer.TracerInitializer;

/**
 * Crash reporter initializer.
 */
public final class CrashReportInitializer implements Initializer {

    @Override
    public List<Class<? extends Initializer>> getDependencies() {
        return CollectionsKt.listOf(TracerInitializer.class);
    }

    @Override
    public CrashReporter create(Context context) {
        CrashReporter.INSTANCE.install(context);
        return CrashReporter.INSTANCE;
    }
}
