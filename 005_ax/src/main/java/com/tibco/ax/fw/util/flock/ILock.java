package com.tibco.ax.fw.util.flock;

public interface ILock {

	public String getName();
	public String getOrigName();

	/*
		When lock is marked as reuse, the file is not deleted during releaseLock of FLock
		and the channel is kept open.
	*/
	public void setReuse(boolean reuseLockFile);
	
	public boolean isReuse();
}
