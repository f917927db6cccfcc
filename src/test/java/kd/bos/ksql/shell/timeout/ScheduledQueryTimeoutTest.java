/*
 * Adds three checks under the default scheduled timer kind: CancelTaskManager kills a thread's
 * running statements on demand; a MariaDB statement that is killed without an error still surfaces
 * as a timeout; and only some connections and contexts get a cancel task at all. Kill requests
 * fire from helper threads started with after while the test thread blocks in a sleep query.
 */
package kd.bos.ksql.shell.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import kd.bos.ksql.TransUtil;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.ksql.shell.TestSupport;
import kd.bos.ksql.shell.timeout.context.CancelTimeoutTaskInternalContext;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.ksql.shell.timeout.timetask.CancelTimeroutTask;
import kd.bos.ksql.shell.timeout.timetask.ExecuteType;
import kd.bos.ksql.shell.timeout.timetask.MysqlCancelTimeroutTaskImpl;
import kd.bos.ksql.shell.timeout.timetask.PostgressCancelTimeroutTaskImpl;
import kd.bos.ksql.shell.timeout.timetask.TimeoutTaskFactory;
import kd.bos.thread.ThreadTruck;

import com.mysql.cj.jdbc.exceptions.MySQLTimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The timeout cases with the default "scheduled" kind, and cancellation on demand.
 */
public class ScheduledQueryTimeoutTest extends QueryTimeoutCases {

    @ParameterizedTest
    @ValueSource(strings = { TestSupport.PG, TestSupport.MYSQL })
    public void killsAThreadsStatementsOnDemand(String db) throws Exception {
        long threadId = Thread.currentThread().getId();
        try (KDConnection cn = TestSupport.open(db); Statement st = cn.createStatement();
                ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(db)) {
            // A 60 s timeout means only the explicit kills can end the sleep.
            st.setQueryTimeout(60);
            long start = System.currentTimeMillis();
            // The first kill carries a different trace id and must be ignored. Only the second, at
            // 1000 ms, matches, so the elapsed time is at least 1000 ms.
            after(500, () -> CancelTaskManager.get().killQueryCancelTask(threadId, "another-trace"));
            after(1000, () -> CancelTaskManager.get().killQueryCancelTask(threadId, TRACE_ID));
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery(sleepSql(db, 30)));
            long elapsed = System.currentTimeMillis() - start;
            assertEquals(cancelledState(db), ex.getSQLState());
            assertTrue(elapsed >= 1000 && elapsed < 10_000, "cancelled after " + elapsed + " ms");

            // killQueryCancelTask leaves other statement kinds alone; killCancelTask takes them all.
            start = System.currentTimeMillis();
            after(500, () -> CancelTaskManager.get().killQueryCancelTask(threadId, TRACE_ID));
            // The trace id is upper-cased here and must still match: this kill ends the sleep,
            // after the query-only kill at 500 ms left the execute call alone.
            after(1000, () -> CancelTaskManager.get().killCancelTask(threadId, TRACE_ID.toUpperCase()));
            ex = assertThrows(SQLException.class, () -> st.execute(sleepSql(db, 30)));
            elapsed = System.currentTimeMillis() - start;
            assertEquals(cancelledState(db), ex.getSQLState());
            assertTrue(elapsed >= 1000 && elapsed < 10_000, "cancelled after " + elapsed + " ms");
            // Kills keep the configured timeout and remove the thread's tasks.
            assertEquals(60, st.getQueryTimeout());
            assertNull(tasksOf(threadId));
        }
    }

    @Test
    public void reportsAKilledStatementThatMariaDbEndsQuietly() throws Exception {
        // When killed, DO SLEEP(20) can end without an error on MariaDB; the layer must still
        // raise MySQLTimeoutException within 10 s.
        try (KDConnection cn = TestSupport.open(TestSupport.MYSQL); Statement st = cn.createStatement();
                ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(TestSupport.MYSQL)) {
            st.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            assertThrows(MySQLTimeoutException.class, () -> st.executeUpdate("DO SLEEP(20)"));
            assertTrue(System.currentTimeMillis() - start < 10_000);
        }
    }

    @Test
    public void watchesOnlyStatementsInARouteKeyScopeWithATraceId() throws SQLException {
        // The list holds 6 then 5, the db types TestSupport.open gives the MySQL and PostgreSQL
        // routes.
        assertEquals(List.of(6, 5), CancelTaskManager.get().getSupportedDbTypes());
        try (KDConnection pg = TestSupport.open(TestSupport.PG); KDConnection mysql = TestSupport.open(TestSupport.MYSQL);
                KDConnection other = TestSupport.open(TestSupport.PG, TransUtil.DBTYPE_OCEANBASE_ORACLE)) {
            // Outside a route key scope no task is made.
            assertNull(TimeoutTaskFactory.getCancelTimeTask(pg, ExecuteType.executeQuery));
            try (ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(TestSupport.PG)) {
                CancelTimeroutTask task = TimeoutTaskFactory.getCancelTimeTask(pg, ExecuteType.executeQuery);
                assertTrue(task instanceof PostgressCancelTimeroutTaskImpl);
                // A task carries a positive cancel id plus the trace id and tenant from the
                // request context.
                assertTrue(task.getCancelId() > 0);
                assertEquals(TRACE_ID, task.getTraceId());
                assertEquals("t1", task.getTenantId());
                assertTrue(TimeoutTaskFactory.getCancelTimeTask(mysql, ExecuteType.execute) instanceof MysqlCancelTimeroutTaskImpl);
                // A connection of another db type gets no task, even inside the scope.
                assertNull(TimeoutTaskFactory.getCancelTimeTask(other, ExecuteType.execute));
                try (CancelTimeoutTaskInternalContext internal = CancelTimeoutTaskInternalContext.create()) {
                    // Inside an internal context no task is made.
                    assertNull(TimeoutTaskFactory.getCancelTimeTask(pg, ExecuteType.execute));
                }
                // An empty trace id also disables the watch.
                ThreadTruck.put("apm.traceid.string", "");
                assertNull(TimeoutTaskFactory.getCancelTimeTask(pg, ExecuteType.execute));
            }
        }
    }
}
