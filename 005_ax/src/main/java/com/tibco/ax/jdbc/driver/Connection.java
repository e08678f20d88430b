/*
 * Wraps one IJdbcStore for statements and metadata, and tracks the auto commit and closed state.
 * Statements are created with this connection, and store access goes through getStore, which
 * rejects any use after close. In manual mode the connection calls beginTransaction after every
 * commit or rollback, so a store transaction is always open. close rolls that transaction back
 * before closing the store. Metadata comes from a proxy that answers a few calls, and most other
 * optional JDBC features throw SQLFeatureNotSupportedException.
 */
package com.tibco.ax.jdbc.driver;

import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.store.IJdbcStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Connection to one store. In manual commit mode a store transaction is open at all times:
 * commit and rollback end it and open the next one.
 */
public class Connection implements java.sql.Connection {

	/**
	 * The store that statements of this connection use; close closes it together with the
	 * connection.
	 */
	IJdbcStore jdbcStore;
	String url;
	/**
	 * A connection starts in auto commit mode, where commit and rollback here do nothing.
	 */
	boolean autoCommit = true;
	boolean closed = false;

	public Connection(IJdbcStore jdbcStore, String url) {
		this.jdbcStore = jdbcStore;
		this.url = url;
	}

	/**
	 * Anything that needs the store goes through here, so a closed connection fails with
	 * CONNECT_ERROR instead of reaching a closed store.
	 */
	IJdbcStore getStore() throws SQLException {
		if (closed) {
			throw new SQLException("Connect error:connection is closed", "", ErrorCodes.CONNECT_ERROR);
		}
		return jdbcStore;
	}

	@Override
	public java.sql.Statement createStatement() throws SQLException {
		// Called only for its closed check; the statement is given this connection, not the store.
		getStore();
		return new Statement(this);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
		getStore();
		return new PreparedStatement(this, sql);
	}

	/**
	 * Switching auto commit off opens a transaction; switching it back on commits the open one.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Setting the mode the connection already has does nothing, so no extra transaction is
		// begun or committed.
		if (autoCommit == this.autoCommit) {
			return;
		}
		if (autoCommit) {
			// The store call comes before the flag changes, so if it throws, the mode stays as it
			// was.
			getStore().commit();
		} else {
			getStore().beginTransaction();
		}
		this.autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	@Override
	public void commit() throws SQLException {
		if (!autoCommit) {
			getStore().commit();
			// The next transaction is begun at once, so statements in manual mode always run
			// inside one.
			jdbcStore.beginTransaction();
		}
	}

	@Override
	public void rollback() throws SQLException {
		if (!autoCommit) {
			// If the store rollback throws, no new transaction is begun and the exception reaches
			// the caller.
			getStore().rollback();
			jdbcStore.beginTransaction();
		}
	}

	/**
	 * Work not committed in manual commit mode is rolled back.
	 */
	@Override
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		// Only manual mode has an open transaction to roll back.
		if (!autoCommit) {
			jdbcStore.rollback();
		}
		// The flag is set before the store is closed, so even if the store's close throws, the
		// connection counts as closed and a second close returns at once.
		closed = true;
		jdbcStore.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public void setReadOnly(boolean p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setReadOnly");
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw new SQLFeatureNotSupportedException("isReadOnly");
	}

	@Override
	public boolean isValid(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isValid");
	}

	@Override
	public void abort(java.util.concurrent.Executor p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("abort");
	}

	@Override
	public java.sql.Statement createStatement(int p0, int p1, int p2) throws SQLException {
		// Only the no-argument createStatement and prepareStatement(String) are supported; every
		// overload that takes a result set type, concurrency, holdability or key columns throws.
		throw new SQLFeatureNotSupportedException("createStatement");
	}

	@Override
	public java.sql.Statement createStatement(int p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("createStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareStatement");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareStatement");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareCall");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareCall");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
		throw new SQLFeatureNotSupportedException("prepareCall");
	}

	@Override
	public String nativeSQL(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("nativeSQL");
	}

	@Override
	public void rollback(java.sql.Savepoint p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("rollback");
	}

	/**
	 * Answers what the program asks of the store: the product name and version (the URL's store
	 * part, e.g. "bc:as"), and getColumns for the columns the store gives a table (none for a
	 * table it lacks). Other questions are not supported.
	 */
	@Override
	public java.sql.DatabaseMetaData getMetaData() throws SQLException {
		getStore();
		// The product is the URL from after "jdbc:" up to the first colon after the "jdbc:bc:"
		// prefix: "jdbc:bc:as:x" gives "bc:as", and "jdbc:bc:as", with no such colon, gives the
		// rest of the URL, also "bc:as".
		final String product = url.substring("jdbc:".length(), url.indexOf(':', Driver.URL_PREFIX.length()) < 0
				? url.length() : url.indexOf(':', Driver.URL_PREFIX.length()));
		// A new proxy is made on each call, with the product string captured for its answers.
		return (java.sql.DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {java.sql.DatabaseMetaData.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						String name = m.getName();
						if (name.equals("getDatabaseProductName")) {
							return product;
						} else if (name.equals("getDatabaseProductVersion") || name.equals("getDriverVersion")) {
							return "1.0";
						} else if (name.equals("getConnection")) {
							return Connection.this;
						} else if (name.equals("getColumns")) {
							// The third argument of getColumns, the table name pattern, is used as
							// an exact table name; the catalog, schema and column arguments are
							// ignored.
							return columns((String) args[2]);
						}
						// Every other method throws, including toString, hashCode and equals,
						// since a proxy routes those through invoke as well.
						throw new SQLFeatureNotSupportedException(name);
					}
				});
	}

	/**
	 * Builds an in-memory result set with one row per column the store lists for the table, each
	 * row holding the table name, the column name and the store's SQL type.
	 */
	private java.sql.ResultSet columns(String table) {
		Vector<Map<String, Object>> rows = new Vector<Map<String, Object>>();
		try {
			for (String column : jdbcStore.getColumnNames(table)) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("TABLE_NAME", table);
				row.put("COLUMN_NAME", column);
				row.put("DATA_TYPE", jdbcStore.getColumnSQLType(table, column));
				rows.add(row);
			}
		} catch (SQLException noTable) {
			// A SQLException from the store is taken to mean the table does not exist; rows
			// already gathered are dropped, so the result is empty rather than partial.
			rows.clear();
		}
		// Gives the SQL type of each of the three result columns by name.
		Map<String, Integer> types = new HashMap<String, Integer>();
		types.put("TABLE_NAME", Types.VARCHAR);
		types.put("COLUMN_NAME", Types.VARCHAR);
		types.put("DATA_TYPE", Types.INTEGER);
		return new ResultSet(null, rows, new String[] {"TABLE_NAME", "COLUMN_NAME", "DATA_TYPE"}, types);
	}

	@Override
	public void setCatalog(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCatalog");
	}

	@Override
	public String getCatalog() throws SQLException {
		throw new SQLFeatureNotSupportedException("getCatalog");
	}

	/**
	 * The stores show a transaction's changes to others at once, which is read uncommitted, the
	 * only level there is.
	 */
	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		// Only TRANSACTION_READ_UNCOMMITTED is accepted, and accepting it changes nothing since it
		// is the fixed level.
		if (level != TRANSACTION_READ_UNCOMMITTED) {
			throw new SQLFeatureNotSupportedException("setTransactionIsolation " + level);
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return TRANSACTION_READ_UNCOMMITTED;
	}

	@Override
	public java.sql.SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("getWarnings");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("clearWarnings");
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLFeatureNotSupportedException("getTypeMap");
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setTypeMap");
	}

	@Override
	public void setHoldability(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setHoldability");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException("getHoldability");
	}

	@Override
	public java.sql.Savepoint setSavepoint() throws SQLException {
		throw new SQLFeatureNotSupportedException("setSavepoint");
	}

	@Override
	public java.sql.Savepoint setSavepoint(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setSavepoint");
	}

	@Override
	public void releaseSavepoint(java.sql.Savepoint p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("releaseSavepoint");
	}

	@Override
	public java.sql.Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createClob");
	}

	@Override
	public java.sql.Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createBlob");
	}

	@Override
	public java.sql.NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createNClob");
	}

	@Override
	public java.sql.SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException("createSQLXML");
	}

	@Override
	public void setClientInfo(java.util.Properties p0) throws java.sql.SQLClientInfoException {
		// The client info setters throw SQLClientInfoException, the only checked exception their
		// signatures allow, instead of SQLFeatureNotSupportedException.
		throw new java.sql.SQLClientInfoException();
	}

	@Override
	public void setClientInfo(String p0, String p1) throws java.sql.SQLClientInfoException {
		throw new java.sql.SQLClientInfoException();
	}

	@Override
	public java.util.Properties getClientInfo() throws SQLException {
		throw new SQLFeatureNotSupportedException("getClientInfo");
	}

	@Override
	public String getClientInfo(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getClientInfo");
	}

	@Override
	public java.sql.Array createArrayOf(String p0, Object[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("createArrayOf");
	}

	@Override
	public java.sql.Struct createStruct(String p0, Object[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("createStruct");
	}

	@Override
	public void setSchema(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setSchema");
	}

	@Override
	public String getSchema() throws SQLException {
		throw new SQLFeatureNotSupportedException("getSchema");
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNetworkTimeout");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException("getNetworkTimeout");
	}

	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		// Both unwrap and isWrapperFor throw, so the store cannot be reached through them.
		throw new SQLFeatureNotSupportedException("unwrap");
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isWrapperFor");
	}

}
