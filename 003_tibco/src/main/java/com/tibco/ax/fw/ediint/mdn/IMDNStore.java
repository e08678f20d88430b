package com.tibco.ax.fw.ediint.mdn;

import com.tibco.ax.fw.util.B2BException;

import java.util.HashMap;

/**
 * Store of the MDN requests that wait for their receipt. Keys of the maps: MESSAGE_ID,
 * PROTOCOL, OPERATION_ID, TRANSACTION_ID, HOST_NAME, TRADING_PARTNER, MESSAGE_MIC and
 * mdn_timeout (stored) / RECORD_TIME, MDN_OVERDUE_STATUS (retrieved).
 */
public interface IMDNStore
{
    public void storeMDN(String msgId, String protocol, String opId, String txnId, String hostName,
                         String tpName, String mic, String mdnTimeout) throws B2BException;

    public void storeMDN(HashMap valueMap) throws B2BException;

    /**
     * @return  The data stored for the message id, or null.
     */
    public HashMap retrieveMDNData(String mdnId);

    public HashMap retrieveMDNDataForTxn(String txnId) throws B2BException;

    public void removeMDN(String mdnId) throws B2BException;
}
