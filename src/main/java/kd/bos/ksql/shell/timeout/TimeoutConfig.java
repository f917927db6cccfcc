/*
 * Holds the timeout-cancellation settings, read from configuration when the class loads. The
 * enable flag is observed for later changes. The timer type and the retry count are read only
 * once.
 */
package kd.bos.ksql.shell.timeout;

import kd.bos.ksql.shell.timeout.timer.TimerType;
import kd.bos.util.ConfigurationUtil;

public final class TimeoutConfig {

    /**
     * Volatile so that values written by the observer callback are visible to threads calling
     * isEnable.
     */
    private static volatile boolean enable = false;

    private static int retryTimes = 3;

    private static final String TIMER_TYPE = "ksql.timeout.timer.type";

    private static TimerType timerType = TimerType.scheduled;

    static {
        ConfigurationUtil.observeBoolean("ksql.timeout.cancel.enable", true, value -> enable = (boolean) value);
        // valueOf throws IllegalArgumentException for a configured name that matches no TimerType,
        // and this fails class initialization.
        timerType = TimerType.valueOf(ConfigurationUtil.getString(TIMER_TYPE, timerType.name()));
        retryTimes = ConfigurationUtil.getInteger("ksql.timeout.cancel.retryTimes", 3);
    }

    public static boolean isEnable() {
        return enable;
    }

    public static TimerType getTimerType() {
        return timerType;
    }

    public static int getRetryTimes() {
        return retryTimes;
    }
}
