/*
 * Reads and prunes poller-info rows with POLLER_TYPE RUNTIME_CANCEL for the cancel module. The
 * static init registers this class with DbAccessFactory under RUNTIMECANCEL, and the constructor
 * builds the query criteria once. For MySQL, removal uses a join between BC_TRANSACTIONS and
 * BC_POLLER_INFO. Other databases wrap the same join and conditions in a subquery on BC_TRANS_ID.
 * retrieveCancelledEntries prunes rows first, then groups the remaining transaction IDs by
 * protocol name. cancelComplete deletes the row for a single transaction.
 */
package com.tibco.ax.fw.runtime.poller.cancel;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogConstants;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.Joins;
import com.tibco.ax.fw.db.Joint;
import com.tibco.ax.fw.db.LogViewTransactionDetail;
import com.tibco.ax.fw.db.SubQuery;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.util.B2BException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Database access methods to be used by the Cancel module.
 */
public class CancelDBAccess extends DbAccess
{
    /**
     * buildCriteria sets exactly one of mRemoveJoins and mRemoveCriteria, chosen by database type;
     * both stay null if it throws.
     */
    Joins mRemoveJoins;
    Criteria mRemoveCriteria;
    /**
     * Matches every RUNTIME_CANCEL poller row. It stays null when buildCriteria throws before
     * reaching it.
     */
    Criteria mPollerCriteria;

    // statuses used by the removal criteria.
    public final String STATUS_COMPLETE = "COMPLETE";
    public final String STATUS_ERROR = "ERROR";

    /**
     * A B2BException from registration is discarded here.
     */
    protected static void init() 
    {
		try {
			//  Register the cancel implementation.
			DbAccessFactory.registerDbAccessImpl( "RUNTIMECANCEL", 
												  CancelDBAccess.class.getName(), 
												  ILogConstants.CANCEL_PARAMS, 
												  null, 
												  null,
												  LogViewTransactionDetail.class.getName());

		} catch(B2BException e) {
			//  Do nothing.
		}
    }

    public CancelDBAccess(IJdbcInfo jdbcInfo) 
    {
		super("RUNTIMECANCEL", jdbcInfo);
		// Needs the database type, so it runs after the base constructor has taken the JDBC info.
		buildCriteria();
    }
    
    /**
     * Looks for CANCELED transactions.  If it finds them, it will return them in a map with the
     * protocol as a key, and a Vector of Business Connect transaction IDs.
     * Returns null if none are found.
     */
    public HashMap retrieveCancelledEntries() throws B2BException 
    {
    	try {
			HashMap    cancelledEntries = new HashMap();
	
			// Pruning runs before the read, so the returned map reflects only the rows left after
			// removal.
			if(null!=mRemoveCriteria) {
				remove(mRemoveCriteria);
			} else {
				remove(mRemoveJoins);
			}
	
			Vector pollerDetails = retrieveTransactionEntry(mPollerCriteria);
			// Returns null rather than an empty map when no rows match, so callers must check for
			// null.
			if (pollerDetails.size() <= 0) {
			    return null;
			}
	
			// Create the new cancel cache to replace the old.
			String transactionID;
			String protocolName;
			Vector cancelList = null;
			TransactionEntry transEntry;
			Iterator pollerItr = pollerDetails.iterator();
			while(pollerItr.hasNext())
			{
			    transEntry = (TransactionEntry)pollerItr.next();
		
			    transactionID = (String)transEntry.getFieldValue("BC_TRANS_ID");
			    protocolName = (String)transEntry.getFieldValue("PROTOCOL_NAME");
		
			    // Groups IDs by protocol. Example: rows (T1,P1), (T2,P1) and (T3,P2) give
			    // {P1:[T1,T2], P2:[T3]}; repeated IDs are kept.
			    cancelList = (Vector)cancelledEntries.get(protocolName);
			    if(cancelList == null)
			    {
			        cancelList = new Vector();
			        cancelledEntries.put(protocolName, cancelList);
			    }
		
			    cancelList.add(transactionID);
			}
	
			return cancelledEntries;
    	} catch(Exception b2be) {
    		throw new B2BException("Error checking for CANCELED transaction.", b2be);
    	}
    }

    /**
     * Removes a cancel from the cancel cache.
     */
    public void cancelComplete(String transactionID) throws B2BException 
    {
		// A null or blank ID is ignored without touching the database.
		if(StringUtils.isBlank(transactionID))
		{
		    return;
		}
	
		try {
			Condition condition = new Condition( "POLLER_TYPE", 
	                                             0, 
	                                             "RUNTIME_CANCEL");
			
		    // Combines the POLLER_TYPE condition with the transaction ID condition, so only that
		    // transaction's cancel row is removed.
		    Criteria criteria = new Criteria(condition);

	        condition = new Condition("BC_TRANS_ID", 0, transactionID);
	        criteria.addCondition(1, condition);
	
	        super.remove(criteria);
		} catch (B2BException b2be) {
			throw new B2BException("Error removing CANCELED transaction (" + transactionID + ") from cache.", b2be);
		}
    }

    /**
     * Builds the removal and poller criteria.
     */
    private void buildCriteria()
    {
		// Reset first, so a failure below leaves both removal forms null.
		mRemoveJoins     = null;
		mRemoveCriteria  = null;
	
		try {
			// Both branches build the same POLLER_TYPE and STATUS conditions; only the way they
			// reach the delete differs.
			if(JDBCUtil.isDB(getDBType(), "MySQL")) 
			{
				// removal criteria
				Joint joint = new Joint( "BC_TRANSACTIONS", 
										 "BC_POLLER_INFO");
			    joint.addCondition( "BC_TRANS_ID", 
			                        0, 
			                        "BC_TRANS_ID");
			       
			    Condition condition = new Condition( "POLLER_TYPE", 
			                                         0, 
			                                         "RUNTIME_CANCEL");
			    Criteria criteria = new Criteria(condition);
			    condition = new Condition("STATUS", 1, STATUS_COMPLETE);
			    Criteria subCriteria = new Criteria(condition);
			    condition = new Condition("STATUS", 1, STATUS_ERROR);
			    subCriteria.addCondition(2, condition);
			    // Nests the two STATUS conditions, using STATUS_COMPLETE and STATUS_ERROR, as a
			    // sub-criteria under the POLLER_TYPE condition.
			    criteria.addSubCriteria(1, subCriteria);
			    
			    mRemoveJoins = new Joins(joint);
			    mRemoveJoins.addCriteria(criteria);
			} else {
				// subquery
				Joint joint = new Joint( "BC_TRANSACTIONS", 
									     "BC_POLLER_INFO");
				joint.addCondition( "BC_TRANS_ID", 
						                0, 
						                "BC_TRANS_ID");
			    Joins joins = new Joins(joint);
			       
			    Condition condition = new Condition( "POLLER_TYPE", 
			                                         0, 
			                                         "RUNTIME_CANCEL");
			    Criteria criteria = new Criteria(condition);
			    condition = new Condition("STATUS", 1, STATUS_COMPLETE);
			    Criteria subCriteria = new Criteria(condition);
			    condition = new Condition("STATUS", 1, STATUS_ERROR);
			    subCriteria.addCondition(2, condition);
			    criteria.addSubCriteria(1, subCriteria);
			    
				joins.addCriteria(criteria);
			    SubQuery subQuery = new SubQuery( "BC_TRANSACTIONS", 
	                                              "BC_TRANS_ID", 
	                                              joins);
	               
	            // Removal on the poller table is driven by BC_TRANS_ID against the subquery, which
	            // selects BC_TRANS_ID from BC_TRANSACTIONS through the joins.
	            mRemoveCriteria = new Criteria( "BC_TRANS_ID", 3, subQuery);			
			}
	
			// cancel criteria
			Condition condition = new Condition( "POLLER_TYPE", 
                                                 0, 
                                                 "RUNTIME_CANCEL");
			// Built after either branch, so an exception in a branch skips this line and leaves
			// mPollerCriteria null.
			mPollerCriteria = new Criteria(condition);
		} catch (B2BException be) {
			//  Do nothing.
		}
    }
}
