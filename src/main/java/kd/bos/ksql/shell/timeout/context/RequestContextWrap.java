/*
 * A Runnable that runs another Runnable under a request context built from a cancel task's tenant,
 * account and trace ids, and tags the thread with the trace id. The ids are copied when the
 * wrapper is constructed.
 */
package kd.bos.ksql.shell.timeout.context;

import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;
import kd.bos.thread.SetThreadName;
import kd.bos.util.ThreadLocals;

/**
 * 包装，设置取链任务线程的请求上下文
 */
public final class RequestContextWrap implements Runnable {

    private RequestContextInfo rc;

    private final Runnable r;

    public RequestContextWrap(CancelTimeroutTask timeoutTask, Runnable r) {
        rc = new RequestContextInfo(timeoutTask.getTenantId(), timeoutTask.getAccountId(), timeoutTask.getTraceId());
        this.r = r;
    }

    public void run() {
        // The resource is closed before finally runs, so the previous request context is restored
        // even if r throws. After that, the thread name and thread locals are cleared.
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            SetThreadName.start();
            SetThreadName.setTraceId(rc.getTraceId());
            r.run();
        } catch (Exception e) {
            // Any exception, including one thrown while closing the context, is rethrown as a
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            SetThreadName.end();
            ThreadLocals.release();
        }
    }

}
