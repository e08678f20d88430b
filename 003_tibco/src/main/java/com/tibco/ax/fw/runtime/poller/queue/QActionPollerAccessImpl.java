/*
 * Database access for queued send and cancel actions. A static init registers this class with
 * DbAccessFactory under the QUEUE_POLLER key, and it must run before a handle is requested. The
 * constructor builds the poll criteria once, and qActionPoll reuses them on every call.
 */
package com.tibco.ax.fw.runtime.poller.queue;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.util.B2BException;

import java.util.Vector;

public class QActionPollerAccessImpl extends DbAccess implements IQActionPollerAccess {
	
	public static final String QACTION_ID = "BININDEX"; 
	
	protected Criteria mPollerCriteria;
	

	public QActionPollerAccessImpl(IJdbcInfo jdbcInfo) {
		super(QUEUE_POLLER_DBACCESS, jdbcInfo);
		buildCriteria();
	}
	
	public static void init() {
		// Any B2BException from registration is caught and discarded, so the caller cannot tell
		// whether the registration took place.
		try {
			// Register the implementation.
			
			DbAccessFactory.registerDbAccessImpl(
				QUEUE_POLLER_DBACCESS,
				QActionPollerAccessImpl.class.getName(),
				POLLER_TABLE_PARAMS,
				null, // gateway class not required 
				QueuePollerDetail.class.getName());
				
		} catch (B2BException ex) { }
	}
	
	public Vector qActionPoll() throws B2BException {
		Vector resultSet = retrieveTransactionEntry(mPollerCriteria);
		
		return resultSet;
	}
	
	
	public void removeQAction(QueuePollerDetail pollerDetail) throws B2BException {		
		// Operator 0 is the code that buildCriteria pairs with "=", so this deletes the rows whose
		// BININDEX equals this detail's bin index.
		Condition condition = new Condition(QACTION_ID, 0, pollerDetail.getBinIndex());
		Criteria criteria = new Criteria(condition);
		remove(criteria);		
	}
	
	private void buildCriteria() {
		try {

			// POLLER_TYPE = 'QUEUE_SEND' OR POLLER_TYPE = 'QUEUE_CANCEL'
			Condition condition_send = new Condition("POLLER_TYPE", 0, "QUEUE_SEND");
			mPollerCriteria = new Criteria(condition_send);

			Condition condition_cancel = new Condition("POLLER_TYPE", 0, "QUEUE_CANCEL");
			// If either Condition constructor throws, the exception is discarded. mPollerCriteria
			// may then stay null or hold only the send condition.
			mPollerCriteria.addCondition(2, condition_cancel);
			
		} catch (B2BException ex) { }
	}
}
