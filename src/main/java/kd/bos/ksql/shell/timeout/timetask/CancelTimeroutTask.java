/*
 * Defines the base timeout-cancel task. It is built on the thread that runs a statement, scheduled
 * on a timer, and when it fires it opens a new connection by route key and sends a
 * database-specific kill statement. The constructor captures the route key, trace id, tenant,
 * account and thread id, because run executes later on another thread. run hands the work to a
 * fresh thread, retries with backoff, and keeps any final failure so that rethrowCancelReason can
 * raise it for the caller. Subclasses supply cancelId, getKillSql and cancelExecute.
 */
package kd.bos.ksql.shell.timeout.timetask;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.TimerTask;

import kd.bos.ksql.shell.KDConnection;
import kd.bos.ksql.shell.timeout.DataSourceUtils;
import kd.bos.ksql.shell.timeout.EventDataReporterUtils;
import kd.bos.ksql.shell.timeout.TimeoutConfig;
import kd.bos.ksql.shell.timeout.context.CancelTimeoutTaskInternalContext;
import kd.bos.ksql.shell.timeout.context.RequestContextInfo;
import kd.bos.ksql.shell.timeout.context.RequestContextWrap;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.ksql.shell.trace.TraceInfo;
import kd.bos.ksql.util.StringUtil;
import kd.bos.thread.ThreadTruck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 慢查询超时取消任务工具类
 */
public abstract class CancelTimeroutTask extends TimerTask {
    private static final Logger log = LoggerFactory.getLogger(CancelTimeroutTask.class);

    /**
     * The subclass constructor fills this in; it keeps its default of 0 if the driver lookup
     * fails.
     */
    protected long cancelId;
    protected final String routeKey;
    protected final String tenantId;
    protected final String accountId;
    protected final String traceId;
    protected final long threadId;
    protected final ExecuteType executeType;
    /**
     * Deadline in epoch milliseconds; only KsqlCancelTimer sets it and uses it to order its queue.
     */
    protected long nextExecutionTime;
    /**
     * Subclasses set this from cancelExecute once the kill has gone out or succeeded; the MySQL
     * task reads it in checkCancelTimeout.
     */
    protected volatile boolean executed=false;

    /**
     * Kept apart from TimerTask's own state, because run and KsqlCancelTimer read it directly.
     */
    private volatile boolean canceled = false;
    /**
     * 超时任务开始了
     */
    private volatile boolean started = false;
    /**
     * Written by the worker thread when every attempt fails, and read later by
     * rethrowCancelReason.
     */
    protected Throwable caughtWhileCancelling = null;

    protected CancelTimeroutTask(KDConnection kdConnection, ExecuteType executeType) {
        ThreadRouteKeyContext routeKeyContext = ThreadRouteKeyContext.get();
        this.executeType=executeType;
        TraceInfo traceInfo = kdConnection.getTraceInfo();
        String connRouteKey = traceInfo != null ? traceInfo.getRouteKey() : null;
        // The connection's trace route key wins over the thread's one. TimeoutTaskFactory returns
        // null before construction when the thread context is missing.
        this.routeKey = null != connRouteKey ? connRouteKey : routeKeyContext.getRouteKey();
        RequestContextInfo requestContextInfo = RequestContextInfo.get();
        // Falls back to the connection route key, which may be null, when ThreadTruck has no trace
        // id.
        this.traceId = StringUtil.isEmpty((String) ThreadTruck.get("apm.traceid.string")) ? connRouteKey : (String) ThreadTruck.get("apm.traceid.string");
        this.tenantId = requestContextInfo.getTenantId();
        this.accountId = requestContextInfo.getAccountId();
        this.threadId = Thread.currentThread().getId();
    }

    @Override
    public void run() {
        // The kill runs on its own thread, so the timer thread is never blocked by connecting,
        // retrying or sleeping.
        Thread thread = new Thread(new RequestContextWrap(this, ()-> {
            // Together with started, this makes a cancelled or repeated firing send no kill.
            if(started||canceled){
                return;
            }
            started=true;
            try (CancelTimeoutTaskInternalContext ctx = CancelTimeoutTaskInternalContext.create()) {
                int waitMs = 100;
                // Example with getRetryTimes() = 2: there are attempts 0, 1 and 2, with sleeps of
                // 200 ms and 400 ms between them, and the third failure is rethrown.
                for (int retryNums = 0; retryNums <= TimeoutConfig.getRetryTimes(); retryNums++) {
                    try (Connection connection = DataSourceUtils.getDataSourceNewConnection(routeKey)) {
                        try (Statement statement = connection.createStatement()) {
                            // Limits the kill statement itself to 30 seconds.
                            statement.setQueryTimeout(30);
                            cancelExecute(statement);
                            // The event is reported only after a successful kill, and the break
                            // ends the retries.
                            EventDataReporterUtils.eventDataReport(this);
                            break;
                        }
                    } catch (SQLException | RuntimeException e) {
                        // 失败后按指数退避重试，最后一次失败则抛出
                        if (retryNums == TimeoutConfig.getRetryTimes()) {
                            throw e;
                        }
                        // waitMs doubles before each sleep. An interrupt during the sleep falls
                        // through to the outer catch.
                        Thread.sleep(waitMs *= 2);
                    }
                }

            } catch (Exception e ) {
                // The failure is only logged and stored here; the caller sees it through
                // rethrowCancelReason.
                log.error("CancelTimeOutTask execute error.", e.getMessage(), e);
                caughtWhileCancelling = e;
            }
        }));
        thread.start();
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean cancel() {
        // The flag is set before TimerTask.cancel so that the worker and KsqlCancelTimer skip the
        // task even when it was never on a java.util.Timer.
        this.canceled = true;
        return super.cancel();
    }

    public abstract void cancelExecute(Statement statement) throws SQLException;

    /**
     * 检查是否因超时被取消，默认不做检查，由子类覆盖
     */
    public void checkCancelTimeout()throws SQLTimeoutException{
    }

    public void rethrowCancelReason()throws SQLException {
        if(null!=caughtWhileCancelling){
            // Keeps the original failure as the cause and reuses its message.
            throw new SQLException(caughtWhileCancelling.getMessage(), caughtWhileCancelling);
        }
    }

    //取消查询，不同的语法的具体实现
    public abstract String getKillSql();

    public long getCancelId() {
        return cancelId;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getThreadId() {
        return threadId;
    }

    public ExecuteType getExecuteType() {
        return executeType;
    }

    public long getNextExecutionTime() {
        return nextExecutionTime;
    }

    public void setNextExecutionTime(long nextExecutionTime) {
        this.nextExecutionTime = nextExecutionTime;
    }
}
