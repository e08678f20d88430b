/*
 * Stores, looks up and removes MDN tracking records through a database access handle that is
 * fetched under the key "MDN" on every call. A record can be stored from positional arguments or
 * from a map of named values; the map form unpacks the map and delegates to the positional form.
 * That form builds an MDNTransactionEntry with overdue status "P" and passes it to the handle.
 * Lookups by message id or by transaction id return the entry itself, or, in the map-returning
 * variants, a HashMap built by populateMDNData using the trace given to the constructor.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

public class BCMdn implements IMDNStore
{
    /**
     * Trace used by retrieveMDNData, retrieveMDNDataForTxn and removeMDN; the entry-returning
     * lookups use the trace their caller passes in.
     */
    private BCTrace mTrace;

	public BCMdn(BCTrace trace)
	{
	    mTrace = trace;
	}

    /**
     * Fills a new entry from the arguments and hands it to the access handle. When no handle is
     * returned, nothing is stored and no exception is raised, so the caller cannot tell the record
     * was skipped.
     */
    public void storeMDN(String msgId, String protocol, String opId, String txnId,
            String hostName, String tpName, String mic, String mdnTimeout) throws B2BException
    {

        MDNTransactionEntry entry;
        entry = new MDNTransactionEntry();
        if(entry != null)
        {
            entry.setMessageID(msgId);
            entry.setProtocol(protocol);
            entry.setOperationID(opId);
            entry.setTransactionID(txnId);
            entry.setHostName(hostName);
            entry.setTradingPartner(tpName);
            entry.setMessageMIC(mic);
            // The timeout argument goes into the record-date field, and populateMDNData reads it
            // back under the key "RECORD_TIME".
            entry.setRecordDate(mdnTimeout);
            // Each newly stored entry starts with overdue status "P", which populateMDNData
            // exposes as "MDN_OVERDUE_STATUS".
            entry.setOverdueStatus("P");

            IMDNAccess mdnAccess = getMDNAccess();
            if(mdnAccess != null)
            {
                mdnAccess.storeMDN(entry);
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.tibco.ax.fw.ediint.mdn.IMDNStore#storeMDN(java.util.HashMap)
     */
    public void storeMDN(HashMap valueMap) throws B2BException
    {

        // A null map stores nothing. A missing key passes null for that argument, while a value
        // that is not a String makes the cast throw ClassCastException.
        if (valueMap != null)
        {
            String msgId = (String) valueMap
                    .get("MESSAGE_ID");
            String protocol = (String) valueMap
                    .get("PROTOCOL");
            String opId = (String) valueMap
                    .get("OPERATION_ID");
            String txnId = (String) valueMap
                    .get("TRANSACTION_ID");
            String hostName = (String) valueMap
                    .get("HOST_NAME");
            String tpName = (String) valueMap
                    .get("TRADING_PARTNER");
            String mic = (String) valueMap
                    .get("MESSAGE_MIC");
            // This key is lower case, unlike the others, and HashMap lookup is case-sensitive, so
            // callers must use exactly "mdn_timeout".
            String mdnTimeout = (String) valueMap
                    .get("mdn_timeout");

            this.storeMDN(msgId, protocol, opId, txnId, hostName, tpName, mic,
                    mdnTimeout);
        }
    }

    public MDNTransactionEntry retrieveMDN(String mdnId, BCTrace trace)
    {

        MDNTransactionEntry entry = null;
        // Returns null either when no handle is available or when the handle finds no entry for
        // mdnId.
        IMDNAccess mdnAccess = getMDNAccess();

        if (mdnAccess != null)
        {
            entry = mdnAccess.retrieveMDN(mdnId, trace);
        }

        return entry;
    }

    public HashMap retrieveMDNData(String mdnId)
    {

        HashMap data = null;
        // Uses the constructor's trace, so callers of the map form need not supply one.
        MDNTransactionEntry entry = retrieveMDN(mdnId, mTrace);
        data = populateMDNData(entry);
        return data;
    }

    public MDNTransactionEntry retrieveMDNFromTxnId(String txnId, BCTrace trace)
    {

        MDNTransactionEntry entry = null;
        IMDNAccess mdnAccess = getMDNAccess();

        if (mdnAccess != null)
        {
            // Same pattern as retrieveMDN, but the handle looks the entry up by transaction id
            // rather than by message id.
            entry = mdnAccess.retrieveMDNForTransaction(txnId, trace);
        }

        return entry;
    }

    public HashMap retrieveMDNDataForTxn(String txnId) throws B2BException
    {

        HashMap data = null;
        MDNTransactionEntry entry = retrieveMDNFromTxnId(txnId, mTrace);
        data = populateMDNData(entry);
        return data;
    }

    protected HashMap populateMDNData(MDNTransactionEntry entry)
    {

        // A null entry yields a null map rather than an empty one. So the map-returning lookups
        // give null both when nothing matches and when no handle exists.
        HashMap data = null;
        if (entry != null)
        {
            data = new HashMap();
            data.put("MESSAGE_ID",
                            entry.getMessageId());
            data.put("PROTOCOL",
                            entry.getProtocol());
            data.put("OPERATION_ID",
                            entry.getOperationID());
            data.put("TRANSACTION_ID",
                            entry.getTransactionID());
            data.put("HOST_NAME",
                            entry.getHostName());
            data.put("TRADING_PARTNER",
                            entry.getTradingPartner());
            data.put("MESSAGE_MIC",
                            entry.getMessageMIC());
            // The record date is read out as "RECORD_TIME", not "mdn_timeout". A map returned here
            // and passed back to storeMDN(HashMap) would therefore store a null timeout.
            data.put("RECORD_TIME",
                            entry.getRecordDate());
            data
                    .put("MDN_OVERDUE_STATUS",
                            entry.getOverdueStatus());
        }

        return data;
    }

    public void removeMDN(String mdnId) throws B2BException
    {
        // A null id is ignored without touching the database layer.
        if (mdnId != null)
        {
            IMDNAccess mdnAccess = getMDNAccess();
            if (mdnAccess != null)
            {
                mdnAccess.removeMDN(mdnId, mTrace);
            }
        }
    }

	protected IMDNAccess getMDNAccess() {
		// The handle is looked up again on every call rather than cached; the factory's result is
		// cast to IMDNAccess.
		IMDNAccess mdnAccess = (IMDNAccess) DbAccessFactory.getDbAccessHandle("MDN");
		return mdnAccess;
	}


}
