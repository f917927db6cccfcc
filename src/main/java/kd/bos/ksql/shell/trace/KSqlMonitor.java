package kd.bos.ksql.shell.trace;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open KDConnections, each with what the monitor knows of it.
 */
public class KSqlMonitor {

	private static final Map<Connection, ConnectionInfo> activateConnectionMap = new ConcurrentHashMap<>();

	public static Map<Connection, ConnectionInfo> getActivateConnectionMap() {
		return activateConnectionMap;
	}
}
