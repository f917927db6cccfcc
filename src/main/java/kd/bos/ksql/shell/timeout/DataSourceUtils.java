/*
 * Opens JDBC connections for a route key through a data source factory that is reached by
 * reflection, using the tenant and account ids of the current request context. The factory and
 * data source methods are looked up once, in the static initializer. If a class or method is
 * missing, class initialization fails with a RuntimeException. Both public methods need a request
 * context on the calling thread, because RequestContextInfo.get throws without one.
 */
package kd.bos.ksql.shell.timeout;

import java.lang.reflect.Method;
import java.sql.Connection;

import javax.sql.DataSource;

import kd.bos.ksql.shell.timeout.context.RequestContextInfo;

public final class DataSourceUtils {

    private static Method dataSourceFactory_getDataSource;

    private static Method dataSourceInfo_getDataSource;

    private static Method dataSourceInfo_getNewConnection;

    static {
        try {
            Class<?> dataSourceFactoryClass = Class.forName("kd.bos.db.datasource.DataSourceFactory");
            dataSourceFactory_getDataSource = dataSourceFactoryClass.getDeclaredMethod("getDataSource", String.class, String.class, String.class, boolean.class);
            Class<?> dataSourceInfoClass = Class.forName("kd.bos.db.datasource.DataSourceInfo");
            dataSourceInfo_getDataSource = dataSourceInfoClass.getDeclaredMethod("getDataSource");
            dataSourceInfo_getNewConnection = dataSourceInfoClass.getDeclaredMethod("getNewConnection");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private DataSourceUtils() {
    }

    public static Connection getDataSourceConnection(String routeKey) {
        try {
            RequestContextInfo requestContextInfo = RequestContextInfo.get();
            // The receiver is null because getDataSource is invoked as a static method. The
            // arguments are tenant id, route key, account id and false, in the order of the
            // parameter types looked up above.
            Object dataSourceInfo = dataSourceFactory_getDataSource.invoke(null, requestContextInfo.getTenantId(), routeKey,
                    requestContextInfo.getAccountId(), false);
            // This method takes its connection from the DataSource the info object holds.
            // getDataSourceNewConnection instead calls getNewConnection on the info object itself.
            // Any failure, including an exception thrown by the invoked method, is rethrown
            // wrapped in a RuntimeException.
            DataSource datasource = (DataSource) dataSourceInfo_getDataSource.invoke(dataSourceInfo);
            return datasource.getConnection();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Connection getDataSourceNewConnection(String routeKey) {
        try {
            RequestContextInfo requestContextInfo = RequestContextInfo.get();
            Object dataSourceInfo = dataSourceFactory_getDataSource.invoke(null, requestContextInfo.getTenantId(), routeKey,
                    requestContextInfo.getAccountId(), false);
            return (Connection) dataSourceInfo_getNewConnection.invoke(dataSourceInfo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
