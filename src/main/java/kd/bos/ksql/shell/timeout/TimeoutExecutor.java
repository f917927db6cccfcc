/*
 * Runs cancel tasks on a small pool of daemon threads. submit wraps each task so that it sets the
 * thread name, logs tasks that complete, logs runtime failures and clears thread-local state
 * afterwards.
 */
package kd.bos.ksql.shell.timeout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;
import kd.bos.thread.SetThreadName;
import kd.bos.util.ThreadLocals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutExecutor {

    private static final Logger log = LoggerFactory.getLogger(TimeoutExecutor.class);

    /**
     * Daemon threads do not keep the JVM alive. Names are numbered from 1, because incrementAndGet
     * increases the counter before returning it.
     */
    public static class TimeroutThread extends Thread {

        private static AtomicInteger seq = new AtomicInteger();

        public TimeroutThread(ThreadGroup g, Runnable r) {
            super(g, r);
            this.setName("ksql-jdbc-TimeroutThread-" + seq.incrementAndGet());
            setDaemon(true);
        }
    }

    private static final ThreadFactory tf = new ThreadFactory() {
        private final ThreadGroup g = new ThreadGroup(TimeoutExecutor.class.getSimpleName());

        public Thread newThread(Runnable r) {
            return new TimeroutThread(g, r);
        }
    };

    /**
     * A SynchronousQueue holds no tasks, so each submission goes straight to an idle thread or to
     * a new one, up to 3 threads. With 3 threads busy, the default abort policy makes submit throw
     * RejectedExecutionException. Threads beyond the first end after 60 seconds idle.
     */
    private static final ExecutorService es = new ThreadPoolExecutor(1, 3, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), tf);

    public static void submit(Runnable task) {
        es.submit(() -> {
            try {
                SetThreadName.start();
                task.run();
                // Logged only when run returns normally. An exception from run is logged below.
                if (log.isInfoEnabled() && task instanceof CancelTimeroutTask) {
                    log.info(String.format("TimeoutExecutor run,tenantId:%s,accountId:%s,traceId:%s",
                            ((CancelTimeroutTask) task).getTenantId(), ((CancelTimeroutTask) task).getAccountId(), ((CancelTimeroutTask) task).getTraceId()));
                }
            } catch (RuntimeException e) {
                // Only RuntimeException is caught and logged. An Error ends up in the discarded
                // Future.
                log.error("TimeoutExecutor run error.", e);
            } finally {
                // Clearing the thread name and thread locals keeps state from one task out of the
                // next task run on the same pooled thread.
                SetThreadName.end();
                ThreadLocals.release();
            }
        });
    }
}
