/*
 * Reports a termination event for an executed cancel-timeout task on a background pool.
 * eventDataReport wraps the work in a RequestContextWrap. The worker thread therefore runs with a
 * request context built from the task's tenant, account and trace ids. doEventDataReport then logs
 * a message, creates the event object, places those ids in ThreadTruck and invokes the reporter by
 * reflection. The reporter classes are resolved once in the static initializer, and a lookup
 * failure there fails class initialization.
 */
package kd.bos.ksql.shell.timeout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.ksql.shell.timeout.context.RequestContextInfo;
import kd.bos.ksql.shell.timeout.context.RequestContextWrap;
import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;
import kd.bos.thread.ThreadTruck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDataReporterUtils {

    private static final Logger log = LoggerFactory.getLogger(EventDataReporterUtils.class);

    private static Method eventDataReporter_report;
    private static Constructor<?> sqlAutoTimeoutEvent_constructor;

    static {
        try {
            Class<?> eventTypeClass = Class.forName("kd.bos.govern.eventdata.EventType");
            Class<?> eventDataReporterClass = Class.forName("kd.bos.govern.eventdata.reporter.EventDataReporter");
            eventDataReporter_report = eventDataReporterClass.getDeclaredMethod("report", eventTypeClass, String.class);
            Class<?> sqlAutoTimeoutEventClass = Class.forName("kd.bos.govern.eventdata.types.TerminationEvent$SqlAutoTimeoutEvent");
            sqlAutoTimeoutEvent_constructor = sqlAutoTimeoutEventClass.getDeclaredConstructor();
            // The event's no-argument constructor may not be public, so access checks are lifted
            // before newInstance is called.
            if (!sqlAutoTimeoutEvent_constructor.isAccessible()) {
                sqlAutoTimeoutEvent_constructor.setAccessible(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A cached pool starts threads as needed, reuses idle ones and sets no upper bound. Thread
     * names are numbered from 0, because getAndIncrement returns the value before increasing it.
     */
    private static ExecutorService es = Executors.newCachedThreadPool(new ThreadFactory() {
        private AtomicInteger seq = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "pool-EventData-Reporter-thread-" + seq.getAndIncrement());
        }
    });

    public static void eventDataReport(CancelTimeroutTask timeoutTask) {
        // The Future returned by submit is discarded, so the caller never waits for the report or
        // sees its outcome.
        es.submit(new RequestContextWrap(timeoutTask, () -> doEventDataReport(timeoutTask)));
    }

    private static void doEventDataReport(CancelTimeroutTask timeoutTask) {
        try {
            String message = String.format("CancelTimeOutTask execute,tenantId:%s,accountId:%s,traceId:%s"
                    , timeoutTask.getTenantId(), timeoutTask.getAccountId(), timeoutTask.getTraceId());
            if (log.isInfoEnabled()) {
                log.info(message);
            }
            Object eventTypeInstance = sqlAutoTimeoutEvent_constructor.newInstance();
            // This reads the context that RequestContextWrap installed on this thread, so the ids
            // put in the map are the task's own ids.
            RequestContextInfo rc = RequestContextInfo.get();
            Map<String, String> map = new HashMap<>();
            map.put("tenantId", rc.getTenantId());
            map.put("traceId", rc.getTraceId());
            map.put("accountId", rc.getAccountId());
            // The ids are stored under "rcinfo" before the report call, so they are already in
            // place when report runs.
            ThreadTruck.put("rcinfo", map);
            eventDataReporter_report.invoke(null, eventTypeInstance, message);
        } catch (Exception e) {
            // Logged here: thrown inside a task given to submit, it ends up in the discarded
            // Future and is not seen by the caller.
            log.error("EventDataReport execute error.", e);
            throw new RuntimeException(e);
        }
    }

}
