/*
 * Database lock on the BC_CS_LOCK table built on DBLock, with a process-wide instance held
 * statically. dft returns whatever setCSLocker last stored, or null before any call.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.DBLockTransEntry;

public class CSLock extends DBLock {
	public static final String CID = "CSLock";

	protected static final String  CSLOCK_TABLENAME  = "BC_CS_LOCK";
	public    static final String[] CSLOCK_PARAMS    = { CSLOCK_TABLENAME, null, null, null, null, null, null, null, null };

	private static DBLock sLck;

	public static void setCSLocker(DBLock l) {
		sLck = l;
	}

	public static DBLock dft() {
		return sLck;
	}

	public CSLock(IJdbcInfo jdbcInfo) throws B2BException {
		super(CID, jdbcInfo);
	}

	/**
	 * Entries carry the same CID as this lock.
	 */
	@Override protected DBLockTransEntry createEntry() {
		return new CSLockTransEntry();
	}

	@Override protected String getTableName() {
		return CSLOCK_TABLENAME;
	}

}
