/*
 * Grants named locks across processes by inserting one row per lock ID into a shared table, where
 * a duplicate-key failure means another owner already holds it. An in-memory LockInfo per lock ID
 * tracks the local holder, the queued blocking waiters, a single non-blocking waiter and a
 * reference count. A requesting thread first tries the insert. If the row exists, it checks the
 * row's expiry against the database clock, deletes the row if expired, registers as a waiter and
 * sleeps until a notification handler acquires the row for it and interrupts it, or its timeout
 * passes. Releases and broken expired holds publish the lock ID and a sequence number, which each
 * instance compares with the number it wrote before trying to acquire for its next waiter. A
 * monitor thread wakes near the earliest known expiry to break expired holds, and a checker thread
 * rebuilds the receiving session after transport errors.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.BCDBTransaction;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.util.flock.FLock;
import com.tibco.ax.fw.util.flock.FLockFactory;
import com.tibco.io.TimeoutException;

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
import java.util.Random;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.naming.NamingException;

import org.apache.commons.lang.ObjectUtils;

/**
 * Named locks kept as rows of the BC_DB_LOCK table. Lock releases are broadcast
 * to the other DBLock instances over a JMS topic. Without a JDBC configuration
 * a file lock is used instead.
 */
public class DBLock extends DbAccess {
	public static final String BC_ENGINE_NAME_PROPERTY = "bc.enginename";
	public static final String RV_SUBJECT_PREFIX = "AX.BC";
	public static final String RV_SUBJECT_SUFFIX = "DBLOCK";
	/**
	 * Identifier passed to the inherited constructor by the public JDBC constructor.
	 */
	public static final String LOCK_DBNAME = "DBLock";

	/**
	 * Process-wide instance returned by getDBLock and read by the status dump; it is set only
	 * through setRuntimeLocker, because no constructor registers itself.
	 */
	private static DBLock mDBLock;
	/**
	 * True only after the no-argument constructor. grabLock, releaseLock(ILock), renew, removeAll
	 * and sendNotification check it first and either delegate to the file lock or return early,
	 * since that constructor creates no cache and no monitor thread.
	 */
	private boolean useFLock = false;
	private FLock flock;
	
	public static boolean isInited() {
		return mDBLock != null;
	}
	public static void setRuntimeLocker(DBLock l) {
		mDBLock = l;
	}
	/**
	 * Throws B2BException instead of returning null when no instance has been installed, so
	 * callers fail at the point of use.
	 */
	public static DBLock getDBLock() throws B2BException {
		if (mDBLock == null)
			throw new B2BException(" DBLock not initialized.");
		return mDBLock;
	}

	public DBLock(IJdbcInfo jdbcInfo) throws B2BException {
		this(LOCK_DBNAME, jdbcInfo);
	}
	
	/**
	 * Builds the cache before starting the monitor, because the monitor's loop reads
	 * mLockInfoCache as soon as it runs; DBLockMonitor marks itself as a daemon thread.
	 */
	protected DBLock(String id, IJdbcInfo jdbcInfo) throws B2BException {
		super(id, jdbcInfo);
		mLockInfoCache = new Hashtable();
		mMonitorThread = new DBLockMonitor(this);
		mMonitorThread.start();
		mMonitorThread.setName("DBLockMonitor");
		TracerFactory.dft().debug("BC Locking: Using DBLock...");
    }
	
	/**
	 * File-lock mode: no JDBC info is given, and no cache, monitor thread or JMS state is created;
	 * every lock ID is served by the FLock instance obtained for "DFT".
	 */
	public DBLock() throws B2BException {
	    useFLock = true;
	    flock = (FLock)FLockFactory.getInstance("DFT");
	    TracerFactory.dft().debug("BC Locking: Using FileLock...");
	}

    // a null engine name is stored as blank
    public void setEngineName(String n) {
        // This value is written into the LOCK_OWNER column of each row inserted by lockInDB.
        mBCEngineName = MiscUtil.nullToBlank(n);
    }
    /**
     * In database mode the criteria go to the inherited remove; in file-lock mode nothing is done.
     */
    public void removeAll(Criteria c) throws B2BException {
        if (useFLock)
            return;
        remove(c);
    }

    /**
     * Exposes the per-lock state map for the status dump; it is null in file-lock mode.
     */
    protected Hashtable getLockInfoCache() { return mLockInfoCache; }

	/**
	 * Variant with an explicit holder ID that is always non-blocking and bounded by
	 * DEFAULT_TIMEOUT, so a holder other than the current thread's name can later release it via
	 * releaseLock(holderID, lockID).
	 */
	public ILock requestLock(String holderID, String lockID, long expiryTime)  
    	throws B2BException, TimeoutException 
    {   
        return grabLock(holderID, lockID, expiryTime, false, DEFAULT_TIMEOUT);  
    }    
    
	/**
	 * Uses the current thread's name as the holder ID, so the same thread, or one with the same
	 * name, must later release it.
	 */
	public ILock requestLock(String lockID, long expiryTime, boolean block)  
			throws B2BException, TimeoutException { return requestLock(lockID, expiryTime, block, DEFAULT_TIMEOUT); }  
    /**
     * Wraps the file lock result in this class's LockImpl; a null result from the file lock stays
     * null, so callers must check for null in file-lock mode.
     */
    private ILock getFlock(String lockID, boolean block) throws B2BException {
        com.tibco.ax.fw.util.flock.ILock lock = flock.getLock(lockID, block);
        ILock dblock = lock != null ? new LockImpl((com.tibco.ax.fw.util.flock.LockImpl)lock) : null;
        return dblock;
    }
	/**
	 * expiryTime is the hold duration in milliseconds, and timeOut is the longest time a queued
	 * caller sleeps before TimeoutException.
	 */
	public ILock requestLock(String lockID, long expiryTime, boolean block, long timeOut)  
    	throws B2BException, TimeoutException 
    {   
	    return grabLock(Thread.currentThread().getName(), lockID, expiryTime, block, timeOut);  
    }

    /**
     * Works in two phases. Under the LockInfo monitor it either inserts the row at once or
     * registers the caller as a waiter. Then, outside the monitor so the release handler can enter
     * it, it sleeps for timeOut and checks whether the handler made it the holder. The cache
     * reference taken here is kept while the lock is held and dropped on failure or release.
     */
    private ILock grabLock(String holderID, String lockID, long expiryTime, boolean block, long timeOut)  
    	throws B2BException, TimeoutException 
    {   
        if (useFLock)
            return getFlock(lockID, block);
        // Creates the cache entry if needed and adds one reference; every exit that hands out no
        // lock must drop it with releaseLockInfo.
        LockInfo lockInfo = retrieveLockInfo(lockID, true);
        if (lockInfo == null) throw new B2BException("DBLock::grabLock failed to create new lock in cache.");
        synchronized (lockInfo) {
          try {
            // A local holder or any queued waiter means a direct insert would fail or overtake the
            // queue, so the request takes the waiting path instead.
            if (lockInfo.mVMHoldingLock || lockInfo.isThreadWaiting()) {
                DEBUG(">>> DBLock::grabLock before lockInUsed, lockID " + lockID);
                lockInUsed(lockInfo, block, holderID, expiryTime);
                DEBUG(">>> DBLock::grabLock after lockInUsed, lockID " + lockID);
            } else {
                DEBUG(">>> DBLock::grabLock before acquireDBLock, lockID " + lockID);
                ILock ret = acquireDBLock(lockInfo, block, holderID, expiryTime);
                DEBUG(">>> DBLock::grabLock after acquireDBLock, lockID " + lockID);
                // A null result means the caller was queued, not refused; refusals arrive as
                // B2BException and reach the catch below.
                if (ret != null) return ret;
            }
          } catch (B2BException b2be) {
            // Balances the reference added by retrieveLockInfo, so a refused request does not keep
            // the entry cached.
            releaseLockInfo(lockID);
            throw b2be;
          }
        }
        try {
            DEBUG("LockID: " + lockID + "  Thread waiting for the lock. Timeout value: " + timeOut);
            // Sleeping outside the monitor lets onLockRelease, which takes the same monitor,
            // assign the lock and interrupt this thread; after the sleep, holder state, not the
            // interrupt itself, decides success.
            Thread.sleep(timeOut);
        } catch (InterruptedException ie) {
            // the waiting thread is interrupted when the lock is handed to it by a release notification
        }
        LockImpl lockImpl;
        synchronized (lockInfo) {
        	// Holder IDs are compared as strings, so any request with the same ID that was
        	// assigned the lock counts as success. Example: a blocking request with expiry 60000
        	// made holder by the handler gets a LockImpl expiring 60000 ms after this check. The
        	// cache reference is kept until release.
        	if (lockInfo.mVMHoldingLock && lockInfo.isHolder(holderID)) {
        		DEBUG("LockID: " + lockID + "  Lock allocated to this thread. Lock expiry : " + (new Date()).getTime() + expiryTime);
            	// A blocking waiter was already dequeued by the handler, so this mainly clears the
            	// non-blocking slot.
            	lockInfo.removeWaitingThread(holderID);
            	long timeInMS = (new Date()).getTime();
            	long expTimeInMS = timeInMS + expiryTime;
            	Date expDate = new Date(expTimeInMS);
            	lockImpl = new LockImpl(lockID, expDate);
        	} else {
                DEBUG("LockID: " + lockID + "  Thread not interupted. TIME OUT / non blocking wait failed.");
        		// Clears the waiter entry and drops the reference so an abandoned request leaves
        		// no state behind; the lock may still go to another waiter later.
        		lockInfo.removeWaitingThread(holderID);
        		releaseLockInfo(lockInfo.mLockID);
        		throw new TimeoutException("lockid:" + lockID);
        	}
        }
        return lockImpl;
    }

    /**
     * Decides how to queue a caller when this instance already holds the lock or has waiters.
     * lockExpired may delete an expired row; in that case a notification is sent so a listener,
     * possibly this instance's own, acquires the freed lock for a waiter.
     */
    private void lockInUsed(LockInfo lockInfo, boolean block, String holderID, long expiryTime) 
        throws B2BException 
    {
        // DB lock is acquired by other threads. Must wait for it.
        int lockExpiredState = lockExpired(lockInfo);
        String lockID = lockInfo.mLockID;
        if (lockExpiredState == LOCK_STATE_DB_ERROR) {
            throw new B2BException("Cannot acquire lock. Error accessing database. Lock ID:" + lockID);
        } else if (lockExpiredState == LOCK_STATE_EXPIRED) {
            // Blocking callers join the FIFO queue, and the notification tells listeners the
            // expired row is gone so the queue head can be served.
            if (block) {
                lockInfo.addWaitingThread(holderID, Thread.currentThread(), expiryTime);
                sendNotification(lockInfo);
            } else {
                // The single non-blocking slot is refused when it is taken or blocking waiters
                // exist; the notification is still sent so the freed lock is not left unclaimed.
                if (!lockInfo.addNonBlockingThread(holderID, Thread.currentThread(), expiryTime)) {
                    //at least one thread is already waiting for this lock.
                    sendNotification(lockInfo);
                    throw new B2BException ("Cannot acquire lock for this non blocking request. Lock ID:" + lockID);
                }
            }
        } else if (lockExpiredState == LOCK_STATE_NOT_IN_DB) {
            // With no row present the caller is only queued; it is served by a later release
            // notification or gives up at its timeout.
            if (block) {
                lockInfo.addWaitingThread(holderID, Thread.currentThread(), expiryTime);
            } else if ( ! lockInfo.addNonBlockingThread(holderID, Thread.currentThread(), expiryTime)){
                //at least one thread is already waiting for this lock.
                throw new B2BException ("Cannot acquire lock for this non blocking request. Lock ID:" + lockID);
            }
        } else {
            //lock_state_not_expired: lock not expired according to the local DBLock
            //instance knowledge, but DB lock row might have updated by
            //other DBLock instance.
            if (!block) {
                throw new B2BException ("Cannot acquire lock for this non blocking request. Lock ID:" + lockID);
            }
            // Blocking callers queue behind the current holder and are served when its release
            // notification arrives.
            lockInfo.addWaitingThread(holderID, Thread.currentThread(), expiryTime);
        }
    }

    /**
     * Tries the insert. On success the caller becomes holder at once; otherwise the row's expiry
     * decides whether the row is broken and announced, and the caller is queued or refused.
     * Returns null only when the caller was queued.
     */
    private ILock acquireDBLock(LockInfo lockInfo, boolean block, String holderID, long expiryTime)
        throws B2BException
    {
        //VM does not hold this lock. TRY ACQUIRE DB LOCK!
        int lockState = lockInDB(lockInfo, new Long(expiryTime));
        String lockID = lockInfo.mLockID;
        if (lockState == LOCK_STATE_DB_ERROR) {
            throw new B2BException ("Lock not acquired.  Error accessing the database. Lock ID:" + lockID);
        } else if (lockState == LOCK_STATE_ACQUIRED) {
            DEBUG("LockID: " + lockID + "   Lock allocated to this thread. " + "current time: " + new Date() +
                    "  expiry time: " + expiryTime);
                LockImpl lockImpl = null;
                // Marks this instance as holder under the caller's ID; release and renew later
                // compare against this name.
                lockInfo.addLockHolderInfo(holderID);
            long timeInMS = (new Date()).getTime();
            // The handle expires expiryTime ms after now on the local clock; for example, 30000 at
            // local time T gives T+30000.
            long expTimeInMS = timeInMS + expiryTime;
            Date expDate = new Date(expTimeInMS);
            lockImpl = new LockImpl(lockID, expDate);
            // Wakes the monitor so it rescans and can schedule a wake-up for this new hold's
            // expiry.
            notifyMonitor();
            return lockImpl;
        } 
        // Thread doesnt get Lock, so check if lock has expired
        int lockExpiredState = lockExpired(lockInfo);
        if ( lockExpiredState == LOCK_STATE_DB_ERROR) {
            throw new B2BException ("Cannot acquire lock. Error accessing database. Lock ID:" + lockID);
        } else  if ( lockExpiredState == LOCK_STATE_EXPIRED ){
            // lockExpired has deleted the row, and the finally announces that even when the
            // non-blocking request is refused, so queued waiters elsewhere still get a chance.
            try {
                if (block)
                    lockInfo.addWaitingThread(holderID, Thread.currentThread(), expiryTime);
                else if ( ! lockInfo.addNonBlockingThread(holderID, Thread.currentThread(), expiryTime)) {
                    throw new B2BException ("Lock could not be acquired for this non blocking request. Lock ID:" + lockID);
                }
            } finally {
                //Notify all DBLock instances that the expired lock was released.
                sendNotification(lockInfo);
            }
        } else {
            //lock_state_token_taken_not_expired: lock token acquired but lock
            //not expired to this VM. suspend current thread
            if (!block)
                throw new B2BException ("Lock could not be acquired for this non blocking request. Lock ID:" + lockID);
            // Any other state, including a row that vanished after the failed insert, queues a
            // blocking caller to wait for a notification.
            lockInfo.addWaitingThread(holderID, Thread.currentThread(), expiryTime);
        }
        return null;
    }

    /**
     * When this instance holds the lock and its local expiry has not passed, answers without a
     * database round trip; otherwise asks the database. Deadlock and bad-connection results are
     * retried, giving at most three attempts (counter 0, 1, 2), and become LOCK_STATE_DB_ERROR if
     * the last attempt also fails.
     */
    private int lockExpired(LockInfo lockInfo) throws B2BException {
        Date currentTime = new Date();
        if (lockInfo.mVMHoldingLock) {
            Date expDate = lockInfo.mLockHolderExpiry;
            if (currentTime.before(expDate)) {
                //Lock in this instance of DBLock. Not expired.
                DEBUG("LockID: " + lockInfo.mLockID + "  Lock in DBLock instance. Lock NOT expired. current time: " + currentTime.getTime());
                return LOCK_STATE_NOT_EXPIRED;
            }
        }
        int returnCode = LOCK_STATE_DB_ERROR;
        int retryCounter = 0;
        boolean bRetry = false;
        do {
            bRetry = false;
            returnCode = releaseLockInDBIfExpired(lockInfo);
            if (returnCode == LOCK_STATE_DB_DEADLOCK) {
                bRetry = true;
                retryCounter ++;
                returnCode = LOCK_STATE_DB_ERROR;
            }
        } while (bRetry && retryCounter <= MAX_RETRY_COUNT);
        return returnCode;
    }
    
    /**
     * Releases by the handle's lock ID and the current thread's name, so the requesting thread
     * must do the release. The handle is invalidated even if the release throws, after which
     * isLockValid returns false. In file-lock mode the wrapped file lock is released instead.
     */
    public void releaseLock(ILock locker) throws B2BException {
        if (useFLock) {
            flock.releaseLock(((LockImpl)locker).getFlock());
            return;
        }
        LockImpl impl = (LockImpl) locker;
        String id = impl == null ? null : impl.getLockID();
        try {
            releaseLock(id);
        } finally {
            if (impl != null)
                impl.invalidateLock();
        }
    }
    public void releaseLock(String lockID) throws B2BException {
        releaseLock(Thread.currentThread().getName(), lockID);
    }
    /**
     * Does nothing when this instance has no cache entry for the ID, for example a lock never
     * requested here or already fully released.
     */
    public void releaseLock(String holderID, String lockID) throws B2BException {
        LockInfo lockInfo = retrieveLockInfo(lockID, false);
        if (lockInfo == null) 
            return;
        DEBUG("Release lock: " + lockID + " seqNo: " + lockInfo.mLockHolderSeqNo + " holder: " + holderID);
        synchronized (lockInfo) { 
            releaseLock(lockInfo, holderID);
        }
    }
    /**
     * Order matters. The reference is dropped first. The row is then read under a row lock and
     * deleted only if its sequence number is still the one this instance wrote, so a row re-taken
     * by another instance after expiry is left alone. Last, the local holder state is cleared and
     * a notification with the released number is broadcast.
     */
    private void releaseLock(LockInfo lockInfo, String holderID) throws B2BException {
        if (lockInfo.mVMHoldingLock  && lockInfo.isHolder(holderID)) {
            //Need reference count to zero out before remove from cache.
            releaseLockInfo(lockInfo.mLockID);
            // Means the VM owns the lock, SELECT the table row.
            String sqlString = generateSelectStmt();
            PreparedStatement pstmt=null;
            ResultSet rs = null;
            String lockID = lockInfo.mLockID;

            int retryCounter = 0;
            boolean bRetry = false;
            BCDBTransaction dbTrans=null;
            // The instance monitor serializes this database work with lockInDB, renew and
            // releaseLockInDBIfExpired, which lock the same object.
            synchronized (this) {
            do {
                bRetry = false;
                try {
                    // A transaction invalidated after a bad connection is replaced on the next
                    // attempt; a valid one is reused.
                    if (dbTrans==null || !dbTrans.isValid()){
                        dbTrans=startTransaction();
                    }
                } catch (B2BException b2be) {
                    throw b2be;
                }
                try {
                    DEBUG("LockID: " + lockID + "  lock db record before release. sql:" + sqlString);
                    pstmt=createStatement(dbTrans, sqlString);
                    pstmt.setString(1,lockID);
                    rs=pstmt.executeQuery();

                    DEBUG("LockID: " + lockID + "  Acquired db row lock.");
                    // If the number cannot be normalized, seqNo stays 0 and the comparison below
                    // treats the row as belonging to another holder unless the stored number is
                    // also 0.
                    if (rs.next()) {
                        int seqNo = 0;
                        Object seqNoObject = rs.getObject(SEL_COL_SEQNO);
                        try {
                            seqNo = ((Integer)JDBCUtil.normalizeNumber(seqNoObject)).intValue();
                        } catch (Exception e){
                            DEBUG("DBLock::releaseLock >>> JDBCUtil.normalizeNumber");
                        }
                        //must release this, this new statement will be used below.
                        JDBCUtil.releasePreparedStatement(pstmt);
                        pstmt=null;
                        // Equal numbers mean the row is still the one this instance inserted.
                        // Example: inserted with 41 and the row still holds 41, so it is deleted;
                        // if the row now holds 97 because another instance broke and re-took it,
                        // it is kept.
                        if (seqNo == lockInfo.mLockHolderSeqNo) {
                            //The same VM. DELETE ROW.
                            String deleteSQL = generateDeleteStmt();
                            pstmt=createStatement(dbTrans, deleteSQL);
                            pstmt.setString(DEL_COL_LOCKID, lockID);
                            DEBUG("LockID: " + lockID + "   Remove row: sql:" + deleteSQL);
                            pstmt.execute();
                            DEBUG("LockID: " + lockID + "  Remove complete.");
                        } else {
                            //Another VM instance has acquired the lock. Don't delete the row;
                            //the notification is still sent below.
                            DEBUG("LockID: " + lockID + "   Another DBLock instance has acquired the lock. Skip DB delete.");
                        }    
                        //since no error occured, commit the db update
                        dbTrans.getConnection().commit();
                    } else {
                        //Lock is not found in database.
                        if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
                        // Returning here skips the notification and leaves the local holder fields
                        // as they are.
                        return;
                    }
                } catch (SQLException sqle) {
                    try {
                    	if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
                    }
                    catch (Exception exx) { 
                        TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
                        TracerFactory.getTracer().error(exx);
                    }

                    // Deadlocks are retried here without a counter check; the loop condition stops
                    // once retryCounter exceeds MAX_RETRY_COUNT.
                    if (isDeadlockBreak(sqle)) {
                        retryCounter ++;
                        DEBUG("LockID: " + lockID + "   DEADLOCK BREAK in releasing lock." +
                                " Retry the transaction. (retry count: " + retryCounter + ")");
                        bRetry = true;
                        continue;
                    }
                    // A broken connection is handed back as bad and the transaction invalidated,
                    // so the next attempt opens a fresh one.
                    if (DBConnectionPoolManager.isBadConnection(sqle) || DBConnectionPoolManager.isBadConnection(mDBType,dbTrans.getConnection())) {
                        if (dbTrans.isValid()) {
                            freeBadDBConnection(dbTrans.getConnectionEntry());
                            dbTrans.invalidate();
                        }
                        bRetry = true;
                        retryCounter++;
                        DEBUG("LockID: " + lockID + "   BAD DB connection. " +
                                sqle.getMessage() + ". Retry the transaction. (retry count: " + retryCounter + ")");
                        continue;
                    } else {
                        throw new B2BException("Error release lock '" + lockID + "'", sqle);
                    }
                } catch (B2BException b2be) {
                    try {
                    	if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
                    }
                    catch (Exception exx) { 
                        TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
                        TracerFactory.getTracer().error(exx);
                    }

                    // Failures from statement creation arrive as B2BException; those wrapping a
                    // bad-connection SQLException are retried the same way.
                    if (b2be.getSubException() instanceof SQLException) {
                        SQLException sqle = (SQLException)b2be.getSubException();
                        if (DBConnectionPoolManager.isBadConnection(sqle) || DBConnectionPoolManager.isBadConnection(mDBType,dbTrans.getConnection())) {
                            if (dbTrans.isValid()) {
                                freeBadDBConnection(dbTrans.getConnectionEntry());
                                dbTrans.invalidate();
                            }
                            bRetry = true;
                            retryCounter++;
                            DEBUG("LockID: " + lockID + " BAD DB connection. " +
                                    sqle.getMessage() + ". Retry the transaction. (retry count: " + retryCounter + ")");
                            continue;
                        }
                    }
                    throw b2be;
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (SQLException se) {
                            TracerFactory.getTracer().error("DBLock::releaseLock >>> close result set " + se.getMessage());
                            TracerFactory.getTracer().error(se);
                        } finally {
                            rs = null;
                        }
                    }
                    if (pstmt != null) {
                        try {
                            JDBCUtil.releasePreparedStatement(pstmt);
                        } catch (SQLException se) {
                            TracerFactory.getTracer().error("DBLock::releaseLock >>> release prepared statement " + se.getMessage());
                            TracerFactory.getTracer().error(se);
                        } finally {
                            pstmt = null;
                        }
                    }
                    try {
                        // The connection is kept across retries and freed only on the final pass;
                        // an invalidated transaction was already handed back as bad.
                        if ((!bRetry || retryCounter > MAX_RETRY_COUNT) && dbTrans.isValid())
                            freeDBConnection(dbTrans.getConnectionEntry());
                    } catch (Exception se) {
                        //Ignore
                        TracerFactory.getTracer().error("DBLock::releaseLock >>> freeDBConnection " + se.getMessage());
                        TracerFactory.getTracer().error(se);
                    }
                }   
            } while (bRetry && retryCounter <= MAX_RETRY_COUNT );
          }      
            // Recorded so sendNotification broadcasts the number of the hold just released. If
            // every retry failed, the loop ends without throwing and this in-memory release still
            // happens.
            lockInfo.mExpiredLockSeqNo = lockInfo.mLockHolderSeqNo;
            //Release the lock, remove information about lock holder.
            lockInfo.removeLockHolderInfo();
            
            DEBUG(" Lock released. Lock id: " + lockInfo.mLockID +  "  seq no: " + lockInfo.mExpiredLockSeqNo);
            
            //send notification to all other DBLock instance in VM.
            sendNotification(lockInfo);
            
        } else {
            //Lock already released or another thread adds prev lock into the queue. Do nothing.
            DEBUG("LockID: " + lockInfo.mLockID + "  Lock already released or this thread does not hold the current lock. Op skipped.");
        }
    }
    
    /**
     * Extends the hold. The row gets a new LOCKTIME from the database clock and the new duration,
     * and the handle's expiry moves to now plus expiryTime. The sequence number is kept, so
     * notifications tied to this hold still match. In file-lock mode the handle is returned
     * unchanged.
     */
    public ILock renew(ILock iLock, long expiryTime) throws B2BException {
        if (useFLock)
            return iLock;
        LockInfo lockInfo = null;
        if (iLock != null) {
            String lockID = iLock.getLockID();
            DEBUG(" Renew lock. Lockid:" + lockID);
            lockInfo = retrieveLockInfo(lockID, false);
        }
        // Only a lock present in this instance's cache can be renewed.
        if (lockInfo == null) {
            throw new B2BException("LockID: " + iLock.getLockID() + "   Lock does not exist in this owner");
        }
        ILock lock=null;

        synchronized (lockInfo) {
            lock= renew(iLock, lockInfo, expiryTime);
        }
        return lock;
    }
    /**
     * Retries deadlocks and bad connections while retryCounter < MAX_RETRY_COUNT, so at most three
     * attempts. Any final failure clears this instance's holder state before the exception
     * propagates, so a failed renew also gives up the local hold.
     */
    private ILock renew(ILock iLock, LockInfo lockInfo, long expiryTime) throws B2BException {
        generateSelectStmt();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String lockID = lockInfo.mLockID;
        
        int retryCounter = 0;
        boolean bRetry = false;
        BCDBTransaction dbTrans=null;
        synchronized (this) {
        do {
            bRetry = false;
            try {
                if (dbTrans == null || !dbTrans.isValid()) {
                    dbTrans = startTransaction();
                }
            } catch (B2BException b2be) {
                throw b2be;
            }
            try {
                pstmt = JDBCUtil.fetchPreparedStatement(dbTrans.getConnection(), generateSelectStmt());
                pstmt.setString(1, lockID);
                rs = pstmt.executeQuery();

                int seqNo = 0;
                if (rs.next()) {
                    Object seqNoObject = rs.getObject(SEL_COL_SEQNO);
                    seqNo = ((Integer)JDBCUtil.normalizeNumber(seqNoObject)).intValue();
                    // A different number means the row was broken and re-taken elsewhere. The
                    // exception thrown here passes through the catch below, which rolls back and
                    // rethrows it unchanged.
                    if (seqNo != lockInfo.mLockHolderSeqNo) {
                    	TracerFactory.getTracer().debug(" renew Lock " + lockID + " error : seqNo from DB(" + seqNo + ") is defferent from the value in memory(" + lockInfo.mLockHolderSeqNo + ").");
                        lockInfo.removeLockHolderInfo();
                        throw new B2BException(" Error renewing the lock. Lock no longer held by this owner. Lock ID: " + lockID);
                    } else {
                        JDBCUtil.releasePreparedStatement(pstmt);
                        pstmt = null;
                        //Update lock info.
                        pstmt = JDBCUtil.fetchPreparedStatement(dbTrans.getConnection(), generateUpdateStmt());
                        pstmt.setLong(UPD_COL_EXP_TIME, expiryTime);
                        pstmt.setString(UPD_COL_LOCKID, lockID);
                        pstmt.execute();
                        //since no error occured, commit the transaction
                        dbTrans.getConnection().commit();
                        // Re-asserts the holder with the same name. mLockHolderExpiry keeps its
                        // old value; once that time passes, lockExpired reads the row, finds the
                        // renewed time and refreshes it.
                        lockInfo.addLockHolderInfo(lockInfo.mLockHolderName);

                        LockImpl lockImpl = (LockImpl) iLock;
                        long timeInMS = (new Date()).getTime();
                        long expTimeInMS = timeInMS + expiryTime;
                        Date expDate = new Date(expTimeInMS);
                        // Example: expiryTime 60000 renewed at local time T moves the handle's
                        // expiry to T+60000.
                        lockImpl.mExpiryTime = expDate;
                    }
                } else {
                    //Lock is not found in database.
                    throw new B2BException (" Error renewing the lock. Lock not found in database. LockID: " + lockID);                    
                }


            } catch (BadDBConnectionException bdbe) {
                try {
                	if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
                }
                catch (Exception exx) { 
                    TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
                    TracerFactory.getTracer().error(exx);
                }

                if (dbTrans.isValid()){
                    freeBadDBConnection(dbTrans.getConnectionEntry());
                    dbTrans.invalidate();
                }
                // At most two retries; a third bad connection gives up the local hold and
                // rethrows.
                if (retryCounter < MAX_RETRY_COUNT) {
                    bRetry = true;
                    retryCounter++;
                    DEBUG("LockID: " + lockID + " BAD DB connection. " +
                            bdbe.getMessage() + ". Retry the transaction. (retry count: " + retryCounter + ")");
                    continue;
                }else{
                    lockInfo.mVMHoldingLock = false;
                    lockInfo.removeLockHolderInfo();
                    throw bdbe;
                }

            } catch (Exception e) {
                // All other exceptions, including B2BException
                try {
                	if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
                }
                catch (Exception exx) { 
                    TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
                    TracerFactory.getTracer().error(exx);
                }
                if (e instanceof SQLException){
                    SQLException sqle = (SQLException)e;
                    if (isDeadlockBreak(sqle) && retryCounter < MAX_RETRY_COUNT ) {
                        retryCounter ++;
                        DEBUG("LockID: " + lockID + "  DEADLOCK BREAK in renewing lock." +
                                " Retry the transaction. (retry count: " + retryCounter + ")");
                        bRetry = true;
                        continue;
                    }
                    
                    if (DBConnectionPoolManager.isBadConnection(sqle) || DBConnectionPoolManager.isBadConnection(mDBType,dbTrans.getConnection())) {
                        if (dbTrans.isValid()) {
                            freeBadDBConnection(dbTrans.getConnectionEntry());
                            dbTrans.invalidate();
                        }
                        if (retryCounter < MAX_RETRY_COUNT) {
                            bRetry = true;
                            retryCounter++;
                            DEBUG("LockID: " + lockID + "   BAD DB connection. " +
                                    sqle.getMessage() + ". Retry the transaction. (retry count: " + retryCounter + ")");
                            continue;
                        }
                    }
                }
                    lockInfo.mVMHoldingLock = false; 
                    lockInfo.removeLockHolderInfo();
                    if (e instanceof B2BException) {
                    throw (B2BException)e;
                    }
                    throw new B2BException(" Error renewing the lock", e);
                } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (SQLException se) {
                        TracerFactory.getTracer().error("DBLock::renew >>> close result set " + se.getMessage());
                        TracerFactory.getTracer().error(se);
                    } finally {
                        rs = null;
                    }
                }
                if (pstmt != null) {
                    try {
                        JDBCUtil.releasePreparedStatement(pstmt);
                    } catch (SQLException se) {
                        TracerFactory.getTracer().error("DBLock::renew >>> release prepared statement " + se.getMessage());
                        TracerFactory.getTracer().error(se);
                    } finally {
                        pstmt = null;
                    }
                }
                try { 
                    if ((!bRetry || retryCounter > MAX_RETRY_COUNT) && dbTrans.isValid())
                        freeDBConnection(dbTrans.getConnectionEntry());
                } catch (Exception se) {
                    //Ignore
                    TracerFactory.getTracer().error("DBLock::renew >>> freeDBConnection" + se.getMessage());
                    TracerFactory.getTracer().error(se);
                }
            }
        } while (bRetry && retryCounter <= MAX_RETRY_COUNT );
        }         //lockInfo.mLockHolderSeqNo doesn't need to be updated

        DEBUG(" Renew lock complete. Lockid:" + iLock.getLockID());
        return iLock;
    }
    
    /**
     * Reads the row under a row lock and compares the database clock with LOCKTIME plus the stored
     * duration, deleting the row once that moment has passed. Returns NOT_EXPIRED after refreshing
     * the local expiry, NOT_IN_DB, EXPIRED after the delete, DB_DEADLOCK for deadlocks and bad
     * connections so lockExpired retries them, or DB_ERROR.
     */
    private synchronized int releaseLockInDBIfExpired(LockInfo lockInfo) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BCDBTransaction dbTrans=null;
        try{
            dbTrans=startTransaction();
        }catch (B2BException b2be){
            TracerFactory.getTracer().error("DBLock::releaseLockInDBIfExpired failed to get db connection, message: " + b2be.getMessage());
            TracerFactory.getTracer().error(b2be);
            return LOCK_STATE_DB_ERROR;

        }
        
        try {
            //DB is connected.
            String lockID = lockInfo.mLockID;
            DEBUG("LockID: " + lockID + " DBLock::releaseLockInDBIfExpired for " + lockID);

            String sqlString = generateSelectStmt();
            DEBUG("sql: " + sqlString + " lockID: " + lockID);
            DEBUG(("DBLock::releaseLockInDBIfExpired before query_for_update lockID " + lockID));

            pstmt = JDBCUtil.fetchPreparedStatement(dbTrans.getConnection(), sqlString);

            pstmt.setString(1, lockID);

            rs = pstmt.executeQuery();
            DEBUG("DBLock::releaseLockInDBIfExpired after query_for_update lockID " + lockID);
            // Local time is read after the query so the local expiry can be re-based below when
            // the two clocks differ.
            long currentSystemTime = (new Date()).getTime();
            //The selected row stays locked until the transaction ends, so the fetched
            //seqNo and expiry information belong together.

            int seqNo = 0;

            long expTime = 0;
            Timestamp lockTime = null;
            Integer expiryTime = null;
            if (rs.next()) {
                lockTime = rs.getTimestamp(SEL_COL_LOCKTIME);
                //expiryTime is the lock duration in milliseconds
                Object expiryTimeObj = rs.getObject(SEL_COL_EXPIRY_TIME);
                expiryTime = ((Integer)JDBCUtil.normalizeNumber(expiryTimeObj));
                Object seqNoObject = rs.getObject(SEL_COL_SEQNO);
                seqNo = ((Integer)JDBCUtil.normalizeNumber(seqNoObject)).intValue();
                //get the db machine time 
                Timestamp currentTimestampInDB = rs.getTimestamp(SEL_COL_SYSTIMESTAMP);
                long currentTimeinMSinDB = currentTimestampInDB.getTime();
                // Expiry moment in database time; for example, LOCKTIME at 1,000,000 ms with
                // EXPIRYTIME 30000 expires at 1,030,000 ms.
                expTime = lockTime.getTime() + expiryTime.intValue();
                DEBUG("LockID: " + lockID + " current time in db: " + currentTimestampInDB + " Cur time(ms): "+
                        currentTimeinMSinDB +"  exp time: " + expTime);

                JDBCUtil.releasePreparedStatement(pstmt);
                pstmt = null;
                // Equal times still count as held.
                if (currentTimeinMSinDB <= expTime) {
                    //lock not expired.
                    DEBUG("LockID: " + lockID + " Lock NOT expired. seq no: " + seqNo);
                    //the local expiry is used for scheduling the monitor thread;
                    //it is derived from the remaining duration in database time.
                    if (currentTimeinMSinDB < currentSystemTime) {
                        // The database clock is behind the local one, so the remaining time is
                        // added to local now. Example: database now 1,000, local now 1,500, expiry
                        // 1,800 gives a duration of 800 and a local expiry of 2,300.
                        long duration = expTime - currentTimeinMSinDB;
                        lockInfo.mLockHolderExpiry = new Date(currentSystemTime + duration);

                    } else {
                        lockInfo.mLockHolderExpiry = new Date(expTime);
                    }
                    dbTrans.getConnection().commit();
                    return LOCK_STATE_NOT_EXPIRED;
                }
                DEBUG("LockID: " + lockID + "  lock EXPIRED.  seq no: " + seqNo + " expiry: " + expTime +
                        "  lock timestamp: " + lockTime.getTime());
                // Deleting the expired row frees the lock ID for the next insert; the commit also
                // ends the row lock taken by the select.
                String deleteSQL = generateDeleteStmt();
                DEBUG("LockID: " + lockID + "  sql: " + deleteSQL);
                pstmt = JDBCUtil.fetchPreparedStatement(dbTrans.getConnection(), deleteSQL);
                pstmt.setString(1, lockID);
                pstmt.execute();
                dbTrans.getConnection().commit();
                DEBUG("LockID: " + lockID + "   removed the lock held by " + lockInfo.mLockHolderName +"  seq no: " + seqNo);
                // Clears any local hold and records the broken hold's number, which
                // sendNotification then broadcasts so the instance that wrote that number drops
                // its hold.
                lockInfo.removeLockHolderInfo();
                lockInfo.mExpiredLockSeqNo = seqNo;
            }else {
                DEBUG("LockID: " + lockID + " lock not found in DB");
                if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
                return LOCK_STATE_NOT_IN_DB;
            }

        } catch (BadDBConnectionException bdbe) {
            try {
            	if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
            }
            catch (Exception exx) { 
                TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
                TracerFactory.getTracer().error(exx);
            }

            DEBUG("LockID: " + lockInfo.mLockID + "   BAD DB connection. " + bdbe.getMessage());
            // Bad connections are reported as DB_DEADLOCK so that lockExpired retries them.
            return LOCK_STATE_DB_DEADLOCK;
        } catch (Exception e) {
            try {
            	if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
            }
            catch (Exception exx) { 
                TracerFactory.getTracer().error("Fail to rollback DB update, message : " + exx.getMessage());
                TracerFactory.getTracer().error(exx);
            }
            
            if (e instanceof SQLException) {
                SQLException sqle = (SQLException)e;
                DEBUG("LockID: " + lockInfo.mLockID + "  SQL Exception. Error code: " + sqle.getErrorCode());

                if (isDeadlockBreak(sqle)) {
                    DEBUG("LockID: " + lockInfo.mLockID + "   DEADLOCK BREAK in releasing expired lock.");
                    return LOCK_STATE_DB_DEADLOCK;
                }

                if (DBConnectionPoolManager.isBadConnection(sqle) || DBConnectionPoolManager.isBadConnection(mDBType,dbTrans.getConnection())) {
                    
                    if (dbTrans.isValid()) {
                        freeBadDBConnection(dbTrans.getConnectionEntry());
                        dbTrans.invalidate();
                    }
                    DEBUG("LockID: " + lockInfo.mLockID + "   BAD DB connection. " + sqle.getMessage());
                    return LOCK_STATE_DB_DEADLOCK;
                }
            }
            DEBUG("LockID: " + lockInfo.mLockID + "   DB ERROR:" + e.getMessage());
            return LOCK_STATE_DB_ERROR;
        } finally {
            if (rs != null){
                try {
                    rs.close();
                }
                catch (SQLException se) {
                	TracerFactory.getTracer().error("DBLock::releaseLockInDBIfExpired >>> close result set " + se.getMessage());
                	TracerFactory.getTracer().error(se);
                } finally {
                    rs = null;
                }
            }
            if (pstmt != null) {
                try {
                    JDBCUtil.releasePreparedStatement(pstmt);
                } catch (SQLException se) {
                	TracerFactory.getTracer().error("DBLock::releaseLockInDBIfExpired >>> release prepared statement " + se.getMessage());
                	TracerFactory.getTracer().error(se);
                } finally {
                    pstmt = null;
                }
            }
            // Only valid transactions are freed here; an invalidated one was already handed back
            // as bad.
            if(dbTrans.isValid()) 
                try {
                    freeDBConnection(dbTrans.getConnectionEntry());
                } catch (Exception se) {
                    //Ignore
                	TracerFactory.getTracer().error("DBLock::releaseLockInDBIfExpired >>> freeDBConnection " + se.getMessage());
                	TracerFactory.getTracer().error(se);
                }
        }
        return LOCK_STATE_EXPIRED;
    }
    
    /**
     * Publishes the lock ID with mExpiredLockSeqNo, so callers must set that field first. Returns
     * without sending in file-lock mode or before createJMSSubscriber has set the transport and
     * JMSUtil.
     */
    private void sendNotification(LockInfo lockInfo) throws B2BException {
        if (useFLock)
            return;
        if (jmsTransport == null || jmsUtil == null )
            return;
        String lockID = lockInfo.mLockID;
        int seqNo = lockInfo.mExpiredLockSeqNo;
        DEBUG("LockID: " + lockID + "    Sending Lock RELEASE notification at " +
                new Date() + " seq no: " + seqNo);
        try {
            MapMessage msg = m_update_alert_sender_session.createMapMessage();
            msg.setString(AE_FIELD_LOCK_ID, lockID);
            msg.setInt(AE_FIELD_LOCK_SEQ_NO, seqNo);
            // The cached producer is created only once and is not recreated after a JMS reconnect.
            if (useCashedProducer) {
                if (cachedProducer == null) {
                	DEBUG("BC-11367- using cachedJmsProducer:true");
                    cachedProducer = m_update_alert_sender_session.createProducer(jmsUtil.getOrCreateTopic(m_update_alert_sender_session,jmsTopicName));               
                }
                cachedProducer.send(msg);
            } else {
                // Without caching, a producer is created and closed for each message.
                MessageProducer producer = m_update_alert_sender_session.createProducer(jmsUtil.getOrCreateTopic(m_update_alert_sender_session,jmsTopicName));               
                try {
                    producer.send(msg);
                } finally {
                    producer.close();
                }
            }

        } catch (JMSException jmse) {
            throw new B2BException("Error sending notification for lock release. ID:" + lockID, jmse);
        }
    }

    /**
     * Entry point for the listener thread. Without a cache entry this instance neither holds nor
     * waits for the lock, so the message is ignored. No reference is taken; the work runs under
     * the entry's monitor.
     */
    protected void lockReleaseNotification(String lockID, int seqNo) {
        DEBUG("LockID: " + lockID + "  lock release notification at" +
                new Date() + " lock ID: " + lockID + "  seq no: " + seqNo);
        LockInfo lockInfo = retrieveLockInfo(lockID, false);
        if (lockInfo == null) { 
            // DBLock instance does not wait for locks.
            // ignore the message.
            DEBUG("LockID: " + lockID + "  DBLock instance not waiting for this lock. Ignore.");
            return; 
        }
        synchronized (lockInfo) {
            onLockRelease(lockInfo, seqNo);
        }
    }
    
    /**
     * Runs under the LockInfo monitor. A matching sequence number means the message concerns this
     * instance's own hold, so the hold is dropped. Then, if anyone waits, the row is inserted on
     * behalf of the next waiter and that waiter's thread is interrupted out of its sleep in
     * grabLock.
     */
    private void onLockRelease(LockInfo lockInfo, int seqNo) {

        String lockID = lockInfo.mLockID;

        if (lockInfo.mVMHoldingLock || lockInfo.isThreadWaiting()) {
			// A local hold with a different number is still valid, so the message concerns an
			// older hold and the waiters stay queued.
			if(lockInfo.mVMHoldingLock && lockInfo.mLockHolderSeqNo != seqNo){ 
				// expired lock notification. ignore!
				DEBUG("LockID: " + lockID + "  Lock release notifincation : stray message. lockid seq no: " + seqNo);
				return;
			}
			if (lockInfo.mVMHoldingLock && lockInfo.mLockHolderSeqNo == seqNo){			
				//the lock held by the lock instance is broken.
				DEBUG("LockID: " + lockID + "  Lock held by this DBLock instance broken.");
				lockInfo.removeLockHolderInfo();
			}
			if (!lockInfo.isThreadWaiting()) { 
				// no thread is waiting for this lock. 
				DEBUG("LockID: " + lockID + " No thread waiting for this lock. Remove the entry.");
				return; 
			}
			// The non-blocking waiter is served before queued blocking waiters. getWaitingThread
			// is reached only when the slot is empty, and isThreadWaiting has then proved the
			// queue non-empty.
			LockHolderInfo waitingThread = lockInfo.nonBlockingThread;
			if (waitingThread == null) {
				waitingThread = lockInfo.getWaitingThread();
			}
			long expiry = waitingThread.expiryTime;
			// get local DBlock instance in VM to acquire the lock from DB.
			int lockState = 0;
			DEBUG("LockID: " + lockID + "  Trying to acquire lock");
			// The insert uses the waiter's requested duration, so the resulting expiry matches
			// what that waiter asked for.
			lockState = lockInDB(lockInfo, new Long(expiry));
			DEBUG("LockID: " + lockID + " Lock state in RV call back:" + lockState);
			if (lockState == LOCK_STATE_ACQUIRED) {
					LockHolderInfo nonBlockingThread = lockInfo.nonBlockingThread;
					// got the lock, update lock holder information.
					if (nonBlockingThread == null) {
						// The head of the FIFO queue is dequeued and made holder before it is
						// interrupted, so grabLock sees isHolder true when it wakes.
						LockHolderInfo blockingThread = lockInfo.getWaitingThread();
						lockInfo.waitingThreads.remove(blockingThread);
						lockInfo.addLockHolderInfo(blockingThread.holderID);
						if (lockInfo.waitingThreads.size() == 0) {
	                    }

						DEBUG("LockID: " + lockID + " Assign lock to " + blockingThread.holderID);

						blockingThread.mThread.interrupt();
						notifyMonitor();
					} else {
					    //non blocking thread. Assign the
							// lock to the thread and interrupt it.
					    lockInfo.addLockHolderInfo(nonBlockingThread.holderID);
	                    // The slot stays set; the woken thread clears it itself through
	                    // removeWaitingThread.
	                    nonBlockingThread.mThread.interrupt();
	                    notifyMonitor();
	                    DEBUG("LockID: " + lockID + " Assign lock to " + nonBlockingThread.holderID);
						
					}				
				} else {
	                // The lock was taken elsewhere. Blocking waiters keep waiting for the next
	                // notification, while the non-blocking waiter is woken at once and fails its
	                // holder check with TimeoutException.
	                LockHolderInfo nonBlockingThread = lockInfo.nonBlockingThread;
	                // wake the non blocking thread, if there's any
	                if (nonBlockingThread != null) {
	                    nonBlockingThread.mThread.interrupt();
	                }   
			}
        } else {
            //this DBLock instance not holding lock and no waiting thread. Ignore.
            DEBUG("LockID: " + lockID + " This DBLock instance not holding lock and no waiting thread. Ignore.");
		}
	}
    
    protected DBLockTransEntry createEntry() {
    	return new DBLockTransEntry();
    }
    /**
     * Inserts the lock row; a duplicate key means another owner holds it and yields
     * LOCK_STATE_FAILED. In normal mode the sequence number mixes the local time of day with a
     * random value. In strong mode, enabled by the system property, the row is inserted with -1
     * and then updated with a number built from the database timestamp read back in the same
     * transaction. On success the number and the local expiry are stored on lockInfo.
     */
    private int lockInDB(LockInfo lockInfo, Long expiryTime) {
    	//1 normal mode (default),  2 strong mode. set BC system property "bc.DBLock.strongMode.enable" to true for strong mode.
    	boolean strong = "true".equals(System.getProperty("bc.DBLock.strongMode.enable"));
        String lockID = lockInfo.mLockID;
        Date currentTime = new Date();
        Calendar calendar = new GregorianCalendar();
        // Example: local time 3:25:10.500 gives 3*10000000 + 25*100000 + 10*1000 + 500 =
        // 32,510,500. The largest value, 115,959,999 plus a random value below 999,999,999, stays
        // under the int limit.
        int origianlSeqNo = calendar.get(Calendar.HOUR) * 10000000 + calendar.get(Calendar.MINUTE)* 100000 + calendar.get(Calendar.SECOND)* 1000 + calendar.get(Calendar.MILLISECOND);
        int randomNo = new Random().nextInt(999999999);
        int lockNo = origianlSeqNo+randomNo;
        if (!strong) DEBUG("LockID: " + lockID +  " generate sequence number " + lockNo + " = " + origianlSeqNo + " + " + randomNo);
        boolean bRetry = false;
        int retryCounter = 0;
        PreparedStatement pstmt = null;
        PreparedStatement selectPstmt = null;
        PreparedStatement updatePstmt = null;
        ResultSet rs = null;
        int resultCode = LOCK_STATE_ACQUIRED;
        BCDBTransaction dbTrans=null;
        // Each pass holds the instance monitor. A continue jumps to the loop test, but the catch
        // blocks retry only while retryCounter < MAX_RETRY_COUNT, giving at most three attempts.
        do {
            bRetry = false;
            synchronized(this) {
	            try {
            		if (dbTrans == null || !dbTrans.isValid()) {
		        	    dbTrans=startTransaction();
            		}
       	            // The value order must match insertStmt's placeholders: LOCKID, EXPIRYTIME,
       	            // LOCK_OWNER, SEQ_NUMBER.
       	            ArrayList values=new ArrayList();
       	            values.add(lockID);
       	            values.add(expiryTime);
       	            values.add(mBCEngineName);
		            if (strong) {
		            	DEBUG("LockID: " + lockID +  " the sequence number set to -1 when insert record.");
		            	values.add(new Integer(-1));
		            }else {
		            	DEBUG("LockID: " + lockID +  " the sequence number set to " + lockNo + " when insert record.");
		            	values.add(new Integer(lockNo));
		            }
	                // Taken just before the insert; the local expiry stored below is this time
	                // plus expiryTime.
	                currentTime = new Date();               
                    pstmt = JDBCUtil.fetchPreparedStatement(dbTrans.getConnection(), insertStmt);
                    executeTransactionStatement(dbTrans, pstmt, values);  

		            if (strong) {
		            	DEBUG("LockID: " + lockID +  " select timestamp from database.");
		                selectPstmt = createStatement(dbTrans, generateSelectStmt());
		                selectPstmt.setString(1, lockID);
		                rs = selectPstmt.executeQuery();
		            	if (rs.next()) {
		            		// Column 4 is the database's current timestamp from the select, not
		            		// LOCKTIME. Example: database time 7:02:03.004 gives 7*10000000 +
		            		// 2*100000 + 3*1000 + 4 = 70,203,004.
		            		Timestamp dbTime = rs.getTimestamp(4);
		            		calendar.setTime(dbTime);
		            		lockNo = calendar.get(Calendar.HOUR) * 10000000 + calendar.get(Calendar.MINUTE)* 100000 + calendar.get(Calendar.SECOND)* 1000 + calendar.get(Calendar.MILLISECOND); 		
		            		updatePstmt = JDBCUtil.fetchPreparedStatement(dbTrans.getConnection(), generateUpdateSeqnoStmt());
		                    updatePstmt.setLong(1, lockNo);
		                    updatePstmt.setString(2, lockID);
			                DEBUG("LockID: " + lockID +  " update sequence number to " + lockNo + ".");
		                    // Exactly one updated row confirms the inserted row; anything else
		                    // becomes an SQLException handled by the SQLException branch below.
		                    if (updatePstmt.executeUpdate() == 1) {
			                	DEBUG("LockID: " + lockID +  " update sequence number successfully.");
		            		} else {
		            			if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
			                    throw new SQLException("The updated lock record is not found: lock ID = " + lockID);
		                    }
		            	} else {
	            			if (!dbTrans.getConnection().getAutoCommit()) dbTrans.getConnection().rollback();
		                    throw new SQLException("The inserted lock record is not found: lock ID = " + lockID);
		            	}
		            }
		            dbTrans.getConnection().commit();
		        }catch (BadDBConnectionException bdce) {
		            if (retryCounter < MAX_RETRY_COUNT) {
		                retryCounter ++;
		                bRetry = true;
		                DEBUG("LockID: " + lockID + "   BAD DB connection. " +
		                        bdce.getMessage() + ". Retry the transaction. (retry count: " + retryCounter + ")");
		                continue;
		            } 
		            DEBUG("LockID: " + lockID + " SQL Exception: error code: " + bdce.getMessage());
		            resultCode = LOCK_STATE_DB_ERROR;
		            return resultCode;


		        } catch (Exception ex) {
		            if (ex instanceof SQLException) {
		                SQLException sqle = (SQLException)ex;
		                if (isDeadlockBreak(sqle) && retryCounter < MAX_RETRY_COUNT) {
		                    retryCounter ++;
		                    DEBUG("LockID: " + lockID + "  DEADLOCK BREAK in acquiring the lock." +
		                            " Retry the transaction. (retry count: " + retryCounter + ")");
		                    bRetry = true;
		                    continue;
		                }
		                if (JDBCUtil.isDuplicateException(mDBType, sqle.getErrorCode())) {
		                    //Duplicate key exception: the lock row is held by another owner.
		                    resultCode = LOCK_STATE_FAILED;
		                    return resultCode;
		                }
		                DEBUG("LockID: " + lockID + " SQL Exception: error code: " + sqle.getErrorCode());
		                resultCode = LOCK_STATE_DB_ERROR;
		                return resultCode;
		            }
		            // Any non-SQL failure is reported as FAILED, so callers treat it like a taken
		            // lock rather than a database error.
		            resultCode = LOCK_STATE_FAILED;
		            return resultCode;

		        } finally {
		            try {
		                // The connection is freed only on the final pass, so a retry can reuse a
		                // still-valid transaction.
		                if ((!bRetry || retryCounter > MAX_RETRY_COUNT) && dbTrans.isValid())
		                    freeDBConnection(dbTrans.getConnectionEntry());
		                if (pstmt != null) {
		                    JDBCUtil.releasePreparedStatement(pstmt);
		                    pstmt = null;
		                }
		                if (selectPstmt != null) {
		                	JDBCUtil.releasePreparedStatement(selectPstmt);
		                    selectPstmt = null;
		                }
		                if (updatePstmt != null) {
		                	JDBCUtil.releasePreparedStatement(updatePstmt);
		                    updatePstmt = null;
		                }
		                if (rs != null) {
		                    try {rs.close();} catch (SQLException se) {}
		                    rs = null;
		                }
		            } catch (SQLException se) {
		                //Ignore
		            }
		        }
            }
        } while (bRetry && retryCounter <= MAX_RETRY_COUNT);

        // Example: an insert at local 1,000,000 ms with expiryTime 60000 gives mLockHolderExpiry
        // at 1,060,000 ms.
        long timeInMS = currentTime.getTime();
        long expTimeInMS = timeInMS + expiryTime;
        DEBUG("LockID: " + lockID + " DB Lock acquired.  Seq no: " + lockNo + " Lock time (ms): " + currentTime.getTime() + " Expiry time (ms): " + expTimeInMS);
        //Lock information
        lockInfo.mLockHolderSeqNo = lockNo;
        Date expDate = new Date (expTimeInMS);
        lockInfo.mLockHolderExpiry = expDate;
        return resultCode;
    }
    /**
     * A deadlock is recognized only for the one database type checked here, and only for the two
     * listed error codes. For every other type this returns false, so no deadlock retry happens.
     */
    private boolean isDeadlockBreak(SQLException sqle) {
        int errorCode = sqle.getErrorCode();
        if (mDBType != null) {
            if (JDBCUtil.isDB(mDBType, "Microsoft SQL Server") &&
                    (errorCode == 1205 || errorCode == 40001)) return true;
        } 
        return false;
    }
    /**
     * Without createOnNew, the lookup takes no reference and no cache lock. With createOnNew,
     * get-or-create and the reference increment happen together under the cache monitor, so
     * releaseLockInfo cannot remove the entry in between. A null lock ID yields null.
     */
    private LockInfo retrieveLockInfo(String lockID, boolean createOnNew) {
        if (lockID == null) return null;
        if (!createOnNew) return (LockInfo)mLockInfoCache.get(lockID);
        LockInfo lockInfo = null;
        synchronized(mLockInfoCache) {
            lockInfo = (LockInfo) mLockInfoCache.get(lockID);
            if (lockInfo == null) {
        		lockInfo = new LockInfo(lockID);
            	mLockInfoCache.put(lockID, lockInfo);
            }
            BCTrace tracer = TracerFactory.getTracer();
            tracer.debug( "retrieveLockInfo add ref, mLockID = " + lockID );
            lockInfo.addRef();
        }
        return lockInfo;
    }
    /**
     * Drops one reference and removes the entry when the count reaches zero; this runs under the
     * cache monitor, so it cannot race with creation in retrieveLockInfo.
     */
    private void releaseLockInfo(String lockID) {
        if (lockID == null) 
            return;
        synchronized (mLockInfoCache) {
            LockInfo lockInfo = (LockInfo)mLockInfoCache.get(lockID);
            if (lockInfo != null && lockInfo.releaseRef() == 0) {
                mLockInfoCache.remove(lockID);
            }
        }
    }
    
    /**
     * Default sleep in milliseconds before a queued request gives up: 120000 ms is two minutes.
     */
    private static final long DEFAULT_TIMEOUT = 120000L;
    private static final int MAX_RETRY_COUNT = 2; //retry max 2 times
    private String jmsTopicName = null;
    private static final String AE_FIELD_LOCK_ID = "lockID";
    private static final String AE_FIELD_LOCK_SEQ_NO = "seqNo";

    /**
     * Internal result codes of lockInDB, lockExpired and releaseLockInDBIfExpired; DB_DEADLOCK
     * also marks bad connections so they are retried.
     */
    private static final int LOCK_STATE_ACQUIRED = 0;
    private static final int LOCK_STATE_FAILED = 1;
    private static final int LOCK_STATE_EXPIRED = 2;
    private static final int LOCK_STATE_NOT_EXPIRED = 3;
    private static final int LOCK_STATE_DB_ERROR = 4;
    private static final int LOCK_STATE_NOT_IN_DB = 5;
    private static final int LOCK_STATE_DB_DEADLOCK = 6;
    
    /**
     * Session used to create release messages and producers; createJMSSubscriber creates it only
     * once.
     */
    private TopicSession m_update_alert_sender_session;
    /**
     * Session that carries the release listener; JMSSessionChecker replaces it after transport
     * errors.
     */
    private TopicSession m_update_alert_receiver_session;
    JMSUtil jmsUtil = null;
   
    private MessageProducer cachedProducer;
    /**
     * Read once at class load from the system property; when true, sendNotification reuses a
     * single producer.
     */
    private static  boolean useCashedProducer = false;
    static{
    	String ucp=System.getProperty("bc.useCachedJmsProducer");
    	useCashedProducer=(ucp!=null && ucp.toLowerCase().equals("true"))?true:false;
    }

    private IJmsTransport jmsTransport = null;

    protected static final String DBLOCK_TABLENAME = "BC_DB_LOCK";
    protected static final String DBCOL_LOCKTIME = "LOCKTIME";
    protected static final String DBCOL_EXPIRYTIME = "EXPIRYTIME";
    public static final String[] DBLOCK_PARAMS =
    {DBLOCK_TABLENAME, null, null, null, null, null, null, null, null} ;
    /**
     * Placeholders are bound in the order LOCKID, EXPIRYTIME (hold duration in ms), LOCK_OWNER
     * (engine name), SEQ_NUMBER.
     */
    protected static final String insertStmt = "insert into BC_DB_LOCK(LOCKID, EXPIRYTIME, LOCK_OWNER, SEQ_NUMBER ) values (?,?,?,?) ";

    //column indexes
    private static final int DEL_COL_LOCKID = 1;
    private static final int SEL_COL_LOCKID = 1;
    /**
     * SEL_COL_ indexes follow generateSelectStmt's column order: LOCKTIME, EXPIRYTIME, SEQ_NUMBER,
     * then the database's current timestamp. The LOCKID parameter of the select is bound with a
     * literal 1.
     */
    private static final int SEL_COL_LOCKTIME = 1;
    private static final int SEL_COL_EXPIRY_TIME = 2;
    private static final int SEL_COL_SEQNO =3;
    private static final int SEL_COL_SYSTIMESTAMP = 4;
    /**
     * UPD_COL_ indexes match generateUpdateStmt's two placeholders: the expiry duration, then the
     * lock ID.
     */
    private static final int UPD_COL_EXP_TIME = 1;
    private static final int UPD_COL_LOCKID = 2;
    private static final int UPD_SEQNO_COL_SEQNO = 1;
    private static final int UPD_SEQNO_COL_LOCKID = 2;
    
    /**
     * Time the checker last rebuilt the receiver session. It stays 0 until then, so the first
     * recorded transport error triggers a rebuild.
     */
    private volatile long earliest_session_create_timestamp=0;
    private JMSSessionChecker jmsSessionChecker;
    
    protected String mBCEngineName = "";
    private DBLockMonitor mMonitorThread;
    /**
     * Maps lock ID to LockInfo; an entry lives while a pending request or a hold references it.
     */
    private Hashtable mLockInfoCache;
    
    /**
     * Polls every sleep_secs seconds. When JMSUtil reports an error newer than the last rebuild,
     * it creates a new receiver session, consumer and listener for the topic and restarts the
     * connection. A failed rebuild is logged and tried again on the next poll. Setting run to
     * false ends the loop after the current sleep.
     */
    class JMSSessionChecker extends Thread {
        volatile boolean run=true;
        int sleep_secs = 5;
        String topicName;
        DBLock dbLock;
        JMSSessionChecker(DBLock dbLock, String topicName, int sleep_secs) {
            this.sleep_secs=sleep_secs;
            this.topicName=topicName;
            this.dbLock = dbLock;
        }
        public void run(){
            while (run) {
                try{ Thread.sleep(sleep_secs*1000L);}catch(InterruptedException ie){}
                // recreate the receiver session after a JMS error newer than the last session
                if (jmsUtil.last_error_timestamp>0 && earliest_session_create_timestamp<jmsUtil.last_error_timestamp){
                    try{
                        m_update_alert_receiver_session = jmsUtil.getTopicSession();
                        Topic topic = jmsUtil.getOrCreateTopic(m_update_alert_receiver_session, topicName);
                        MessageConsumer consumer = m_update_alert_receiver_session.createConsumer(topic);
                        JMSListener messageListener = new JMSListener(dbLock, m_update_alert_receiver_session, consumer);
                        consumer.setMessageListener(messageListener);

                        jmsUtil.getTopicConnection().start();
                        // Advancing the timestamp stops further rebuilds until a newer error is
                        // recorded.
                        earliest_session_create_timestamp = System.currentTimeMillis();
                    } catch(Exception e){
                        TracerFactory.dft().error("Error recreating JMS sessions");
                        TracerFactory.dft().error(e);
                    }
                }
            }//while loop
        }
    }
    private static boolean DEBUG = false;
    /**
     * Prefixes each trace line with the thread name, which is also the default holder ID, so log
     * lines can be matched to lock holders.
     */
    private void DEBUG(String message) {
        BCTrace mTrace = TracerFactory.getTracer();
        mTrace.debug(Thread.currentThread().getName() + ":" + message);
    }
    /**
     * Until this runs and sets the transport and JMSUtil, sendNotification sends nothing. A
     * repeated call stops the previous checker, keeps the existing sender session and creates a
     * new receiver session and listener.
     */
    public void createJMSSubscriber(String topicName,IRepository repo) throws B2BException {
        if (jmsSessionChecker!=null ){
            jmsSessionChecker.run=false;
        }
        
        //Read the JMS session check interval and start the session checker
        int sleep_secs=5;  //set default check interval to 5 seconds
        // A non-Integer value, or one below 1, keeps the 5-second default.
        Object obj= repo.getSystemStore().getServerInfo().getBcProperties().getPropertyValue("bc.repo.update.jms.session.check.interval");
        if (obj!=null && obj instanceof Integer) {
            int interval=((Integer)obj).intValue();
            if (interval>=1) 
                sleep_secs= interval;
        }
        jmsSessionChecker= new JMSSessionChecker(this, topicName, sleep_secs);
        jmsSessionChecker.start();
            

		jmsTransport = repo.getSystemStore().getServerInfo().getIntercomponentsInfo().getInterComponentJMS();
		jmsTopicName = topicName;
		jmsUtil = JMSUtil.getInstance(jmsTransport);
		
		try {
			if (m_update_alert_sender_session == null) {
				m_update_alert_sender_session = jmsUtil.getTopicSession();
			}
			
			m_update_alert_receiver_session = jmsUtil.getTopicSession();
			
			Topic topic = jmsUtil.getOrCreateTopic(m_update_alert_receiver_session, topicName);

			MessageConsumer consumer = m_update_alert_receiver_session.createConsumer(topic);
			JMSListener messageListener = new JMSListener(this, m_update_alert_receiver_session, consumer);
			consumer.setMessageListener(messageListener);

			// The connection is started after the listener is attached, so delivery begins with
			// the listener in place.
			jmsUtil.getTopicConnection().start();
			TracerFactory.dft().info("DBLock JMS Subscription successful");
		} catch (JMSException e) {
			throw new B2BException("Error creating JMS Subscriber", e);
		} catch (NamingException e) {
			throw new B2BException("Error creating JMS Subscriber", e);
		}
	}

	/**
	 * Passes topic messages on to lockReleaseNotification, and keeps the session and consumer it
	 * was built with.
	 */
	class JMSListener implements MessageListener {
		DBLock mDBLock;
		TopicSession myTopicSession;
		MessageConsumer myConsumer;

		public JMSListener(DBLock dbLock, TopicSession topicSession, MessageConsumer consumer) {
			mDBLock = dbLock;
			myTopicSession = topicSession;
			myConsumer = consumer;
		}

		/**
		 * Expects map messages. Without a lock ID, a STATUS field dumps the lock table to the
		 * trace and a DEBUG field flips the static DEBUG flag; other messages without a lock ID
		 * are ignored.
		 */
		public void onMessage(Message message) {
			MapMessage msg = (MapMessage) message;
			String lockID = null;
			try {
				lockID = msg.getString(AE_FIELD_LOCK_ID);
				if (lockID == null) {
					// try other commands
					String cmd = msg.getString("STATUS");
					if (cmd != null) {
						displayStatus();
						return;
					} else {
						cmd = msg.getString("DEBUG");
						if (cmd != null) {
							if (DEBUG)
								DEBUG = false;
							else
								DEBUG = true;
							return;
						}
					}
					return;
				}
				// The sequence number tells receivers whose hold was released or broken.
				int seqNo = msg.getInt(AE_FIELD_LOCK_SEQ_NO);
				mDBLock.lockReleaseNotification(lockID, seqNo);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * changeState makes a wait chosen after a concurrent scan use the fixed minimum instead of an
     * open-ended wait, and the interrupt ends a wait already in progress.
     */
    private void notifyMonitor() {
        mMonitorThread.changeState();
        mMonitorThread.interrupt(); //This is needed so monitor can check the earliest lock
    }
    /**
     * Sleeps until near the earliest known expiry of a lock held by this instance, then checks
     * each held lock against the database and broadcasts a notification for each one found
     * expired, so waiters in any instance can take it over.
     */
    class DBLockMonitor extends Thread {
        private static final long SLEEP_TILL_NOTIFIED = 0;
        /**
         * Default minimum wait of 30 seconds. bc.dblock.monitor.wait overrides it for the computed
         * wait, and an invalid number keeps the default.
         */
        private static final long MIN_SLEEP_INTERVAL = 30000;
        final int MONITOR_STATE_SLEEP = 0;
        final int MONITOR_STATE_EXECUTE = 1;
        int mMonitorState;
        DBLock mLock;
        protected static final String MIN_SLEEP_PROPERTY = "bc.dblock.monitor.wait";
        long mMinSleepInterval = MIN_SLEEP_INTERVAL;
        public DBLockMonitor(DBLock l)  {
            setDaemon(true);
            mLock = l;
            String minSleepProp = System.getProperty(MIN_SLEEP_PROPERTY);
            if (minSleepProp != null) {
                try {
                    int minSeepInt = Integer.parseInt(minSleepProp);
                    mMinSleepInterval = minSeepInt;
                } catch (NumberFormatException nfe) {
                    //ignore any number format problem and go with the default
                }
            }
        }
        public void run() {
            Map<String, LockInfo> cache;
            List<String> lst;
            while (true) {
            	Date nextExpiryDate = null;
                synchronized (this) {
                    mMonitorState = MONITOR_STATE_SLEEP;

                }
                // Keys are copied under the cache lock so the database calls below run without
                // holding it.
                cache = mLock.mLockInfoCache;
                lst = new ArrayList<String>();
                LockInfo nextPossibleExpLockInfo = null;
                synchronized (cache) {
                	//we need to copy the key into new list
                	//because later on we may need to check things in DB
                	//hence it's best not to hold any lock during DB access period
                	lst.addAll(cache.keySet());
                }
                for (int i = 0; i < lst.size(); i++) {
                	String key = lst.get(i);
                    if (key == null) continue;
                    // An entry removed since the copy yields null and is skipped.
                    LockInfo lockInfo = cache.get(key);
                    if (lockInfo == null) continue;
                	DEBUG("Check lock expiry for " + lockInfo.mLockID);
                    int expired = LOCK_STATE_ACQUIRED;
                    synchronized (lockInfo) {
                    	try {
                    		// Only locks held by this instance are checked; entries with waiters
                    		// only are skipped.
                    		if (lockInfo.mVMHoldingLock) {
								expired = lockExpired(lockInfo);
							} else {
								continue;
							}
                		} catch (B2BException b2be) {
                    		expired = LOCK_STATE_DB_ERROR;
                		}
                		// A database error stops this scan; the remaining locks are checked in the
                		// next round.
                		if (expired == LOCK_STATE_DB_ERROR)
                			break;
						else if (expired == LOCK_STATE_NOT_IN_DB) {
							continue;
						} else if (expired == LOCK_STATE_EXPIRED) {
							try {
								DEBUG("Breaking lock for " + lockInfo.mLockID);
								// lockExpired already deleted the row and recorded the broken
								// number, so this broadcast makes the holding instance drop its
								// hold and lets waiters try to acquire.
								sendNotification(lockInfo);
							} catch (B2BException b2be) {
								// ignore
							}
						} else {
							//check for earliest EXPIRY time
							if (nextExpiryDate == null) {
								nextExpiryDate = lockInfo.mLockHolderExpiry;
								nextPossibleExpLockInfo = lockInfo;
							} else if (nextExpiryDate.after(lockInfo.mLockHolderExpiry)) {
								//found a locks that's expiring, but still not expired
								nextExpiryDate = lockInfo.mLockHolderExpiry;
								nextPossibleExpLockInfo = lockInfo;
							}
						}
                	}
                }
                synchronized (this) {
                	long sleepInterval = 0;
					// A changeState during the scan means a hold was taken meanwhile, so the fixed
					// MIN_SLEEP_INTERVAL is used rather than waiting for notification alone.
					if (mMonitorState != MONITOR_STATE_SLEEP) {
						sleepInterval = MIN_SLEEP_INTERVAL;
					} else if (nextPossibleExpLockInfo != null) {
						Date currentTime = new Date();
						// Waits until the earliest expiry plus the minimum, never less than the
						// minimum. With the 30000 default, an expiry 10000 ms away gives 40000; an
						// expiry 50000 ms past gives -20000, which is raised to 30000.
						sleepInterval = nextExpiryDate.getTime()- currentTime.getTime() + mMinSleepInterval;
						sleepInterval = sleepInterval > mMinSleepInterval ? sleepInterval :
														mMinSleepInterval;
					} else {
						// With no held lock, wait(0) lasts until notifyMonitor interrupts it.
						sleepInterval = SLEEP_TILL_NOTIFIED;
					}
					try {
						wait(sleepInterval);
					} catch (InterruptedException ie) {}
				}
			}
		}
        synchronized void changeState() {
        	mMonitorState = MONITOR_STATE_EXECUTE;
        }
    }
    
    /**
     * One queued request: the thread to interrupt when the lock is assigned, its requested hold
     * duration and its holder ID.
     */
    class LockHolderInfo {
    	Thread mThread;
    	long expiryTime;
    	String holderID;
    	LockHolderInfo(String id, Thread thread, long expiry) {
    		holderID = id; mThread = thread; expiryTime = expiry;
    	}
    }
    /**
     * Per-lock state guarded by its own monitor: the blocking waiters in FIFO order, one
     * non-blocking slot, whether this instance holds the lock and for whom, the local expiry, the
     * sequence number this instance wrote, the one last announced, and a reference count.
     */
    class LockInfo {
    	String mLockID;
    	Vector waitingThreads;
    	LockHolderInfo nonBlockingThread;
    	boolean mVMHoldingLock;
    	String mLockHolderName;
    	Date mLockHolderExpiry;
    	int mLockHolderSeqNo;
    	int mExpiredLockSeqNo;
    	int ref;
    	
    	public LockInfo(String mLockID) {
    		this.mLockID = mLockID;
    		waitingThreads = new Vector();
    		mVMHoldingLock = false;
    		nonBlockingThread = null;
    		mLockHolderName = null;
    		mLockHolderExpiry = null;
    		mLockHolderSeqNo = 0; mExpiredLockSeqNo = 0;
    		ref = 0;
    	}
    	/**
    	 * The count changes only under the cache monitor, through retrieveLockInfo and
    	 * releaseLockInfo.
    	 */
    	int addRef(){
    		BCTrace tracer = TracerFactory.getTracer();
	        ref ++;
	        tracer.debug( "LockInfo addRef mLockID = " + mLockID + " ref = " + ref );
    		return ref;
    	}
    	int releaseRef() { 
    		BCTrace tracer = TracerFactory.getTracer();
    		ref --;
    		tracer.debug( "LockInfo releaseRef mLockID = " + mLockID + " ref = " + ref );
    		return ref; 
    	}
    	/**
    	 * Null-safe comparison; when nothing is held the name is null, and only a null holder ID
    	 * would match.
    	 */
    	public boolean isHolder(String holder) {
    		return ObjectUtils.equals(mLockHolderName, holder);
    	}
        /**
         * Leaves the expiry and sequence number as lockInDB set them.
         */
        void addLockHolderInfo(String lockHolderName) {
        	mVMHoldingLock = true; 
        	mLockHolderName = lockHolderName;
        }
        /**
         * Keeps mLockHolderSeqNo; onLockRelease compares it only while mVMHoldingLock is true.
         */
        void removeLockHolderInfo() {
            mLockHolderName = null; mLockHolderExpiry = null; mVMHoldingLock = false;
        }
        void addWaitingThread(String holderID, Thread thread, long expiryTime) {
        	LockHolderInfo lockInfoItem = new LockHolderInfo(holderID, thread, expiryTime);
        	waitingThreads.add(lockInfoItem);
        }
        /**
         * The slot is granted only when it is free and no blocking waiter is queued, so a
         * non-blocking request never overtakes waiters already in line.
         */
        boolean addNonBlockingThread(String holderID, Thread thread, long expiryTime) {
            if (nonBlockingThread != null)
                return false;
            if (waitingThreads != null && waitingThreads.size() > 0)
                return false;
            LockHolderInfo lockInfoItem = new LockHolderInfo(holderID, thread, expiryTime);
            nonBlockingThread = lockInfoItem;
            return true;
        }
        boolean addNonBlockingForExpiredThread(String holderID, Thread thread, long expiryTime) {
            if (nonBlockingThread != null)
                return false;
            LockHolderInfo lockInfoItem = new LockHolderInfo(holderID, thread, expiryTime);
            nonBlockingThread = lockInfoItem;
            return true;
        }
        boolean isThreadWaiting() {
            if (nonBlockingThread == null && waitingThreads.size() <= 0)
                return false;
            else return true;
        }
        /**
         * firstElement throws NoSuchElementException on an empty queue, so callers check
         * isThreadWaiting and the non-blocking slot first.
         */
        LockHolderInfo getWaitingThread() {
        	LockHolderInfo waitingThread = (LockHolderInfo) waitingThreads.firstElement(); 
            return waitingThread;
        }
        /**
         * Clears the non-blocking slot when it belongs to this holder ID; otherwise removes the
         * first queued entry with that ID. An absent ID changes nothing.
         */
        void removeWaitingThread(String requestingThreadName) {
            if ( nonBlockingThread != null && nonBlockingThread.holderID.equals(requestingThreadName)) {
                nonBlockingThread = null;
            }else {
                LockHolderInfo waitingThread;
                int counter=waitingThreads.size();
                for( int index=0; index < counter; index++){
                    waitingThread=(LockHolderInfo) waitingThreads.elementAt(index);
                    if( waitingThread.holderID.equals(requestingThreadName) ) {
                        waitingThreads.remove(waitingThread);
                        break;
                    }
                }
            }   
        }
        boolean isLockExpired(){	
            if(mVMHoldingLock == false){
                return false;
            }else {
                Date currentTime = new Date();
                if (currentTime.before(mLockHolderExpiry)) {
                    return false;
                 } else {
                     return true;
                 }
             }
         }
    }
    /**
     * Handle returned to callers. The database form carries the lock ID and a local expiry; the
     * file-lock form only wraps the file lock and leaves both null.
     */
    class LockImpl implements ILock {
        private String mLockID;
        private Date mExpiryTime;
        private com.tibco.ax.fw.util.flock.LockImpl mLockImpl;
        
        protected LockImpl(String lockID, Date expiryTime) {
            mLockID = lockID;  mExpiryTime = expiryTime;
        }
        protected LockImpl(com.tibco.ax.fw.util.flock.LockImpl lockimpl) {
            mLockImpl = lockimpl;
        }
        protected com.tibco.ax.fw.util.flock.LockImpl getFlock() {
            return mLockImpl;
        }
        protected void invalidateLock() { mExpiryTime = null; }
        public String getLockID() { return mLockID; }
        /**
         * False after invalidateLock or once the local expiry passes. It does not consult the
         * database, so a hold broken elsewhere still reports valid until its local expiry passes.
         */
        public boolean isLockValid() {
            if (mExpiryTime == null)
                return false;
            Date currentTime = new Date();
            return currentTime.before(mExpiryTime) ? true : false;
        }
    }
    
    protected String getTableName() {
        return DBLOCK_TABLENAME;
    }
    /**
     * Selects LOCKTIME, EXPIRYTIME, SEQ_NUMBER and the database's current timestamp for one lock
     * ID. The row is locked until commit or rollback, via table hints for one database type and
     * FOR UPDATE for another, so the reader can delete or update it without a concurrent change.
     */
    private String generateSelectStmt() {
        StringBuffer sqlString = new StringBuffer( "SELECT "
                + DBCOL_LOCKTIME +" , "+ DBCOL_EXPIRYTIME
                + " , " + "SEQ_NUMBER"
                + " , ");
        if(JDBCUtil.isDB(mDBType, "Microsoft SQL Server")){
            sqlString.append(" CURRENT_TIMESTAMP ");
            sqlString.append(" FROM " + getTableName() + " WITH (ROWLOCK, XLOCK) ");
        }
        else if(JDBCUtil.isDB(mDBType, "Oracle")){
            sqlString.append(" SYSTIMESTAMP ");
            sqlString.append(" FROM " + getTableName());
        }
        else if(JDBCUtil.isDB(mDBType, "MySQL")){
            sqlString.append(" CURRENT_TIMESTAMP ");
            sqlString.append(" FROM " + getTableName());
        }
        else if(JDBCUtil.isDB(mDBType, "DB2")){
            sqlString.append(" CURRENT_TIMESTAMP ");
            sqlString.append(" FROM " + getTableName());      
        }
        sqlString.append(" WHERE LOCKID = ? ");
        if(JDBCUtil.isDB(mDBType, "Oracle")){
            sqlString.append(" FOR UPDATE ");
        }
        return sqlString.toString();
    }
    /**
     * Deletes by lock ID, adding the same row-lock hint as the select where that applies.
     */
    private String generateDeleteStmt() {    
        StringBuffer sqlString = new StringBuffer("DELETE ");
        sqlString.append(" FROM ");
        sqlString.append(getTableName());
        if(JDBCUtil.isDB(mDBType, "Microsoft SQL Server")){
            sqlString.append(" WITH (ROWLOCK, XLOCK) ");   
        }
        sqlString.append(" WHERE LOCKID = ?");
        return  sqlString.toString();
    }
    private String generateDBCleanupStmt(String dbType) {    
        StringBuffer sqlString = new StringBuffer("DELETE ");
        if (JDBCUtil.isDB(dbType, "MySQL")) {
            //MySQL expects an "FROM" keyword here. 
            sqlString.append(" FROM ");
        }
        sqlString.append(getTableName());
        if(JDBCUtil.isDB(dbType, "Microsoft SQL Server")){
            sqlString.append(" WITH (ROWLOCK, XLOCK) ");   
        }
        sqlString.append(" WHERE LOCK_OWNER = ?");
        return  sqlString.toString();
    }
    /**
     * Sets LOCKTIME from the database clock, which is the same clock releaseLockInDBIfExpired
     * compares against, so local clock skew does not affect expiry checks.
     */
    private String generateUpdateStmt(){
        StringBuffer sqlString = new StringBuffer("UPDATE "+getTableName());
        if(JDBCUtil.isDB(mDBType, "Microsoft SQL Server")){
            sqlString.append(" WITH (ROWLOCK, XLOCK) SET "+DBCOL_LOCKTIME+" = CURRENT_TIMESTAMP, ");
        }
        else if(JDBCUtil.isDB(mDBType, "Oracle")){
            sqlString.append(" SET "+DBCOL_LOCKTIME+" = SYSTIMESTAMP, ");
        }
        else if(JDBCUtil.isDB(mDBType, "MySQL") || JDBCUtil.isDB(mDBType, "DB2")){
            sqlString.append(" SET "+DBCOL_LOCKTIME+" = CURRENT_TIMESTAMP , ");
        }
        sqlString.append(DBCOL_EXPIRYTIME+" = ?  WHERE LOCKID = ?");
        return sqlString.toString();
    }
    /**
     * Used only in strong mode, to replace the -1 that lockInDB inserted.
     */
    private String generateUpdateSeqnoStmt(){
        StringBuffer sqlString = new StringBuffer("UPDATE "+getTableName());
        if(JDBCUtil.isDB(mDBType, "Microsoft SQL Server")){
            sqlString.append(" WITH (ROWLOCK, XLOCK)");
        }
        sqlString.append(" SET SEQ_NUMBER = ?  WHERE LOCKID = ?");
        return sqlString.toString();
    }

    /**
     * Writes the lock table summary to the trace at debug level; the STATUS control message
     * triggers it.
     */
    public static void displayStatus() {
        BCTrace mTrace = TracerFactory.getTracer();
        mTrace.debug("\n\n\nDBLock status at : " + new Date() + "\n" + getLockInfoUsage() +
                "\n-----------------------\n\n");
    }
    /**
     * Lists each cached lock, with holder details when held here and the holder IDs of queued
     * blocking waiters; the non-blocking slot is not listed. Returns an empty string when no
     * instance is installed.
     */
    public static String getLockInfoUsage() {
        StringBuffer buf = new StringBuffer(512);
        try {
        Enumeration lockIDs = getDBLock().getLockInfoCache().keys();
        while(lockIDs.hasMoreElements()){
            String lockID = (String)lockIDs.nextElement();
            LockInfo lockInfo = (LockInfo)getDBLock().getLockInfoCache().get(lockID);
            if(lockInfo != null){
                if(buf.length() > 0){
                    buf.append("\n");
                }
                buf.append("Lock ID: ").append(lockInfo.mLockID);
                if(lockInfo.mVMHoldingLock) {
                    buf.append("\nDBLock instance Holding this lock.");
                    buf.append("\nHolder of this lock:" + lockInfo.mLockHolderName);
                    buf.append("\nLock expiry time: " + lockInfo.mLockHolderExpiry);
                    buf.append("\nLock seq no: " + lockInfo.mLockHolderSeqNo);
                }
                if(lockInfo.isThreadWaiting()) {
                    buf.append("\nFollowing threads are waiting for this lock:");
                    int count = lockInfo.waitingThreads.size();
                    LockHolderInfo lockInfoItem;
                    for(int index=0; index < count; index++) {
                        lockInfoItem = (LockHolderInfo) lockInfo.waitingThreads.elementAt(index);
                        if(lockInfoItem == null)
                            break;
                        buf.append("\n" + lockInfoItem.holderID);
                    }
                }
            }
        }
        }
        catch (B2BException b2be) {} //Ignore
        return buf.toString();
    }
}
