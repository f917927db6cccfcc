/*
 * Wraps a JDBC Statement so that KSQL text is translated to the target database's dialect, then
 * decorated, timed, logged and traced before it reaches the driver. Most execute methods follow
 * the same order: checkInterrupt, build a FormaterContext, getSql, VTUtil.decorate, beginLog,
 * startQueryTimer, run the SQL, stopQueryTimer, endLog, then DtsSqlHandle.parse. SQL that VTUtil
 * says needs its own transaction runs on a lazily created statement from the native data source,
 * which is committed at once. Batches are kept in two parallel local lists and run one statement
 * at a time. Connection test queries are throttled per connection through a static map shared by
 * all instances.
 */
package kd.bos.ksql.shell;

import cn.com.vastbase.util.PSQLException;
import cn.com.vastbase.util.PSQLState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kd.bos.ksql.FormaterContext;
import kd.bos.ksql.InspectSqlManageAdpter;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.shell.timeout.TimeoutConfig;
import kd.bos.ksql.shell.timeout.timer.KsqlCancelService;
import kd.bos.ksql.shell.timeout.timer.SharedTimer;
import kd.bos.ksql.shell.timeout.timer.TimerExecutorService;
import kd.bos.ksql.shell.timeout.timer.TimerType;
import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;
import kd.bos.ksql.shell.timeout.timetask.ExecuteType;
import kd.bos.ksql.shell.timeout.timetask.TimeoutTaskFactory;
import kd.bos.ksql.shell.trace.ConnectionInfo;
import kd.bos.ksql.shell.trace.ConnectionLogger;
import kd.bos.ksql.shell.trace.KSqlMonitor;
import kd.bos.ksql.shell.trace.LogItem;
import kd.bos.ksql.shell.trace.StatementInfo;
import kd.bos.util.DisCardUtil;

import org.apache.log4j.Logger;

public class KDStatement implements Statement{

	private static final Logger logger = Logger.getLogger(KDStatement.class);
	
	/**
	 * Read once from the connection in the constructor; getSql uses it for dbType 5 or 104 to ask
	 * the translator to store real column names in the FormaterContext.
	 */
	private final boolean pgUseRealColumnName;
	
	/**
	 * Maps a connection id (conn_id) to the last time in milliseconds that a test query really ran
	 * on it. It is static, so all statements on the same id share one entry. If the id could not
	 * be read, conn_id is -1 and all such statements share that entry.
	 */
	private static final ConcurrentHashMap<Integer,Long> conn2TestRecordMap = new ConcurrentHashMap<Integer,Long>();
	
	/**
	 * A static registry shared by every KDStatement; add and remove change the same set for all
	 * instances.
	 */
	private static final Set<IInterruptListener> listenerSet = new HashSet<IInterruptListener>();
	
	public static void addInterruptListener(IInterruptListener listener){
		listenerSet.add(listener);
	}
	
	
	public static void removeInterruptListener(IInterruptListener listener){
		listenerSet.remove(listener);
	}
	
	/**
	 * Does nothing here and is called first by each execute and batch method, so an override can
	 * stop a call before any translation or logging happens.
	 */
	protected void checkInterrupt() throws SQLException{
		
	}
	
	/**
	 * The driver statement that all JDBC calls not handled here are passed to.
	 */
	protected final Statement stmt;
	protected final KDConnection cn;
	protected final int dbType;
	/**
	 * Hash code of the physical connection behind the metadata, or -1 if reading it failed. It
	 * keys conn2TestRecordMap and is copied into each LogItem.
	 */
	private final int conn_id;
	/**
	 * Stays null until the first SQL that needs a new transaction; when set, close must close it
	 * and release the connection's reference count.
	 */
	private Statement stmtByNativeDataSource; //原生数据源生成的statement对象
	
	/**
	 * Non-null only while a statement runs under an external timeout timer. Reads and writes after
	 * construction go through CANCEL_TIMER_UPDATER, so only one stopQueryTimer call can claim and
	 * purge the task.
	 */
	private volatile CancelTimeroutTask cancelTimerOutTask;
	/**
	 * Future of the scheduled task; only set when the timer type is scheduled, and cleared in
	 * stopQueryTimer after purging.
	 */
	private volatile ScheduledFuture<?> endOfLife;
	
	/**
	 * Used with compareAndSet in stopQueryTimer, so the success path and the finally block can
	 * both call it without purging the same task twice.
	 */
	private static final AtomicReferenceFieldUpdater<KDStatement, CancelTimeroutTask> CANCEL_TIMER_UPDATER
    = AtomicReferenceFieldUpdater.newUpdater(KDStatement.class, CancelTimeroutTask.class, "cancelTimerOutTask");//KDStatement类的cancelTimerOutTask是CancelTimeroutTask类型
	
	/**
	 * Applies the configured fetch size and query timeout to the driver statement only when each
	 * is above zero. Setting the fetch size here calls stmt.setFetchSize directly, so the 1000 to
	 * 20000 clamp in setFetchSize does not apply.
	 */
	public KDStatement(Statement stmt, KDConnection cn){//传入Connection对象和Statement对象
		super();
		this.stmt = stmt;
		this.cn = cn;
		this.dbType = cn.getDbType();
		
		
		cancelTimerOutTask = null;
		
		// A zero or negative setting leaves the driver's default for that value in place.
		int fetchSize = KSQLSettingFactory.getInstance().getFetchSize();
		int sqlExecute_TimeOut = KSQLSettingFactory.getInstance().getSQLExecute_TimeOut();
		int connId = -1;
		try {
			if (fetchSize > 0){
				stmt.setFetchSize(fetchSize);
			}
			if (sqlExecute_TimeOut > 0){
				stmt.setQueryTimeout(sqlExecute_TimeOut);
			}
			// If any call above throws, the exception is only logged and connId stays -1, so
			// construction never fails on these calls.
			connId = cn.getMetaData().getConnection().hashCode();
		} catch (SQLException e) {
			logger.warn(e);
		}
		this.conn_id = connId;
		this.pgUseRealColumnName = cn.isPgUseRealColumnName();
	}

	/**
	 * Translation runs only when the connection has traceInfo with translate set. Otherwise the
	 * KSQL is passed through unchanged as the SQL to run.
	 */
	protected String getSql(String ksql, FormaterContext formaterContext) throws SQLException{
		String sql;
		try {
			
			if (cn.traceInfo != null && cn.traceInfo.translate){
				FormatOptions options = new FormatOptions();
				// Real column names are saved only when pgUseRealColumnName is on and dbType is 5
				// or 104; callers later read them back under "realColumnNames".
				options.setSaveColumnName2Context(pgUseRealColumnName && (dbType == 5 || dbType == 104));
				sql = TransUtil.translate(ksql, dbType, options, formaterContext, false);
			} else {
				sql = ksql;
			}
		} catch (SqlTranslateException ex) {
			// A translation failure is rethrown as an SQLException carrying its message, so
			// callers only need to handle SQLException.
			throw new SQLException("translate sql exception, message is \n" + ex.getMessage());
		}
		
		return sql;
	}
	
	/**
	 * Returns null when ConnectionLogger is not valid; every later logging step checks for null.
	 * For example, with startTime 1000 and transTime 1012, transtimespan is 12. executeBatch
	 * passes -1, so no translation span is set there.
	 */
	private LogItem beginLog(String method, long startTime, long transTime, String ksql, String sql, long bytes){
		
		LogItem logItem = null;
		if (ConnectionLogger.isValid()){
			logItem = new LogItem();
			logItem.url = cn.traceInfo.url;
			logItem.username = cn.traceInfo.userName;
			logItem.password = cn.traceInfo.pwd;
			
			
			logItem.method = method;
			logItem.executeTime = new Timestamp(startTime);
			logItem.dbType = this.dbType;
			if (transTime > 0){
			 	logItem.transtimespan = transTime - startTime;
			}
			logItem.ksql = ksql;
			logItem.dialect_sql = sql;
			logItem.conn_id = conn_id;
			logItem.bytes = bytes;
		}
		return logItem;
	}
	
	/**
	 * Finishes a log entry: the inspect filter runs first, even for a null item, then the elapsed
	 * time is set and the item is written. When activateConnectionTrace is non-null, that text is
	 * recorded as the connection's last statement.
	 */
	private void endLog(LogItem logItem, long startTime, String ksql, int updateCount, String activateConnectionTrace) throws SQLException{
		if(InspectSqlManageAdpter.isEnable()){
			InspectSqlManageAdpter.filter(logItem);
		}

		if (logItem == null)
			return;

		if (ConnectionLogger.isValid()){
			logItem.timespan = System.currentTimeMillis() - startTime;
			cn.logger.write(logItem);
			// A zero count leaves the item's updateCount as it was, so a count set earlier by the
			// caller is not overwritten with zero.
			if (updateCount != 0){
				logItem.updateCount = updateCount;
			}

			if (activateConnectionTrace != null){
				activateConnectionTrace(activateConnectionTrace);
			}
		}
	}
	
	/**
	 * The error text goes on the log item only when logging is valid. The error log line is
	 * written only when the option is enabled and the failing SQL is not a connection test query.
	 */
	private void logSQLException(LogItem logItem, SQLException ex, String sql, String ksql){
		if (ConnectionLogger.isValid() && logItem != null){
			logItem.errorMessage = ex.getMessage();
		}
		if (!KSQLLogOption.getOption().isLogStatementExecuteError()) {
			return;
		}
		
		if (sql != null && !isTestQuery(sql)) {
			logger.error("execute sql error: " + ex.getMessage()
					+ "\r\n" + "sql:" + sql
					+ "\r\n" + "ksql:" + ksql);
		}
	}
	
	/**
	 * 延迟创建原生数据源上的statement，并增加连接的引用计数
	 */
	private Statement getStmtByNativeDataSource() throws SQLException{
		
		// Created on first use only; each creation increments the connection's native statement
		// reference count, which close later decrements before closing this statement and calling
		// closeConnectionByNativeDataSource.
		if (stmtByNativeDataSource == null) {
				stmtByNativeDataSource = cn.getConnectionByNativeDataSource().createStatement();
				cn.incNativeStatementRef();
		}
		
		return stmtByNativeDataSource;
	}
	
	/**
	 * batchSqls and batchSqlFormatContext are parallel: entry i of one belongs to entry i of the
	 * other. executeBatch relies on this when it checks a failed entry's sqlStmt. Both are cleared
	 * together by clearBatch and by executeBatch.
	 */
	private ArrayList<String> batchSqls = new ArrayList<String>();
	private ArrayList<FormaterContext> batchSqlFormatContext = new ArrayList<FormaterContext>();

	/**
	 * Translates and decorates the KSQL at once but only queues the result locally; nothing is
	 * sent to the driver's own batch. DtsSqlHandle.parse runs only if queuing succeeds.
	 */
	@Override
	public void addBatch(String ksql) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.addBatch", startTime, transTime, ksql, sql, sql.length());
		try {
			// For dbType 1, 9 or 6, a translation that spans several CRLF-separated lines is
			// queued as separate entries. Each line loses its last character, and all of them
			// share the same FormaterContext. For example, "A;\r\nB;" becomes the two entries "A"
			// and "B".
			String[] sqls = sql.split("\r\n");
			if (sqls.length > 1
					&& (dbType == 1 || dbType == 9 || dbType == 6)
					) {
				for (int i = 0; i < sqls.length; ++i) {
					String s = sqls[i].substring(0, sqls[i].length() - 1);
					batchSqls.add(s);
					batchSqlFormatContext.add(formaterContext);
				}
			} else {
				batchSqls.add(sql);
				batchSqlFormatContext.add(formaterContext);
				
			}
		} finally {
			endLog(logItem, startTime, ksql, 0, null);
		}
		
		DtsSqlHandle.parse(ksql);

	}
	

	/**
	 * A new context is made for each call, so the properties set during one translation never leak
	 * into another. The wrapped driver statement is exposed as "stmt" only for dbType 105, 17, 19,
	 * 6 and 18.
	 */
	protected FormaterContext getFormaterContext() {
		FormaterContext formaterContext = new FormaterContext();
		if (cn.traceInfo != null) {
			formaterContext.setProperty("routeKey", cn.traceInfo.getRouteKey());
		}
		
		if (dbType == 105 || dbType == 17 || dbType == 19 || dbType == 6 || dbType == 18) {
			formaterContext.setProperty("stmt", stmt);
		}
		return formaterContext;
	}

	/**
	 * Cancels only the wrapped statement; a statement opened on the native data source is not
	 * cancelled here.
	 */
	@Override
	public void cancel() throws SQLException {
		stmt.cancel();
	}

	/**
	 * Clears the driver batch and both local lists; the local lists are what executeBatch actually
	 * runs.
	 */
	@Override
	public void clearBatch() throws SQLException {
		stmt.clearBatch();
		batchSqls.clear();
		batchSqlFormatContext.clear();
	}

	@Override
	public void clearWarnings() throws SQLException {
		stmt.clearWarnings();
	}

	/**
	 * Afterwards, when logging is valid, it stamps the closing time on the last StatementInfo
	 * recorded for this connection in the monitor map.
	 */
	@Override
	public void close() throws SQLException {
		// The wrapped statement is closed first; the native-datasource statement is closed even
		// when that fails. Failures while closing the native-datasource statement are only
		// logged, so closeConnectionByNativeDataSource still runs.
		try {
			stmt.close();
		} finally {
			if (stmtByNativeDataSource != null) {
				try {
					cn.decNativeStatementRef();
					stmtByNativeDataSource.close();
					
				} catch(Exception t){
					logger.warn(t.getMessage(), t);
				}
				this.cn.closeConnectionByNativeDataSource();
			}
		}
		
		if (ConnectionLogger.isValid()){
			Map<Connection,ConnectionInfo> activateConnInfoMap = KSqlMonitor.getActivateConnectionMap();
			if (activateConnInfoMap != null) {
				ConnectionInfo connInfo = activateConnInfoMap.get(getConnection());
				if (connInfo != null && connInfo.lastStmtInfo != null) {
					connInfo.lastStmtInfo.closedTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Hands the commit decision to VTUtil with this statement's connection and database type.
	 */
	protected void appendCommit(String sql) throws SQLException{
		VTUtil.appendCommit(this.cn, this.dbType, sql);
	}

	@Override
	public boolean execute(String ksql) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return true;
		}
		
		// Stores the translator's real column names so that a later getResultSet can attach them;
		// this may be null.
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		// Only these database types can get multi-line translations that are split and run piece
		// by piece.
		if (dbType == 1 || dbType == 9 || dbType == 6 || dbType == 17 || dbType == 19) {
			String[] sqls = sql.split("\r\n");
			// -1 means single SQL. 0 means two lines: CREATE TABLE ... WITH NO DATA; then INSERT
			// INTO. 1 means three lines: CREATE PROCEDURE, CALL and DROP PROCEDURE. 2 means a
			// KSQL_TEMP_TABLE_ script with an UPDATE at the middle index and a DROP TABLE IF
			// EXISTS at the end.
			int multiSqlType =-1;
			if (sqls.length == 2
					&& sqls[0].startsWith("CREATE TABLE ")
					&& sqls[0].endsWith("WITH NO DATA;")
					&& sqls[1].startsWith("INSERT INTO ")) {
				multiSqlType =0;
				
			} else 	if (sqls.length == 3
					&& sqls[0].startsWith("CREATE PROCEDURE ")
					&& sqls[1].startsWith("CALL ")
					&& sqls[2].startsWith("DROP PROCEDURE ")) {
				multiSqlType =1;
			} else 	if (sqls.length >= 3
					&& sqls[0].startsWith("CREATE TABLE KSQL_TEMP_TABLE_")
					&& sqls[sqls.length/2].startsWith("UPDATE ")
					&& sqls[sqls.length -1].startsWith("DROP TABLE IF EXISTS KSQL_TEMP_TABLE_")) {
				multiSqlType =2;
			} 
			if(multiSqlType!=-1)
			{
				Statement stmt2 = cn.createStatement();
				List<String> dropSql = new ArrayList<>();
				if (multiSqlType==0) //CREATE TABLE INSERT INTO
				{
					for (int i = 0; i < sqls.length; ++i) {
						stmt2.addBatch("/*dialect*/"+sqls[i].substring(0, sqls[i].length() - 1));
					}
				}
				else if (multiSqlType==1) //CREATE PROCEDURE CALL DROP PROCEDURE
				{
					for (int i = 0; i < sqls.length - 1; ++i) {
						stmt2.addBatch("/*dialect*/"+sqls[i].substring(0, sqls[i].length() - 1));
					}
					// The DROP PROCEDURE line is not batched; it runs in the finally block, so it
					// also runs when CREATE or CALL fails.
					dropSql.add("/*dialect*/"+sqls[2].substring(0, sqls[2].length() - 1));
					
				}
				else if (multiSqlType==2) //CREATE TABLE INSERT UPDATE DROP TABLE
				{
					for (int i = 0; i < sqls.length/2 +1; ++i) {
						stmt2.addBatch("/*dialect*/"+sqls[i].substring(0, sqls[i].length() - 1));
					}
					for (int i = sqls.length/2+1; i < sqls.length; i++) {
						dropSql.add("/*dialect*/"+sqls[i].substring(0, sqls[i].length() - 1));
					}
				}
				
				int[] rtnVal = null;
				try {
					// Returns true without reaching the test-query check or DtsSqlHandle.parse
					// below.
					rtnVal = stmt2.executeBatch();
					return true;
				} catch (SQLException ex) {
					if (ConnectionLogger.isValid() && logItem != null){
						logItem.errorMessage = ex.getMessage();
					}
					
					throw ex;
				} finally {
					// The log item's updateCount is the sum of the batch counts, for example {1,
					// 3} gives 4, while the count passed to endLog stays 0 and so does not
					// overwrite it.
					int updateCount = 0;
					if (logItem != null) {
						if (rtnVal != null) {
							logItem.updateCount = 0;
							for (int i = 0; i < rtnVal.length; ++i) {
								logItem.updateCount += rtnVal[i];
							}
						}
						
						endLog(logItem, startTime, ksql, updateCount, "execute batch.");
					}
					
					// Each drop statement runs on its own new statement, and every failure is
					// discarded, so one failed drop does not stop the rest or hide an exception
					// from the batch.
					if(dropSql.size()!=0)
					{
						Statement stmt3 = null;
						int len = dropSql.size();
						for (int i = 0; i < len; ++i) {
							try {
								stmt3 = cn.createStatement();
								stmt3.execute(dropSql.get(i));

							} catch (Exception ex) {
								DisCardUtil.discard();
							} finally {
								try {
									if (stmt3 != null) {
										stmt3.close();
									}
								} catch (Exception ex) {
									DisCardUtil.discard();
								}
							}
						}
					}
					
					try {
						stmt2.close();
					} catch (Exception ex) {
						DisCardUtil.discard();
					}
				}

			}
		}
		
		// A test query that ran on this connection id less than 600 * 1000 ms (ten minutes) ago is
		// skipped. For example, a test at minute 0 runs, one at minute 5 returns true without
		// running, and one at minute 11 runs again and resets the time.
		boolean isTestConnection = false;
		boolean isRealTest = false;
		if (isTestQuery(sql)) {
			isTestConnection = true;
			
			Integer connId = this.conn_id;
			Long testTime = conn2TestRecordMap.get(connId);
			if (testTime == null) {
				isRealTest = true;
				conn2TestRecordMap.put(connId, System.currentTimeMillis());
			} else {
				long interval = System.currentTimeMillis() - testTime;
				if (interval < 600 * 1000) {
					isRealTest = false;
				} else {
					isRealTest = true;
					conn2TestRecordMap.put(connId, System.currentTimeMillis());
				}
			}
		}
		boolean rtnVal;
		// Same as (!isTestConnection || isRealTest): every normal statement runs, and a test query
		// runs only when the throttle allows it.
		if (!isTestConnection || (isTestConnection && isRealTest)) {
			// The driver timeout is read before startQueryTimer may set it to 0, so stopQueryTimer
			// can put it back.
			int oldTimeout = getQueryTimeout();

			try {

				startQueryTimer(oldTimeout, ExecuteType.execute);

				// SQL that needs a new transaction runs on the native-data-source statement, and
				// that connection is committed right after the statement.
				if (VTUtil.needNewTransaction(cn, dbType, sql)) {
					rtnVal = getStmtByNativeDataSource().execute(sql);
					cn.getConnectionByNativeDataSource().commit();
				} else {
					rtnVal = stmt.execute(sql);
				}

				// On success this call claims the timer task and may rethrow why the timer
				// cancelled the statement. The later call in finally then finds no task and does
				// nothing. On failure only the finally call runs, and it purges the task without
				// rethrowing.
				stopQueryTimer(true, true, oldTimeout);
			} catch (SQLException ex) {
				logSQLException(logItem, ex, sql, ksql);
				throw ex;
			} finally {
				if (logItem != null) {
					// The count comes from the wrapped statement even when the SQL ran on the
					// native-data-source statement.
					endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
				}
				stopQueryTimer(false, false, oldTimeout);
			}
		} else {
			
			rtnVal = true;
		}
		
		

		
		// Reached for a run statement and for a skipped test query, but never when an exception
		// was thrown.
		DtsSqlHandle.parse(ksql);

		return rtnVal;
	}

	/**
	 * 判断是否为连接检测用的测试语句
	 */
	protected boolean isTestQuery(String sql) {
		// Only these three exact strings count; any other spacing or case is treated as a normal
		// statement.
		if ("SELECT 1 FROM DUAL".equals(sql) || "SELECT 1 FROM SYSIBM.SYSDUMMY1".equals(sql) || "SELECT 1".equals(sql)) {
			return true;	
		} else {
			return false;
		}
	}

	@Override
	public int[] executeBatch() throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		// No SQL is logged for the batch as a whole, and -1 as transTime leaves transtimespan
		// unset.
		LogItem logItem = beginLog("Statement.executeBatch", startTime, -1, null, null, 0);
		int[] rtnVal = null;
		int oldTimeout = getQueryTimeout();

		try {
			startQueryTimer(oldTimeout, ExecuteType.executeBatch);
			// With an empty queue this returns an empty array without touching the driver.
			rtnVal = new int[batchSqls.size()];
			for (int i = 0; i < batchSqls.size(); ++i) {
				String sql = batchSqls.get(i);
				if (VTUtil.needNewTransaction(cn, dbType, sql)) {
					rtnVal[i] = getStmtByNativeDataSource().executeUpdate(sql);
					cn.getConnectionByNativeDataSource().commit();
				} else {
					if (sql.startsWith("/*ignore*/")){
						rtnVal[i] = 1;
						continue;
					}
					
					// Each of the three driver exception types is checked only against its own
					// dbType (16, 18, 14). TOO_MANY_RESULTS is ignored only when this entry's
					// FormaterContext holds an SqlExecStmt under "sqlStmt"; anything else is
					// rethrown.
					try {
						rtnVal[i] = stmt.executeUpdate(sql);
					} catch (PSQLException e) {
						if (dbType == 16
								&& PSQLState.TOO_MANY_RESULTS.getState().equals(e.getSQLState())
								&& batchSqlFormatContext.get(i).getProperty("sqlStmt") instanceof SqlExecStmt) {
							// 执行存储过程返回结果集时忽略该错误
							continue;
						} else {
							throw e;
						}
					} catch (org.gbase.util.PSQLException e) {
						if (dbType == 18
								&& org.gbase.util.PSQLState.TOO_MANY_RESULTS.getState().equals(e.getSQLState())
								&& batchSqlFormatContext.get(i).getProperty("sqlStmt") instanceof SqlExecStmt) {
							// 执行存储过程返回结果集时忽略该错误
							continue;
						} else {
							throw e;
						}
					} catch (com.huawei.opengauss.jdbc.util.PSQLException e) {
						if (dbType == 14
								&& com.huawei.opengauss.jdbc.util.PSQLState.TOO_MANY_RESULTS.getState().equals(e.getSQLState())
								&& batchSqlFormatContext.get(i).getProperty("sqlStmt") instanceof SqlExecStmt) {
							// 执行存储过程返回结果集时忽略该错误
							continue;
						} else {
							throw e;
						}
					}
				}
			}
			stopQueryTimer(true, true, oldTimeout);
		} catch (SQLException ex) {
			if (ConnectionLogger.isValid() && logItem != null){
				logItem.errorMessage = ex.getMessage();
			}
			
			throw ex;
		} finally {
			// The queue is cleared on success and on failure, so after an error the caller must
			// queue the statements again before retrying.
			batchSqls.clear();
			batchSqlFormatContext.clear();

			int updateCount = 0;
			if (logItem != null) {
				if (rtnVal != null) {
					for (int i = 0; i < rtnVal.length; ++i) {
						updateCount += rtnVal[i];
					}
				}
				endLog(logItem, startTime, null, updateCount, "execute batch.");
			}
			stopQueryTimer(false, false, oldTimeout);
		}
		
		return rtnVal;

	}

	/**
	 * Unlike execute and executeUpdate, this does not decorate the SQL, does not use the
	 * native-data-source statement and does not call DtsSqlHandle.parse. A null KSQL throws
	 * IllegalArgumentException, not SQLException.
	 */
	@Override
	public ResultSet executeQuery(String ksql) throws SQLException {
		checkInterrupt();
		if (ksql == null) {
			throw new IllegalArgumentException("sql is null");
		}
		
		// Text with this prefix goes straight to InternalDataProcessor, with no translation,
		// logging or timer.
		if (ksql.startsWith("/*ksql_internal*/")) {
			return InternalDataProcessor.executeQuery(cn, ksql);
		}
		
		long startTime = System.currentTimeMillis();
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		long transTime = System.currentTimeMillis();
		
		LogItem logItem = beginLog("Statement.executeQuery", startTime, transTime, ksql, sql, sql.length());
		
		boolean isTestConnection = false;
		boolean isRealTest = false;
		// Same checks and ten-minute throttle as in execute, sharing the same per-connection map.
		if ("SELECT 1 FROM DUAL".equals(sql)
				|| "SELECT 1 FROM SYSIBM.SYSDUMMY1".equals(sql)
				|| "SELECT 1".equals(sql)) {
			isTestConnection = true;
			
			Integer connId = this.conn_id;
			Long testTime = conn2TestRecordMap.get(connId);
			if (testTime == null) {
				isRealTest = true;
				conn2TestRecordMap.put(connId, System.currentTimeMillis());
			} else {
				long interval = System.currentTimeMillis() - testTime;
				if (interval < 600 * 1000) {
					isRealTest = false;
				} else {
					isRealTest = true;
					conn2TestRecordMap.put(connId, System.currentTimeMillis());
				}
			}
		}
		
		KDResultSet rtnVal;
		if (!isTestConnection || (isTestConnection && isRealTest)) {
			int oldTimeout = getQueryTimeout();
			try {
				startQueryTimer(oldTimeout, ExecuteType.executeQuery);

				// The driver's result set is wrapped so that it refers back to this statement; a
				// null result from the driver gives a null return value.
				ResultSet rs = stmt.executeQuery(sql);
				if (rs != null){
					rtnVal = new KDResultSet(rs, this);
				} else {
					rtnVal = null;
				}
				stopQueryTimer(true, true, oldTimeout);
				
			} catch (SQLException ex) {
				logSQLException(logItem, ex, sql, ksql);
				throw ex;
			} finally {
				// Called without a null check because endLog itself returns early for a null item.
				endLog(logItem, startTime, ksql, 0, sql);
				stopQueryTimer(false, false, oldTimeout);
			}
	
		} else {
			// A skipped test query still returns a non-null result: a one-column VARCHAR result
			// set built in memory and wrapped like a real one.
			String [] strVec = new String[] { "" };
			int[] intVec = new int[] { Types.VARCHAR };
			InternalDataResultSet internal = new InternalDataResultSet(strVec, intVec);
			rtnVal = new KDResultSet(internal, this);
		}
		
		// Real column names from translation are attached to whichever result set is returned,
		// real or built in memory, but only when both are non-null.
		List<String> columnRealNames = (List<String>)formaterContext.getContextProperty("realColumnNames");
		
		if (rtnVal != null && columnRealNames != null) {
			rtnVal.setRealColumns(columnRealNames);
		}

		return rtnVal;
	}
	
	/**
	 * The monitor map is keyed by getConnection(), which returns the KDConnection wrapper, not the
	 * driver connection. Nothing is recorded when the map or its entry is missing.
	 */
	protected void activateConnectionTrace(String sql) throws SQLException {
		Map<Connection,ConnectionInfo> activateConnInfoMap = KSqlMonitor.getActivateConnectionMap();
		if (activateConnInfoMap != null) {
			ConnectionInfo connInfo = activateConnInfoMap.get(KDStatement.this.getConnection());
			if (connInfo != null) {
				connInfo.lastStmtInfo = new StatementInfo(sql);
			}
		}
		
	}

	@Override
	public int executeUpdate(String ksql) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);

		if (sql.startsWith("/*ignore*/")) {
			return 1;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		
		long transTime = System.currentTimeMillis();
		LogItem logItem = beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		int rtnVal = 0;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.executeUpdate);
			
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql);
			}
			stopQueryTimer(true, true, oldTimeout);
			
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				// rtnVal is still 0 if the update threw, so no count is stored on the log item in
				// that case.
				endLog(logItem, startTime, ksql, rtnVal, sql);
			}
			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);
		

		return rtnVal;
	}

	/**
	 * Returns the KDConnection wrapper, so callers go on through the translating layer and not the
	 * driver connection.
	 */
	@Override
	public Connection getConnection() throws SQLException {

		return cn;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return stmt.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return stmt.getFetchSize();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return stmt.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		return stmt.getMaxRows();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return stmt.getMoreResults();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return stmt.getQueryTimeout();
	}

	/**
	 * The wrapper gets the real column names stored by the last execute or executeUpdate call on
	 * this statement, which may be null.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		ResultSet rs = this.stmt.getResultSet();
		if (rs == null) {
			return null;
		}
		KDResultSet ret = new KDResultSet(rs, this);
		ret.setRealColumns(realColumns);
		return ret;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return stmt.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return stmt.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return stmt.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return stmt.getWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		stmt.setCursorName(name);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		stmt.setEscapeProcessing(enable);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		stmt.setFetchDirection(direction);
	}

	/**
	 * Clamps the requested size to the range 1000 to 20000 before passing it on. For example, 50
	 * becomes 1000, 50000 becomes 20000 and 5000 is kept.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException {
		if (rows < 1000) {
			rows = 1000;
		}

		if (rows > 20000) {
			rows = 20000;
		}
		stmt.setFetchSize(rows);;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		stmt.setMaxFieldSize(max);
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		stmt.setMaxRows(max);
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		stmt.setQueryTimeout(seconds);
	}

	/**
	 * Same flow as execute(String) without the multi-line split or test-query throttle. The timer
	 * task is requested with ExecuteType.executeUpdate, not execute.
	 */
	@Override
	public boolean execute(String ksql, int autoGeneratedKeys) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return true;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		boolean rtnVal;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.executeUpdate);

			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().execute(sql, autoGeneratedKeys);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.execute(sql, autoGeneratedKeys);
			}
			stopQueryTimer(true, true, oldTimeout);
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			}
			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);

		return rtnVal;
		
	}

	/**
	 * Same flow as execute(String, int) with the column indexes passed to the driver; the timer
	 * task uses ExecuteType.execute.
	 */
	@Override
	public boolean execute(String ksql, int[] columnIndexes) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return true;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		
		long transTime = System.currentTimeMillis();
		

		LogItem logItem = beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		boolean rtnVal;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.execute);
			
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().execute(sql, columnIndexes);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.execute(sql, columnIndexes);
			}
			stopQueryTimer(true, true, oldTimeout);
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			}
			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);
		
		return rtnVal;
	}

	/**
	 * Same flow as execute(String, int[]) with column names passed to the driver.
	 */
	@Override
	public boolean execute(String ksql, String[] columnNames) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return true;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		
		long transTime = System.currentTimeMillis();
		LogItem logItem = beginLog("Statement.execute", startTime, transTime, ksql, sql, sql.length());
		boolean rtnVal;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.execute);
			
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().execute(sql, columnNames);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.execute(sql, columnNames);
			}
			stopQueryTimer(true, true, oldTimeout);
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			}
			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);
		
		return rtnVal;
	}

	@Override
	public int executeUpdate(String ksql, int autoGeneratedKeys) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		
		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return 1;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();
		LogItem logItem = beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		int rtnVal = 0;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.executeUpdate);
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql, autoGeneratedKeys);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql, autoGeneratedKeys);
			}
			
			stopQueryTimer(true, true, oldTimeout);
			
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {	
			// No null check is needed here because endLog returns early for a null item.
			endLog(logItem, startTime, ksql, rtnVal, sql);

			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);
		
		return rtnVal;
	}

	/**
	 * Same flow as executeUpdate(String) with the column indexes passed to the driver.
	 */
	@Override
	public int executeUpdate(String ksql, int[] columnIndexes) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return 1;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		
		long transTime = System.currentTimeMillis();
		
		LogItem logItem = beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());

		int rtnVal = 0;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.executeUpdate);
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql, columnIndexes);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql, columnIndexes);
			}
			stopQueryTimer(true, true, oldTimeout);
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			endLog(logItem, startTime, ksql, rtnVal, sql);
			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);
		
		return rtnVal;
	}

	/**
	 * Same flow as executeUpdate(String) with column names passed to the driver.
	 */
	@Override
	public int executeUpdate(String ksql, String[] columnNames) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		FormaterContext formaterContext = getFormaterContext();
		String sql = getSql(ksql, formaterContext);
		
		if (sql.startsWith("/*ignore*/")) {
			return 1;
		}
		
		setRealColumnNames((List<String>)formaterContext.getContextProperty("realColumnNames"));
		
		sql = VTUtil.decorate(sql, dbType);
		
		long transTime = System.currentTimeMillis();
		LogItem logItem = beginLog("Statement.executeUpdate", startTime, transTime, ksql, sql, sql.length());
		int rtnVal = 0;
		int oldTimeout = getQueryTimeout();
		try {
			startQueryTimer(oldTimeout, ExecuteType.executeUpdate);
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql, columnNames);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql, columnNames);
			}

			// The count is placed on the log item before endLog, so it is logged even though
			// endLog writes the item before copying its own count.
			if (ConnectionLogger.isValid() && logItem != null){
				logItem.updateCount = rtnVal;
			}
			stopQueryTimer(true, true, oldTimeout);
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			endLog(logItem, startTime, ksql, rtnVal, sql);
			stopQueryTimer(false, false, oldTimeout);
		}
		
		DtsSqlHandle.parse(ksql);
		
		return rtnVal;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return stmt.getGeneratedKeys();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return stmt.getMoreResults(current);
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return stmt.getResultSetHoldability();
	}

	/**
	 * Returns this object when it already matches the requested interface; otherwise unwrapping
	 * goes to the driver statement.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return (T) this;
        }
        if (stmt != null){
        	return stmt.unwrap(iface);
        }
        throw new SQLException("Wrapped statement is not an instance of " + iface);
	}

	/**
	 * Checks this wrapper first, then asks the driver statement.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return true;
        }
        
        return stmt.isWrapperFor(iface);
	}

	@Override
	public boolean isClosed() throws SQLException {
		return stmt.isClosed();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		stmt.setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return stmt.isPoolable();
	}
	
	

	/**
	 * Does nothing here, and isCloseOnCompletion always reports false.
	 */
	@Override
	public void closeOnCompletion() throws SQLException {
		
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}
	
	/**
	 * The last real column names stored by an execute or executeUpdate variant; getResultSet
	 * attaches them to the result set it wraps.
	 */
	protected List<String> realColumns;
	
	public void setRealColumnNames(List<String> realColumns) {
		this.realColumns = realColumns;
	}
	
	/**
	 * Does nothing unless the timeout is above zero and the factory returns a task with a cancel
	 * id above zero. Otherwise the driver's own query timeout stays in force.
	 */
	public void startQueryTimer(int timeout, ExecuteType executeType) throws SQLException {
		if(timeout > 0) {
			CancelTimeroutTask timerTask = TimeoutTaskFactory.getCancelTimeTask(cn, executeType);
			if (timerTask != null) {
				if (timerTask.getCancelId() > 0) {
					// The task is stored before it is scheduled, so stopQueryTimer can always find
					// and purge it.
					CANCEL_TIMER_UPDATER.set(this, timerTask);
					//由定时任务管理器管理查询超时
					if (TimeoutConfig.getTimerType() == TimerType.scheduled) {
						// One of three timer backends is chosen by TimeoutConfig. Only the
						// scheduled backend returns a future, which is kept in endOfLife for
						// purging.
						endOfLife = TimerExecutorService.addTimerTask(timerTask, timeout);
					} else if (TimeoutConfig.getTimerType() == TimerType.timer) {
						SharedTimer.addTimerTask(timerTask, timeout);
					} else {
						KsqlCancelService.addTimerTask(timerTask, timeout);
					}
					// With the timer in charge, the driver timeout is set to 0 so that only one
					// mechanism enforces the limit; stopQueryTimer restores the old value.
					stmt.setQueryTimeout(0);
				}
			}
		}
	}
	
	/**
	 * Safe to call twice per execution: compareAndSet lets only the first call that sees the task
	 * purge it, restore the timeout and run the checks, so later calls do nothing.
	 */
	public void stopQueryTimer(boolean rethrowCancelReason, boolean checkCancelTimeout, int timeout) throws SQLException {
		CancelTimeroutTask timeroutTask = CANCEL_TIMER_UPDATER.get(this);
		if (timeroutTask != null && CANCEL_TIMER_UPDATER.compareAndSet(this, timeroutTask, null)) {
			if (TimeoutConfig.getTimerType() == TimerType.scheduled) {
				TimerExecutorService.purgeTimerTasks(timeroutTask, endOfLife);
				endOfLife = null;
			} else if (TimeoutConfig.getTimerType() == TimerType.timer) {
				SharedTimer.purgeTimerTasks(timeroutTask);
			} else {
				KsqlCancelService.purgeTimerTasks(timeroutTask);
			}
			// Puts back the driver timeout read before startQueryTimer replaced it with 0.
			stmt.setQueryTimeout(timeout);
			// On the success path this can throw the reason the timer cancelled the statement,
			// once the task is purged and the timeout restored. That exception then reaches the
			// caller's catch block like any other SQLException.
			if (rethrowCancelReason) {
				timeroutTask.rethrowCancelReason();
			}
			// Called with true only on the success path, so a timeout check runs after the
			// statement has finished, before its result is returned.
			if (checkCancelTimeout) {
				timeroutTask.checkCancelTimeout();
			}
		}
	}
}
