/*
 * Decides whether a statement gets a timeout-cancel task and builds the matching subclass. It
 * returns null when the feature is disabled, when the route key context or request context is
 * missing, inside a cancel task's own context, when the route key or trace id is empty, or for any
 * database type other than 5 (PostgreSQL task) and 6 (MySQL task).
 */
package kd.bos.ksql.shell.timeout.timetask;

import kd.bos.ksql.shell.KDConnection;
import kd.bos.ksql.shell.timeout.TimeoutConfig;
import kd.bos.ksql.shell.timeout.context.CancelTimeoutTaskInternalContext;
import kd.bos.ksql.shell.timeout.context.RequestContextInfo;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.ksql.shell.trace.TraceInfo;
import kd.bos.ksql.util.StringUtil;
import kd.bos.thread.ThreadTruck;

/**
 * @Description: 超时任务初始化
 */
public class TimeoutTaskFactory {

    public static CancelTimeroutTask getCancelTimeTask(KDConnection kdConnection, ExecuteType executeType){
        if(!TimeoutConfig.isEnable()){
            return null;
        }
        ThreadRouteKeyContext routeKeyContext = ThreadRouteKeyContext.get();
        CancelTimeoutTaskInternalContext internalContext = CancelTimeoutTaskInternalContext.get();
        //超时取消任务自身执行的语句不再建立超时任务
        if(routeKeyContext==null||internalContext != null){
            return null;
        }
        RequestContextInfo requestContextInfo = RequestContextInfo.get();
        if(requestContextInfo==null){
            return null;
        }
        TraceInfo traceInfo = kdConnection.getTraceInfo();
        String connRouteKey = traceInfo != null ? traceInfo.getRouteKey() : null;
        String routeKey = null != connRouteKey ? connRouteKey : routeKeyContext.getRouteKey();
        // Unlike the task constructor, an empty trace id here stops task creation and does not
        // fall back to the route key.
        String traceId = (String) ThreadTruck.get("apm.traceid.string");
        //routeKey 和 traceId 必须都有，否则不建立超时任务
        if(StringUtil.isEmpty(routeKey) || StringUtil.isEmpty(traceId)){
            return null;
        }
        int dbType = kdConnection.getDbType();
        switch(dbType){
            case 5:
                return new PostgressCancelTimeroutTaskImpl(kdConnection, executeType);
            case 6:
                return new MysqlCancelTimeroutTaskImpl(kdConnection, executeType);
            default:
                return null;
        }
    }
}
