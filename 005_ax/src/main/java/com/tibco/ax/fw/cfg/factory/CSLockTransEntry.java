/*
 * Lock transaction entry tagged with the CSLock identifier CID.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.util.DBLockTransEntry;

public class CSLockTransEntry extends DBLockTransEntry {

	public CSLockTransEntry() {
		super(CSLock.CID);
	}

}
