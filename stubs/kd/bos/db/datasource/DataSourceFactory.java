package kd.bos.db.datasource;

/**
 * Stand-in for the platform's data source registry: a route key's database comes from the system
 * properties "datasource.&lt;routeKey&gt;.url", ".user" and ".password".
 */
public class DataSourceFactory {

    public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean readOnly) {
        String prefix = "datasource." + routeKey + ".";
        return new DataSourceInfo(System.getProperty(prefix + "url"), System.getProperty(prefix + "user"),
                System.getProperty(prefix + "password"));
    }
}
