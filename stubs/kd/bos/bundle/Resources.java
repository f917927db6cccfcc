package kd.bos.bundle;

import java.text.MessageFormat;

/**
 * Stand-in for the platform's resource bundles: there are no translations here, so the default
 * text is formatted with the arguments.
 */
public class Resources {

    public static String get(String project, String key, String defaultText, Object... args) {
        return MessageFormat.format(defaultText, args);
    }
}
