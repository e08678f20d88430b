/*
 * Executes SQL text against the connection's store. getKeyword reads the first word, and
 * executeQuery, executeUpdate and execute dispatch on it, with every store operation going through
 * a fresh StatementExecutor made by createExecutor. The fields resultSet and updateCount hold the
 * outcome of the latest call in JDBC style, and getMoreResults and close reset them. The closed
 * flag is checked only in createExecutor, so keyword errors and the create/drop refusals are still
 * reported on a closed statement. Apart from execution, the two result getters, getConnection,
 * close and isClosed, every interface method throws SQLFeatureNotSupportedException.
 */
package com.tibco.ax.jdbc.driver;

import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.execute.StatementExecutor;
import com.tibco.ax.jdbc.parse.SQLParser;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Vector;

/**
 * Runs SQL text on the connection's store through StatementExecutor. The first word of the text
 * picks the statement kind.
 */
public class Statement implements java.sql.Statement {

	/**
	 * getStore is called on this connection at each execution, so the store is looked up per call
	 * rather than kept here.
	 */
	Connection connection;
	/**
	 * The latest query's result; executeUpdate, getMoreResults and close set it back to null.
	 */
	ResultSet resultSet;
	/**
	 * -1 follows the JDBC rule that there is no count when the outcome is a result set or there is
	 * nothing more. Only a successful insert, update or delete stores a row count here.
	 */
	int updateCount = -1;
	/**
	 * Set by close and never cleared, so a closed statement stays closed.
	 */
	boolean closed = false;

	public Statement(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Values for the "?" markers, by marker number; a plain statement has none.
	 */
	Vector getMarkerValues() {
		// A new empty vector on each call, so no two executors share marker values.
		return new Vector();
	}

	/**
	 * Called once per execution and only after the keyword has been accepted. This is the sole
	 * place the closed flag blocks work.
	 */
	StatementExecutor createExecutor() throws SQLException {
		if (closed) {
			throw new SQLException("Execute error:statement is closed", "", ErrorCodes.EXECUTE_ERROR);
		}
		// The executor gets the store and the marker values; the text itself is passed later to
		// the execute method chosen by the keyword.
		return new StatementExecutor(connection.getStore(), getMarkerValues());
	}

	static String getKeyword(String sql) throws SQLException {
		// Null, empty and whitespace-only text all fail here, before any keyword comparison.
		if (sql == null || sql.trim().length() == 0) {
			throw new SQLException("Parse error:empty sql", "", ErrorCodes.PARSE_ERROR);
		}
		// Splits on the first whitespace or "(" with limit 2, since only the first word is needed.
		// For "  SELECT(a) from t" the trimmed text splits into "SELECT" and "a) from t", giving
		// "select". Text that begins with "(" yields an empty keyword, which no branch accepts.
		return sql.trim().split("[\\s(]", 2)[0].toLowerCase();
	}

	@Override
	public java.sql.ResultSet executeQuery(String sql) throws SQLException {
		// The keyword is checked before createExecutor, so non-select text on a closed statement
		// gives a parse error, not the closed error.
		if (!"select".equals(getKeyword(sql))) {
			throw new SQLException("Parse error:expected select keyword", "", ErrorCodes.PARSE_ERROR);
		}
		StatementExecutor executor = createExecutor();
		Vector<Map<String, Object>> rows = executor.executeSelect(sql);
		// Column names and types are read from the same executor after executeSelect has run.
		resultSet = new ResultSet(this, rows, executor.getSelectColumns(), executor.getColumnTypeMap());
		// A query has no update count, so -1 replaces any count left by an earlier update.
		updateCount = -1;
		return resultSet;
	}

	/**
	 * Create and drop are parsed, so their syntax errors are reported, but the stores have no way
	 * to define or remove a table: that is the data server's part.
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException {
		String keyword = getKeyword(sql);
		// Made up front but used only by the create and drop branches.
		SQLParser parser = new SQLParser();
		// Cleared before dispatch, so no stale result set survives even if the update throws.
		// updateCount is assigned only on success, so a failing call leaves the previous count in
		// place.
		resultSet = null;
		if ("insert".equals(keyword)) {
			// The executor's row count becomes both the stored count and the return value.
			updateCount = createExecutor().executeInsert(sql);
		} else if ("update".equals(keyword)) {
			updateCount = createExecutor().executeUpdate(sql);
		} else if ("delete".equals(keyword)) {
			updateCount = createExecutor().executeDelete(sql);
		} else if ("create".equals(keyword)) {
			// parseCreate runs first, so its syntax error, if any, is thrown in place of this one.
			// SQLFeatureNotSupportedException extends SQLException, so callers catching
			// SQLException see both.
			throw new SQLFeatureNotSupportedException("Execute error:the store cannot create "
					+ parser.parseCreate(sql.trim()).getTable(), "", ErrorCodes.EXECUTE_ERROR);
		} else if ("drop".equals(keyword)) {
			throw new SQLFeatureNotSupportedException("Execute error:the store cannot drop "
					+ parser.parseDropStatement(sql.trim()).getTable(), "", ErrorCodes.EXECUTE_ERROR);
		} else {
			// For example, "merge into t" ends here with the keyword "merge".
			throw new SQLException("Parse error:unknown statement " + keyword, "", ErrorCodes.PARSE_ERROR);
		}
		return updateCount;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		// The keyword is computed here and again inside executeQuery. Returning true means the
		// result is a ResultSet, per the execute contract.
		if ("select".equals(getKeyword(sql))) {
			executeQuery(sql);
			return true;
		}
		// Every other keyword, unknown ones included, takes the update path and fails or succeeds
		// there.
		executeUpdate(sql);
		return false;
	}

	@Override
	public java.sql.ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return updateCount;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		// A statement produces at most one result, so moving past it leaves a null result set and
		// a count of -1, which JDBC reads as no more results.
		resultSet = null;
		updateCount = -1;
		return false;
	}

	@Override
	public java.sql.Connection getConnection() throws SQLException {
		return connection;
	}

	@Override
	public void close() throws SQLException {
		// Only the reference is dropped; nothing is called on the result set itself.
		closed = true;
		resultSet = null;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * From here on, each unsupported method throws SQLFeatureNotSupportedException with its own
	 * method name as the message.
	 */
	@Override
	public boolean execute(String p0, String[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	@Override
	public boolean execute(String p0, int[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	@Override
	public boolean execute(String p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("execute");
	}

	@Override
	public void cancel() throws SQLException {
		throw new SQLFeatureNotSupportedException("cancel");
	}

	@Override
	public int executeUpdate(String p0, String[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	@Override
	public int executeUpdate(String p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	@Override
	public int executeUpdate(String p0, int[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		throw new SQLFeatureNotSupportedException("getMaxFieldSize");
	}

	@Override
	public void setMaxFieldSize(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setMaxFieldSize");
	}

	@Override
	public int getMaxRows() throws SQLException {
		throw new SQLFeatureNotSupportedException("getMaxRows");
	}

	@Override
	public void setMaxRows(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setMaxRows");
	}

	@Override
	public void setEscapeProcessing(boolean p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setEscapeProcessing");
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException("getQueryTimeout");
	}

	@Override
	public void setQueryTimeout(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setQueryTimeout");
	}

	/**
	 * getWarnings and clearWarnings throw instead of returning null or doing nothing, so callers
	 * that poll for warnings get an exception.
	 */
	@Override
	public java.sql.SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("getWarnings");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("clearWarnings");
	}

	@Override
	public void setCursorName(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCursorName");
	}

	@Override
	public boolean getMoreResults(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getMoreResults");
	}

	@Override
	public void setFetchDirection(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setFetchDirection");
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLFeatureNotSupportedException("getFetchDirection");
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setFetchSize");
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new SQLFeatureNotSupportedException("getFetchSize");
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException("getResultSetConcurrency");
	}

	@Override
	public int getResultSetType() throws SQLException {
		throw new SQLFeatureNotSupportedException("getResultSetType");
	}

	/**
	 * Batching is refused throughout: addBatch, clearBatch and executeBatch all throw.
	 */
	@Override
	public void addBatch(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("addBatch");
	}

	@Override
	public void clearBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("clearBatch");
	}

	@Override
	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("executeBatch");
	}

	@Override
	public java.sql.ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException("getGeneratedKeys");
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException("getResultSetHoldability");
	}

	@Override
	public void setPoolable(boolean p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("setPoolable");
	}

	@Override
	public boolean isPoolable() throws SQLException {
		throw new SQLFeatureNotSupportedException("isPoolable");
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("closeOnCompletion");
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("isCloseOnCompletion");
	}

	/**
	 * unwrap and isWrapperFor also throw, so not even a wrapper check against this class succeeds.
	 */
	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("unwrap");
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isWrapperFor");
	}

}
