package kd.bos.ksql.shell.trace;

import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;

/**
 * Writes the statements of connections to the log while the setting
 * "ksql.connection.logger.enable" is true.
 */
public class ConnectionLogger {

	private static final Logger logger = Logger.getLogger(ConnectionLogger.class);

	public static boolean isValid() {
		return Boolean.parseBoolean(ConfigurationUtil.getString("ksql.connection.logger.enable", "false"));
	}

	/**
	 * Logs the item; the password is never written.
	 */
	public void write(LogItem item) {
		logger.info(item.method + " at " + item.executeTime + " took " + item.timespan + " ms (translation "
				+ item.transtimespan + " ms), dbType " + item.dbType + ", conn " + item.conn_id + ", "
				+ item.username + "@" + item.url + ", " + item.bytes + " bytes"
				+ "\r\nksql:" + item.ksql + "\r\nsql:" + item.dialect_sql
				+ (item.errorMessage == null ? "" : "\r\nerror:" + item.errorMessage));
	}
}
