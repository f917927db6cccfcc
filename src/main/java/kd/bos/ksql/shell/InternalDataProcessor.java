package kd.bos.ksql.shell;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the layer's own ksql_internal queries as given on the driver connection, with no
 * translation, log or timer.
 */
public class InternalDataProcessor {

	public static ResultSet executeQuery(KDConnection cn, String sql) throws SQLException {
		Statement stmt = cn.getNativeConnection().createStatement();
		// The driver statement closes with its result set.
		stmt.closeOnCompletion();
		return stmt.executeQuery(sql);
	}
}
