package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.BCCAQHMessageEnvelopeConstants;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.SyncReplyInfo;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.outbound.transport.TransportFactory;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.webengine.client.DefaultResponse;
import com.tibco.ax.fw.webengine.client.IConstants;
import com.tibco.ax.fw.webengine.client.WebClient;
import com.tibco.pe.util.ThreadPool;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.URL;

/**
 * Outbound Message Sending Handler base class.
 */

public class OBMSHService extends AbstractService implements OBMSH, Serializable {
	
    /**
     * Keeping this fixed keeps serialized forms compatible. The transient sync reply fields come
     * back null after deserialization.
     */
    static final long serialVersionUID = -2114236182139274054L;

    /**
	 * Flag for switching to the older 5.0 send method.
	 */
    protected boolean mUseOld50MethodForSend = false;    

	/**
	 * Message Service Type.
	 */
	protected String mMSType;
	
	/**
	 * Delegate to appropriate OB msg handler.
	 */
	protected OBMSH mMSHHandler;
	
    /**
     * Slot to hold sync reply created in createSyncReply operation. This is then used to handle the sync
     * response.
     */
    protected transient SyncReply mSyncReply;
    
    // reference and size of the reply message, when the message is a reference
    protected transient SyncReplyInfo mSyncReplyInfo;
    
    /**
     * This is cleared only for SFTPD and FTPD origins.
     */
    protected boolean allowHandleOverride = true;
    	
	/**
	 * Constructor.
	 * 
	 * @param mctx
	 *            MessageContext
	 * @param trace
	 *            Trace
	 */
	public OBMSHService(OBMessageContext mctx, BCTrace trace) {
		super(mctx, OBMSHService.class.getName());

        // register operation:
        registerOpIDs( new String[] { "createSyncReply" });

        // First, infer the msg handler to used for the request msg, as per Txn Cxt protocol binding
        mMSType = inferMsgServiceType(trace);

        // Second, determine the type of handler needed.
        String origType = mctx.getCurrentTransactionContext().getOrigTransport();
        BCCAQHMessageEnvelopeConstants caqhType = mctx.getCurrentTransactionContext().getCAQHType();
        // Order matters here: the service type is tested first, so an AS1, AS2, EMAIL or
        // HTTP-family type wins even when the original transport is SFTPD or FTPD. The SFTPD and
        // FTPD checks come before FTP and the fallback, so those origins win over both.
        if (mMSType.equals("AS1")) {
            mMSHHandler = fetchAS1Handler();
        } else if (mMSType.equals("AS2_HTTP") || mMSType.equals("AS2_HTTPS")) {
            mMSHHandler = fetchAS2Handler();
        } else if (mMSType.equals("EMAIL")) {
            mMSHHandler = fetchMIMEHandler();
        } else if (mMSType.equals("HTTP") || mMSType.equals("HTTPS") || mMSType.equals("HTTPSCA")) {
            // special-case: caqh envelopes get their own handlers
            if (caqhType.equals(BCCAQHMessageEnvelopeConstants.MIME)) {
                mMSHHandler = fetchCAQHMimeHandler();
            } else if (caqhType.equals(BCCAQHMessageEnvelopeConstants.SOAP_WSDL )) {
                mMSHHandler = fetchCAQHSOAPHandler();
            } else if (BCConfigHelper.getPrimaryOBTransport(mctx) instanceof OmHttpTransport
                    && ((OmHttpTransport) BCConfigHelper.getPrimaryOBTransport(mctx)).getCaqhPackage()) {
                // a partner's channel that takes CAQH packages, in the envelope of its package type
                mMSHHandler = BCCAQHMessageEnvelopeConstants.SOAP_WSDL.equals(BCCAQHMessageEnvelopeConstants.fromString(
                        ((OmHttpTransport) BCConfigHelper.getPrimaryOBTransport(mctx)).getCaqhPackageType()))
                        ? fetchCAQHSOAPHandler() : fetchCAQHMimeHandler();
            } else if (BCConfigHelper.getPrimaryOBTransport(mctx) instanceof OmHttpTransport
                    && ((OmHttpTransport) BCConfigHelper.getPrimaryOBTransport(mctx)).getGisbNaesb()) {
                // a partner's channel that takes NAESB packages
                mMSHHandler = new OBNaesbHandler(this);
            } else {
                mMSHHandler = fetchHTTPHandler();
            }
        } else if (origType != null && origType.equals("SFTPD")) {
            mMSHHandler = fetchSFTPDHandler();
            allowHandleOverride = false;
        } else if (origType != null && origType.equals("FTPD")) {
            mMSHHandler = fetchFTPDHandler();
            allowHandleOverride = false;
        } else if (mMSType.equals("FTP")) {
            // Handle pgp
            if (OBPGPHandler.sIsPGPMessage(mctx)) {
                // fetchPGPHandler must return an OBPGPHandler, or this cast throws
                // ClassCastException. Overrides have to keep that.
                mMSHHandler = (OBPGPHandler) fetchPGPHandler();
            } else {
                mMSHHandler = this;
            }
        } else {    // Remaining types, e.g. file, SFWS and JMS
            // Handle pgp; before do pgp, make sure caqh is NONE, not mime or soap
            if (caqhType.equals(BCCAQHMessageEnvelopeConstants.NONE)) {
                if (OBPGPHandler.sIsPGPMessage(mctx)) {
                    mMSHHandler = (OBPGPHandler) fetchPGPHandler();
                } else {
                    mMSHHandler = this;
                }
            } else {
                // Using this class as its own delegate means its default packageMsg and
                // handleSyncResponse run.
                mMSHHandler = this;
            }
        }

	}

	//
	// Operation
	//

	/**
	 * Pre-process outbound message. Package message, according to outbound communication protocol e.g. as1, le, pgp smime, caqh.
	 * 
	 * @param opID
	 *            Operation identifier.
	 * @param prevHints
	 *            Previous operation hints.
	 * @return Returns result of performed operation.
	 */
	@Override
	protected int preProcessMsg(String opID, int prevHints) {
        BCTrace trace =  getTracer( opID);
        
        // A counting failure is only logged and never stops the outbound message.
        try {
            if (JmxServiceContext.getInstance().isEnable()) {
                JmxServiceContext.getInstance().getInteriorController().addOutboundSent( 1L);
            }   
        } catch (Exception e) {
            trace.error( e);
            trace.error( "Error: Cann't to count the outbound! ");
        }

        
        // 64 is returned as is when the transaction is cancelled.
        int hints = 64;

        if (!cancelTransaction(opID, prevHints, trace)) {
            // A sync response always uses this class's own packageMsg, not the delegate's. The
            // reply's file reference is recorded first.
            if (isSyncResponse(trace)) {
            	updateSyncReplyInfo();
                hints = packageMsg(opID, prevHints, trace);
            } else {
                hints = mMSHHandler.packageMsg(opID, prevHints, trace);
            }
        }

        return hints;
    }

    /**
     * Marks the sync reply as streamed when it has no body of its own.
     */
    public void onSendSyncReply(SyncReply syncReply) {
        // A reply is marked for streaming only under the same conditions streamToDmz checks.
        if (noSyncReplyBody()) {
            syncReply.setWillStream(true);
        }
    }

    /**
     * Streams the referenced message file as the sync reply to the DMZ.
     */
    public void streamToDmz(String dmzclosure) throws B2BException {
        // This runs only when noSyncReplyBody holds. The referenced file is posted to the local
        // endpoint, with the gateway ID in the path and the stored reply's headers.
        if (noSyncReplyBody()) {
            try {
                try (InputStream is = new BufferedInputStream(new FileInputStream(getMessageData().getMsgReference()))) {
                    String id = getMessageContext().getCurrentTransactionContext().getGatewayID();
                    WebClient webClient = new WebClient(IConstants.POST_TUNNEL,
                            new URL("http", "localhost", 8080, "/ddtp/" + id), getSyncReply().getHeadersMap(), is,
                            (Socket) null, null);
                    SyncReply reply = webClient.perform();
                    reply.getReplyHeaders();
                    reply.getReplyLength();
                    // The response body is read to the end and discarded.
                    try (InputStream body = ((DefaultResponse) reply.getReplyMsg().getMessage()).getResponseAsStream()) {
                        // drain the response
                        while (body.read() != -1) {}
                    }
                } catch (Exception e) {
                    // Every failure reaches the caller as a B2BException with the original as
                    // cause.
                    throw new B2BException("Failed to stream syncreply to DMZ: " + e.getMessage(), e);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * This is false for null message data. It is true only when the body is a file reference and
     * the transaction allows streaming the reply.
     */
    public boolean noSyncReplyBody() {
        MessageData md = getMessageData();
        return md != null && md.isMsgAReference()
                && getMessageContext().getCurrentTransactionContext().isCanStreamReply();
    }

    @Override
    protected int processMsg(String opID, int prevHints) {
        BCTrace trace = getTracer(opID);
        // The literal "processor" is passed instead of opID. setServiceData keys on that same
        // name, and postMsgSetReply50 counts loops under it.
        return postMsgSetReply("processor", prevHints, trace);
    }

    /**
     * Handles the sync response on the response thread pool.
     */
    @Override
    protected int postProcessMsg(String opID, int prevHints) {
        BCTrace trace = getTracer(opID);
        if (trace.isPerfTest()) {
            trace.trace(BCTraceLevel.PERFTEST,
                    "sent request to trading partner-end_time=" + NanoTime.getNanoTime() + "nanoseconds");
        }
        // first pass: reschedule onto the response thread pool
        if (getCurrentLoopCount(opID) == 0) {
            setOpExecutionThreadPool(getProcessResponseThreadPool());
            setNextOpExecutionInThread(opID, 86400000L);
            return 32;
        }
        logSyncResponse(opID, prevHints, trace);
        int hints = mMSHHandler.handleSyncResponse(opID, prevHints, trace);
        proceedExecution(opID, hints, null);
        return 512;
    }

    @Override
    protected int hybernate(String opID) {
        BCTrace trace = getTracer(opID);
        return hybernateTransaction(opID, trace);
    }
	   
    /**
     * Whether the message context is a reply carrying a sync reply.
     */
    public boolean isSyncResponse(BCTrace trace) {
        if (mMessageContext instanceof IBMsgReplyContext && ((IBMsgReplyContext) mMessageContext).getSyncReply() != null) {
            return true;
        }
        return false;
    }
	
    @Override
    public boolean persistAtStart() {
        return false;
    }
    
    @Override
    public int packageMsg(String opID, int prevHints, BCTrace trace) throws ServiceException {
        int hints = 8;

        setCurrentAuditState("PACKAGE_MSG");
        
        // Check if it's File message context case
        if (mMessageContext instanceof IBMsgReplyContext) {
        	IBMsgReplyContext ibMsgReplyContext = (IBMsgReplyContext)mMessageContext;
        	String ibTransportType = ibMsgReplyContext.getInboundTransportType();
            if ("FILE".equals(ibTransportType)) {
            	return hints;
            }
		}
        
    	// Resolve outbound transport config
        TransportConfigWrapper trInfo = ((OBMessageContext) mMessageContext).getDestTransport();
        // The destination transport is resolved once and cached on the context. postMsgSetReply50
        // does the same lazy resolution.
        if (trInfo == null) {
            trInfo = mMSHHandler.fetchTransportConfigWrapper(opID, trace);
            ((OBMessageContext) mMessageContext).setDestTransport(trInfo);
        }

        String status = "PENDING";
        String statusDescription = "Message packaged";

	    if (status.equals("ERROR")) {
	            auditLogForError(mCurrentAuditState, null, statusDescription, null, trace);
	    } else {
	        auditLog(mCurrentAuditState, status, statusDescription, trace);
	    }

        return hints;
    }
    
    /**
     * Send using the 5.0 or the 5.1 method, as selected by mUseOld50MethodForSend.
     */
    protected int postMsgSetReply(String opID, int prevHints, BCTrace trace) throws ServiceException {
    	
    	return (mUseOld50MethodForSend)? postMsgSetReply50(opID, prevHints, trace) : postMsgSetReply51(opID, prevHints, trace);
   	
    }
    
    /**
     * Prepares the transport and schedules the send, or keeps the sync reply returned instead.
     */
    protected int postMsgSetReply51(String opID, int prevHints, BCTrace trace) throws ServiceException {
        int opHints = 8;
       
        // Once cancelled, no transport is built and 64 is returned.
        if (cancelTransaction(opID, 0, trace)) {
        	opHints = 64;
        }
        else {
        	Object obj = contructOBTransport(opID, trace);
            // prepareToSend returns either a SyncReply, which includes the error reply from
            // contructOBTransport, or a transport to schedule. Anything that is not a SyncReply is
            // cast to TransportBase. Either way 8 is returned.
            if (obj instanceof SyncReply) { 
            	mSyncReply = (SyncReply) obj;
            }
            else {
            	scheduleOutboundMessage((TransportBase) obj,opID,trace);
            }
        }
        return opHints;
    }
    
    /**
     * Reschedules onto the transport's thread pool, then sends.
     */
    protected int postMsgSetReply50(String opID, int prevHints, BCTrace trace) throws ServiceException {

        int opHints;
        setCurrentAuditState("SEND_TO_TP");
        
        // Two passes here too. The first resolves the transport, switches to that transport type's
        // thread pool and reschedules. The next pass delays, then sends.
        if (getCurrentLoopCount(opID) == 0) {
            TransportConfigWrapper trInfo = ((OBMessageContext)mMessageContext).getDestTransport();
            
            if (trInfo == null) {
                trInfo = mMSHHandler.fetchTransportConfigWrapper(opID, trace);
                ((OBMessageContext)mMessageContext).setDestTransport(trInfo);
            }
            BCTransportType trType = trInfo.getType();
            setOpExecutionThreadPool(TransportFactory.getThreadPool(trType));
            
            setNextOpExecutionInThread(opID, 86400000L);
            opHints = 32;
        } else {
            // Forces a delay between full activation of msg tracking (msgID, correlation received from CSM), below,
            // and initiation of smt to tp, to avoide adding msg to tracker before client correlation can 
            // register it.
            delayExecution(opID);
 
            sendOutboundMessage( opID, trace);
 
            opHints = 512;
        }
        return opHints;
    }

    /**
     * @param opName
     * @param opHints
     * @param trace
     * 
     * Writes the audit logs related to the outbound, when the communication is done Synchronously e.g HTTP
     *  
     */
    
    public void logSyncResponse(String opName, int opHints, BCTrace trace) {
        setCurrentAuditState("SEND_TO_TP");
        MessageData messageData;
    	String status =  "ERROR";
        String auditState = mCurrentAuditState;
        String statusDescription = "Internal System Error"; 
        String transportError = null;
        String statusCode = null;
        
        // With no sync reply stored, the status stays ERROR with "Internal System Error" and a
        // null code. auditLogForError then sends the advisory with code "500".
        if(mSyncReply != null) {
        	statusCode = mSyncReply.getStatusCode();
	        if (RuntimeUtils.sIsGoodStatus(statusCode)) {
                status =  "PENDING";
	        } else {
		            messageData = mSyncReply.getReplyMsg();
		            if (messageData != null) {
		                // For a bad status, the reply body text is passed to the error audit as
		                // transport-error details.
		                transportError = messageData.getMsgAsString( trace);
		            }
	        }
			 statusDescription = mSyncReply.getStatusMsg();
        	}
		    if ("ERROR".equals(status)) { // Log OB error
		            auditLogForError(auditState, statusCode, statusDescription, transportError, trace);
		    } else {                                // Log OB successful send
		        auditLog(auditState, status, statusDescription, trace);
		    }
        }

    //Default behavior of handling response: mark failed on a bad status
    
    @Override
    public int handleSyncResponse (String opName, int opHints, BCTrace trace ) { 
    	SyncReply reply = getSyncReply();
    	// A bad status marks the transaction failed and returns 64; a good one returns 8.
    	String status = reply.getStatusCode();
        if (!RuntimeUtils.sIsGoodStatus(status)) {
             // Send failed, mark transaction as failed and exit thread-level
             // execution.
             mMessageContext.setMsgFailed( true);
             return 64;
        }
    	return 8;
    	
    }
    
    protected int hybernateTransaction(String opID, BCTrace trace) {
        try {
            BCHibernator hiber = new BCHibernator(trace);
    
            String hiberId = ((OBMessageContext)mMessageContext).getHibernationId();
            Long expiry = ((OBMessageContext)mMessageContext).getHibernationTimeout();
            TransactionContext txnCxt = mMessageContext.getCurrentTransactionContext();
            HiberRequest hiberReq = new HiberRequest(hiberId, expiry, txnCxt);

            // A hibernation failure is only logged. 64 is returned either way.
            hiber.hibernate(hiberReq, trace);
        } catch (B2BException e) {
            trace.error("Error hibernating outbound message. " + e.getMessage());
        }

        int opHints = 64;

        return opHints;
    }   

    @Override
    protected ErrorReply processError(String opName, ServiceException ex) {
        BCTrace trace = getTracer( opName);
        return handleError(opName, ex, trace);
    }

    /**
     * Error handling: send alert & set msg failed flag.
     */
    protected ErrorReply handleError(String opName, ServiceException ex, BCTrace trace) {
        // The cause is unwrapped one level only. GtwyRuntimeException raised in this class is
        // audited before it is thrown, so it is not audited twice. In every case the message is
        // marked failed and a default error reply is returned.
        Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;

        // we don't want to process the GTW runtime exception, since this has been already processed
        if (!(cause instanceof GtwyRuntimeException)) {
            String errorMsg;

            if (cause instanceof BCRepositoryConnException) {
                errorMsg = "Error while accessing repository, " + MiscUtil.extractFullCause(cause);
            } else {
                errorMsg = "Error while processing outbound message, " + MiscUtil.extractFullCause(cause);
            }

            trace.error(errorMsg);
            trace.error(ex);

            // Audit log
            auditLogForError(mCurrentAuditState, null, errorMsg, null, trace);
        }

        // Mark transaction as failed
        mMessageContext.setMsgFailed(true);

        // Create default sync response
        return createDefaultErrorReply(trace);
    }

    /**
     * Keeps the sync reply passed in for the processor operation.
     */
	@Override
    protected int setServiceData(String opID, int opHints, Object data) {
        // Data for any other operation is ignored. Data for "processor" must be a SyncReply, or
        // the cast throws.
        if ("processor".equals(opID)) {
            mSyncReply = (SyncReply) data;
        }
        return opHints;
    }

	/**
     * Create sync reply and trigger the next operation.
     */
    public final void createSyncReply() {
        try {
            // On a ServiceException the error processor's hints become this operation's hints. The
            // trigger below still fires with 8 in both cases.
            mSyncReply = createSyncReplyWrapper();
            
            BCTrace trace =  getTracer( "createSyncReply");
            if (trace.isDebug() && mSyncReply != null) {
                // add the engine name to syncreply job ID for the purposes of debugging
                mSyncReply.setJobID("[" + RuntimeBootstrap.getEngineName() + "] " + trace.getPrefix());
            }
        } catch (ServiceException se) {
            // Delegate to error processor.
            mException = se;
            errorProcessor();

            setCurrentHints( "createSyncReply", getCurrentHints( "errorProcessor"));
        }

        // Manually set next hint.
        postOpTrigger( "createSyncReply", 8);
    }
    
	@Override
	protected void cleanupService( String opID) {
	    BCTrace trace =  getTracer( opID);
	    // The sync reply is dropped only when the DMZ is decoupled. The message context is cleaned
	    // and nulled only when the BMH is decoupled, and after that methods that read
	    // mMessageContext must not run.
	    if (RuntimeBootstrap.sIsDMZDecoupled()) {
	        mSyncReply = null;
	    }
	
	    if( RuntimeBootstrap.sIsBMHDecoupled()) {
	        ((OBMessageContext)mMessageContext).cleanup();
	        mMessageContext = null;
	    }
	    super.cleanupService(trace);
	}

	/**
	 * Get SyncReply
	 * 
	 * @return SyncReply
	 */
	public SyncReply getSyncReply() {
		return mSyncReply;
	}

	protected void updateSyncReplyInfo() {
    	MessageData md = getMessageContext().getBusinessMsg().getMessage();
    	// For an inline message, mSyncReplyInfo is left as it was, which may be null.
    	if (!md.isMsgAReference()) return;  // no need set the info only if the msgData is a reference
    	
    	String ref = md.getMsgReference();
    	long size = md.getRefSize();
    	mSyncReplyInfo = new SyncReplyInfo(ref, size);
    }
    
    public SyncReplyInfo getSyncReplyInfo() {
    	return mSyncReplyInfo;
    }
    
    public String getOBMSType() {
        return mMSType;
    }

    public String getReplyMsgContextClosure() {
        String replyMsgClosure = null;
        if (mMessageContext instanceof IBMsgReplyContext) {
            replyMsgClosure = ((IBMsgReplyContext)mMessageContext).getReplyClosure();
        }
        return replyMsgClosure;
    }

	//
	// Protected APIs
	//

	/**
	 * Infer message service type.
	 * 
	 * @param trace
	 *            Tracer
	 * @return Returns message service type identifier.
	 */
	protected String inferMsgServiceType( BCTrace trace) {

        // The default is FILE. Reply contexts reuse the inbound message type so they get the same
        // handler and transport. A null configured transport also yields FILE.
        String msgType = "FILE";

        // getMessageContext must return an OBMessageContext. IBMsgReplyContext is tested
        // afterwards, so it is reached only as a subtype of it.
        OBMessageContext msgContext = ( OBMessageContext) getMessageContext();
        //If it's reply message from inbound, pick up the same outbound message/transport type
        //as original iB. Then outbound message will get same handler, same transport as iB.
        if (msgContext  instanceof IBMsgReplyContext) {
        	String amsgtype = msgContext.getMessageType();
        	if (amsgtype != null) msgType = amsgtype;
        	return msgType;
        }

        IParticipant toPartner = getToParticipant();
        IParticipant fromPartner = getFromParticipant();

        // Resolve outbound transports
        BCTransportType confTrType = null;
        IChannelInfo confTr = null;
        try {
            confTr = BCConfigHelper.getPrimaryOBTransport(mMessageContext);
          
            if (confTr != null) {
                confTrType = confTr.getFlavor();
            }
        } catch (Exception exp) {
            // Lookup failure marks the message failed, audits, and throws GtwyRuntimeException.
            // handleError therefore does not audit it again.
            mMessageContext.setMsgFailed(true);
            String errorMsg = "Error retrieving outbound transport for partner=" + toPartner.getName() + ", host="
                    + fromPartner.getName();

            auditLogForError(null, null, errorMsg, null, trace);

            trace.error(errorMsg);
            trace.error(exp);

            throw new GtwyRuntimeException(errorMsg, exp);
        }

        // Flavours not listed below stay FILE.
        if (confTrType != null) {
            if (confTrType.equals(BCTransportType.AS2_HTTP)) {
                msgType = "AS2_HTTP";
            } else if (confTrType.equals(BCTransportType.AS2_HTTPS)) {
                msgType = "AS2_HTTPS";
            } else if (confTrType.equals(BCTransportType.AS1_EMAIL)) {
                msgType = "AS1";
            } else if (confTrType.equals(BCTransportType.SMTP)) {
                msgType = "EMAIL";
            } else if (confTrType.equals(BCTransportType.FTP)) {
                msgType = "FTP";
            } else if (confTrType.equals(BCTransportType.HTTP)) {
                msgType = "HTTP";
            } else if (confTrType.equals(BCTransportType.HTTPS)) {
                msgType = "HTTPS";
            } else if (confTrType.equals(BCTransportType.HTTPSCA)) {
                msgType = "HTTPSCA";
            } else if (confTrType.equals(BCTransportType.SFWS)) {
                msgType = "SFWS";
            } else if (confTrType.equals(BCTransportType.FTPS) ) {
                msgType = "FILE";   // no packaging for this case
            } else if (confTrType.equals(BCTransportType.AS3_FTP) ) {
                msgType = "FILE";   // no packaging for this case
            } else if (confTrType.equals(BCTransportType.AS3_FTPS) ) {
                msgType = "FILE";   // no packaging for this case
            } else if (confTrType.equals(BCTransportType.JMS) ) {
                msgType = "FILE";   // no packaging for this case
            } else if (confTrType.equals(BCTransportType.TIBRV) ) {
                msgType = "FILE";   // no packaging for this case
            }
        }
            
        return msgType;
    }

    /**
     * Fetch AS1 handler.
     * 
     * @return Returns AS1 handler.
     */
    protected OBMSH fetchAS1Handler() {
        return new OBAS1Handler(this);
    }

    /**
     * Fetch AS2 handler.
     * 
     * @return Returns AS2 handler.
     */
    protected OBMSH fetchAS2Handler() {
        return new OBAS2Handler(this);
    }

    /**
     * Fetch MIME handler.
     * 
     * @return Returns pkg handler.
     */
    protected OBMSH fetchMIMEHandler() {
        return new OBMimeHandler(this);
    }

    /**
     * Fetch HTTP handler.
     * 
     * @return Returns pkg handler.
     */
    protected OBMSH fetchHTTPHandler() {
        return new OBHTTPHandler(this);
    }

    /**
     * Fetch SFTPD handler.
     * 
     * @return Returns pkg handler.
     */
    protected OBMSH fetchSFTPDHandler() {
        return new OBSftpDaemonHandler(this);
    }

    /**
     * Fetch FTPD handler.
     * 
     * @return Returns pkg hHandler.
     */
    protected OBMSH fetchFTPDHandler() {
        return null;
    }


    /**
     * Fecth PGP handler.
     * 
     * @return Returns pgp handler.
     */
    protected OBMSH fetchPGPHandler() {
        return new OBPGPHandler(this);
    }

    /**
     * Fetch CAQHMime Handler
     * 
     * @return Returns CAQHMime handler.
     */
    protected OBMSH fetchCAQHMimeHandler() {
        return new OBCAQHMimeHandler(this);
    }

    /**
     * Fetch CAQHSOAP handler.
     * 
     * @return Returns CAQHSOAP handler.
     */
    protected OBMSH fetchCAQHSOAPHandler() {
        return new OBCAQHSOAPHandler(this);
    }

    /**
     * Fetch primary transport configuration information.
     * 
     * @param opID
     *            operation identifier.
     * @param trace
     *            trace enganged to log to destinations appropriate for operation.
     * @return Returns primary transport and delivery settings.
     */
    @Override
    public TransportConfigWrapper fetchTransportConfigWrapper(String opID, BCTrace trace) {
        // Retrieve primary transport descriptor.
        IChannelInfo configTr = retrieveChannelInfo(opID, trace);
        return createTransportInfoWrapper(configTr, opID, trace);
	}

    /**
     * Fetch primary transport configuration information.
     * 
     * @param opID
     *            operation identifier.
     * @param trace
     *            trace enganged to log to destinations appropriate for operation.
     * @return Returns primary transport and delivery settings.
     */
    public IChannelInfo retrieveChannelInfo(String opID, BCTrace trace) {
        // Retrieve protocol binding view of the sending participant.
        IConfigReader reader = getConfigReader();
        IParticipant from = getFromParticipant();
        IParticipant to = getToParticipant();
        IProtocolBindingView fromParticipantView = reader.getProtocolBinding(from, to).getView(from);
        if(trace.isDebug()){
        	trace.debug("retrieveChannelInfo: Partner view retrieved, fromParticipantView="+fromParticipantView);
        }
        IChannelInfo primaryTr = null;
        // Verify non-null partner view.
        if (fromParticipantView == null) {
            mMessageContext.setMsgFailed( true);

            String errorMsg =
                    "Error retrieving " + from.getName() + " host protocol binding view";

            auditLogForError( null, null, errorMsg, null, trace);

            trace.error( errorMsg);

        } else {
            primaryTr =  getConfigReader().resolveDestination(from, to, getOperationID());
            // Verify non-null primary transport.
            if(primaryTr==null){        	        	
                mMessageContext.setMsgFailed( true);
                String errorMsg =
                       "No primary transport configured for partner '" + to.getName() + "'";    
                auditLogForError( null, null, errorMsg, null, trace);

                trace.error( errorMsg);


                // Throw exception(rather than error obj), and set messageFailed to true,
                // so transaction flow is rolledback.
                GtwyRuntimeException gre = new GtwyRuntimeException( errorMsg);
                trace.trace(BCTraceLevel.DEBUG, gre);
                throw gre;
            }
        }

        return primaryTr;
    }

    /**
     * Create transport info wrapper.
     * 
     * @param configTr
     *            transport info.
     * @param opID
     *            operation identifier.
     * @param trace
     *            trace engaged to log to destinations appropriate for operation.
     * @return Returns transport info wrapper.
     */
    public TransportConfigWrapper createTransportInfoWrapper(IChannelInfo configTr, String opID,
        BCTrace trace) {
        // Wrap transport information object.
        TransportConfigWrapper wrapper = TransportConfigWrapper.sCreateConfigTrWrapper(mMessageContext, configTr, trace);

        // Update wrapper with additional information.
        updateConfigWrapper(wrapper, trace);

        return wrapper;
    }

    /**
     * Update config wrapper prior to scheduling message transmission.
     * 
     * @param wrapper
     *            Transport wrapper.
     * @param trace
     *            Tracer
     */
    protected void updateConfigWrapper(TransportConfigWrapper wrapper, BCTrace trace) {
    }

    /**
     * Schedule message delivery.
     * 
     * @param tx
     *            Prepared transport.
     * @param opID
     *            Operation identifier.
     * @param trace
     *            Tracer
     */
    protected void scheduleOutboundMessage(TransportBase tx, String opID, BCTrace trace) {

        // Forces a delay between full activation of msg tracking (msgID,
        // correlation received from CSM), below,
        // and initiation of smt to tp, to avoide adding msg to tracker before
        // client correlation can
        // register it.
        delayExecution(opID);
        tx.schedule();
    }

    protected Object contructOBTransport(String opID, BCTrace trace) {
        // Deliver message to transport layer.
        setCurrentAuditState("SEND_TO_TP");
        TransportConfigWrapper trDataInfo = ( (OBMessageContext) (mMessageContext)).getDestTransport();
        MessageData data = mMessageContext.getBusinessMsg().getMessage();
        try {
            // Any failure while preparing is turned into an error sync reply instead of being
            // thrown. postMsgSetReply51 then stores it as mSyncReply, and logSyncResponse and
            // handleSyncResponse see it as a bad status.
            return TransportFactory.prepareToSend(trDataInfo, data, this, opID, trace);
        } catch (Exception ex) {
            trace.error(ex);
            return createDefaultErrorSyncReply(ex.getMessage(), trace);
        }
    }
    /**
     * Deliver message.
     * 
     * @param opID
     *            Operation identifier.
     * @param trace
     *            Tracer
     */
    protected void sendOutboundMessage(String opID, BCTrace trace) {

        MessageData data = mMessageContext.getBusinessMsg().getMessage();
        TransportConfigWrapper trDataInfo = ((OBMessageContext)(mMessageContext)).getDestTransport();
        // Cancellation is checked again after the delay. A cancelled send proceeds with 64 instead
        // of sending.
        if (!cancelTransaction(opID, 0, trace)) {
            TransportFactory.send(trDataInfo, data, this, opID, trace);
        } else {
            proceedExecution(opID, 64, null);
        }
    }

    /**
     * Send error advisory for provided error information.
     * 
     * @param errorCode
     *            Error code or null if unknown.
     * @param errorMsg
     *            Error description.
     * @param errorDetails
     *            More details.
     * @param trace
     *            Trace used to log actions.
     */
    protected void sendAdvisory(String errorCode, String errorMsg, String errorDetails, BCTrace trace) {
        AdvisoryUtil.sSendErrorAdvisory( (OBMessageContext) mMessageContext, errorCode, errorMsg,
            errorDetails, getSmartRouteInformation( null, trace), trace);
    }

    /**
     * Create default sync reply wrapper.
     * 
     * @return Returns default sync reply.
     */
    protected SyncReply createSyncReplyWrapper() {
        BCTrace trace =  getTracer( "createSyncReply");

        // Set appropriate data from msg ctx reply
        String statusCode = "200";
        String statusMsg = "OK";
        boolean error = false;
        boolean wasFileTransport = false;
        if (mMessageContext instanceof IBMsgReplyContext) {
            statusCode = ((IBMsgReplyContext) mMessageContext).getReplyStatusCode();
            statusMsg = ((IBMsgReplyContext) mMessageContext).getReplyStatusMsg();
            error = ((IBMsgReplyContext) mMessageContext).getMsgFailed();
            IBMessageContext ibMsgContext = ((IBMsgReplyContext) mMessageContext).getInboundContext();
            GatewayTransport transport = ibMsgContext.getTransport();
            String type = transport.getType();
            wasFileTransport = "FILE".equals(type);
		}

        SyncReply reply = new SyncReply(statusCode, statusMsg, mMessageContext, null, error);
        
        if (wasFileTransport) {
        	populateSyncReplyForFileTransport(reply, trace);
        }

        // Wrap reply msg.
        reply.setReplyMsg(mMessageContext.getBusinessMsg().getMessage());

        return reply;
    }

    /**
     * Pre-processing hook to handle cancelation operation.
     * 
     * @param opName
     *            Operation identifier.
     * @param opHints
     *            Hints from previous operation.
     * @param trace
     *            Tracer.
     */
    @Override
    protected void prepareToCancelTransaction(String opName, int opHints, BCTrace trace) {
        String msg = "Transaction Terminated";

        // A cancellation is always audited as CANCELED, whatever the current state.
        auditLog("CANCELED", "CANCELED", msg, trace);

        if (trace.isDebug()) {
            trace.debug("'" + mMessageContext.getTransactionID() + "' " + msg);
        }
    }

    
    /**
     * Write audit log and set context for next transport step.
     * 
     * @param auditState
     *            Operational state identifier.
     * @param status
     *            Reply status.
     * @param statusDescription
     *            Status description.
     * @param trace
     *            Tracer
     */
    protected void auditLog(String auditState, String status, String statusDescription, BCTrace trace) {

        // Invoke audit service.
        String mcClosure =
            ( mMessageContext != null) ? ( ( OBMessageContext) mMessageContext).getClosureID() : null;

        String parentCode =
            ( mMessageContext != null) ? ( ( OBMessageContext) mMessageContext).getParentID() : null;

        // The state check comes before setting the state, so a state already reached is never
        // audited twice.
        if (outboundStateReached( auditState)) {
            return;
        } else {

            setCurrentAuditState( auditState);

            MessageData msgData = mMessageContext.getBusinessMsg().getMessage();
            Object data = null;
            // A reference message is audited by its reference, not its content.
            if (msgData.isMsgAReference()) {
                data = msgData.getMsgReference();
            } else {
                data = msgData.getMessage();
            }
            auditLog( auditState, status, statusDescription, data, null, parentCode,
                mcClosure, true, trace);
        }
    }

    /**
     * Write audit log for error condition.
     * 
     * @param auditState
     *            Operational state identifier.
     * @param errorCode
     *            Error code or null if unknown.
     * @param errorMsg
     *            Error description.
     * @param data
     *            More details.
     * @param trace
     *            Tracer
     */
    protected void auditLogForError(String auditState, String errorCode, String errorMsg, Object data,
        BCTrace trace) {

        // Invoke error advisory service.
        String mcClosure =
             ( mMessageContext != null) ? ( ( OBMessageContext) mMessageContext).getClosureID() : null;

        String parentCode =
             ( mMessageContext != null) ? ( ( OBMessageContext) mMessageContext).getParentID() : null;

        // The advisory is always sent, even when the audit entry below is skipped because the
        // outbound state was already reached. Only String data goes out as details; any other type
        // is sent as null.
        String sendAdvisoryCode = ( errorCode != null) ? errorCode : "500";
        String auxDetails = ( data instanceof String) ? ( String) data : null;
        sendAdvisory( sendAdvisoryCode, errorMsg, auxDetails, trace);

        // Disable path logging if error occurs at last logical module.
        if (outboundStateReached( auditState)) {
            return;
        }

        setCurrentAuditState( auditState);

        auditLog( auditState, "ERROR", errorMsg, data, null, parentCode,
            mcClosure, true, trace);
    }

    protected static ThreadPool sProcessResponseThreadPool = null;

    protected static synchronized ThreadPool getProcessResponseThreadPool() {
        // The pool is created lazily, once per JVM, and shared by all instances; synchronized
        // keeps it to a single creation. Its size is fixed at the first call. Example: "16" gives
        // 16 threads, while "abc", "0" or "-3" give 8.
        if (sProcessResponseThreadPool == null) {
            // thread count from system property, default 8
            String p = System.getProperty("msh.process.response.threads", "8");
            int n = 0;
            try {
                n = Integer.parseInt(p);
            } catch (Exception e) {
                n = 0;
            }
            if (n <= 0)
                n = 8;
            sProcessResponseThreadPool = new ThreadPool(n, "ProcessResponseTPOOL");
        }
        return sProcessResponseThreadPool;
    }
    
    
	/**
	 * @return the allowHandleOverride
	 */
	protected boolean isAllowHandleOverride() {
		return allowHandleOverride;
	}
}
