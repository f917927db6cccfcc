package kd.bos.ksql.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * The source of UUTN's server id.
 */
public class UUTNSource {

    /**
     * A value unique to this server process: its pid and host, with the time the JVM started.
     */
    public static String getUniqueSource() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        return runtime.getName() + "@" + runtime.getStartTime();
    }
}
