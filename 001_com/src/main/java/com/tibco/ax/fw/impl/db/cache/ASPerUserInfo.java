/*
 * Holds per-user space data in name only: construction and getSpace always throw
 * UnsupportedOperationException, and both setters discard their argument.
 */
package com.tibco.ax.fw.impl.db.cache;

public class ASPerUserInfo {

	public ASPerUserInfo(String cookie, String SOSCS) {
		throw new UnsupportedOperationException();
	}

	public Object getSpace(String cookie, String SOSCS) {
		throw new UnsupportedOperationException();
	}

	public void setSpace(Object space) {
	}

	public void setMember(Object me) {
	}

}
