/*
 * Collects parameter values by marker number and runs its fixed SQL through the String execute
 * methods of Statement, exposing the values through the overridden getMarkerValues. addBatch
 * snapshots the current values, and executeBatch swaps each snapshot into the parameters field in
 * turn and runs an update, restoring the live values afterwards. The setters for common value
 * types all end in setObject; the others throw SQLFeatureNotSupportedException.
 */
package com.tibco.ax.jdbc.driver;

import com.tibco.ax.jdbc.common.ErrorCodes;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Statement with "?" markers. The parser numbers the markers from 1 in order of appearance, and
 * parameter n fills marker n.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement {

	/**
	 * The text given when the statement was prepared; every execute method here runs this text.
	 */
	String sql;
	/**
	 * Indexed by marker number. setObject never fills slot 0, and the gaps left by setting a
	 * higher index first hold null.
	 */
	Vector<Object> parameters = new Vector<Object>();
	/**
	 * Each entry is a copy of parameters made by addBatch, kept in the order added.
	 */
	Vector<Vector<Object>> batch = new Vector<Vector<Object>>();

	public PreparedStatement(Connection connection, String sql) {
		super(connection);
		this.sql = sql;
	}

	@Override
	Vector getMarkerValues() {
		return parameters;
	}

	@Override
	public java.sql.ResultSet executeQuery() throws SQLException {
		// Passes the prepared SQL to the String overload inherited from Statement.
		return executeQuery(sql);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public boolean execute() throws SQLException {
		return execute(sql);
	}

	@Override
	public void clearParameters() throws SQLException {
		// Empties the list, so every value goes; copies already in the batch keep theirs.
		parameters.clear();
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Index 0 and negative indexes are rejected; there is no upper limit, and the list just
		// grows.
		if (parameterIndex < 1) {
			throw new SQLException("Execute error:no parameter " + parameterIndex, "", ErrorCodes.EXECUTE_ERROR);
		}
		// slot 0 stays empty, so the parameter index is the marker number
		while (parameters.size() <= parameterIndex) {
			// Setting parameter 3 on an empty list adds null at 0, 1, 2 and 3, then stores the
			// value at 3.
			parameters.add(null);
		}
		parameters.set(parameterIndex, x);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The SQL type is ignored; null is stored like any other value.
		setObject(parameterIndex, null);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		// int, long, double and boolean values are boxed and stored as Integer, Long, Double and
		// Boolean objects.
		setObject(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setObject(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		// Only this form stores a timestamp; the form with a Calendar throws.
		setObject(parameterIndex, x);
	}

	@Override
	public void setByte(int p0, byte p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setByte");
	}

	@Override
	public void setShort(int p0, short p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setShort");
	}

	@Override
	public void setFloat(int p0, float p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setFloat");
	}

	@Override
	public void setURL(int p0, java.net.URL p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setURL");
	}

	@Override
	public void setArray(int p0, java.sql.Array p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setArray");
	}

	@Override
	public void setTime(int p0, java.sql.Time p1, java.util.Calendar p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setTime");
	}

	@Override
	public void setTime(int p0, java.sql.Time p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setTime");
	}

	@Override
	public void setDate(int p0, java.sql.Date p1, java.util.Calendar p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setDate");
	}

	@Override
	public void setDate(int p0, java.sql.Date p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setDate");
	}

	@Override
	public void setNull(int p0, int p1, String p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNull");
	}

	@Override
	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBigDecimal");
	}

	@Override
	public void setBytes(int p0, byte[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBytes");
	}

	@Override
	public void setTimestamp(int p0, java.sql.Timestamp p1, java.util.Calendar p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setTimestamp");
	}

	@Override
	public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setAsciiStream");
	}

	@Override
	public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setAsciiStream");
	}

	@Override
	public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setAsciiStream");
	}

	@Override
	public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setUnicodeStream");
	}

	@Override
	public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBinaryStream");
	}

	@Override
	public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBinaryStream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		// the store keeps the bytes, as a blob field of the row
		byte[] b = new byte[length];
		try {
			// readFully reads exactly length bytes; a stream that ends sooner throws EOFException,
			// reported as EXECUTE_ERROR. A negative length already fails when the array above is
			// made.
			new java.io.DataInputStream(x).readFully(b);
		} catch (java.io.IOException e) {
			throw new SQLException("Execute error:" + e.getMessage(), "", ErrorCodes.EXECUTE_ERROR);
		}
		// The whole byte array becomes the value of the parameter.
		setObject(parameterIndex, b);
	}

	@Override
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
		throw new SQLFeatureNotSupportedException("setObject");
	}

	@Override
	public void setObject(int p0, Object p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setObject");
	}

	@Override
	public void addBatch() throws SQLException {
		// A copy is taken, so later setter calls do not change the batched set; the current values
		// stay set for the next addBatch.
		batch.add(new Vector<Object>(parameters));
	}

	/**
	 * Runs the statement once for each parameter set added, in order; the parameters set last stay.
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		// The live values are saved because each batched set is swapped into the field that the
		// execution reads.
		Vector<Object> current = parameters;
		// counts[i] is the update count of the i-th set; an empty batch runs nothing and returns
		// an empty array.
		int[] counts = new int[batch.size()];
		try {
			for (int i = 0; i < counts.length; i++) {
				parameters = batch.get(i);
				counts[i] = executeUpdate(sql);
			}
		} finally {
			// This runs even when an execution throws, so afterwards the batch is empty, the sets
			// before the failing one have already run, and the live values are back.
			parameters = current;
			batch.clear();
		}
		return counts;
	}

	@Override
	public void clearBatch() throws SQLException {
		// Only the batch is cleared; the current parameter values stay.
		batch.clear();
	}

	@Override
	public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCharacterStream");
	}

	@Override
	public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCharacterStream");
	}

	@Override
	public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCharacterStream");
	}

	@Override
	public void setRef(int p0, java.sql.Ref p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setRef");
	}

	@Override
	public void setBlob(int p0, java.sql.Blob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBlob");
	}

	@Override
	public void setBlob(int p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBlob");
	}

	@Override
	public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setBlob");
	}

	@Override
	public void setClob(int p0, java.sql.Clob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setClob");
	}

	@Override
	public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setClob");
	}

	@Override
	public void setClob(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setClob");
	}

	@Override
	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("getMetaData");
	}

	@Override
	public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
		// Neither result nor parameter metadata is available; both calls throw.
		throw new SQLFeatureNotSupportedException("getParameterMetaData");
	}

	@Override
	public void setRowId(int p0, java.sql.RowId p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setRowId");
	}

	@Override
	public void setNString(int p0, String p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNString");
	}

	@Override
	public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNCharacterStream");
	}

	@Override
	public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNCharacterStream");
	}

	@Override
	public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNClob");
	}

	@Override
	public void setNClob(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNClob");
	}

	@Override
	public void setNClob(int p0, java.sql.NClob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setNClob");
	}

	@Override
	public void setSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("setSQLXML");
	}

}
