/*
 * Reads and updates pulled messages kept in BC_SFWS_MESSAGES, and filters them by partner through
 * a TRANS_ID subquery on BC_SFWS_TPINFO. init registers the class with DbAccessFactory under
 * DB_NAME. getInstance and newInstance then hand out one shared instance, taken from the factory
 * or built from a given IJdbcInfo. getCrit builds the criteria for pending messages, and
 * getMPCMessages runs it, keeps the first row in TS order, loads that message's attachment
 * payload, marks the message COMPLETED and returns a PulledMessageEntry. updatePulledMsgInfo sets
 * the status of rows by message id (AUX5). Both query methods borrow a pooled connection,
 * synchronize on it and free it in finally.
 */
package com.tibco.ax.ebms3.runtime.pullmsgsfws;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants.ISFMsgStatus;
import com.tibco.ax.fw.db.ISFMsgStatusConstants.ISFTPInfoStatus;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.SubQuery;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Access to pulled messages stored by the e-SF framework.
 * <p>
 * This class uses the tables BC_SFWS_MESSAGES and BC_SFWS_TPINFO.
 * <p>
 * Records are identified by the String column "TRANS_ID".
 */

public class PullSFMessageAccess extends SFMessageAccess {

	/**
	 * Key under which init registers this class with DbAccessFactory and under which getInstance
	 * and the no-argument newInstance look the handle up.
	 */
	public static final String DB_NAME = "PullSFMessageAccess"; //$NON-NLS-1$

	/**
	 * Set at the end of the first init call, so later calls return at once; it becomes true even
	 * when registration threw, so a failed registration is not retried.
	 */
	private static boolean inited = false;
	
	/**
	 * Maps each status constant to the text stored in the STATUS column; loadMap fills it in the
	 * constructor and updatePulledMsgInfo reads it.
	 */
	protected HashMap<ISFMsgStatus, String> mMapMsgStatus = new HashMap<ISFMsgStatus, String>();
	protected HashMap<ISFTPInfoStatus, String> mMapTPStatus;

	private final static String T_MESSAGE = "BC_SFWS_MESSAGES"; //$NON-NLS-1$
	private final static String T_TPINFO = "BC_SFWS_TPINFO"; //$NON-NLS-1$
	private final static String T_ATTACH = "BC_SFWS_ATTACHMENTS_BIN"; //$NON-NLS-1$
	
	// access obj
	private static PullSFMessageAccess access = null;


	public static void init() {
		if (inited) {
			return;
		}

		try {
			// All the e-SF framework and e-SF Security framework data handling is done by the
			// DbAccessFactory class after registering the proper DB access
			// class here.
			//
			DbAccessFactory.registerDbAccessImpl(DB_NAME, PullSFMessageAccess.class.getName(), 
					SFTABLE_PARAMS, null, null, null);

		} catch (B2BException be) {
			// ignore
		}

		inited = true;
	}

	public PullSFMessageAccess(IJdbcInfo jdbcInfo) {
		super(jdbcInfo);
		loadMap();
	}

	/**
	 * Only the five constants named below get a string, so for any other constant
	 * mMapMsgStatus.get returns null and updatePulledMsgInfo would bind null as the status.
	 */
	private void loadMap() {
		ISFMsgStatus[] list = ISFMsgStatus.values();
		for (int i = 0; i < list.length; i++) {
			ISFMsgStatus e = list[i];
			if (ISFMsgStatus.PENDING == e)
				mMapMsgStatus.put(e, "PENDING"); //$NON-NLS-1$
			else if (ISFMsgStatus.COMPLETED == e)
				mMapMsgStatus.put(e, "COMPLETED"); //$NON-NLS-1$
			else if (ISFMsgStatus.INPROGRESS == e)
				mMapMsgStatus.put(e, "INPROGRESS"); //$NON-NLS-1$
			else if (ISFMsgStatus.UNINITIALIZED == e)
				mMapMsgStatus.put(e, "UNINITIALIZED"); //$NON-NLS-1$
			else if (ISFMsgStatus.EXPIRED == e)
				mMapMsgStatus.put(e, "EXPIRED"); //$NON-NLS-1$
		}
	}

	/**
	 * @return PullSFMessageAccess
	 */
	public static synchronized ISFMessageAccess getInstance() {

		// The handle comes from DbAccessFactory under DB_NAME, the key that init registers, and is
		// cast to this class; later calls return the cached object.
		if (access == null)
			access = (PullSFMessageAccess)DbAccessFactory.getDbAccessHandle(DB_NAME);

		return access;
	}

	public static synchronized ISFMessageAccess newInstance() {
		if (access == null)
			access = (PullSFMessageAccess)DbAccessFactory.getDbAccessHandle(DB_NAME);

		return access;
	}

	/**
	 * The object is built from jdbcInfo only when no shared instance exists yet; otherwise
	 * jdbcInfo is ignored and the existing instance is returned.
	 */
	public static synchronized ISFMessageAccess newInstance(IJdbcInfo jdbcInfo) {
		if (access == null)
			access = new PullSFMessageAccess(jdbcInfo);

		return access;
	}

	/**
	 * Returns the first matching message in TS order with its payload stream, and marks it
	 * COMPLETED; returns null when no row matches; SQL failures are rethrown as B2BException.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public PulledMessageEntry getMPCMessages(Criteria criteria, boolean ascSort) throws B2BException{
		
		// get DBConnectionEntry
		checkDBConnectionPool();
		// The connection is taken from the pool here and returned by freeDBConnection in the
		// finally block on every path.
		DBConnectionEntry ce = getDBConnection();
		Connection con = ce.getConnection();
		
		ArrayList<String> values;
		InputStream msgInputStream = null;
		String transID = "";
		String msgID = "";
		String opInfoID = "";
		String hiberID = "";
		
		// Locking the connection keeps other threads that hold the same connection from
		// interleaving statements with this query.
		synchronized (con) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// buildWhereClause appends the bind values in the same order as its placeholders,
				// so this list drives the parameter binding below.
				values = new ArrayList();
				String sql = getMpcMessageQuery(criteria, ascSort, values);

				// The SQL is logged only when the system property bc.repo.db.sql.log equals
				// "true", ignoring case.
				if ("true".equalsIgnoreCase(System.getProperty(//$NON-NLS-1$
				"bc.repo.db.sql.log"))) { //$NON-NLS-1$
					TracerFactory.dft().debug("PullSFMessageAccess sql:" + sql); //$NON-NLS-1$
				}

				stmt = con.prepareStatement(sql);
				int cnt = values.size();
				// JDBC parameters start at 1, so list entry i binds to placeholder i + 1.
				for (int i = 0; i < cnt; i++) {
					Object obj = values.get(i);
					JDBCUtil.setStatementValue(con, stmt, i + 1, "", "", obj); //$NON-NLS-1$ //$NON-NLS-2$
				}
				rs = stmt.executeQuery();
				
				// Only one row is consumed: with ascSort true that is the row with the oldest TS,
				// and with false the newest.
				if(rs.next()) {
					transID = rs.getString("TRANS_ID");
					msgID = rs.getString("AUX5");
					opInfoID = rs.getString("AUX1");
					hiberID = rs.getString("AUX6");
					ISFMessage im = access.getMessage(transID);
					IMessageAttachment ima = access.getAttachmentBin(im);
					msgInputStream = ima.getPayloadAsStream();
					// On SQL Server this commit ends the transaction holding the row locks from
					// the select before the status is changed.
					if (isDBMSSQL(getDBType())) {
						try {
							con.commit(); // end transaction
						} catch (SQLException e) {
							TracerFactory.dft().trace(e);
							maybeDealWithBadConn(ce, con, e);
						}
					}
					// Once the row is COMPLETED it no longer matches getCrit, which requires
					// PENDING, so the next call returns a different message.
					updateMsgStatus(im, ISFMsgStatus.COMPLETED);
					
				}else{
					// Returning here still runs the finally block, so the result set, statement
					// and connection are released.
					return null;
				}
			} catch (SQLException ex) {
				TracerFactory.dft().trace(ex);
				maybeDealWithBadConn(ce, con, ex);
				throw new B2BException("Failed to read pulled message", ex); //$NON-NLS-1$
			}finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				
				// The finally block commits again on SQL Server, ending the transaction on the
				// found, empty and error paths alike.
				if (isDBMSSQL(getDBType())) {
					try {
						con.commit(); // end transaction
					} catch (SQLException e) {
						TracerFactory.dft().trace(e);
						maybeDealWithBadConn(ce, con, e);
					}
				}
				// return db connection
				freeDBConnection(ce);
			}
		}
		// The payload stream came from the attachment and is handed to the caller after the
		// connection has been returned to the pool.
		PulledMessageEntry pulledMsgEn = new PulledMessageEntry(msgID, transID, opInfoID, hiberID, msgInputStream);
		return pulledMsgEn;
	}

	/**
	 * Example: with criteria from getCrit and ascSort true, the text is "SELECT
	 * TRANS_ID,AUX1,AUX5,AUX6 FROM BC_SFWS_MESSAGES WHERE ... ORDER BY TS ASC", with the lock hint
	 * after the table name on SQL Server.
	 */
	private String getMpcMessageQuery(Criteria criteria, boolean ascSort, List values) throws B2BException {
		StringBuffer sb = new StringBuffer("SELECT "); //$NON-NLS-1$
		sb.append("TRANS_ID"); //$NON-NLS-1$
		sb.append(","). //$NON-NLS-1$
				append("AUX1"); //$NON-NLS-1$
		sb.append(","). //$NON-NLS-1$
				append("AUX5"); //$NON-NLS-1$
		sb.append(","). //$NON-NLS-1$
		append("AUX6"); //$NON-NLS-1$
		sb.append(" FROM "). //$NON-NLS-1$
				append(T_MESSAGE);

		// Lock a record
		if (isDBMSSQL(getDBType())) {
			// The ROWLOCK and HOLDLOCK hint locks the rows that are read and keeps those locks
			// until the transaction commits.
			sb.append(" WITH (ROWLOCK, HOLDLOCK) "); //$NON-NLS-1$
		}

		// Put condition
		if (criteria != null) {
			String w = criteria.buildWhereClause(values);
			// WHERE is left out when criteria is null or builds an empty clause, and then every
			// row in the table is selected.
			if (w.trim().length() > 0) {
				sb.append(" WHERE "). //$NON-NLS-1$
						append(w);
			}
		}

		// Create order by clause
		sb.append(" ORDER BY "). //$NON-NLS-1$
				append("TS"). //$NON-NLS-1$
				append(ascSort ? " ASC" : " DESC"); //$NON-NLS-1$  //$NON-NLS-2$

		return sb.toString();
	}

	
	/**
	 * Returns the number of rows whose AUX5 equals msgID that were updated; on an SQL error it
	 * rolls back, logs, and returns 0 instead of throwing.
	 */
	public int updatePulledMsgInfo(String msgID, ISFMsgStatus status) throws B2BException {

		// get connection
		checkDBConnectionPool();
		DBConnectionEntry ce = getDBConnection();
		Connection con = ce.getConnection();

		int result = 0;
		synchronized (con) {
			PreparedStatement stmt = null;
			boolean autoCommit = true;
			try {
				// start a JDBC transaction
				autoCommit = con.getAutoCommit();
				if (autoCommit) { // if currently in auto-commit mode, turn it
					// off
					con.setAutoCommit(false);
				}
				String sql = getPullMsgUpdateSql();
				if ("true".equalsIgnoreCase(System.getProperty( //$NON-NLS-1$
						"bc.repo.db.sql.log"))) { //$NON-NLS-1$
					TracerFactory.dft().debug("SFMessageAccess sql:" + sql); //$NON-NLS-1$
				}
				stmt = con.prepareStatement(sql);
				
				stmt.setString(1, mMapMsgStatus.get(status));
				stmt.setString(2, msgID);
				TracerFactory.dft().debug("ID " + msgID + " Status set = " + mMapMsgStatus.get(status));
				
				result = stmt.executeUpdate();

				con.commit(); // end transaction
			} catch (SQLException ex) {
				try {
					con.rollback(); // rollback trans
				} catch (SQLException e) {
					TracerFactory.dft().trace(e);
				}
				TracerFactory.dft().trace(ex);
				// if a connection issue, free connection to pool
				maybeDealWithBadConn(ce, con, ex);
			} finally {
				try {
					// Auto-commit is restored only when it had been on and the connection is still
					// open, since a bad connection may already have been closed.
					if (autoCommit && !con.isClosed()) { // done transaction, so
						// if was in auto -
						// commit mode, turn
						// it back again.
						con.setAutoCommit(autoCommit);
					}
				} catch (SQLException ex) {
					TracerFactory.dft().trace(ex);
				}
				// close open objs
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException ex) {
					TracerFactory.dft().trace(ex);
				}
				freeDBConnection(ce);
			}
		}
		return result;

	}
	
	/**
	 * Returns the update SQL statement that sets the status of the message
	 * record whose message id (AUX5) is given as the second parameter.
	 */
	private String getPullMsgUpdateSql() throws B2BException {
		String sql;

		StringBuffer sb = new StringBuffer("UPDATE ").append(T_MESSAGE); //$NON-NLS-1$

		// Lock a record
		if (isDBMSSQL(getDBType())) {
			// Same lock hint as in the select, so the updated row stays locked until the commit.
			sb.append(" WITH (ROWLOCK, HOLDLOCK) "); //$NON-NLS-1$
		}
		sb.append(" SET "). //$NON-NLS-1$
				append("STATUS"). //$NON-NLS-1$
				append(" = ? "); //$NON-NLS-1$
		

		sb.append(" WHERE AUX5 = ?"); // where message id=?    
		   
		sql = sb.toString();
		return sql;
	}
	
	/**
	 * Combines conditions on AUX8 with mpc, AUX9 with userName and STATUS with PENDING, and a
	 * subquery that picks TRANS_ID from BC_SFWS_TPINFO rows whose TPNAME condition uses tpName.
	 */
	public static Criteria getCrit(String mpc, String userName, String tpName) throws B2BException{
		Criteria mpcMsgCrit = new Criteria();
		mpcMsgCrit.addCondition(1,
				new Condition("AUX8", 0, mpc));		
		mpcMsgCrit.addCondition(1,
				new Condition("AUX9", 0, userName));
		mpcMsgCrit.addCondition(1,
				new Condition("STATUS", 0, ISFMsgStatus.PENDING));
		
		Criteria msgCrit = new Criteria();
		msgCrit.addCondition(1,
				new Condition("TPNAME", 0, tpName));
		
		SubQuery msgQuery = new SubQuery(T_TPINFO, "TRANS_ID", msgCrit);
		mpcMsgCrit.addSubQuery(1, "TRANS_ID", 3, msgQuery);
		return mpcMsgCrit;
	}
	
	/**
	 * Same criteria as the three-argument form, plus a condition on AUX5 with pulledMsgId, which
	 * narrows the match to one message id.
	 */
	public static Criteria getCrit(String mpc, String userName, String tpName, String pulledMsgId) throws B2BException{
		Criteria mpcMsgCrit = new Criteria();
		mpcMsgCrit.addCondition(1,
				new Condition("AUX8", 0, mpc));		
		mpcMsgCrit.addCondition(1,
				new Condition("AUX9", 0, userName));
		mpcMsgCrit.addCondition(1,
				new Condition("STATUS", 0, ISFMsgStatus.PENDING));
		mpcMsgCrit.addCondition(1,
				new Condition("AUX5", 0, pulledMsgId));
		
		Criteria msgCrit = new Criteria();
		msgCrit.addCondition(1,
				new Condition("TPNAME", 0, tpName));
		
		SubQuery msgQuery = new SubQuery(T_TPINFO, "TRANS_ID", msgCrit);
		mpcMsgCrit.addSubQuery(1, "TRANS_ID", 3, msgQuery);
		return mpcMsgCrit;
	}

	/**
	 * Frees the entry through the pool manager as bad when either the exception or a check of the
	 * connection marks it as bad, and returns true in that case.
	 */
	protected boolean maybeDealWithBadConn(DBConnectionEntry ce, Connection con, Exception e) throws B2BException{
		if (DBConnectionPoolManager.isBadConnection(e) || DBConnectionPoolManager.isBadConnection(getDBType(), con)) {
			DBConnectionPoolManager.getInstance().freeBadConnection(ce);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when JDBCUtil.isDB matches dbType with "Microsoft SQL Server"; this decides both
	 * the lock hints and the extra commits.
	 */
	protected boolean isDBMSSQL(String dbType) {
		if(JDBCUtil.isDB(dbType, "Microsoft SQL Server")) {
			return true;
		} else {
			return false;
		}

	}
	
	private void testDecryptInputStream() {
		try {
			checkDBConnectionPool();
			DBConnectionEntry ce = getDBConnection();
			Connection con = ce.getConnection();
			IMessageAttachment att = null;
			ISFMessageAccess access = SFMessageAccess.newInstance();
			String msgID = "02J0FE-GMEEBH-0005BY-BCUKZ2-00PC";
			ISFMessage m = access.getMessage(msgID);
			IMessageAttachment ima = access.getAttachmentBin(m);
			String filename = "isCont.txt";
			InputStream is = ima.getPayloadAsStream();
			String dirName = System.getProperty("java.io.tmpdir");
			FileOutputStream fos = new FileOutputStream(new File("D:/tem" + File.separator + filename));
			byte[] b = new byte[1024];
			int r = -1;
			while ((r = is.read(b)) != -1) {
				fos.write(b, 0, r);
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
