package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.runtime.auth.IServiceAuthenticator;
import com.tibco.ax.fw.runtime.poller.cancel.CancelImpl;
import com.tibco.ax.fw.runtime.poller.cancel.ICancel;
import com.tibco.ax.fw.runtime.poller.resend.ResendData;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.AuditLogUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.ax.fw.xml5.XMLException;
import com.tibco.pe.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.util.SharedByteArrayInputStream;

/**
 * Skeletal base class for services run by the service framework.
 */
public abstract class AbstractService implements RuntimeConstants, EZCommConstants, BCConstants, Serializable, OpExecutionController {

    static final long serialVersionUID = 5943335422568861065L;

    protected MessageContext mMessageContext;
    protected MessageContext mMsgReplyContext;

    /**
     * Holds one OpExecutionState per registered op name. OpExecutionState is an inner class, so
     * serializing an entry also serializes this service.
     */
    protected HashMap   mOpStateMap = new HashMap(4);

    /**
     * Transient fields are not serialized and are null after deserialization. Only the thread pool
     * is fetched again on demand.
     */
    protected transient ThreadPool mOpExecutionThreadPool;
    private transient Throwable mStoredException;
    protected ServiceException  mException;
    private ErrorReply mErrorReply;

    private final String  mServiceID;

    // default delay time = 1 day
    public static final long DEFAULT_EXEC_DELAY = 86400000L;

    protected String mCurrentAuditState;

    private static ThreadPool sOpExecutionThreadPool;

    private transient IServiceAuthenticator mAuthenticator; 

    protected boolean streamingContent = false;
	
	

    /**
     * Specifies whether this service needs to be undergo an initial persist operation
     *   -- when the service is submitted for execution, or additional if required when
     *       execution starts.
     * @return <code>true</code> to persist when submitted for execution;<code>false</code>
     *  to persist when execution starts.
     */
    public abstract boolean persistAtStart();

	public boolean isStreamingContent() {
		return this.streamingContent;
	}
	

	/**
     * Apply appropriate pre-processing on the input message
     * @param opID operation ID
     * @param prevHints previous execution hints for this operation if any
     * @return hints to define the next operation to be executed
     */
    protected abstract int  preProcessMsg(String opID, int prevHints);

    /**
     * Performs processing on the given service. Determine the next 
     * operation for this service.
     * @param opID operation ID
     * @param prevHints previous execution hints for this operation if any
     * @return hints to define the next operation to be executed
     */
    protected abstract int  processMsg(String opID, int prevHints);

    /**
     * Apply appropriate post-processing on the service. Determine the next 
     * operation for this service.
     * @param opID operation ID
     * @param prevHints previous execution hints for this operation if any
     * @return hints to define the next operation to be executed
     */
    protected abstract int  postProcessMsg(String opID, int prevHints);

    /**
     * Apply hybernation logic on the service
     * @param opID operation ID
     * @return hints to define the next operation to be executed
     */
    protected abstract int  hybernate(String opID);

    /**
     * Processes the error condition after the service operations have stopped.
     * @param execStateID operation ID
     * @param exp root cause of error
     * @return the error reply for this service
     */
    protected abstract ErrorReply  processError(String execStateID, ServiceException exp);

    /**
     * Any steps to be performed in the event that the current 
     *  execution of this service instance needs to be cancelled. 
     * @param execStateID operation ID
     * @param previousHints previous execution hints for this operation if any
     * @param trace tracer for this operation
     */
    protected abstract void prepareToCancelTransaction(String execStateID, int previousHints, BCTrace trace);

    /**
     * Clean up after the service operation.
     * @param execStateID operation ID
     */
    protected abstract void cleanupService(String execStateID);

    public AbstractService(MessageContext context, String serviceId) {
        this.mMessageContext = context;
        this.mServiceID = serviceId;

        registerOpIDs(new String[]{"preProcessor", 
                                   "processor", 
                                   "postProcessor", 
                                   "hybernateProcessor",
                                   "errorProcessor",
                                   "cleanup"
        });
    }


    // **********************************************************************************
    // **********************************************************************************

    // The following final methods wrap the corresponding abstract methods;
    // subclasses override those abstract methods instead.
    // For example, the preProcessor function calls preProcessMsg.
    // This is done for the sake of behind-the-scenes housekeeping of
    // operation execution and state maintenance

    // **********************************************************************************
    // **********************************************************************************

    /**
     * This method is called by the service framework to trigger the
     * preProcessMsg method.
     */
    public final void preProcessor() {
        // perform hygiene and get out of previous state, if any
        int previousHints = preOpTrigger("preProcessor");

        int nextOpHints = preProcessMsg("preProcessor", previousHints);

        // A result containing hint 512 skips both steps below. The op's hints then stay at
        // whatever the subclass set, which is 0 if it set none, and no default of 8 is applied.
        // postOpTrigger also does not release the execution controller. processor and
        // postProcessor follow the same rule.
        if (!containsHint(nextOpHints, 512)) {
            // set the next operation to be executed
            setCurrentHints("preProcessor", nextOpHints);

            // perform necessary housekeeping
            postOpTrigger("preProcessor", 8);
        }
    }

    /**
     * This method is called by the service framework to trigger the
     * processMsg method.
     */
    public final void processor() {
        // perform hygiene and get out of previous state, if any
        int previousHints = preOpTrigger("processor");

        int nextOpHints = processMsg("processor", previousHints);

        if (!containsHint(nextOpHints, 512)) {
            // set the next operation to be executed
            setCurrentHints("processor", nextOpHints);

            // perform necessary housekeeping
            postOpTrigger("processor", 8);
        }
    }

    /**
     * This method is called by the service framework to trigger the
     * postProcessMsg method.
     */
    public final void postProcessor() {
        // perform hygiene and get out of previous state, if any
        int previousHints = preOpTrigger("postProcessor");

        int nextOpHints = postProcessMsg("postProcessor", previousHints);

        if (!containsHint(nextOpHints, 512)) {
            // set the next operation to be executed
            setCurrentHints("postProcessor", nextOpHints);

            // perform necessary housekeeping
            postOpTrigger("postProcessor", 8);
        }
    }

    /**
     * This method is called by the service framework to trigger the
     * hybernate method.
     */
    public final void hybernateProcessor() {
        // perform hygiene and get out of previous state, if any
        preOpTrigger("hybernateProcessor");

        // perform necessary housekeeping
        mMessageContext.prepareToHybernate();

        // set the next operation to be executed
        setCurrentHints("hybernateProcessor", hybernate("hybernateProcessor"));

        // perform necessary housekeeping
        postOpTrigger("hybernateProcessor", 64);
    }

    /**
     * This method is called by the service framework to trigger the
     * processError method.
     * <p>This method takes the stored service exception, clears it, and invokes
     * the <code>processError</code> method passing it as parameter.
     * 
     * @see #processError(String, ServiceException)
     */
    public final void errorProcessor() {
        // perform hygiene and get out of previous state, if any
        preOpTrigger("errorProcessor");

        // get the exception
        ServiceException processFlowError = mException;

        // set the mException to null
        mException = null;

        // mException is read and cleared before processError runs, so an exception set during
        // error handling is kept rather than wiped. processError receives null when no exception
        // was set.
        mErrorReply = processError("errorProcessor", processFlowError);

        // 64 is stored only if processError left the op's hints at 0, the value preOpTrigger set
        // above.
        postOpTrigger("errorProcessor", 64);
    }

    /**
     * This method is called by the service framework to trigger the
     * cleanupService method.
     */
    public final void cleanup() {
        // Unlike the other wrappers, this skips preOpTrigger and postOpTrigger, so the cleanup
        // op's hints and loop count never change.
        cleanupService("cleanup");
    }


    // *************** ADDITIONAL HELPER METHODS -- MAY BE OVERRIDDEN

    public String getServiceID() {
        return mServiceID;
    }

    /**
     * Returns true only when cancellation is enabled and this transaction was cancelled. In that
     * case the op's hints become 64, replacing any set earlier in this op.
     */
    protected boolean cancelTransaction(String execStateID, int previousHints, BCTrace trace) {
        boolean status = false;

        // now check if we have been cancelled
        if (CancelImpl.isEnabled()) {
            // yes, enabled

            ICancel iCancel = CancelImpl.sGetInstance();
            String trxID = mMessageContext.getTransactionID();

            // The subclass cleanup runs before cancelComplete, so the cancel is reported complete
            // only after prepareToCancelTransaction returns. If it throws, cancelComplete is not
            // called.
            if (iCancel.checkForCancel(trxID)) {
                // ok, we have been cancelled
                // perform any necessary cleanups, end the call
                prepareToCancelTransaction(execStateID, previousHints, trace);

                // complete the cancellation
                iCancel.cancelComplete(trxID);

                // we have been cancelled, so continue on the error path
                setCurrentHints(execStateID, 64);

                status = true;
            }
        }
        return status;
    }


    // ********************** INTERFACE TO THE ops state map functions
    // ********************** called by the actual executing ops to set states

    protected final int preOpTrigger(String opName) {
        // Each per-op method below looks the name up exactly. A name never registered through
        // registerOpIDs gives a NullPointerException.
        return ((OpExecutionState)mOpStateMap.get(opName)).preOpTrigger(opName);
    }

    protected final void postOpTrigger(String opName, int defaultHints) {
        ((OpExecutionState)mOpStateMap.get(opName)).postOpTrigger(defaultHints);
    }

    protected final void setCurrentHints(String opName, int hintBitmask) {
        ((OpExecutionState)mOpStateMap.get(opName)).setCurrentHints(hintBitmask);
    }

    protected final int  getCurrentHints(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).getCurrentHints();
    }

    protected final void resetHints(String opName) {
        ((OpExecutionState)mOpStateMap.get(opName)).resetHints();
    }

    public final boolean isHintSet(String opName, int hint) {
        return ((OpExecutionState)mOpStateMap.get(opName)).isHintSet(hint);
    }

    /**
     * True only if every bit of hint is in mask, and always true for hint 0. For example, with
     * mask 40 (32 | 8), hint 8 gives true and hint 12 gives false because bit 4 is missing.
     */
    public final boolean containsHint(int mask, int hint) {
        return ((mask & hint) == hint);
    }

    protected final int  getCurrentLoopCount(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).getCurrentLoopCount();
    }

    public final void setExecutionController(String opName, ExecutionController c) {
        ((OpExecutionState)mOpStateMap.get(opName)).setExecutionController(c);
    }

    /**
     * A delayed execution has timed out.
     * @param opName Name of the operation whose state has been set.
     */
    public final void setExecutionTimedOut(String opName) {
        ((OpExecutionState)mOpStateMap.get(opName)).setExecutionTimedOut();
        // The op state ignores the timeout; only the executionTimedOut hook reacts to it.
        executionTimedOut(opName);
    }

    /**
     * Marks the next operation to be executed in its own thread.
     *
     * @param opName Name of the operation whose state has been set.
     * @param maxExecWait - max amount of time to wait before the next 
     *   operation is executed in its own thread
     */
    public final void setNextOpExecutionInThread(String opName, long maxExecWait) {
        ((OpExecutionState)mOpStateMap.get(opName)).setNextOpExecutionInThread(maxExecWait);
    }

    public final void resetOpExecutionInThread(String opName) {
        ((OpExecutionState)mOpStateMap.get(opName)).resetOpExecutionInThread();
    }

    // ********************** OpExecutionController interface ***********************
    // ********************** used to cause a service execution to be "continued"

    @Override
    public final boolean proceedExecution(String opName, int hints, Object data) {
        // Subclasses may turn the data into hints here; a return of 0 means the caller's hints are
        // used. The default setServiceData passes the caller's hints through unchanged.
        int newHints = setServiceData(opName, hints, data);

        if (newHints == 0) {
            // no hints from the service data, use the ones supplied by the caller
            newHints = hints;
        }

        // call proceedExecution with new hint
        return ((OpExecutionState)mOpStateMap.get(opName)).proceedExecution(newHints);
    }

    /**
     * Bypasses setServiceData; the hints go straight to the op state.
     */
    public final boolean proceedExecution(String opName, int hints) {
        return ((OpExecutionState)mOpStateMap.get(opName)).proceedExecution(hints);
    }

    public final boolean delayExecution(String opName, long interval) {
        return ((OpExecutionState)mOpStateMap.get(opName)).delayExecution(interval);
    }

    public final boolean delayExecution(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).delayExecution();
    }

    // if 'setNextOpExecutionInThread' was called, then the next operation will
    // be handled in a different thread
    public final boolean executeOpInThread(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).executeOpInThread();
    }

    public final long getOpExecutionWait(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).getOpExecutionWait();
    }

    public final boolean delayOpExecutionProceed(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).delayOpExecutionProceed();
    }

    public final void setOpExecutionThreadPool(ThreadPool pool) {
        mOpExecutionThreadPool = pool;
    }

    // Enable the jobs to be processed in checkpointable fashion.

    public final boolean checkpoint(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).checkpoint();
    }


    public final long getJobID(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).getJobID();
    }

    public final String getJobName(String opName) {
        return ((OpExecutionState)mOpStateMap.get(opName)).getJobName();
    }

    //******** HELPER METHODS FOR ABSTRACT SERVICES ***********************
    /**
     * Schedules the job on the operation execution thread pool.
     * @param job - Runnable of AbstractService
     */
    protected void schedule(Runnable job){
        ThreadPool pool = getOpExecutionThreadPool();
        pool.schedule(job);
    }
    
    public final ThreadPool getOpExecutionThreadPool() {
        // The field is transient, so it is null again after deserialization or cleanupService and
        // is fetched anew on next use.
        if (mOpExecutionThreadPool == null) {
            // fetch it ourselves...
            mOpExecutionThreadPool = fetchOpExecutionThreadPool();
        }
        return mOpExecutionThreadPool;
    }

    protected ThreadPool fetchOpExecutionThreadPool() {
        synchronized(AbstractService.class) {
            // One pool is shared by all instances and is created once, under the class lock. It is
            // named after the service ID of whichever instance asks first; later instances get the
            // same pool whatever their ID.
            if (AbstractService.sOpExecutionThreadPool == null) {
                AbstractService.sOpExecutionThreadPool = new ThreadPool(5, getServiceID()+"-TPOOL");
            }
        }
        return AbstractService.sOpExecutionThreadPool;
    }

    // ********************** CALLBACK METHOD FOR EXECUTION TIMED-OUT
    /**
     * Called when a delayed execution has timed out; does nothing by default.
     *
     * @param opName name of op that has timed-out.
     */
    protected void executionTimedOut(String opName) {
    }


    protected int setServiceData(String opName, int hints, Object data) {
        return hints;
    }


    // **********************************************************************************
    // **********************************************************************************

    protected void cleanupService(BCTrace trace) {
        if (mMsgReplyContext != null) {
            mMsgReplyContext.cleanup();
            mMsgReplyContext = null;
        }

        // After this the op-state map is gone, so every per-op method (preOpTrigger,
        // proceedExecution, getTracer and the rest) throws NullPointerException. Run this only
        // once the service has finished all operations.
        mOpStateMap = null;
        mOpExecutionThreadPool= null;
        mException = null;
    }

    protected void auditLog(String state, String status, String actionDesc, Object data, 
        String resendType, String parentID, String aux1, boolean hostState, BCTrace trace) {

        Object auditData;
        // Message data is logged only when the config flag is on. Resend data below also needs
        // non-null data, so with the flag off no ResendData is recorded.
        boolean includeMessage = getIncludeMessageFlag(trace);
        // by default do not write data into audit log unless flag is set to true
        if (includeMessage) {
            auditData = data;
        } else {
            auditData = null;
        }

        // The transaction context is created on first use, before the audit context and entry are
        // read.
        if (mMessageContext.getCurrentTransactionContext() == null) {
            mMessageContext.createTransactionContext(trace);
        }
        AuditTransactionContext auditContext = mMessageContext.getAuditContext();
        AuditTransactionEntry auditEntry = mMessageContext.getAuditEntry();
        auditContext.setAUX1(aux1);

        if (parentID != null) {
            auditContext.setParentID(parentID);
        }
        
        // set retry information
        if (resendType!=null && auditData!=null) {
            auditData = RuntimeUtils.updateForResend(auditData, mMessageContext.getTransactionID());

            ResendData rdata = new ResendData(mMessageContext.getProtocolName(), resendType);
            // A smart-route decision is looked up for every resend type except InitiatorRequest. A
            // failed lookup stores a null decision instead of raising an error.
            if (!"InitiatorRequest".equals(resendType)) {
                IDecision sroutingDecision = getSmartRouteInformation(null, trace);
                rdata.setSmartDecision(sroutingDecision);
            }

            auditEntry.setResendData(rdata);
        } else {
            // make sure nobody stomps over us
            auditEntry.setResendData(null);
        }

        String protocolVersion = null; // protocol version is not available here

        int msgDirection = mMessageContext.getDirection();
        // Direction 1 makes the receiver the host and the sender the trading partner; any other
        // direction value swaps them.
        String hostName = (msgDirection == 1) ? mMessageContext.getToParticipantName() :
                                                mMessageContext.getFromParticipantName();
        String tpName = (msgDirection == 1) ? mMessageContext.getFromParticipantName() : 
                                              mMessageContext.getToParticipantName();

        // A database connection failure is reported as an error advisory and swallowed, so the
        // operation carries on. Any other B2BException is logged and rethrown as
        // GtwyRuntimeException.
        try {
            AuditLogUtil.auditLog(auditContext, auditEntry,
                                  mMessageContext.getProtocolName(), protocolVersion, 
                                  state, status, actionDesc,
                                  hostName,
                                  tpName,
                                  mMessageContext.getMessageID(),
                                  mMessageContext.getDocumentID(),
                                  mMessageContext.getOperationID(),
                                  hostState,
                                  auditData,
                                  trace);
        } catch (BadDBConnectionException bdcxp) {
            // Same rule as above: only direction 1 is labelled inbound.
            String dirStr;
            if (msgDirection == 1) {
                dirStr = "Inbound";
            } else {
                dirStr = "Outbound";
            }
            String errorDesc = "Error writing to audit log, " + MiscUtil.extractFullCause(bdcxp);
            AdvisoryUtil.sSendErrorAdvisory(mMessageContext.getProtocolName(), 
                                            dirStr,
                                            null, // error state name
                                            mMessageContext.getOperationID(),
                                            mMessageContext.getTransactionID(),
                                            hostName,
                                            tpName,
                                            "500", "Internal System Error", errorDesc, null, trace);

        } catch (B2BException b2bex) { 
            trace.error((Throwable)b2bex);
            String errorMsg = "Error writing to audit log for protocol '" +
                    mMessageContext.getProtocolName() + "', " + MiscUtil.extractFullCause(b2bex);
            throw new GtwyRuntimeException(errorMsg, b2bex);
        }
    }
    
    /**
     * Both state checks report false unless a subclass overrides them.
     */
    protected boolean outboundStateReached(String state) {
        boolean retVal = false;
        return retVal;
    }
    
    protected boolean inboundStateReached(String state)  {
        boolean retVal = false;
        return retVal;
    }

    private boolean getIncludeMessageFlag(BCTrace trace) {
        boolean includeMessageFlag;

        try {
            // Any Throwable here is logged and treated as false, so audit logging continues
            // without message data.
            includeMessageFlag = mMessageContext.getConfigReader().getIncludeMessageIntoLog();
        } catch (Throwable t) {
            trace.error(t);
            trace.warn("Unable to get 'include message into log' flag, defaulting to false");
            includeMessageFlag = false;
        }
        return includeMessageFlag;
    }

    protected void setCurrentAuditState(String state) {
        mCurrentAuditState = state;
    }

    protected String getSharedDir() {
        return RuntimeBootstrap.sGetInstance().getSharedDir();
    }

    protected String getLocalTempDir() {
        return RuntimeBootstrap.sGetInstance().getLocalTemp();
    }

    public IDecision getSmartRouteInformation(HashMap protocolSpecificFlds, BCTrace trace) {
        // Never throws. Returns null when there is no smart route manager, a required field is
        // missing, or the lookup fails.
        IDecision decision = null;

        ISmartRouteClient base = RuntimeBootstrap.sGetInstance().getSmartRouteMgr();
        if (base != null) {
            try {
                // if private smart route info is set, then we will use private smart route info
                // to create IRequest; otherwise, we will use information from message context to create IRequest.
                PrivateRequestInfo pri = getPrivateSmartRouteInfo();
                String from;
                String to;
                String protocol;
                String operation;
                String inited;

                // Private info overrides the context. Only protocol and operation fall back to
                // context values when null, so a null from or to in the private info means no
                // route is requested.
                if (pri != null) {
                    protocol = pri.getProtocol();
                    from = pri.getFrom();
                    to = pri.getTo();
                    operation = pri.getOperation();
                    inited = pri.getInited();

                    // clean attributes if necessary
                    protocol = (protocol != null) ? protocol : mMessageContext.getProtocolName();
                    operation = (operation != null) ? operation : mMessageContext.getOperationID();
                } else {
                    protocol = mMessageContext.getProtocolName();
                    from = mMessageContext.getFromParticipantName();
                    to = mMessageContext.getToParticipantName();
                    operation = mMessageContext.getOperationID();
                    // Outbound for direction 2 or a transport acknowledgement; inbound for
                    // everything else.
                    inited = ((mMessageContext.getDirection() == 2) || mMessageContext.getBusinessMsg().isTransportAck()) ? "outbound" : "inbound";
                }

                // All four are required. inited may still be null here and is passed as is.
                if (protocol != null && from != null && to != null && operation != null) {
                    IRequest smartReq = base.createRequest(protocol, from, to, inited, operation);
                    if (protocolSpecificFlds != null) {
                        smartReq.createProtocolSpec().put(protocolSpecificFlds);
                    }

                    decision = base.getRoute(smartReq);
                }
            } catch (Throwable t) {
                trace.error(t);
                trace.warn("Unable to get smart route information, defaulting to none");
            }
        }
        return decision;
    }

    /**
     * Returns no private smart route info by default.
     * A sub-class that has private smart route info to be used for smart routing
     * should override this method and return it.
     *
     * @return private smart route information for smart routing.
     */
    protected PrivateRequestInfo getPrivateSmartRouteInfo() {
        return null;
    }

    // This is the hook to the audit log manager
    public void auditLog(AuditTransactionContext context, AuditTransactionEntry entry) throws B2BException {
        this.mMessageContext.getAuditHandle().auditLog(context, entry);
    }

    /**
     * This method extracts the message context
     *
     * @return Message Context
     */
    public MessageContext getMessageContext() {
        return mMessageContext;
    }

    /**
     * This method extracts the message context for a reply message
     *
     * @return a context
     */
    public MessageContext getMsgReplyContext() {
        return mMsgReplyContext;
    }

    /**
     * This method sets the message context for a reply message
     *
     * @param context message context
     */
    public void setMsgReplyContext(MessageContext context) {
        this.mMsgReplyContext = context;
    }

    /**
     * This method sets the Service Exception
     * 
     * @param processFlowError service exception object
     */
    public void setException(ServiceException processFlowError) {
        mException = processFlowError;
    }

    /**
     * This method gets the Service Exception
     * 
     * @return exception object of instance ServiceException
     */
    public ServiceException getException() {
        return mException;
    }

    public ErrorReply getErrorReply() {
        return mErrorReply;
    }

    /**
     * Names are case-sensitive keys. A name already registered, including one repeated within
     * opIDs, throws, and names earlier in the array stay registered.
     */
    protected final void registerOpIDs(String[] opIDs) {
        for (int i = 0; i < opIDs.length; i++) {
            if (mOpStateMap.get(opIDs[i]) != null) {
                throw new GtwyRuntimeException("ERR_CUSTOM_PROTOCOL", "Cannot register operationID " + opIDs[i] + ", its already registered");
            }
            mOpStateMap.put(opIDs[i], new OpExecutionState(opIDs[i]));
        }
    }

    /**
     * Matches ignoring case and returns the registered spelling, or null. If two registered names
     * differ only in case, which one is returned depends on HashMap iteration order.
     */
    public String getOpIDForName(String opName) {
        // do an exhaustive, linear retrieve of the op ID
        String opID = null;
        Iterator keys = mOpStateMap.keySet().iterator();
        while (keys.hasNext()) {
            opID = (String)keys.next();
            if (opName.equalsIgnoreCase(opID)) {
                break;
            }
            opID = null;
        }
        return opID;
    }

    /**
     * Returns 0 both for an unknown name and for a registered op with no hints set.
     */
    public int getHintsForOp(String opName) {
        // do an exhaustive, linear retrieve of the op ID
        String opID = null;
        int opHint = 0;
        
        Iterator keys = mOpStateMap.keySet().iterator();
        while (keys.hasNext()) {
            opID = (String)keys.next();
            if (opName.equalsIgnoreCase(opID)) {
                opHint = ((OpExecutionState)mOpStateMap.get(opID)).getCurrentHints();
                break;
            }
        }
        
        return opHint;
    }
    /**
     * Get the Tracer for the job currently controlling the given operation
     *
     * @return BCTrace
     */
    protected BCTrace getTracer(String opName) {
        long id = ((OpExecutionState)mOpStateMap.get(opName)).getJobID();
        String name = ((OpExecutionState)mOpStateMap.get(opName)).getJobName();
        BCTrace trace = TracerFactory.getTracer(id, name);

        return trace;
    }

    /**
     * Append the string to the prefix
     * @param trace - trace to append to
     * @param s string to append to prefix
     */
    protected void appendToPrefix(BCTrace trace, String s) {
        // A null or empty string leaves the prefix unchanged. Otherwise a space separates the two,
        // so prefix "job" plus "abc" gives "job abc".
        if (StringUtil.hasLength(s)) {
            String prefix = trace.getPrefix();

            trace.setPrefix(prefix + " " + s);
        }
    }

    public final SyncReply createDefaultSyncReply(String statusCode, String statusMsg) {
        return createDefaultSyncReply(statusCode, statusMsg, null);
    }

    @Override
    public final SyncReply createDefaultSyncReply(String statusCode, String statusMsg, BCTrace trace) {
        // trace is not used; the reply carries only the status and the message context.
        return new SyncReply(statusCode, statusMsg, mMessageContext, null);
    }

    @Override
    public final SyncReply createDefaultErrorSyncReply(String statusMsg, BCTrace trace) {
        return createDefaultErrorSyncReply("300", statusMsg, trace);
    }

    @Override
    public final SyncReply createDefaultErrorSyncReply(String statusCode, String statusMsg, BCTrace trace) {
        return new ErrorReply(statusCode, statusMsg, mMessageContext, null);
    }

    protected ErrorReply createDefaultErrorReply(BCTrace trace) {
        // The cast holds because the final three-argument createDefaultErrorSyncReply always
        // builds an ErrorReply.
        return (ErrorReply)createDefaultErrorSyncReply("500", "Internal System Error", trace);
    }

    // *************** shortcut methods off the context
    public String getOperationID() {
        return mMessageContext.getOperationID();
    }

    public IConfigReader getConfigReader() {
        return mMessageContext.getConfigReader();
    }

    public IParticipant getFromParticipant() {
        return mMessageContext.getFromParticipant();
    }

    public IParticipant getToParticipant() {
        return mMessageContext.getToParticipant();
    }

    public IBizAgreement getBizAgreement() {
        IBizAgreement agreement = null;

        IParticipant from = mMessageContext.getFromParticipant();
        IParticipant to = mMessageContext.getToParticipant();

        // Null when either participant is missing.
        if (from != null && to != null) {
            agreement = mMessageContext.getConfigReader().getProtocolBinding(from, to).getAgreement();
        }

        return agreement;
    }

    public MessageData getMessageData() {
        return mMessageContext.getBusinessMsg().getMessage();
    }


    protected OutputStream doMsgDataSchemaValidation(IUploadedFile xsdFileImpl, boolean deleteOutput, BCTrace trace)
            throws GtwyException {
        // The schema file is checked before the message is touched, and any failure there becomes
        // a GtwyException.
        try {
            xsdFileImpl.checkContent();
        } catch (Exception ex) {
            throw new GtwyException("Failed to execute message data schema validation. Details: " + ex.getMessage(), ex);
        }

        MessageData msgData = mMessageContext.getBusinessMsg().getMessage();
        Object input = null;
        OutputStream output = null;
        File tmpFile = null;
        boolean validated = false;
        try {
            // A message held as a file reference is validated into a temp file; one held in memory
            // goes to a byte buffer. A null or empty in-memory message is not validated at all,
            // and null is returned. The temp file gets a null suffix, so its name ends in .tmp;
            // "schmVal-" meets createTempFile's three-character prefix minimum.
            if (msgData.isMsgAReference()) {
                // try to create a stream of the message file
                input = new BufferedFileInputStream(msgData.getMsgReference(), false);
                // create output file
                tmpFile = File.createTempFile("schmVal-" + mMessageContext.getMessageID(), null);
                output = new FileOutputStream(tmpFile);
            } else {
                byte[] msgData1View = msgData.getMsgAsBytes(trace);
                if (msgData1View != null && msgData1View.length > 0) {
                    input = new SharedByteArrayInputStream(msgData1View);
                    // create output bos
                    output = new ByteArrayOutputStream();
                }
            }

            //check if an internal message was created
            if (input != null && output != null) {
                // now lets validate the xml file with the input schema         
                BCXmlBuilder builder = new BCXmlBuilder((InputStream)input, output, xsdFileImpl);
                // issue a parse request now; the validated data goes to the output stream
                builder.parse();
            }
            validated = true;
        } catch (XMLException xmlEx) {
            throw new GtwyException("Error parsing message, details:" + xmlEx.getMessage(), xmlEx);
        } catch (FileNotFoundException fnf) {
            // This catch must stay before the IOException one, since FileNotFoundException extends
            // IOException.
            if (tmpFile == null)
                throw new GtwyException("Error creating input stream for message file '" + msgData.getMsgReference() + "', details: " +
                        fnf.getMessage(), fnf);
            throw new GtwyException("Error creating file output stream for temp file" + tmpFile.getName() +
                    ", details:" + fnf.getMessage(), fnf);
        } catch (IOException ioExp) {
            throw new GtwyException("Error creating temporary file, details:" + ioExp.getMessage(), ioExp);
        } catch (Exception ex) {
            if (msgData.isMsgAReference())
                throw new GtwyException("Error creating input stream for message file '" + msgData.getMsgReference() + "', details: " +
                        ex.getMessage(), ex);
            else
                throw new GtwyException("Error in message data schema validation, details: " + ex.getMessage(), ex);
        } finally {
            try {
                if (input != null) {
                    ((InputStream)input).close();
                }
                input = null;
            } catch (IOException ex) {
                // just ignore
            }

            try {

                // With deleteOutput, the temp file is removed (or marked for deletion on exit) and
                // its stream closed, so null is returned. Without it, the stream is returned still
                // open and the caller must close it. deleteOutput has no effect on the in-memory
                // case.
                if (tmpFile != null && (deleteOutput || !validated)) {
                    // see if we got a tmpfile, clean it
                    if (!tmpFile.delete()) {
                        tmpFile.deleteOnExit();
                    }
                    if (output != null) {
                        output.close();
                    }
                    output = null;
                    tmpFile = null;
                }
            } catch (IOException ignore) {
                trace.error(ignore);
            }
        }

        return output;
    }


    protected void handleFileError(Transport transport, String errorDir, BCTrace trace) {
        handleFileError(transport, errorDir, trace, true);
    }

    /**
     * Moves the file present in the src file name to the error directory specified. If deleteSrc is true,
     * then the original file will be deleted.
     * @param transport Transport
     * @param errorDir error directory location where the file needs to be moved.
     * @param trace BCTrace
     * @param deleteSrc boolean if true then the source file will be deleted else not
     */
    protected void handleFileError(Transport transport, String errorDir, BCTrace trace, boolean deleteSrc) {
        String sourceFileName = null;
        String fileName = null;

        // Only the two FILETransport types carry a file; any other transport is ignored.
        if (transport instanceof com.tibco.ax.fw.runtime.outbound.transport.FILETransport) {
            com.tibco.ax.fw.runtime.outbound.transport.FILETransport fileTransport = (com.tibco.ax.fw.runtime.outbound.transport.FILETransport)transport;
            sourceFileName = fileTransport.getFileFullName();
            fileName = fileTransport.getFileName();
        } else if (transport instanceof com.tibco.ax.fw.runtime.inbound.transport.FILETransport) {
            com.tibco.ax.fw.runtime.inbound.transport.FILETransport fileTransport = (com.tibco.ax.fw.runtime.inbound.transport.FILETransport)transport;
            sourceFileName = fileTransport.getFileFullName();
            fileName = fileTransport.getFileName();
            // For inbound files, deletion also requires the DMZ file-reference delete setting.
            deleteSrc = deleteSrc && RuntimeBootstrap.isDeleteDMZFileRef();
        } else {
            return;
        }

        if(errorDir != null)
            errorDir = errorDir.trim();
        // A null or blank error directory, after trimming, means no move; the source is only
        // deleted when requested.
        if (!StringUtil.hasLength(errorDir)) {
            // no error directory: just delete the source file if requested
            if(deleteSrc) {
                File srcFile = new File(sourceFileName);
                if (srcFile.exists()) {
                    if (!srcFile.delete()) {
                        trace.warn("Could not delete existing file '" + sourceFileName  + "'");
                    }
                }
            }
            return;
        }

        // Create the errorDir if it is not available.
        File errDir = new File(errorDir);
        if (!errDir.exists()) {
            boolean success = errDir.mkdirs();
            if (!success) {
                // If the directory cannot be created, the source file is left in place.
                trace.error("Error creating error directory '" + errorDir + "'");
                return;
            }
        }

        File src = new File(sourceFileName);
        File dest = new File(errorDir, fileName);
        String destFileName = dest.getAbsolutePath();

        // A file of the same name is removed first. If that fails, only a warning is logged and
        // the move is still attempted.
        if (dest.exists()) {        
            if (!dest.delete()) {
                trace.warn("Could not delete existing file '" + dest.getName() + "'");
            }
        }

        boolean success=false;
        try {
            // An exception from the move counts as a failed move and is logged, not thrown.
            success = RuntimeUtils.sMoveFile(src, destFileName, deleteSrc);
        } catch (Exception ex) {
            trace.error(ex);
        }

        if (!success) {
            trace.error("Failed to move file '" + sourceFileName + "' to '" + dest.getAbsolutePath() + "'");
        } else if (trace.isDebug()) {
            trace.debug("File '" + fileName + " successfully moved to '" + dest.getAbsolutePath() + "'");
        }
    }

    protected void handleFileSuccess(Transport transport, boolean delete, BCTrace trace) {
        String fullFileName = null;
        String fileName = null;

        if (transport instanceof com.tibco.ax.fw.runtime.outbound.transport.FILETransport) {
            com.tibco.ax.fw.runtime.outbound.transport.FILETransport fileTransport = (com.tibco.ax.fw.runtime.outbound.transport.FILETransport)transport;
            fullFileName = fileTransport.getFileFullName();
            fileName = fileTransport.getFileName();
        } else if (transport instanceof com.tibco.ax.fw.runtime.inbound.transport.FILETransport) {
            com.tibco.ax.fw.runtime.inbound.transport.FILETransport fileTransport = (com.tibco.ax.fw.runtime.inbound.transport.FILETransport)transport;
            fullFileName = fileTransport.getFileFullName();
            fileName = fileTransport.getFileName();
        } else {
            return;
        }

        // A missing file is not treated as an error and nothing is logged.
        if (delete) {
            File file = new File(fullFileName);
            if(file.exists()) {
                if (!file.delete()) {
                    trace.error("Failed to delete file '" + fullFileName + "'");
                } else if (trace.isDebug()) {
                    trace.debug(" File '" + fullFileName + "' successfully deleted");
                }
            }
        }
    }

    protected void populateSyncReplyForFileTransport(SyncReply syncReply, BCTrace trace) {
        try {
            IConfigReader reader = mMessageContext.getConfigReader();
            IFileTransport itemStoreTransport = reader.getServerInboundFilePoller();

            String errorDir = itemStoreTransport.getErrorDir();
            boolean deleteFile = itemStoreTransport.getDeleteFileFlag();

            syncReply.setErrorDir(errorDir);
            syncReply.setDeleteFile(deleteFile);
        } catch (Throwable t) {
            // On failure the reply keeps the error directory and delete flag it already had.
            trace.error(t);
            trace.warn("Unable to get error directory, defaulting to none");
            trace.warn("Unable to get delete file flag, defaulting to 'false'");
        }
    }

    /**
     * Execution state (hints, controller, threading mode) of a single operation.
     */
    private class OpExecutionState implements RuntimeConstants, Serializable {

        static final long serialVersionUID = 6361195488111240734L;
        
        protected volatile long mThreadExecWait;
        protected volatile boolean mThreadExecOfNextOp;
        private volatile int mCurrentHints;
        private volatile int mPrevHints;
        private volatile int mOpExecutionCount;

        protected String mOpID;
        protected String mPrevOpID;
        private ExecutionController mExecutionController;
        private boolean mDelayProceed;

        public OpExecutionState(String opID) {
            mOpID = opID;                         
            mThreadExecWait = DEFAULT_EXEC_DELAY;
            mThreadExecOfNextOp = false;
            mCurrentHints = 0;
            mPrevHints = 0;
            // -1 means the op has never started. The first preOpTrigger raises it to 0, so
            // getCurrentLoopCount reads 0 during the first run and 1 during the second.
            mOpExecutionCount = -1;
            mDelayProceed = false;
            mExecutionController = null;
        }

        /**
         * Starts a new execution of the op. It clears any delay or in-thread request left by the
         * previous run and restores the default wait. It then moves the current hints to
         * mPrevHints and zeroes them. The value returned is what the previous run finished with,
         * or 0 on the first run.
         */
        public final synchronized int preOpTrigger(String opName) {
            mDelayProceed = false;
            mThreadExecOfNextOp = false;
            mThreadExecWait = DEFAULT_EXEC_DELAY;

            // counts every execution of this operation
            mOpExecutionCount++;

            mPrevHints = mCurrentHints;
            mPrevOpID = opName;

            mCurrentHints = 0;

            return mPrevHints;
        }

        /**
         * Called after the wrapped method. defaultHints applies only when nothing set a non-zero
         * hint during this op. For example, processMsg returning 0 leaves the hints at the
         * wrapper's 8. The controller is kept only when delayExecution succeeded during this op,
         * so a later proceedExecution can still reach it; otherwise it is dropped.
         */
        protected final synchronized void postOpTrigger(int defaultHints) {
            if (mCurrentHints == 0) {
                mCurrentHints = defaultHints;
            }

            if (!mDelayProceed) {
                mExecutionController = null;
            }
        }

        public boolean isHintSet(int hint) {
            return ((mCurrentHints & hint) == hint);
        }

        public void setCurrentHints(int hints) {
            mCurrentHints = hints;
        }

        public void setExecutionController(ExecutionController c) {
            mExecutionController = c;
        }

        public void setExecutionTimedOut() {
            // by default do nothing
        }

        public boolean delayExecution(long interval) {
            boolean status = false;

            // An interval of 0 means the default of 86400000 ms (24 * 60 * 60 * 1000, one day).
            // Any other value, including a negative one, goes to the controller as given.
            if (interval == 0) {
                interval = DEFAULT_EXEC_DELAY;
            }
            if (mExecutionController != null) {
                status = mExecutionController.delayExecution(interval);
            }

            // Records whether the delay was accepted, and postOpTrigger keeps the controller only
            // when it was. Without a controller the delay is refused.
            mDelayProceed = status;
            return status;
        }

        public boolean delayExecution() {
            return delayExecution(DEFAULT_EXEC_DELAY);
        }

        public boolean proceedExecution(int hints) {
            boolean status = false;

            setCurrentHints(hints);

            if (mExecutionController != null) {
                status = mExecutionController.proceedExecution();
            }

            // The controller is used once. After proceeding, it is dropped along with the delay
            // flag, so another proceedExecution for this op returns false until a controller is
            // set again. The hints are stored even when there is no controller.
            mExecutionController = null;
            mDelayProceed = false;

            return status;
        }

        public void appendHint(int hint) {
            mCurrentHints |= hint;
        }

        public int getCurrentHints() {
            return mCurrentHints;
        }

        protected void resetHints() {
            mCurrentHints = 0;
        }

        protected String getPreviousOpID() {
            return mPrevOpID;
        }

        protected final int getCurrentLoopCount() {
            return mOpExecutionCount;
        }

        public void setNextOpExecutionInThread(long execTimeout) {
            mThreadExecOfNextOp = true;
            mThreadExecWait = execTimeout;
        }

        public void resetOpExecutionInThread() {
            mThreadExecOfNextOp = false;
            // Unlike preOpTrigger, which restores DEFAULT_EXEC_DELAY, this leaves the wait at 0.
            mThreadExecWait = 0;
        }

        public boolean executeOpInThread() {
            return mThreadExecOfNextOp;
        }

        public boolean delayOpExecutionProceed() {
            return mDelayProceed;
        }

        public long getOpExecutionWait() {
            return mThreadExecWait;
        }

        public boolean checkpoint() throws GtwyRuntimeException {
            boolean status = false;

            if (mExecutionController != null) {
                status = mExecutionController.checkpoint();
            }
            return status;
        }

        public long getJobID() {
            long jobID = -1;
            if (mExecutionController != null) {
                jobID = mExecutionController.getJobID();
            }
            return jobID;
        }

        public String getJobName() {
            if (mExecutionController != null) {
                return mExecutionController.getJobName();
            }
            return "<none>";
        }
    }

    /**
     * Transport authentication stays off unless a subclass overrides this.
     */
    public boolean doTransportAuth() {
        return false;
    }

    public void setStoredException(Throwable parsedException) {
        mStoredException = parsedException;
    }

    public Throwable getStoredException() {
        return mStoredException;
    }

    public boolean raiseStoredException() {
        // by default do not raise an exception
        return false;
    }

    protected interface MessageCallbackListener {
        /**
         * Called immediately after having executed the runnable to perform the
         * unit of work.
         * Don't have to return anything if you are just implementing the listener to override handleError
         */
        public int handleResult(Object obj);

        /**
         * Called immediately after having executed the runnable to perform
         * the unit of work, and has thrown some error.
         */
        public int handleError(Throwable ex);
    }

    protected abstract class MessageCallbackThread implements Runnable, MessageCallbackListener {

        protected AbstractService mServiceHandle;
        protected MessageCallbackListener mResultListener;
        protected String mExecStateID;
        protected int mResultHints;
        protected boolean mError;

        protected BCTrace mTrace;

        public MessageCallbackThread(AbstractService service, MessageCallbackListener listener, String execStateID) {
            mResultHints = 0;
            mError = false;

            mServiceHandle = service;

            if (listener != null) {
                mResultListener = listener;
            } else {
                mResultListener = this;
            }
            mExecStateID = execStateID;

            // this must be called from within the execution flow, ie. from a within the preProcessor,processor etc
            mTrace = getTracer(execStateID);
        }

        @Override
        public void run() {
            try {
                Object result = doUnitOfWork();

                // A null result skips handleResult, leaving the hints to the fallbacks in finally.
                if (result != null && mResultListener != null) {
                    mResultHints = mResultListener.handleResult(result);
                }
            } catch (Throwable ex) {
                mError = true;
                mResultHints = mResultListener.handleError(ex);
            } finally {
                // didn't get hints from caller
                if (mResultHints == 0) {
                    // this is in case the service set the next hints itself
                    mResultHints = mServiceHandle.getCurrentHints(mExecStateID);
                }

                // if still we have hints 0, (after above check)
                // assume 64 for error, otherwise 32 (continue)
                if (mResultHints == 0) {
                    // if error then trigger an error, otherwise trigger continue
                    if (mError) {
                        mResultHints = 64;
                    } else {
                        // didn't give us a hint? assume continue
                        mResultHints = 32;
                    }
                }

                // Always reached from the finally block, even when doUnitOfWork or handleError
                // throws, so the op's controller is asked to proceed once per run. The hints
                // passed are the first non-zero of: the listener's result, the op's current hints,
                // then 64 after an error or 32 otherwise.
                mServiceHandle.proceedExecution(mExecStateID, mResultHints);
            }
        }

        // implement this to do the unit of work
        protected abstract Object doUnitOfWork();

        // by default do nothing in here
        @Override
        public int handleResult(Object result) {
            return 0;
        }

        // by default, just pass it onto the trace
        @Override
        public int handleError(Throwable ex) {
            mTrace.trace(ex);
            return 0;
        }
    }

    protected IServiceAuthenticator getAuthenticator() {
        return mAuthenticator;
    }
    protected void setAuthenticator(IServiceAuthenticator authenticator) {
        mAuthenticator = authenticator;
    }
}
