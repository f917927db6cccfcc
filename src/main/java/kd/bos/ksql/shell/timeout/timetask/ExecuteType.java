package kd.bos.ksql.shell.timeout.timetask;

/**
 * @Description: 监控的语句类型
 */
public enum ExecuteType {
    /**
     * Names which JDBC execute call a cancel task was created for.
     */
    executeUpdate,
    executeQuery,
    execute,
    executeBatch
}
