/*
 * Holds two raw HashMaps, one named used and one deleted.
 */
package com.tibco.plugin.ax.bc;

import java.util.HashMap;

class UsedAndDeleted {
	HashMap mUsed,mDeleted;
	
	UsedAndDeleted(HashMap used, HashMap deleted) {
		mUsed = used;
		mDeleted = deleted;
	}
}
