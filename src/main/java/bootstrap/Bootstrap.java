/*
 * Creates, by reflection, the initializers named in the meta-data of the app's own providers, each
 * once and after its dependencies. init reads the names and calls start. start resets the shared
 * static state, and then flush walks the names. create recurses into dependencies and records each
 * result in created. The order of keys in the manifest does not decide creation order; the
 * recursion does.
 */
package bootstrap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the initializers that the manifest names: each meta-data of a provider whose value is
 * {@link #STARTUP} names an initializer class. Each is created once, its dependencies first.
 */
public final class Bootstrap {
    static final String STARTUP = "bootstrap.startup";

    private static Context context;
    private static List<String> names = new ArrayList<>();
    /** The created initializers, in the order they were created. */
    static final Map<Class<?>, Object> created = new LinkedHashMap<>();

    private Bootstrap() {
    }

    public static void init(Context context) {
        List<String> names = new ArrayList<>();
        try {
            // Both flags are needed: without GET_META_DATA each provider's metaData would be null
            // and no names would be found.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    Bundle metaData = provider.metaData;
                    if (metaData == null) {
                        continue;
                    }
                    for (String key : metaData.keySet()) {
                        // The class name is the key, not the value; getString gives null for a
                        // value that is not a string, and null never equals STARTUP.
                        if (STARTUP.equals(metaData.getString(key))) {
                            names.add(key);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        start(context, names);
    }

    /** Starts afresh with these initializer class names. */
    static synchronized void start(Context context, List<String> names) {
        Bootstrap.context = context;
        Bootstrap.names = names;
        created.clear();
        flush();
    }

    /** Runs each initializer named in the manifest that has not run yet. */
    public static synchronized void flush() {
        for (String name : names) {
            try {
                create(Class.forName(name).asSubclass(Initializer.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void create(Class<? extends Initializer> type) {
        // Skips a class already created, so a dependency shared by several initializers, or named
        // both in the manifest and as a dependency, runs once.
        if (created.containsKey(type)) {
            return;
        }
        Initializer initializer;
        try {
            initializer = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Class<? extends Initializer> dependency : initializer.getDependencies()) {
            create(dependency);
        }
        // Stored only after all its dependencies are stored, so the insertion order of created
        // always puts a dependency before its dependent.
        created.put(type, initializer.create(context));
    }
}
