/*
 * Keeps the character data in one StringBuilder and maps JDBC's 1-based positions to 0-based
 * indexes by subtracting one. Reads return copies as strings or readers, and setString overwrites
 * or extends the buffer in place. Writing through streams is not supported.
 */
package com.tibco.ax.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Character large object held in memory. Positions are 1-based, as JDBC defines them.
 */
public class Clob implements java.sql.Clob {

	StringBuilder data = new StringBuilder();

	public Clob() {
	}

	public Clob(String value) {
		if (value != null) {
			data.append(value);
		}
	}

	@Override
	public long length() throws SQLException {
		return data.length();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		// With pos 3 and length 4 over "abcdef", start is 2 and the end is min(6, 6), giving
		// "cdef"; a length past the end is cut at the end.
		int start = (int) pos - 1;
		return data.substring(start, Math.min(data.length(), start + length));
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return new StringReader(data.toString());
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, (int) length));
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		// Characters outside ASCII are replaced by the charset's replacement byte, '?'.
		return new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		int index = data.indexOf(searchstr, (int) start - 1);
		// The found 0-based index becomes 1-based; not found stays -1.
		return index == -1 ? -1 : index + 1;
	}

	@Override
	public long position(java.sql.Clob searchstr, long start) throws SQLException {
		return position(searchstr.getSubString(1, (int) searchstr.length()), start);
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		int start = (int) pos - 1;
		// Writing past the end first pads the gap with spaces: on "ab", setString(5, "x") gives
		// "ab  x".
		while (data.length() < start) {
			data.append(' ');
		}
		// Only as many existing characters as are written get replaced, so a longer text extends
		// the data and a shorter one leaves the rest in place.
		data.replace(start, Math.min(data.length(), start + len), str.substring(offset, offset + len));
		return len;
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException("setAsciiStream");
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCharacterStream");
	}

	@Override
	public void truncate(long len) throws SQLException {
		data.setLength((int) len);
	}

	@Override
	public void free() throws SQLException {
		data.setLength(0);
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
