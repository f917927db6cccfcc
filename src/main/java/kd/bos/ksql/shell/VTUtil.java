package kd.bos.ksql.shell;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.util.UUTN;

/**
 * Temporary tables, named by UUTN. MySQL commits the open transaction on DDL, so a temporary table
 * created inside the caller's transaction is created on the connection's second
 * (native-datasource) connection instead.
 */
public class VTUtil {

	private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*(?:/\\*.*?\\*/\\s*)*CREATE\\s+TABLE\\s+([^\\s(]+)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * True when cn is inside a transaction (auto-commit off) and sql creates a temporary table.
	 */
	public static boolean needNewTransaction(KDConnection cn, int dbType, String sql) throws SQLException {
		if (cn.getAutoCommit()) {
			return false;
		}
		Matcher matcher = CREATE_TABLE.matcher(sql);
		return matcher.find() && UUTN.isTempTable(matcher.group(1));
	}

	public static void appendCommit(KDConnection cn, int dbType, String sql) throws SQLException {
		if (needNewTransaction(cn, dbType, sql)) {
			cn.getConnectionByNativeDataSource().commit();
		}
	}

	/**
	 * No database here needs temporary-table SQL rewritten, so the SQL is returned as it is.
	 */
	public static String decorate(String sql, int dbType) {
		return sql;
	}
}
