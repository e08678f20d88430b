/*
 * Keeps MDN entries in a database table through the inherited DbAccess helpers. Retrievals read an
 * entry and then delete it while holding a database lock. init must run first: it builds the
 * static cookie that names that lock and registers this access type under "MDN", the same name the
 * constructor passes. The public retrieve, remove and alert methods take the lock through getLock,
 * call the underscore helpers, which expect the lock to be held, and free it in a finally block
 * via releaseLock. getMDNAlerts selects rows by comparing RECORD_TIME with the current time and
 * matching status "P", then deletes and returns them.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
* DB implementation of the IMDNAccess interface
*/
public class MDNAccessImpl extends DbAccess implements IMDNAccess  {    

    // cookie used to uniquely identify locks for this host
    private static String m_cookie = null ;

    /**
     * Nine registration parameters, only the first of them set, handed to DbAccessFactory in init
     * together with this class and the entry class.
     */
    private static final String[] MDN_PARAMS = { "BC_MDN",
                                                 null,
                                                 null, null, null, null, null, null, null };

    /**
     * constructor
     *
     * @param jdbcInfo the JDBC info to be used when accessing the database
     */
    public MDNAccessImpl( IJdbcInfo   jdbcInfo )
    {
         // "MDN" matches the name init registers, and MDNTransactionEntry is the type that the
         // retrieval results below are cast to.
         super( "MDN", jdbcInfo,
             DEFAULT_TRANSCONTEXT_CLASSNAME,
             com.tibco.ax.fw.runtime.util.bcediint.MDNTransactionEntry.class.getName() ) ;
    }

    /**
     * Must be called before any locking method, because it sets m_cookie from this host's address;
     * without it getLock would build the key "mdn-null". If the local host cannot be resolved, the
     * error is wrapped in a B2BException and registration is skipped.
     */
    public static void init()  throws B2BException {
        try {
            m_cookie = MUtil.newOid( InetAddress.getLocalHost().getHostAddress() );
        } catch( UnknownHostException e ) {
            throw new B2BException( e );
        }

        DbAccessFactory.registerDbAccessImpl( "MDN",
                                              MDNAccessImpl.class.getName(),
                                              MDN_PARAMS, null,
                                              MDNTransactionEntry.class.getName() );
    }

    public void storeMDN(MDNTransactionEntry transEntry)  throws B2BException {

        // Any failure from the inherited Log write, checked or unchecked, is wrapped in a
        // B2BException, so callers only handle one exception type.
        try {           
			this.Log(transEntry);
        } catch( Exception e ) {
            throw new B2BException( "Error storing MDN: " , e );
        }
    }

    /**
     * Reads and deletes the entry in one locked step. Returns null when no row matches, which is
     * logged at debug as an async MDN timeout. Also returns null on any other failure, including
     * not getting the lock, which is logged as an error.
     */
    public MDNTransactionEntry retrieveMDN(String mdnID, BCTrace trace) {
        MDNTransactionEntry entry=null;
        ILock lock=null;
        try {

			Condition comparison = new Condition( "MESSAGE_ID", 0, mdnID ) ;
            Criteria criteria = new Criteria( comparison );

            // Lock on this MDN so that only one entity can retrieve and delete.
			lock = getLock(trace) ;

            Vector transEntries = retrieveTransactionEntry( criteria );
            // firstElement throws NoSuchElementException on an empty result, which sends a missing
            // MDN to the timeout branch. If several rows share the ID, only the first is returned,
            // but the delete below goes by message ID rather than by this row.
            entry = (MDNTransactionEntry)transEntries.firstElement();
			_removeMDN( mdnID );
            
        } catch( NoSuchElementException ex ) {
            String errMsg = "Async MDN Timeout: Could not find "+
            mdnID+ " in MDN table.";
			trace.debug(errMsg);
        } catch( Exception ex ) {
            entry = null;
            trace.error( "Error retrieving MDN: " + mdnID + ". " + ex.getMessage() );
            trace.trace(ex);
        }
        finally
        {
            // releaseLock ignores a null lock, which is what it receives when getLock threw before
            // assigning one.
            releaseLock( lock, trace ) ;
        }        
        return entry ;
    }

    /**
     * Does the same read-then-delete as retrieveMDN, but keyed by TRANSACTION_ID, and deletes by
     * the found row's message ID. An empty result is not treated specially, so it is logged as an
     * error with a null ID and null is returned.
     */
    public MDNTransactionEntry retrieveMDNForTransaction(String transactionID, BCTrace trace) {
        MDNTransactionEntry entry=null;
        ILock lock=null;
		String mdnID=null;
        try {

			Condition comparison = new Condition( "TRANSACTION_ID", 0, transactionID ) ;
            Criteria criteria = new Criteria( comparison );

            // Lock on this MDN so that only one entity can retrieve and delete.
			lock = getLock(trace) ;

            Vector transEntries = retrieveTransactionEntry( criteria );
            entry = (MDNTransactionEntry)transEntries.firstElement();
			mdnID=entry.getMessageId();
			_removeMDN( mdnID );
            
        } catch( Exception ex ) {
            String errMsg = "Error retrieving MDN: " + mdnID + ". " + ex.getMessage();
			trace.error(errMsg);
			trace.trace(ex);
        }
        finally
        {
            releaseLock( lock, trace ) ;
        }        
        return entry ;
	}

    /**
     * Unlike the retrieve methods, this rethrows failures, including failing to get the lock, as a
     * B2BException instead of logging them.
     */
    public void removeMDN(String mdnID, BCTrace trace) throws B2BException
    {
        ILock lock=null;
        try {
            lock = getLock(trace) ;
            _removeMDN( mdnID );
        } catch( Exception ex ) {
            String errMsg = "Error removing MDN with ID=" + mdnID
							 + ". " + ex.getMessage();
            throw new B2BException( errMsg, ex );
        }
        finally
        {
            releaseLock( lock, trace ) ;
        }        
    }

    /**
     * Matching rows are deleted and returned, so a row removed here will not be returned by a
     * later call. The first, unlocked query only decides whether locking is needed; when it finds
     * nothing, no lock is requested and that empty result is returned.
     */
    public Vector getMDNAlerts( BCTrace trace ) throws B2BException {

        Vector alerts = null;
        ILock lock=null;

        try {
            Timestamp currentDate = new Timestamp( (new Date()).getTime() );

            Condition condition1 = new Condition(
                "RECORD_TIME", 3, currentDate);
            Condition condition2 = new Condition(
                "MDN_OVERDUE_STATUS", 0, "P");
            Criteria criteria = new Criteria(condition1);
            criteria.addCondition(1, condition2);

	        alerts = retrieveTransactionEntry(criteria);

            if( alerts.size() > 0) {
                // The list is fetched again once the lock is held, because another caller may have
                // removed rows after the unlocked query.
                lock = getLock(trace) ;
                // get the vector again with lock
                alerts = retrieveTransactionEntry(criteria) ;
                // The returned vector still holds the removed entries; a row that fails to delete
                // is logged and stays in the list.
                _removeMDNEntries( alerts, trace );
            }            
        } catch( Exception ex ) {
            String errMsg = "Error retrieving MDN alerts: " + ex.getMessage();
            throw new B2BException( errMsg , ex );
        }        
        finally
        {        
            releaseLock( lock, trace ) ;
        }        
        return alerts;
    }

    //
    // unprotected methods - assumes lock is already held
    //

    protected void _removeMDN(String mdnID) throws B2BException{

        // Removal goes through the MESSAGE_ID criteria, not through an entry object; callers
        // already hold the lock from getLock.
        Condition condition = new Condition( "MESSAGE_ID", 0, mdnID);
        Criteria criteria = new Criteria(condition);

        remove(criteria);

    }

    /**
     * A failed removal is logged and the loop moves on, so one bad row does not stop the rest of
     * the sweep.
     */
    protected void _removeMDNEntries( Vector alerts, BCTrace trace ) {

        int s = alerts.size();

        for( int i=0; i<s; i++ ) {
            MDNTransactionEntry entry = (MDNTransactionEntry)alerts.get( i );
            String mdnId = entry.getMessageId();
            try {
                _removeMDN(mdnId);
            } catch( Exception ex ) {
                String errMsg = "Error removing overdue MDN " + mdnId + ": " + ex.getMessage();
                trace.error(errMsg);
                trace.error( ex );
            }
        }
    }


    /**
     * Get the lock for DB based locking
     */
    private ILock getLock( BCTrace trace ) throws Exception
    {
        ILock lock = null;

        // The key depends only on the static m_cookie, not on the MDN ID, so every locked call
        // through this class in this process competes for the same lock.
        String taskLockName = "mdn-"+m_cookie;

        // aquire database lock
        DBLock dblock = DBLock.getDBLock();
        lock = dblock.requestLock( taskLockName, 2000L, true );

        // requestLock may return null when the lock is not granted in time; that is reported as a failure.
        if ( lock == null )
        {
            // Thrown as a plain Exception: the retrieve methods log it, and removeMDN and
            // getMDNAlerts wrap it in a B2BException.
            throw new Exception( "MDN: Could not acquire lock on key: " + taskLockName );
        }
        if ( lock != null )
        {
            if( trace.isDebug() )
            {
                trace.debug( "MDN: Successfully aquired lock on key: " + taskLockName );
            }
        }
        return lock;
    }

    /**
     * Releases the lock
     */
    private void releaseLock(
        ILock            lock,
        BCTrace trace ) {

        // A null lock means getLock failed, or was never called because getMDNAlerts found no
        // rows, so there is nothing to release.
        if (lock == null) {
           return;
        }

        DBLock dblock = null;
        String key = "";
        // Errors during release are logged and swallowed, so a failure in a finally block never
        // hides the method's own result or exception.
        try {

            dblock = DBLock.getDBLock();
            if (dblock != null && lock != null) {
                key = lock.getLockID();
                dblock.releaseLock(lock);
                if( trace.isDebug()) {
                    trace.debug("MDN: Successfully released lock on key: "+key);
                }
            }
        } catch( Exception ex ) {
                trace.error("MDN: Error releasing lock on key: "+key+ " " + ex.getMessage());
        }
    }

}
