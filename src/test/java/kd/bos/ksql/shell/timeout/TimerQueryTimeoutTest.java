package kd.bos.ksql.shell.timeout;

/**
 * The timeout cases with the "timer" kind (java.util.Timer).
 */
public class TimerQueryTimeoutTest extends QueryTimeoutCases {

    static {
        System.setProperty("ksql.timeout.timer.type", "timer");
    }
}
