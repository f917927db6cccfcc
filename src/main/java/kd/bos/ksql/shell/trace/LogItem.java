/*
 * ConnectionLogger.write prints every field here except password and updateCount, and a null
 * errorMessage adds no error line.
 */
package kd.bos.ksql.shell.trace;

import java.sql.Timestamp;

/**
 * One statement's entry in the connection log.
 */
public class LogItem {

	public String url;
	public String username;
	public String password;
	public String method;
	public Timestamp executeTime;
	public int dbType;
	public long transtimespan;
	public String ksql;
	public String dialect_sql;
	public int conn_id;
	public long bytes;
	public long timespan;
	public int updateCount;
	public String errorMessage;
}
