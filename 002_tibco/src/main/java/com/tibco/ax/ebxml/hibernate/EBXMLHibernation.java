/*
 * Persists, reloads, re-times and removes hibernated transaction contexts for the ebXML layer,
 * creating a fresh BCHibernator for each call. Callers can serialize work per ID with a database
 * lock from a lazily created shared DBLock. Each public method with an isLock flag acquires that
 * lock before touching the store and releases it in a finally block. Composite operations such as
 * fetchAndDeleteTransaction take the lock once and call the inner overloads with isLock false, so
 * the same key is not requested twice. Store failures are logged through the caller's BCTrace and
 * surfaced as B2BException, and lock timeouts are wrapped the same way.
 */
package com.tibco.ax.ebxml.hibernate;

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

public class EBXMLHibernation {

    /**
     * Shared by all calls and created on first use by lock(); unlock() relies on it staying null
     * until then.
     */
    static DBLock mDBLock = null;
    
    /**
     * Requests the database lock named hlck- followed by the key, so key abc1 becomes hlck-abc1,
     * and passes 2000 and true through to requestLock. A TimeoutException from requestLock
     * propagates to the caller, which wraps it in B2BException. When requestLock returns null,
     * nothing is logged and the caller gets null back.
     */
    private static ILock lock(String key, BCTrace trace) throws B2BException, TimeoutException {
        if(mDBLock == null) {
            mDBLock = DBLock.getDBLock();
        }

        ILock lock = null;
        lock = mDBLock.requestLock("hlck-"+key, 2000, true);       
        if ((lock != null) && trace.isDebug()) {
            trace.debug("Hibernation: Successfully aquired lock on key: "+ key);
        }
        return lock;
    }

    /**
     * Releases only when the shared DBLock exists and a lock was obtained, so finally blocks can
     * call it even when lock() threw or returned null.
     */
    private static void unlock(ILock lock, String key, BCTrace trace) throws B2BException {
        if ((mDBLock != null) && (lock != null)) {
            mDBLock.releaseLock(lock);
            if (trace.isDebug()) {
                trace.debug("Hibernation: Successfully released lock on key: "+ key);
            }
        }
    }

    /**
     * Stores trContext under trID with the given expiry, first as a plain hibernate call with
     * lockOnTransition false. Any B2BException from that attempt switches to lockOnTransition true
     * and a forceUpdate of the same request; a failure there is logged and rethrown. No per-ID
     * DBLock is taken here.
     */
    public static void hibernateTransaction(String trID, long expiry, TransactionContext trContext, BCTrace trace) throws B2BException {
        ILock lock = null;        	
    	try {
            BCHibernator hiber = new BCHibernator(trace);
            trace.debug("\n*****************************************\n");
            trace.debug("Hibernate Hibernation ID "+trID);
            trace.debug("\n*****************************************\n");
            HiberRequest hiberReq = new HiberRequest(trID, expiry, trContext);
            hiber.lockOnTransition(false);
            try {
            	hiber.hibernate(hiberReq, trace);
            }
            catch (B2BException ex) {
            	// already hibernated: overwrite the existing entry
            	hiber.lockOnTransition(true);
            	hiber.forceUpdate(hiberReq, trace);
            }
        }
        catch (B2BException e) {
            trace.error(e.getMessage());
            throw e;
        }
    }
    
    /**
     * Wraps message in a MessageHibernation whose hibernation ID is newly generated, with trID
     * becoming its transaction ID. The message is stored under the generated ID, which is returned
     * because callers need it to fetch the message again.
     */
    public static String hibernateMessage(String trID, long expiry, Object message, BCTrace trace) throws B2BException {
        MessageHibernation mh = new MessageHibernation(trID, message);
		hibernateTransaction(mh.getHibernationID(), expiry, mh, trace);
		return mh.getHibernationID();
    }

    /**
     * Convenience form that always takes the per-ID lock.
     */
    public static TransactionContext fetchHiberTransaction(String trID, BCTrace trace) throws B2BException { 
        return fetchHiberTransaction(trID, trace, true);
    }
    
    
    /**
     * Resurrects the context stored under trID and, when one comes back, calls forceUpdate(trID,
     * 0). If resurrecting or that update fails, recovery runs forceUpdate(trID, 0), then resurrect
     * again, then forceUpdate(trID, 0) again. A RuntimeException from the first recovery update is
     * wrapped in B2BException, and a failing second resurrect is logged and rethrown. Returns null
     * when the response carries no context.
     */
    public static TransactionContext fetchHiberTransaction(String trID, BCTrace trace, boolean isLock) throws B2BException { 
        TransactionContext context = null;
        ILock lock = null;
        
        try {
            BCHibernator hiber = new BCHibernator(trace);
            // The lock is taken before any store access and released in finally whatever the
            // outcome.
            if (isLock) {
                lock = lock(trID, trace);
            }
            hiber.lockOnTransition(false);
            trace.debug("\n*****************************************\n");
            trace.debug("Resurrecting Hibernation ID "+trID);
            trace.debug("\n*****************************************\n");
            HiberResponse response = null;
            try {
            	response = hiber.resurrect(trID, trace);
            	if(response.getTransactionContext() != null)
            	{
            		hiber.forceUpdate(trID, 0, trace);
            	}
            } catch (B2BException ex) {
            	try {
            		hiber.forceUpdate(trID, 0, trace);
            	} catch (RuntimeException nex) {
            		trace.error(nex.getCause());
            		throw new B2BException(nex);
            	}
            	response = hiber.resurrect(trID, trace);
            	hiber.forceUpdate(trID, 0, trace);
            	
            }
            context = response.getTransactionContext();
        }
        catch (B2BException e) {
            trace.error(e.getMessage());
            throw e;
        } catch (TimeoutException e) {
            trace.error(e.getMessage());
            throw new B2BException(e);
		} finally {
            if (isLock) {
                unlock(lock, trID, trace);
            }
		}
        return context;
    }
    
    /**
     * Casts the fetched context, so a stored context of any other type throws ClassCastException;
     * the fetch also takes and releases the per-ID lock.
     */
    public static MessageHibernation fetchHiberMessage(String trID, BCTrace trace) throws B2BException {
         return (MessageHibernation) fetchHiberTransaction(trID,trace);
    }

    
    /**
     * Holds one lock on trID across both steps, so no other locking caller can act between the
     * read and the delete; the inner calls pass false to avoid requesting the same key again. If
     * the fetch fails, the delete is skipped and the exception propagates, already logged by the
     * inner method.
     */
    public static TransactionContext fetchAndDeleteTransaction(String trID, boolean isLock, BCTrace trace) throws B2BException {
        ILock lock = null;
        
        try {
            if (isLock) {
                lock = lock(trID, trace);
            }
            
            TransactionContext trContext = EBXMLHibernation.fetchHiberTransaction(trID, trace, false);
            EBXMLHibernation.deleteHibernation(trID, trace, false);
            
            return trContext;
        } catch (TimeoutException e) {
            trace.error(e.getMessage());
            throw new B2BException(e);
        } finally {
            if (isLock) {
                unlock(lock, trID, trace);
            }
        }
    }
    
    /**
     * Deletes the file named by the business message's reference and then clears the in-memory
     * message with setMessage(null, false). When there is no message data or no reference, nothing
     * happens.
     */
    public static void cleanupFiles(OBMessageContext msgCxt, BCTrace trace) {
        MessageData mdata = msgCxt.getBusinessMsg().getMessage();
        if (mdata != null) {
            String filename = mdata.getMsgReference();
            if (filename != null) {
                FileUtil.sDeleteFile(filename, trace);
                mdata.setMessage(null, false);
            }
        }
    }
    
    /**
     * Convenience form that always takes the per-ID lock.
     */
    public static void deleteHibernation(String trID, BCTrace trace) throws B2BException {
        deleteHibernation(trID, trace, true);
    }
    
    /**
     * Fetches first so that any referenced outbound file is deleted before the entry itself goes.
     * The fetch and the delete each take and release the lock on their own, so the lock is not
     * held between them. Files are cleaned only when the context is a MessageHibernation whose
     * package message is an OBMessageContext.
     */
    public static void deleteHibernationAndCleanup(String trID, BCTrace trace) throws B2BException {
        TransactionContext tc = fetchHiberTransaction(trID, trace);
        if (tc instanceof MessageHibernation && ((MessageHibernation)tc).getPackageMessage() instanceof OBMessageContext) {		
            cleanupFiles((OBMessageContext)((MessageHibernation)tc).getPackageMessage(), trace);
        }
        deleteHibernation(trID, trace, true);
    }
    
    /**
     * Removes the entry with forceUpdate(trID, 2), the same call updateHiberHibernationID applies
     * to an old ID. A HiberContextNotFoundException means there is nothing to delete, so the
     * method returns quietly without logging; the finally block still releases the lock.
     */
    public static void deleteHibernation(String trID, BCTrace trace, boolean isLock) throws B2BException {
        ILock lock = null;
        
        try {
            BCHibernator hiber = new BCHibernator(trace);
            hiber.lockOnTransition(false);
            trace.debug("\n*****************************************\n");
            trace.debug("Deleting Hibernation ID "+trID);
            trace.debug("\n*****************************************\n");
            if (isLock) {
                lock = lock(trID, trace);
            }
            hiber.forceUpdate(trID, 2, trace);
        }
        catch (HiberContextNotFoundException e) {
            return;
        }	
        catch (B2BException e) {
            trace.error(e.getMessage());
            throw e;
        } catch (TimeoutException e) {
        	trace.error(e.getMessage());
        	throw new B2BException(e);
		} finally {
        	if (isLock) {
        		unlock(lock, trID, trace);
            }
		}
    }
    
    /**
     * Convenience form that always takes the per-ID lock.
     */
    public static void updateHiberExpiry(String trID, long expiry, BCTrace trace) throws B2BException {
        updateHiberExpiry(trID, expiry, true, trace);
    }
    
    /**
     * Under the lock, calls forceUpdate(trID, 1) and then updateExpiration with the new expiry. If
     * the first call fails, the expiry is left unchanged because the second call is never reached.
     */
    public static void updateHiberExpiry(String trID, long expiry, boolean isLock, BCTrace trace) throws B2BException {
        ILock lock = null;
        try {
            BCHibernator hiber = new BCHibernator(trace);
            hiber.lockOnTransition(false);
            trace.debug("\n*****************************************\n");
            trace.debug("Updating Hibernation ID "+trID);
            trace.debug("\n*****************************************\n");
            if (isLock) {
                lock = lock(trID, trace);
            }
            hiber.forceUpdate(trID, 1, trace);
            hiber.updateExpiration(trID, expiry, trace);
        }
        catch (B2BException e) {
            trace.error(e.getMessage());
            throw e;
        } catch (TimeoutException e) {
        	trace.error(e.getMessage());
        	throw new B2BException(e);
		} finally {
        	if (isLock) {
        	     unlock(lock, trID, trace);
        	}
		}
    }
    
    /**
     * Convenience form that always takes the per-ID lock.
     */
    public static void updateHibernation(String trID, TransactionContext tc, long expiry, BCTrace trace) throws B2BException {
        updateHibernation(trID, tc, expiry, true, trace);
    }
    
    /**
     * Overwrites the stored entry with tc and expiry through a single forceUpdate of a new
     * HiberRequest, without first trying hibernate as hibernateTransaction does.
     */
    public static void updateHibernation(String trID, TransactionContext tc, long expiry, boolean isLock, BCTrace trace) throws B2BException {
        ILock lock = null;
        try {
            BCHibernator hiber = new BCHibernator(trace);
            trace.debug("\n*****************************************\n");
            trace.debug("Updating Hibernation ID "+trID);
            trace.debug("\n*****************************************\n");
            hiber.lockOnTransition(false);
            if (isLock) {
                lock = lock(trID, trace);
            }
            
            HiberRequest hiberReq = new HiberRequest(trID, expiry, tc);
            hiber.forceUpdate(hiberReq, trace);
        }
        catch (B2BException e) {
            trace.error(e.getMessage());
            throw e;
        } catch (TimeoutException e) {
        	trace.error(e.getMessage());
        	throw new B2BException(e);
		} finally {
        	if (isLock) {
        		 unlock(lock, trID, trace);
            }
		}
    }
    
    /**
     * Convenience form that always takes the lock on the old ID.
     */
    public static void updateHiberHibernationID(String oldTrID, String newTrID, long expiry, TransactionContext context, BCTrace trace) throws B2BException {
        updateHiberHibernationID(oldTrID, newTrID, expiry, context, true, trace);
    }
    
    /**
     * Re-keys a context: clears the old ID with forceUpdate(oldTrID, 2), ignoring failures, then
     * stores context under newTrID via hibernateTransaction. Only oldTrID is locked. The new ID
     * gets no DBLock, so storing under it relies on hibernateTransaction falling back to
     * forceUpdate when an entry already exists.
     */
    public static void updateHiberHibernationID(String oldTrID, String newTrID, long expiry, TransactionContext context, boolean isLock, BCTrace trace) throws B2BException {
        ILock lock = null;
        try {
            BCHibernator hiber = new BCHibernator(trace);
            hiber.lockOnTransition(false);
            trace.debug("\n*****************************************\n");
            trace.debug("Move Hibernation ID "+oldTrID+" to "+newTrID);
            trace.debug("\n*****************************************\n");
            if (isLock) {
                lock = lock(oldTrID, trace);
            }
            
            try {
                hiber.forceUpdate(oldTrID, 2, trace);
            } catch (B2BException ex) {
                // old entry may not exist; ignore and hibernate under the new ID
            }
            hibernateTransaction(newTrID, expiry, context, trace);
        } 
        catch (B2BException e) {
            trace.error(e.getMessage());
            throw e;
        } 
        catch (TimeoutException e) {
            trace.error(e.getMessage());
            throw new B2BException(e);
        } 
        finally {
            if (isLock) {
                unlock(lock, oldTrID, trace);
            }
        }
    }
}
