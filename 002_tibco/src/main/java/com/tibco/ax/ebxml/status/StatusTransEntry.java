/*
 * Typed view of one status row: each accessor reads or writes the inherited TransactionEntry field
 * named by a column constant, casting the value on read.
 */
package com.tibco.ax.ebxml.status;

import com.tibco.ax.fw.db.TransactionEntry;

import java.sql.Timestamp;

public class StatusTransEntry extends TransactionEntry implements IStatusConstants {

	private static final long serialVersionUID = 7120259045315576216L;

	public StatusTransEntry() {
    	super(STATUS_NAME);
    }

    /**
     * After storing through StatusDBAccess, this holds the derived key, which differs from the
     * original ID when the ID is longer than 255 characters.
     */
    public String getMessageID() {
    	return (String)getFieldValue(FLD_KEY);
    }

    public void setMessageID(String messageID) {
    	setTransactionEntryField(FLD_KEY, messageID);
    }
    
    public String getStatus() {
    	return (String)getFieldValue(FLD_STS);
    }
    
    public void setStatus(String status) {
    	setTransactionEntryField(FLD_STS, status);
    }

    public Timestamp getTs() {
    	return (Timestamp)getFieldValue(FLD_TS);
    }


}
