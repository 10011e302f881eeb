/*
 * Holds the tracer's configuration in one shared instance, which stays empty until start finds an
 * application that implements ConfigProvider.
 */
package core;

import android.content.Context;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * The tracer. start keeps the configuration that the application gives when it is a
 * ConfigProvider.
 */
public final class Tracer {
    public static final Tracer INSTANCE = new Tracer();

    private Map<String, String> config = MapsKt.emptyMap();

    private Tracer() {
    }

    public static void start(Context context) {
        // Works from any context, since the check is made on its application; when the check
        // fails, the earlier config stays.
        Context application = context.getApplicationContext();
        if (application instanceof ConfigProvider) {
            INSTANCE.config = ((ConfigProvider) application).getConfig();
        }
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
