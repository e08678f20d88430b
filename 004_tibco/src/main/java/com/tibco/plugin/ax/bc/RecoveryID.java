/*
 * Serializable holder for a single string ID, read back through getID.
 */
package com.tibco.plugin.ax.bc;

import java.io.Serializable;

class RecoveryID implements Serializable {
	protected String mID;

	RecoveryID(String id) {
		mID = id;
	}

	protected String getID() {
		return mID;
	}

}
