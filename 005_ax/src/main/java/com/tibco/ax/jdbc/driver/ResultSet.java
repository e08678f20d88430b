/*
 * Serves a select's rows, already held in memory as a vector of maps, through the JDBC ResultSet
 * interface, moving forward only. next() advances a single cursor over the vector. Each label
 * getter reads the current row through getObject, which checks the cursor, looks the label up
 * upper-cased and records whether the value was null for wasNull(). The working index getters turn
 * the 1-based index into a label with getColumn and then take that same label path, so both forms
 * share one set of checks and conversions. Closing only sets a flag that makes next and the
 * getters throw. Scrolling, updates and most other JDBC features throw
 * SQLFeatureNotSupportedException.
 */
package com.tibco.ax.jdbc.driver;

import com.tibco.ax.jdbc.common.ErrorCodes;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

/**
 * Forward-only result of a select, over the rows StatementExecutor returns. Column labels are
 * matched upper-cased, as the parser upper-cases the select columns.
 */
public class ResultSet implements java.sql.ResultSet {

	/**
	 * Returned as is by getStatement, even after close; nothing else in this class reads it.
	 */
	Statement statement;
	/**
	 * One map per row, in row order; getObject looks keys up upper-cased, so a row key in any
	 * other case is never found and reads as null.
	 */
	Vector<Map<String, Object>> rows;
	/**
	 * Column labels in result order; JDBC index i maps to columns[i - 1], and getMetaData exposes
	 * the same array.
	 */
	String[] columns;
	/**
	 * Not read here; it is only handed to each ResultSetMetaData built by getMetaData.
	 */
	Map<String, Integer> columnTypeMap;
	/**
	 * Starts at -1, before the first row, and stops at rows.size(), after the last; getObject
	 * accepts only values from 0 to rows.size() - 1.
	 */
	int cursor = -1;
	/**
	 * Set by every successful getObject, so it reflects the most recent read through any getter;
	 * it stays false until the first read.
	 */
	boolean lastWasNull = false;
	/**
	 * Once set, it is never cleared; next and every getter built on getObject throw from then on.
	 */
	boolean closed = false;

	/**
	 * The vector, array and map are stored by reference, not copied, so later changes made through
	 * the caller's references are visible here.
	 */
	public ResultSet(Statement statement, Vector<Map<String, Object>> rows, String[] columns,
			Map<String, Integer> columnTypeMap) {
		this.statement = statement;
		this.rows = rows;
		this.columns = columns;
		this.columnTypeMap = columnTypeMap;
	}

	@Override
	public boolean next() throws SQLException {
		// Calling next after close fails rather than returning false, so a loop over a closed
		// result ends with an exception.
		if (closed) {
			throw new SQLException("Execute error:result set is closed", "", ErrorCodes.EXECUTE_ERROR);
		}
		// The cursor stops at rows.size() instead of growing, so calls after the end keep
		// returning false and the cursor can never run past the range that getObject checks.
		if (cursor < rows.size()) {
			cursor++;
		}
		// With 2 rows the cursor goes -1 to 0 (true), 0 to 1 (true), 1 to 2 (false), then stays at
		// 2 (false); with no rows the first call moves it from -1 to 0 and returns false.
		return cursor < rows.size();
	}

	@Override
	public void close() throws SQLException {
		// Only the flag changes; the rows stay referenced, and getStatement, getMetaData and
		// findColumn still work after close.
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public boolean wasNull() throws SQLException {
		return lastWasNull;
	}

	@Override
	public java.sql.Statement getStatement() throws SQLException {
		return statement;
	}

	@Override
	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		// A new metadata object is built on each call, but it shares this result's column array
		// and type map rather than copies of them.
		return new ResultSetMetaData(columns, columnTypeMap);
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Matching ignores case, and with duplicate labels the first one wins; for columns {"ID",
		// "NAME"}, findColumn("name") returns 2.
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(columnLabel)) {
				return i + 1;
			}
		}
		// An unknown label fails here, whereas getObject with the same label returns null.
		throw new SQLException("Execute error:no column " + columnLabel, "", ErrorCodes.EXECUTE_ERROR);
	}

	String getColumn(int columnIndex) throws SQLException {
		// JDBC indexes are 1-based, so 0 and anything above columns.length are rejected before the
		// array is touched; with 3 columns, index 4 throws here rather than raising
		// ArrayIndexOutOfBoundsException.
		if (columnIndex < 1 || columnIndex > columns.length) {
			throw new SQLException("Execute error:no column " + columnIndex, "", ErrorCodes.EXECUTE_ERROR);
		}
		return columns[columnIndex - 1];
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		// Reading before the first next(), after next() has returned false, or after close all
		// fail here; each typed getter inherits this check.
		if (closed || cursor < 0 || cursor >= rows.size()) {
			throw new SQLException("Execute error:no current row", "", ErrorCodes.EXECUTE_ERROR);
		}
		// Upper-casing the label makes lookups case-insensitive only when the row keys are
		// upper-case; a label absent from the row gives null, not an error, and still sets
		// lastWasNull.
		Object value = rows.get(cursor).get(columnLabel.toUpperCase());
		lastWasNull = (value == null);
		return value;
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// The index is first checked and turned into its label, so index reads and label reads
		// return the same value.
		return getObject(getColumn(columnIndex));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		Object value = getObject(columnLabel);
		// The value's own toString is returned unchanged, so the text depends on the stored type;
		// a Double holding 12 reads as "12.0".
		return value == null ? null : value.toString();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return getString(getColumn(columnIndex));
	}

	/**
	 * Numbers are narrowed, text is parsed, and null gives 0.
	 */
	Number getNumber(String columnLabel) throws SQLException {
		// Because a null value still sets lastWasNull, callers can use wasNull() to tell a real 0
		// from the 0 returned here.
		Object value = getObject(columnLabel);
		if (value == null) {
			return Integer.valueOf(0);
		}
		// A stored Number is returned unchanged, so narrowing happens in the caller's intValue or
		// longValue; a Long of 5000000000 read by getInt keeps only its low 32 bits and gives
		// 705032704.
		if (value instanceof Number) {
			return (Number) value;
		}
		try {
			// Text is always parsed as a double, even for getLong and getInt: " 12 " gives 12.0
			// and then 12; "2.9" gives 2 through getInt, truncated toward zero; "9007199254740993"
			// exceeds double precision and getLong returns 9007199254740992.
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			// Text that is not a number, such as "abc", ends here; the NumberFormatException is
			// not attached as the cause.
			throw new SQLException("Execute error:column " + columnLabel + " is not numeric", "", ErrorCodes.EXECUTE_ERROR);
		}
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return getNumber(columnLabel).intValue();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return getInt(getColumn(columnIndex));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return getNumber(columnLabel).longValue();
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return getLong(getColumn(columnIndex));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return getNumber(columnLabel).doubleValue();
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return getDouble(getColumn(columnIndex));
	}

	/**
	 * Booleans stored as INTEGER fields read as true when not 0.
	 */
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		Object value = getObject(columnLabel);
		// A stored Boolean is returned as is; a null value fails both instanceof tests and reaches
		// the final line.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// The number is truncated to an int before the test, so 2.5 gives 2 and reads true,
			// while 0.7 gives 0 and reads false.
			return ((Number) value).intValue() != 0;
		}
		// Text reads true only for "true" in any case once trimmed, so " TRUE " is true, while
		// "yes" and the text "1" are false; null is false, and wasNull() then returns true.
		return value != null && Boolean.valueOf(value.toString().trim());
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return getBoolean(getColumn(columnIndex));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		Object value = getObject(columnLabel);
		// Null passes through the cast as null, with wasNull() true, and a Timestamp is returned
		// as the same object.
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date) {
			// Any other java.util.Date, such as a java.sql.Date, is turned into a new Timestamp
			// with the same millisecond value.
			return new Timestamp(((java.util.Date) value).getTime());
		}
		// Text is not parsed, so a timestamp stored as a string cannot be read through this
		// method.
		throw new SQLException("Execute error:column " + columnLabel + " is not a timestamp", "", ErrorCodes.EXECUTE_ERROR);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return getTimestamp(getColumn(columnIndex));
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		Object value = getObject(columnLabel);
		// A stored byte array is returned as the same array, not a copy, so changing it changes
		// what later reads of this row see.
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		// String.getBytes() without a charset uses the platform default, so the same text can give
		// different bytes on JVMs with different default encodings.
		return value.toString().getBytes();
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return getBytes(getColumn(columnIndex));
	}

	@Override
	public java.sql.Clob getClob(String columnLabel) throws SQLException {
		String value = getString(columnLabel);
		// The text comes from getString, so any stored type is turned into its toString form
		// before it is wrapped in this package's Clob.
		return value == null ? null : new Clob(value);
	}

	@Override
	public java.sql.Clob getClob(int columnIndex) throws SQLException {
		return getClob(getColumn(columnIndex));
	}

	/**
	 * From here on, every method except getBinaryStream(String) throws
	 * SQLFeatureNotSupportedException, naming the method in the message; callers must use only the
	 * getters above and next().
	 */
	@Override
	public void updateBytes(int p0, byte[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBytes");
	}

	@Override
	public void updateBytes(String p0, byte[] p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBytes");
	}

	@Override
	public byte getByte(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getByte");
	}

	@Override
	public byte getByte(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getByte");
	}

	@Override
	public short getShort(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getShort");
	}

	@Override
	public short getShort(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getShort");
	}

	@Override
	public float getFloat(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getFloat");
	}

	@Override
	public float getFloat(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getFloat");
	}

	/**
	 * The cursor moves only through next(), so last, first, previous, absolute, relative and the
	 * position tests all throw rather than moving or reporting the cursor.
	 */
	@Override
	public boolean last() throws SQLException {
		throw new SQLFeatureNotSupportedException("last");
	}

	@Override
	public boolean first() throws SQLException {
		throw new SQLFeatureNotSupportedException("first");
	}

	/**
	 * Tools that ask for the result type or concurrency before reading get an exception here
	 * rather than TYPE_FORWARD_ONLY.
	 */
	@Override
	public int getType() throws SQLException {
		throw new SQLFeatureNotSupportedException("getType");
	}

	@Override
	public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	@Override
	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	@Override
	public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	@Override
	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	@Override
	public java.sql.Ref getRef(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRef");
	}

	@Override
	public java.sql.Ref getRef(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRef");
	}

	@Override
	public boolean previous() throws SQLException {
		throw new SQLFeatureNotSupportedException("previous");
	}

	@Override
	public java.sql.Array getArray(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getArray");
	}

	@Override
	public java.sql.Array getArray(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getArray");
	}

	@Override
	public boolean absolute(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("absolute");
	}

	@Override
	public java.sql.Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTimestamp");
	}

	@Override
	public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTimestamp");
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	@Override
	public java.sql.Time getTime(String p0, java.util.Calendar p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	@Override
	public java.sql.Time getTime(int p0, java.util.Calendar p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	@Override
	public java.sql.Time getTime(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	@Override
	public java.sql.Time getTime(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	@Override
	public void updateTime(int p0, java.sql.Time p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTime");
	}

	@Override
	public void updateTime(String p0, java.sql.Time p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTime");
	}

	@Override
	public java.sql.Date getDate(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	@Override
	public java.sql.Date getDate(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	@Override
	public java.sql.Date getDate(String p0, java.util.Calendar p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	@Override
	public java.sql.Date getDate(int p0, java.util.Calendar p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	@Override
	public java.net.URL getURL(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getURL");
	}

	@Override
	public java.net.URL getURL(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getURL");
	}

	@Override
	public boolean relative(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("relative");
	}

	@Override
	public java.io.InputStream getAsciiStream(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getAsciiStream");
	}

	@Override
	public java.io.InputStream getAsciiStream(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getAsciiStream");
	}

	@Override
	public java.io.InputStream getUnicodeStream(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getUnicodeStream");
	}

	@Override
	public java.io.InputStream getUnicodeStream(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getUnicodeStream");
	}

	@Override
	public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
		// Reads through getBytes, so a stored byte array is streamed as is and text is streamed in
		// the platform's default encoding; null gives a null stream.
		byte[] b = getBytes(columnLabel);
		return b == null ? null : new java.io.ByteArrayInputStream(b);
	}

	@Override
	public java.io.InputStream getBinaryStream(int p0) throws SQLException {
		// Unlike the label form, the index form is not mapped through getColumn and always throws.
		throw new SQLFeatureNotSupportedException("getBinaryStream");
	}

	@Override
	public java.sql.SQLWarning getWarnings() throws SQLException {
		// Warnings are not kept, and both getWarnings and clearWarnings throw instead of returning
		// null or doing nothing, so generic callers that clear warnings need to catch this.
		throw new SQLFeatureNotSupportedException("getWarnings");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("clearWarnings");
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException("getCursorName");
	}

	@Override
	public java.io.Reader getCharacterStream(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getCharacterStream");
	}

	@Override
	public java.io.Reader getCharacterStream(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getCharacterStream");
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException("isBeforeFirst");
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException("isAfterLast");
	}

	@Override
	public boolean isFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException("isFirst");
	}

	@Override
	public boolean isLast() throws SQLException {
		throw new SQLFeatureNotSupportedException("isLast");
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException("beforeFirst");
	}

	@Override
	public void afterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException("afterLast");
	}

	@Override
	public int getRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("getRow");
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
	public int getConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException("getConcurrency");
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new SQLFeatureNotSupportedException("rowUpdated");
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new SQLFeatureNotSupportedException("rowInserted");
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw new SQLFeatureNotSupportedException("rowDeleted");
	}

	@Override
	public void updateNull(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNull");
	}

	@Override
	public void updateNull(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNull");
	}

	@Override
	public void updateBoolean(int p0, boolean p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBoolean");
	}

	@Override
	public void updateBoolean(String p0, boolean p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBoolean");
	}

	@Override
	public void updateByte(int p0, byte p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateByte");
	}

	@Override
	public void updateByte(String p0, byte p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateByte");
	}

	@Override
	public void updateShort(int p0, short p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateShort");
	}

	@Override
	public void updateShort(String p0, short p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateShort");
	}

	@Override
	public void updateInt(int p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateInt");
	}

	@Override
	public void updateInt(String p0, int p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateInt");
	}

	@Override
	public void updateLong(String p0, long p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateLong");
	}

	@Override
	public void updateLong(int p0, long p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateLong");
	}

	@Override
	public void updateFloat(int p0, float p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateFloat");
	}

	@Override
	public void updateFloat(String p0, float p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateFloat");
	}

	@Override
	public void updateDouble(int p0, double p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDouble");
	}

	@Override
	public void updateDouble(String p0, double p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDouble");
	}

	@Override
	public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBigDecimal");
	}

	@Override
	public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBigDecimal");
	}

	@Override
	public void updateString(String p0, String p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateString");
	}

	@Override
	public void updateString(int p0, String p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateString");
	}

	@Override
	public void updateDate(String p0, java.sql.Date p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDate");
	}

	@Override
	public void updateDate(int p0, java.sql.Date p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDate");
	}

	@Override
	public void updateTimestamp(String p0, java.sql.Timestamp p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTimestamp");
	}

	@Override
	public void updateTimestamp(int p0, java.sql.Timestamp p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTimestamp");
	}

	@Override
	public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	@Override
	public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	@Override
	public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	@Override
	public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	@Override
	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	@Override
	public void updateObject(int p0, Object p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	@Override
	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	@Override
	public void updateObject(String p0, Object p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	@Override
	public void insertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("insertRow");
	}

	@Override
	public void updateRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRow");
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("deleteRow");
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("refreshRow");
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new SQLFeatureNotSupportedException("cancelRowUpdates");
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("moveToInsertRow");
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("moveToCurrentRow");
	}

	@Override
	public java.sql.Blob getBlob(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBlob");
	}

	@Override
	public java.sql.Blob getBlob(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBlob");
	}

	@Override
	public void updateRef(int p0, java.sql.Ref p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRef");
	}

	@Override
	public void updateRef(String p0, java.sql.Ref p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRef");
	}

	@Override
	public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	@Override
	public void updateBlob(String p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	@Override
	public void updateBlob(int p0, java.io.InputStream p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	@Override
	public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	@Override
	public void updateBlob(String p0, java.sql.Blob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	@Override
	public void updateBlob(int p0, java.sql.Blob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	@Override
	public void updateClob(String p0, java.sql.Clob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	@Override
	public void updateClob(int p0, java.sql.Clob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	@Override
	public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	@Override
	public void updateClob(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	@Override
	public void updateClob(String p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	@Override
	public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	@Override
	public void updateArray(int p0, java.sql.Array p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateArray");
	}

	@Override
	public void updateArray(String p0, java.sql.Array p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateArray");
	}

	@Override
	public java.sql.RowId getRowId(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId");
	}

	@Override
	public java.sql.RowId getRowId(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId");
	}

	@Override
	public void updateRowId(int p0, java.sql.RowId p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRowId");
	}

	@Override
	public void updateRowId(String p0, java.sql.RowId p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRowId");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException("getHoldability");
	}

	@Override
	public void updateNString(String p0, String p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNString");
	}

	@Override
	public void updateNString(int p0, String p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNString");
	}

	@Override
	public void updateNClob(String p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	@Override
	public void updateNClob(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	@Override
	public void updateNClob(int p0, java.sql.NClob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	@Override
	public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	@Override
	public void updateNClob(String p0, java.sql.NClob p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	@Override
	public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	@Override
	public java.sql.NClob getNClob(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob");
	}

	@Override
	public java.sql.NClob getNClob(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob");
	}

	@Override
	public java.sql.SQLXML getSQLXML(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML");
	}

	@Override
	public java.sql.SQLXML getSQLXML(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML");
	}

	@Override
	public void updateSQLXML(String p0, java.sql.SQLXML p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateSQLXML");
	}

	@Override
	public void updateSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateSQLXML");
	}

	@Override
	public String getNString(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNString");
	}

	@Override
	public String getNString(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNString");
	}

	@Override
	public java.io.Reader getNCharacterStream(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNCharacterStream");
	}

	@Override
	public java.io.Reader getNCharacterStream(String p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	/**
	 * unwrap and isWrapperFor both throw instead of answering, so callers cannot use them to probe
	 * for this class.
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
