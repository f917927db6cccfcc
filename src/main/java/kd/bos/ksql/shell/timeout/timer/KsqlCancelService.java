/*
 * Schedules and removes timeout-cancel tasks on a KsqlCancelTimer thread kept per tenant account
 * key, taken from the current RequestContextInfo. addTimerTask puts the task on that timer and
 * registers it with CancelTaskManager. purgeTimerTasks marks the task cancelled, unregisters it
 * and removes it from the timer queue. Both methods look the timer up through the calling thread's
 * request context, so they must run where that context is set for the same account as the task.
 */
package kd.bos.ksql.shell.timeout.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.ksql.shell.timeout.context.RequestContextInfo;
import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;

public class KsqlCancelService {
    private static final Map<String, KsqlCancelTimer> accountKsqlCancelTimerCache = new ConcurrentHashMap<>();

    private static KsqlCancelTimer getKsqlCancelTimer() {
        return accountKsqlCancelTimerCache.computeIfAbsent(RequestContextInfo.get().getTenantAccountKey()
                , k -> {
                    //这个线程的特点
                    //1， 按租户账套分组，每个租户账套对应一个线程。
                    //2， 线程在第一次需要超时取消任务时创建，之后不销毁。
                    KsqlCancelTimer ksqlCancelTimer = new KsqlCancelTimer(String.format("ksql-jdbc-SelfCancelTimer-%s-%s", k, Instance.getInstanceId()));
                    ksqlCancelTimer.setDaemon(true);
                    ksqlCancelTimer.start();
                    return ksqlCancelTimer;
                });
    }

    public static void addTimerTask(CancelTimeroutTask timerTask, long seconds) {
        KsqlCancelTimer timer = getKsqlCancelTimer();
        timer.schedule(timerTask, seconds);
        CancelTaskManager.get().addCancelTimeout(timerTask);
    }

    public static void purgeTimerTasks(CancelTimeroutTask timerTask) {
        // The cancel flag is set first so that the timer thread drops the task even while it sits
        // at the head of the queue.
        timerTask.cancel();
        CancelTaskManager.get().removeCancelTimeout(timerTask);
        KsqlCancelTimer timer = getKsqlCancelTimer();
        if (timer != null) {
            timer.cancelTask(timerTask);
        }
    }
}
