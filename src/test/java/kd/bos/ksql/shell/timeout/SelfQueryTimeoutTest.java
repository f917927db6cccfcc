package kd.bos.ksql.shell.timeout;

/**
 * The timeout cases with the "self" kind (the layer's own timer thread).
 */
public class SelfQueryTimeoutTest extends QueryTimeoutCases {

    static {
        System.setProperty("ksql.timeout.timer.type", "self");
    }
}
