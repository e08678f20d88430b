/*
 * Turns store operations on model objects into JDBC SQL: existence checks, selects that return
 * items, OID lists or OID-to-name maps, and inserts, updates and deletes on the table DbUtil names
 * for each type. SQL is built as text, given vendor lock hints by prepareSQL, and bound through
 * the setStmt overloads; row2obj maps result columns back to property values. Methods taking a
 * DBConnectionEntry use the caller's connection and close only their statements, while doExists,
 * doExistsOne and the doSelectDependent methods open, close and retry their own read connection.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCDatabaseType;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 Low level JDBC routines for a db store.

 <i>This is an internal class</i>
 */public class JdbcPeer {
	/**
	 * The session is bound to every item built by row2obj; the DbUtil supplies table names,
	 * vendor, read connections and statement closing.
	 */
	public JdbcPeer(SOSession ss, DbUtil u) {
		m_ss = ss;
		m_u = u;
	}

	/**
	 * Counts matching rows and reports whether there is at least one, making up to two attempts
	 * each on a fresh read connection from m_u.readDB().
	 */
	public boolean doExists(MUserDefined ud, Criteria cri) {
		StringBuffer buf = StringUtil.sb(512);
		buf.append("SELECT COUNT(*) FROM ").append(m_u.qualifiedDbTable(ud))
				.append(" WHERE ");

		DbBadConnException bc = null;
		ArrayList lst = new ArrayList();
		// Criteria values land in lst in placeholder order, so index i of lst binds to parameter i
		// + 1.
		String where = cri.buildWhereClause(lst);
		buf.append(where = hackForNID(where, m_u.getDatabaseVendor()));

		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		// A bad connection is freed by maybeDealWithBadConn and the loop tries again on a new
		// connection; after two such failures the last DbBadConnException is thrown. Any other
		// SQLException becomes DbException at once.
		for (int attempt = 0; attempt < 2; attempt++) {
			DBConnectionEntry ce = m_u.readDB();
			Connection c = ce.getConnection();
			Statement ps = null;
			String sql = prepareSQL(buf);
			int rowCount = 0;
			 if (dbg) {
				 tracer.debug(sql);
			 }
			ResultSet rset = null;
			try {
				if (lst.size() > 0) {
					PreparedStatement pps = c.prepareStatement(sql);
					ps = pps;
					for (int i = 0; i < lst.size(); i++) {
						// rowCount serves here as the 1-based parameter index and is reset below
						// to hold the COUNT(*) value.
						rowCount++;
						setStmt(c, pps, rowCount, "", "", lst.get(i));
					}
					rset = pps.executeQuery();
				} else {
					ps = c.createStatement();
					rset = ps.executeQuery(sql);
				}
				rowCount = 0;
				if (rset != null)
					rowCount = rset.next()?rset.getInt(1):0;
				return rowCount > 0;
			} catch (SQLException e) {
				if (maybeDealWithBadConn(ce, c, e)) {
					bc = new DbBadConnException(e);
				} else
					throw new DbException(e);
			} finally {
				if (rset != null)
					try {
						rset.close();
					} catch (Exception e) {
					}
				// The statement and the connection entry are released on every path, including the
				// early return.
				m_u.safeClose(ps);
				m_u.closeDB(ce);
			}
		}
		throw bc;
	}

	/**
	 @param ud MUserDefined of the target
	 @param cri Criteria to search by

	 @return an OmStoreItem, or null
	 @throws DbException
	 */
	public OmStoreItem doExistsOne(MUserDefined ud, Criteria cri) {
		DbBadConnException bc = null;
		for (int i = 0; i < 2; i++) {
			DBConnectionEntry ce = m_u.readDB();
			List lst;
			try {
				lst = doSelectAll(ud, cri, ce);
				return lst.size() == 0 ? null : (OmStoreItem) lst.get(0);
			} catch (DbBadConnException e) {
				bc = e;
			} finally {
				m_u.closeDB(ce);
			}
		}
		throw bc;
	}

	/**
	 Selects dependents by a condition

	 @param ud MUserDefined of the target
	 @param cri Criteria to search by

	 @return a list of OIDs
	 @throws DbException
	 */
	public OIDList doSelectDependents(MUserDefined ud, Criteria cri) {
		// The loop reads the type's "oid" column; doSelectOIDs picks the column itself from the
		// type, and this lookup only supplies its argument.
		MProperty oid = ud.getPropertyByName("oid");
		DbBadConnException bc = null;
		for (int i = 0; i < 2; i++) {
			DBConnectionEntry ce = m_u.readDB();
			OIDList list;
			try {
				list = (OIDList) doSelectOIDs(ud, oid, cri, ce);
				return list;
			} catch (DbBadConnException e) {
				bc = e;
			} finally {
				m_u.closeDB(ce);
			}
		}
		throw bc;
	}

	/**
	 Selects dependents by a condition

	 @param ud MUserDefined of the target
	 @param cri Criteria to search by

	 @return a map {oid, nid}
	 @throws DbException
	 */
	public OIDNameMap doSelectDependentNameMap(MUserDefined ud, Criteria cri) {
		// The map holds each row's "oid" column as key and its "nid" column as value, both taken
		// from the type's properties by doSelectXXX.
		MProperty oid = ud.getPropertyByName("oid");
		DbBadConnException bc = null;
		for (int i = 0; i < 2; i++) {
			DBConnectionEntry ce = m_u.readDB();
			OIDNameMap map;
			try {
				map = (OIDNameMap) doSelectOIDNameMap(ud, oid, null, cri, ce);
				return map;
			} catch (DbBadConnException e) {
				bc = e;
			} finally {
				m_u.closeDB(ce);
			}
		}
		throw bc;
	}

	/**
	 * Returns fully loaded items (see rows2objs) for every row matching cri, on the caller's
	 * connection.
	 */
	public List doSelectAll(MUserDefined ud, Criteria cri, DBConnectionEntry ce) {
		return (List) doSelectXXX(ud, SELECT_OBJ, cri, ce);
	}

	public List doSelectOIDs(MUserDefined ud, MProperty oid, Criteria cri,
			DBConnectionEntry ce) {
		return (List) doSelectXXX(ud, SELECT_OID, cri, ce, SORT_NID_NONE);
	}

	public List doSelectOIDs(MUserDefined ud, MProperty oid, Criteria cri,
			DBConnectionEntry ce, int nidSortOrder) {
		return (List) doSelectXXX(ud, SELECT_OID, cri, ce, nidSortOrder);
	}

	/**
	 * Both columns are looked up by property name inside doSelectXXX, so the oid and nid arguments
	 * play no part in the query.
	 */
	public Map doSelectOIDNameMap(MUserDefined ud, MProperty oid,
			MProperty nid, Criteria cri, DBConnectionEntry ce) {
		return (Map) doSelectXXX(ud, SELECT_NID, cri, ce);
	}

	//no sorting on the nid
	private static int SORT_NID_NONE = 0;

	//sort query by nid in ascending order
	private static int SORT_NID_ASC = 1;

	//sort the query by nid in descending order
	private static int SORT_NID_DSC = 2;

	/**
	 * Same as the five-argument form with no ORDER BY.
	 */
	private Object doSelectXXX(MUserDefined ud, int select, Criteria cri,
			DBConnectionEntry ce) {

		return doSelectXXX(ud, select, cri, ce, SORT_NID_NONE);

	}

	/**
	 * Select modes for doSelectXXX: SELECT_OBJ reads all columns into items, SELECT_OID one OID
	 * column into an OIDList, SELECT_NID the OID and nid columns into an OIDNameMap.
	 */
	private static int SELECT_OBJ = 0;

	private static int SELECT_OID = 1;

	private static int SELECT_NID = 2;

	/**
	 * Builds "SELECT <cols> FROM <table> [WHERE ...] [ORDER BY nid ASC|DESC]", runs it on the
	 * caller's connection and converts rows according to select; the connection stays open, only
	 * the statement is closed.
	 */
	private Object doSelectXXX(MUserDefined ud, int select, Criteria cri,
			DBConnectionEntry ce, int nidSortOrder) {
		StringBuffer buf = StringUtil.sb(512);
		ArrayList vals = new ArrayList();

		buf.append("SELECT ");

		if (select == SELECT_OBJ) {
			buf.append("*");
		} else {
			if (select == SELECT_OID || select == SELECT_NID) {
				buf.append(" ").append(
						ud.getPropertyByName("oid").getFieldName()).append(" ");
			}
			if (select == SELECT_NID) {
				buf.append(", ").append(
						ud.getPropertyByName("nid").getFieldName()).append(" ");
			}
		}
		buf.append(" FROM ").append(m_u.qualifiedDbTable(ud));

		// An empty Criteria gives no WHERE clause, so every row of the table is selected.
		if (cri.size() > 0) {
			String w = cri.buildWhereClause(vals);
			buf.append(" WHERE ").append(w = hackForNID(w, m_u.getDatabaseVendor()));
		}
		if (nidSortOrder == SORT_NID_ASC || nidSortOrder == SORT_NID_DSC) {
			buf.append(" ORDER BY ").append(
					ud.getPropertyByName("nid").getFieldName());
			if (nidSortOrder == SORT_NID_ASC)
				buf.append(" ").append("ASC ");
			else if (nidSortOrder == SORT_NID_DSC)
				buf.append(" ").append("DESC ");
		}
		Connection con = ce.getConnection();
		Statement stmt = null;
		String sql = prepareSQL(buf);

		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		if (dbg) {
			tracer.debug(sql);
		}

		try {
			ResultSet rs = null;

			// Criteria values mean a PreparedStatement; without them the SQL holds no placeholders
			// and a plain Statement runs it.
			if (vals.size() > 0) {
				PreparedStatement ps = con.prepareStatement(sql);
				stmt = ps;
				for (int i = 0; i < vals.size(); i++)
					setStmt(con, ps, i + 1, "", "", vals.get(i));
				rs = ps.executeQuery();
			} else {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sql);
			}
			Object ret = null;
			if (select == SELECT_OBJ)
				ret = rows2objs(ud, rs);
			else if (select == SELECT_OID)
				ret = rows2oids(ud, rs);
			else if (select == SELECT_NID)
				ret = rows2nids(ud, rs);
			rs.close();
			return ret;
		} catch (SQLException e) {
			// DbBadConnException tells the retrying callers the connection was already freed and a
			// new one should be tried.
			if (maybeDealWithBadConn(ce, con, e))
				throw new DbBadConnException(e);
			throw new DbException(e);
		} finally {
			m_u.safeClose(stmt);
		}
	}

	/**
	 * An empty OID makes doDeleteXXX drop the WHERE clause, so every row in the type's table is
	 * deleted.
	 */
	public void doDelete(MUserDefined ud, DBConnectionEntry ce) {
		doDeleteXXX(ud, "", ce);
	}

	/**
	 Deletes an item by OID

	 @param itm object to delete
	 @throws DbException
	 */
	public void doDelete(OmStoreItem itm, DBConnectionEntry ce) {
		// A null item or one with no OID deletes nothing, which also keeps this overload from
		// emptying the whole table.
		if (itm == null || StringUtils.isEmpty(itm.getOid()))
			return;
		doDeleteXXX(itm.getType(), itm.getOid(), ce);
	}

	/**
	 * Deletes the rows matching cri; the WHERE keyword is added even when cri yields no condition.
	 */
	public void doDelete(MUserDefined ud, Criteria cri, DBConnectionEntry ce) {
		StringBuffer buf = new StringBuffer(512);
		List vals = new ArrayList();

		buf.append("DELETE FROM ").append(m_u.qualifiedDbTable(ud));
		String w = cri.buildWhereClause(vals);
		buf.append(" WHERE ").append(w = hackForNID(w, m_u.getDatabaseVendor()));

		Connection con = ce.getConnection();
		Statement stmt = null;
		String sql = prepareSQL(buf);

		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		if (dbg) {
			tracer.debug(sql);
		}

		try {

			if (vals.size() > 0) {
				PreparedStatement ps = con.prepareStatement(sql);
				stmt = ps;
				for (int i = 0; i < vals.size(); i++)
					setStmt(con, ps, i + 1, "", "", vals.get(i));
				ps.executeUpdate();
			} else {
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
			}

		} catch (SQLException e) {
			if (maybeDealWithBadConn(ce, con, e))
				throw new DbBadConnException(e);
			throw new DbException(e);
		} finally {
			m_u.safeClose(stmt);
		}
	}

	/**
	 * Reads the first row matching cri and merges it into itm through subsume; with no match itm
	 * is left as it was.
	 */
	public void doRecalibrate(OmStoreItem itm, Criteria cri,
			DBConnectionEntry ce) {
		List list = (List) doSelectXXX(itm.getType(), SELECT_OBJ, cri, ce);
		OmStoreItem db = list.size() == 0 ? null : (OmStoreItem) list.get(0);
		if (db != null) {
			itm.subsume(db);
		}
	}

	/**
	 Deletes rows of a type; all of them when no OID is given

	 @param ud type of the rows to delete
	 @param oid OID of the row to delete, or empty
	 @throws DbException
	 */
	private void doDeleteXXX(MUserDefined ud, String oid, DBConnectionEntry ce) {
		StringBuffer buf = StringUtil.sb(512);
		MProperty p = ud.getPropertyByName("oid");
		Statement stmt = null;
		Connection con = ce.getConnection();
		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		try {

			buf.append("DELETE FROM ").append(m_u.qualifiedDbTable(ud));
			if (StringUtils.isNotEmpty(oid))
				buf.append(" WHERE ").append(p.getFieldName()).append("=?");

			String sql = prepareSQL(buf);

			if (dbg) {
				tracer.debug(sql);
			}

			if (StringUtils.isNotEmpty(oid)) {
				PreparedStatement ps = con.prepareStatement(sql);
				stmt = ps;
				ps.setString(1, oid);
				ps.executeUpdate();
			} else {
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
			}

		} catch (SQLException e) {
			if (maybeDealWithBadConn(ce, con, e))
				throw new DbBadConnException(e);
			throw new DbException(e);
		} finally {
			m_u.safeClose(stmt);
		}
	}

	/**
	 Inserts an object to store

	 @param itm object to insert
	 @throws DbException
	 */
	public int doInsert(OmStoreItem itm, DBConnectionEntry ce) {
		// cnt starts as the number of values and drops by one for the "ts" property, so it ends up
		// equal to the number of placeholders.
		Map m = itm.getPropertyValues();
		int cnt = m.size();
		MUserDefined ud = itm.getType();

		// BUILD INSERT TEMPLATE: INSERT INTO t (a,b) VALUES (?,?)
		StringBuffer buf = StringUtil.sb(512);

		// CONSTRUCT INSERT FIELDS: t, a, b
		buf.append("INSERT INTO ").append(m_u.qualifiedDbTable(ud)).append(
				"  (");
		StringBuffer cols = StringUtil.sb(512);
		// Column names and bound values come from two separate walks of the same key set, so their
		// order matches only while the map is not changed in between.
		Iterator it = m.keySet().iterator();
		while (it.hasNext()) {
			String att = (String) it.next();
			MProperty p = ud.getPropertyByName(att);
			// the "ts" field is left to the framework
			if ("ts".equals(p.getName())) {
				cnt--;
				continue;
			}
			if (cols.length() > 0)
				cols.append(",");
			cols.append(p.getFieldName());
		}
		buf.append(cols).append(") VALUES (");

		// CONSTRUCT INSERT PARMS: ?, ?, ?
		cols.setLength(0);
		for (int i = 0; i < cnt; i++) {
			if (cols.length() > 0)
				cols.append(",");
			cols.append("?");
		}
		buf.append(cols).append(")");

		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		Connection con = ce.getConnection();
		PreparedStatement stmt = null;
		int pos = 1;
		String sql = prepareSQL(buf);
		if (dbg) {
			tracer.debug(sql);
		}
		try {
			stmt = con.prepareStatement(sql);
			Iterator it1 = m.keySet().iterator();
			while (it1.hasNext()) {
				String att = (String) it1.next();
				MProperty p = ud.getPropertyByName(att);

				// LETS NOT TRUST USER-SUPPLIED TS(TIMESTAMP)
				if ("ts".equals(att))
					continue;
				
				// pos advances only for bound values, so skipping "ts" here keeps positions
				// matching the column list built above.
				setStmt(con, stmt, pos++, p, m.get(att));
			}

			int n = stmt.executeUpdate();
			// The last-modified timestamp is marked only after the insert has succeeded.
			itm.markLMTS();
			return n;
		} catch (SQLException e) {
			if (maybeDealWithBadConn(ce, con, e))
				throw new DbBadConnException(e);
			throw new DbException(e);
		} finally {
			m_u.safeClose(stmt);
		}
	}

	/**
	 Modifies an object to store

	 @param itm object to update
	 @throws DbException
	 */
	public int doUpdate(OmStoreItem itm, DBConnectionEntry ce) {
		MUserDefined ud = itm.getType();
		Map m = itm.getPropertyValues();

		// BUILD UPDATE TEMPLATE: UPDATE t set a=?,b=? WHERE oid=?
		StringBuffer buf = StringUtil.sb(512);
		buf.append("UPDATE ").append(m_u.qualifiedDbTable(ud)).append(" SET ");

		// CONSTRUCT UPDATE FIELDS: a=?, b=?
		StringBuffer sets = StringUtil.sb(512);
		Iterator it = m.keySet().iterator();
		while (it.hasNext()) {
			String att = (String) it.next();
			MProperty p = ud.getPropertyByName(att);
			if ("oid".equals(att))
				continue;
			if (sets.length() > 0)
				sets.append(",");
			sets.append(p.getFieldName()).append("=").append("?");
		}
		buf.append(sets);

		MProperty p = ud.getPropertyByName("oid");
		buf.append(" WHERE ").append(p.getFieldName()).append("=?");

		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		Connection con = ce.getConnection();
		PreparedStatement stmt = null;
		int pos = 1;
		String sql = prepareSQL(buf);
		if (dbg) {
			tracer.debug(sql);
		}
		try {
			stmt = con.prepareStatement(sql);
			Iterator it1 = m.keySet().iterator();
			while (it1.hasNext()) {
				String att = (String) it1.next();
				p = ud.getPropertyByName(att);
				if ("oid".equals(att))
					continue;
				setStmt(con, stmt, pos++, p, m.get(att));
			}
			// After the loop pos is one past the last SET placeholder, which is the WHERE
			// placeholder.
			stmt.setString(pos, itm.getOid());
			int n = stmt.executeUpdate();
			itm.markLMTS();
			return n;
		} catch (SQLException e) {
			if (maybeDealWithBadConn(ce, con, e))
				throw new DbBadConnException(e);
			throw new DbException(e);
		} finally {
			m_u.safeClose(stmt);
		}
	}

	/**
	 * Chooses the SQL null type from the property's Java type and sends non-null values to the
	 * value-typed overloads. Strings get the property's size as truncation limit, or def_col_size
	 * when the size is zero or negative.
	 */
	private void setStmt(Connection con, PreparedStatement stmt, int pos,
			MProperty prop, Object v) throws SQLException {
		Object o = prop.getJavaEquivalent();
		MUserDefined ud = prop.getPropertyOf();
		String table = m_u.qualifiedDbTable(ud);
		String col = prop.getFieldName();
		int size = prop.getSize();
		if (size <= 0)
			size = def_col_size;
		if (o instanceof byte[]) {
			if (v == null) {
				String dbType = con.getMetaData().getDatabaseProductName();
				// DB2 gets BLOB as the null type for binary columns; the other databases get
				// BINARY.
				if (JDBCUtil.isDB(dbType, "DB2")) {
					stmt.setNull(pos, Types.BLOB);
				} else {
					stmt.setNull(pos, Types.BINARY);
				}
			} else
				setStmt(con, stmt, pos, table, col, v);
		} else if (o instanceof Integer) {
			if (v == null)
				stmt.setNull(pos, Types.INTEGER);
			else
				setStmt(con, stmt, pos, table, col, v);
		} else if (o instanceof Long) {
			if (v == null)
				stmt.setNull(pos, Types.BIGINT);
			else
				setStmt(con, stmt, pos, table, col, v);
		} else if (o instanceof Double) {
			if (v == null)
				stmt.setNull(pos, Types.DOUBLE);
			else
				setStmt(con, stmt, pos, table, col, v);
		} else if (o instanceof Date) {
			if (v == null)
				stmt.setNull(pos, Types.TIMESTAMP);
			else
				setStmt(con, stmt, pos, table, col, v);
		} else if (o instanceof Boolean) {
			// Booleans are stored as integers 1 and 0, so their null type is INTEGER as well.
			if (v == null)
				stmt.setNull(pos, Types.INTEGER);
			else
				setStmt(con, stmt, pos, table, col, v);
		} else {
			if (v == null)
				stmt.setNull(pos, Types.VARCHAR);
			else
				setStmt(con, stmt, pos, table, col, v,size);
		}
	}

	/**
	 * Binds with def_col_size as the string limit; criteria values arrive here with empty table
	 * and column names, which this path does not read.
	 */
	private void setStmt(Connection con, PreparedStatement stmt, int pos,
			String tbl, String col, Object val) throws SQLException {
		setStmt(con, stmt, pos, tbl, col, val, def_col_size);
	}

	/**
	 * Binds by the runtime type of val: byte arrays as a stream from CompressionUtil, the number
	 * types directly, Date as Timestamp, Boolean as 1 or 0 and anything else as its toString text.
	 * A null val binds nothing.
	 */
	private void setStmt(Connection con, PreparedStatement stmt, int pos,
			String tbl, String col, Object val, int size) throws SQLException {

		if (val instanceof byte[]) {

			try {
				byte[] b = (byte[]) val;
				// row2obj reads these columns back through CompressionUtil.getBytesFromStream, so
				// both directions go through the same utility.
				stmt.setBinaryStream(pos, CompressionUtil.getBytesAsStream(b),
						b.length);
			} catch (Exception e) {
				throw new SQLException("Failed to compress binary");
			}

		} else if (val instanceof Integer) {
			stmt.setInt(pos, ((Integer) val).intValue());
		} else if (val instanceof Long) {
			stmt.setLong(pos, ((Long) val).longValue());
		} else if (val instanceof Double) {
			stmt.setDouble(pos, ((Double) val).doubleValue());
		} else if (val instanceof Date) {
			Timestamp ts = new Timestamp(((Date) val).getTime());
			stmt.setTimestamp(pos, ts);
		} else if (val instanceof Boolean) {
			Boolean b = (Boolean) val;
			boolean bb = b.booleanValue();
			stmt.setInt(pos, bb ? 1 : 0);
		} else if (val != null) {
			String s = val.toString();
			// strings longer than the column are truncated
			if (s.length() > size)
				stmt.setString(pos, s.substring(0, size));
			else
				stmt.setString(pos, s);
		}
	}

	/**
	 * Expects column 1 to be the OID and column 2 the name, as SELECT_NID builds them; an
	 * SQLException while reading ends the loop and returns the pairs read so far.
	 */
	private Map rows2nids(MUserDefined ud, ResultSet rs) throws SQLException {
		OIDNameMap map = MiscUtil.newOIDNameMap();
		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}
		try {
			while (rs != null && rs.next())
				map.put(rs.getString(1), rs.getString(2));
		} catch (SQLException e) {
		}
		if (dbg) {
			StringBuffer b = StringUtil.sb(512);
			b.append("(JdbcPeer) fetched object type: ").append(ud.getName())
					.append(": " + "rows=").append(map.size());
			tracer.debug(b.toString());
		}
		return map;
	}

	/**
	 * Collects column 1 of each row; as in rows2nids, an SQLException ends reading and the OIDs
	 * gathered so far are returned.
	 */
	private List rows2oids(MUserDefined ud, ResultSet rs) throws SQLException {
		OIDList lst = new OIDList();
		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}

		try {
			while (rs != null && rs.next())
				lst.add(rs.getString(1));
		} catch (SQLException e) {
		}
		if (dbg) {
			StringBuffer b = StringUtil.sb(512);
			b.append("(JdbcPeer) fetched object type: ").append(ud.getName())
					.append(": " + "rows=").append(lst.size());
			tracer.debug(b.toString());
		}
		return lst;
	}

	/**
	 * Builds an item for each row and runs its load steps in order: beginOnLoad, markLMTS, onLoad,
	 * endOnLoad. It then clears the new and modified flags, so a loaded item always starts
	 * unmodified whatever onLoad changed.
	 */
	private ArrayList rows2objs(MUserDefined ud, ResultSet rs)
			throws SQLException {
		ArrayList lst = new ArrayList();
		int cnt = 0;
		try {
			while (rs != null && rs.next()) {
				OmStoreItem o = row2obj(ud, rs);
				if (o != null) {
					o.beginOnLoad();
					o.markLMTS();
					o.onLoad();
					o.endOnLoad();
					o.setNew(false);
					o.setModified(false);
					lst.add(o);
				}
				// cnt counts every row read, including rows where row2obj gave null, so the logged
				// total can exceed the list size.
				cnt++;
			}
		} catch (SQLException e) {
		}
		BCTrace tracer = TracerFactory.dft();
		boolean dbg = false;
		if (tracer.isDebug()) {
	    	 dbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
		}
		if (dbg) {
			StringBuffer b = StringUtil.sb(512);
			b.append("(JdbcPeer) fetched object type: ").append(ud.getName())
					.append(": " + "rows=").append(cnt);
			tracer.debug(b.toString());
		}
		return lst;
	}

	/**
	 * Creates the item through the model's type factory, passing the "clazz" column value when the
	 * type has that property, then fills a property-name-to-value map column by column and hands
	 * it to initFromStore.
	 */
	private OmStoreItem row2obj(MUserDefined ud, ResultSet rs)
			throws SQLException {

		MTypeFactory fac = MModel.dft();
		MProperty clazzProp = ud.getPropertyByName("clazz");
		String sc;
		try {
			// A missing or unreadable clazz column leaves sc null, and the factory is called with
			// null.
			sc = clazzProp == null ? null : rs.getString(clazzProp.getFieldName());
		} catch (Exception e) {
			sc = null;
		}
		OmStoreItem itm = (OmStoreItem) fac.createInstance(ud, sc);
		itm.bind(m_ss);
		Map data = new HashMap();
		Iterator it = ud.getProperties().values().iterator();
		while (it.hasNext()) {
			MProperty prop = (MProperty) it.next();
			String fld = prop.getFieldName();
			String pn = prop.getName();
			Object o = prop.getJavaEquivalent();
			// Binary values are always put in the map, as null when the column is NULL, empty or
			// unreadable; the other types leave a NULL or unreadable column out of the map.
			if (o instanceof byte[]) {
				byte[] b = null;
				try {
					InputStream inp = rs.getBinaryStream(fld);

					if (!rs.wasNull()) {
						b = null == inp ? null
								: CompressionUtil
										.getBytesFromStream(inp);
					}
					if (MiscUtil.isEmptyArray(b))
						b = null;
				} catch (Exception e) {
					b = null;
				}
				data.put(pn, b);
			} else if (o instanceof Integer) {
				try {
					int i = rs.getInt(fld);
					if (!rs.wasNull())
						data.put(pn, new Integer(i));
				} catch (SQLException e) {
					//ignore
				}
			} else if (o instanceof Long) {
				try {
					long l = rs.getLong(fld);
					if (!rs.wasNull())
						data.put(pn, new Long(l));
				} catch (SQLException e) {
					//ignore
				}
			} else if (o instanceof Double) {
				try {
					double d = rs.getDouble(fld);
					if (!rs.wasNull())
						data.put(pn, new Double(d));
				} catch (SQLException e) {
					//ignore
				}
			} else if (o instanceof Date) {
				try {
					Timestamp ts = rs.getTimestamp(fld);
					if (!rs.wasNull())
						data.put(pn, new Date(ts.getTime()));
				} catch (SQLException e) {
					//ignore
				}
			} else if (o instanceof Boolean) {
				try {
					int i = rs.getInt(fld);
					// Booleans are read as integers, and any value above zero counts as true,
					// matching the 1/0 written by setStmt.
					if (!rs.wasNull())
						data.put(pn, new Boolean(i > 0));
				} catch (SQLException e) {
					//ignore
				}
			} else if (o instanceof String) {
				try {
					String s = rs.getString(fld);
					if (!rs.wasNull())
						data.put(pn, s);
				} catch (SQLException e) {
					//ignore
				}
			} else
				throw new SQLException("JdbcPeer: unsupported datatype: "
						+ o.getClass());
		}
		itm.initFromStore(data);
		return itm;
	}

	/**
	 * Trims the SQL and, on MSSQL only, adds a lock hint: NOLOCK for SELECT, ROWLOCK for UPDATE
	 * and DELETE; INSERT and other statements stay unchanged.
	 */
	private String prepareSQL(StringBuffer buf) {
		String sql = buf.toString();
		boolean dbg = m_u.getSqlLog();
		sql = sql.trim();
		if (BCDatabaseType.MSSQL == m_u.getDatabaseVendor()) {
			if (sql.startsWith("SELECT"))
				sql = selectModifier(sql);
			else if (sql.startsWith("UPDATE"))
				sql = updateModifier(sql);
			else if (!sql.startsWith("INSERT") && sql.startsWith("DELETE"))
				sql = deleteModifier(sql);
		}
		if (TracerFactory.dft().isDebug() && dbg)
			TracerFactory.dft().debug(sql);
		return sql;
	}

	/**
	 * The hint goes before the first WHERE, e.g. "SELECT * FROM T WHERE a=?" becomes "SELECT *
	 * FROM T  WITH (NOLOCK) WHERE a=?". With no WHERE it goes before ORDER BY, or with neither at
	 * the end. Any exception leaves the SQL unchanged.
	 */
	public static String selectModifier(String sql) {
		try {
			int pos = sql.indexOf("WHERE");
			if (pos < 0)
				pos = sql.indexOf("ORDER BY");
			String head;
			String tail;
			if (pos >= 0) {
				head = sql.substring(0, pos);
				tail = sql.substring(pos);
			} else {
				head = sql;
				tail = "";
			}
			sql = new StringBuffer(256).append(head).append(" ").append(
					"WITH (NOLOCK) ").append(tail).toString();
		} catch (Exception e) {
		}
		return sql;
	}

	/**
	 * The hint goes before the first "SET": "UPDATE T SET A=? WHERE OID=?" becomes "UPDATE T  WITH
	 * (ROWLOCK) SET A=? WHERE OID=?". With no SET it is appended at the end.
	 */
	public static String updateModifier(String sql) {
		try {
			int pos = sql.indexOf("SET");
			String head;
			String tail;
			if (pos >= 0) {
				head = sql.substring(0, pos);
				tail = sql.substring(pos);
			} else {
				head = sql;
				tail = "";
			}
			sql = new StringBuffer(256).append(head).append(" ").append(
					"WITH (ROWLOCK) ").append(tail).toString();
		} catch (Exception e) {
		}
		return sql;
	}

	/**
	 * The hint goes before the first "WHERE": "DELETE FROM T WHERE X=?" becomes "DELETE FROM T
	 * WITH (ROWLOCK) WHERE X=?"; with no WHERE it goes at the end.
	 */
	public static String deleteModifier(String sql) {
		try {
			int pos = sql.indexOf("WHERE");
			String head;
			String tail;
			if (pos >= 0) {
				head = sql.substring(0, pos);
				tail = sql.substring(pos);
			} else {
				head = sql;
				tail = "";
			}
			sql = new StringBuffer(256).append(head).append(" ").append(
					"WITH (ROWLOCK) ").append(tail).toString();
		} catch (Exception e) {
		}
		return sql;
	}

	/**
	 @param	where	The where clause
	 @return	sanitized where clause

	 On Oracle and DB2 every token containing OBJNID is wrapped in UPPER(),
	 elsewhere the "=" following OBJNID is replaced by LIKE.
	 */
	public static String hackForNID(String where, BCDatabaseType db) {
		int count = StringUtils.countMatches(where, "OBJNID");
		if(count == 0) return where;
		if (BCDatabaseType.ORACLE == db || BCDatabaseType.DB2 == db) {
			// Splitting on whitespace rejoins tokens with single spaces; "OBJNID = ?" becomes
			// "UPPER(OBJNID) = ?", while an unspaced token such as "OBJNID=?" is wrapped whole.
			String[] ids = StringUtils.split(where);
			StringBuffer buf = StringUtil.sb(512);
			for(int i = 0; i < ids.length; i++) {
				if(buf.length() > 0) buf.append(" ");
				if(ids[i].indexOf("OBJNID") >= 0){
					buf.append("UPPER(").append(ids[i]).append(")");
				}else {
					buf.append(ids[i]);
				}
			}
			where = buf.toString();
		} else {
			// marker moves to each replaced position, so the next search starts past the handled
			// OBJNID; "OBJNID = ? AND OBJNID = ?" becomes "OBJNID  LIKE  ? AND OBJNID  LIKE  ?".
			int marker = 0;
			for(int i = 0; i < count; i++){
				int pos = where.indexOf("OBJNID", marker);
				if(pos < 0) break;
				pos = where.indexOf("=", pos);
				if(pos < 0) break;
				marker = pos;
				String l = where.substring(0, pos);
				String r = where.substring(pos + 1);
				where = new StringBuffer(l).append(" LIKE ").append(r).toString();
			}
		}
		return where;
	}

	/**
	 * Checks both the exception and the connection's state; when either shows a bad connection the
	 * entry is freed as bad in the pool manager and true is returned. With no DbUtil it always
	 * returns false.
	 */
	private boolean maybeDealWithBadConn(DBConnectionEntry ce, Connection con,
			Exception e) {
		if (m_u != null && (DBConnectionPoolManager.isBadConnection(e)
				|| DBConnectionPoolManager.isBadConnection(m_u
						.getDatabaseProductName(), con))) {
			DBConnectionPoolManager.getInstance().freeBadConnection(ce);
			return true;
		}
		return false;
	}

	private SOSession m_ss;

	private DbUtil m_u;
	
	/**
	 * Fallback length limit for string binding, used when a property reports no positive size and
	 * for criteria values.
	 */
	private int def_col_size=255;
}
