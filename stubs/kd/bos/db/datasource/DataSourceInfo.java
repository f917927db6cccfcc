package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.mysql.cj.jdbc.MysqlDataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Stand-in for the platform's data source entry: the driver's own data source for a URL, a user
 * and a password (PostgreSQL for jdbc:postgresql: URLs, MySQL Connector/J for the others).
 */
public class DataSourceInfo {

    private final String url;

    private final String user;

    private final String password;

    public DataSourceInfo(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public DataSource getDataSource() {
        if (url.startsWith("jdbc:postgresql:")) {
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setURL(url);
            dataSource.setUser(user);
            dataSource.setPassword(password);
            return dataSource;
        }
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setURL(url);
        dataSource.setUser(user);
        dataSource.setPassword(password);
        return dataSource;
    }

    public Connection getNewConnection() throws SQLException {
        return getDataSource().getConnection();
    }
}
