// Stand-in for the connection pool's data source: DriverManager connections, all closable at once.
package com.zoho.cp;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Connections come straight from DriverManager with no pooling. Each is recorded in a locked
 * shared list that drops closed entries whenever a new one is handed out, so abort can close the
 * rest; abort ignores its force flag, and no log writer is ever kept.
 */
public class TxDataSource implements DataSource {
    private final String url;
    private final String username;
    private final String password;
    private final List<Connection> connections = new ArrayList<>();

    public TxDataSource(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(username, password);
    }

    @Override
    public Connection getConnection(String user, String pass) throws SQLException {
        Connection connection = DriverManager.getConnection(url, user, pass);
        synchronized (connections) {
            connections.removeIf(TxDataSource::isClosed);
            connections.add(connection);
        }
        return connection;
    }

    /** Closes every connection this data source gave out. */
    public void abort(boolean force) {
        synchronized (connections) {
            for (Connection connection : connections) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // already broken: nothing to close
                }
            }
            connections.clear();
        }
    }

    private static boolean isClosed(Connection connection) {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Not a wrapper");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
