/*
 * Cancels a slow MySQL statement by sending KILL QUERY with the server thread id of the watched
 * connection, which is read from the MySQL Connector/J session when the task is built. Once the
 * kill has been sent, checkCancelTimeout reports the outcome as a MySQLTimeoutException, so the
 * caller sees a timeout and not a generic error.
 */
package kd.bos.ksql.shell.timeout.timetask;

import com.mysql.cj.exceptions.CJTimeoutException;
import com.mysql.cj.jdbc.ConnectionImpl;
import com.mysql.cj.jdbc.exceptions.MySQLTimeoutException;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

import kd.bos.ksql.shell.KDConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: MYSQL慢查询处理超时取消任务工具类
 */
public class MysqlCancelTimeroutTaskImpl extends CancelTimeroutTask{
    private static final Logger log = LoggerFactory.getLogger(MysqlCancelTimeroutTaskImpl.class);

    private static final String KILL_QUERY = "/*dialect*/KILL QUERY %s";

    public MysqlCancelTimeroutTaskImpl(KDConnection kdConnection, ExecuteType executeType) {
        super(kdConnection, executeType);
        try {
            // If unwrapping fails, the error is only logged and cancelId stays 0.
            cancelId = kdConnection.getNativeConnection().unwrap(ConnectionImpl.class).getSession().getThreadId();
        } catch (SQLException e) {
            log.error("MysqlCancelTimeroutTaskImpl init error.", e.getMessage(), e);
        }
    }

    @Override
    public void cancelExecute(Statement statement)throws SQLException {
        // Set before the kill is sent, because MariaDB may end the killed statement quietly before
        // execute returns here (execute itself gives false, as KILL QUERY yields no result set).
        executed = true;
        statement.execute(getKillSql());
    }

    @Override
    public void checkCancelTimeout()throws SQLTimeoutException {
        if(executed){
            // The flag is set before the kill is sent, so this can throw even if the kill itself
            // then failed.
            throw new MySQLTimeoutException(new CJTimeoutException().getMessage());
        }
    }

    @Override
    public String getKillSql() {
        return String.format(KILL_QUERY, cancelId);
    }
}
