package kd.bos.util;

import java.util.function.Consumer;

/**
 * Stand-in for the platform's configuration service: settings are JVM system properties.
 */
public class ConfigurationUtil {

    /**
     * Hands the current value to the listener once; system properties send no change events.
     */
    public static void observeBoolean(String key, boolean defaultValue, Consumer<Object> listener) {
        listener.accept(Boolean.parseBoolean(System.getProperty(key, String.valueOf(defaultValue))));
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
