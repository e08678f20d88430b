/*
 * Serializable lock that exposes a string ID and a validity check.
 */
package com.tibco.ax.fw.util;

import java.io.Serializable;

public interface ILock extends Serializable {
	public String getLockID();

	public boolean isLockValid();
}
