/*
 * Declares the data-access contract the resend poller relies on: fetch a bounded batch of pending
 * resend rows, then delete each row once it has been handled. The constants give the registration
 * key and the table and column names passed to the factory registration and used in the query
 * conditions.
 */
package com.tibco.ax.fw.runtime.poller.resend;

import com.tibco.ax.fw.util.B2BException;

public interface IResendDbAccess 
{
    /**
     * Registration and lookup both use this key, so ResendDbAccessImpl.init and the poller's
     * lookup must use this same constant.
     */
    public static final String RESEND_DBACCESS_NAME = "RESEND_DBACCESS";
    
    public static final String POLLER_TABLE = "BC_POLLER_INFO";
    public static final String RESEND_ID = "BININDEX";
    /**
     * Matched against the POLLER_TYPE column to select the rows that belong to the resend poller.
     */
    public static final String RESEND_TYPE = "RESEND";
    
    public static final String[] RESEND_PARAMS =  { "BC_POLLER_INFO",
                                                    null,
                                                    "BC_RESEND_BIN",
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null };

    public static final String RESEND_AUX_TABLE = "BC_MESSAGES_BIN";
    
    public static final String[] RESEND_AUX_TABLES =  { "BC_MESSAGES_BIN",
                                                        null,
                                                        null,
                                                        null };
    
    /**
     * maxResendEntries is passed through as the retrieval limit for one poll.
     */
    public ResendTransactionDetail[] pollResend(int maxResendEntries)  throws B2BException ;
    
    /**
     * Deletes the row whose BININDEX equals the bin index of the given detail.
     */
    public void removeResend(ResendTransactionDetail resendDetail)  throws B2BException ;
}
