/*
 * Bootstrap creates each getDependencies entry first, then calls create and keeps its result.
 */
package bootstrap;

import android.content.Context;

import java.util.List;

/**
 * A component that Bootstrap creates once at start-up, after the initializers it depends on.
 */
public interface Initializer {
    List<Class<? extends Initializer>> getDependencies();

    Object create(Context context);
}
