package kd.bos.util;

/**
 * Stand-in for the platform's DisCardUtil: marks a value or branch that is left on purpose and
 * does nothing.
 */
public class DisCardUtil {

    public static void discard() {
    }
}
