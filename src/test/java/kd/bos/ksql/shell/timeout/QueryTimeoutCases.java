/*
 * Shared JUnit cases for cancelling statements that outlive their query timeout; subclasses pick
 * the timer kind through a system property set in a static initializer. Every test runs inside the
 * request context and trace id set up before it and released after it, plus a
 * ThreadRouteKeyContext scope for the route key. Sleep queries outlast a short timeout so that the
 * cancel path fires. The pending cancel tasks of a thread are read reflectively from
 * CancelTaskManager to check that none is left behind.
 */
package kd.bos.ksql.shell.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.ksql.shell.TestSupport;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ThreadLocals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The cancellation of statements that outlive their query timeout, as a platform caller meets it:
 * a request context, a trace id and a route key scope around a KDStatement. Each subclass runs
 * these cases with one timer kind, in a JVM of its own.
 */
public abstract class QueryTimeoutCases {

    /**
     * This trace id is put in both the request context and the thread truck; the timeout report
     * and killQueryCancelTask are checked against it.
     */
    static final String TRACE_ID = "trace-ksql-1";

    @BeforeEach
    public void enterRequest() {
        // The tenant and account set here must appear in the timeout report checked below.
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId("t1");
        rc.setAccountId("a1");
        rc.setTraceId(TRACE_ID);
        // The cancel task factory reads the trace id from this thread-truck key; an empty value
        // makes it skip the statement.
        ThreadTruck.put("apm.traceid.string", TRACE_ID);
    }

    @AfterEach
    public void leaveRequest() {
        // Releasing the thread locals and clearing the context makes the next test on this thread
        // start without a trace id.
        ThreadLocals.release();
        RequestContext.set(null);
    }

    /**
     * PostgreSQL sleeps with pg_sleep and MySQL/MariaDB with SLEEP; both return after the given
     * seconds unless cancelled.
     */
    static String sleepSql(String db, int seconds) {
        return (TestSupport.PG.equals(db) ? "SELECT pg_sleep(" : "SELECT SLEEP(") + seconds + ")";
    }

    /**
     * The SQLState each driver reports for a cancelled statement.
     */
    static String cancelledState(String db) {
        return TestSupport.PG.equals(db) ? "57014" : "70100";
    }

    @SuppressWarnings("unchecked")
    static Object tasksOf(long threadId) throws ReflectiveOperationException {
        Field field = CancelTaskManager.class.getDeclaredField("threadCancelTimeoutMap");
        field.setAccessible(true);
        synchronized (CancelTaskManager.get()) {
            return ((Map<Long, ?>) field.get(CancelTaskManager.get())).get(threadId);
        }
    }

    /**
     * Runs the action on a new thread after a delay, so settings can change or kills can fire
     * while the test thread blocks in a query; an interrupt skips the action.
     */
    static void after(long millis, Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, for a first message. It returns quietly on
     * timeout, so the size assertion that follows reports the failure.
     */
    static void waitFor(List<String> messages) throws InterruptedException {
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestSupport.PG, TestSupport.MYSQL })
    public void cancelsAStatementThatOutlivesItsTimeout(String db) throws Exception {
        List<String> reports = TestSupport.captureLog(EventDataReporter.class);
        try (KDConnection cn = TestSupport.open(db); Statement st = cn.createStatement();
                ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(db)) {
            st.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery(sleepSql(db, 30)));
            assertEquals(cancelledState(db), ex.getSQLState());
            assertTrue(System.currentTimeMillis() - start < 10_000);
            assertEquals(1, st.getQueryTimeout());

            ResultSet rs = st.executeQuery("SELECT 2");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            waitFor(reports);
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).contains("tenantId:t1,accountId:a1,traceId:" + TRACE_ID), reports.get(0));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestSupport.PG, TestSupport.MYSQL })
    public void leavesNoTaskBehindAStatementThatEndsInTime(String db) throws Exception {
        try (KDConnection cn = TestSupport.open(db); Statement st = cn.createStatement();
                ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(db)) {
            st.setQueryTimeout(5);
            st.executeQuery(sleepSql(db, 1)).close();
            assertEquals(5, st.getQueryTimeout());
            assertNull(tasksOf(Thread.currentThread().getId()));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestSupport.PG, TestSupport.MYSQL })
    public void copesWithAnUnreachableCancelDatabase(String db) throws Exception {
        String key = "datasource." + db + ".url";
        KDConnection cn = TestSupport.open(db);
        String url = cn.getTraceInfo().url;
        // The effectively final cn is reused as a resource, so url is read before the try opens.
        try (cn; Statement st = cn.createStatement(); ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(db)) {
            st.setQueryTimeout(1);
            // A cancel that fails on every try (no server on port 1) reaches the caller; the
            // statement keeps its timeout.
            System.setProperty(key, url.replaceFirst("//[^/]+/", "//127.0.0.1:1/"));
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery(sleepSql(db, 4)));
            assertTrue(ex.getCause() instanceof RuntimeException, String.valueOf(ex.getCause()));
            assertEquals(1, st.getQueryTimeout());
            // The failed task is still removed from the manager's map.
            assertNull(tasksOf(Thread.currentThread().getId()));

            // A failed connection is retried: the database is back 100 ms after the timeout fires.
            after(1100, () -> System.setProperty(key, url));
            long start = System.currentTimeMillis();
            ex = assertThrows(SQLException.class, () -> st.executeQuery(sleepSql(db, 20)));
            long elapsed = System.currentTimeMillis() - start;
            assertEquals(cancelledState(db), ex.getSQLState());
            // Finishing under 5 s shows that a retried cancel ended the 20 s sleep.
            assertTrue(elapsed < 5_000, "cancelled after " + elapsed + " ms");
        } finally {
            // The property is process-wide and read by later tests, so it is restored even when an
            // assertion fails.
            System.setProperty(key, url);
        }
    }
}
