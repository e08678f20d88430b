/*
 * Finds MDN receipts that timed out, sends advisories for each one, and logs the timeout against
 * the original hibernated transaction. The constructor and evaluateAlerts share _init, which
 * builds the MDN access object from the runtime JDBC settings in the repository. evaluateAlerts
 * rebuilds that object when the field is null and clears the field after any failure while
 * fetching or handling alerts, so the next call sets it up again. For each entry, handleMDNAlerts
 * loads the protocol's runtime extension, sends the advisories and calls resurrectMDN, which takes
 * the hibernated transaction out of storage and wraps its audit data in a logger.
 */
package com.tibco.ax.fw.runtime.alerter.mdn;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLog;
import com.tibco.ax.fw.runtime.util.bcediint.BCMDNUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MDNAccessImpl;
import com.tibco.ax.fw.runtime.util.bcediint.MDNTransactionEntry;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Vector;

public class BCMDNAlerter
{
    /**
     * Null after a failed fetch or handling pass in evaluateAlerts, which then runs _init again on
     * its next call.
     */
    private MDNAccessImpl mMDN;

    public BCMDNAlerter(IRepository repo, BCTrace trace) throws PollerConfigurationError
    {
        _init(repo,trace);
    }

    protected void _init(IRepository repo, BCTrace trace) throws PollerConfigurationError
    {
        try
        {
            // Any exception from this lookup chain or from building the access object becomes a
            // PollerConfigurationError, with the original message kept in its text.
            IJdbcInfo jInfo = repo.getSystemStore().getServerInfo().
                    getMonAndLog().getRuntime().getJdbcInfo();
            mMDN = new MDNAccessImpl(jInfo);
        }
        catch (Exception ex)
        {
            String errMsg = "Error creating MDN alerter: " + ex.getMessage();
            trace.debug(errMsg);
            trace.trace(ex);
            throw new PollerConfigurationError(errMsg);
        }

    }

    public void evaluateAlerts(IRepository repo, BCTrace trace)
    {
        // Check to see if MDN instance has been initialized. If not, then initialize
        try
        {
            // A failed rebuild is only traced here, and the null check below then skips this
            // cycle.
            if (mMDN == null)
            {
                _init(repo, trace);
                trace.info("MDN alerter reinitialized.");
            }
        }
        catch (Exception ex)
        {
            if (trace.isDebug())
            {
                trace.debug("Error creating MDN alerter: " + ex.getMessage());
            }
            trace.trace(ex);
        }

        if (mMDN != null)
        {
            try
            {
                Vector alerts = mMDN.getMDNAlerts(trace);
                handleMDNAlerts(alerts, trace);
            }
            catch (Exception ex)
            {
                trace.error(ex.getMessage());
                trace.trace(ex);
                // An exception raised while handling alerts also lands here, so a failed advisory
                // clears the access object as well, and _init runs again on the next call.
                mMDN = null;
            }
        }

    }

    //handle MDN timeout alerts
    public void handleMDNAlerts(Vector alerts, BCTrace trace)
    {
    	int imax = alerts.size();
       for(int i = 0; i < imax; i++) {
           MDNTransactionEntry entry = (MDNTransactionEntry) alerts.get(i);
            // get the protocol name
            String protocol = entry.getProtocol();
            // Entries without a protocol are reported as errors and skipped, and the loop goes on.
            if (protocol != null) {
                RuntimeExtension extension;
                try
                {
                    extension = RuntimeExtension.sFetchExtension(protocol);
                }
                catch (GtwyException e)
                {
                    if (trace.isDebug())
                    {
                        trace.debug("Error loading protocol extension, details: " + e.getMessage());
                    }
                    trace.trace(e);
                    // This return ends the whole loop, so entries after the one whose extension
                    // failed are not handled in this call.
                    return;
                }

                // send MDN timeout alert
                String hostName = entry.getHostName();
                String tpName = entry.getTradingPartner();
                String operationID = entry.getOperationID();
                // The route lookup uses this entry's host name, trading partner and operation ID.
                IDecision smartIdData = extension.getSmartRouteInformation(
                    null,
                    1,
                    hostName,
                    tpName,
                    operationID);

                // Both advisories are sent before the hibernation lookup, so they go out even when
                // the original transaction cannot be resurrected.
                AdvisoryUtil.sSendMDNTimeoutAlert(entry, smartIdData, trace);

                //Send the MDN timeout to BMH.
                AdvisoryUtil.sSendMDNTimeoutToBMH(entry, trace);

                // resurrect the corresponding hibernated transaction entry so
                // that the timeout can be logged against it
                String mdnId = entry.getMessageId();
                // The MDN's message ID is the key of the hibernation entry.
                IEDIINTLog origLogger = resurrectMDN(trace, mdnId);

                // log timeout against original transaction
                if (origLogger != null)
                {
                	String transId = entry.getTransactionID();
                    String desc = "Receipt for " + protocol +
                        " document with document ID: " + transId +
                        " was not received within the timeout period from " +
                        "Trading Partner: " + tpName;

                    // The timeout is written as a security error with code MDN_RECEIPT_TIMEOUT
                    // through the original transaction's audit logger.
                    EDIINTLogUtil.logSecError(origLogger, "MDN_RECEIPT_TIMEOUT", desc, trace);

                    if (trace.isDebug())
                    {
                        String msg = "MDN Timeout: " + desc;
                        trace.debug(msg);
                    }
                }
                else
                {
                    String errMsg = "MDN Timeout: Could not retrieve audit log objects " +
                        "for MDN: " + mdnId + ". Unable to log MDN timeout against original " +
                        "transaction.";
                    trace.debug(errMsg);
                }

            } else {
                trace.error("No protocol name found to generate MDN timeout advisory message");
            }
        }




    }

    /**
     * <p>Attempts to retrieve the original transaction from hibernation and
     * return the audit log information from it.</p>
     *
     * <p>Returns null and logs error if hibernation entry could not be acquired or
     * IEDIINTLog object can't be created.</p>
     *
     * @param trace Trace object for logging
     * @param mdnId Unique ID of MDN for which hibernation entry is desired
     *
     * @return IEDIINTLog object for logging to audit database or null if hibernation
     *                     entry could not be retrieved.
     */
    protected IEDIINTLog resurrectMDN(BCTrace trace, String mdnId)
    {
        // Stays null for a null ID, a missing entry, a null context, no audit handle, or any
        // exception while resurrecting.
        IEDIINTLog origLogger = null;
        String hiberId = mdnId;
        if (hiberId != null)
        {
            BCHibernator hiber = BCMDNUtil.sGetHibernatorInstance(true, trace);
            HiberResponse response = BCMDNUtil.sGetHibernationEntry(hiber, hiberId, trace);

            if (response == null)
            {
                if (trace.isDebug())
                {
                    String msg = "MDN Timeout: Hibernation entry could not be retrieved " +
                        "for MDN ID: " + hiberId;
                    trace.debug(msg);
                }
            }
            else
            {
                // The entry is removed as soon as its context is read, before the context and
                // audit handle are checked, so it is gone even when no logger can be built. If
                // reading the context throws, the entry stays.
                try
                {
                    // Resurrect the original transaction context
                    TransactionContext context = response.getTransactionContext();

                    // remove the corresponding hibernated entry
                    BCMDNUtil.sRemoveHibernationEntry(hiber, hiberId, trace);

                    if (context != null)
                    {
                        // Try to get the audit logging object from the DB access factory
                        ILogAccess logHandle = DbAccessFactory.getAuditLogHandle();
                        if (logHandle != null)
                        {
                            origLogger = new BCEDIINTLog(
                                logHandle,
                                context.getAuditContext(),
                                context.getAuditEntry());
                        }
                    }
                }
                catch (Exception ex)
                {
                    // The failure is only traced at debug level, and the method returns null.
                    String errMsg = "MDN Timeout: Could not resurrect hibernated " +
                        "transaction for MDN ID: " + mdnId + ". ";
                    String exMsg = ex.getMessage();

                    if (exMsg != null)
                    {
                        errMsg += exMsg;
                    }
                    trace.debug(errMsg);
                }
            }

            hiber = null;
        }

        return origLogger;
    }
    
}
