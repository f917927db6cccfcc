package kd.bos.ksql.shell.trace;

/**
 * An open connection as the monitor sees it.
 */
public class ConnectionInfo {

	public volatile StatementInfo lastStmtInfo;
}
