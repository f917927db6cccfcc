/*
 * Schedules timeout-cancel tasks on a daemon java.util.Timer kept per tenant account key of the
 * current request context, and registers them with CancelTaskManager. purgeTimerTasks cancels the
 * task, unregisters it and calls Timer.purge, which removes every cancelled task from that
 * account's timer queue, not only this one.
 */
package kd.bos.ksql.shell.timeout.timer;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.ksql.shell.timeout.context.RequestContextInfo;
import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;

public class SharedTimer {
    /**
     * The counter is shared by all accounts, so each timer thread gets a different numeric suffix
     * in its name.
     */
    private static final AtomicInteger timerCount = new AtomicInteger(0);
    /**
     * 存储定时器的缓存，key 为租户账套标识
     */
    private static final Map<String, Timer> accountSharedTimerCache = new ConcurrentHashMap<>();

    private static Timer getTimer() {
        return accountSharedTimerCache.computeIfAbsent(RequestContextInfo.get().getTenantAccountKey()
                , k -> {
                    //每个租户账套一个后台timer，timerCount 每创建一个加1。
                    //timer的名称包含了租户账套信息和实例信息，便于与线程对应。
                    int index = timerCount.incrementAndGet();
                    return new Timer(String.format("ksql-jdbc-SharedTimer-%s-%s-%s", k, Instance.getInstanceId(), index)
                            , true);
                });
    }

    public static void addTimerTask(CancelTimeroutTask timerTask, long seconds) {
        Timer timer = getTimer();
        // Timer.schedule takes a delay in milliseconds, so 5 seconds becomes 5000.
        timer.schedule(timerTask, seconds * 1000);
        CancelTaskManager.get().addCancelTimeout(timerTask);
    }

    public static void purgeTimerTasks(CancelTimeroutTask timerTask) {
        timerTask.cancel();
        CancelTaskManager.get().removeCancelTimeout(timerTask);
        Timer timer = getTimer();
        if (timer != null) {
            timer.purge();
        }
    }
}
