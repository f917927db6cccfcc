/*
 * Translates one KSQL query to OceanBase Oracle-mode SQL and prints both. It then plays the
 * platform's role for a PostgreSQL connection and runs a short create, insert, select and drop
 * sequence. Last, it runs a sleeping query under a one-second query timeout. The request context's
 * tenant and account must be set before the data source is looked up, because that lookup reads
 * them. The route key scope is opened after the statement, so it closes first and the connection
 * closes last.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.ksql.FormaterContext;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.ksql.shell.trace.TraceInfo;
import kd.bos.thread.ThreadTruck;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Translates a KSQL statement for OceanBase (Oracle mode), runs statements through KDConnection
 * on PostgreSQL, and lets a slow statement be cancelled by its query timeout. It does the
 * platform's part itself: the request context, the trace id, the route key scope and the route
 * key's data source settings (datasource.example.url, .user, .password).
 */
public class KsqlExample {

    public static void main(String[] args) throws Exception {
        // Root logging is kept at WARN, and only the kd.bos.govern loggers print at INFO.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger.getLogger("kd.bos.govern").setLevel(Level.INFO);

        String ksql = "SELECT TOP 10 FID, FNAME FROM T_USER WHERE FAGE > 18 ORDER BY FNAME";
        System.out.println("KSQL:      " + ksql);
        // The text has no leading dialect comment, so it is parsed. TOP 10 becomes a row limit of
        // 10 with offset 0 before the OceanBase formatter writes it.
        System.out.println("OceanBase: " + TransUtil.translate(ksql, TransUtil.DBTYPE_OCEANBASE_ORACLE,
                new FormatOptions(), new FormaterContext(), false));

        String routeKey = "example";
        // A value given with -D wins; otherwise the local default is set. The password property is
        // left as given.
        System.setProperty("datasource.example.url", System.getProperty("datasource.example.url", "jdbc:postgresql://127.0.0.1:5432/test"));
        System.setProperty("datasource.example.user", System.getProperty("datasource.example.user", "postgres"));
        // Tenant and account id are set here because the data source lookup below reads them back
        // from this context.
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId("tenant-1");
        rc.setAccountId("account-1");
        rc.setTraceId("trace-example");
        // The same trace id is also put into the thread's truck under this key.
        ThreadTruck.put("apm.traceid.string", "trace-example");

        TraceInfo traceInfo = new TraceInfo(routeKey);
        // Try-with-resources closes in reverse order: the route key scope first, then the
        // statement, then the connection.
        try (KDConnection cn = new KDConnection(DataSourceFactory.getDataSource(rc.getTenantId(), routeKey, rc.getAccountId(), false).getDataSource(), 5, traceInfo);
                Statement st = cn.createStatement();
                ThreadRouteKeyContext scope = ThreadRouteKeyContext.create(routeKey)) {
            st.execute("DROP TABLE IF EXISTS t_ksql_example");
            st.execute("CREATE TABLE t_ksql_example (fid INT, fname VARCHAR(20))");
            // executeUpdate returns the affected row count, which is 2 for this two-row VALUES
            // list.
            System.out.println("inserted:  " + st.executeUpdate("INSERT INTO t_ksql_example VALUES (1, 'alice'), (2, 'bob')"));
            try (ResultSet rs = st.executeQuery("SELECT fid, fname FROM t_ksql_example ORDER BY fid")) {
                while (rs.next()) {
                    System.out.println("row:       " + rs.getInt(1) + " " + rs.getString(2));
                }
            }
            st.execute("DROP TABLE t_ksql_example");

            // The timeout is one second, while pg_sleep asks for thirty. The catch prints the
            // elapsed milliseconds together with the driver's message.
            st.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            try {
                st.executeQuery("SELECT pg_sleep(30)");
            } catch (SQLException e) {
                System.out.println("cancelled: after " + (System.currentTimeMillis() - start) + " ms: " + e.getMessage());
            }
        }
        // The timeout event is reported on another thread.
        Thread.sleep(500);
    }
}
