package com.tibco.ax.jdbc.driver;

import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.store.IJdbcStore;
import com.tibco.ax.jdbc.store.StoreFactory;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * JDBC driver for the "jdbc:bc:" URLs. It registers itself with DriverManager when loaded, and
 * each connection works on the store that StoreFactory gives for the URL.
 */
public class Driver implements java.sql.Driver {

	public static final String URL_PREFIX = "jdbc:bc:";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for a URL of another driver, as DriverManager expects.
	 */
	@Override
	public java.sql.Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		IJdbcStore store = StoreFactory.getJdbcStore(url, info);
		if (store == null) {
			throw new SQLException("Connect error:no store for url " + url, "", ErrorCodes.CONNECT_ERROR);
		}
		return new Connection(store, url);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new java.sql.DriverPropertyInfo[0];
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
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
