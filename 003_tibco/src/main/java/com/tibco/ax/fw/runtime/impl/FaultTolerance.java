/*
 * Runs fault-tolerance database-lock work on a separate maximum-priority thread while the caller
 * blocks on join. sAcquireLock starts an acquire thread that retries until the lock is held, marks
 * this process primary and returns the lock. sRenewLock is then given that lock and blocks while a
 * renew thread keeps extending it, returning when a renewal fails (clearing primary) or the thread
 * is stopped. The static isPrimary flag is shared by all instances, guarded by sLocker, and read
 * through isPossessDbLock.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;
import com.tibco.io.TimeoutException;

public class FaultTolerance extends Thread {
	/**
	 * Set true only after a successful acquire and false only after a failed renewal, and read and
	 * written only under sLocker.
	 */
	private static boolean isPrimary = false;

	private static final int MODE_NONE = 0;

	private static final int MODE_ACQUIRE = 1;

	private static final int MODE_RENEW = 2;

	private static Object sLocker = new Object();

	private int mMode = MODE_NONE;

	private BCTrace mTrace = null;

	private Long mExpiry = null;

	private Integer mWait = null;

	private ILock mCurrentLock, mNewLock;

	// signal thread to keep loop on
	private volatile boolean bLoop = false;

	/**
	 * Leaves mMode at MODE_NONE, so run() on such an instance does nothing.
	 */
	public FaultTolerance() {
	}

	/**
	 * Used by the static entry points; enabling the loop lets the retry and renew loops run until
	 * setEnabled(false) is called.
	 */
	FaultTolerance(int mode, Long expiryTime, Integer waitSeconds,
			ILock currentLock, BCTrace trace) {
		mMode = mode;
		mExpiry = expiryTime;
		mWait = waitSeconds;
		mCurrentLock = currentLock;
		mTrace = trace;
		bLoop = true;
	}

	public void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
			if (mMode == MODE_ACQUIRE) {
				acquireLock();
			} else if (mMode == MODE_RENEW) {
				renewLock();
			}
		} catch (Exception e) {
			// Any exception, including unboxing a null expiry or wait, ends the thread and
			// disables looping.
			bLoop = false;
			mTrace.error("Stopping DBLock Monitor Thread");
			mTrace.error(e);
		}
	}

	public static ILock sAcquireLock(Long expiryTime, Integer waitSeconds,
			BCTrace trace) {
		// Create Thread to call lock API
		FaultTolerance ft = null;
		try {
			ft = new FaultTolerance(MODE_ACQUIRE, expiryTime, waitSeconds,
					null, trace);
			// Thread execution
			ft.start();
			// The caller does not get past join until acquireLock returns, so this call blocks for
			// as long as acquisition is retried.
			ft.join();

			return ft.getNewLock();
		} catch (Exception e) {
			trace.error(e);
			// If the wait is interrupted, disabling the loop makes the acquire thread stop at its
			// next check and report itself as not the owner, and the caller gets null.
			ft.setEnabled(false);
		}

		return null;
	}

	private void acquireLock() {
		AcquireLock al = new AcquireLock();

		ILock lock = null;
		// Expiry and wait are seconds converted to milliseconds, e.g. expiry 30 and wait 10 give a
		// 30000 ms expiry and 10000 ms between attempts.
		long et = mExpiry * 1000;
		int ms = mWait.intValue() * 1000;

		try {
			lock = al.acquire(et, mTrace);
		} catch (Exception e) {
			mTrace.debug(e.getMessage());
		}

		// A failed attempt, returning null or throwing, is retried after the wait until a lock is
		// obtained or the thread is disabled.
		while (lock == null && bLoop) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}

			try {
				lock = al.acquire(et, mTrace);
			} catch (Exception e) {
				mTrace.debug(e.getMessage());
			}
		}

		// Being disabled wins even if the last try obtained a lock: the owner is notified false
		// and mNewLock stays null.
		if (!bLoop) {
			mTrace.error("********* DBLock Aquire Thread interrupted");
			/* notify the server */
			try{
				RuntimeExtension.ftOwnerNotify(false);
			}catch(Exception e){
			}
			return;
		} else {
			mTrace.info("Successfully acquired lock: " + lock);
			/* notify the server */
			try{
				RuntimeExtension.ftOwnerNotify(true);
			}catch(Exception e){
			}
			
			synchronized (sLocker) {
				isPrimary = true;
			}
		}

		mNewLock = lock;
	}

	private ILock getNewLock() {
		return mNewLock;
	}

	public static void sRenewLock(Long expiryTime, Integer waitSeconds,
			ILock currentLock, BCTrace trace) {
		// Create Thread to call lock API
		FaultTolerance ft = null;
		try {
			ft = new FaultTolerance(MODE_RENEW, expiryTime, waitSeconds,
					currentLock, trace);
			// Thread execution
			ft.start();
			ft.join();

		} catch (Exception e) {
			trace.error(e);
			ft.setEnabled(false);
		}
	}

	// keep renewing the lock until a renewal fails or the thread is stopped
	private void renewLock() {
		RenewLock rl = new RenewLock();

		// oldLock is replaced by each successful result, so every renewal is made on the most
		// recent lock.
		ILock oldLock = mCurrentLock, newLock = null;
		long et = mExpiry * 1000;
		int ms = mWait.intValue() * 1000;

		while (true) {
			try {
				if(mTrace.isDebug()){
					mTrace.debug("********* Start sleeping on renew lock time=" + System.currentTimeMillis()
						+ " interval: " + ms );
				}
				
				Thread.sleep(ms);
				
				if(mTrace.isDebug())
				mTrace.debug("********* Finished sleeping on renew lock time=" + System.currentTimeMillis() );
			} catch (InterruptedException e) {
				// An interrupted sleep is only logged; the renewal attempt still follows.
				mTrace.error(e);
			}

			newLock = null;
			try {
				newLock = rl.renew(et, oldLock, mTrace);
				if (newLock != null) {
					oldLock = newLock;
				}
			} catch (B2BException e) {
				mTrace.error(e);
			}
			
			// A null result or a B2BException ends renewal.
			if(newLock == null){
				break;
			}

			if (!bLoop) {
				break;
			}
		}
		
		// A stopped thread returns without changing isPrimary; only a failed renewal while still
		// enabled clears it.
		if (!bLoop) {
			mTrace.error("********* DBLock Renew Thread interrupted");
			return;
		}
		
		synchronized (sLocker) {
			isPrimary = false;
		}
		mTrace.error("Renew failed for lock: " + oldLock);

	}
	
	private void setEnabled(boolean looper){
		bLoop = looper;
	}
	public static boolean isPossessDbLock(){
		boolean tmp = false;
		synchronized (sLocker) {
			tmp = isPrimary;
		}
		return tmp;
	}

	class AcquireLock {
		public ILock acquire(long expiryTime, BCTrace trace)
				throws com.tibco.ax.fw.util.B2BException, TimeoutException {
			DBLock dbLock = DBLock.getDBLock();
			
			// One lock is shared by default; when BMH is decoupled, MSH and BMH components each
			// contend for their own lock name.
			String lockName = "BC_MSH-BMH_FT_LOCK";
			
			boolean isMSH = RuntimeBootstrap.sIsMSHComponent();
			boolean isBMHDecoupled = RuntimeBootstrap.sIsBMHDecoupled();
			if(isBMHDecoupled){
				if(isMSH){
					lockName = "BC_MSH_FT_LOCK";
				}else{
					lockName = "BC_BMH_FT_LOCK";
				}
			}
			
			ILock lock = dbLock.requestLock(lockName, expiryTime, false);

			if(trace.isDebug()){
				trace.debug("********* Acquired lock time=" + System.currentTimeMillis() );
			}
			
			return lock;
		}
	}

	class RenewLock {
		public ILock renew(long expiryTime, ILock currentLock, BCTrace trace)
				throws com.tibco.ax.fw.util.B2BException {
			DBLock dbLock = DBLock.getDBLock();
			if(trace.isDebug())
				trace.debug("********* Before renew lock time=" + System.currentTimeMillis() );
			
			ILock newLock = dbLock.renew(currentLock, expiryTime);
			
			if(trace.isDebug())
			trace.debug("********* After renew lock time=" + System.currentTimeMillis() );
					
			return newLock;
		}
	}
}
