package com.tibco.ax.fw.runtime.poller.queue;

import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.util.B2BException;

/**
 * This class encapsulates detail of Poller Action For a queued transaction 
 */
public class QueuePollerDetail extends TransactionEntry 
{
	static final long serialVersionUID = -6800581167237939868L;

	/**
	 * Constructor : Create a message queue poller data object
	 * @throws B2BException If failure occurs during database access
	 */	
	public QueuePollerDetail() throws B2BException{
		// Uses the key under which QActionPollerAccessImpl.init registers this class as the row
		// type.
		super(IQActionPollerAccess.QUEUE_POLLER_DBACCESS);
	}
 
	/**
	 * Returns the Poller Type for the queued action  
	 * @return String. If un-done, returns null.
	 */			
	public String getPollerType(){
		return (String)getFieldValue("POLLER_TYPE");  
	}

	/**
	 * Returns the BC Transaction Id of the queued message, if un-done, returns null.
	 * @return String 
	 */			
	public String getBCTransID(){
		// QueueActionPoller uses this as the queue ID for the detail lookup, the relay request,
		// and dequeue or cancel.
		return (String)getFieldValue("BC_TRANS_ID");  
	}
}
