package com.elverel.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A driver that takes no URL, so it never hides a real driver: a URL no installed
 * driver takes still fails in DriverManager.getDriver, which JDBCProtocolImpl reports as IM003, and
 * a driver that takes the URL but cannot connect gives its own error.
 */
class StubDriver implements Driver {

    private static boolean registered = false;

    /**
     * Registers the stub with DriverManager once per class loader.
     */
    static synchronized void register() throws SQLException {
        if (!registered) {
            DriverManager.registerDriver(new StubDriver());
            registered = true;
        }
    }

    @Override
    public Connection connect(String url, Properties info) {
        // A driver returns null for a URL it does not take.
        return null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
