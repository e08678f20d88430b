/*
 * Static JDBC helpers for the database layer: they build SQL fragments (placeholder lists, update
 * assignments, group/order clauses, per-product lock hints), bind Java values to prepared
 * statements, fetch new sequence numbers per database product and move gzip data between streams
 * and temp files. Most product branches go through isDB, which prefix-matches the product name
 * that DatabaseMetaData reports. Large payloads are spooled to files under a temp folder that is
 * created lazily behind a shared lock, and such a file is removed only by its ZippedStreamInfo's
 * destroy, directly or through cleanTrash. Two system properties, read once at class load, tune
 * the size limits, and oraclePreinit runs a one-off insert, update and delete on Oracle 11gR2.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTempFileSystem;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * JDBCUtil
 */
public class JDBCUtil {

	protected static final int DEFAULT_DB_MAX_STREAM_SIZE = 500000000; // byte
	protected static final String PROP_DB_MAX_STREAM_SIZE = "bc.db.maxStreamSize";
	/**
	 * Set once by the static block below; a missing, empty or non-numeric bc.db.maxStreamSize
	 * leaves the default in place.
	 */
	protected static int maxStreamSize = DEFAULT_DB_MAX_STREAM_SIZE;

	/**
	 * Byte threshold used by stream2streamGZIP: input reporting more available bytes than this is
	 * compressed to a temp file instead of memory.
	 */
	protected static final int DEFAULT_COMPRESS_TO_DISK_LIMIT = 10240000;
	protected static final String PROP_COMPRESS_TO_DISK_LIMIT = "bc.db.compressToDiskLimit";
	/**
	 * Overridable through bc.db.compressToDiskLimit in the same way as maxStreamSize, e.g. a value
	 * of "abc" makes parseInt throw and the default is kept.
	 */
	protected static int cmpToDiskLimit = DEFAULT_COMPRESS_TO_DISK_LIMIT;

	/**
	 * Captured once when the class loads, so later changes to java.io.tmpdir do not affect it.
	 */
	protected static final String DEFAULT_DB_TMPDIR = System.getProperty("java.io.tmpdir");
	protected static final String PROP_DB_TMPDIR = "bc.db.tmpdir";

	static {
		// Both properties are parsed without range checks, so a zero or negative number is
		// accepted as given.
		String s = System.getProperty(PROP_DB_MAX_STREAM_SIZE);
		if (s != null && s.length() > 0) {
			try {
				maxStreamSize = Integer.parseInt(s);
			} catch (Exception ignore) {
				maxStreamSize = DEFAULT_DB_MAX_STREAM_SIZE;
			}
		}
		s = System.getProperty(PROP_COMPRESS_TO_DISK_LIMIT);
		if (s != null && s.length() > 0) {
			try {
				cmpToDiskLimit = Integer.parseInt(s);
			} catch (Exception ignore) {
				cmpToDiskLimit = DEFAULT_COMPRESS_TO_DISK_LIMIT;
			}
		}
	}

	/**
	 * Guards the one-time creation of sTempFileSystem so concurrent first callers build only one
	 * temp folder.
	 */
	private static Object lock = new Object();
	private static BCTempFileSystem sTempFileSystem;
	private static final String TMP_ROOT_FOLDER_PREFIX = "tibcobc_audit_log";

	/**
	 * Uses bc.db.tmpdir when set and non-empty, otherwise java.io.tmpdir, and adds no suffix to
	 * the folder name.
	 */
	public static void initLogTempFileSystem() {
		String tmpdir = System.getProperty(PROP_DB_TMPDIR, DEFAULT_DB_TMPDIR);
		if (StringUtils.isEmpty(tmpdir)) {
			tmpdir = DEFAULT_DB_TMPDIR;
		}
		initLogTempFileSystem(tmpdir, null);
	}

	/**
	 * Only the first successful call has any effect; later calls with a different tmpdir or suffix
	 * are ignored while sTempFileSystem is set. If the BCTempFileSystem constructor throws
	 * IOException, the exception is swallowed and the field stays null, so the next call tries
	 * again. With suffix "x" the folder is <tmpdir>/tibcobc_audit_log_x.
	 */
	public static void initLogTempFileSystem(String tmpdir, String suffix) {
		synchronized (lock) {
			if (sTempFileSystem == null) {
				BCTempFileSystem tempFileSystem = null;
				try {
					if (StringUtils.isEmpty(tmpdir)) {
						tmpdir = DEFAULT_DB_TMPDIR;
					}
					String rootFolder = TMP_ROOT_FOLDER_PREFIX;
					if (StringUtils.isNotEmpty(suffix)) {
						rootFolder = rootFolder + "_" + suffix;
					}

					tempFileSystem = new BCTempFileSystem(new File(tmpdir, rootFolder));
				} catch (IOException ig) {
				}
				sTempFileSystem = tempFileSystem;
			}
		}
	}

	/**
	 * The null check outside the lock is only a shortcut; initLogTempFileSystem re-checks under
	 * the lock, so racing callers still create a single file system.
	 */
	public static File newLogTempFile() {
		if (sTempFileSystem == null) {
			initLogTempFileSystem();
		}
		return sTempFileSystem.createTempFile();
	}

	/**
	 * Result of the gzip helpers: insize counts the uncompressed bytes, count is the byte length
	 * of stream, and fp/tmpCmpzFp are set only when the data was spooled to a temp file.
	 */
	public static class ZippedStreamInfo {
		int insize = 0;
		int count = 0;
		InputStream stream;
		InputStream fp;
		String tmpCmpzFp;

		/**
		 * Does nothing for an in-memory result (tmpCmpzFp null). Closing fp also invalidates
		 * stream, which wraps it, so call this only after the statement using the stream has
		 * executed.
		 */
		public void destroy() {
			// cleans temp file
			if (tmpCmpzFp != null) {
				try {
					if (fp != null) {
						fp.close();
					}
				} catch (IOException e) {
				}
				try {
					new File(tmpCmpzFp).delete();
				} catch (Exception ig) {
				}
			}
		}

		public int getsize() {
			return insize;
		}

		public int getcount() {
			return count;
		}

		public InputStream getStream() {
			return stream;
		}
	}

	/**
	 * Thin wrapper so all prepared statements of the layer are created in one place; exceptions
	 * from prepareStatement pass straight to the caller.
	 */
	public static PreparedStatement fetchPreparedStatement(Connection con, String sql) throws Exception {
		return con.prepareStatement(sql);
	}

	/**
	 * Any failure while closing is swallowed, including a NullPointerException when stmt is null.
	 */
	public static void releasePreparedStatement(Statement stmt) throws SQLException {
		try {
			stmt.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Carries the sequence source for every supported product; getNewSequenceNumber reads only the
	 * field matching the connected database.
	 */
	public static class GenSeqNumInfo implements Serializable {
		public String oracleSeqName; // value must be validated before we
		// construct a sql string with it. // Oracle only
		public String cloudScapeSeqTable; // value must be validated before we
		// construct
		// a
		// sql string with it. // CloudScape only
		public String sqlServerSeqFunc; // SQL Server only
		public String accessSeqTable; // Jet (Access) only
		public String db2ServerSeqFunc; // value must be validated before we
		// construct a sql string with it.
		public String mySQLSeqTable;

		public GenSeqNumInfo(String oracleSeqName, String cloudScapeSeqTable, String sqlServerSeqFunc,
				String accessSeqTable, String db2ServerSeqFunc, String mySQLSeqTable) {

			this.oracleSeqName = oracleSeqName;
			this.cloudScapeSeqTable = cloudScapeSeqTable;
			this.sqlServerSeqFunc = sqlServerSeqFunc;
			this.accessSeqTable = accessSeqTable;
			this.db2ServerSeqFunc = db2ServerSeqFunc;
			this.mySQLSeqTable = mySQLSeqTable;
		}
	}

	/**
	 * Picks the SQL by the connection's product name. Oracle and plain DB2 select nextval from a
	 * sequence; Cloudscape calls a Java function through a VALUES expression; MySQL calls a
	 * two-argument procedure; a DB2 name tagged " [sp]" and SQL Server fall through to a
	 * one-argument procedure call. Each branch returns the first column or out parameter as a
	 * long, and SQLExceptions are wrapped in B2BException with the failing SQL text.
	 */
	public static long getNewSequenceNumber(Connection c, GenSeqNumInfo si) throws Exception {
		String sqlStr = null;
		Statement stmt = null;
		Statement updStmt = null;
		CallableStatement cs = null;
		String procname = null;
		try {
			DatabaseMetaData dbmd = c.getMetaData();
			String dbName = dbmd.getDatabaseProductName();

			if (isDB(dbName, "Oracle")) {

				sqlStr = "SELECT " + si.oracleSeqName + ".nextval FROM DUAL";
				stmt = c.createStatement();
				// Applies the configured fetch size; a value below 1 leaves the driver default.
				setFetchSize(stmt);
				ResultSet rs = stmt.executeQuery(sqlStr);

				rs.next();
				long nextSequenceNumber = rs.getLong(1);
				rs.close();
				stmt.close();
				return nextSequenceNumber;
			} else if (isDB(dbName, "DBMS:cloudscape")) {

				long nextSequenceNumber = 0;
				ResultSet rs = null;

				try {
					stmt = c.createStatement();
					setFetchSize(stmt);

					sqlStr = "values  (class com.tibco.ax.fw.db.GenerateSequenceNumber).GetNextSeqNumber(getCurrentConnection(), '"
							+ si.cloudScapeSeqTable + "')";
					rs = stmt.executeQuery(sqlStr);
					// get the value of the field
					rs.next();
					// The value is read with getInt, so it is limited to the int range before
					// being widened to long.
					nextSequenceNumber = rs.getInt(1);

				} catch (SQLException sqlEx) {
					throw new B2BException(sqlEx);
				} finally {
					if (rs != null) {
						rs.close();
					}
					// After the Cloudscape call the connection is left with auto-commit switched
					// off, even if the query failed.
					if (c.getAutoCommit()) {
						System.out.println("Setting auto commit to false");
						c.setAutoCommit(false);
						System.out.println("Done setting auto commit to false");
					}
				}
				return nextSequenceNumber;
			} else if (isDB(dbName, "DB2") && !isStoredProc(si.db2ServerSeqFunc)) {

				sqlStr = "SELECT nextval for " + si.db2ServerSeqFunc
						+ " FROM BC_SEQ_CONTROL FETCH FIRST 1 ROWS ONLY";
				stmt = c.createStatement();
				setFetchSize(stmt);
				ResultSet rs = stmt.executeQuery(sqlStr);
				rs.next();
				long nextSequenceNumber = rs.getLong(1);
				rs.close();
				stmt.close();

				return nextSequenceNumber;
			} else if (isDB(dbName, "MySQL")) {
				// Only the text before the first space is the procedure name, e.g. "NEXT_SEQ [sp]"
				// gives "NEXT_SEQ"; a null table name leaves procname null.
				int i = (si.mySQLSeqTable == null) ? -1 : si.mySQLSeqTable.indexOf(" ");
				procname = (i == -1) ? si.mySQLSeqTable : si.mySQLSeqTable.substring(0, i);
				int retryCount = 0;
				sqlStr = "{call " + procname + " (?,?) }";
				Exception ex = null;
				// Up to three attempts (retryCount 0, 1, 2 before increment). Each attempt passes
				// a fresh UUID as the first argument and reads the sequence number from the
				// second, registered as DOUBLE and read with getLong.
				while (retryCount++ < 3) {
					try {
						cs = c.prepareCall(sqlStr);
						String key = UUIDHexGenerator.newUUID();
						cs.setString(1, key);
						cs.registerOutParameter(2, Types.DOUBLE);
						cs.executeUpdate();

						long nextSequenceNumber = cs.getLong(2);
						c.commit();

						return nextSequenceNumber;
					} catch (SQLException sqle) {
						// Rollback is attempted only when auto-commit is off, since rolling back
						// under auto-commit is not allowed by JDBC.
						if (!c.getAutoCommit()) { // Note - rollback could throw
													// an
													// exception
							c.rollback();
						}
						if (sqle.getSQLState().equals("40001")) {
							// deadlock
							ex = new B2BException("While executing: " + sqlStr, sqle);
							continue;
						} else {
							throw new B2BException("While executing: " + sqlStr, sqle);
						}
					} finally {
						if (null != cs) {
							cs.close();
						}
					}
				}
				// Reached only after three deadlocks in a row; the last wrapped deadlock is
				// rethrown.
				if (ex != null) {
					throw ex;
				}
			}
			// Reached for DB2 names tagged as stored procedures and for SQL Server; the procedure
			// name is again the text before the first space.
			if (isDB(dbName, "DB2")) {
				int i = si.db2ServerSeqFunc.indexOf(" ");
				procname = (i == -1) ? si.db2ServerSeqFunc : si.db2ServerSeqFunc.substring(0, i);
			} else if (isDB(dbName, "Microsoft SQL Server")) {
				int i = si.sqlServerSeqFunc.indexOf(" ");
				procname = (i == -1) ? si.sqlServerSeqFunc : si.sqlServerSeqFunc.substring(0, i);
			}
			try {
				// The single out parameter is registered as DECIMAL and read with scale 0, so any
				// fraction is dropped before longValue.
				sqlStr = "{call " + procname + " (?) }";
				cs = c.prepareCall(sqlStr);
				cs.registerOutParameter(1, Types.DECIMAL);
				cs.executeUpdate();

				BigDecimal bigDecimal = cs.getBigDecimal(1, 0);
				long nextSequenceNumber = bigDecimal.longValue();
				c.commit();

				return nextSequenceNumber;
			} catch (SQLException sqle) {
				if (!c.getAutoCommit()) { // Note - rollback could throw an
											// exception
					c.rollback();
				}
				throw new B2BException("While executing: " + sqlStr, sqle);
			} finally {
				if (null != cs) {
					cs.close();
				}
			}

		} catch (SQLException sqle) {
			throw new B2BException("While executing: " + sqlStr, sqle);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (updStmt != null) {
					updStmt.close();
				}
			} catch (SQLException sqle) {
				// any errors in cleanup - are ignored
			}
		}
	}

	/**
	 * True when the name ends with a space, "[sp]" and optional trailing spaces, e.g. "SEQ_FN
	 * [sp]" matches while "SEQ_FN" and "SEQ_FN[sp]" do not.
	 */
	static boolean isStoredProc(String fname) {
		return (fname == null) ? false : fname.matches("^.* \\[sp\\] *");
	} // isStoredProc

	public static void setFetchSize(Statement stmt) {
		setFetchSize(stmt, getFetchSize());
	}

	/**
	 * A fetch size below 1 is skipped so the driver keeps its own default; every Throwable from
	 * setFetchSize is ignored because drivers may refuse hints.
	 */
	public static void setFetchSize(Statement stmt, int fetchSize) {
		if (fetchSize < 1)
			return;

		try {
			stmt.setFetchSize(fetchSize);
		} catch (Exception e) {
			// ignore, the driver may not support a fetch size
		} catch (Throwable e) {
		}
	}

	public static int getFetchSize() {
		return DbAccessFactory.getDBFetchSize();
	}

	/**
	 * Builds a comma-separated placeholder list of length 2n-1, e.g. 3 gives "?,?,?": even
	 * positions get '?', odd positions ','. The number must be at least 1, since 0 gives a
	 * negative capacity and the constructor throws.
	 */
	public static String questionMarks(int number) {
		StringBuffer sb = new StringBuffer(2 * number - 1);
		sb.setLength(2 * number - 1);
		for (int i = 0; i < number; i++) {
			sb.setCharAt(i * 2, '?');
		}
		for (int j = 0; j < number - 1; j++) {
			sb.setCharAt(j * 2 + 1, ',');
		}
		return (new String(sb));
	} // questionMarks

	/**
	 * Values that are DbAccess.DBFunction are written as literal SQL text from getValue(); every
	 * other value gets a '?', so the caller must bind parameters only for the non-function
	 * entries, in order. Entries are joined by " , " and an empty list gives "".
	 */
	public static String createValuesClause(ArrayList columnValues) {
		StringBuffer sb = new StringBuffer();
		Iterator columnValueItr = columnValues.iterator();
		while (columnValueItr.hasNext()) {
			Object columnValue = columnValueItr.next();
			if (columnValue instanceof DbAccess.DBFunction) {
				sb.append(((DbAccess.DBFunction) columnValue).getValue());
			} else {
				sb.append('?');
			}
			if (columnValueItr.hasNext()) {
				sb.append(" , ");
			}
		}
		return sb.toString();
	} // createValuesClause

	/**
	 * Same as the variant above, but each function renders its SQL for the given database type
	 * through getValue(dbType).
	 */
	public static String createValuesClause(String dbType, List columnValues) {
		StringBuffer sb = new StringBuffer();
		Iterator columnValueItr = columnValues.iterator();
		while (columnValueItr.hasNext()) {
			Object columnValue = columnValueItr.next();
			if (columnValue instanceof DbAccess.DBFunction) {
				sb.append(((DbAccess.DBFunction) columnValue).getValue(dbType));
			} else {
				sb.append('?');
			}
			if (columnValueItr.hasNext()) {
				sb.append(" , ");
			}
		}
		return sb.toString();
	} // createValuesClause

	/**
	 * Turns a column list into assignments, working from the last comma backwards so earlier
	 * indexes stay valid after each insert. Trace for "a,b,c": append gives "a,b,c=?", comma at 3
	 * gives "a,b=?,c=?", comma at 1 gives "a=?,b=?,c=?", then lastIndexOf returns -1 and the loop
	 * stops. A comma at index 0 is not treated, since the test is > 0.
	 */
	static String createUpdateString(String columnlist) {
		String toInsert = "=?";
		StringBuffer sb = new StringBuffer(columnlist.length() * 2);
		sb.insert(0, columnlist);
		sb.append(toInsert);
		int i = columnlist.length() + 1;
		while ((i = columnlist.lastIndexOf((int) (','), i - 1)) > 0) {
			sb.insert(i, toInsert);
		}
		return (sb.toString());
	} // createUpdateString

	// Replace apostrophe with two of same toward valid stringlitteral.
	public static String quoteString(String in) {
		// Text without an apostrophe is returned as the same object; a null input throws
		// NullPointerException here.
		if (-1 == in.indexOf('\'')) {
			return in;
		}
		StringBuffer sb = new StringBuffer(in);

		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\'') {
				// The i++ skips over the apostrophe just inserted and the loop's own i++ skips the
				// original, so "it's" becomes "it''s" and no quote is doubled twice.
				sb.insert(i++, '\'');
			}
		}
		return sb.toString();
	} // quoteString

	/**
	 * The order of the checks matters: Timestamp and java.sql.Date extend java.util.Date, so they
	 * must be tested first or they would be bound through setDate. A plain java.util.Date keeps
	 * only its millisecond time through a new java.sql.Date. Anything not matched is bound as its
	 * toString(), cut to the column width of tbl.col.
	 */
	public static void setStatementValue(Connection conn, PreparedStatement pstmt, int index, String tbl, String col,
			Object obj) throws SQLException {

		if (null == obj) {
			throw new RuntimeException("Value cannot be null");

		} else if (obj instanceof ZippedStreamInfo) {
			ZippedStreamInfo info = (ZippedStreamInfo) obj;
			obj = info.stream;
			// The declared length is count, the compressed size, not insize.
			pstmt.setBinaryStream(index, info.stream, info.count);
		} else if (obj instanceof byte[]) {
			DatabaseMetaData md = conn.getMetaData();
			byte[] bytes = (byte[]) obj;
			// Cloudscape receives the bytes directly; other products receive a stream with the
			// exact array length.
			if (isDB(md.getDatabaseProductName(), "DBMS:cloudscape")) {
				pstmt.setBytes(index, bytes);
			} else {
				InputStream bais = new ByteArrayInputStream(bytes);
				pstmt.setBinaryStream(index, bais, bytes.length);
			}
		} else if (obj instanceof java.lang.Integer) {
			pstmt.setInt(index, ((Integer) obj).intValue());
		} else if (obj instanceof java.lang.Long) {
			pstmt.setLong(index, ((Long) obj).longValue());
		} else if (obj instanceof java.sql.Timestamp) {
			pstmt.setTimestamp(index, (Timestamp) obj);
		} else if (obj instanceof java.sql.Date) {
			pstmt.setDate(index, (java.sql.Date) obj);
		} else if (obj instanceof java.util.Date) {
			pstmt.setDate(index, new java.sql.Date(((java.util.Date) obj).getTime()));
		} else if (obj instanceof java.io.InputStream) {
			InputStream inp = (InputStream) obj;
			pstmt.setBinaryStream(index, inp, CompressionUtil.available(inp));
		} else {
			pstmt.setString(index, truncateStringValue(conn, tbl, col, obj));
		}
	}

	/**
	 * Always reports that stream binding is supported, as a new Boolean each call.
	 */
	public static Boolean streamSupported() {
		return new Boolean(true);
	}

	// Maps the following Java objects to a suitable sql type:
	// BigInteger to
	// a. INTEGER if possible
	// b. LONG if value does not fit into INTEGER
	// c. DOUBLE if value does not fit into LONG
	// BigDecimal with scale 0 to INTEGER, LONG or DOUBLE in the same way,
	// BigDecimal with a non-zero scale to FLOAT.
	// Infinite or NaN values are rejected.

	public static Object normalizeNumber(Object v) throws Exception {

		// Values beyond the comment above: a non-zero scale includes negative scales, e.g. 1E+3
		// (scale -3) becomes Float 1000.0, and a value outside the float range falls back to
		// Double. The int and long bounds are strict, so exactly Integer.MAX_VALUE becomes a Long.
		if (v == null)
			return null;

		double val = 0.0;
		if (v instanceof BigDecimal) {

			int sc = ((BigDecimal) v).scale();
			val = ((BigDecimal) v).doubleValue();
			if (sc == 0) {
				// The range test uses the double form of the value, while the conversion uses
				// intValue or longValue of the exact number, e.g. 3000000000 fails the int test
				// and becomes Long 3000000000.
				if (Integer.MIN_VALUE < val && val < Integer.MAX_VALUE)
					v = new Integer(((BigDecimal) v).intValue());
				else if (Long.MIN_VALUE < val && val < Long.MAX_VALUE)
					v = new Long(((BigDecimal) v).longValue());
				else if ((Double.NEGATIVE_INFINITY < val) && val < Double.POSITIVE_INFINITY)
					v = new Double(val);
				else {

					throw new Exception("Datatype not supported. BigDecimal and BigInteger ");
				}
			} else
			// sc != 0
			{
				if (-Float.MAX_VALUE <= val && val <= Float.MAX_VALUE) // NaN check
					v = new Float(val);
				else if ((Double.NEGATIVE_INFINITY < val) && val < Double.POSITIVE_INFINITY) // NaN check
					v = new Double(val);
				else {

					throw new Exception("Datatype not supported. BigDecimal and BigInteger ");
				}
			} // else sc != 0 block ends

		} // BigDecimal block ends

		// A BigDecimal was already replaced above, so only a BigInteger passed in directly reaches
		// this block.
		if (v instanceof java.math.BigInteger) {

			val = ((BigInteger) v).doubleValue();
			if (Integer.MIN_VALUE < val && val < Integer.MAX_VALUE)
				v = new Integer(((BigInteger) v).intValue());
			else if (Long.MIN_VALUE < val && val < Long.MAX_VALUE)
				v = new Long(((BigInteger) v).longValue());
			else if ((Double.NEGATIVE_INFINITY < val) && val < Double.POSITIVE_INFINITY) // NaN fails both checks
				v = new Double(val);
			else {

				throw new Exception("Datatype not supported. BigDecimal and BigInteger ");
			}

		}
		// Any other type, including Integer, Long and String, is returned unchanged.
		return v;
	} // normalize number ends here

	/**
	 * A null column adds nothing; the column text is appended as given.
	 */
	public static void appendOrderBy(StringBuffer select, String orderByColumn) {
		if (orderByColumn == null)
			return;
		select.append(" order by ");
		select.append(orderByColumn);
	}

	/**
	 * For a Vector of "a" and "b" this appends " group by a, b"; null or empty leaves the buffer
	 * untouched.
	 */
	public static void appendGroupBy(StringBuffer select, Vector summaryFields) {
		if (summaryFields == null)
			return;
		if (!summaryFields.isEmpty()) {
			select.append(" group by ");
			Enumeration enumSummary = summaryFields.elements();
			boolean bFirst = true;
			while (enumSummary.hasMoreElements()) {
				if (bFirst) {
					bFirst = false;
				} else {
					select.append(", ");
				}
				select.append(enumSummary.nextElement());
			}
		}
	}

	/**
	 * Placeholder tokens inside query text that updateHint turns into SQL Server table hints or
	 * removes for other products.
	 */
	static final String NOLOCK_HINT = "<<NOLOCK>>";
	static final String ROWLOCK_HINT = "<<ROWLOCK>>";
	static final int NOLOCK_LEN = NOLOCK_HINT.length();
	static final int ROWLOCK_LEN = ROWLOCK_HINT.length();

	/**
	 * Each pass handles the first NOLOCK and the first ROWLOCK token, and the loop runs until
	 * neither is left; a "<<" that is not part of either token ends the loop and stays in the
	 * text. Example: "select * from T <<NOLOCK>> where x=1" becomes "select * from T  WITH
	 * (NOLOCK)  where x=1" on SQL Server and "select * from T  where x=1" elsewhere.
	 */
	public static String updateHint(String dbType, String select) {
		boolean needToReplace = select.indexOf("<<") != -1; // Check if we need to replace lock hints.
		if (!needToReplace)
			return select;

		StringBuffer sb = new StringBuffer(select);
		while (sb.toString().indexOf("<<") != -1) {
			int index = sb.toString().indexOf(NOLOCK_HINT);
			if (index == -1 && sb.toString().indexOf(ROWLOCK_HINT) == -1)
				break;
			if (index != -1) {
				if (isDB(dbType, "Microsoft SQL Server")) {
					sb.replace(index, index + NOLOCK_LEN, " WITH (NOLOCK) ");
				} else {
					sb.delete(index, index + NOLOCK_LEN);
				}

			}

			index = sb.toString().indexOf(ROWLOCK_HINT);
			if (index != -1) {
				if (isDB(dbType, "Microsoft SQL Server")) {
					sb.replace(index, index + ROWLOCK_LEN, " WITH (ROWLOCK) ");
				} else {
					sb.delete(index, index + ROWLOCK_LEN);
				}

			}

		}

		return sb.toString();
	}

	/**
	 * The three append helpers add their hint only for SQL Server and leave the buffer unchanged
	 * for any other product.
	 */
	public static void appendNOLOCKHint(String dbType, StringBuffer select) {
		if (isDB(dbType, "Microsoft SQL Server")) {
			select.append(" WITH (NOLOCK) ");
		}
	}

	public static void appendROWLOCKHint(String dbType, StringBuffer select) {
		if (isDB(dbType, "Microsoft SQL Server")) {
			select.append(" WITH (ROWLOCK) ");
		}
	}

	public static void appendROWLOCKHOLDLOCKHint(String dbType, StringBuffer select) {
		if (isDB(dbType, "Microsoft SQL Server")) {
			select.append(" WITH (ROWLOCK, HOLDLOCK) ");
		}
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	} // getNow

	/**
	 * Only the six names listed are accepted as productName; any other value, e.g. "PostgreSQL",
	 * gives false. The match is a case-sensitive prefix test, so "Oracle" matches a reported name
	 * starting with "Oracle".
	 */
	public static boolean isDB(String dbName, String productName) {
		if (dbName == null) {
			return false;
		}
		if (!"Oracle".equals(productName) && !"Microsoft SQL Server".equals(productName)
				&& !"DB2".equals(productName) && !"ACCESS".equals(productName)
				&& !"DBMS:cloudscape".equals(productName) && !"MySQL".equals(productName)) {
			return false;
		}
		return dbName.startsWith(productName);
	}

	/**
	 * Longer text is cut so the result fits the width, marking the cut with "..." when there is
	 * room: "abcdefgh" at width 6 gives "abc...", at width 3 gives "abc". A null input throws
	 * NullPointerException.
	 */
	public static String maybeTruncate(String inputStr, int fieldWidth) {
		if (inputStr.length() <= fieldWidth) {
			return inputStr;
		}
		if (fieldWidth > 3) {
			return inputStr.substring(0, (fieldWidth - 3)) + "...";
		} else {
			return inputStr.substring(0, fieldWidth);
		}
	}

	/**
	 * True only for the four binary JDBC types listed; all other type codes, including CLOB, give
	 * false.
	 */
	public static boolean isBinary(int sqlType) {
		switch (sqlType) {
		case Types.BINARY:
		case Types.BLOB:
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
			return true;
		}
		return false;
	}

	/**
	 * Each product is paired with the vendor error code or codes treated as a duplicate-key error
	 * here; SQL Server accepts two codes. A code seen under another product, e.g. 1062 on Oracle,
	 * gives false.
	 */
	public static boolean isDuplicateException(String dbType, int ecode) {
		return (ecode == 1 && isDB(dbType, "Oracle"))
				|| (ecode == 20000 && isDB(dbType, "DBMS:cloudscape"))
				|| (ecode == 0 && isDB(dbType, "ACCESS"))
				|| (ecode == 2627 && isDB(dbType, "Microsoft SQL Server"))
				|| (ecode == 2601 && isDB(dbType, "Microsoft SQL Server"))
				|| (ecode == 1062 && isDB(dbType, "MySQL"))
				|| (ecode == -803 && isDB(dbType, "DB2"));
	}

	private static final String ORA_TS = "oracle.sql.TIMESTAMP";

	/**
	 * Uses reflection so the Oracle driver class is needed only at run time; it is loaded through
	 * the value's own class loader. Any value whose class name contains oracle.sql.TIMESTAMP is
	 * replaced by its timestampValue() result, and any failure becomes an SQLException carrying
	 * only the message.
	 */
	public static Object handleOracleTS(Object obj) throws SQLException {
		String name = obj == null ? null : obj.getClass().getName();
		if (name != null && name.indexOf(ORA_TS) >= 0) {
			try {
				Class z = MiscUtil.loadClass(ORA_TS, obj.getClass().getClassLoader());
				Method m = z.getDeclaredMethod("timestampValue", (Class[]) null);
				obj = m.invoke(obj, (Object[]) null);
			} catch (Exception e) {
				throw new SQLException("Failed to handle oracle.sql.TIMESTAMP: " + e.getMessage());
			}
		}
		return obj;
	}

	/**
	 * A LocalDateTime is turned into a Timestamp with the same fields; null and all other values
	 * are returned unchanged.
	 */
	public static Object handleMySQLTS(Object obj) throws SQLException {
		if (obj == null) {
			return null;
		}

		if (obj instanceof LocalDateTime) {
			LocalDateTime dateTs = (LocalDateTime)obj;
			obj = Timestamp.valueOf(dateTs);
		}
		return obj;
	}

	private static Map s_colInfo = new HashMap();

	/**
	 * Decompresses the whole input into a temp file, then reopens that file as the result stream.
	 * insize counts decompressed bytes and count is what the new file stream reports as available.
	 * On an IOException the streams are closed, the temp file is deleted and the error rethrown;
	 * on success the caller must call destroy to close and delete the file.
	 */
	public static ZippedStreamInfo stream2streamGUNZIP(InputStream inp) throws IOException {
		ZippedStreamInfo ret = new ZippedStreamInfo();
		File tmpfile = newLogTempFile();
		FileOutputStream fp = new FileOutputStream(tmpfile);
		OutputStream out = new BufferedOutputStream(fp);
		byte[] buf = new byte[4096];
		GZIPInputStream zi = null;
		try {
			zi = new GZIPInputStream(inp);
			int c;
			// The read asks for 4000 bytes into a 4096-byte buffer, and a return of 0 or -1 ends
			// the copy.
			while ((c = zi.read(buf, 0, 4000)) > 0) {
				ret.insize += c;
				out.write(buf, 0, c);
			}
			zi.close();

			out.close();
			fp.close();
		} catch (IOException e) {
			if (zi != null) {
				try { zi.close(); } catch (IOException ig) {}
			}
			try { fp.close(); } catch (IOException ig) {}
			tmpfile.delete();
			throw e;
		}
		ret.fp = new FileInputStream(tmpfile);
		ret.stream = new BufferedInputStream(ret.fp);
		ret.tmpCmpzFp = tmpfile.getCanonicalPath();
		ret.count = ret.fp.available();
		return ret;
	}

	/**
	 * The choice between file and memory rests on inp.available(), i.e. on what the stream reports
	 * before reading. Above cmpToDiskLimit (10240000 by default) the data is gzipped into a temp
	 * file; otherwise it is gzipped in memory and tmpCmpzFp stays null, so destroy has nothing to
	 * delete.
	 */
	public static ZippedStreamInfo stream2streamGZIP(InputStream inp) throws IOException {

		ZippedStreamInfo ret = new ZippedStreamInfo();
		if (inp.available() > cmpToDiskLimit) {

			File tmpfile = newLogTempFile();
			FileOutputStream fp = new FileOutputStream(tmpfile);
			OutputStream out = new BufferedOutputStream(fp);
			try {
				GZIPOutputStream zo = new GZIPOutputStream(out, 4096);
				byte[] buf = new byte[4096];
				int c;
				while ((c = inp.read(buf, 0, 4000)) > 0) { // gz buffer
					ret.insize += c;
					zo.write(buf, 0, c);
				}
				// finish writes the gzip trailer before the streams are closed, so the file length
				// read back by available() includes it.
				zo.finish();
				zo.close();
				out.close();
				fp.close();
			} catch (IOException e) {
				try { fp.close(); } catch (IOException ig) {}
				tmpfile.delete();
				throw e;
			}
			ret.fp = new FileInputStream(tmpfile);
			ret.stream = new BufferedInputStream(ret.fp);
			ret.tmpCmpzFp = tmpfile.getCanonicalPath();
			ret.count = ret.fp.available();
		} else {
			byte[] origbytes = CompressionUtil.getBytesFromStream(inp);
			// insize is the uncompressed length and count the compressed length bound later by
			// setStatementValue.
			ret.insize = (origbytes == null) ? 0 : origbytes.length;
			byte[] bits = CompressionUtil.gzip(origbytes);
			ret.stream = CompressionUtil.getBytesAsStream(bits);
			ret.count = bits.length;
		}
		return ret;
	}

	/**
	 * The GZIPInputStream constructor reads and checks the gzip header, throwing an IOException if
	 * the data is not gzip. After reset rewinds the input, the loop copies the raw,
	 * still-compressed bytes, so the result is the gzip data itself. A null input gives null.
	 */
	public static byte[] stream2bytes(InputStream inp) throws IOException
	{
		if (inp == null)
			return null;
		GZIPInputStream zi = null;
		int c;
		byte[] buf = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);

		// reset gives back the gzip header read below, so a stream without mark is buffered
		if (!inp.markSupported())
			inp = new BufferedInputStream(inp);
		// The mark limit of 100 bytes must cover what the constructor reads for the header, or
		// reset fails.
		if (inp.markSupported())
			inp.mark(100);

		zi = new GZIPInputStream(inp);

		if (inp.markSupported())
			inp.reset();

		try {
			while ((c = inp.read(buf, 0, 4000)) > 0) {
				baos.write(buf, 0, c);
			}
		} finally {
			zi.close();
		}
		return baos.toByteArray();
	}

	/**
	 * Each info's destroy removes its temp file, if it has one; an input stream is closed. Other
	 * entries are skipped.
	 */
	public static void cleanTrash(List infos) {
		if (infos != null) {
			// Entries that are neither ZippedStreamInfo nor InputStream, including nulls, are
			// skipped, and close errors are ignored.
			for (int i = 0; i < infos.size(); i++) {
				Object o;
				if ((o = infos.get(i)) instanceof ZippedStreamInfo)
					((ZippedStreamInfo) o).destroy();
				else if (o instanceof InputStream)
					try {
						((InputStream) o).close();
					} catch (IOException e) {
					}
			}
		}
	}

	/**
	 * Cuts the string form of val to the column width without an ellipsis, e.g. "abcdef" with
	 * width 4 gives "abcd". A width of 0 or less, unknown names, or any Throwable during the
	 * lookup leaves the text unchanged.
	 */
	public static String truncateStringValue(Connection con, String table, String column, Object val) {
		String ret = val == null ? null : val.toString();
		try {
			if (ret != null) {
				int width = getColPrecision(con, table, column);
				if (width > 0 && ret.length() > width) {
					ret = ret.substring(0, width);
				}
			}
		} catch (Throwable ignore) {
		}
		return ret;
	}

	/**
	 * Reads the monitoring-and-logging runtime JDBC settings from the repository, opens a separate
	 * connection for the adjustment and always closes it. A B2BException is passed on as is and
	 * any other exception is wrapped in one.
	 */
	public static void oraclePreinit(IRepository repo) throws B2BException {
        Connection conn = null;
        try {
            IJdbcInfo info = repo.getSystemStore().getServerInfo().getMonAndLog().getRuntime().getJdbcInfo();
            conn = DBConnectionPoolManager.createConnection(info.getJdbcDriver(), info.getJdbcUrl(), 
                info.getUsername(), info.getPasswordAsString());
            O11G2 o11 = new O11G2(conn);
            o11.adjust();
        } catch (B2BException be) {
            throw be;
        } catch (Exception e) {
            throw new B2BException(e);
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ig) {}
            }
        }
    }
    
    /**
     * Works only through the connection it is given; adjust runs doinit, doupdate and dodelete in
     * that order, passing the generated key along.
     */
    private static class O11G2 {
        
        private String TABLE1 = "BC_HIBERNATION";
        private String TABLE2 = "BC_HIBERNATION_BIN";
        /**
         * The same 4000-byte buffer is written as the binary value by both the insert and the
         * update.
         */
        private byte[] buff = new byte[4000];
        private Connection conn;
        
        public O11G2(Connection conn) {
            this.conn = conn;
        }
        
        public void adjust() throws B2BException {
            // A null connection makes adjust a no-op.
            if (conn == null) return;
            try {
                DatabaseMetaData meta = conn.getMetaData();
                String pname = meta.getDatabaseProductName();
                String pv = meta.getDatabaseProductVersion();
                int v1 = meta.getDatabaseMajorVersion();
                int v2 = meta.getDatabaseMinorVersion();
                
                // The check passes when the lowercase product name is part of "oracle" (e.g.
                // "Oracle"), the version is 11.2, and the version text contains "11g"; any other
                // database returns without changes.
                if (!("oracle".indexOf(pname.toLowerCase()) >= 0 && v1 == 11 && 
                    v2 == 2 && pv.toLowerCase().indexOf("11g") >= 0)) {
                    return;
                }
                String hk = doinit();
                doupdate(hk);
                dodelete(hk);
            } catch (Exception e) {
                throw new B2BException("Failed Oracle 11gR2 preinitialization: "+e.getMessage(), e);
            }
        }

        /**
         * Starts from idx 1073741824 (the initial value plus one) and keeps incrementing until
         * both the key "hk"+idx and binindex idx are unused in BC_HIBERNATION. It then inserts a
         * BC_HIBERNATION row and a matching BC_HIBERNATION_BIN row and returns the key.
         */
        private String doinit() throws Exception {
            PreparedStatement st1 = null;
            PreparedStatement st2 = null;

            try {
                long idx = 1073741823L;
                String hk = null;
                Statement _s = null;
                ResultSet _rs = null;
                // find a key and bin index that are both unused
                for (;;) {
                    idx += 1;
                    hk = "hk"+idx;
                    _s = conn.createStatement();
                    _rs = _s.executeQuery("select count(*) from "+TABLE1+
                        " where hiberkey='"+hk+"'");
                    if (_rs.next() && _rs.getLong(1) != 0) {
                        _rs.close();
                        _s.close();
                        continue;
                    }
                    _rs.close();
                    _s.close();
                    _s = conn.createStatement();
                    _rs = _s.executeQuery("select count(*) from "+TABLE1+
                    	" where binindex="+idx);
                    if (!_rs.next() || _rs.getLong(1) == 0) {
                    	break;
                    }
                    _rs.close();
                    _s.close();
                }
                _rs.close();
                _s.close();
                // The '?' in quotes is a string literal for protocol, not a parameter, so this
                // statement has only two placeholders.
                st1 = conn.prepareStatement("insert into "+TABLE1+" "+
                    "(hiberkey, binindex, protocol, expiration, status, alerts) "+
                    "values (?, ?, '?', 0, 0, 0)");
                st1.setString(1, hk);
                st1.setLong(2, idx);
                st2 = conn.prepareStatement("insert into "+TABLE2+" "+
                    "(binindex, compressed, binval) values (?, 'N', ?)");
                st2.setLong(1, idx);
                st2.setBinaryStream(2, new ByteArrayInputStream(buff), buff.length);

                // The BC_HIBERNATION row is inserted before the binary row that shares its
                // binindex.
                st1.executeUpdate();
                st2.executeUpdate();

                return hk;
            } catch (Exception e) {
                throw e;
            } finally {
                try { st1.close(); } catch (Exception ig) {}
                try { st2.close(); } catch (Exception ig) {}
            }
        }

        /**
         * Rewrites the binary value of the row created by doinit, finding it through the key's
         * binindex in BC_HIBERNATION.
         */
        private void doupdate(String hk) throws Exception {
            PreparedStatement stmt = null;
            
            try {
                stmt = conn.prepareStatement("update "+TABLE2+" set binval=? "+
                    "where binindex in (select binindex from "+TABLE1+" "+
                    "where hiberkey=?)");
                stmt.setBinaryStream(1, new ByteArrayInputStream(buff), buff.length);
                stmt.setString(2, hk);
                stmt.executeUpdate();
            } catch (Exception e) {
                throw e;
            } finally {
                try { stmt.close(); } catch (Exception ig) {}
            }
        }

        /**
         * Deletes the BC_HIBERNATION row by key; the key is spliced into the SQL text, and it
         * comes from doinit as "hk" followed by digits.
         */
        private void dodelete(String key) throws Exception {
            Statement stmt = null;
            
            try {
                stmt = conn.createStatement();
                stmt.execute("delete from "+TABLE1+" where hiberkey='"+key+"'");
            } catch (Exception e) {
                throw e;
            } finally {
                try { stmt.close(); } catch (Exception ig) {}
            }
        }
    }

	/**
	 * Returns -1 when either name is empty, which truncateStringValue treats as no limit;
	 * otherwise the size comes from DbTableMetaCache, and the connection argument is not used.
	 */
	private static int getColPrecision(Connection conn, String tbl, String col) {

		if (StringUtils.isEmpty(tbl) || StringUtils.isEmpty(col)) {
			return -1;
		}

		return DbTableMetaCache.getColSize(tbl, col);
	}
}
