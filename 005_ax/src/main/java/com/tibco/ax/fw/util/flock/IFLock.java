/*
 * Lock manager contract: the getLock variants acquire a generated or named lock, blocking or not;
 * releaseLock and breakLock give it up; and getUsers reports how many locks are in use.
 */
package com.tibco.ax.fw.util.flock;

import com.tibco.ax.fw.util.B2BException;

public interface IFLock {

	public ILock getLock() throws B2BException;

	public ILock getLock(String name) throws B2BException;

	public ILock getLock(String name, boolean block) throws B2BException;

	public void releaseLock(ILock lock);

	public void breakLock(ILock lock);

	public int getUsers();

}
