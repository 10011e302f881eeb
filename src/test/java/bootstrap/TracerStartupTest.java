/*
 * Checks under Robolectric that starting the manifest's providers runs the tracer's three
 * initializers once each, in dependency order. It also checks that they wire in what the
 * application supplies: its logger delegate, its configuration, and a crash handler that writes a
 * report and hands the exception on. The tests share singletons such as Bootstrap.created and
 * Logger.INSTANCE, so a test resets whatever an earlier test could leave behind.
 */
package bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyneren.carbit.AppRun;

import core.Tracer;
import logging.DefaultLoggerDelegate;
import logging.Logger;
import logging.LoggerDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ok.tracer.TracerApplication;
import ru.ok.tracer.TracerInitializer;
import ru.ok.tracer.crash.report.CrashReportInitializer;
import ru.ok.tracer.utils.LoggerInitializer;

/** The tracer as the manifest's InitializationProvider starts it. */
@RunWith(RobolectricTestRunner.class)
public class TracerStartupTest {
    /**
     * The expected order of the keys of Bootstrap.created, which is creation order because it is a
     * LinkedHashMap.
     */
    private static final List<Class<?>> ORDER =
            Arrays.asList(LoggerInitializer.class, TracerInitializer.class, CrashReportInitializer.class);

    /** An application that gives its own logger delegate and tracer configuration. */
    public static class ProvidingApp extends TracerApplication {
        /**
         * Static so that the delegate lambda and the test share it; it is cleared before use
         * because it outlives a single test.
         */
        static final List<String> logged = new ArrayList<>();

        @Override
        public Map<String, String> getConfig() {
            return Collections.singletonMap("endpoint", "http://127.0.0.1/");
        }

        @Override
        public LoggerDelegate getLoggerDelegate() {
            return (message, throwable) -> logged.add(message);
        }
    }

    public static class ThrowingApp extends TracerApplication {
        @Override
        public LoggerDelegate getLoggerDelegate() {
            throw new IllegalStateException("no delegate");
        }
    }

    @Test
    public void startupRunsEachInitializerOnceInDependencyOrder() throws Exception {
        AppRun.startProviders();

        assertEquals(ORDER, new ArrayList<>(Bootstrap.created.keySet()));
    }

    @Test
    public void aDependencyNamedBeforeItsDependentStillRunsOnce() {
        // Calls start directly with CrashReportInitializer named before TracerInitializer. ORDER
        // still puts TracerInitializer first, so the test expects create to reach it through
        // CrashReportInitializer's dependencies.
        Bootstrap.start(RuntimeEnvironment.getApplication(),
                Arrays.asList(LoggerInitializer.class.getName(), CrashReportInitializer.class.getName(), TracerInitializer.class.getName()));

        assertEquals(ORDER, new ArrayList<>(Bootstrap.created.keySet()));
    }

    @Test
    @Config(application = ProvidingApp.class)
    public void loggerUsesTheApplicationsDelegate() throws Exception {
        ProvidingApp.logged.clear();
        AppRun.startProviders();

        // Mask 2 logs without a throwable; the single-element list also shows that startup sent
        // nothing else through this delegate.
        Logger.log("hello", null, 2, null);
        assertEquals(Collections.singletonList("hello"), ProvidingApp.logged);
    }

    @Test
    @Config(application = ThrowingApp.class)
    public void aThrowingDelegateLookupKeepsTheDefaultAndLogsTheFallback() throws Exception {
        // Resets the shared logger first, since an earlier test may have left ProvidingApp's
        // delegate in it.
        Logger.INSTANCE.setDelegate(DefaultLoggerDelegate.INSTANCE);

        AppRun.startProviders();

        // Index 0: the fallback must be the first message logged under DefaultLoggerDelegate's
        // tag.
        assertEquals("Falling back to default logger delegate", ShadowLog.getLogsForTag("Tracer").get(0).msg);
    }

    @Test
    @Config(application = ProvidingApp.class)
    public void tracerStartsWithTheApplicationsConfiguration() throws Exception {
        AppRun.startProviders();

        assertEquals(Collections.singletonMap("endpoint", "http://127.0.0.1/"), Tracer.INSTANCE.getConfig());
    }

    @Test
    public void anUncaughtExceptionIsReportedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Set before startup so that the crash handler captures it as the previous handler, and
        // the exceptions it hands on land in handedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            AppRun.startProviders();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("engine stalled");
            });
            thread.start();
            // The uncaught-exception handler runs on the dying thread, so once join returns, both
            // the report and the hand-on are done.
            thread.join();
        } finally {
            // Restores the JVM-wide handler even when startup throws, so later tests keep the
            // original handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        Application app = RuntimeEnvironment.getApplication();
        File[] reports = new File(app.getFilesDir(), "crash_reports").listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The first line printed by printStackTrace is the exception's class and message, hence
        // this exact text.
        assertTrue(report, report.contains("java.lang.IllegalStateException: engine stalled"));
        assertEquals("engine stalled", handedOn.get(0).getMessage());
    }
}
