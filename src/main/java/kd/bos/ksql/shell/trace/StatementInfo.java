package kd.bos.ksql.shell.trace;

/**
 * The last statement a connection ran, and when its statement object was closed.
 */
public class StatementInfo {

	public final String sql;

	public volatile long closedTime;

	public StatementInfo(String sql) {
		this.sql = sql;
	}
}
