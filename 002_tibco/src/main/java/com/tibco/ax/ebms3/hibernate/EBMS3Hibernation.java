/*
 * Stores, fetches, updates and deletes ebMS3 hibernation entries, using a new BCHibernator for
 * each call. Each B2BException is logged and rethrown, and lock timeouts are wrapped in
 * B2BException. Most operations can take a per-ID lock from a shared DBLock through lock() and
 * release it in a finally block through unlock(). Variants without an isLock flag lock by default.
 * The composite operations lock once and call inner operations with isLock false.
 */
package com.tibco.ax.ebms3.hibernate;

import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberContextNotFoundException;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.ILock;
import com.tibco.io.TimeoutException;

public class EBMS3Hibernation {
	/**
	 * Created on the first lock() call and then shared by all callers of this class; unlock() does
	 * nothing while it is still null.
	 */
	static DBLock mDBLock = null;
	
	/**
	 * Prefixes the ID to form the key, so ID "abc" locks "hlck-abc"; the result may be null and a
	 * TimeoutException goes to the caller.
	 */
	private static ILock lock(String ID, BCTrace oBCTrace) throws B2BException, TimeoutException {
        if (mDBLock == null) {
        	mDBLock = DBLock.getDBLock();
        }
        
        ILock oLock = null;
        oLock = mDBLock.requestLock("hlck-" + ID, 2000, true);
        if (oLock != null && oBCTrace.isDebug()) {
        	oBCTrace.debug("Hibernation: Successfully aquired lock on key: " + ID);
        }

        return oLock;
    }

    /**
     * A null lock, from a skipped or failed lock(), is ignored.
     */
    private static void unlock(ILock lock, String key, BCTrace oBCTrace) throws B2BException {
        if (mDBLock != null && lock != null) {
            mDBLock.releaseLock(lock);
            if (oBCTrace.isDebug()) {
            	oBCTrace.debug("Hibernation: Successfully released lock on key: "+key);
            }
        }
    }
   
	/**
	 * Takes no lock, so updateHiberHibernationID can call it while holding the lock on the old ID.
	 */
	public static void hibernateTransaction(String trID, long expiry, TransactionContext trContext, BCTrace oBCTrace) throws B2BException {
		try {
			BCHibernator hiber = new BCHibernator(oBCTrace);
			oBCTrace.debug("\n*****************************************\n");
			oBCTrace.debug("Hibernate Hibernation ID "+trID);
			oBCTrace.debug("\n*****************************************\n");
			HiberRequest hiberReq = new HiberRequest(trID, expiry, trContext);
			hiber.lockOnTransition(false);

			try {
				// A context with no protocol name gets "ebMS3", the name the fetch and delete
				// calls pass to the hibernator.
				if (hiberReq.getTransactionContext().getProtocolName() == null) {
					hiberReq.getTransactionContext().setProtocolName("ebMS3");
				}
				hiber.hibernate(hiberReq, oBCTrace);
			} catch (B2BException ex) {
				// Fall back to a forced update of the existing entry
				hiber.lockOnTransition(true);
				// Only a B2BException from hibernate leads here; a failure of this forced update
				// reaches the outer catch and is logged and rethrown.
				hiber.forceUpdate(hiberReq, oBCTrace);
			}
		} catch (B2BException ex) {
			oBCTrace.error(ex.getMessage());
			throw ex;
		}
	}

	/**
	 * The wrapper generates its own hibernation ID and is stored under it, and trID becomes only
	 * its transaction ID, so later fetches must use the returned ID.
	 */
	public static String hibernateMessage(String trID, long expiry, Object message, BCTrace oBCTrace) throws B2BException {
		EBMS3MessageHibernation mh = new EBMS3MessageHibernation(trID, message);
		hibernateTransaction(mh.getHibernationID(), expiry, mh, oBCTrace);
		return mh.getHibernationID();
	}
	
	public static TransactionContext fetchHiberTransaction(String trID, BCTrace oBCTrace) throws B2BException {
		return fetchHiberTransaction(trID, oBCTrace, true);
	}

	public static TransactionContext fetchHiberTransaction(String trID, BCTrace oBCTrace, boolean isLock) throws B2BException {
		TransactionContext context = null;
		ILock lock = null;
		
		try {
			BCHibernator hiber = new BCHibernator(oBCTrace);
			if (isLock) {
				lock = lock(trID, oBCTrace);
			}
			hiber.lockOnTransition(false);

			oBCTrace.debug("\n*****************************************\n");
			oBCTrace.debug("Resurrecting Hibernation ID "+trID);
			oBCTrace.debug("\n*****************************************\n");

			HiberResponse response = null;
			try {
				// After a resurrection that yields a context, forceUpdate with code 0 is applied;
				// with no context, nothing is updated and null is returned.
				response = hiber.resurrect(trID, "ebMS3", oBCTrace);
				if (response.getTransactionContext() != null) {
					hiber.forceUpdate(trID, 0, "ebMS3", oBCTrace);
				}
			} catch (B2BException ex) {
				// Reset the status and retry the resurrection once
				try {
					// A RuntimeException here is wrapped in B2BException; a second resurrect
					// failure is not caught here, so there is only one retry.
					hiber.forceUpdate(trID, 0, "ebMS3", oBCTrace);
				} catch (RuntimeException nex) {
					oBCTrace.error(nex.getCause());
					throw new B2BException(nex);
				}
				response = hiber.resurrect(trID, "ebMS3", oBCTrace);
				hiber.forceUpdate(trID, 0, "ebMS3", oBCTrace);
			}
			context = response.getTransactionContext();
			
		} catch (B2BException ex) {
			oBCTrace.error(ex.getMessage());
			throw ex;
		} catch (TimeoutException e) {
			oBCTrace.error(e.getMessage());
			throw new B2BException(e);
		} finally {
			if (isLock) {
				unlock(lock, trID, oBCTrace);
			}
		}
		
		return context;
	}

	/**
	 * The cast throws ClassCastException when the stored context is another TransactionContext
	 * type; null passes through.
	 */
	public static EBMS3MessageHibernation fetchHiberMessage(String trID, BCTrace oBCTrace) throws B2BException {
		return (EBMS3MessageHibernation)fetchHiberTransaction(trID, oBCTrace);
	}
	
	/**
	 * Holds one lock on trID across the fetch and the delete, which run with isLock false so the
	 * same key is not requested again.
	 */
	public static TransactionContext fetchAndDeleteTransaction(String trID, boolean isLock, BCTrace oBCTrace) throws B2BException {
		ILock lock = null;
		
		try {
			if (isLock) {
				lock = lock(trID, oBCTrace);
			}
			TransactionContext trContext = fetchHiberTransaction(trID, oBCTrace, false);
			deleteHibernation(trID, oBCTrace, false);
			return trContext;
		} catch (TimeoutException e) {
			oBCTrace.error(e.getMessage());
			throw new B2BException(e);
		} finally {
			if (isLock) {
				unlock(lock, trID, oBCTrace);
			}
		}
	}

	public static void deleteHibernation(String trID, BCTrace oBCTrace) throws B2BException {
		deleteHibernation(trID, oBCTrace, true);
	}
	
	/**
	 * The key is locked for the fetch, released, and locked again for the delete. When the stored
	 * context is an EBMS3MessageHibernation holding an OBMessageContext, its file is removed
	 * first.
	 */
	public static void deleteHibernationAndCleanup(String trID, BCTrace oBCTrace) throws B2BException {
		TransactionContext tc = fetchHiberTransaction(trID,oBCTrace);
		if (tc instanceof EBMS3MessageHibernation) {
			if (((EBMS3MessageHibernation)tc).getPackageMessage() instanceof OBMessageContext) {
				cleanupFiles( (OBMessageContext) ((EBMS3MessageHibernation)tc).getPackageMessage(), oBCTrace);
			}
		}
		deleteHibernation(trID, oBCTrace, true);
	}
	public static void deleteHibernation(String trID, BCTrace oBCTrace, boolean isLock) throws B2BException {
		ILock lock = null;
		
		try {
			BCHibernator hiber = new BCHibernator(oBCTrace);
			hiber.lockOnTransition(false);

			oBCTrace.debug("\n*****************************************\n");
			oBCTrace.debug("Deleting Hibernation ID "+trID);
			oBCTrace.debug("\n*****************************************\n");
			
			if (isLock) {
				lock = lock(trID, oBCTrace);
			}
			// A HiberContextNotFoundException from this call is swallowed, so deleting a missing
			// ID returns normally.
			hiber.forceUpdate(trID, 2, "ebMS3", oBCTrace);
        } catch (HiberContextNotFoundException e) {
        	// Nothing to delete
        } catch (B2BException ex) {
        	oBCTrace.error(ex.getMessage());
        	throw ex;
        } catch (TimeoutException e) {
        	oBCTrace.error(e.getMessage());
            throw new B2BException(e);
        } finally {
        	if (isLock) {
        		unlock(lock, trID, oBCTrace);
        	}
        }
	}
	
	/**
	 * Nothing happens when the message data or its reference is null. Otherwise the referenced
	 * file is deleted and the message data is cleared.
	 */
	public static void cleanupFiles(OBMessageContext msgCxt, BCTrace oBCTrace) {
		MessageData mdata = msgCxt.getBusinessMsg().getMessage();
		       
		if (mdata != null) {
			String filename = mdata.getMsgReference();
			if (filename != null) {
				FileUtil.sDeleteFile(filename, oBCTrace);
				mdata.setMessage(null, false);
			}
		}
	}
	
	public static void updateHiberExpiry(String trID, long expiry, BCTrace oBCTrace) throws B2BException {
		updateHiberExpiry(trID, expiry, true, oBCTrace);
	}
	
	/**
	 * Applies forceUpdate with code 1 before updateExpiration, both under the same optional lock.
	 */
	public static void updateHiberExpiry(String trID, long expiry, boolean isLock, BCTrace oBCTrace) throws B2BException {
		ILock lock = null;
		try {
			BCHibernator hiber = new BCHibernator(oBCTrace);
			hiber.lockOnTransition(false);
			
			oBCTrace.debug("\n*****************************************\n");
			oBCTrace.debug("Updating Hibernation ID "+trID);
			oBCTrace.debug("\n*****************************************\n");

	        if (isLock) {
	        	lock = lock(trID, oBCTrace);
	        }
	        hiber.forceUpdate(trID, 1, "ebMS3", oBCTrace);
			hiber.updateExpiration(trID, expiry, oBCTrace);

		} catch (B2BException ex) {
			oBCTrace.error(ex.getMessage());
			throw ex;
		} catch (TimeoutException e) {
			oBCTrace.error(e.getMessage());
			throw new B2BException(e);
		} finally {
			if (isLock) {
				unlock(lock, trID, oBCTrace);
			}
		}
	}

	public static void updateHibernation(String trID, TransactionContext tc, long expiry, BCTrace oBCTrace) throws B2BException {
		updateHibernation(trID, tc, expiry, true, oBCTrace);
	}
	
	/**
	 * Overwrites the entry with tc through forceUpdate directly. Unlike hibernateTransaction, it
	 * makes no plain hibernate attempt and sets no protocol name.
	 */
	public static void updateHibernation(String trID, TransactionContext tc, long expiry, boolean isLock, BCTrace oBCTrace) throws B2BException {
		ILock lock = null;
		try {
			BCHibernator hiber = new BCHibernator(oBCTrace);

			oBCTrace.debug("\n*****************************************\n");
			oBCTrace.debug("Updating Hibernation ID "+trID);
			oBCTrace.debug("\n*****************************************\n");
			
			hiber.lockOnTransition(false);

			HiberRequest hiberReq;

			if (isLock) {
				lock = lock(trID, oBCTrace);
			}

			hiberReq = new HiberRequest(trID,expiry,tc);
			hiber.forceUpdate(hiberReq, oBCTrace);

		} catch (B2BException ex) {
			oBCTrace.error(ex.getMessage());
			throw ex;
		} catch (TimeoutException ex) {
			oBCTrace.error(ex.getMessage());
			throw new B2BException(ex);
		} finally {
			if (isLock) {
				unlock(lock, trID, oBCTrace);
			}
		}
	}
	
	public static void updateHiberHibernationID(String oldTrID, String newTrID, long expiry, TransactionContext context, BCTrace oBCTrace) throws B2BException {
		updateHiberHibernationID(oldTrID, newTrID, expiry, context, true, oBCTrace);
	}
	
	/**
	 * Only oldTrID is locked, and the lock is held across the old entry's update and the new
	 * entry's write.
	 */
	public static void updateHiberHibernationID(String oldTrID, String newTrID, long expiry, TransactionContext context, boolean isLock, BCTrace oBCTrace) throws B2BException {
		ILock lock = null;
		try {
			BCHibernator hiber = new BCHibernator(oBCTrace);
			hiber.lockOnTransition(false);
			
			oBCTrace.debug("\n*****************************************\n");
			oBCTrace.debug("Move Hibernation ID "+oldTrID+" to "+newTrID);
			oBCTrace.debug("\n*****************************************\n");
			
			if (isLock) {
				lock = lock(oldTrID, oBCTrace);
			}
			
			try {
				// A B2BException here is ignored so the new ID is still written.
				hiber.forceUpdate(oldTrID, 2, "ebMS3", oBCTrace);
			} catch (B2BException ex) {
				//Delete may occur and that is OK
			}
			
			EBMS3Hibernation.hibernateTransaction(newTrID, expiry, context, oBCTrace);
		} catch (B2BException ex) {
			oBCTrace.error(ex.getMessage());
			throw ex;
		} catch (TimeoutException e) {
			oBCTrace.error(e.getMessage());
			throw new B2BException(e);
		} finally {
			if (isLock) {
				unlock(lock, oldTrID, oBCTrace);
			}
		}
	}
}
