/*
 * Wraps a driver connection from a DataSource so that createStatement, in all three forms, returns
 * a KDStatement bound to this connection, while prepared and callable statements, transaction
 * calls, metadata and settings go straight to the driver connection. The constructor opens that
 * connection and enters this object in KSqlMonitor's active map, and close removes it. A second
 * connection from the same DataSource, with auto-commit off, opens on first request. It stays open
 * until the count kept by incNativeStatementRef and decNativeStatementRef drops to zero and
 * closeConnectionByNativeDataSource is called, or until close.
 */
package kd.bos.ksql.shell;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import kd.bos.ksql.shell.trace.ConnectionInfo;
import kd.bos.ksql.shell.trace.ConnectionLogger;
import kd.bos.ksql.shell.trace.KSqlMonitor;
import kd.bos.ksql.shell.trace.TraceInfo;
import kd.bos.util.ConfigurationUtil;

/**
 * A connection of the SQL layer over a driver data source. Its statements are KDStatements;
 * every other call goes to the driver connection. Statements that must not join the caller's
 * transaction run on a second connection from the same data source.
 */
public class KDConnection implements Connection {

	/**
	 * Source of both the main connection and the lazily opened second connection, so both reach
	 * the same database.
	 */
	private final DataSource nativeDataSource;

	/**
	 * Opened once in the constructor and never replaced; every delegated call, and so the caller's
	 * transaction, uses it.
	 */
	private final Connection nativeConnection;

	/**
	 * Stored as given and only returned by getDbType; nothing in this class branches on it.
	 */
	private final int dbType;

	/**
	 * Package-visible, like logger, so classes in this package can read it without the getter.
	 */
	final TraceInfo traceInfo;

	/**
	 * One ConnectionLogger instance per connection, made when the connection is built.
	 */
	final ConnectionLogger logger = new ConnectionLogger();

	/**
	 * Null until getConnectionByNativeDataSource first runs, and null again after either close
	 * method releases it; always read and written under this object's lock.
	 */
	private Connection connectionByNativeDataSource;

	/**
	 * Count of statements using the second connection; closeConnectionByNativeDataSource closes it
	 * only when this is zero or below.
	 */
	private int nativeStatementRef;

	/**
	 * Opens the driver connection and registers this connection with KSqlMonitor until close.
	 */
	public KDConnection(DataSource nativeDataSource, int dbType, TraceInfo traceInfo) throws SQLException {
		// The driver connection is opened before registration, so if getConnection throws, no
		// monitor entry is left for an object that was never built.
		this.nativeDataSource = nativeDataSource;
		this.nativeConnection = nativeDataSource.getConnection();
		this.dbType = dbType;
		this.traceInfo = traceInfo;
		// Keyed by this object; close removes the same key, so a connection that is never closed
		// stays in the map.
		KSqlMonitor.getActivateConnectionMap().put(this, new ConnectionInfo());
	}

	public int getDbType() {
		return dbType;
	}

	public TraceInfo getTraceInfo() {
		return traceInfo;
	}

	public Connection getNativeConnection() {
		return nativeConnection;
	}

	/**
	 * The setting "ksql.pg.useRealColumnName" (false).
	 */
	public boolean isPgUseRealColumnName() {
		// Read on every call rather than cached, so a changed setting applies to the next call;
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
		// misspelled value means false.
		return Boolean.parseBoolean(ConfigurationUtil.getString("ksql.pg.useRealColumnName", "false"));
	}

	/**
	 * The second connection, opened on first use with auto-commit off.
	 */
	public synchronized Connection getConnectionByNativeDataSource() throws SQLException {
		// The method lock makes concurrent first callers share one connection instead of each
		// opening their own.
		if (connectionByNativeDataSource == null) {
			Connection connection = nativeDataSource.getConnection();
			// Auto-commit is switched off before the field is set, so no caller can get the
			// connection while it still commits each statement.
			connection.setAutoCommit(false);
			connectionByNativeDataSource = connection;
		}
		return connectionByNativeDataSource;
	}

	public synchronized void incNativeStatementRef() {
		// Same lock as the open and close methods, so a count change cannot interleave with a
		// close check. Example: two statements raise the count to 2 and one lowers it to 1; a
		// close call then leaves the connection open.
		nativeStatementRef++;
	}

	public synchronized void decNativeStatementRef() {
		nativeStatementRef--;
	}

	/**
	 * Closes the second connection once no statement holds it.
	 */
	public synchronized void closeConnectionByNativeDataSource() throws SQLException {
		// The <= 0 test also closes at a negative count. Resetting the field to null makes the
		// next getConnectionByNativeDataSource open a fresh connection rather than return a closed
		// one.
		if (nativeStatementRef <= 0 && connectionByNativeDataSource != null) {
			connectionByNativeDataSource.close();
			connectionByNativeDataSource = null;
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Only createStatement results are wrapped; the KDStatement gets this connection so it can
		// reach the shared state above.
		return new KDStatement(nativeConnection.createStatement(), this);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Prepared statements are the driver's own, not KDStatements, so their SQL reaches the
		// driver as given and their results are not KDResultSets.
		return nativeConnection.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return nativeConnection.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return nativeConnection.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Affects only the main connection; the second connection keeps auto-commit off whatever
		// is set here.
		nativeConnection.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return nativeConnection.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		// Commits only the main connection; work on the second connection is not committed by this
		// call, and rollback below behaves the same way.
		nativeConnection.commit();
	}

	@Override
	public void rollback() throws SQLException {
		nativeConnection.rollback();
	}

	@Override
	public void close() throws SQLException {
		// The monitor entry goes first, so even if the driver's close throws, this connection no
		// longer counts as active.
		KSqlMonitor.getActivateConnectionMap().remove(this);
		try {
			nativeConnection.close();
		} finally {
			// Runs in finally so the second connection closes even when closing the main one
			// fails; unlike closeConnectionByNativeDataSource it ignores nativeStatementRef, and
			// the lock keeps it from racing a concurrent open.
			synchronized (this) {
				if (connectionByNativeDataSource != null) {
					connectionByNativeDataSource.close();
					connectionByNativeDataSource = null;
				}
			}
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the main connection only; the second connection is opened and closed separately.
		return nativeConnection.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return nativeConnection.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		nativeConnection.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return nativeConnection.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		nativeConnection.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return nativeConnection.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		nativeConnection.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return nativeConnection.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return nativeConnection.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		nativeConnection.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// Wrapped like the no-argument form; the driver statement is made with the requested type
		// and concurrency.
		return new KDStatement(nativeConnection.createStatement(resultSetType, resultSetConcurrency), this);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return nativeConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return nativeConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return nativeConnection.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		nativeConnection.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		nativeConnection.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return nativeConnection.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return nativeConnection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return nativeConnection.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		nativeConnection.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		nativeConnection.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new KDStatement(nativeConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return nativeConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return nativeConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return nativeConnection.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return nativeConnection.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return nativeConnection.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return nativeConnection.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return nativeConnection.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return nativeConnection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return nativeConnection.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Checks only the main connection.
		return nativeConnection.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		nativeConnection.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		nativeConnection.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return nativeConnection.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return nativeConnection.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return nativeConnection.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return nativeConnection.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		nativeConnection.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return nativeConnection.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		nativeConnection.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		nativeConnection.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return nativeConnection.getNetworkTimeout();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Example: unwrap(Connection.class) or unwrap(KDConnection.class) returns this wrapper; an
		// interface only the driver's class implements falls through to the driver connection.
		if (iface.isInstance(this)) {
			return (T) this;
		}
		return nativeConnection.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Mirrors unwrap: true when this wrapper matches, otherwise the driver connection decides.
		return iface.isInstance(this) || nativeConnection.isWrapperFor(iface);
	}
}
