package kd.bos.ksql.shell;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.ksql.shell.trace.TraceInfo;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The test databases, as route keys of the stand-in data source registry: "pg" (PostgreSQL),
 * "mysql" (MariaDB through MySQL Connector/J) and "oracle" (the same MariaDB in its Oracle mode,
 * which runs the OceanBase translation). The system properties datasource.KEY.url, .user and
 * .password override the defaults.
 */
public final class TestSupport {

	public static final String PG = "pg";

	public static final String MYSQL = "mysql";

	public static final String ORACLE_MODE = "oracle";

	static {
		setDefault("datasource.pg.url", "jdbc:postgresql://127.0.0.1:5432/test");
		setDefault("datasource.pg.user", "postgres");
		setDefault("datasource.mysql.url", "jdbc:mysql://127.0.0.1:3306/test");
		setDefault("datasource.mysql.user", "root");
		setDefault("datasource.oracle.url", System.getProperty("datasource.mysql.url") + "?sessionVariables=sql_mode=ORACLE");
		setDefault("datasource.oracle.user", System.getProperty("datasource.mysql.user"));
	}

	private TestSupport() {
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	public static KDConnection open(String routeKey, int dbType) throws SQLException {
		TraceInfo traceInfo = new TraceInfo(routeKey);
		traceInfo.url = System.getProperty("datasource." + routeKey + ".url");
		traceInfo.userName = System.getProperty("datasource." + routeKey + ".user");
		traceInfo.pwd = "secret";
		return new KDConnection(DataSourceFactory.getDataSource(null, routeKey, null, false).getDataSource(), dbType, traceInfo);
	}

	public static KDConnection open(String routeKey) throws SQLException {
		return open(routeKey, PG.equals(routeKey) ? 5 : 6);
	}

	/**
	 * The messages that the logger of the class writes from now on.
	 */
	public static List<String> captureLog(Class<?> loggerClass) {
		List<String> messages = new CopyOnWriteArrayList<>();
		Logger.getLogger(loggerClass).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		return messages;
	}
}
