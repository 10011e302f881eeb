/*
 * Drives app start-up in tests in the order Android uses. The providers are instantiated and
 * attached first, then the resolved activity is built and set up, then the service starts that
 * Robolectric recorded are replayed. launch returns the controllers, so tests can take the
 * activity and the service through further lifecycle steps.
 */
package com.cyneren.carbit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.cyneren.carbit.c.ForegroundConnectService;
import com.cyneren.carbit.c.d;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric as Android does: the manifest's content providers, then the
 * activity that the intent resolves to, then each service start that the app asks for.
 */
public final class AppRun {
    public ActivityController<d> activity;
    public ServiceController<ForegroundConnectService> service;

    /**
     * Creates the manifest's content providers, which Robolectric leaves to the test, attached to
     * the application as Android attaches them.
     */
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo info : providers) {
            // attachInfo sets the provider's context and info and then calls its onCreate, as the
            // platform does when the process starts.
            Class.forName(info.name).asSubclass(ContentProvider.class).getDeclaredConstructor().newInstance().attachInfo(app, info);
        }
    }

    /** Launches the app from its launcher entry. */
    public static AppRun launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the providers, then the activity that the intent resolves to, and its services. */
    @SuppressWarnings("unchecked")
    public static AppRun launch(Intent intent) throws Exception {
        startProviders();
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        AppRun run = new AppRun();
        // The unchecked cast assumes the resolved activity is d; setup runs create, start and
        // resume and makes the activity visible.
        run.activity = Robolectric.buildActivity((Class<d>) Class.forName(name), intent).setup();
        run.runServices();
        return run;
    }

    /** Hands each service start that the app asked for to the service, creating it first. */
    public void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Robolectric queues startService calls instead of running them; draining the queue until
        // it is empty also catches starts made while earlier ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ForegroundConnectService.class, intent).create();
            }
            // Every intent is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
