/*
 * Schedules timeout-cancel tasks on a single-thread ScheduledThreadPoolExecutor kept per tenant
 * account key of the current request context, and registers them with CancelTaskManager.
 * addTimerTask returns the ScheduledFuture. The caller must pass that same future back to
 * purgeTimerTasks, which cancels both the task and the future and then unregisters the task.
 * Threads come from DefaultThreadFactory, which gives each thread a fixed name and makes it a
 * daemon, so a pool never keeps the JVM alive.
 */
package kd.bos.ksql.shell.timeout.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.instance.Instance;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.ksql.shell.timeout.context.RequestContextInfo;
import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 超时取消任务的定时器调度线程池工具类。
 * 每个租户账套使用一个单线程的 ScheduledThreadPoolExecutor，拒绝策略为 DiscardPolicy。
 */
public class TimerExecutorService {
    private static final Logger log = LoggerFactory.getLogger(TimerExecutorService.class);

    /**
     * 存储调度线程池的缓存，key 为租户账套标识
     */
    private static final Map<String, ScheduledExecutorService> accountScheduledExecutorCache = new ConcurrentHashMap<>();

    /**
     * Every thread from one factory gets the same name, which holds the account key and instance
     * id given to its constructor.
     */
    public static final class DefaultThreadFactory implements ThreadFactory {
        private final String threadName;
        private final boolean daemon;
        public DefaultThreadFactory(String threadName) {
            this.threadName=threadName;
            this.daemon = true;
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r,threadName);
            thread.setDaemon(daemon);
            return thread;
        }
    }
    private static ScheduledExecutorService getTimerExecutorService() {
        return accountScheduledExecutorCache.computeIfAbsent(RequestContextInfo.get().getTenantAccountKey()
                , k -> {
                    //线程名包含了租户账套信息和实例信息，便于与线程对应。
                    ThreadFactory threadFactory = new DefaultThreadFactory(String.format("ksql-jdbc-TimerExecutor-%s-%s", k, Instance.getInstanceId()));
                    // With DiscardPolicy, a task submitted after shutdown is dropped silently and
                    // no RejectedExecutionException is thrown.
                    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
                    // 关闭后不再执行已存在的延时任务
                    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                    // 取消任务后就从队列里移除
                    executor.setRemoveOnCancelPolicy(true);
                    return executor;
                });
    }

    public static ScheduledFuture addTimerTask(CancelTimeroutTask timerTask, long seconds) {
        ScheduledExecutorService timer = getTimerExecutorService();
        ScheduledFuture<?> endOfLife = timer.schedule(timerTask,seconds, TimeUnit.SECONDS);
        CancelTaskManager.get().addCancelTimeout(timerTask);
        return endOfLife;
    }

    public static void purgeTimerTasks(CancelTimeroutTask timerTask, ScheduledFuture<?> endOfLife) {
        // The task's own flag is set first so that its run returns early even if the executor has
        // already fired it.
        timerTask.cancel();
        // A null or finished future is skipped. cancel(false) does not interrupt a running task,
        // and a failed cancel is only logged, never thrown.
        if(endOfLife!=null&&!endOfLife.isDone()&&!endOfLife.cancel(false)){
            log.warn(String.format("Cancel task execute warn, cancelId=%s, traceId=%s.", timerTask.getCancelId(), timerTask.getTraceId()));
        }
        CancelTaskManager.get().removeCancelTimeout(timerTask);
    }
}
