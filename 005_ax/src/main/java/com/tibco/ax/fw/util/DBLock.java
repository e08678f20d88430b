package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.BCDBTransaction;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DuplicateException;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.util.flock.FLock;
import com.tibco.ax.fw.util.flock.FLockFactory;
import com.tibco.io.TimeoutException;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;

/**
 * <p>
 * <b>DBLock</b> manages the application level synchronization, by
 * respecting a <b>global</b> lock scope.
 * </p>
 * 
 * <p>
 * Acquiring a lock requires the caller to know some locking information such
 * as <b>Lock identifier</b>, <b>Lock owner</b>, <b>Lock expiry limit</b>
 * and whether the caller mode of operation requires the locking request to
 * be <b>blocking</b> or <b>non-blocking</b>. If the resource is locked by
 * someone else, before granting you lock DBLock will hold onto (block) your
 * request until the lock is available.
 * </p>
 */

public class DBLock extends DbAccess {

	/**
	 * <code>BC_ENGINE_NAME_PROPERTY</code> the constant bc engine name property
	 */
	public static final String BC_ENGINE_NAME_PROPERTY = "bc.enginename";

	/**
	 * <code>RV_SUBJECT_PREFIX</code> the default rv subject keyword
	 */
	public static final String RV_SUBJECT_PREFIX = "AX.BC";

	/**
	 * <code>RV_SUBJECT_SUFFIX</code> the default rv subject keyword
	 */
	public static final String RV_SUBJECT_SUFFIX = "DBLOCK";

	/**
	 * Name of lock database
	 */
	public static final String LOCK_DBNAME = "DBLock";

	private static DBLock mDBLock;


	public static boolean isInited() {
		return mDBLock != null;
	}

	public static void setRuntimeLocker(DBLock l) {
		mDBLock = l;
	}

	/**
	 * Set only through setRuntimeLocker; constructing a DBLock does not register it.
	 */
	public static DBLock getDBLock() throws B2BException {
		if (mDBLock == null) {
			throw new B2BException(" DBLock not initialized.");
		}
		return mDBLock;
	}

	/**
	 * Construct a new DBLock object using the supplied data source and user credentials
	 * 
	 * @param jdbcInfo the db connection information
	 * @throws B2BException if transaction could not be started
	 */
	public DBLock(IJdbcInfo jdbcInfo) throws B2BException {
		this( LOCK_DBNAME, jdbcInfo);
	}

	/**
	 * Construct a new DBLock object using the supplied data source and user credentials
	 * 
	 * @param id the DBLock identifier
	 * @param jdbcInfo the db connection information
	 * @throws B2BException if transaction could not be started
	 */
	protected DBLock(String id, IJdbcInfo jdbcInfo) throws B2BException {
		super( id, jdbcInfo );
		mLockInfoCache = new Hashtable();

		try {
			dbTransaction = startTransaction();
		} catch (B2BException be) {
			throw new B2BException("Error initializing DBLock.", be);
		}

		mMonitorThread = new DBLockMonitor(this);
		mMonitorThread.start();
		mMonitorThread.setName("DBLockMonitor");
		
		TracerFactory.dft().debug("BC Locking: Using DBLock...");
	}
	
	private boolean useFLock = false;
	private FLock flock;
	/**
	 * File-lock mode creates no cache, monitor thread or database transaction. The methods that
	 * check useFLock return or delegate before touching them.
	 */
	public DBLock() throws B2BException {
		useFLock = true;
		flock = (FLock) FLockFactory.getInstance("DFT");
		TracerFactory.dft().debug("BC Locking: Using FileLock...");
	}

	/**
	 * Set the engine name recorded as the lock owner
	 * 
	 * @param n name of the engine
	 */
	public void setEngineName(String n) {
		mBCEngineName = MiscUtil.nullToBlank(n);
	}

	public void removeAll(Criteria c) throws B2BException {
		// In file-lock mode there is no lock table to clear.
		if (useFLock) {
			return;
		}
		
		remove(c);
	}

	protected Hashtable getLockInfoCache() {
		return mLockInfoCache;
	}

	/**
	 * Request the database for providing a lock instance to the caller on the
	 * condition that, as long as the caller possesses this lock, exclusive
	 * access to the shared resource associated with the lock is guaranteed. The
	 * way lock is acquired depends on whether the mode of operation provided
	 * here is blocking or non-blocking. In a blocking mode, the locking request
	 * will wait until the lock is granted. Non blocking mode, on the other
	 * hand, requires the caller to be ready to respond for a lock failure and
	 * handle it gracefully.
	 * 
	 * <b>NOTE:</b>We do not provide any prioritization for lock acquisition,
	 * i.e "first come first serve" scheme is not available. This request is
	 * non blocking and waits at most the default timeout for the lock.
	 * 
	 * @param holderID id of the requesting thread
	 * @param lockID id of the shared resource
	 * @param expiryTime expiry time in milliseconds (ms)
	 * @return an instance of ILock
	 * @throws TimeoutException if acquiring lock times out
	 * @throws B2BException if the calling thread has already acquired the lock,
	 *             re-requesting the same lock id on the same holder name is not
	 *             allowed.
	 */
	public ILock requestLock(String holderID, String lockID, long expiryTime)
			throws B2BException, TimeoutException {
		return grabLock( holderID, lockID, expiryTime, false, DEFAULT_TIMEOUT );
	}

	/**
	 * Acquire an identified lock from the database for the current holder,
	 * using blocking or non blocking mode with a default timeout value of 2
	 * minute. Refer to {@link #requestLock(String, String, long)} for
	 * details on lock acquisition, expiry, holder identification etc.
	 * 
	 * @param lockID id of the locking resource
	 * @param expiryTime lock expiry value, in milliseconds (ms)
	 * @param block blocking or non blocking mode
	 * @return lock instance on success, <code>null</code> on failure
	 * @throws B2BException
	 * @throws TimeoutException
	 */
	public ILock requestLock(String lockID, long expiryTime, boolean block)
			throws B2BException, TimeoutException {
		return requestLock( lockID, expiryTime, block, DEFAULT_TIMEOUT );
	}
	
	private ILock getFlock(String lockID, boolean block) throws B2BException {
		com.tibco.ax.fw.util.flock.ILock lock = flock.getLock(lockID, block);
		ILock dblock = lock != null ? 
				new LockImpl((com.tibco.ax.fw.util.flock.LockImpl)lock) : null;
		return dblock;
	}

	/**
	 * Acquire an identified lock from the database for the current holder,
	 * using blocking or non blocking mode. Refer to
	 * {@link #requestLock(String, String, long)} for details on lock
	 * acquisition, expiry, holder identification etc.
	 * 
	 * @param lockID id of the locking resource
	 * @param expiryTime lock expiry value, in milliseconds (ms)
	 * @param block blocking or non blocking mode
	 * @param timeOut time out value (millisecond) to wait for the lock
	 * @return lock instance on success, <code>null</code> on failure
	 * @throws B2BException
	 * @throws TimeoutException
	 */
	public ILock requestLock(String lockID, long expiryTime, boolean block,
			long timeOut) throws B2BException, TimeoutException {
		// The holder ID defaults to the thread name, so release must come from a thread with the
		// same name.
		return grabLock( 
				Thread.currentThread().getName(),
				lockID,
				expiryTime, block, timeOut );
	}

	private ILock grabLock(String holderID, String lockID, long expiryTime,
			boolean block, long timeOut) throws B2BException, TimeoutException {

		// File-lock mode keeps the blocking mode (a refused non-blocking request gives null) and
		// ignores holder, expiry and timeout.
		if( useFLock ) {
			return getFlock(lockID, block);
		}
		
		LockInfo lockInfo = retrieveLockInfo(lockID, true);

		synchronized (lockInfo) {

			// Another thread of this instance holds or awaits the lock, so this request goes
			// through the queue instead of inserting a row.
			if (lockInfo.mVMHoldingLock || lockInfo.isThreadWaiting()) {
				if (lockInfo.mVMHoldingLock && lockInfo.isHolder(holderID) && !lockInfo.isLockExpired()) {
					throw new B2BException("Lock already held by this holder. Lock ID:" + lockID);
				}
				lockInUsed( lockInfo, block, holderID, expiryTime );
			} else {
				// A null result means the request was queued; the thread falls through to the
				// timed wait below.
				ILock ret = acquireDBLock(lockInfo, block, holderID, expiryTime);
				if (ret != null) {
					return ret;
				}
			}
		}

		ILock lockImpl;

		// wait for the lock
		try {
			DEBUG("LockID: " + lockID
					+ "  Thread waiting for the lock. Timeout value: "
					+ timeOut);
			// Waiters are woken only by interrupt() from onLockRelease. A sleep that runs the full
			// timeout means no grant was made. The interruption is the expected wake-up, so it is
			// swallowed and the outcome is decided by the holder check below.
			Thread.sleep(timeOut);
		} catch (InterruptedException ie) {
		}

		// check again to make sure the lock is allocated to this thread.
		if( (lockInfo = retrieveLockInfo(lockID, false)) == null ) {
			DEBUG("LockID: " + lockID + "  Lock removed from Cache!." );
			throw new TimeoutException( "lockid:" + lockID );
		}

		synchronized (lockInfo) {
			// Holders are matched by holderID only. With the thread-name default, two threads of
			// the same name count as the same holder.
			if (!lockInfo.mVMHoldingLock || !lockInfo.isHolder(holderID)) {
				DEBUG("LockID: " + lockID
						+ "  Thread not interupted. TIME OUT / non blocking wait failed.");
				lockInfo.removeWaitingThread(holderID);
				throw new TimeoutException( "lockid:" + lockID );
			}

			DEBUG("LockID: " + lockID
					+ "  Lock allocated to this thread. Lock expiry : "
					+ (new Date().getTime() + expiryTime));
			lockInfo.removeWaitingThread(holderID);

			// return the lock imeplementation
			long timeInMS = new Date().getTime();
			long expTimeInMS = timeInMS + expiryTime;
			Date expDate = new Date( expTimeInMS );
			// The returned expiry is measured on the local clock from the moment of the grant, not
			// taken from the database row.
			lockImpl = new LockImpl(lockID, expDate);
		}

		return lockImpl;
	}

	// this method assume the LockInst is synchronized already.
	private void lockInUsed(LockInfo lockInfo, boolean block, String holderID,
			long expiryTime) throws B2BException {
		// An expired hold has already been deleted from the database by lockExpired at this point.
		// A hold that is not expired makes blocking requests queue and non-blocking ones fail at
		// once.
		int lockExpiredState = lockExpired(lockInfo);
		String lockID = lockInfo.mLockID;

		if (lockExpiredState == LOCK_STATE_DB_ERROR) {
			throw new B2BException(
					"Cannot acquire lock. Error accessing database. Lock ID:"
							+ lockID);
		} else if (lockExpiredState == LOCK_STATE_EXPIRED) {
			if (block) {
				lockInfo.addWaitingThread(holderID, Thread.currentThread(),
						expiryTime);
				// After an expired hold is removed, the notification lets a queued waiter insert
				// the row. Without it the waiter would sleep the full timeout.
				sendNotification(lockInfo);
			} else {
				// A non-blocking request still waits up to the timeout, but only as the single
				// non-blocking waiter and only when no blocking thread is queued.
				if (lockInfo.addNonBlockingThread(holderID, Thread
						.currentThread(), expiryTime) == false) {
					sendNotification(lockInfo);
					throw new B2BException(
							"Cannot acquire lock for this non blocking request. Lock ID:"
									+ lockID);
				}
			}
		} else if (lockExpiredState == LOCK_STATE_NOT_IN_DB) {
			if (block) {
				lockInfo.addWaitingThread(holderID, Thread.currentThread(),
						expiryTime);
			} else {
				if (lockInfo.addNonBlockingThread(holderID, Thread
						.currentThread(), expiryTime) == false) {
					throw new B2BException(
							"Cannot acquire lock for this non blocking request. Lock ID:"
									+ lockID);
				}
			}
		} else {
			if (block) {
				lockInfo.addWaitingThread(holderID, Thread.currentThread(),
						expiryTime);
			} else {
				throw new B2BException(
						"Cannot acquire lock for this non blocking request. Lock ID:"
								+ lockID);
			}
		}
	}

	// this method assume the LockInst is synchronized already.
	private ILock acquireDBLock(LockInfo lockInfo, boolean block,
			String holderID, long expiryTime) throws B2BException {
		// Inserting the row is the acquisition itself. LOCK_STATE_FAILED means the row already
		// exists.
		int lockState = lockInDB(lockInfo, new Long(expiryTime));

		String lockID = lockInfo.mLockID;

		if (lockState == LOCK_STATE_DB_ERROR) {
			throw new B2BException(
					"Lock not acquired.  Error accessing the database. Lock ID:"
							+ lockID);
		} else if (lockState == LOCK_STATE_ACQUIRED) {
			DEBUG("LockID: " + lockID + "   Lock allocated to this thread. current time: "
					+ new Date() + "  expiry time: " + expiryTime);
			lockInfo.addLockHolderInfo(holderID);
			// return the lock imeplementation
			long timeInMS = new Date().getTime();
			long expTimeInMS = timeInMS + expiryTime;
			Date expDate = new Date( expTimeInMS );
			LockImpl lockImpl = new LockImpl(lockID, expDate);
			// there should be a thread now assigned to execute the monitor job.

			LockImpl impl = lockImpl;
			// Wakes the monitor so it rescans and picks up this new expiry.
			notifyMonitor();

			return impl;
		} else {
			// check if the iLock is expired or not.
			int lockExpiredState = lockExpired(lockInfo);
			if (lockExpiredState == LOCK_STATE_DB_ERROR) {
				throw new B2BException(
						"Cannot acquire lock. Error accessing database. Lock ID:"
								+ lockID);
			} else if (lockExpiredState == LOCK_STATE_EXPIRED) {
				try {
					if (block) {
						lockInfo.addWaitingThread(holderID, Thread
								.currentThread(), expiryTime);
					} else {
						if (lockInfo.addNonBlockingThread(holderID, Thread
								.currentThread(), expiryTime) == false) {
							throw new B2BException(
									"Lock could not be acquired for this non blocking request. Lock ID:"
											+ lockID);
						}
					}
				} finally {
					// Sent even when the non-blocking request is rejected, because the expired row
					// is already deleted and other waiters may take the lock.
					sendNotification(lockInfo);
				}
			} else {
				if (block) {
					lockInfo.addWaitingThread(holderID, Thread
							.currentThread(), expiryTime);
				} else {
					throw new B2BException(
							"Lock could not be acquired for this non blocking request. Lock ID:"
									+ lockID);
				}
			}
		}
		return null;
	}

	private int lockExpired(LockInfo lockInfo) throws B2BException {
		// check if the lock held by the VM is expired.
		Date currentTime = new Date();
		// Only a hold by this instance with a future local expiry is trusted without a database
		// round trip.
		if (lockInfo.mVMHoldingLock) {
			Date expDate = lockInfo.mLockHolderExpiry;
			if (currentTime.before(expDate)) {
				DEBUG("LockID: " + lockInfo.mLockID
						+ "  Lock in DBLock instance. Lock NOT expired. current time: "
						+ currentTime.getTime());
				return LOCK_STATE_NOT_EXPIRED;
			}
		}

		// The lock could be released in other DBLock instance. Check with DB.
		int returnCode = LOCK_STATE_DB_ERROR;
		// The check runs at most MAX_RETRY_COUNT + 1 = 3 times on deadlock or bad connection. If
		// every attempt fails, the result is reported as a database error.
		int retryCounter = 0;
		boolean bRetry = false;
		do {
			bRetry = false;
			returnCode = releaseLockInDBIfExpired(lockInfo);

			if (returnCode == LOCK_STATE_DB_DEADLOCK) {
				bRetry = true;
				retryCounter++;
				returnCode = LOCK_STATE_DB_ERROR;
			}
		} while (bRetry && retryCounter <= MAX_RETRY_COUNT);

		return returnCode;
	}

	/**
	 * Release the identified lock.
	 * 
	 * @param locker instance of ILock
	 * @throws B2BException
	 */
	public void releaseLock(ILock locker) throws B2BException {
		
		if( useFLock ) {
			flock.releaseLock(((LockImpl)locker).getFlock());
			return;
		}
		
		// invalidateLock runs in finally, so the handle reports invalid after a release even when
		// the database step throws.
		LockImpl impl = (LockImpl)locker;
		String id = impl == null ? null : impl.getLockID();
		
		try {
			releaseLock( id );
		} finally {
			if( impl != null ) {
				impl.invalidateLock();
			}
		}
	}
	
	public void releaseLock(String lockID) throws B2BException {
		releaseLock(Thread.currentThread().getName(), lockID);
	}
	
	public void releaseLock(String holderID, String lockID) throws B2BException {

		if( useFLock ) {
			throw new B2BException("Release by lock ID is not available in file-lock mode. Lock ID:" + lockID);
		}

		LockInfo lockInfo = retrieveLockInfo(lockID, false);
		if( lockInfo == null ) {
			return;
		}

		DEBUG("Release lock: " + lockID + " seqNo: " + lockInfo.mLockHolderSeqNo + " holder: " + holderID );

		synchronized (lockInfo) {
			releaseLock(lockInfo, holderID);
		}

	}

	// this method always assumes that the LockInst is synchronized.
	private void releaseLock(LockInfo lockInfo, String holderID)
			throws B2BException {

		// Only the recorded holder may release; calls from anyone else are skipped silently.
		if (!lockInfo.mVMHoldingLock || !lockInfo.isHolder(holderID)) {
			DEBUG("LockID: "
					+ lockInfo.mLockID
					+ "  Lock already released or this thread does not hold the current lock. Op skipped.");
			// in this case this thread does not hold this lock. So just skip.
			return;
		}

		// If nobody else is waiting for this lock, the cache entry can be
		// removed. If somebody else is waiting, it cannot be removed from the
		// cache: during release of the lock, one waiting thread will be
		// notified and that will use the existing lockInfo during lock
		// acquisition.
		if (!lockInfo.isThreadWaiting()) {
			// Removed before the database work; a later request for this ID creates a fresh entry.
			removeLockInfo(lockInfo.mLockID);
		}

		String sqlString = generateSelectStmt();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String lockID = lockInfo.mLockID;
		int retryCounter = 0;
		boolean bRetry = false;

		// Serializes use of the single shared dbTransaction with the other database paths, which
		// also synchronize on this DBLock.
		synchronized (this) {
			do {
				bRetry = false;
				try {
					if ((dbTransaction == null) || !dbTransaction.isValid()) {
						dbTransaction = startTransaction();
					}

					DEBUG("LockID: " + lockID + "  lock db record before release. sql:" + sqlString);
					pstmt = createStatement(dbTransaction, sqlString);
					pstmt.setString(SEL_COL_LOCKID, lockID);
					// The select takes a row lock (SQL Server hints, FOR UPDATE elsewhere) that is
					// held until the commit in finally. The sequence check and the delete
					// therefore see the same row.
					rs = pstmt.executeQuery();
					int seqNo = 0;
					DEBUG("LockID: " + lockID + "  Acquired db row lock.");

					if (rs.next()) {
						Object seqNoObject = rs.getObject(SEL_COL_SEQNO);
						try {
							seqNo = ((Integer) JDBCUtil.normalizeNumber(seqNoObject))
									.intValue();
						} catch (Exception e) {
							seqNo = 0;
						}
					} else {
						// No row means the lock was already released or broken. Returning here
						// skips the local holder reset and the notification below; the finally
						// still commits.
						return;
					}
					JDBCUtil.releasePreparedStatement(pstmt);

					// Delete only our own row. A different sequence number means another instance
					// took the lock after ours expired.
					if (seqNo == lockInfo.mLockHolderSeqNo) {
						// release the lock
						String deleteSQL = generateDeleteStmt();
						pstmt = createStatement(dbTransaction, deleteSQL);
						pstmt.setString(DEL_COL_LOCKID, lockID);
						DEBUG("LockID: " + lockID + "   Remove row: sql:"
								+ deleteSQL);
						pstmt.execute();
						DEBUG("LockID: " + lockID + "  Remove complete.");
					} else {
						DEBUG("LockID: "
								+ lockID
								+ "   Another DBLock instance has acquired the lock. Skip DB delete.");
					}
				} catch (SQLException sqle) {
					if (isDeadlockBreak(sqle)) {
						retryCounter++;
						DEBUG("LockID: "
										+ lockID
										+ "   DEADLOCK BREAK in releasing lock. Retry the transaction. (retry count: "
										+ retryCounter + ")");
						bRetry = true;
						continue;
					} else if (DBConnectionPoolManager.isBadConnection(sqle)
							|| DBConnectionPoolManager.isBadConnection(
									mDBType,
									dbTransaction.getConnection())) {
						// we have BAD Sql Connection
						if (dbTransaction.isValid()) {
							freeBadDBConnection(dbTransaction
									.getConnectionEntry());
							dbTransaction.invalidate();
						}
						bRetry = true;
						retryCounter++;
						DEBUG("LockID: " + lockID
										+ "   BAD DB connection. "
										+ sqle.getMessage()
										+ ". Retry the transaction. (retry count: "
										+ retryCounter + ")");
						continue;
					}

					throw new B2BException("Error release lock '" + lockID + "'", sqle);

				} catch (B2BException b2be) {
					if (b2be.getSubException() instanceof SQLException) {
						SQLException sqle = (SQLException) b2be
								.getSubException();
						if (DBConnectionPoolManager.isBadConnection(sqle)
								|| DBConnectionPoolManager.isBadConnection(
										mDBType,
										dbTransaction.getConnection())) {
							// we have BAD Sql Connection
							if (dbTransaction.isValid()) {
								freeBadDBConnection(dbTransaction
										.getConnectionEntry());
								dbTransaction.invalidate();
							}
							bRetry = true;
							retryCounter++;
							DEBUG("LockID: " + lockID
											+ "   BAD DB connection. "
											+ sqle.getMessage()
											+ ". Retry the transaction. (retry count: "
											+ retryCounter + ")");
							continue;
						}
					}
					throw b2be;
				} finally {
					try {
						if (dbTransaction.isValid()) {
							dbTransaction.getConnection().commit();
						}
						if (pstmt != null) {
							JDBCUtil.releasePreparedStatement(pstmt);
						}
					} catch (SQLException se) {
					}
				}
			} while (bRetry && retryCounter <= MAX_RETRY_COUNT);
		}

		if (bRetry) {
			throw new B2BException("Error release lock '" + lockID + "'. Retries exhausted.");
		}

		// The sequence number goes out with the notification, and receivers holding a different
		// one ignore it. Holder info is cleared first so this instance no longer counts itself as
		// holder.
		lockInfo.mExpiredLockSeqNo = lockInfo.mLockHolderSeqNo;
		lockInfo.removeLockHolderInfo();
		DEBUG(" Lock released. Lock id: " + lockInfo.mLockID + "  seq no: "
				+ lockInfo.mExpiredLockSeqNo);

		// notify rest of the domain
		sendNotification(lockInfo);
	}

	/**
	 * Renew the identified lock, using the new expiry time.
	 * 
	 * @param iLock instance of ILock
	 * @param expiryTime lock expiry value, in milliseconds (ms)
	 * @return this lock
	 * @throws B2BException
	 */
	public ILock renew(ILock iLock, long expiryTime)
					throws B2BException {
		
		if( useFLock ) {
			return iLock;
		}
		
		LockInfo lockInfo = null;
		if (iLock != null) {
			String lockID = iLock.getLockID();
			DEBUG(" Renew lock. Lockid:" + lockID);
			lockInfo = retrieveLockInfo(lockID, false);
		}

		if (lockInfo == null) {
			throw new B2BException("LockID: " + iLock.getLockID()
					+ "   Lock does not exist in this owner");
		}
		ILock lock;

		synchronized (lockInfo) {
			lock = renew(iLock, lockInfo, expiryTime);
		}
		return lock;
	}

	private ILock renew(ILock iLock, LockInfo lockInfo, long expiryTime) throws B2BException {

		boolean bRetry = false;
		int retryCounter = 0;

		synchronized (this) {
			do {
				bRetry = false;

				PreparedStatement pstmt = null;
				ResultSet rs = null;
				String lockID = lockInfo.mLockID;
				try {
					if (!dbTransaction.isValid()) {
						dbTransaction = startTransaction();
					}
					pstmt = JDBCUtil.fetchPreparedStatement(dbTransaction
							.getConnection(), generateSelectStmt());
					pstmt.setString(SEL_COL_LOCKID, lockID);
					rs = pstmt.executeQuery();
					int seqNo = 0;
					if (rs.next()) {
						Object seqNoObject = rs.getObject(SEL_COL_SEQNO);
						seqNo = ((Integer) JDBCUtil
								.normalizeNumber(seqNoObject)).intValue();
					} else {
						throw new B2BException(
								" Error renewing the lock. Lock not found in database. LockID: " + lockID);
					}
					// A different sequence number means our row expired and was re-inserted by
					// someone else, so the local hold is dropped.
					if (seqNo != lockInfo.mLockHolderSeqNo) {
						lockInfo.removeLockHolderInfo(); // this lock is held by
														 // somebody else.
						throw new B2BException(
								" Error renewing the lock. Lock no longer held by this owner. Lock ID: " + lockID);
					}
					JDBCUtil.releasePreparedStatement(pstmt);

					pstmt = null;
					pstmt = JDBCUtil.fetchPreparedStatement(dbTransaction
							.getConnection(), generateUpdateStmt());
					// EXPIRYTIME gets the new duration and LOCKTIME the database's current time,
					// so the hold is extended by expiryTime ms from now.
					pstmt.setLong(UPD_COL_EXP_TIME, expiryTime);
					pstmt.setString(UPD_COL_LOCKID, lockID);
					pstmt.execute();
					// update LockInfo
					lockInfo.addLockHolderInfo(lockInfo.mLockHolderName);
					// update the Lock
					LockImpl lockImpl = (LockImpl) iLock;
					long timeInMS = new Date().getTime();
					long expTimeInMS = timeInMS + expiryTime;
					Date expDate = new Date( expTimeInMS );
					lockImpl.mExpiryTime = expDate;

				} catch (BadDBConnectionException bdbe) {
					if (dbTransaction.isValid()) {
						freeBadDBConnection(dbTransaction.getConnectionEntry());
						dbTransaction.invalidate();
					}
					// Up to MAX_RETRY_COUNT retries after the first attempt. Once they are used
					// up, the local hold is dropped before rethrowing.
					if (retryCounter < MAX_RETRY_COUNT) {
						bRetry = true;
						retryCounter++;
						DEBUG("LockID: " + lockID
										+ "   BAD DB connection. "
										+ bdbe.getMessage()
										+ ". Retry the transaction. (retry count: "
										+ retryCounter + ")");
						continue;
					} else {
						lockInfo.mVMHoldingLock = false;
						lockInfo.removeLockHolderInfo();
						throw bdbe;
					}
				} catch (Exception e) {

					if (e instanceof SQLException) {
						SQLException sqle = (SQLException) e;
						if (isDeadlockBreak(sqle)
								&& retryCounter < MAX_RETRY_COUNT) {
							retryCounter++;
							DEBUG("LockID: "
											+ lockID
											+ "  DEADLOCK BREAK in renewing lock. Retry the transaction. (retry count: "
											+ retryCounter + ")");
							bRetry = true;
							continue;
						} else {
							if (DBConnectionPoolManager.isBadConnection(sqle)
									|| DBConnectionPoolManager.isBadConnection(
											mDBType,
											dbTransaction.getConnection())) { 
								// we have BAD Sql Connection
								if (dbTransaction.isValid()) {
									freeBadDBConnection(dbTransaction
											.getConnectionEntry());
									dbTransaction.invalidate();
								}
								if (retryCounter < MAX_RETRY_COUNT) {
									bRetry = true;
									retryCounter++;
									DEBUG("LockID: "
													+ lockID
													+ "   BAD DB connection. "
													+ sqle.getMessage()
													+ ". Retry the transaction. (retry count: "
													+ retryCounter + ")");
									continue;
								}
							}
						}
					}
					// Any other failure also drops the local hold, so this instance no longer
					// treats itself as holder.
					lockInfo.mVMHoldingLock = false;
					lockInfo.removeLockHolderInfo();

					if (e instanceof B2BException)
						throw (B2BException) e;
					throw new B2BException(
							" Error renewing the lock",
							e);
				} finally {
					try {
						if (dbTransaction.isValid()) {
							dbTransaction.getConnection().commit();
						}
						if (pstmt != null) {
							JDBCUtil.releasePreparedStatement(pstmt);
						}
					} catch (Exception se) {
					}
				}
			} while (bRetry && retryCounter <= MAX_RETRY_COUNT);
		}
		DEBUG(" Renew lock complete. Lockid:" + iLock.getLockID());
		return iLock;
	}

	/***************************************************************************
	 * lock logic
	 **************************************************************************/

	// retunr code for lockInDB
	private static final int LOCK_STATE_ACQUIRED = 0;

	private static final int LOCK_STATE_FAILED = 1;

	private static final int LOCK_STATE_EXPIRED = 2;

	private static final int LOCK_STATE_NOT_EXPIRED = 3;

	private static final int LOCK_STATE_DB_ERROR = 4;

	private static final int LOCK_STATE_NOT_IN_DB = 5;

	private static final int LOCK_STATE_DB_DEADLOCK = 6;

	protected BCDBTransaction dbTransaction = null;

	class LockImpl implements ILock {
		private String mLockID;

		private Date mExpiryTime;
		private com.tibco.ax.fw.util.flock.LockImpl mLockImpl;

		protected LockImpl(String lockID, Date expiryTime) {
			mLockID = lockID;
			mExpiryTime = expiryTime;
		}
		
		protected LockImpl(com.tibco.ax.fw.util.flock.LockImpl lockimpl) {
			mLockImpl = lockimpl;
		}
		
		protected com.tibco.ax.fw.util.flock.LockImpl getFlock() {
			return mLockImpl;
		}
		
		protected void invalidateLock() {
			mExpiryTime = null;
		}

		public String getLockID() {
			return mLockID;
		}

		public boolean isLockValid() {
			// A released handle is always invalid.
			if( mExpiryTime == null ) {
				return false;
			}
			
			Date currentTime = new Date();
			if (currentTime.before(mExpiryTime)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/*
	 * VM level cache for handling a lock.
	 */
	class LockInfo {

		String mLockID; // lockId

		Vector waitingThreads; // threads waiting on blocking wait

		LockHolderInfo nonBlockingThread; // thread waiting on non blocking wait

		boolean mVMHoldingLock; // is this lock instance holding the lock

		String mLockHolderName;  // holder name

		Date mLockHolderExpiry; // expiry time of the lock for current owner

		int mLockHolderSeqNo; // seq no of the lock in db

		int mExpiredLockSeqNo = 0;

		public LockInfo(String mLockID) {
			super();
			this.mLockID = mLockID;
			this.waitingThreads = new Vector();
			this.mVMHoldingLock = false;
			this.nonBlockingThread = null;
			this.mLockHolderName = null;
			this.mLockHolderExpiry = null;
			this.mLockHolderSeqNo = 0;
			this.mExpiredLockSeqNo = 0;
		}
		
		public boolean isHolder( String holder ) {
			return ObjectUtils.equals( mLockHolderName, holder );
		}

		void addLockHolderInfo(String lockHolderName) {
			mVMHoldingLock = true;
			mLockHolderName = lockHolderName;
		}

		void removeLockHolderInfo() {
			mLockHolderName = null;
			mLockHolderExpiry = null;
			mVMHoldingLock = false;
		}

		void addWaitingThread(String holderID, Thread thread, long expiryTime) {
			LockHolderInfo lockInfoItem = new LockHolderInfo(holderID, thread,
					expiryTime);
			waitingThreads.add(lockInfoItem);
		}

		boolean addNonBlockingThread(String holderID, Thread thread,
				long expiryTime) {
			if (nonBlockingThread != null) {
				// we already have a non blocking thread for this iLock. For
				// this
				// non blocking can't proceed.
				return false;
			}

			if ((waitingThreads != null) && (waitingThreads.size() > 0)) {
				// somebody wants to have a block till the iLock is freed. So
				// for
				// this non blocking request, can't wait.
				return false;
			}

			LockHolderInfo lockInfoItem = new LockHolderInfo(holderID, thread,
					expiryTime);
			nonBlockingThread = lockInfoItem;
			return true;
		}

		boolean addNonBlockingForExpiredThread(String holderID, Thread thread,
				long expiryTime) {
			if (nonBlockingThread != null) {
				return false;
			}
			LockHolderInfo lockInfoItem = new LockHolderInfo(holderID, thread,
					expiryTime);
			nonBlockingThread = lockInfoItem;
			return true;
		}

		// this method needs to be synch. on LockInfo instance.
		boolean isThreadWaiting() {
			if ((nonBlockingThread != null) || waitingThreads.size() > 0) {
				return true;
			}
			return false;
		}

		// this method needs to be synch. on LockInfo instance.
		LockHolderInfo getWaitingThread() {
			// get the top thread.
			LockHolderInfo waitingThread = (LockHolderInfo) waitingThreads
					.firstElement();
			return waitingThread;
		}

		// this method needs to be synch. on LockInfo instance.
		void removeWaitingThread(String requestingThreadName) {

			// The non-blocking slot is checked first, and only the first queued entry with this ID
			// is removed.
			if ((nonBlockingThread != null)
					&& nonBlockingThread.holderID
							.equals(requestingThreadName)) {
				nonBlockingThread = null;
				return;
			}

			int counter = waitingThreads.size();

			for (int index = 0; (index < counter); ++index) {
				LockHolderInfo waitingThread = (LockHolderInfo) waitingThreads
						.elementAt(index);
				if (waitingThread.holderID.equals(requestingThreadName)) {
					waitingThreads.remove(waitingThread);
					return;
				}
			}
		}

		// need to be synch on lockInfo
		boolean isLockExpired() {
			// A lock not held by this instance counts as not expired.
			if (mVMHoldingLock == false) {
				return false;
			}

			Date currentTime = new Date();

			if (currentTime.before(mLockHolderExpiry)) {
				return false;
			} else {
				return true;
			}
		}

	}

	// waitingThreads contains the threads in order of waiting.
	// But a non blocking thread directly can go and wait for the lockInfo.
	// This is possible as it does not care for any other requests.
	class LockHolderInfo {
		Thread mThread;

		long expiryTime;

		String holderID;

		LockHolderInfo(String id, Thread thread, long expiry) {
			holderID = id;
			mThread = thread;
			expiryTime = expiry;
		}
	}

	protected static final String DBLOCK_TABLENAME = "BC_DB_LOCK"; // the name of the db table

	protected static final String DBCOL_LOCKTIME = "LOCKTIME"; // name of the lock time column

	protected static final String DBCOL_EXPIRYTIME = "EXPIRYTIME"; // name of the expiry time column

	public static final String[] DBLOCK_PARAMS = { DBLOCK_TABLENAME,null,null,null,null,null,null,null,null };

	/**
	 * Inserting this row is the lock. A second insert for the same LOCKID must fail with a
	 * duplicate-key error for mutual exclusion to hold.
	 */
	protected static final String insertStmt = "insert into BC_DB_LOCK(LOCKID, EXPIRYTIME, LOCK_OWNER, SEQ_NUMBER ) values (?,?,?,?) ";

	private static final int DEL_COL_LOCKID = 1; // LOCKID column index

	/**
	 * This is a statement parameter index, unlike SEL_COL_LOCKTIME, which is a result column index
	 * with the same value.
	 */
	private static final int SEL_COL_LOCKID = 1; // LOCKID column index

	private static final int SEL_COL_LOCKTIME = 1; // lock time column index

	private static final int SEL_COL_EXPIRY_TIME = 2; // expiry time column index

	private static final int SEL_COL_SEQNO = 3; // SEQ_NO column index

	private static final int SEL_COL_SYSTIMESTAMP = 4; // system time stamp
														// column index

	private static final int UPD_COL_EXP_TIME = 1; // expiry time column for
													// update

	private static final int UPD_COL_LOCKID = 2; // column index for LOCKID for
												 // update stmt

	protected String getTableName() {
		return DBLOCK_TABLENAME;
	}

	private String generateSelectStmt() {
		StringBuffer sqlString = new StringBuffer(
				"SELECT LOCKTIME , EXPIRYTIME , SEQ_NUMBER , ");

		// The column order LOCKTIME, EXPIRYTIME, SEQ_NUMBER, database time must match SEL_COL_* 1
		// to 4. The database's own time is fetched so that expiry is judged on one clock.
		if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server")) {
			sqlString.append(" CURRENT_TIMESTAMP ");
			sqlString.append(" FROM " + getTableName() + " WITH (ROWLOCK, HOLDLOCK) ");
		} else if (JDBCUtil.isDB(mDBType, "Oracle")) {
			sqlString.append(" SYSTIMESTAMP ");
			sqlString.append(" FROM " + getTableName());
		} else if (JDBCUtil.isDB(mDBType, "MySQL")) {
			sqlString.append(" CURRENT_TIMESTAMP ");
			sqlString.append(" FROM " + getTableName());
		} else if (JDBCUtil.isDB(mDBType, "DB2")) {
			sqlString.append(" CURRENT_TIMESTAMP ");
			sqlString.append(" FROM " + getTableName() );
		}
		sqlString.append(" WHERE LOCKID = ? ");

		// FOR UPDATE (Oracle, MySQL, DB2) and ROWLOCK, HOLDLOCK (SQL Server) keep the row locked until commit.
		if (JDBCUtil.isDB(mDBType, "Oracle") || JDBCUtil.isDB(mDBType, "MySQL")
				|| JDBCUtil.isDB(mDBType, "DB2")) {
			sqlString.append(" FOR UPDATE ");
		}

		return sqlString.toString();
	}

	private String generateDeleteStmt() {
		StringBuffer sqlString = new StringBuffer("DELETE ");

		sqlString.append(" FROM ");

		sqlString.append(getTableName());

		if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server")) {
			sqlString.append(" WITH (ROWLOCK, HOLDLOCK) ");
		}

		sqlString.append(" WHERE LOCKID = ?");
		return sqlString.toString();
	}

	private String generateDBCleanupStmt(String dbType) {
		StringBuffer sqlString = new StringBuffer("DELETE ");

		if (JDBCUtil.isDB(dbType, "MySQL")) {
			sqlString.append(" FROM ");
		}

		sqlString.append(getTableName());

		if (JDBCUtil.isDB(dbType, "Microsoft SQL Server")) {
			sqlString.append(" WITH (ROWLOCK, HOLDLOCK) ");
		}

		sqlString.append(" WHERE LOCK_OWNER = ?");
		return sqlString.toString();
	}

	private String generateUpdateStmt() {
		StringBuffer sqlString = new StringBuffer("UPDATE " + getTableName());

		if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server")) {
			sqlString
					.append(" WITH (ROWLOCK, HOLDLOCK) SET LOCKTIME = CURRENT_TIMESTAMP, ");
		} else if (JDBCUtil.isDB(mDBType, "Oracle")) {
			sqlString.append(" SET LOCKTIME = SYSTIMESTAMP, ");
		} else if (JDBCUtil.isDB(mDBType, "MySQL") || JDBCUtil.isDB(mDBType, "DB2")) {
			sqlString.append(" SET LOCKTIME = CURRENT_TIMESTAMP , ");
		}

		sqlString.append("EXPIRYTIME = ?  WHERE LOCKID = ?");
		return sqlString.toString();
	}

	private synchronized int releaseLockInDBIfExpired( LockInfo lockInfo ) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			String lockID = lockInfo.mLockID;
			DEBUG("LockID: " + lockID + " release db lock for " + lockID );

			String sqlString = generateSelectStmt();
			DEBUG("sql: " + sqlString);

			// dbTransaction is shared; this method is synchronized on the DBLock like the other
			// database paths.
			if (!dbTransaction.isValid()) {
				dbTransaction = startTransaction();
			}

			pstmt = JDBCUtil.fetchPreparedStatement(dbTransaction
					.getConnection(), sqlString);
			pstmt.setString(SEL_COL_LOCKID, lockID);

			rs = pstmt.executeQuery();
			long currentSystemTime = new Date().getTime();
			int seqNo = 0;

			long expTime = 0;
			Timestamp lockTime = null;
			Integer expiryTime = null;
			Object expiryTimeObj = null;

			if (rs.next()) {
				lockTime = rs.getTimestamp(SEL_COL_LOCKTIME);
				expiryTimeObj = rs.getObject(SEL_COL_EXPIRY_TIME);
				expiryTime = (Integer) JDBCUtil.normalizeNumber(expiryTimeObj);
				Object seqNoObject = rs.getObject(SEL_COL_SEQNO);
				seqNo = ((Integer) JDBCUtil.normalizeNumber(seqNoObject))
						.intValue();

				Timestamp currentTimestampInDB = rs
						.getTimestamp(SEL_COL_SYSTIMESTAMP);
				long currentTimeinMSinDB = currentTimestampInDB.getTime();

				// EXPIRYTIME holds a duration in milliseconds, not a point in time. The absolute
				// expiry is LOCKTIME plus that duration, and the current time is also read from
				// the database, so both sides of the comparison below use the database clock.
				expTime = lockTime.getTime() + expiryTime.intValue();

				DEBUG("LockID: " + lockID + " current time in db: "
								+ currentTimestampInDB
								+ " Cur time(ms): " + currentTimeinMSinDB
								+ "  exp time: " + expTime);

				JDBCUtil.releasePreparedStatement(pstmt);
				pstmt = null;

				// Strictly greater, so a row is still held at its exact expiry millisecond.
				// Deleting the row clears this instance's holder info and records the expired
				// row's sequence number, which the next release notification carries.
				if (currentTimeinMSinDB > expTime) {
					// release the lock
					DEBUG("LockID: " + lockID + "  lock EXPIRED.  seq no: " + seqNo +
							 " expiry: " +  expTime + "  lock timestamp: " + lockTime.getTime());

					String deleteSQL = generateDeleteStmt();
					DEBUG("LockID: " + lockID + "  sql: " + deleteSQL);
					pstmt = JDBCUtil.fetchPreparedStatement(dbTransaction
							.getConnection(), deleteSQL);
					pstmt.setString(DEL_COL_LOCKID, lockID);
					pstmt.execute();
					DEBUG("LockID: " + lockID + "   removed the lock held by " + lockInfo.mLockHolderName +
							"  seq no: " + seqNo );

					lockInfo.removeLockHolderInfo();
					lockInfo.mExpiredLockSeqNo = seqNo;
					return LOCK_STATE_EXPIRED;
				} else {
					DEBUG("LockID: " + lockID + " Lock NOT expired. seq no: " + seqNo);
					// The row's expiry is in database time. When the database clock is behind the
					// local one, only the remaining duration is carried over to the local clock.
					// Example: the row expires at 10:01:00, the database says 10:00:20 and the
					// local clock says 10:00:25; that leaves 40000 ms, so the local expiry is
					// 10:01:05. Otherwise the database-time expiry is used as it is.
					if (currentTimeinMSinDB < currentSystemTime) {
						// the clocks are different.
						long duration = expTime - currentTimeinMSinDB;
						lockInfo.mLockHolderExpiry = new Date(currentSystemTime
								+ duration);
					} else {
						lockInfo.mLockHolderExpiry = new Date(expTime);
					}
					return LOCK_STATE_NOT_EXPIRED;
				}
			} else {
				DEBUG("LockID: " + lockID + " lock not found in DB");
				return LOCK_STATE_NOT_IN_DB;
			}
		} catch (BadDBConnectionException bdbe) {
			DEBUG("LockID: " + lockInfo.mLockID
							+ "   BAD DB connection. " + bdbe.getMessage());
			// Bad connections are reported with the deadlock code so that lockExpired retries
			// them.
			return LOCK_STATE_DB_DEADLOCK;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				SQLException sqle = (SQLException) e;
				DEBUG("LockID: "	+ lockInfo.mLockID + "  SQL Exception. Error code: "	+ sqle.getErrorCode());

				if (isDeadlockBreak(sqle)) {
					DEBUG("LockID: " + lockInfo.mLockID	+ "   DEADLOCK BREAK in releasing expired lock.");
					return LOCK_STATE_DB_DEADLOCK;

				} else if (DBConnectionPoolManager.isBadConnection(sqle) ||
						DBConnectionPoolManager.isBadConnection(mDBType, dbTransaction.getConnection())) {
					// we have bad sql connection
					if (dbTransaction.isValid()) {
						freeBadDBConnection(dbTransaction
								.getConnectionEntry());
						dbTransaction.invalidate();
					}
					DEBUG("LockID: " + lockInfo.mLockID
							+ "   BAD DB connection. " + sqle.getMessage());
					return LOCK_STATE_DB_DEADLOCK;

				}
			}
			DEBUG("LockID: " + lockInfo.mLockID	+ "   DB ERROR:" + e.getMessage());
			return LOCK_STATE_DB_ERROR;
		} finally {
			try {
				if (dbTransaction.isValid()) {
					dbTransaction.getConnection().commit();
				}
				if (pstmt != null) {
					JDBCUtil.releasePreparedStatement(pstmt);
				}
			} catch (SQLException se) {
			}
		}
	}

	/****************************** lock Breaking ****************************************************/

	private void sendNotification(LockInfo lockInfo) throws B2BException {
		
		if( useFLock ) {
			return;
		}
		
		// There is no RV transport until createRVReceiver is called, and notifications are skipped
		// until then.
		if (mRVTransport == null) {
			return;
		}

		String lockID = lockInfo.mLockID;
		int seqNo = lockInfo.mExpiredLockSeqNo;

		DEBUG("LockID: " + lockID + "    Sending Lock RELESE notification at "
				+ new Date() + " seq no: " + seqNo );
		TibrvMsg msg = new TibrvMsg();

		try {
			msg.add(AE_FIELD_LOCK_ID, lockID);
			msg.add(AE_FIELD_LOCK_SEQ_NO, seqNo);
			msg.setSendSubject( rvSubj );
			mRVTransport.send(msg);
		} catch (Exception e) {
			throw new B2BException("Error sending notification for lock release. ID:"
							+ lockID, e);
		}
	}

	/**
	 * Method to handle the Notification when a lock is released.
	 * 
	 * @param lockID
	 * @param seqNo
	 */
	protected void lockReleaseNotification(String lockID, int seqNo) {
		DEBUG("LockID: " + lockID + "  lock release notification at"
				+ new Date() + " lock ID: " + lockID + "  seq no: " + seqNo);
		LockInfo lockInfo = retrieveLockInfo(lockID, false);

		if( lockInfo == null ) {
			DEBUG("LockID: " + lockID + "  DBLock instance not waiting for this lock. Ignore.");
			// the next instance will be the fist to acquire this lock now.
			return;
		}

		synchronized (lockInfo) {
			onLockRelease(lockInfo, seqNo);
		}
	}
	
	/**
	 * Callers synchronize on lockInfo.
	 */
	private void onLockRelease(LockInfo lockInfo, int seqNo) {

		String lockID = lockInfo.mLockID;

		if (!lockInfo.mVMHoldingLock && !lockInfo.isThreadWaiting()) {
			DEBUG("LockID: " + lockID + " This DBLock instance not holding lock and no waiting thread. Ignore.");
			// the next instance will be the fist to acquire this lock now.
			// just check if light clean up is needed on our Cache.
			removeLockInfo(lockID);
			return;
		}

		if (lockInfo.mVMHoldingLock) {
			// A notification for another hold of this lock, since its sequence number differs from
			// ours. Our current hold stands.
			if (lockInfo.mLockHolderSeqNo != seqNo) {
				DEBUG("LockID: " + lockID + "  Lock release notifincation : stray message. lockid seq no: " + seqNo);
				// we have a different instance that is holding the lock
				return;
			} else {
				DEBUG("LockID: " + lockID + "  Lock held by this DBLock instance broken.");
				// The release matches our own hold (for example, broken after expiry), so drop it
				// before serving waiters.
				lockInfo.removeLockHolderInfo();
			}
		}

		// so now this lockid is normal. just check if somebody is waiting for
		// it.
		if (!lockInfo.isThreadWaiting()) {
			DEBUG("LockID: " + lockID + " No thread waiting for this lock. Remove the entry.");
			// we are not using this lock Id now.... this is cheaper to remove
			// than
			// go through the entries to find if this is of any use.
			removeLockInfo(lockID);
			return;
		}

		// The single non-blocking waiter takes priority; otherwise the oldest blocking waiter at
		// the head of the queue is served. The chosen waiter's expiry is used for the new row.
		LockHolderInfo waitingThread = lockInfo.nonBlockingThread;

		if (waitingThread == null) {
			// get the top most entry.
			waitingThread = lockInfo.getWaitingThread();
		}

		long expiry = waitingThread.expiryTime;
		int lockState = 0;

		// just do best effort and interrupt the waiting thread.
		DEBUG("LockID: " + lockID + "  Trying to acquire lock");
		lockState = lockInDB(lockInfo, new Long(expiry));
		DEBUG("LockID: " + lockID + " Lock state in RV call back:" + lockState);

		if (lockState == LOCK_STATE_ACQUIRED) {
			LockHolderInfo nonBlockingThread = lockInfo.nonBlockingThread;

			if (nonBlockingThread != null) {
				lockInfo.addLockHolderInfo(nonBlockingThread.holderID);
				// The waiter is sleeping in grabLock. The interrupt ends that sleep, and the
				// waiter then finds itself recorded as holder. Its non-blocking slot is left set
				// for grabLock to clear.
				nonBlockingThread.mThread.interrupt();
				// there should be a thread now assigned to execute the monitor
				// job.
				notifyMonitor();
				DEBUG("LockID: " + lockID + " Assign lock to "
						+ nonBlockingThread.holderID);
				return;
			}

			LockHolderInfo blockingThread = lockInfo.getWaitingThread();
			// Leaves the queue before being woken, so grabLock's removeWaitingThread finds nothing
			// to remove for it.
			lockInfo.waitingThreads.remove(blockingThread);
			lockInfo.addLockHolderInfo(blockingThread.holderID);
			if(lockInfo.waitingThreads.size() == 0) {
			}

			DEBUG("LockID: " + lockID + " Assign lock to "
					+ blockingThread.holderID);
			blockingThread.mThread.interrupt();
			// there should be a thread now assigned to execute the monitor job.
			notifyMonitor();
		} else {
			// lock not acquired: wake the non blocking waiter, the blocking
			// waiters keep waiting.
			LockHolderInfo nonBlockingThread = lockInfo.nonBlockingThread;

			// The insert failed. The non-blocking waiter is woken so it gives up at once instead
			// of waiting the full timeout, while blocking waiters keep sleeping until a later
			// notification.
			if (nonBlockingThread != null) {
				nonBlockingThread.mThread.interrupt();
			}
		}
	}

	/*************************************** db locking ***********************************************/

	protected DBLockTransEntry createEntry() {
		return new DBLockTransEntry();
	}

	/**
	 * Callers hold the LockInfo monitor; the database work also synchronizes on this DBLock.
	 */
	private int lockInDB(LockInfo lockInfo, Long expiryTime) {
		String lockID = lockInfo.mLockID;
		Date currentTime = new Date();

		Calendar calendar = new GregorianCalendar();
		// Sequence number written with the row and later compared on release, renew and release
		// notifications to tell this instance's hold from any later one. It is built from the
		// 12-hour clock time: 3:25:47.123 gives 3*10000000 + 25*100000 + 47*1000 + 123 = 32547123.
		// The largest value, 115959999, fits in an int, and values repeat every 12 hours.
		int lockNo = calendar.get(Calendar.HOUR) * 10000000
				+ calendar.get(Calendar.MINUTE) * 100000
				+ calendar.get(Calendar.SECOND) * 1000
				+ calendar.get(Calendar.MILLISECOND);

		boolean bRetry = false;
		int retryCounter = 0;
		PreparedStatement pstmt = null;

		do {
			bRetry = false;

			synchronized (this) {
				try {
					if (!dbTransaction.isValid()) {
						dbTransaction = startTransaction();
					}
					ArrayList values = new ArrayList();
					values.add(lockID);
					values.add(expiryTime);
					values.add(mBCEngineName);
					values.add(new Integer(lockNo));
					currentTime = new Date();

					pstmt = JDBCUtil.fetchPreparedStatement(dbTransaction.getConnection(), insertStmt);
					executeTransactionStatement(dbTransaction, pstmt, values);

					break;

				} catch (DuplicateException de) {
					// Returns without retry; the finally still commits and releases the statement.
					return LOCK_STATE_FAILED;
					
				} catch (BadDBConnectionException bdce) {
					if (retryCounter < MAX_RETRY_COUNT) {
						retryCounter++;
						bRetry = true;
						DEBUG("LockID: " + lockID + "   BAD DB connection. "
								+ bdce.getMessage()
								+ ". Retry the transaction. (retry count: " + retryCounter + ")");
						continue;
					} else {
						DEBUG("LockID: " + lockID +	" SQL Exception: error code: " + bdce.getMessage());
						return LOCK_STATE_DB_ERROR;
					}
				} catch (Exception ex) {
					if (ex instanceof SQLException) {
						SQLException sqle = (SQLException) ex;
						if (isDeadlockBreak(sqle)
								&& retryCounter < MAX_RETRY_COUNT) {
							retryCounter++;
							DEBUG("LockID: "
									+ lockID
									+ "  DEADLOCK BREAK in acquiring the lock. Retry the transaction. (retry count: "
									+ retryCounter + ")");
							bRetry = true;
							continue;
						}

						if (JDBCUtil.isDuplicateException(mDBType, sqle
								.getErrorCode())) {
							return LOCK_STATE_FAILED;
						}
						DEBUG("LockID: " + lockID	+ " SQL Exception: error code: " + sqle.getErrorCode());
						return LOCK_STATE_DB_ERROR;

					} else {
						return LOCK_STATE_FAILED;
					}
				} finally {
					try {
						if (dbTransaction.isValid()) {
							dbTransaction.getConnection().commit();
						}
						if (pstmt != null) {
							JDBCUtil.releasePreparedStatement(pstmt);
						}
					} catch (SQLException e) {
					}
				}
			}
		} while (bRetry && retryCounter <= MAX_RETRY_COUNT);

		// WE have got the Lock !
		long timeInMS = currentTime.getTime();
		// The local expiry is counted from just before the insert, on the local clock.
		long expTimeInMS = timeInMS + expiryTime.longValue();

		DEBUG("LockID: " + lockID + " DB Lock acquired.  Seq no: " + lockNo
				+ " Lock time (ms): " + currentTime.getTime()
				+ " Expiry time (ms): " + expTimeInMS);
		lockInfo.mLockHolderSeqNo = lockNo;
		Date expDate = new Date( expTimeInMS );
		lockInfo.mLockHolderExpiry = expDate;

		return LOCK_STATE_ACQUIRED;
	}

	/***************************************** utility methods ****************************************/

	private LockInfo retrieveLockInfo(String lockID, boolean createOnNew) {
		LockInfo lockInfo = null;
		if (lockID != null) {
			synchronized (mLockInfoCache) {
				lockInfo = (LockInfo) mLockInfoCache.get(lockID);
				// Created under the cache monitor so that two threads asking for a new ID share
				// one LockInfo. A null ID gives null.
				if (lockInfo == null && createOnNew)
					mLockInfoCache.put(lockID,
							lockInfo = new LockInfo(lockID));
			}
		}
		return lockInfo;
	}

	private void removeLockInfo(String lockID) {
		if (lockID != null) {
			synchronized (mLockInfoCache) {
				mLockInfoCache.remove(lockID);
			}
		}
	}

	private boolean isDeadlockBreak(SQLException sqle) {
		int errorCode = sqle.getErrorCode();
		if (mDBType != null) {
			if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server")) {
				// Only these SQL Server error codes count as deadlock breaks; on other databases a
				// deadlock is not retried.
				if ((errorCode == 1205 || errorCode == 40001)) {
					return true;
				}
			}
		}
		return false;
	}

	/********************************** LOCK DB MANAGEMENT UTILITIES *****************/

	public static void displayStatus() {
		BCTrace mTrace = TracerFactory.getTracer();
		mTrace.debug("\n\n\nDBLock status at : " + new Date() + "\n" +
				getLockInfoUsage() + "\n-----------------------\n\n");
	}

	public static String getLockInfoUsage() {
		StringBuffer buf = new StringBuffer(512);

		try {
			Enumeration lockIDs = getDBLock().getLockInfoCache().keys();

			while (lockIDs.hasMoreElements()) {
				String lockID = (String) lockIDs.nextElement();
				LockInfo lockInfo = (LockInfo) getDBLock().getLockInfoCache()
						.get(lockID);

				// An entry may be removed between keys() and get().
				if (lockInfo != null) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					buf.append("Lock ID: ").append(lockInfo.mLockID);

					if (lockInfo.mVMHoldingLock) {
						buf.append("\nDBLock instance Holding this lock.");
						buf.append("\nHolder of this lock:" + lockInfo.mLockHolderName);
						buf.append("\nLock expiry time: " + lockInfo.mLockHolderExpiry);
						buf.append("\nLock seq no: " + lockInfo.mLockHolderSeqNo);
					}

					if (lockInfo.isThreadWaiting()) {
						buf.append("\nFollowing threads are waiting for this lock:");

						// Lists only blocking waiters; the non-blocking waiter is not shown.
						int count = lockInfo.waitingThreads.size();

						for (int index = 0; (index < count); ++index) {
							LockHolderInfo lockInfoItem = (LockHolderInfo) lockInfo.waitingThreads.elementAt(index);

							if (lockInfoItem == null) {
								break;
							}

							buf.append("\n" + lockInfoItem.holderID);
						}
					}
				}
			} /* End : While */
		} catch (B2BException e) {
			// do nothing;
		}

		return ( buf.toString( ) );
	}

	/** *************************************** message related inner class ********************************************* */

	private Hashtable mLockInfoCache;

	/**
	 * Toggled at runtime by an RV message carrying a DEBUG field.
	 */
	private static boolean DEBUG = false;

	/**
	 * 2 * 60 * 1000 = 120000 ms.
	 */
	private static final long DEFAULT_TIMEOUT = 2 * 60 * 1000;

	/**
	 * Retry loops therefore make up to three attempts.
	 */
	private static final int MAX_RETRY_COUNT = 2;

	// publish msg
	private TibrvRvdTransport mRVTransport = null;

	private Receiver mReceiveResponse;

	protected String mBCEngineName = "";

	private DBLockMonitor mMonitorThread;
	
	private String rvSubj = null;

	private static final String AE_FIELD_LOCK_ID = "lockID"; // lock id

	private static final String AE_FIELD_LOCK_SEQ_NO = "seqNo"; // seq No

	private void DEBUG(String message) {
		BCTrace mTrace = TracerFactory.getTracer();
		mTrace.debug(Thread.currentThread().getName() + ":" + message);
	}

	class Receiver extends Thread implements TibrvMsgCallback {
		private TibrvQueue queue;

		private TibrvListener listener;

		DBLock mDBLock;

		public Receiver(TibrvRvdTransport rvdTransport, String listenSubject, DBLock dbLock)
				throws TibrvException {

			// Daemon, so this thread does not keep the JVM alive.
			setDaemon(true);
			queue = Tibrv.defaultQueue();
			listener = new TibrvListener(queue, this, rvdTransport,
					listenSubject, null);
			mDBLock = dbLock;
		}

		private void processInboundMessage(TibrvMsg msg) throws TibrvException {

			String lockID = (String) msg.get(AE_FIELD_LOCK_ID);

			// Messages without a lock ID are control messages. A STATUS field dumps the lock table
			// to the trace, a DEBUG field toggles DBLock.DEBUG, and anything else is ignored.
			if (lockID == null) {
				String cmd = (String) msg.get("STATUS");

				if (cmd != null) {
					displayStatus();
					return;
				}

				cmd = (String) msg.get("DEBUG");

				if (cmd != null) {
					if (DBLock.DEBUG) {
						DBLock.DEBUG = false;
					} else {
						DBLock.DEBUG = true;
					}
					return;
				}

				return;
			}

			// seqNo must be present as an Integer; otherwise the cast or unboxing throws and onMsg
			// prints the exception.
			int seqNo = ((Integer) msg.get(AE_FIELD_LOCK_SEQ_NO))
					.intValue();

			// call to unlock the waiting threads.
			mDBLock.lockReleaseNotification(lockID, seqNo);
		}

		public void run() {
			// The dispatch loop never ends. Errors are printed and dispatching continues.
			while (true) {
				try {
					queue.dispatch();
				} catch (TibrvException e) {

					e.printStackTrace();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}

		public void onMsg(TibrvListener listener, TibrvMsg msg) {
			// For explicit-confirm certified listeners, a failed confirmation means the message is
			// not processed.
			if (((Object) listener instanceof TibrvCmListener)
					&& ((TibrvCmListener) (Object) listener).isExplicitConfirm()) {
				try {
					((TibrvCmListener) (Object) listener).confirmMsg(msg);
				} catch (TibrvException e) {

					e.printStackTrace();
					return;
				}
			}

			try {
				processInboundMessage(msg);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	public void createRVReceiver(String service, String network, String daemon,
			String listenSubject) throws TibrvException {
		TibrvRvdTransport rvd = new TibrvRvdTransport(service,
				network, daemon, "RV_LICENSE_TICKET_PLACEHOLDER");
		mRVTransport = rvd;
		rvSubj = listenSubject;
		mReceiveResponse = new Receiver(rvd, listenSubject, this);
		mReceiveResponse.start();
	}

	/**
	 * The state is set before the interrupt, so a scan in progress ends with a fixed sleep instead
	 * of an indefinite wait.
	 */
	private void notifyMonitor() {
		mMonitorThread.changeState();
		mMonitorThread.interrupt();
	}

	class DBLockMonitor extends Thread {

		private static final long SLEEP_TILL_NOTIFIED = 0;

		private static final long MIN_SLEEP_INTERVAL = 30000; /* 30 secs */

		protected static final String MIN_SLEEP_PROPERTY = "bc.dblock.monitor.wait";

		final int MONITOR_STATE_SLEEP = 0;

		final int MONITOR_STATE_EXECUTE = 1;

		int mMonitorState;

		DBLock mLock;

		long mMinSleepInterval = MIN_SLEEP_INTERVAL;

		public DBLockMonitor(DBLock lock) {
			setDaemon(true);
			mLock = lock;

			String minSleepProp = System.getProperty(MIN_SLEEP_PROPERTY);

			// The value is in milliseconds; a non-numeric value keeps the 30000 ms default.
			if (minSleepProp != null) {
				try {
					int minSeepInt = Integer.parseInt(minSleepProp);
					mMinSleepInterval = minSeepInt;
				} catch (NumberFormatException e) {
				}
			}
		}

		public void run() {
			while (true) {

				Date nextExpiryDate = null;
				LockInfo nextPossibleExpLockInfo = null;

				synchronized (this) { /* start : Synchronized on mMonitorState */
					// Reset before the scan so that any grant made while scanning shows up as
					// EXECUTE afterwards.
					mMonitorState = MONITOR_STATE_SLEEP;
				} /*
					 * End : Synchronized on mMonitorState : No other thread can
					 * access notifyMonitor() and thus changeState()
					 */

				Map<String, LockInfo> cache = mLock.mLockInfoCache;
				List<String> lst = new ArrayList<String>();

				synchronized (cache) { /* start : synchronized on cache */
					lst.addAll(cache.keySet());
				} /*  End : synchronized on cache : No other thread is accessing cache in delete or 
					add mode */

				for (int index = 0; index < lst.size(); ++index) {
					String key = lst.get(index);

					if (key != null) {
						LockInfo lockInfo = cache.get(key);

						if (lockInfo != null) {
							DBLock.this.DEBUG("Check lock expiry for " + lockInfo.mLockID);

							synchronized (lockInfo) {
								if (lockInfo.mVMHoldingLock) {
									int expired = LOCK_STATE_DB_ERROR;

									try {
										// Goes to the database only when the local expiry has
										// passed. An expired row is deleted there and the holder
										// info is cleared.
										expired = mLock.lockExpired(lockInfo);
									} catch (B2BException be) {

										expired = LOCK_STATE_DB_ERROR;
									}

									// Ends the whole scan for this pass, not only this lock; the
									// remaining locks are checked on the next pass.
									if (expired == LOCK_STATE_DB_ERROR) {
										// we have some problem with check
										// lock expiry in DB so lets try it
										// next time
										changeState();
										break;
									} else if (expired == LOCK_STATE_NOT_IN_DB) {
										// nothing to do
									} else if (expired == LOCK_STATE_EXPIRED) {
										// the held lock has expired: broadcast
										// a release so others can acquire it
										try {
											DBLock.this.DEBUG("Breaking lock for " + lockInfo.mLockID);
											// Broadcast so that waiters in every instance
											// listening on the subject try to take the freed lock.
											mLock.sendNotification(lockInfo);
										} catch (B2BException be) {

										}
									} else {
										// get the nearest expiry so that I need
										// not go through the lock info cache
										// every time.
										if ((nextExpiryDate == null)
												|| nextExpiryDate
														.after(lockInfo.mLockHolderExpiry)) {
											nextExpiryDate = lockInfo.mLockHolderExpiry;
											nextPossibleExpLockInfo = lockInfo;
										}
									}
								}
							}
						}
					}
				}

				synchronized (this) {
					
					long sleepInterval = 0;

					// A lock was granted or a database check failed during the scan (changeState
					// set EXECUTE), so an expiry was not seen. Rescan after the fixed 30000 ms constant, not
					// the configured minimum.
					if (mMonitorState != MONITOR_STATE_SLEEP) {
						sleepInterval = MIN_SLEEP_INTERVAL;
					} else if (nextPossibleExpLockInfo != null) {
						Date currentTime = new Date();
						// Wake shortly after the nearest known expiry, but never sooner than the
						// minimum interval. With the default 30000 ms minimum, an expiry 10000 ms
						// ahead gives 40000 ms. An expiry already 50000 ms past gives -20000 ms,
						// which is raised to 30000 ms.
						sleepInterval = nextExpiryDate.getTime()
								- currentTime.getTime() + mMinSleepInterval;
						sleepInterval = (sleepInterval > mMinSleepInterval) ? sleepInterval
								: mMinSleepInterval;
					} else {
						// wait(0) waits with no timeout. notifyMonitor wakes it with interrupt(),
						// and the catch below absorbs that.
						sleepInterval = SLEEP_TILL_NOTIFIED;
					}

					/* this is just to prevent busy looping */
					try {
						wait(sleepInterval);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		synchronized void changeState( ) {
			mMonitorState = MONITOR_STATE_EXECUTE;
		}
	}
}
