/*
 * Gives a string map of settings; Tracer.start keeps the application's map.
 */
package core;

import java.util.Map;

public interface ConfigProvider {
    Map<String, String> getConfig();
}
