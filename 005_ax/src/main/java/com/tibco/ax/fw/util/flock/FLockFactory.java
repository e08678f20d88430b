/*
 * Keeps one FLock per application id, created on the first request with the current lock directory
 * and returned on every later call. lck serializes lookup and creation, so two threads cannot
 * create two managers for one id.
 */
package com.tibco.ax.fw.util.flock;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.util.HashMap;

public class FLockFactory {

	private static HashMap<String, FLock> ids = new HashMap<String, FLock>();
	private static Object lck = new Object();
	/**
	 * Default lock directory, used until setLockDir changes it.
	 */
	private static File refdir = new File("C:\\Sources\\flock");
	
	public FLockFactory() { super(); }
	
	public static IFLock getInstance(String appId) throws B2BException {
		return getInstance(appId, TracerFactory.getTracer());
	}
	
	public static IFLock getInstance(String appId, BCTrace trace) throws B2BException {
		synchronized(lck) {
			
			FLock lock = null;
			if ((lock = ids.get(appId)) != null) return lock;
			
			ids.put(appId, lock = new FLock(appId, refdir, trace));
			return lock;
		}
	}
	
	public static void setLockDir(File f) {
		// Affects only managers created after this call; existing ones keep the directory they
		// were built with.
		refdir = f;
	}
}
