/*
 * Cancels a slow PostgreSQL statement by calling PG_CANCEL_BACKEND with the backend process id of
 * the watched connection, which is read from PgConnection when the task is built. It does not
 * override checkCancelTimeout, so the base check, which does nothing, applies.
 */
package kd.bos.ksql.shell.timeout.timetask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.ksql.shell.KDConnection;

import org.postgresql.jdbc.PgConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: postgres数据库慢查询处理超时取消任务工具类
 */
public class PostgressCancelTimeroutTaskImpl extends CancelTimeroutTask{
    private static final Logger log = LoggerFactory.getLogger(PostgressCancelTimeroutTaskImpl.class);

    private static final String KILL_QUERY = "/*dialect*/SELECT PG_CANCEL_BACKEND(%s)";

    public PostgressCancelTimeroutTaskImpl(KDConnection kdConnection, ExecuteType executeType) {
        super(kdConnection, executeType);
        try {
            // If unwrapping fails, the error is only logged and cancelId stays 0.
            cancelId = kdConnection.getNativeConnection().unwrap(PgConnection.class).getBackendPID();
        } catch (SQLException e) {
            log.error("PostgressCancelTimeroutTaskImpl init error.", e.getMessage(), e);
        }
    }

    @Override
    public void cancelExecute(Statement statement) throws SQLException {
        try (ResultSet rs = statement.executeQuery(getKillSql());) {
            if (rs.next()) {
                // executed takes the function's boolean result, so it stays false when the server
                // returns false or no row comes back.
                executed = rs.getBoolean(1);
            }
        }
    }

    @Override
    public String getKillSql() {
        return String.format(KILL_QUERY, cancelId);
    }
}
