/*
 * Declares the MDN store operations: saving an entry, fetching one by message or transaction ID
 * (MDNAccessImpl also deletes the row it returns), removing one by message ID, and collecting
 * overdue alerts.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Vector;

public interface IMDNAccess {

    public void storeMDN(MDNTransactionEntry transEntry)  throws B2BException;
    public MDNTransactionEntry retrieveMDN(String mdnID, BCTrace trace);
    public void removeMDN(String mdnID, BCTrace trace) throws B2BException;
    public Vector getMDNAlerts(BCTrace trace) throws B2BException;
	public MDNTransactionEntry retrieveMDNForTransaction(String transactionID, BCTrace trace); 
    
}
