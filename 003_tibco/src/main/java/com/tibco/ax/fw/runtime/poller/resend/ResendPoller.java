/*
 * Polls the resend table on a schedule and replays each pending entry through the runtime
 * extension of its protocol. onInit registers and looks up the resend data access. Each
 * onPollEvent refreshes the interval and the hang-simulation flag, reports to the JMX monitor and,
 * when resend is enabled, schedules this object on the worker pool, which runs execute and then
 * doAction. doAction fetches a batch, copies row values onto each entry's ResendData, passes it to
 * processResend, and removes the entry in a finally block once processResend has been called. For
 * two kinds of sub-transaction, processResend also writes audit records: a new context copied from
 * the parent, and a copy of the original entry with a resend state.
 */
package com.tibco.ax.fw.runtime.poller.resend;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.db.AuditAccessImpl;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ResendPoller extends Poller implements RuntimeConstants, ThreadPoolUser, IControlledJob
{
    static final long serialVersionUID = -399639687723864464L;

    /**
     * Set by onInit and cleared by onCleanup. While it is null, onPollEvent skips everything and
     * just returns the current interval.
     */
    private IResendDbAccess mResendDbAccess;

    private String mDbConnErrStr = "Resend Poller: DB connection failure, details: ";
    private String mDbErrorStr = "Resend Poller: DB Access related error, details: ";
    private String mDataErrorStr = "Resend Poller: Db error while retrieving resend data, details: ";

    private static final int DEFAULT_POLL_MAX_MSG_PER_POLL = 500;
    /**
     * Interval in seconds, returned when the configured reading is -1. It starts at 300 and is
     * replaced by each other reading.
     */
    private long lastKnownPollingInterval = 300;
    /**
     * Batch size reused when the server properties are missing or reading them throws.
     */
    private int lastKnownMaxMessagePerPoll = DEFAULT_POLL_MAX_MSG_PER_POLL;

    /**
     * Remembered enabled flag. Resend counts as enabled until the properties are read.
     */
    private boolean wasEnabled = true;
    
    // for first sub-transaction of receive
    private String RESPONDER_REQUEST_SUB_SUFFIX = "RESPONDER.REQUEST";
    /**
     * processResend writes audit records only when the default suffix equals one of these two
     * values.
     */
    private String INITIATOR_RESPONSE_SUB_SUFFIX = "INITIATOR.RESPONSE";
    
    // constants
    public static String BCRESEND_TRANSACTION_ID = "BCRESENDID";
    protected static String AUDIT_COL_PAYLOAD_SIZE = "PAYLOAD_SIZE";
    protected static String AUDIT_COL_STATE = "STATE";

    // TODO : By default, started the thread pool with a default size of 1.
    private ThreadPool mWorkerPool;

    /**
     * Refreshed on every poll event and echoed in the debug messages of both threads.
     */
    private long currentPollingInterval = 300;

    private BCTrace trace;

    // the poller is for simulating poller hanging
    private boolean bSimulateHang = false;
    /**
     * Set once the hang simulation has been seen on. It lets the first poll event after the
     * simulation is switched off clear the JMX status and wake the waiting worker.
     */
    private boolean bCouldClear = false;

    public ResendPoller()
    {
        // Every poll event schedules this object on this pool, so doAction runs on a pool thread
        // rather than on the thread that delivers poll events.
        mWorkerPool = new ThreadPool(1, 1, "ResendPoller-Pool", true, true);
        // TODO : Always create the thread pool to make the design uniform and
        // create subclasses for threaddpool vs non thread pool use cases.
    }

    public void onInit(BCTrace trace) throws PollerConfigurationError
    {
        // Registration has to happen before the lookup on the next line, which finds the access by
        // the same name.
        ResendDbAccessImpl.init();
        mResendDbAccess = (IResendDbAccess) DbAccessFactory.getDbAccessWithAuditJDBCHandle(IResendDbAccess.RESEND_DBACCESS_NAME);

        // Kept for execute, doAction and resetPoller, which receive no trace argument.
        this.trace = trace;
    }

    public long onPollEvent(BCTrace trace)
    {
        if (null != mResendDbAccess)
        {
            // The interval is read before the enabled check, so a disabled poller still follows
            // interval changes in the configuration.
            currentPollingInterval = getPollingInterval(trace);
            // the poller hanging simulation flag
            bSimulateHang = isSimulateHang(trace);
            // The simulation has just been switched off after being on: clear the JMX status once,
            // and release any worker blocked in the wait inside doAction.
            if (bCouldClear && !bSimulateHang)
            {
                bCouldClear = false;
                JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(this.getClass().getName());
                // notifyAll needs this object's monitor, which is the same one doAction waits on.
                synchronized (this)
                {
                    this.notifyAll();
                }
            }
            // 'JmxServiceContext.getInstance()'...' is for JMX purpose
            JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), currentPollingInterval);

            if (isEnabled(trace))
            {
                boolean ifDestroy = false;

                if (ifDestroy)
                {
                    if (trace.isError())
                    {
                        trace.error("ResendPoller forcing completion due to excessive processing time");
                    }
                    mWorkerPool.deepDestroy();
                }

                // Only schedules the batch; the batch itself runs in execute on the pool thread.
                mWorkerPool.schedule(this);
            }
            else
            {
                if (trace.isDebug())
                {
                    trace.debug("Resend Poller not enabled. Next poll is expected in " + currentPollingInterval
                        + " seconds.");
                }
            }
        }
        // Returned on every path, including when the data access is null, so polling continues at
        // the last known interval.
        return currentPollingInterval;
    }

    public void destroy()
    {
        // Do nothing.
    }

    /**
     * Reset the poller when it blocks the other threads
     */
    public void resetPoller()
    {

        // A worker parked by the hang simulation is woken before the pool is torn down.
        if (bSimulateHang)
        {
            synchronized (this)
            {
                this.notifyAll();
            }
        }
        mWorkerPool.deepDestroy();

        if (trace.isError())
        {
            trace.error("ResendPoller forcing completion due to excessive processing time");
        }
    }

    public void execute()
    {
        // Runs without a job controller, so doAction skips registering this job.
        execute(null);
    }

    public void execute(IJobController jc)
    {

        // The completion time below is recorded only when doAction returns normally; an exception
        // that escapes it skips the JMX update.
        doAction(jc);

        // Record the completion of poll for JMX stats
        JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(this.getClass().getName(),
                                                                                                    System.currentTimeMillis());
    }

    private void doAction(IJobController jc)
    {
        // Starts empty, so a failed poll leaves the loop below with nothing to process.
        ResendTransactionDetail[] resendMsgs = new ResendTransactionDetail[0];
        if (null != jc)
        {
            // Registers this job with the controller before the possible hang wait and the
            // database poll.
            jc.setControlledJob(this);
        }

        // simulate the hang the poller testing case
        if (bSimulateHang)
        {
            try
            {
                synchronized (this)
                {
                    // Re-checked under the lock because the flag may have been cleared between the
                    // outer test and getting the monitor; waiting anyway would block until some
                    // later notify.
                    if (bSimulateHang)
                    {
                        this.wait();
                    }
                }
            }
            catch (InterruptedException ie)
            {
            }
        }

        // A local copy, so a concurrent onCleanup that nulls the field does not affect the batch
        // already in progress.
        IResendDbAccess resendDbAccess = mResendDbAccess;
        try
        {
            if (null != resendDbAccess)
            {
                // The batch size is read again from configuration on every poll. For example, with
                // the properties unavailable it stays at 500, or at the last value read.
                resendMsgs = resendDbAccess.pollResend(getMaxMsgPerPoll(trace));
            }
        }
        catch (BadDBConnectionException e)
        {
            // Connection failures get their own message prefix. In both cases the error is logged,
            // traced and sent as an advisory, and the loop then sees an empty batch.
            String errorMsg = mDbConnErrStr + MiscUtil.extractFullCause(e);
            trace.error(errorMsg);
            trace.trace(e);
            sendPollerAdvisory(errorMsg, trace);
        }
        catch (B2BException e)
        {
            String errorMsg = mDbErrorStr + MiscUtil.extractFullCause(e);
            trace.error(errorMsg);
            trace.trace(e);
            sendPollerAdvisory(errorMsg, trace);
        }

        for (int i = 0; i < resendMsgs.length; i++) // TODO: optimize limit
                                                    // queries
        {
            ResendTransactionDetail transDetail = resendMsgs[i];
            String errDetails = null;
            ResendData resendData = null;
            try
            {
                // If reading the resend data fails, the entry is skipped without calling
                // removeResend, so it stays in the table for a later poll.
                resendData = (ResendData) transDetail.getResendData();
            }
            catch (BadDBConnectionException e)
            {
                String errorMsg = mDbConnErrStr + MiscUtil.extractFullCause(e);
                trace.error(errorMsg);
                trace.trace(e);
                sendPollerAdvisory(errorMsg, trace);
                continue;
            }
            catch (Exception ex)
            {
                String errorMsg = mDataErrorStr + MiscUtil.extractFullCause(ex);
                trace.error(ex);
                errDetails = errorMsg;
                trace.error(errorMsg);
                sendPollerAdvisory(errorMsg, trace);
                continue;
            }

            // Copies per-row values from the table row onto the stored data. processResend later
            // uses the user name and bin index for the audit records.
            resendData.setUsername(transDetail.getUserName());
            resendData.setBinIndex(transDetail.getBinIndex());
            String schedulerAction = transDetail.getSchedulerAction();
            // A null action leaves any value already stored unchanged, because setSchedulerAction
            // ignores null.
            resendData.setSchedulerAction(schedulerAction);

            try
            {
                // Only RuntimeTransportException and GtwyRuntimeException are caught here. Any
                // other exception still runs
                // the finally block, so the entry is removed, and then leaves doAction, skipping
                // the rest of this batch.
                processResend(resendData, trace);
            }
            catch (RuntimeTransportException ex)
            {
                // Both handled exception types are logged and sent as an advisory tagged with the
                // protocol name, and the loop continues with the next entry.
                errDetails = ex.getMessage();
                trace.error(mDataErrorStr + errDetails);
                sendPollerAdvisory(resendData.getProtocolName(), (mDbErrorStr + errDetails), trace);
            }
            catch (GtwyRuntimeException ex)
            {
                errDetails = ex.getMessage();
                trace.error(mDataErrorStr + errDetails);
                sendPollerAdvisory(resendData.getProtocolName(), (mDbErrorStr + errDetails), trace);
            }
            finally
            {
                try
                {
                    // Runs for every entry that reached processResend, even after a failure, so a
                    // failed message is not picked up again by the next poll.
                    resendDbAccess.removeResend(transDetail);
                }
                catch (B2BException ex)
                {
                    errDetails = ex.getMessage();
                    trace.error(mDataErrorStr + errDetails);
                    sendPollerAdvisory(resendData.getProtocolName(), (mDbErrorStr + errDetails), trace);
                }
                // An InputStream payload is closed after removal. Close errors are ignored so the
                // rest of the batch continues.
                Object data = resendData.getData();
                if (data instanceof InputStream)
                {
                    try
                    {
                        ((InputStream) data).close();
                    }
                    catch (IOException ioe)
                    {
                        // ignore
                    }
                }
            }
        }

        if (trace.isDebug())
        {
            trace.debug("Resend Poller completed. Next poll is expected in " + currentPollingInterval
                + " seconds.");
        }
    }

    public long onError(PollerRuntimeException ex, BCTrace trace)
    {
        // Reports the error and resumes at the configured interval, or at the last known one.
        String errorMsg = "Runtime exception occured in ResendPoller, " + ex.getMessage();
        trace.error(errorMsg);
        sendPollerAdvisory(errorMsg, trace);

        return getPollingInterval(trace);
    }

    public void onCleanup()
    {
        // Dropping the access makes later poll events skip all work.
        mResendDbAccess = null;
    }

    private void processResend(ResendData data, BCTrace trace) throws RuntimeTransportException
    {
        String protocolName = data.getProtocolName();

        RuntimeExtension extension;
        try
        {
            // The protocol name stored in the data selects the extension that performs the resend
            // itself.
            extension = RuntimeExtension.sFetchExtension(protocolName);
        }
        catch (GtwyException e)
        {
            String errorMsg = new String("Could not fetch RuntimeExtension for protocol '" + protocolName + "'");
            try
            {
                // Records the failure with LostAndFound before rethrowing. If this logging fails,
                // the error is only traced, so the exception below is still thrown.
                LostAndFound.sLogIt(null, null, 2, null, null, null, null, "RECEIVED_FROM_TP",
                                    errorMsg, null, trace);
            }
            catch (B2BException b2be)
            {
                trace.error(b2be.getMessage());
                trace.trace(BCTraceLevel.DEBUG, b2be);
            }
            // doAction catches this exception, sends an advisory, and still removes the entry.
            throw new GtwyRuntimeException(errorMsg , e);
        }

        // Audit records are written only after the extension returns; an exception from the
        // extension skips them.
        extension.processResendMessage(data, trace);

        String interactionType = data.getInteractionType();
        // Example: a suffix of RESPONDER.REQUEST or INITIATOR.RESPONSE enables the audit block,
        // while null or any other suffix ends the method here.
        String reqSuffix = BoCommunicator.sGetDefaultSuffix(protocolName, interactionType);

        if ((reqSuffix != null)
            && (reqSuffix.equals(RESPONDER_REQUEST_SUB_SUFFIX) || reqSuffix.equals(INITIATOR_RESPONSE_SUB_SUFFIX)))

        {
            try
            {
                // audit a new transaction context derived from the parent transaction
                String bcTransactionID = data.getParentID();
                AuditAccessImpl auditHandle = (AuditAccessImpl)DbAccessFactory.getDbAccessWithAuditJDBCHandle("audit");

                Condition auditContextCondition = new Condition("BC_TRANS_ID", 0, bcTransactionID);
                Criteria auditContextCriteria = new Criteria(auditContextCondition);
                Vector transactionContentVector = auditHandle.retrieveTransactionContext(auditContextCriteria);
                // Takes the first context found for the parent ID. An empty result skips the
                // audit records and is reported by advisory.
                if (transactionContentVector.isEmpty())
                {
                    String errorMsg = "No audit context found for resent transaction " + bcTransactionID;
                    trace.error(errorMsg);
                    sendPollerAdvisory(protocolName, errorMsg, trace);
                    return;
                }
                AuditTransactionContext resendTransactionContext = (AuditTransactionContext) transactionContentVector.elementAt(0);
                // The parent's status is kept for the copied entry below, while the new context
                // itself is marked COMPLETED.
                String resendTransactionStatus = resendTransactionContext.getStatus();

                // Gives the new context a fresh RESEND_ id and the parent's fields, and links it
                // back through the parent ID.
                ResendPollerTransactionContenxt transContextObject = new ResendPollerTransactionContenxt(resendTransactionContext);
                transContextObject.setParentID(bcTransactionID);
                transContextObject.setStatus("COMPLETED");

                if (data.getUsername() != null)
                {
                    transContextObject.setSummaryField(AuditTransactionContext.RESEND_USERNAME, data.getUsername());
                }
                AuditTransactionEntry entry = DbAccessFactory.createAuditTransactionEntry();
                entry.setDescription("Message resent to private process.");
                entry.setStatus("COMPLETED");
                entry.setState(data.getResendState());
                entry.setTransactionEntryField("RESEND", "N");

                // First audit record: the new context, paired with an entry that carries the
                // resend state taken from the data.
                auditHandle.auditLog(transContextObject, entry);

                // Finds the original audit entry through the same bin index that identified the
                // resend row.
                Condition resendEntryCondition = new Condition(TransactionEntry.BININDEX, 0, data.getBinIndex());
                Criteria resendEntryCriteria = new Criteria(resendEntryCondition);
                Vector resendEntries = auditHandle.retrieveTransactionEntry(resendEntryCriteria);
                if (resendEntries.isEmpty())
                {
                    String errorMsg = "No audit entry found for resent transaction " + bcTransactionID;
                    trace.error(errorMsg);
                    sendPollerAdvisory(protocolName, errorMsg, trace);
                    return;
                }
                // get the transaction entry from resend message.
                AuditTransactionEntry oldResendEntry = (AuditTransactionEntry) resendEntries.elementAt(0);
                AuditTransactionEntry resendEntry = new AuditTransactionEntry();

                // Copies every field except the payload size, the context ID field and ts, so
                // those three values are not carried over to the copy.
                Enumeration enumResendFields = oldResendEntry.getFieldNames();
                while (enumResendFields.hasMoreElements())
                {
                    String colName = (String) enumResendFields.nextElement();
                    // skip those fields
                    if (colName.equals(AUDIT_COL_PAYLOAD_SIZE)
                        || colName.equals(resendTransactionContext.getContextIDFieldName())
                        || colName.equalsIgnoreCase("ts"))
                    {
                        continue;
                    }
                    Object colValue = oldResendEntry.getFieldValue(colName);
                    resendEntry.setTransactionEntryField(colName, colValue);
                }

                resendEntry.setStatus(resendTransactionStatus);

                String resendState = (String) oldResendEntry.getFieldValue(AUDIT_COL_STATE);
                // Example: SEND_OK becomes RESEND_OK, SENT becomes RESENT, and DONE becomes
                // RESEND_DONE. The test ignores case but replaceOnce does not, so a lowercase send
                // passes the test yet stays unchanged, and a null state yields RESEND_null.
                if (StringUtils.containsIgnoreCase(resendState, "SEND"))
                {
                    resendState = StringUtils.replaceOnce(resendState, "SEND", "RESEND");
                }
                else if (StringUtils.containsIgnoreCase(resendState, "SENT"))
                {
                    resendState = StringUtils.replaceOnce(resendState, "SENT", "RESENT");
                }
                else
                {
                    resendState = "RESEND_" + resendState;
                }
                resendEntry.setState(resendState);

                resendEntry.setTransactionEntryField("RESEND", "N");

                // Second record: the copied entry is logged under the parent's own context, not
                // under the new one.
                auditHandle.auditLog(resendTransactionContext, resendEntry);
            }
            catch (B2BException b2be)
            {
                // Any audit failure surfaces as RuntimeTransportException, which doAction catches
                // before it removes the entry.
                throw new RuntimeTransportException("Error creating audit log for resent transaction. ", b2be);
            }
        }
    }

    private long getPollingInterval(BCTrace trace)
    {
        long lastKnownPollingInterval;
        // TODO Correlate it to 'PollerName' to avoid hardcoding.
        long interval = RuntimeBootstrap.sFetchPollerIntervalInSecs("resend", trace);
        // Example: a reading of 60 is returned and remembered, while a reading of -1 returns the
        // remembered value, which is 300 at first.
        if (interval == -1)
        {
            lastKnownPollingInterval = this.lastKnownPollingInterval;
        }
        else
        {
            lastKnownPollingInterval = interval;
            this.lastKnownPollingInterval = interval;
        }
        
        return lastKnownPollingInterval;
    }

    private boolean isEnabled(BCTrace trace)
    {
        try
        {
            // Any null link in the configuration chain gives the remembered flag instead of an
            // error.
            ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
            IServerInfo si = ss == null ? null : ss.getServerInfo();
            IServerProperties props = si == null ? null : si.getBcProperties();

            boolean wasEnabled;
            if (props == null)
            {
                wasEnabled = this.wasEnabled;
            }
            else
            {
                // A fresh reading is returned and also becomes the fallback for later calls.
                this.wasEnabled = wasEnabled = props.isResendEnabled();
            }
            return wasEnabled;
        }
        catch (Exception e)
        {
            trace.error("Error retrieving enabled flag for poller: 'resend'");
            trace.error(e);
            // Errors while reading the configuration also fall back to the remembered flag.
            return this.wasEnabled;
        }
    }

    private int getMaxMsgPerPoll(BCTrace trace)
    {
        try
        {
            ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
            IServerInfo si = ss == null ? null : ss.getServerInfo();
            IServerProperties props = si == null ? null : si.getBcProperties();

            int lastKnownMaxMessagePerPoll;
            if (props == null)
            {
                lastKnownMaxMessagePerPoll = this.lastKnownMaxMessagePerPoll;
            }
            else
            {
                // A fresh batch size is returned and also becomes the fallback for later calls.
                this.lastKnownMaxMessagePerPoll = lastKnownMaxMessagePerPoll = props.getResendMessagesPerPoll();
            }
            return lastKnownMaxMessagePerPoll;
        }
        catch (Exception e)
        {
            trace.error("Error retrieving max message flag for resend poller: 'resend'");
            trace.error(e);
            return this.lastKnownMaxMessagePerPoll;
        }
    }

    /**
     * 
     * A transaction context copied from the original one under a new transaction id
     * 
     */
    class ResendPollerTransactionContenxt extends AuditTransactionContext
    {
        /**
         * The copy gets a new transaction ID and every field of the parent except STARTDATE and
         * TIMESTAMP.
         */
        ResendPollerTransactionContenxt(AuditTransactionContext resendTransactionContext)
        {
            // the new transaction context gets its own transaction id
            mTransactionID = "RESEND_" + UUIDHexGenerator.newUUID();

            // copy the fields of the original context
            Enumeration fieldNamesEnum = resendTransactionContext.getFieldNames();
            while (fieldNamesEnum.hasMoreElements())
            {
                String fieldName = (String) fieldNamesEnum.nextElement();
                // skip those fields
                if (fieldName.equals(STARTDATE) || fieldName.equals(TIMESTAMP))
                {
                    continue;
                }

                // now set valid field to this object
                Object fieldValue = resendTransactionContext.getFieldValue(fieldName);
                setSummaryField(fieldName, fieldValue);
            }
        }
    }

    private boolean isSimulateHang(BCTrace trace)
    {
        boolean isSimulate = false;
        try
        {
            ISystemStore ss = (null == mConfigHandle) ? null : mConfigHandle.getSystemStore();
            IServerInfo si = (null == ss) ? null : ss.getServerInfo();
            IServerProperties props = (null == si) ? null : si.getBcProperties();

            // Missing properties mean no simulation.
            isSimulate = (null == props) ? false : props.isResendSimulateHang();
            // Only ever sets bCouldClear; onPollEvent clears it once the simulation turns off.
            if (!bCouldClear && isSimulate)
                bCouldClear = true;
        }
        catch (Exception e)
        {
            // An error before the flag is read leaves the result false, which counts as no
            // simulation for this poll event.
            trace.error("Error retrieving polling hanging simulation for poller: 'resend'");
            trace.error(e);
        }
        return isSimulate;
    }
}
