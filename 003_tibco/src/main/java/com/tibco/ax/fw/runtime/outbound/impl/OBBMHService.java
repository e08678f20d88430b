package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.be.BERuntimeExtension;
import com.tibco.ax.be.bean.BEMsgSubject;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.outbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.poller.resend.ResendData;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.AuditLogUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.pe.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Template class, defines method for handling Outbound (B2B-> DMZ) BoService
 * instance
 * 
 */
public class OBBMHService extends AbstractService implements Serializable {

    /**
     * Changing this value breaks deserialization of instances serialized earlier. Of the fields
     * shown, only mCurrentAuditState is serialized; the others are transient.
     */
    static final long serialVersionUID = -8572404097793190915L;

    /**
     * Holds the raw message received
     */
    protected transient Object mRawMsgRecvd;

    /**
     * Holds the confirmation object to be sent to DMZ for proper connection
     * closure
     */
    protected transient Confirmation mDMZConfirmation;

    /**
     * Holds the SyncReply object contianing the result of an Outbound operation
     */
    protected transient SyncReply mSyncReply;

    /**
     * Holds the current audit state name
     */
    protected String mCurrentAuditState;

    /**
     * Creates a new OBBMHService.
     * 
     * @param context   MessageContext associated with this instance
     * @param rawResendMsg raw message to be processed
     */
    public OBBMHService(OBMessageContext context, Object rawResendMsg) {
        super(context, OBBMHService.class.getName());

        // The raw message may be an InputStream. It is closed and cleared in preProcessMsg, or in
        // cleanupService if preprocessing stopped earlier.
        mRawMsgRecvd = rawResendMsg;
    }

    /**
     * Pre-Processing before schema validation
     * @param execStateID ID of the cuurent running execution state
     * @param prevHints previous hints
     * @return hints to be applicable for next executionstate / service
     */
    @Override
    protected int preProcessMsg(String execStateID, int prevHints) {
        BCTrace trace = getTracer(execStateID);
        IPProfileStore pstore = RuntimeBootstrap.sGetInstance()
                .getConfigHandle().getPProfileStore();
        int hints = 8;

        try {
            // Responder messages must find their existing transaction context before the partners
            // are resolved. fetchHibernationID returns null here unless a subclass supplies an ID.
            if (!((OBMessageContext) mMessageContext).getTransport().isRequest()) {
                // Fetch transaction context for responder messages. This could be 
                // the first message received for this transaction else it could 
                // be a subsequent message, for e.g. error handling.
                mMessageContext
                    .retrieveTransactionContext(
                            fetchHibernationID(trace),
                            lockOnResurrect(trace),
                            trace);
            }

            // Attempt to fetch from partner in a specific subclass
            if (mMessageContext.getFromParticipantName() == null
                    || mMessageContext.getFromParticipant() == null) {
                IParticipant fromParticipant = 
                    fetchFromParticipant(pstore, trace);

                if (fromParticipant == null) {
                    mMessageContext.setMsgFailed(true);
                    // This plain RuntimeException is not a GtwyRuntimeException, so the catch
                    // clauses below do not handle it and it leaves preProcessMsg.
                    throw new RuntimeException("'From' partner not configured");
                }

                mMessageContext.setFromPartner(fromParticipant);
            }

            // Take over the AS2 subject from the transport message, if present
            if(mMessageContext instanceof OBMessageContext) {
            	OBMessageContext msgCxt = (OBMessageContext) mMessageContext;
            	
            	// An "as2-subject" entry in the transport payload becomes the transport message
            	// subject before the 'To' partner is resolved.
            	HashMap data = (HashMap) msgCxt.getTransport().getMessage().getMessage();
            	
            	if(data != null && data.get("as2-subject") != null){
            		String subject = (String) data.get("as2-subject");
            		msgCxt.getTransport().getMessage().setSubject(subject);
            	}	
            	// The CORE envelope fields that the message names go into its CAQH map, which the
            	// CAQH handlers package for a partner's channel that takes CAQH packages.
            	String[] caqh = { CAQH_PAYLOADTYPE, CAQH_PROCESSMODE, CAQH_PAYLOADID, CAQH_PAYLOADLEN, CAQH_TIMESTAMP,
            			CAQH_USERNAME, CAQH_PASSWORD, CAQH_SENDERID, CAQH_RECEIVERID, CAQH_COREVERSION, CAQH_CHECKSUM,
            			"CORESOAPBodyElement" };
            	for (int i = 0; data != null && i < caqh.length; i++) {
            		if (data.get(caqh[i]) != null) {
            			msgCxt.getCaqhMap().put(caqh[i], String.valueOf(data.get(caqh[i])));
            		}
            	}
            }

            // Attempt to fetch to partner in a specific subclass
            if (mMessageContext.getToParticipantName() == null
                    || mMessageContext.getToParticipant() == null) {
                IParticipant toParticipant = fetchToParticipant(pstore, trace);

                if (toParticipant == null) {
                    mMessageContext.setMsgFailed(true);
                    throw new RuntimeException("'To' partner not configured");
                }

                mMessageContext.setToPartner(toParticipant);
            }

            //Send the intiator request msg or responder response message to BE
            BoTransport transport = ((OBMessageContext) mMessageContext)
            .getTransport();
            // Request messages get a fresh context (null ID) only after both partners are set. The
            // BE send that follows needs the context and the 'To' partner.
            if (transport.isRequest()) {
                // A new transaction context needs to be created 
                // for request message since it could be beginning of a new 
                // (responder) transaction
                mMessageContext
                .retrieveTransactionContext(null, trace);
                sendInitiatorRequestMsg2Be(trace);
            }else{
                //Send responder response message to BE
                sendResponderResponseMsg2Be(trace);
            }

            // Audit log the received message
            if ("FILE".equals(transport.getType())) {
                auditLog("RECEIVED_FROM_PP", "PENDING",
                        "Received message from private process",
                        (OBMessageContext) mMessageContext, trace);
            } else {
                // auditLogForResend audits the mRawMsgRecvd field, not its parameter, so both
                // audit calls must stay ahead of the point where the field is cleared below.
                // Moving the clear earlier would audit a null payload.
                auditLogForResend(
                        "RECEIVED_FROM_PP",
                        "PENDING",
                        mRawMsgRecvd,
                        trace);
            }

            //Close the input stream
            if (mRawMsgRecvd instanceof InputStream) {
                // The stream is closed only after the audit above has used it. A close failure
                // becomes a plain RuntimeException, which the catch clauses of this method do not
                // handle, so it leaves preProcessMsg.
                try {
                    ((InputStream) mRawMsgRecvd).close();
                } catch (IOException e) {
                    throw new RuntimeException(
                            "Error closing message input steam",
                            e);
                }
            }

            //Clean up handle to input stream or message data
            mRawMsgRecvd = null;
            
            // Validate against definition
            hints = validateMessage(trace);

            // validate and build message context for outbound
            if (!isHintSet(execStateID, 64)) {
                // This step is skipped when hint 64 is already set for this execution state. A
                // result of 0 is stored as 8 so that a valid hint is always recorded.
                hints = validateAndBuildMsgContext(execStateID, prevHints, trace);

                if (hints == 0) {
                    hints = 8;
                }

                setCurrentHints(execStateID, hints);
            }

            // Check if transaction needs to be canceled
            if (cancelTransaction(execStateID, prevHints, trace)) {
                // Cancellation overrides whatever validation returned. validateCanTransact runs
                // only for transactions that are not canceled, and its GtwyRuntimeException is
                // caught below.
                hints = 64;
            } else {
                // Validate if transaction can be processed
                validateCanTransact(execStateID, prevHints, trace);
            }
        } catch (GtwyRuntimeException ex) {
            // Every GtwyRuntimeException raised by partner resolution, validation or
            // validateCanTransact ends here. The message is marked failed and 64 is returned
            // instead of propagating. The throwing methods have already audited the error.
            mMessageContext.setMsgFailed(true);
            hints = 64;
        } catch (GtwyException ex) {
            // Checked GtwyExceptions are wrapped and rethrown. Unlike the clause above, this does
            // not mark the message failed.
            throw new GtwyRuntimeException(
                    "Outbound BMH preprocessing failed", ex);
        }

        return hints;
    }

    /**
     * Publishes the responder response to BE on a best-effort basis. It returns silently when the
     * plugin is a grouping one, BE is absent or disabled, the subject is missing or disabled, the
     * partner is not visible, or the payload is not a HashMap.
     */
    private void sendResponderResponseMsg2Be(BCTrace trace){
        String protocolName = mMessageContext.getProtocolName();
        String plugin = BCUtils.gm2plugin(protocolName);
        if(plugin.startsWith("GS-")){
            //Grouping Scenario does not support BE
            return;
        }

        if (!RuntimeExtension.sHasRuntimeExtension("BE")) {
            return;
        }

        if (!BERuntimeExtension.isGlobalEnabledBE()) {
            return;
        }

        BEMsgSubject resResSubject = BERuntimeExtension
        .getSubjectByMsgType("RESPONDER.RESPONSE");
        if (resResSubject == null || !resResSubject.isEnabled()) {
            return;
        }

        // When there is no 'To' participant, the visibility check is skipped and the message is
        // still published.
        IParticipant partner = mMessageContext.getToParticipant();

        if (partner != null) {
            Boolean isTpCachedAndVisible4BE = null;
            String tpName = partner.getName();
            // Visibility is cached per partner name. On a miss, the enablePublishingToBE property
            // of the partner's BE protocol is read and cached. When the property is absent nothing
            // is cached, so the next message repeats the lookup. A null result counts as not
            // visible.
            isTpCachedAndVisible4BE = BERuntimeExtension.isTpCachedAndVisible4BE(tpName);
            if(isTpCachedAndVisible4BE==null){
                IPropertyValue enablePublishingToBE = partner.getEnabledProtocolByName("BE").getPropertyByName(
                        "enablePublishingToBE") ;
                if(enablePublishingToBE!=null){
                    isTpCachedAndVisible4BE = (Boolean)enablePublishingToBE.getValue();
                    BERuntimeExtension.cachedTpVisibility4BE(tpName, isTpCachedAndVisible4BE);
                }
            }

            if(isTpCachedAndVisible4BE==null||!isTpCachedAndVisible4BE.booleanValue()){
                return;
            }
        }

        // A subject of type "Queue" is sent with certified queue QoS. Any other type uses the
        // default QoS.
        boolean resResQueue = "Queue".equals(resResSubject.getType());
        String resResSubjectName = resResSubject.getName();

        //Get the business message
        BusinessMessage bm = mMessageContext.getBusinessMsg();
        if(bm==null)
            return;
        MessageData md = bm.getMessage();
        if(md==null)
            return;
        Object message = md.getMessage();
        if(message instanceof HashMap){
            int qos = resResQueue?BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE:BoCommunicator.BO_COMM_QOS_DEFAULT;
            try {
                RequestMsgData dataSource = new RequestMsgData(
                        (HashMap) message,
                        mMessageContext,
                        protocolName,
                        "ResponderResponse",
                        null,
                        qos,
                        getSmartRouteInformation(null, trace));

                // Only validation and transport errors are swallowed, and they are traced only in
                // debug. Any other runtime exception propagates into preProcessMsg.
                BoCommunicator.sSendMsg(
                        dataSource,
                        mMessageContext,
                        null,
                        trace,
                        resResSubjectName);
            } catch (MsgDataValidationError e) {
                // Sending to BE is best effort, so the error is only traced

                if(trace.isDebug()){
                    trace.debug("Sending responder response message to BE with " +
                    "subject " + resResSubjectName +
                    " meet errors:" + e.getMessage());
                }
            } catch (RuntimeTransportException e) {
                if(trace.isDebug()){
                    trace.debug("Sending responder response message to BE with " +
                    "subject " + resResSubjectName +
                    " meet errors:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Publishes the initiator request to BE. It uses the same gates, partner-visibility cache and
     * best-effort error handling as sendResponderResponseMsg2Be, with the INITIATOR.REQUEST
     * subject.
     */
    private void sendInitiatorRequestMsg2Be(BCTrace trace){
        String protocolName = mMessageContext.getProtocolName();
        String plugin = BCUtils.gm2plugin(protocolName);
        if(plugin.startsWith("GS-")){
            //Grouping Scenario does not support BE
            return;
        }

        if (!RuntimeExtension.sHasRuntimeExtension("BE")) {
            return;
        }

        if (!BERuntimeExtension.isGlobalEnabledBE()) {
            return;
        }

        BEMsgSubject iniReqSubject = BERuntimeExtension
        .getSubjectByMsgType("INITIATOR.REQUEST");
        if (iniReqSubject == null || !iniReqSubject.isEnabled()) {
            return;
        }

        IParticipant partner = mMessageContext.getToParticipant();
        Boolean isTpCachedAndVisible4BE = null;
        if (partner != null) {
            String tpName = partner.getName();
            isTpCachedAndVisible4BE = BERuntimeExtension.isTpCachedAndVisible4BE(tpName);
            if(isTpCachedAndVisible4BE==null){
                IPropertyValue enablePublishingToBE = partner.getEnabledProtocolByName("BE").getPropertyByName(
                        "enablePublishingToBE") ;
                if(enablePublishingToBE!=null){
                    isTpCachedAndVisible4BE = (Boolean)enablePublishingToBE.getValue();
                    BERuntimeExtension.cachedTpVisibility4BE(tpName, isTpCachedAndVisible4BE);
                }
            }

            if(isTpCachedAndVisible4BE==null||!isTpCachedAndVisible4BE.booleanValue()){
                return;
            }
        }

        boolean iniReqQueue = "Queue".equals(iniReqSubject.getType());
        String iniReqSubjectName = iniReqSubject.getName();

        //Get the business message
        BusinessMessage bm = mMessageContext.getBusinessMsg();
        if(bm==null)
            return;
        MessageData md = bm.getMessage();
        if(md==null)
            return;
        Object message = md.getMessage();
        if(message instanceof HashMap){
            int qos = iniReqQueue?BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE:BoCommunicator.BO_COMM_QOS_DEFAULT;
            try {
                RequestMsgData dataSource = new RequestMsgData(
                        (HashMap) message,
                        mMessageContext,
                        protocolName,
                        "InitiatorRequest",
                        null,
                        qos,
                        getSmartRouteInformation(null, trace));

                BoCommunicator.sSendMsg(
                        dataSource,
                        mMessageContext,
                        null,
                        trace,
                        iniReqSubjectName);
            } catch (MsgDataValidationError e) {
                // Sending to BE is best effort, so the error is only traced

                if(trace.isDebug()){
                    trace.debug("Sending initiator request message to BE with " +
                    "subject " + iniReqSubjectName +
                    " meet errors:" + e.getMessage());
                }
            } catch (RuntimeTransportException e) {
                if(trace.isDebug()){
                    trace.debug("Sending initiator request message to BE with " +
                    "subject " + iniReqSubjectName +
                    " meet errors:" + e.getMessage());
                }
            }
        }
    }
    
    
    /**
     * Processes the message. Nothing is done at this stage.
     * 
     * @param execStateID ID of the running execution state
     * @param prevHints previous hints
     * 
     * @return hints for the next service in sequence
     */
    @Override
    protected final int processMsg(String execStateID, int prevHints) {
        // This method is final, so subclasses cannot add work to this stage.
        return 8;
    }
    
   /**
    * Post-processes the message by handling the sync response, unless the
    * transaction has been canceled
    *
    * @param execStateID ID of the running execution state
    * @param prevHints previous hints
    *
    * @return hints for the next service in sequence
    */
    @Override
    protected int postProcessMsg(String execStateID, int prevHints) {
        // A canceled transaction returns 64 without sending any acknowledgement.
        int hints = 64;
        BCTrace trace = getTracer(execStateID);

        // Check if transaction needs to be canceled
        if (!cancelTransaction(execStateID, prevHints, trace)) {
            hints = handleSyncResponse(execStateID, prevHints, trace);
        }

        return (hints);
    }


    /**
     * This method will put the transaction into hybernation state. The state of 
     * the service is represented by its snapshot at the time of this call. Once
     * the transaction is put into hybernation, no further operations are allowed
     * to be performed on it
     * 
     * @param execStateID ID of the running execution state
     * 
     * @return the hints representing the hybernation state of the transaction
     */
    @Override
    protected int hybernate(String execStateID) {
        int hints;
        BCTrace trace = getTracer(execStateID);
        
        // Complete the transaction
        hints = hybernateTransaction(execStateID, trace);

        return (hints);
    }

    /**
     * Process errors
     * 
     * @param execStateID ID of the running execution state
     * @param ex exception to be converted for error handling
     * 
     * @return the ErrorReply generated for the error
     */
    @Override
    protected ErrorReply processError(String execStateID, ServiceException ex) {
        BCTrace trace = getTracer(execStateID);
        return handleError(execStateID, ex, trace);
    }

    /**
     * Cleans up the Service. The caller is supposed to dereference the service
     * after this method is invoked. This method will not initiate disconnection
     * from transport. That needs to be initiated by the caller through proper
     * call to clientProviderStopped/clientProviderError method of the service 
     * 
     * @param execStateID ID of the running execution state
     */
    @Override
    protected void cleanupService(String execStateID) {
        BCTrace trace = getTracer(execStateID);
        // The sync reply is dropped first, so getConfirmationID must not be called after cleanup.
        mSyncReply = null;
        
        Transport transport = ((OBMessageContext) mMessageContext)
                .getTransport();
        String trType = transport.getType();

        // Only FILE transports need this step. The stream is still open here when preprocessing
        // failed before closing it. If close fails, the handle is kept and the error is traced.
        if (trType.equals("FILE")) {
            if (mRawMsgRecvd != null) {
                try {
                    ((InputStream) mRawMsgRecvd).close();
                    mRawMsgRecvd = null;
                } catch (IOException e) {
                    trace.error(e);
                }
            }

            // Configuration lookup failures fall back to no error directory and no deletion.
            String errorDir = getErrorDir(trace);
            boolean delete = getDeleteFileFlag(trace);

            // The failed flag set during processing decides whether the source file goes through
            // error or success handling.
            if (mMessageContext.getMsgFailed()) {
                handleFileError(transport, errorDir, trace, delete);
            } else {
                handleFileSuccess(transport, delete, trace);
            }
        }

        // The context is released before the superclass cleanup, and the service cannot be used
        // after this call.
        if (mMessageContext != null) {
            ((OBMessageContext) mMessageContext).cleanup();
            mMessageContext = null;
        }

        super.cleanupService(trace);
    }

    private String getErrorDir(BCTrace trace) {
        String errorDir;

        try {
            IConfigReader reader = mMessageContext.getConfigReader();
            IFileTransport itemStoreTransport = 
                reader.getOutboundFilePoller(mMessageContext.getProtocolName());
            errorDir = itemStoreTransport.getErrorDir();
        } catch (Throwable t) {
            // Any Throwable, including a missing poller configuration, yields null rather than
            // aborting cleanup.
            trace.error(t);
            trace.warn("Unable to get error directory, defaulting to none");
            errorDir = null;
        }

        return errorDir;
    }

    private boolean getDeleteFileFlag(BCTrace trace) {
        boolean deleteFlag;

        try {
            IConfigReader reader = mMessageContext.getConfigReader();
            IFileTransport itemStoreTransport = 
                reader.getOutboundFilePoller(mMessageContext.getProtocolName());
            deleteFlag = itemStoreTransport.getDeleteFileFlag();
        } catch (Throwable t) {
            // Any Throwable yields false, so the source file is kept.
            trace.error(t);
            trace.warn("Unable to get delete file flag, defaulting to 'false'");
            deleteFlag = false;
        }

        return deleteFlag;
    }

    /**
     * Called to complete a synchronous DMZ target transport client provider 
     * 
     * @return the DMZ closure ID.
     */
    public final String getSyncResponseDMZClosure(BCTrace trace) {
        String closure = null;

        // The base class never reports a BO response, so the closure is null unless a subclass
        // overrides isSyncResponseFromBo.
        if (isSyncResponseFromBo(trace)) {
            closure = 
                ((OBMessageContext)mMessageContext).getDMZClosure();
        }

        return closure;
    }

    /**
     * Returns whether this type of BO level service needs to be persisted on
     * start
     *
     * @return true on need to persist
     */
    @Override
    public boolean persistAtStart() {
        return false;
    }

    /**
     * Determines if the synchronous response originates from a backoffice module.
     * 
     * @param trace logger instance
     * @return true if it is a BO response
     */
    public boolean isSyncResponseFromBo(BCTrace trace) {
        return false;
    }
    
    /**
     * Checks that the operation may be invoked and loads the message payload
     * 
     * @param trace logger instance
     * 
     * @return the hints representing the state of the service after the call; 
     */
    public int validateMessage(BCTrace trace) {
        // Getting here means destination for which the operation is targeted
        // is configured
        IConfigReader reader = mMessageContext.getConfigReader();
        String opID = mMessageContext.getOperationID();

        // The operation must be allowed for this sender and receiver before any payload is loaded.
        // A refusal is audited, sent as an advisory and thrown.
        boolean opAllowed = reader.canInvoke(
                mMessageContext.getFromParticipant(),
                mMessageContext.getToParticipant(),
                opID);

        if (!opAllowed) {
            // Always give the parent BC reference for the default process
            String defaultS = ("BC/1.0/Notify").equals(opID) ?
                    "default " : "";
            String errorMsg = "Host '" +
                    mMessageContext.getFromParticipantName() +
                    "' " +
                    "not configured to send " +
                    defaultS +
                    "operation '" +
                    opID +
                    "' to partner '" +
                    mMessageContext.getToParticipantName() +
                    "'";
            trace.error(errorMsg);
            auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
            GtwyRuntimeException gre = new GtwyRuntimeException(errorMsg);
            trace.trace(BCTraceLevel.DEBUG, gre);
            throw gre;
        }

        // Operation is allowed for given from and to participants
        // Convert the message into an actual object
        BoTransport tr = ((OBMessageContext) mMessageContext)
                    .getTransport();
        MessageData msgData = mMessageContext.getBusinessMsg().
            getMessage();
        // For a FILE transport, a content size of 0 or less leaves the payload untouched. Content
        // type and encoding are inferred only when no content type was already set, so a preset
        // type leaves the encoding null for the read below.
        if (tr.getType().equals("FILE")) {
            // Get the file transport for content size
            FILETransport sourceTr = (FILETransport) tr;
            int fileSize = sourceTr.getContentSize();
            String encoding = null;

            if (fileSize > 0) {
                
                String contentType = msgData.getContentType();
                if (contentType == null) {
                    //Check from the file itself!!!
                    contentType = sourceTr.inferContentType(trace);
                    msgData.setContentType(contentType);

                    // Try and infer the encoding of a non-binary file
                    if(!"application/octet-stream".equals(contentType)) {
                        encoding = sourceTr.inferEncoding(trace);
                        msgData.setEncoding(encoding);
                    }
                }

                String fileName = sourceTr.getFileFullName();

                // Small files are read into memory, large ones are referenced by name
                if (fileSize < MessageData.sMaxPayloadSize) {
                    try {
                        Object data =
                            RuntimeUtils.sReadFileBasedOnEncoding(fileName, encoding);
                        msgData.setMessage(data);
                    } catch (IOException e) {
                        String errorMsg = "Error while reading the payload, details=" +
                                e.getMessage();
                        trace.error(errorMsg);
                        auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
                        GtwyRuntimeException gre =
                            new GtwyRuntimeException(errorMsg, e);
                        trace.trace(BCTraceLevel.DEBUG, gre);
                        throw gre;
                    }
                } else {
                    msgData.setMessage(fileName, false);
                }
            }
        } else {
            // Actual data already in memory - just grab it
            // Grab the incoming payload object
            HashMap dataMap = (HashMap) ((OBMessageContext) mMessageContext)
                    .getTransport().getMessage().getMessage();

            String contentType;

            //Get the content if specified
            Object data = dataMap.get("plainRequest");

            // "plainRequest" takes precedence over "binaryRequest". The encoding is derived only
            // from plain content.
            if (data != null) {
                // Set encoding only if a string was specified
                msgData.setEncoding(RuntimeUtils.sGetEncoding(data.toString()));
            } else {
                // Get the binary content
                data = dataMap.get("binaryRequest");
            }

            contentType = (String)dataMap.get("content-type");

            // With neither content key present, "inputFile" must name an existing file. The
            // payload then stays a file reference.
            if (data == null) {
                // Try to find a file path
                String fName = (String)dataMap.get("inputFile");

                if (fName == null) {
                    //Barf - don't know what to do with it
                    String errorMsg = "Request not specified";
                    trace.error(errorMsg);
                    auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
                    GtwyRuntimeException gre =
                        new GtwyRuntimeException(errorMsg);
                    trace.trace(BCTraceLevel.DEBUG, gre);
                    throw gre;
                }

                File file = new File(fName);

                if (!file.exists()) {
                    String errorMsg = "Referenced file does not exist: " +
                            fName;
                    trace.error(errorMsg);
                    auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
                    GtwyRuntimeException gre =
                        new GtwyRuntimeException(errorMsg);
                    trace.trace(BCTraceLevel.DEBUG, gre);
                    throw gre;
                }

                msgData.setMessage(fName, false);

                if (contentType == null) {
                    try {
                        contentType = RuntimeUtils.sInferContentType(file);
                    } catch (IOException e) {
                        // If the type cannot be inferred, binary is assumed. Binary content skips
                        // the encoding lookup below.
                        contentType = "application/octet-stream";
                    }
                }

                //Try and find the encoding
                if(! "application/octet-stream".equals(contentType)) {
                    try {
                        msgData.setEncoding(RuntimeUtils.sFindEncoding(fName));
                    } catch (IOException e) {
                        // Fall back to UTF-8
                        msgData.setEncoding("UTF-8");
                    }
                }
            } else {
                msgData.setMessage(data);

                if (contentType == null) {
                    try {
                        contentType = RuntimeUtils.sInferContentType(
                                msgData.getMsgAsBytes(trace));
                    } catch (IOException e) {
                        //Ensure that something is set
                        if (data instanceof String) {
                            // String payloads fall back to "text/xml" and anything else to
                            // "application/octet-stream", so a content type is always set.
                            contentType = "text/xml";
                        } else {
                            contentType = "application/octet-stream";
                        }
                    }
                }
            }

            // Set derived content type
            msgData.setContentType(contentType);

            // Now set the content disposition
            String contentDisp =
                (String)dataMap.get("content-disposition");
            // The content disposition is stored even when the key is absent, which clears any
            // earlier value with null.
            msgData.setContentDisposition(contentDisp);
        }
        
        return 8;
    }
    
    /**
     * Check if this type of transaction can be processed
     * 
     * @param execStateID ID of the running execution state
     * @param prevHints previous hints
     * @param trace logger instance
     */
    protected void validateCanTransact(String execStateID, int prevHints,
            BCTrace trace) {
        IConfigReader reader = mMessageContext.getConfigReader();
        IParticipant from = mMessageContext.getFromParticipant();
        IParticipant to = mMessageContext.getToParticipant();
        String protocol = mMessageContext.getProtocolName();
        StringBuffer reasons = new StringBuffer(512);

        // The reader fills the reasons buffer, and that text becomes both the audited message and
        // the exception text, with status "500".
        if (!reader.canTransact(to, from, protocol, reasons)) {
            String errorMsg = reasons.toString();
            auditLogForError("RECEIVED_FROM_TP", errorMsg, trace);
            trace.error(errorMsg);
            GtwyRuntimeException gre = new GtwyRuntimeException(
                    "500", errorMsg);
            trace.trace(BCTraceLevel.DEBUG, gre);
            throw gre;
        }
    }
    
    /**
     * Fetches the from participant depending on the source protocol
     * 
     * @param pstore partner profile store from which participant will be resolved
     * @param trace logger instance
     * 
     * @return IParticipant object or null if resolution was not possible
     */
    protected IParticipant fetchFromParticipant(IPProfileStore pstore,
            BCTrace trace) {
        IParticipant fromPartner = null;
        
        Transport transport = ((OBMessageContext) mMessageContext)
                .getTransport();
        String trType = transport.getType();

        // The FILE branch has no null check, so a missing entry reaches preProcessMsg as a null
        // partner.
        if (trType.equals("FILE")) {
            //The BC deals in one partner ONLY
            fromPartner = pstore.getParticipantsByName(null, null)[0];
        } else {
            // Grab the incoming payload object
            HashMap data = (HashMap) ((OBMessageContext) mMessageContext)
                    .getTransport().getMessage().getMessage();

            // Determine the session data
            String hostName = (String)data.get("fromTp");
            // Without "fromTp", the first entry of the profile store is used as the default host.
            IParticipant[] hosts = (hostName != null) ? null : pstore.getParticipantsByName(null, null);
            fromPartner = (hostName != null) ?
                pstore.getProfileByName(hostName) :
                (hosts.length > 0 ? hosts[0] : null); //Fetch the default
                //partner

            if (fromPartner == null) {
                String errorMsg = "";

                if (hostName == null) {
                    errorMsg = "Host name not specified and default host " +
                        "is not configured";
                } else {
                    errorMsg = "Host '" +
                            hostName +
                            "' not configured";
                }

                trace.error(errorMsg);
                auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
                GtwyRuntimeException gre =
                    new GtwyRuntimeException(errorMsg);
                trace.trace(BCTraceLevel.DEBUG, gre);
                throw gre;
            }
        }

        return fromPartner;
    }
    
    /**
     * Fetches the to participant depending on the source protocol
     * 
     * @param pstore partner profile store from which participant will be resolved
     * @param trace logger instance
     * 
     * @return IParticipant object
     */
    protected IParticipant fetchToParticipant(IPProfileStore pstore,
            BCTrace trace) {
        //In this default implementation, we get the to Partner name 
        //from the incoming message
        
        Transport transport = ((OBMessageContext) mMessageContext)
                .getTransport();
        String trType = transport.getType();
        String tpName = null;

        if (trType.equals("FILE")) {
            //Determine the name from the (file) transport
            tpName = ((FILETransport)transport).inferToParticipant();
        } else {
            // Grab the incoming payload object
            HashMap dataMap = (HashMap) ((OBMessageContext) mMessageContext)
                    .getTransport().getMessage().getMessage();

            tpName = (String)dataMap.get("toTp");
        }
        
        // This method never returns null: it returns a configured partner or throws. The null
        // check in preProcessMsg only matters for overriding subclasses.
        if (tpName != null) {
            IParticipant partner = pstore.getProfileByName(tpName);

            if (partner == null) {
                String errorMsg = "Partner '" + tpName + "' not configured";
                trace.error(errorMsg);
                auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
                GtwyRuntimeException gre =
                    new GtwyRuntimeException(errorMsg);
                trace.trace(BCTraceLevel.DEBUG, gre);
                throw gre;
            } else {
                return partner;
            }
        }

        String errorMsg = "Partner name not specified";
        trace.error(errorMsg);
        auditLogForError("RECEIVED_FROM_PP", errorMsg, trace);
        GtwyRuntimeException gre =
            new GtwyRuntimeException(errorMsg);
        trace.trace(BCTraceLevel.DEBUG, gre);
        throw gre;
    }
    
    /**
     * Validate and builds the message context for outbound message
     * 
     * @param execStateID ID of the running execution state
     * @param prevHints previous hints
     * @param trace logger instance
     * 
     * @return the hints for next service in sequence
     */
    protected int validateAndBuildMsgContext(String execStateID, int prevHints
    , BCTrace trace) {
        // Setting the state first means any error in this method is audited by handleError under
        // VALIDATE_MSG.
        setCurrentAuditState("VALIDATE_MSG");
        IConfigReader configReader = mMessageContext.getConfigReader();
        IParticipant sender = mMessageContext.getFromParticipant();
        IParticipant receiver = mMessageContext.getToParticipant();
        String opID = mMessageContext.getOperationID();
        IPropertyValue docValidationProp =
            configReader.resolveOperationPropertyAsInvoker(sender, receiver, opID,
                    "XMLDocumentValidation");
        Boolean wantValidation = (Boolean)docValidationProp.getValue();

        //Validate only if document validation is required
        if (wantValidation) {
            try {
                IUploadedFile sf = null;
                IOperationInfo opInfo = configReader.getOperationById(opID);
                // The XSD is looked up only when the operation is known. Validation runs only when
                // an XSD is configured, so a missing schema passes silently.
                if (opInfo != null) {
                    IActionInfo actInfo = opInfo.getRequestAction();
                    String action = actInfo.getName();
                    IPropertyValue xsdProp = configReader.resolveActionPropertyAsInvoker(sender,
                            receiver, opID, action, "XSD");
                    sf = (xsdProp != null) ? (IUploadedFile) xsdProp.getValue() : null;
                }
                if (sf != null) {
                    doMsgDataSchemaValidation(sf, true, trace);
                    auditLog("VALIDATE_MSG", "PENDING",
                            "Message Validated successfully.", null, trace);
                }
            } catch(Exception ex) {
                // Any exception, including one raised during schema validation, is audited and
                // rethrown as a GtwyRuntimeException.
                String errorMsg = "Message validation failed, details: " + ex.getMessage();
                trace.error(errorMsg);
                trace.trace(BCTraceLevel.DEBUG, ex);
                auditLogForError("VALIDATE_MSG", errorMsg, trace);
                throw new GtwyRuntimeException(errorMsg, ex);
            }
        }
        
        return 8;
    }

    /**
     * Handles outbound synchronous calls by sending an acknowledgement to the
     * private process and auditing it
     * 
     * @param execStateID ID of the running execution state
     * @param prevHints previous hints
     * @param trace logger instance
     * 
     * @return the hints for next service in sequence
     */
    protected int handleSyncResponse(String execStateID, int prevHints,
            BCTrace trace) {
        // These defaults apply when there is no sync reply or when its code or message is empty.
        String statusCode = "500";
        String statusMsg = "Internal System Error";
        String description = "Acknowledgement sent to private process";
        Object rawData = null;
        setCurrentAuditState("ACK_TO_PP");

        if (mSyncReply != null) {
            if (StringUtil.hasLength(mSyncReply.getStatusCode())) {
                statusCode = mSyncReply.getStatusCode();
            }

            if (StringUtil.hasLength(mSyncReply.getStatusMsg())) {
                statusMsg = mSyncReply.getStatusMsg();
            }
        }

        String auditStatus;
        // A failure flagged earlier, or a status that RuntimeUtils does not accept, is audited as
        // ERROR and no acknowledgement is sent to the private process.
        if (mMessageContext.getMsgFailed() ||
                !RuntimeUtils.sIsGoodStatus(statusCode)) {
            auditStatus = "ERROR";
            mMessageContext.setMsgFailed(true);
        } else {
            String obMsgType =
                ((OBMessageContext) mMessageContext).getMessageType();

            if ("AS1".equals(obMsgType) || "AS2_HTTP".equals(obMsgType) ||
                    "AS2_HTTPS".equals(obMsgType)) {
                // For AS1 and AS2 message types, the reply's status message is replaced with a
                // description of the security applied.
                statusMsg = formAS1AS2StatusMsg(mMessageContext.getBusinessMsg());
            }

            // Form the msgData
            HashMap data = new HashMap();
            // Computed before the send, so a send failure can still override it to ERROR.
            auditStatus = computeAuditStatus((OBMessageContext)mMessageContext);
            
            data.put("standardID", mMessageContext.getProtocolName());
            data.put("fromTp", mMessageContext.getFromParticipantName());
            data.put("toTp", mMessageContext.getToParticipantName());
            data.put("operationID", mMessageContext.getOperationID());
            data.put("transactionID", mMessageContext.getDocumentID());
            data.put("statusCode", statusCode);
            data.put("statusMsg", statusMsg);
            data.put("closure", ((OBMessageContext) mMessageContext)
                    .getClosureID());

            // Debug data is added only when the property is explicitly true. Its default is false.
            if (PropertyUtil.sGetBCPropertyAsBoolean(
                    "bc.ediint.insituEnabled", false)) {
                //Insitu support was requested - populate debug data
                //to send back
                DebugAdvisoryUtil.sPopulateDebugInfo(data,
                                    (OBMessageContext) mMessageContext);
            }

            try {
                RequestMsgData msgData = new RequestMsgData(
                        data, mMessageContext,
                        mMessageContext.getProtocolName(),
                        "InitiatorResponse", null,
                        BoCommunicator.BO_COMM_QOS_CERTIFIED,
                        getSmartRouteInformation(null, trace));
                // The raw sent form is kept so that the audit entry can be resent later. It stays
                // null when sending fails.
                rawData = BoCommunicator.sSendMsg(msgData,  
                        mMessageContext, trace);
            } catch(MsgDataValidationError err) {
                // Send failures do not throw. They change the audit to ERROR with the failure
                // details and still return 8.
                auditStatus = "ERROR";
                description =
                    "Error creating acknowledgement to private process, " +
                    "details: " + err.getMessage();
                trace.error(description);
                trace.error(err);
            } catch(RuntimeTransportException err) {
                auditStatus = "ERROR";
                description =
                    "Error sending acknowledgement to private process, " +
                    "details: " + err.getMessage();
                trace.error(description);
                trace.error(err);
            }
        }

        AuditTransactionContext context = mMessageContext.getAuditContext();
        AuditTransactionEntry entry = mMessageContext.getAuditEntry();
        // No protocol version is passed to the audit.
        String protocolVersion = null;

        if (rawData != null) {
            ResendData rdata = new ResendData(
                    mMessageContext.getProtocolName(),
                    "InitiatorResponse", rawData);
            entry.setResendData(rdata);
        }

        // A failure to audit is only traced, so the acknowledgement outcome is unaffected.
        try {
            AuditLogUtil.auditLog(context, entry, protocolVersion,
                    "ACK_TO_PP", auditStatus, description,
                    (OBMessageContext) mMessageContext,
                    statusCode + " " + statusMsg,
                    trace);
        } catch(B2BException e) {
            trace.error("Error while logging outbound message");
            trace.error(e);
        }

        return 8;
    }

    /**
     * Completes the transaction. This can be of various forms depending on 
     * the tpe of handling the transaction demand from the user. It can be either 
     * asynchronous completion request or possible roll back request
     * 
     * @param execStateID ID of the running execution state
     * @param trace logger instance
     * 
     * @return hints representing the next step/service in line
     */
    protected int hybernateTransaction(String execStateID, BCTrace trace) {
        // The default returns 64, the same value preprocessing returns for a canceled or failed
        // transaction.
        return 64;
    }

    /**
     * Fetches the hybernation id for replying to a message
     * @param trace logger instance
     * @return the hybernation id or null in case it not available
     */
    protected String fetchHibernationID(BCTrace trace) {
        // The default of null means no hibernated transaction is named when the context is
        // retrieved.
        return null;
    }

    /**
     * Should the transaction be locked when it is resurrected
     *
     * @param trace logger instance
     * @return true for locking it, else false
     */
    protected boolean lockOnResurrect(BCTrace trace) {
        return true;
    }

    /**
     * Handles the error that occured during processing. The default behavior 
     * is to log and audit the error and return a default ErrorReply
     * 
     * @param execStateID ID of the running execution
     * @param ex exception that occurred during processing
     * @param trace logger instance
     * 
     * @return ErrorReply instance generated
     */
    protected ErrorReply handleError(String execStateID, Exception ex,
    BCTrace trace) {
        // Only one level of cause is unwrapped. A GtwyRuntimeException has already been audited by
        // the code that threw it, so it is skipped here to avoid a second audit and advisory.
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;

        if (!(cause instanceof GtwyRuntimeException)) {
            String message;
            message = (cause instanceof BCRepositoryConnException) ?
                    "Error while accessing repository, " :
                    "Error while processing outbound message, ";
            message += MiscUtil.extractFullCause(cause);

            trace.error(message);
            trace.error(ex);

            //An error event needs to be generated
            auditLogForError(mCurrentAuditState, message, trace);
        }

        // The failed flag is set for every error, audited or not. cleanupService reads it to
        // choose the error or success file handling.
        mMessageContext.setMsgFailed(true);

        return createDefaultErrorReply(trace);
    }

    /**
     * Builds the asbtract reply context for this service. The actual values need
     * to be filled by the concrete subclass
     * 
     * @param execStateID ID of the running execution state
     * @param context IBMsgReplyContext instance
     * @param trace logger instance
     */
    public void buildReplyContext(String execStateID, IBMsgReplyContext context,
    BCTrace trace) {
        // Specific subclasses need to set these values
    }

    /**
     * Handler to perform actions whenever a transaction is canceled
     * 
     * @param opID ID of the running operation
     * @param prevHints previous hints
     * @param trace logger instance
     */
    @Override
    protected void prepareToCancelTransaction(String opID, int prevHints
    , BCTrace trace) {
        String msg = "Transaction Terminated";
        auditLog("CANCELED", "CANCELED", msg, null, trace);

        if (trace.isDebug()) {
            trace.debug("'" + mMessageContext.getTransactionID() + "' " + msg);
        }
    }
    
    /**
     * Utility method for auditing an event, as long as it hasnt been logged
     * earlier
     * 
     * @param state audit state to audit
     * @param status associated audit status
     * @param description associated audit description
     * @param obMessageContext OBMessageContext object
     * @param trace logger instance
     */
    protected void auditLog(String state, String status, String description,
        OBMessageContext obMessageContext, BCTrace trace) {
        String closureID = (obMessageContext != null) ?
                    obMessageContext.getClosureID() : null;
        String parentID = (obMessageContext != null) ?
                    obMessageContext.getParentID() : null;

        // A state that was already reached is neither logged nor made current. handleError keeps
        // auditing under the last state actually logged.
        if (outboundStateReached(state)) {
            return;
        }

        setCurrentAuditState(state);

        auditLog(state, status, description, null, null, parentID,
            closureID, true, trace);
    }

    /**
     * Utility method for auditing an error event
     * 
     * @param state audit state to audit
     * @param errorMsg error message to be audited
     * @param trace logger instance
     */
    protected void auditLogForError(String state, String errorMsg,
    BCTrace trace) {
        // The advisory goes out before the audit call. It is sent even when auditLog skips the
        // entry because the state was already reached.
        sendAdvisory("500", errorMsg, null, trace);
        auditLog(state, "ERROR", errorMsg,
                (OBMessageContext) mMessageContext, trace);
    }

    /**
     * Utility method for auditing the request message based on a resend 
     * 
     * @param state audit state to audit
     * @param status associated audit status
     * @param rawMsgRecvd raw version of the message recieved
     * @param trace logger instance
     */
    protected void auditLogForResend(String state, String status, Object
    rawMsgRecvd, BCTrace trace) {
        // The resend type is "InitiatorRequest" only when there is no parent ID. With a parent ID,
        // resendType is passed as null.
        if (outboundStateReached(state)) {
            return;
        }

        String parentID = ((OBMessageContext) mMessageContext)
                .getParentID();
        String resendType = (parentID == null) ? 
                "InitiatorRequest" : null;
        auditLog("RECEIVED_FROM_PP", "PENDING",
                "Received message from private process", mRawMsgRecvd,
                resendType,
                parentID, ((OBMessageContext) mMessageContext).getClosureID(),
                true, trace);
    }
    
    /**
     * Interface defined method for processing a sync response for the Outbound
     * invocation
     * 
     * @param syncReply SyncReply instance
     */
    public void setSyncReply(SyncReply syncReply) {
        mSyncReply = syncReply;
    }

    /**
     * Interface defined method for setting the DMZ Confirmation that needs to
     * be sent to the DMZ
     * 
     * @param dmzConfirmation Confirmation object to be set
     */
    public void setDMZConfirmation(Confirmation dmzConfirmation) {
        mDMZConfirmation = dmzConfirmation;
    }

    /**
     * Utiltity method returning the confirmatiopn ID of the sync reply
     * 
     * @return confirmation id of the sync reply
     * @see SyncReply.getConfirmationID()
     */
    public String getConfirmationID() {
        // This requires setSyncReply to have been called and cleanupService not yet to have run.
        // Otherwise mSyncReply is null.
        return mSyncReply.getConfirmationID();
    }

    /**
     * Sends an advisory
     * 
     * @param statusCode status code for the advisory
     * @param statusMsg status message/summary for the advisory
     * @param details details for the advisory
     * @param trace logger instance
     * 
     * @see AdvisoryUtil.sSendErrorAdvisory()
     */
    protected void sendAdvisory(String statusCode, String statusMsg,
    String details, BCTrace trace) {
        AdvisoryUtil.sSendErrorAdvisory(
                (OBMessageContext) mMessageContext,
                statusCode,
                statusMsg,
                details,
                getSmartRouteInformation(null, trace),
                trace);
    }

    /**
     * Forms the a status message for an AS1/AS2 Business message
     * 
     * @param businessMessage BusinessMessage from which the status message 
     * needs to be formed
     * 
     * @return the formed status message for an AS1/AS2 Business message
     */
    protected String formAS1AS2StatusMsg(BusinessMessage businessMessage) {
        String signed = businessMessage.isOBMessageSigned() ? "Signed " : "";
        String encrypted =
            businessMessage.isOBMessageEncrypted() ? "Encrypted " : "";
        String compressed =
            businessMessage.isOBMessageCompressed() ? "Compressed " : "";
        String order = businessMessage.getOBCompressionOrder();
        String prefix;

        // Worked example: with all three flags and order "Before-Signing", the result is
        // "Encrypted Signed Compressed Document sent to trading partner". Any other order gives
        // "Encrypted Compressed Signed …". With no flags, it is "Document sent to trading
        // partner".
        if (order != null && order.equals("Before-Signing")) {
            prefix = encrypted + signed + compressed;
        } else {
            prefix = encrypted + compressed + signed;
        }

        return (prefix + "Document sent to trading partner");
    }

    /**
     * Computes the state to be audited for the acknowledgement i.e. whether it
     * should be audited as PENDING or COMPLETED
     * 
     * @param mMessageContext OBMessageContext object
     * 
     * @return audit status "PENDING" or "COMPLETED"
     */
    protected String computeAuditStatus(OBMessageContext mMessageContext) {
        String requestReceipt = mMessageContext.getReceiptRequest();

        // Null, "None", or any value starting with "Sync" (case-sensitive) is completed now. Any
        // other receipt request leaves the acknowledgement PENDING.
        if (requestReceipt != null && !(requestReceipt.equals("None"))
                && !(requestReceipt.startsWith("Sync"))) {
            return "PENDING";
        }
        
        return "COMPLETED";
    }

    protected static ThreadPool sProcessOutboundThreadPool = null;

    /**
     * The pool is created lazily, once per class and under the class lock. Its size is read from
     * the system property only on the first call, so later changes have no effect.
     */
    protected synchronized static ThreadPool getProcessOutboundThreadPool() {
        if (sProcessOutboundThreadPool == null) {
            String p = System.getProperty("bmh.process.outbound.threads",
                    "8");
            int n = 0;
            try {
                n = Integer.parseInt(p);
            } catch (Exception e) {
                n = 0;
            }
            // A value that is not a number, or is 0 or negative, falls back to 8. For example,
            // "abc" gives 8, "-2" gives 8 and "16" gives 16.
            if (n <= 0) {
                n = 8;
            }
            sProcessOutboundThreadPool = new ThreadPool(n,
                    "ProcessOutboundTPOOL");
        }
        return sProcessOutboundThreadPool;
    }

}
