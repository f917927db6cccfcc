/*
 * Exercises KDStatement against live databases opened through TestSupport. It checks that each
 * JDBC call reaches the driver and that results come back as KDResultSet objects owned by the
 * issuing statement. Beyond plain passthrough it covers KSQL translation switched on through the
 * connection's trace info, a local answer to a repeated SELECT 1, temporary tables created outside
 * the caller's transaction, splitting of semicolon-joined MySQL scripts, and connection logging
 * with last-statement tracking in KSqlMonitor. Each test drops its tables with IF EXISTS before
 * creating them and drops them again at the end.
 */
package kd.bos.ksql.shell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.ksql.TransUtil;
import kd.bos.ksql.shell.trace.ConnectionLogger;
import kd.bos.ksql.shell.trace.KSqlMonitor;
import kd.bos.ksql.shell.trace.StatementInfo;
import kd.bos.ksql.util.UUTN;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class KDStatementTest {

	/**
	 * Reads the single row of a COUNT(*) query. A missing table makes executeQuery throw, which
	 * splitsJoinedStatementsOnMysql uses to prove its temporary table is gone.
	 */
	private static int count(Statement st, String table) throws SQLException {
		try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Runs once per route key; only the expected SQLState for a missing table differs between the
	 * two drivers.
	 */
	@ParameterizedTest
	@ValueSource(strings = { TestSupport.PG, TestSupport.MYSQL })
	public void runsStatementsThroughTheDriver(String db) throws SQLException {
		try (Connection cn = TestSupport.open(db); Statement st = cn.createStatement()) {
			assertTrue(st instanceof KDStatement);
			// Dropping first keeps a table left behind by an aborted earlier run from making the
			// CREATE fail.
			st.execute("DROP TABLE IF EXISTS ksql_run");
			assertFalse(st.execute("CREATE TABLE ksql_run (id INT, name VARCHAR(20))"));
			assertEquals(1, st.executeUpdate("INSERT INTO ksql_run VALUES (1, 'a')"));
			st.addBatch("INSERT INTO ksql_run VALUES (9, 'x')");
			// clearBatch must discard the row 9 insert; if it leaked, the batch would return three
			// counts and the final count would be 9 instead of 8.
			st.clearBatch();
			st.addBatch("INSERT INTO ksql_run VALUES (2, 'b')");
			st.addBatch("UPDATE ksql_run SET name = 'z'");
			// Counts trace as: the insert of row 2 gives 1, then the UPDATE touches rows 1 and 2
			// and gives 2.
			assertArrayEquals(new int[] { 1, 2 }, st.executeBatch());
			// Each generated-keys overload of execute and executeUpdate is called once, including
			// empty column-index arrays, adding rows 3 through 8.
			st.execute("INSERT INTO ksql_run VALUES (3, 'c')", Statement.RETURN_GENERATED_KEYS);
			st.execute("INSERT INTO ksql_run VALUES (4, 'd')", new int[0]);
			st.execute("INSERT INTO ksql_run VALUES (5, 'e')", new String[] { "id" });
			assertEquals(1, st.executeUpdate("INSERT INTO ksql_run VALUES (6, 'f')", Statement.RETURN_GENERATED_KEYS));
			assertEquals(1, st.executeUpdate("INSERT INTO ksql_run VALUES (7, 'g')", new int[0]));
			assertEquals(1, st.executeUpdate("INSERT INTO ksql_run VALUES (8, 'h')", new String[] { "id" }));

			ResultSet rs = st.executeQuery("SELECT id, name FROM ksql_run ORDER BY id");
			assertTrue(rs instanceof KDResultSet);
			// The result set must report the KDStatement itself, not the driver's inner statement,
			// as its owner.
			assertSame(st, rs.getStatement());
			assertTrue(rs.next());
			// Row 1 reads 'z' because the batched UPDATE ran after it was inserted.
			assertEquals("z", rs.getString("name"));
			assertTrue(st.execute("SELECT name FROM ksql_run WHERE id = 8"));
			ResultSet last = st.getResultSet();
			assertSame(st, last.getStatement());
			assertTrue(last.next());
			assertEquals("h", last.getString(1));
			// Rows 1 to 8 remain, because row 9 was cleared from the batch.
			assertEquals(8, count(st, "ksql_run"));

			SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM ksql_no_such_table"));
			// The exception keeps the driver's own SQLState instead of replacing it.
			assertEquals(TestSupport.PG.equals(db) ? "42P01" : "42S02", ex.getSQLState());
			st.execute("DROP TABLE ksql_run");
		}
	}

	/**
	 * Uses the oracle route with the OceanBase-Oracle db type. Only statements run after translate
	 * is set on the trace info are translated, so the two DROPs before that go to the server as
	 * written.
	 */
	@Test
	public void translatesKsqlWhenTheConnectionAsksForIt() throws SQLException {
		try (KDConnection cn = TestSupport.open(TestSupport.ORACLE_MODE, TransUtil.DBTYPE_OCEANBASE_ORACLE);
				Statement st = cn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS T_KSQL_USER");
			st.execute("DROP TABLE IF EXISTS T_KSQL_COPY");
			cn.getTraceInfo().translate = true;
			st.execute("CREATE TABLE T_KSQL_USER (FID INT NOT NULL PRIMARY KEY, FNAME VARCHAR(20), FAGE INT)");
			// 'b' + 'c' is string concatenation in KSQL; after translation the row stores 'bc', as
			// read back below.
			st.executeUpdate("INSERT INTO T_KSQL_USER (FID, FNAME, FAGE) VALUES (1, 'b' + 'c', 30)");
			st.executeUpdate("INSERT INTO T_KSQL_USER (FID, FNAME, FAGE) VALUES (2, N'a', 20)");
			st.executeUpdate("INSERT INTO T_KSQL_USER (FID, FNAME, FAGE) VALUES (3, 'x', 10)");
			// The age filter keeps ids 1 and 2 (ages 30 and 20), and ordering by name gives 'a'
			// before 'bc'; TOP 10 must be rewritten for the target.
			ResultSet rs = st.executeQuery("SELECT TOP 10 FID, FNAME FROM T_KSQL_USER WHERE FAGE > 18 ORDER BY FNAME");
			assertTrue(rs.next());
			assertEquals("a", rs.getString(2));
			assertTrue(rs.next());
			assertEquals("bc", rs.getString(2));
			assertFalse(rs.next());
			// LIMIT 10 OFFSET 1 over three rows skips one and returns two, both at top level and
			// inside a derived table.
			rs = st.executeQuery("SELECT FID FROM T_KSQL_USER LIMIT 10 OFFSET 1");
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertFalse(rs.next());
			rs = st.executeQuery("SELECT X.FID FROM (SELECT FID FROM T_KSQL_USER LIMIT 10 OFFSET 1) X");
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertFalse(rs.next());
			// SELECT INTO creates T_KSQL_COPY; with OFFSET 2 over ids 1, 2, 3 only id 3 is copied.
			st.execute("SELECT FID INTO T_KSQL_COPY FROM T_KSQL_USER ORDER BY FID LIMIT 10 OFFSET 2");
			rs = st.executeQuery("SELECT FID FROM T_KSQL_COPY");
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertFalse(rs.next());
			st.execute("/*dialect*/DROP TABLE T_KSQL_COPY");
			cn.setAutoCommit(false);
			// The HOLDLOCK hint is run with autocommit off, so it sits inside a transaction that
			// is committed before autocommit is restored.
			rs = st.executeQuery("SELECT A.FID FROM T_KSQL_USER A WITH (HOLDLOCK)"
					+ " INNER JOIN T_KSQL_USER B ON A.FID = B.FID WHERE B.FAGE > 18 ORDER BY A.FID");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			cn.commit();
			cn.setAutoCommit(true);

			// The translation rejects the MONEY type, so the error carries a translation message
			// instead of a database error.
			SQLException ex = assertThrows(SQLException.class, () -> st.execute("CREATE TABLE T_KSQL_BAD (FID MONEY)"));
			assertTrue(ex.getMessage().startsWith("translate sql exception"), ex.getMessage());
			// Translation is switched off again before the final DROP.
			cn.getTraceInfo().translate = false;
			st.execute("DROP TABLE T_KSQL_USER");
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { TestSupport.PG, TestSupport.MYSQL })
	public void answersRepeatedTestQueriesLocally(String db) throws SQLException {
		try (Connection cn = TestSupport.open(db); Statement st = cn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT 1");
			assertTrue(rs.next());
			assertEquals("1", rs.getString(1));
			rs = st.executeQuery("SELECT 1");
			assertSame(st, rs.getStatement());
			assertTrue(rs.next());
			assertEquals("", rs.getString(1));
			assertFalse(rs.next());
			assertTrue(st.execute("SELECT 1"));

			rs = st.executeQuery("/*ksql_internal*/SELECT 2");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	public void createsTemporaryTablesOutsideTheCallersTransaction() throws SQLException {
		// A UUTN name marks the table as temporary.
		String vt = new UUTN().toString();
		try (Connection cn = TestSupport.open(TestSupport.MYSQL); Statement st = cn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS ksql_tx");
			st.execute("CREATE TABLE ksql_tx (id INT)");
			cn.setAutoCommit(false);
			st.executeUpdate("INSERT INTO ksql_tx VALUES (1)");
			st.execute("CREATE TABLE " + vt + " (id INT)");
			cn.rollback();
			// On MySQL, a CREATE TABLE on the same connection would implicitly commit the insert
			// and leave a count of 1. A count of 0 here, with the temporary table still existing
			// because counting it doesn't throw, shows its creation ran outside the rolled-back
			// transaction.
			assertEquals(0, count(st, "ksql_tx"));
			assertEquals(0, count(st, vt));
			cn.setAutoCommit(true);
			st.execute("DROP TABLE " + vt);
			st.execute("DROP TABLE ksql_tx");
		}
	}

	@Test
	public void splitsJoinedStatementsOnMysql() throws SQLException {
		try (Connection cn = TestSupport.open(TestSupport.MYSQL); Statement st = cn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS ksql_split");
			st.execute("CREATE TABLE ksql_split (id INT, v INT)");
			// Two statements joined by ';' and CRLF in one batch entry are split, and each gets
			// its own count of 1.
			st.addBatch("INSERT INTO ksql_split VALUES (1, 0);\r\nINSERT INTO ksql_split VALUES (2, 0);");
			assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());

			// The four-statement script returns true. Its UPDATE through the temporary table sets
			// v to 7 for id 2, and its trailing DROP removes the table, so counting it afterwards
			// throws.
			assertTrue(st.execute("CREATE TABLE KSQL_TEMP_TABLE_1 (id INT, v INT);\r\n"
					+ "INSERT INTO KSQL_TEMP_TABLE_1 VALUES (2, 7);\r\n"
					+ "UPDATE ksql_split s JOIN KSQL_TEMP_TABLE_1 t ON s.id = t.id SET s.v = t.v;\r\n"
					+ "DROP TABLE IF EXISTS KSQL_TEMP_TABLE_1;"));
			ResultSet rs = st.executeQuery("SELECT v FROM ksql_split WHERE id = 2");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertThrows(SQLException.class, () -> count(st, "KSQL_TEMP_TABLE_1"));
			st.execute("DROP TABLE ksql_split");
		}
	}

	@Test
	public void logsEachStatementAndTracksTheLastOne() throws SQLException {
		List<String> log = TestSupport.captureLog(ConnectionLogger.class);
		// The logger is switched on before the connection is opened, and the property is cleared
		// in finally so later tests run without it.
		System.setProperty("ksql.connection.logger.enable", "true");
		try (KDConnection cn = TestSupport.open(TestSupport.PG)) {
			Statement st = cn.createStatement();
			// Exactly one log line is written per statement run. It names the call and the SQL,
			// and must not contain the password TestSupport gives the connection.
			st.executeQuery("SELECT 42").close();
			assertEquals(1, log.size());
			assertTrue(log.get(0).startsWith("Statement.executeQuery at "), log.get(0));
			assertTrue(log.get(0).contains("sql:SELECT 42"));
			assertFalse(log.get(0).contains("secret"));

			// KSqlMonitor keeps an entry per open connection with its last StatementInfo;
			// closedTime stays 0 until the statement is closed.
			StatementInfo last = KSqlMonitor.getActivateConnectionMap().get(cn).lastStmtInfo;
			assertEquals("SELECT 42", last.sql);
			assertEquals(0, last.closedTime);
			st.close();
			assertTrue(last.closedTime > 0);
			cn.close();
			// Closing the connection removes its entry from the monitor's map.
			assertFalse(KSqlMonitor.getActivateConnectionMap().containsKey(cn));
		} finally {
			System.clearProperty("ksql.connection.logger.enable");
		}
	}
}
