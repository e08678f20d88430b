/*
 * Processes one inbound ebMS3 message in the business-message-handler stage. It validates the
 * payload, builds synchronous or asynchronous replies to the trading partner, and forwards
 * requests, responses, acknowledgements and advisories to the private process. Steps coordinate
 * through per-execution hint values read and written with getCurrentHints and setCurrentHints, and
 * later steps test them to stop or continue. Shared state is the inherited mMessageContext, its
 * EBMS3TransactionContext and the reply context mMsgReplyContext. Sequenced messages go through
 * sSendOrderMsg, which uses a conversation queue and a message queue to deliver them to the
 * private process in sequence-number order.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3BusinesssError;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3SoapEnv;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.ReceiptException;
import com.tibco.ax.ebms3.runtime.pf.EBMS3StateEngine;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.messageorder.ConverQueDBAccess;
import com.tibco.ax.ebxml.messageorder.ConverQueTransEntry;
import com.tibco.ax.ebxml.messageorder.IConverQueAccess;
import com.tibco.ax.ebxml.messageorder.IMsgQueAccess;
import com.tibco.ax.ebxml.messageorder.MsgQueDBAccess;
import com.tibco.ax.ebxml.messageorder.MsgQueTransEntry;
import com.tibco.ax.ebxml.messageorder.QueueMsgContext;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.BoInterceptor;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.ax.fw.xml5.XMLException;

import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Every method casts the inherited mMessageContext to EBMS3IBMsgContext and its current
 * transaction context to EBMS3TransactionContext, so this handler only works when the framework
 * supplies contexts of those types.
 */
public class EBMS3IBBMHService extends IBBMHService implements
		EBMS3Constants {
	/**
	 * Wait time in milliseconds (30000 ms is 30 seconds). fetchSyncAckWaitTime returns it, and
	 * handleError builds a synchronous fault only when that value is positive.
	 */
	static final long	EBXML_DEFAULT_SYNC_ACK_WAIT_TIME	= 30000L;
	/**
	 * Shared singleton state engine. processMsg and processAsyncAckReply pass this handler to it
	 * so it can build replies and compute hints on the handler's behalf.
	 */
	private EBMS3StateEngine stateEngine = EBMS3StateEngine.getInstance();
	private static final long serialVersionUID = -7165297078806833758L;
	public EBMS3IBBMHService(IBMessageContext msgContext,
			BCTrace tracer) {
		super(msgContext, tracer);
	}

	/**
	 * Returns the hints for the validation step. A duplicate with duplicate elimination returns 64
	 * before any cancellation check. Otherwise only message types 0 and 3 are validated; any other
	 * type returns 8. A cancelled transaction falls through to the final 64.
	 */
	protected int validateDocument(String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;

		// Both flags must hold, so a duplicate received without elimination configured is
		// validated again like a new message.
		if (ibMsgContext.isDuplicated() && ibMsgContext.isDupElimination())
			return 64;
		
		if( !cancelTransaction(execStateID, prevHints, trace)){
			switch (ibMsgContext.getMessageType()) {
			case 0:
			case 3:
				// A non-null result comes only from the "responseOnly" receipt-exception path,
				// which has already set hints to 66. The other failure path returns null with
				// hints 8, so this method then returns 8.
				SyncReply syncReply = validateAndConvertDocument(execStateID,
						prevHints, trace);

				if (syncReply != null) {
					// Receipt Exception, should send exception back to TP.
					createReplyContext(syncReply, trace);
					return getCurrentHints(execStateID);
				}
				// Validation itself writes hints only on failure. If nothing else has set them,
				// they are still 0 here and are turned into 8 instead of continuing. Example: type
				// 0, payload valid, hints 0, result 8.
				int hints = getCurrentHints(execStateID);
				if( hints == 0 )
					hints = 8; // Set it to error, something is wrong
				return hints; // Continue processing

			default:
				return 8; // Raise error
			}
		}
		return 64; // Stop processing	
	}

	/**
	 * Main processing step, in this order: DMZ confirmation on the first loop, a receipt-exception
	 * reply, the state engine's async reply and hint computation, a flush reply for file
	 * transport, and then routing to the private process. The routing at the end runs even when
	 * the earlier block was skipped because of cancellation or hint 64. The receipt-exception path
	 * returns before it.
	 */
	protected int processMsg(String execStateID, int prevHints)
			throws ServiceException {

		MessageData asyncAckMsg = null;
		BCTrace trace = getTracer(execStateID);
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;
		
		int hints = getCurrentHints(execStateID);

		// Only on loop 0 and only when an earlier step, such as a receipt exception in
		// validateDocument, already produced mMsgReplyContext. The confirmation result replaces
		// the current hints.
		if( getCurrentLoopCount(execStateID) == 0 && mMsgReplyContext != null ) {
			setCurrentHints(execStateID, processDMZConfirmation(execStateID, prevHints,false, trace ));
			hints = getCurrentHints(execStateID);
		}

		if( !cancelTransaction(execStateID, prevHints, trace) && !isHintSet(execStateID, 64) ) {
			// The flag is set by validateAndConvertDocument when the reply pattern is not
			// "responseOnly". The exception is sent as the reply and 4 is returned. If building it
			// fails, 64 is returned. Both returns skip the private-process routing below.
			if ( ibMsgContext.hasReceiptException() ) {
				asyncAckMsg = createReceiptException(trace);
				if ( asyncAckMsg != null )
					createReplyContext(asyncAckMsg, trace);
				else
					return 64;
 							
				return 4;
			}

			if ( !isHintSet(execStateID, 64) ) {
				// The async reply may be null, in which case no reply context is made. The value
				// from handleAsyncMsgInBmh then overwrites the hints, discarding what was there
				// before.
				asyncAckMsg = stateEngine.createAsyncBmhReply(this, execStateID, prevHints, trace);	
				
				if (asyncAckMsg != null)
					createReplyContext(asyncAckMsg, trace);
				
				int tempHints = stateEngine.handleAsyncMsgInBmh(this, execStateID, prevHints, trace);

				setCurrentHints(execStateID, tempHints);
			}

			if (trace.isPerfTest())
				trace.trace(BCTraceLevel.PERFTEST,
						"sent request to private process-end_time="
								+ NanoTime.getNanoTime() + "nanoseconds");

			hints = getCurrentHints(execStateID);

			/*
			* Flush the remote file when no DMZ delete confirmation happened,
			* the message came over the file transport and an MSH closure is set.
			*/
			if (mDMZConfirmation == null && "FILE".equals(
			((IBMessageContext)mMessageContext).getTransport().getType()) && StringUtil.hasLength(mMSHClosure)) {
				// Builds a 200 OK reply whose delete-file flag comes from RuntimeBootstrap. Bit 2
				// is ORed into the existing hints, so other bits survive. Example: hints 4 become
				// 6.
				SyncReply reply = createDefaultSyncReply("200", "OK");
				boolean needDel = RuntimeBootstrap.isDeleteDMZFileRef(); 
				reply.setDeleteFile(needDel);
				createReplyContext(reply, trace);
				hints |= 2;
				setCurrentHints(execStateID, hints);
			}
		}
		
		EBMS3TransactionContext txContext =  (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		// Pulling means the operation type is "pullTransaction", or a two-way push-and-pull
		// operation whose push/pull state is 4.
		boolean isPulling = ((txContext.getOperationInfo().getOperationType().equals("pullTransaction")) || (txContext.getOperationInfo().isTwoWayPushAndPull()&& txContext.getPushPullState()==4));

		if (!(txContext.isHostInitiated() ||
						(!txContext.isHostInitiated() && isPulling))){
			if (!txContext.getOperationInfo().isOneWayTransaction()){
				toDoResponseAck( execStateID,  prevHints, trace);
			}
		}else{
			txContext.getSyncReplyMode();
			if (!txContext.getOperationInfo().isOneWayTransaction() || 
					ibMsgContext.getMessageType() != 6 ||
					txContext.getOperationInfo().getRequestAction().isBizReceiptRequested() ){
				toDoInitiatorResponse( execStateID,  prevHints,trace);
			}
		}
		return getCurrentHints(execStateID);
	}

    /**
     * When a transaction context exists and its sync-reply hint is 64 or 128, this returns 64
     * without asking the state engine. A null transaction context falls through to the state
     * engine.
     */
    protected final int  processAsyncAckReply( String execStateID, int prevHints, BCTrace trace )
    {
    	EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext.getCurrentTransactionContext();
		if (txContext != null &&
				(txContext.getSyncReplyHint() == 64||txContext.getSyncReplyHint() == 128))
			return 64;
    	return stateEngine.handleBmhAsyncAckReply(this,execStateID,prevHints,trace);	
	}
	
 	/**
 	 * The status and the new hibernation ID are set before the build. They therefore remain set
 	 * even when the factory throws and null is returned; processMsg treats that null as hint 64.
 	 */
 	protected MessageData createReceiptException(BCTrace trace) {
      	MessageData md = new MessageData();
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)messageContext
				.getCurrentTransactionContext();
		trContext.setCurrentStatus(2097152);
		// A fresh RFC 2822 style message ID serves as the hibernation ID for this exception.
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		AbstractMessage message = null;
		try {
			message = EBMS3MessageFactory.createRecieptException(messageContext);
		} catch (EBMS3BuildException e) {
			trace.error(e);
			return null;
		}
		md.setMessage( message);
		md.setContentType("application/soap+xml");
		md.setSubject("Exception");
		return md;
	}

	/**
	 * True only when the current action's receipt reply pattern is exactly "responseOnly". Calling
	 * equals on the literal makes a null pattern give false rather than throw.
	 */
	protected boolean bmhSyncAckRequired(BCTrace trace) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		return "responseOnly".equals( trContext.getCurrentAction().getReceiptReplyPattern() );		
	}
	
	/**
	 * Unwraps one level of cause. Every exception except GtwyRuntimeException is traced and
	 * audited with an error code from EBMS3RuntimeException, or "500" by default. The message is
	 * then marked failed and its hibernation removed, and exceptions in that block are only
	 * traced. A SOAP fault reply is returned only when a sync ack is required and no DMZ
	 * confirmation exists; otherwise the result is null.
	 */
	protected ErrorReply handleError(String execStateID, ServiceException ex, BCTrace trace) {
		// Only one level is unwrapped. The type checks and the default message refer to the direct
		// cause when there is one, and to ex itself when there is not.
		Throwable cause = ex.getCause() != null? ex.getCause() : ex;
		String errorCode = null;
		String message = cause.getMessage();

		try {
			if (!(cause instanceof GtwyRuntimeException)){
				if (cause instanceof EBMS3RuntimeException){
					EBMS3RuntimeException ebEx = (EBMS3RuntimeException)cause;
					errorCode = ebEx.getErrorCode();
				}
				if (null == errorCode){
					errorCode = "500";
				}

				// The prefix depends on whether the cause is a repository connection failure, and
				// MiscUtil.extractFullCause appends the cause chain. For a GtwyRuntimeException
				// this block is skipped, so the fault below carries the bare cause message.
				message = ((cause instanceof BCRepositoryConnException) ? "Error while accessing repository, "
						: "Error while processing inbound message, ")
						+ MiscUtil.extractFullCause(cause);
				//Log to trace file
				trace.error(message);
				trace.error(ex);
				//Log to audit
				this.ebXMLAuditLogForError(mCurrentAuditState,errorCode,message,trace);
			}

			mMessageContext.setMsgFailed(true);
			EBMS3TransactionContext txContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
			txContext.removeHibernation(trace);
		} catch (Exception e) {
			trace.error(e);
			// Ignore the exception
		}

		// In this class fetchSyncAckWaitTime returns the 30000 constant, so what decides the
		// outcome is the "responseOnly" pattern and the absence of a DMZ confirmation.
		if (bmhSyncAckRequired(trace) && fetchSyncAckWaitTime(trace) > 0 && mDMZConfirmation == null) {
			// A sync reply is expected for this request, form a fault message
			// and send it back to the transport
			ErrorReply errorReply = new ErrorReply("200", "OK", mMessageContext, null);

			MessageData md = mMessageContext.getBusinessMsg().getMessage();

			try {
				md.setMessage(EBMS3SoapEnv.createSoapServerFaultAsByteArray(message));
			} catch (Exception e) {
				trace.error(e);
				// If the SOAP fault cannot be built, the inherited default error reply is returned
				// instead of null.
				return createDefaultErrorReply(trace);
			}

			errorReply.setReplyMsg(md);
			return errorReply;
		}

		return null;
	}
	

	@Override
	protected void prepareToCancelTransaction(String opID, int prevHints,
			BCTrace trace) {
		// After the base-class preparation, hibernation is removed and the transaction is flagged
		// canceled, so later steps that check the flag do nothing more.
		super.prepareToCancelTransaction(opID, prevHints, trace);
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		//no hibernation
		trContext.removeHibernation(trace);
		//tell later steps that nothing more needs to be done
		trContext.setCanceled(true);
	}

	/**
	 * Validates the primary payload against a schema. The request or response action schema is
	 * chosen by isProcessRequest, with the operation-level schema as fallback. With no schema,
	 * nothing is checked. A parse failure is recorded as business error EBMS3-173802 on the
	 * context and thrown as ReceiptException.
	 */
	private void validatePayload(String execStateID,
			int prevHints, BCTrace trace) {
		
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3OperationInfo opInfo =  trContext.getOperationInfo();
		IUploadedFile schemaFile = null;

		// The operation info is resurrected when its inner configuration is missing, so that the
		// action and schema lookups below have data to read.
		if(opInfo.getIOperationInfo()==null){
		   opInfo.resurrect();
		}
		if(  trContext.isProcessRequest() ){
			schemaFile = opInfo.getRequestAction().getSchemaFile();
		}else{
			schemaFile = opInfo.getResponseAction().getSchemaFile();
		}
		if( schemaFile==null){
				schemaFile = opInfo.getSchemaFile();
		}
		
		if( schemaFile !=null){
			String payload = ibMsgContext.getPayload();
			// The payload string is wrapped in a StringReader for the SAX InputSource;
			// BCXmlBuilder is given the schema file for validation.
			Reader reader = new StringReader(payload);
			InputSource xmlSource = new InputSource(reader);
			
			try {
				BCXmlBuilder bcx = new BCXmlBuilder(xmlSource,null,schemaFile,null);
			    // The DOCTYPE is removed before parsing, so validation relies only on the
			    // configured schema.
			    bcx.setRemoveDoctype();
			    bcx.parse();
			}
			catch (XMLException ex)
			{
				EBMS3BusinesssError error= new EBMS3BusinesssError(
						"EBMS3-173802", new String[]{"Incoming",ex.getMessage()},"Primary payload validation failed","RecieptException",null);
				ibMsgContext.addRuntimeError(error);
				// The error is first added to the context's runtime errors, then rethrown.
				// validateAndConvertDocument catches the ReceiptException.
				throw new ReceiptException(error.getErrorCode(), error.getErrorMsg(),ex);
			}
			
		}	
	}
	@Override
	protected void createReplyContext(SyncReply reply, BCTrace trace) 
	{
		// A null reply is ignored and leaves any existing mMsgReplyContext in place.
		if (reply != null)
		{
			// Construct the reply context
			String protocolName = mMessageContext.getProtocolName();
			RuntimeExtension ext = null;
			try {
				// The protocol's RuntimeExtension builds the reply context. If it cannot be
				// fetched, the reply is logged to lost-and-found under "ACK_TO_TP" and a
				// GtwyRuntimeException is thrown. A failure while logging is only traced and does
				// not stop that throw.
				ext = RuntimeExtension.sFetchExtension(protocolName);
			} catch (GtwyException e) {
				trace.trace(BCTraceLevel.DEBUG,e);
				String errorMsg = "Could not fetch RuntimeExtension for protocol '" + protocolName + "'";
				try {
					boolean includeMessage = mMessageContext.getConfigReader().getIncludeMessageIntoLog();
					LostAndFound.sLogIt(null,"ACK_TO_TP",errorMsg,reply.getReplyMsg(),(IBMessageContext) mMessageContext, includeMessage,trace);
				} catch (B2BException ex) {
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG,ex);
				}
				
				throw new GtwyRuntimeException(errorMsg,e);
			}
			// This replaces any earlier reply context, so the last call wins. The outbound
			// additional message data is copied from the inbound business message onto the reply.
			mMsgReplyContext = ext.createIBMsgReplyContext(reply,(IBMessageContext) mMessageContext);
			mMsgReplyContext.getBusinessMsg().setOBAdditionalMsgData((mMessageContext.getBusinessMsg().getOBAdditionalMsgData()));
		}
	}	

	@Override
	protected SyncReply validateAndConvertDocument(String execStateID, int prevHints,
			BCTrace trace) {
		// The audit state is set before validation, so any failure below is recorded against
		// "VALIDATE_MSG" until auditLog changes it.
		setCurrentAuditState( "VALIDATE_MSG" );
		
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		SyncReply reply = null;

		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		
		// Validation runs when the operation validates incoming documents or a business receipt is
		// requested. Otherwise the result is null and hints are left untouched.
		if (  trContext.getOperationInfo().isValidateIncommingDoc() ||  trContext.isBizReceiptRequested() ){
			try {
				validatePayload(execStateID, prevHints, trace);
			} catch (ReceiptException ex) {
				String state = "PACKAGED_EXCEPTION";
				EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;
				// On failure an advisory goes to the private process and "PACKAGED_EXCEPTION" is
				// audited with the message data included.
				sendAdvisory(
						ex.getErrorCode(),
						ex.getMessage(),
						ibMsgContext.getDetails(),
						trace
						);
				auditLog( state, "ERROR",
						ex.getMessage(), true, trace );
				// This checks the request action's pattern, while bmhSyncAckRequired reads the
				// current action. With "responseOnly", the receipt exception is returned at once
				// as a synchronous HTTP 200 reply.
				if (  trContext.getOperationInfo().getRequestAction().getReceiptReplyPattern().equals( "responseOnly") ){
							 MessageData md = createReceiptException(trace);
							 // 66 sets both the 64 and 2 bits at once.
							 this.setCurrentHints( execStateID, 66 );
							 reply = HandlerUtil.sCreateHTTPSyncReply( mMessageContext, "200", "OK" );
							 reply.setReplyMsg(md);
							 return reply;
				}
			 
				//create receipt exception - has to continue to store
				messageContext.setHasReceiptException(true);
				setCurrentHints( execStateID, 8 );
				return null;
			 }
		}
		
		return reply;
	
	}

	@Override
	protected long fetchSyncAckWaitTime(BCTrace trace) {
		// This override ignores configuration and returns the class constant.
		return EBXML_DEFAULT_SYNC_ACK_WAIT_TIME;
	}

	
	/**
	 * Sends the initiator-side notice to the private process for host-initiated or pulling
	 * transactions. For two-way, non-pulling operations, only type 1 (when an async exception MSH
	 * ack is needed) or type 6 (when an error occurred) produces data. For one-way or pulling
	 * operations, types 1, 2 and 6 produce data. Anything produced goes through sendRVtoPP.
	 */
	protected void toDoInitiatorResponse(String execStateID, int prevHints, BCTrace trace){
		RequestMsgData responseData = null;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3OperationInfo opInfo =  trContext.getOperationInfo();
		boolean isPulling = ((opInfo.getOperationType().equals("pullTransaction")) || (opInfo.isTwoWayPushAndPull()&& trContext.getPushPullState()==4));
		// Set before any branch, so the audit state becomes "ACK_TO_PP" even when nothing is sent.
		mCurrentAuditState="ACK_TO_PP";
	
		// The caller's test is repeated, so this method does nothing on the responder side even if
		// it is called directly.
		if ( trContext.isHostInitiated() || (!trContext.isHostInitiated() && isPulling) ){
			String statusMsg = "";
			String statusCode = null;
			if (!opInfo.isOneWayTransaction() && !isPulling){
				// This check takes precedence: when it holds, the isErrorOccur branch is not
				// consulted, even for a type 6 message.
				if ( trContext.isNeedASyncExceptionMshAck() ){
					switch (messageContext.getMessageType()){	
					case 1:
						statusMsg = "Received Asynchronous MSH Acknowledgement from TP";
						responseData = EBMS3Util.formatResponseBoMsgData(messageContext,
								trContext, messageContext, this, "200", statusMsg, trace);
						break;
					default:
						break;
					}
				
				}else if (trContext.isErrorOccur() ){
					switch (messageContext.getMessageType()){	
					case 6:
						// params[0] is the referenced message ID and params[1] the business
						// exception reason, or an empty string when there is no business
						// exception.
						String[] params = new String[]{ messageContext.getRefToMessageID(),""  };
						if (messageContext.getBusinessException() != null){
							params[1] = messageContext.getBusinessException().getReason();
						}
						statusMsg = "Received Asynchronous Exception from TP";
						// Mapping: a null exception type or "receiptExcepiton" gives EBMS3-173651,
						// "acceptanceException" gives EBMS3-173652, and "generalException" or any
						// other value gives EBMS3-173650.
						if (messageContext.getExceptionType() == null){
							statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
							statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params);

						}else if( messageContext.getExceptionType().equals( "generalException" )){
							statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
							statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);
						}else if( messageContext.getExceptionType().equals( "receiptExcepiton" )){
							statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
							statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params);

						}else if( messageContext.getExceptionType().equals( "acceptanceException" )){
							statusCode = EBMS3Util.getErrorCode( "EBMS3-173652" );
							statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652", params);
						}else{
							statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
							statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);

						}						
						responseData =  EBMS3Util.formatResponseBoMsgData(messageContext,
								trContext, messageContext, this,  statusCode,statusMsg, trace);
						break;
					default:
						break;
					
					} 
				}
			}else{
				switch (messageContext.getMessageType()){
					
				case 1:
					// On this path an MSH acknowledgement (type 1) is forwarded only when the
					// request action did not ask for a business receipt; otherwise type 1 produces
					// nothing.
					if( !opInfo.getRequestAction().isBizReceiptRequested() ){
						 statusMsg = "Received Asynchronous MSH Acknowledgement from TP";
						 responseData = EBMS3Util.formatResponseBoMsgData(messageContext,
									trContext, messageContext, this, "200", statusMsg, trace);
					}
					break;
				case 2:
					statusMsg = "Received Asynchronous Receipt Acknowledgement from TP";
					responseData = EBMS3Util.formatResponseBoMsgData(messageContext,
							trContext, messageContext, this, "200", statusMsg, trace);
					break;
				case 6:
					String[] params = new String[]{ messageContext.getRefToMessageID(),""  };
					if (messageContext.getBusinessException() != null){
						params[1] = messageContext.getBusinessException().getReason();
					}
					statusMsg = "Received Asynchronous Exception from TP";
					// Same exception-type mapping as the two-way branch above, with null mapped to
					// EBMS3-173651.
					if (messageContext.getExceptionType() == null){
						statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
						statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params);

					}else if( messageContext.getExceptionType().equals( "generalException" )){
						statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
						statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);
					}else if( messageContext.getExceptionType().equals( "receiptExcepiton" )){
						statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
						statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params);

					}else if( messageContext.getExceptionType().equals( "acceptanceException" )){
						statusCode = EBMS3Util.getErrorCode( "EBMS3-173652" );
						statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652", params);
					}else{
						statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
						statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);

					}						
					responseData =  EBMS3Util.formatResponseBoMsgData(messageContext,
							trContext, messageContext, this,  statusCode, statusMsg, trace);
					break;
				default:
					break;	
				}//switch
			}//else
		}
		if( responseData != null )
			sendRVtoPP( responseData, execStateID, prevHints, trace );
	}
	
	
	/**
	 * Sends the responder-side acknowledgement and writes its audit entry. It returns at once for
	 * one-way operations and acts only when the transaction is not host initiated and is no longer
	 * processing the request. Ping and status requests still get the audit entry under "COMPLETED"
	 * or "ERROR" but no ack. Hints become 64 only when an ack was built.
	 */
	protected void toDoResponseAck(String execStateID, int prevHints,BCTrace trace){
		RequestMsgData requestData = null;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		boolean needAck = true;
		
		if (trContext.getOperationInfo().isOneWayTransaction())
			return;
	
		if( trContext.isPing() ||  trContext.isStatusRequest()) {
			needAck = false;
		}
		
		String state = "ACK_TO_PP";
		// For ping and status requests the audit state reflects the outcome instead of
		// "ACK_TO_PP".
		if( trContext.isPing() ||  trContext.isStatusRequest()) {
			if (trContext.isErrorOccur() )
				 state = "ERROR";
			else
				 state = "COMPLETED";
		}
		if ( !trContext.isHostInitiated() && !trContext.isProcessRequest() ){
			String statusMsg = "";
			switch (messageContext.getMessageType()){
			case 1:
				// A type 1 MSH ack is ignored entirely, with no ack and no audit, when the
				// response action requests a business receipt and no error occurred.
				if( trContext.getOperationInfo().getResponseAction().isBizReceiptRequested()  && !trContext.isErrorOccur() )
					break;
				 statusMsg = "Received Asynchronous MSH Acknowledgement from TP";
				 if( needAck ) {
					 requestData = EBMS3Util.createResponderAck("200", statusMsg, mMessageContext, trContext,this, trace);	 
				 }
				 String description = EBMS3Util.getLogDescription("EBMS3-170204", null);
				 if (trContext.isErrorOccur()){
					 description = EBMS3Util.getLogDescription("EBMS3-170212", null);
					 auditLog( state, "ERROR",
								description, false, trace );
					 // On error, hibernation is removed for type 1 and type 6 but not for type 2.
					 trContext.removeHibernation(trace);
				 }else
					auditLog( state, "COMPLETED",
							description, false, trace );
				break;
			case 2:
				statusMsg = "Received Asynchronous Receipt Acknowledgement from TP";
				if( needAck ) {
					requestData = EBMS3Util.createResponderAck("200", statusMsg, mMessageContext, trContext,this, trace);
				}
				description = EBMS3Util.getLogDescription("EBMS3-170204", null);
				if (trContext.isErrorOccur()){
					 description = EBMS3Util.getLogDescription("EBMS3-170212", null);
					 auditLog( state, "ERROR",
								description, false, trace );
				}else{
					 auditLog( state, "COMPLETED",
								description, false, trace );
				}
				break;
			case 6:
				String[] params = new String[]{ messageContext.getRefToMessageID(),""  };
				if (messageContext.getBusinessException() != null){
					params[1] = messageContext.getBusinessException().getReason();
				}
				statusMsg = "Received Asynchronous ErrorList from TP";
				String statusCode;
				// Unlike the initiator path, a null exception type maps to EBMS3-173650 here, as
				// does "generalException". "receiptExcepiton" gives EBMS3-173651 and
				// "acceptanceException" gives EBMS3-173652.
				if (messageContext.getExceptionType() == null){
					statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
					statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);
				}else if( messageContext.getExceptionType().equals( "generalException" )){
					statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
					statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);
				}else if( messageContext.getExceptionType().equals( "receiptExcepiton" )){
					statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
					statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params);
				}else if( messageContext.getExceptionType().equals( "acceptanceException" )){
					statusCode = EBMS3Util.getErrorCode( "EBMS3-173652" );
					statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652", params);
				}else{
					statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
					statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params);
				}						
				if( needAck ) {
					 requestData = EBMS3Util.createResponderAck(statusCode, statusMsg, mMessageContext, trContext,this, trace);	 
				 }
				 String description1 = EBMS3Util.getLogDescription("EBMS3-170212", null);
				auditLog( state, "ERROR",
							description1, false, trace );				
				// A type 6 message is always audited as ERROR, and its hibernation is removed
				// whether or not an ack was built.
				trContext.removeHibernation(trace);
				break;
			default:
				break;	
			}//switch
			
		}
		// requestData is only built when needAck is true, that is, for neither ping nor status
		// requests.
		if( requestData != null ){
		   if( !trContext.isPing() &&  !trContext.isStatusRequest()) 
				sendRVtoPP( requestData, execStateID, prevHints, trace );
		 
		   setCurrentHints( execStateID, 64 );
	   }
	}

	
	protected BoInterceptor getBoInterceptor() {
		// Returning null means BoCommunicator.sSendMsg is given no interceptor.
		return null;
	}  
		
	/**
	 * Builds the business receipt reply. Status 64 or 1024 is chosen by host initiation, and these
	 * are the two values formatBoMsgData's type 1 branch distinguishes. A new hibernation ID is
	 * assigned. A build failure is traced and rethrown as RuntimeException. The receipt is written
	 * into the inbound business message's MessageData, which is returned.
	 */
	public MessageData createReceiptAck(int type, String execStateID, int prevHints, BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)messageContext
				.getCurrentTransactionContext();
		
		if(trContext.isHostInitiated())
			trContext.setCurrentStatus(64);
		else
			trContext.setCurrentStatus(1024);
		 
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		AbstractMessage message = null;
		try {
			message = EBMS3MessageFactory.createBizReceipt(messageContext,2);
		} catch (Exception e) {
			trace.error(e);
			throw new RuntimeException(e.getMessage(),e);
		}
		MessageData md = messageContext.getBusinessMsg().getMessage() ;
		md.setMessage( message);
		md.setContentType("application/soap+xml");
		return md;
	}
	
	/**
	 * Builds the private-process message by message type, hibernating first so the message is
	 * saved before it is formatted. Type 0 gives a request; type 3 gives a 200 "OK" response. Type
	 * 1 gives a response when status is 64, or a request with status hint 4096 when status is
	 * 1024. Type 2 only hibernates, and other types do nothing; both return null.
	 */
	protected RequestMsgData formatBoMsgData(String execStateID,int prevHints, BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)messageContext
				.getCurrentTransactionContext();
		RequestMsgData msgData = null;
		switch (messageContext.getMessageType()){
			case 0:
				/** must sync save the big data first **/// Hibernate the message
				setCurrentHints(execStateID, hybernateTransaction(execStateID, trace) );
				msgData = EBMS3Util.formatRequestBoMsgData(messageContext,
						messageContext, this, execStateID, prevHints, trace);
				
				break;
			case 1:
				// With a type 1 message in any status other than 64 or 1024, nothing is hibernated
				// and null is returned.
				if (trContext.getCurrentStatus() == 64){
					mCurrentAuditState = "RESPONSE_SENT_TO_PP";
					setCurrentHints(execStateID, hybernateTransaction(execStateID, trace) );
					String msg = "Received Business Receipt from TP";
					msgData = EBMS3Util.formatResponseBoMsgData(messageContext, trContext,
							messageContext, this, "200", msg, trace);
					
				} else if (trContext.getCurrentStatus() == 1024){
					trContext.setStatusHint(4096);
					setCurrentHints(execStateID, hybernateTransaction(execStateID, trace) );
					msgData = EBMS3Util.formatRequestBoMsgData(messageContext,
							messageContext, this, execStateID, prevHints, trace);
					
				}
				break;
			case 2:
				setCurrentHints(execStateID, hybernateTransaction(execStateID, trace) );
				break;
			case 3:
				setCurrentHints(execStateID, hybernateTransaction(execStateID, trace) );
				// The audit state is set after hibernation here but before it in the type 1
				// response branch. Either way it is set before the response data is formatted.
				mCurrentAuditState = "RESPONSE_SENT_TO_PP";
				msgData = EBMS3Util.formatResponseBoMsgData(messageContext, trContext,
						messageContext, this, "200", "OK", trace);
				break;
			default:
				break;
		}
		return msgData;
		
	}
	/**
	 * Switches the transaction to response processing. A response action of "always" forces an
	 * ack; otherwise a request action of "perMessage" copies the per-message ack flag; otherwise
	 * no ack. The ack is signed exactly when the response action requires an NR MSH receipt.
	 */
	private void prepareResponseInService(){
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		trContext.setProcessRequest(false);
		EBMS3OperationInfo opInfo =  trContext.getOperationInfo();
		if( opInfo.getResponseAction().getAckRequested().equals("always") ){
			trContext.setResponseAckRequested(true);
		}else if( opInfo.getRequestAction().getAckRequested().equals("perMessage")  ){
			trContext.setResponseAckRequested(trContext.isAckRequested());
		}else{
			trContext.setResponseAckRequested(false);
		}
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		if( opInfo.getResponseAction().getRequireNrMshReceipt() )
			trContext.setAckSigned(true);
		 else
			trContext.setAckSigned(false);

	}
	
	protected void handleAsyncMessage( String execStateID, int prevHints, BCTrace trace ) 
	{
		// Transport-level acks stop here; messages flagged as errors are also skipped below.
		if ( mMessageContext.getBusinessMsg().isTransportAck() )
		{
			return;
		}
		
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo =  trContext.getOperationInfo();
		EBMS3IBMsgContext  messageContext = null;
			messageContext = (EBMS3IBMsgContext) mMessageContext;

		if (!messageContext.isError()) {
			// A ping from the partner is not formatted for sending unless the conversation is
			// sequenced. Even then, sSendOrderMsg does not send ping or status messages; it only
			// advances the sequence and drains queued followers. A ping then sets hints to 64,
			// while a status request does not.
			if((trContext.isPing() && !trContext.isHostInitiated())){
				if (trContext.isSequenced()){
					// sync format the message data
					RequestMsgData idleRequestMsg = formatBoMsgData( execStateID, prevHints, trace );
					sSendOrderMsg(messageContext, idleRequestMsg, opInfo, prevHints, execStateID, trace);
				}
				MessageData responseMsg = null;
				trContext.setProcessRequest(false);
				setCurrentHints( execStateID, 64 );
				
			}else if(trContext.isStatusRequest() && !trContext.isHostInitiated()){
				
				if (trContext.isSequenced()){
					// sync format the message data
					RequestMsgData idleRequestMsg = formatBoMsgData( execStateID, prevHints, trace );
					sSendOrderMsg(messageContext, idleRequestMsg, opInfo, prevHints, execStateID, trace);
				}
				MessageData responseMsg = null;
				trContext.setProcessRequest(false);
							
			}else {
				// All other messages are formatted, which also hibernates them. A null result
				// (type 2, or type 1 in another status) sends nothing. Sequenced transactions go
				// through the ordering queue; the rest are sent directly.
				RequestMsgData formattedBoMsg = formatBoMsgData( execStateID, prevHints, trace );
				if (formattedBoMsg != null){
					if ( trContext.isSequenced() )
					{
						sSendOrderMsg(messageContext, formattedBoMsg, opInfo, prevHints, execStateID, trace);
					}
					else
					{
						
						sendRVtoPP( formattedBoMsg, execStateID, prevHints, trace );	
					}
				}
			}
		}

	}
	/**
	 * Delivers a formatted message to the private process and audits it. One-way host-initiated
	 * operations are audited as COMPLETED and never sent. Pulling transactions are not sent here
	 * either; they are only audited, with no sent message. A duplicate under elimination gets an
	 * advisory and an error audit instead of delivery.
	 */
	private void sendRVtoPP( RequestMsgData formattedBoMsg, String execStateID, int prevHints, BCTrace trace )
	{
		// Read before the try so the catch block can choose its audit path by the same request
		// type.
		String reqIType = formattedBoMsg.getReqIType();
		try
		{
			EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
			EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext.getCurrentTransactionContext();
			EBMS3OperationInfo opInfo =  txContext.getOperationInfo();
            if(opInfo.isOneWayTransaction() && getHostInitiates()){
            	String description = EBMS3Util.getLogDescription("EBMS3-170193", null);
            	EBMS3Util.auditLog(mMessageContext,"ACK_TO_PP","COMPLETED", description, null,null,null,((EBMS3IBMsgContext) mMessageContext).getSequenceNo()+"", getHostInitiates(),trace);
            	return;
            }
			Object actualMsgSent = null;
			
			boolean isPulling = ((opInfo.getOperationType().equals("pullTransaction")) || (opInfo.isTwoWayPushAndPull()&& txContext.getPushPullState()==4));
			
			if (!isPulling){
				// This uses the transaction context's duplicate-elimination flag, whereas
				// validateDocument reads the one on the message context.
				if( messageContext.isDuplicated() && txContext.isDupElimination() ){
					String[] params = new String[]{"duplicate request"};
					String errorCode = EBMS3Util.getErrorCode("EBMS3-173610");
					String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173610", params);
					sendAdvisory( errorCode,errorMsg,null, trace);
					String description = EBMS3Util.getLogDescription("EBMS3-170229", null);
					EBMS3Util.auditLog(mMessageContext,"ERROR_SENT_TO_PP","ERROR", description, null,null,null,((EBMS3IBMsgContext) mMessageContext).getSequenceNo()+"", getHostInitiates(),trace);				
				}else{
			
					actualMsgSent = BoCommunicator.sSendMsg(formattedBoMsg,
							mMessageContext, getBoInterceptor(), trace);
					// Advisories are sent but not audited here. "ResponderRequest" and
					// "InitiatorResponse" each have their own log helper, and any other type is
					// sent without an audit entry.
					if (!reqIType.equalsIgnoreCase("Advisory"))
					{
						if (reqIType.equalsIgnoreCase("ResponderRequest"))
						{
							// Audit log request sent to private process
							logRequestMsgSentToBo( actualMsgSent, trace );
						}else if (reqIType.equalsIgnoreCase("InitiatorResponse")){
							// Audit log response sent to private process
							logReponseMsgSentToBo( actualMsgSent, trace );
						}
					}
				}
			}else {
					if (!reqIType.equalsIgnoreCase("Advisory"))
					{
						if (reqIType.equalsIgnoreCase("ResponderRequest"))
						{
							// Audit log request sent to private process
							logRequestMsgSentToBo( actualMsgSent, trace );
						}else if (reqIType.equalsIgnoreCase("InitiatorResponse")) {
							// Audit log response sent to private process
						   boolean hostInitiates = getHostInitiates();
						   setAuditAuxFields();
						   String description = EBMS3Util.getLogDescription("EBMS3-170193", null);
						   // For a pulled initiator response, the COMPLETED audit is written only
						   // when the transaction is not host initiated.
						   if (!hostInitiates)
							    EBMS3Util.auditLog(mMessageContext,"ACK_TO_PP","COMPLETED", description,
								actualMsgSent, 
								"InitiatorResponse",
								null, 
								"", 
								hostInitiates, 
								trace);
						}
							
					}
			 }
		}
		catch (RuntimeTransportException ex)
		{
			// Any transport failure is traced and audited according to the request type. Hints are
			// then set to 64 whatever the type.
			String errorMsg = "Error sending inbound message to private process, details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
			if (!reqIType.equalsIgnoreCase("Advisory")){
				if (reqIType.equalsIgnoreCase("ResponderRequest")){
					String[] params = new String[]{ex.getMessage()};
					String errorCode = EBMS3Util.getErrorCode("EBMS3-173610");
					errorMsg = EBMS3Util.getErrorDescription("EBMS3-173610", params);
					ebXMLAuditLogForError("REQUEST_SENT_TO_PP",errorCode,errorMsg,trace);
				}else if (reqIType.equalsIgnoreCase("InitiatorResponse")){
					auditLogForError("RESPONSE_SENT_TO_PP", errorMsg, trace);
				}
			} 
				setCurrentHints( execStateID, 64 );
		}
	
	}
	/**
	 * Writes one audit entry unless the inbound state was already reached. With includeData, the
	 * business message is attached: a referenced file is opened as a stream, falling back to the
	 * file name if opening fails, and other messages attach their content. Failures closing the
	 * stream or setting up non-repudiation are only traced.
	 */
	protected void auditLog( String state, String status,
			String description, boolean includeData, BCTrace trace )
	{
		// Get the message data from the right place
		Object data = null;
		
		// Update audit state
		if (inboundStateReached(state)) {
			return;
		}
		
		setCurrentAuditState(state);
				
		if (includeData) {
			MessageData msgData = mMessageContext.getBusinessMsg().getMessage();
			if(msgData !=null){
				if (msgData.isMsgAReference()) {
					String fileName = msgData.getMsgReference();
					try {
						data = new BufferedFileInputStream(fileName, false);
					} catch (Exception ex) {
						data = fileName;
						String errorMsg = "Error Audit Log in get Message Reference , details: " + ex.getMessage();
						trace.error(errorMsg);
						trace.error(ex);
					}
				} else {
					data = msgData.getMessage();
				}
			}
		}
		
		boolean hostInitiates = getHostInitiates();
		setAuditAuxFields();
		EBMS3Util.auditLog(mMessageContext,state,status, description, data, null, null, ((EBMS3IBMsgContext) mMessageContext).getSequenceNo()+"", hostInitiates, trace);
		// The stream is closed right after the audit call so that later removal of the referenced
		// file is not blocked.
		if(data!=null &&data instanceof BufferedFileInputStream){
			//close the file, otherwise removing the file fails because
			//it is still in use.
			try {
				((BufferedFileInputStream)data).close();
			} catch (Exception e) {
				String errorMsg = "Error close BufferedFileInputStream in AuditLog, details: " + e.getMessage();
				trace.error(errorMsg);
				trace.error(e);
			}
		}
		try {
			// Non-repudiation setup runs for every audit entry that gets past the state check,
			// with the same state, status and description.
			EBMS3Util.setupNR(state, status, description, mMessageContext, trace, hostInitiates, null);
		} catch (Exception ex) {
			String errorMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}
	}
	
	/**
	 * Runs only when the transaction context, audit context and audit entry all exist. It fills
	 * AUX2 with the tracking ID, aux3 and aux4 with the message's action and service, and AUX5
	 * with the agreement reference.
	 */
	private void setAuditAuxFields(){
		if(mMessageContext.getCurrentTransactionContext() !=null &&
			mMessageContext.getAuditContext() !=null && 
			mMessageContext.getAuditEntry() !=null ){
			mMessageContext.getAuditContext().setAUX2(((EBMS3TransactionContext) mMessageContext.getCurrentTransactionContext()).getTrackingID());
			mMessageContext.getAuditEntry().setAux3(((EBMS3IBMsgContext) mMessageContext).getAction());
			mMessageContext.getAuditEntry().setAux4(((EBMS3IBMsgContext) mMessageContext).getService());			
			String cAPId = ((EBMS3IBMsgContext) mMessageContext).getAgreementRefValue();
			mMessageContext.getAuditContext().setAUX5(cAPId);

		}
	}
	
/**
 * Called after setAuditAuxFields, so its values replace aux3 and aux4. "Request" uses the request
 * action's configured name and "Response" the response action's. Aux4 becomes the operation's
 * service.
 */
private void setAuditAuxFields_ex( String msgType ){
		
		if( mMessageContext.getCurrentTransactionContext() != null &&
			mMessageContext.getAuditContext() != null && 
			mMessageContext.getAuditEntry() != null )
		{
			EBMS3OperationInfo opInfo =  ((EBMS3TransactionContext) mMessageContext.getCurrentTransactionContext()).getOperationInfo();
			
			if( opInfo != null )
			{
				if( msgType.equals( "Request" ) &&
					opInfo.getRequestAction() != null )
				{
					mMessageContext.getAuditEntry().setAux3(opInfo.getRequestAction().getActionName());
				}
				
				if( msgType.equals( "Response" ) )
				{
					// A one-way operation returns before aux4 is set, so both aux fields keep the
					// values set from the message.
					if( opInfo.getOperationType().equals( "oneWayTransaction" ) )
						return;
					
					if( opInfo.getResponseAction() != null )
					{
						mMessageContext.getAuditEntry().setAux3(opInfo.getResponseAction().getActionName());
					}
				}
				
				mMessageContext.getAuditEntry().setAux4(opInfo.getService());
			}
		}
	}
	

	protected void sendAdvisory( String statusCode, String statusMsg,
			String details, BCTrace trace )
	{
		// Sends an error advisory to the private process using the smart route information
		// obtained for a null argument.
		EBMS3Util.sIBSendErrorAdvisory((IBMessageContext)mMessageContext, statusCode, 
				statusMsg, details, getSmartRouteInformation( null, trace ), trace);
	}
	
	/**
	 * Clears the pending duplicate-transaction entry and marks the error, then sends an advisory
	 * with the fixed code "500". The advisory goes out even when the audit state was already
	 * reached and the audit below is skipped.
	 */
	protected void auditLogForError( String state, String errorMsg, BCTrace trace )
	{
		//Stop any pending transaction for the same doc
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		if (trContext!= null){
			trContext.removeDuptransactionEntry(trace );
			trContext.setErrorOccur(true);
		}
		sendAdvisory( "500", errorMsg, null, trace );
		
		// Update audit state
		if ( inboundStateReached(state) )
		{
			return;
		}
		
		setCurrentAuditState( state );
		auditLog( state, "ERROR", errorMsg, true, trace );
	}
	
	/**
	 * Like auditLogForError, but it uses the caller's error code, adds the context details to the
	 * advisory, and also has EBMS3Util send a responder message or ack for the error.
	 */
	public void ebXMLAuditLogForError( String state, String errorCode,String errorMsg, BCTrace trace )
	{
		//Stop any pending transaction for the same doc
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		if (trContext!= null){
			trContext.removeDuptransactionEntry(trace );
			trContext.setErrorOccur(true);
		}
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;
		
		sendAdvisory( errorCode,errorMsg,ibMsgContext.getDetails(), trace);
		EBMS3Util.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext, trContext, this, trace);
		// Update audit state
		if ( inboundStateReached(state) )
			return;
		
		setCurrentAuditState( state );
		auditLog( state, "ERROR", errorMsg, true, trace );
	}

	/**
	 * Delivers sequenced messages in order, keyed by conversation ID. The conversation entry holds
	 * the last sequence number delivered to the private process. A negative sequence number is
	 * audited as error EBMS3-173617 and stops here. A B2BException from queue access is audited as
	 * error EBMS3-173616.
	 */
	private void sSendOrderMsg(EBMS3IBMsgContext messageContext,RequestMsgData formattedBoMsg,
			EBMS3OperationInfo opInfo,int prevHints, String execStateID,
			BCTrace trace) {
		
		IConverQueAccess converQueAccess = ConverQueDBAccess.getInstance();
		ConverQueTransEntry converEntry = null;
		IMsgQueAccess msgQueAccess = MsgQueDBAccess.getInstance();
		MsgQueTransEntry msgEntry = null;
		int msgSeqNo = messageContext.getSequenceNo();
		String msgType = null;
		EBMS3TransactionContext transContext = (EBMS3TransactionContext)messageContext.getCurrentTransactionContext();
		
		// The queue key and the audit state on error depend on host initiation: responder requests
		// versus initiator responses.
		if(!transContext.isHostInitiated())
			msgType = "RESPONDER.REQUEST";
		if(transContext.isHostInitiated())
			msgType = "INITIATOR.RESPONSE";
		
		
		boolean needSendRVtoPP = true;
		
		if( transContext.isPing() ||  transContext.isStatusRequest()) {
			needSendRVtoPP = false;
		}

		if (msgSeqNo < 0)
		{
			String errorCode  = EBMS3Util.getErrorCode( "EBMS3-173617" );
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173617", null);
			if(msgType.equalsIgnoreCase("RESPONDER.REQUEST"))
				ebXMLAuditLogForError("REQUEST_SENT_TO_PP",errorCode, errorMsg, trace);
			else
				ebXMLAuditLogForError("RESPONSE_SENT_TO_PP",errorCode, errorMsg, trace);
			
			return;
		}

		
		// Computed once per call: an absolute expiry in milliseconds, or null, and the pause used
		// between drained followers.
		Long converExpiration = getConverQueExpiration(messageContext);
		long dispatchWaitTime = getSequenceMsgDispatchWaitTime(messageContext);

//ConversationQ transaction management is here
		try {
			trace.info("Retrieve Conversation Info from Conversation Queue: ConversationId is (" + messageContext.getConversationID()+ ") sequenceNo is " + msgSeqNo);
			converEntry = converQueAccess.retrieveConverQueInfo(messageContext.getConversationID());

			if (converEntry == null) {
				// With no conversation entry yet, sequence 0 creates the entry with last-delivered
				// 0 and is sent at once. A higher first sequence number creates it with
				// last-delivered -1 and goes to handleTimeOutMsg. In both cases converEntry stays
				// null, so the block below is skipped.
				if (msgSeqNo == 0) {
					//Order Request
					trace.info("Store Conversation Info to Conversation Queue:" + messageContext.getConversationID());
					converQueAccess.storeConverQueInfo(messageContext.getConversationID(), 0, 0, "Waiting", converExpiration); // Store last SeqNo. = 0
					if(needSendRVtoPP){
					  sendRVtoPP( formattedBoMsg, execStateID, prevHints, trace );
    				}
				} else if (msgSeqNo > 0) {
					//Order RequestFault or Followers Request
					trace.info("Store Conversation Info to Conversation Queue:" + messageContext.getConversationID());
					converQueAccess.storeConverQueInfo(messageContext.getConversationID(), 0, -1, "Waiting", converExpiration); // Store the last SeqNo. = -1
			    	
					//May just be a timeout
					handleTimeOutMsg(messageContext, formattedBoMsg, opInfo,  msgQueAccess, msgSeqNo, msgType, trace);
				}
			}

			if (converEntry != null) {
				int lastToPPSeqNo = converEntry.getLastToPPSeqNO();

				// Example: last delivered is 3 and message 4 arrives. It is sent and recorded,
				// then sequence numbers 5, 6 and so on are probed. Each queued one is sent,
				// recorded and removed, and the loop stops at the first number not found.
				if (msgSeqNo == lastToPPSeqNo + 1) {
					//Order Fault or Followers
					if(needSendRVtoPP){
					  sendRVtoPP( formattedBoMsg, execStateID, prevHints, trace );
    				}
					
					//Update LastToPPSeqNo and Status
					trace.info("Update Conversation Queue:" + messageContext.getConversationID() + ":" + msgSeqNo);
					converQueAccess.updateConverQue(messageContext.getConversationID(), -1, msgSeqNo, null, converExpiration);
					// temp walks consecutive sequence numbers after msgSeqNo, so a gap ends the
					// drain even when later messages are queued.
					int temp = msgSeqNo;
					do {
						temp++;
						msgEntry = msgQueAccess.retrieveMsgQueInfo(messageContext.getConversationID(), temp, msgType);
						
						if (msgEntry != null)
						{
							String msgStatus = msgEntry.getStatus();
							//Followers in Queue
							trace.info("Retrieve Next MessageContext, ConversationID:"
									+ messageContext.getConversationID()
									+ " seqNo:" + temp);
							QueueMsgContext queueMsgContext = msgQueAccess.retrieveQueueMsgContext(msgEntry);
							RequestMsgData tempFormattedBoMsg = queueMsgContext.getRequestMsgData();
							// Each drained entry replaces mMessageContext with its own stored
							// context, so sendRVtoPP and its audit calls run against that queued
							// message. The field is set back to this call's context after the send.
							mMessageContext = queueMsgContext.getMsgContext();

							boolean tempNeedSendRVtoPP = true;
							if (mMessageContext instanceof EBMS3IBMsgContext)
							{
								EBMS3TransactionContext tempTransCtx = (EBMS3TransactionContext)
								   ((EBMS3IBMsgContext)mMessageContext).getCurrentTransactionContext();
								if( tempTransCtx.isPing() ||  tempTransCtx.isStatusRequest() ) {
									tempNeedSendRVtoPP = false;
								}
							}
							
							// Queued entries with status "Timeout" are sent only when the type is
							// INITIATOR.RESPONSE. For RESPONDER.REQUEST they are not sent, yet
							// they are still recorded as delivered and removed below.
							if (msgStatus.equalsIgnoreCase("Timeout"))
							{
								if( msgType.equalsIgnoreCase("INITIATOR.RESPONSE") )
								{
									try {
										// Each dispatched follower waits first, so three queued
										// followers at the default 5000 ms take at least 15
										// seconds. An interruption is only traced, and sending
										// continues.
										Thread.sleep(dispatchWaitTime);
									} catch (Exception e) {
										trace.error(e.toString());
										trace.trace(e);
									}
									if(tempNeedSendRVtoPP){
									   sendRVtoPP( tempFormattedBoMsg, execStateID, prevHints, trace );
									}
								}
							} else {
								try {
									Thread.sleep(dispatchWaitTime);
								} catch (Exception e) {
									trace.error(e.toString());
									trace.trace(e);
								}
								if(tempNeedSendRVtoPP){
								   sendRVtoPP(tempFormattedBoMsg, execStateID, prevHints, trace );
								}
							}
							mMessageContext = messageContext;
							trace.info("Update Conversation Queue:"
									+ messageContext.getConversationID() + ":"
									+ temp);
							// This update passes null for the expiry, unlike the update for the
							// arriving message, which passes converExpiration.
							converQueAccess.updateConverQue(messageContext.getConversationID(), -1, temp, null, null);
							trace.info("Remove MessageContext, ConversationID:" + messageContext.getConversationID() + " seqNo:" + temp);
							msgQueAccess.removeMsgQueInfo(messageContext.getConversationID(), temp, msgType);
						}
					} while (msgEntry != null);
				} else if (msgSeqNo > lastToPPSeqNo + 1) {
					//Store Out-of-Order Followers into Order MessageContext Queue
					converQueAccess.updateConverQue(messageContext.getConversationID(), -1, -1, null, converExpiration);

						handleTimeOutMsg(
								messageContext, 
								formattedBoMsg, 
								opInfo, 
								msgQueAccess, 
								msgSeqNo, 
								msgType, 
								trace);
				} else if (msgSeqNo < lastToPPSeqNo + 1) {
					// A sequence number at or below the last delivered one is only traced: nothing
					// is sent, stored or audited.
					String errorMsg = " received a message with a sequenceNo ( "+msgSeqNo+" ) not larger than lastToPPSeqNo ( "+lastToPPSeqNo+" ). The messageid is " + messageContext.getMessageId();
					trace.error(errorMsg);

				}
			}
		} catch (B2BException e) {
			
			String errorCode  = EBMS3Util.getErrorCode( "EBMS3-173616" );
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173616", null) + 
			                               " details: " + e.toString();
			if(msgType.equalsIgnoreCase("RESPONDER.REQUEST"))
				ebXMLAuditLogForError("REQUEST_SENT_TO_PP",errorCode, errorMsg, trace);
			else
				ebXMLAuditLogForError("RESPONSE_SENT_TO_PP",errorCode, errorMsg, trace);
			
			return;
		}

	}
	
	private void handleTimeOutMsg(EBMS3IBMsgContext messageContext,
			RequestMsgData formattedBoMsg, EBMS3OperationInfo opInfo,
			IMsgQueAccess msgQueAccess, int msgSeqNo, String msgType,
			BCTrace trace) {
	}
	
	/**
	 * Reads "expireQueue" from the ebMS3 protocol properties of the receiving participant, or of
	 * the default host when there is none. getConverQueExpiration treats the value as days. Any
	 * exception, such as a missing protocol or property, keeps the default of 1000.
	 */
	private int getHostQueuedConverExpiration(EBMS3IBMsgContext messageContext) {
		int expiration = 1000;
		try {
			IParticipant p = messageContext.getToParticipant();
			if( p == null ){
			  p = RuntimeBootstrap.sGetInstance().getConfigHandle().getPProfileStore().getDefaultHost();	
			}
			Map values =  p.getEnabledProtocolByName("ebMS3").getProperties();
			IPropertyValue expirationI = (IPropertyValue) values.get("expireQueue");
			expiration = (Integer)expirationI.getValue();
		} catch (Exception e) {
			// keep the default expiration
		}
		return expiration;
	}
	
	
	/**
	 * The audit status is PENDING unless the operation is "oneWayTransaction", where it becomes
	 * ERROR or COMPLETED according to isErrorOccur. The entry carries resend type
	 * "ResponderRequest" and request-side aux fields.
	 */
	private void logRequestMsgSentToBo(Object rawSentMsg, BCTrace trace) {
		boolean  hostInitiates = getHostInitiates();
		setAuditAuxFields();
		setAuditAuxFields_ex("Request");
		String description = EBMS3Util.getLogDescription("EBMS3-170161", null);
		String status= "PENDING";
        EBMS3TransactionContext trans = (EBMS3TransactionContext) ((IBMessageContext)mMessageContext).getCurrentTransactionContext();
		String resendType = "ResponderRequest";
		if(trans !=null ){
		   EBMS3OperationInfo opinfo = trans.getOperationInfo();
		   if (opinfo !=null){
			   String type = opinfo.getOperationType();
			   if (type!=null && type.equals("oneWayTransaction") ){
				   if (trans.isErrorOccur())
					   status = "ERROR";
				   else
					   status = "COMPLETED";
			   }
		   }
		}
		EBMS3Util.auditLog(mMessageContext,"REQUEST_SENT_TO_PP",status,description, rawSentMsg, resendType, null, ((EBMS3IBMsgContext) mMessageContext).getSequenceNo()+"", hostInitiates, trace );			
	}

	/**
	 * On error the entry is logged as ERROR with no resend type and without the response-side aux
	 * override. Otherwise the response aux fields are set and the entry is COMPLETED with resend
	 * type "InitiatorResponse".
	 */
	private void logReponseMsgSentToBo(Object rawSentMsg, BCTrace trace) {
		boolean  hostInitiates = getHostInitiates();
		setAuditAuxFields();
		String description = EBMS3Util.getLogDescription("EBMS3-170163", null);
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)mMessageContext.getCurrentTransactionContext();
		if (trContext.isErrorOccur()){
			EBMS3Util.auditLog(mMessageContext,"RESPONSE_SENT_TO_PP","ERROR", description, rawSentMsg, null, null, ((EBMS3IBMsgContext) mMessageContext).getSequenceNo()+"", hostInitiates, trace );						
		}else{
			setAuditAuxFields_ex("Response");
			EBMS3Util.auditLog(mMessageContext,"RESPONSE_SENT_TO_PP","COMPLETED", description, rawSentMsg, "InitiatorResponse", null, ((EBMS3IBMsgContext) mMessageContext).getSequenceNo()+"", hostInitiates, trace );
		}
	}
	
	private boolean getHostInitiates() {
		// False when mMessageContext is null; otherwise the transaction context's host-initiated
		// flag.
		boolean  hostInitiates = false;
		if (mMessageContext != null &&
				((EBMS3TransactionContext)((IBMessageContext)mMessageContext).getCurrentTransactionContext()).isHostInitiated() )
			hostInitiates = true;
		return hostInitiates;
	}

	/**
	 * Maps the message type to an advisory code and text: type 1 gives info EBMS3-171653, type 2
	 * info EBMS3-171651, type 4 error EBMS3-173613 with severity and first error code, and type 5
	 * error EBMS3-173612. Type 6 uses the exception mapping keyed on this message's own ID. Other
	 * types send nothing.
	 */
	public void sendAdvisoryToPP( int type, String execStateID, int prevHints, BCTrace trace ) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		String statusCode = null;
		String statusMsg = null;
		
		
		switch( messageContext.getMessageType() ){
		case 1:
			statusCode = EBMS3Util.getErrorCode( "EBMS3-171653");
			statusMsg = EBMS3Util.getInfoDescription("EBMS3-171653" , null);
			break;
		case 2:
			statusCode = EBMS3Util.getErrorCode( "EBMS3-171651" );
			statusMsg = EBMS3Util.getInfoDescription("EBMS3-171651" , null);
			break;
		case 4:
			   // Severity and first error code are joined into a single parameter string for the
			   // description.
			   String[] params = new String[]{ messageContext.getErrorList().getSeverity() + ",First error Code=" + messageContext.getErrorList().getFirstErrorCode() };
			   statusCode = EBMS3Util.getErrorCode( "EBMS3-173613" );
			   statusMsg = EBMS3Util.getErrorDescription( "EBMS3-173613", params );			   
				break;
		case 5:
			statusCode = EBMS3Util.getErrorCode( "EBMS3-173612" );
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173612" , null);
			break;
		case 6:
			
			String[] params2 = new String[]{ messageContext.getMessageId(),""  };
			if (messageContext.getBusinessException() != null){
				params2[1] = messageContext.getBusinessException().getReason();
			}
			// In this mapping, a null type or "receiptExcepiton" gives EBMS3-173651,
			// "acceptanceException" gives EBMS3-173652, and everything else, including
			// "generalException", gives EBMS3-173650.
			if (messageContext.getExceptionType() == null){
				statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
				statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params2);

			}else if( messageContext.getExceptionType().equals( "receiptExcepiton" )){
				statusCode = EBMS3Util.getErrorCode( "EBMS3-173651" );
				statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651", params2);
			}else if( messageContext.getExceptionType().equals( "acceptanceException" )){
				statusCode = EBMS3Util.getErrorCode( "EBMS3-173652" );
				statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652", params2);
			}else{
				statusCode = EBMS3Util.getErrorCode( "EBMS3-173650" );
				statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650", params2);
			}					
			break;

		default:
			break;

		}
		
		if( statusCode != null ){
			// Formatted as "ADVISORY.SIGNALS". Because sendRVtoPP skips the audit for advisories,
			// only the send happens here.
			RequestMsgData advisoryBoMsg =  EBMS3Util.formatAdvisoryBoMsgData( messageContext, messageContext, this, 
							 statusCode,statusMsg, "ADVISORY.SIGNALS", 
							 execStateID, prevHints, trace); 
			sendRVtoPP(advisoryBoMsg, execStateID, prevHints, trace);
		}
		
	}
	public int sendBoMsgToPP(final String type, final String execStateID, final int prevHints, final BCTrace trace) {
		// Runs the async forwarding and returns the hints it left behind.
		handleAsyncMessage( execStateID, prevHints, trace );
		return getCurrentHints(execStateID);
	}
	
	private Long getConverQueExpiration( EBMS3IBMsgContext messageContext )
	{
		// Days of 0 or less mean no expiry (null). Otherwise the result is now plus days in
		// milliseconds. The 24L keeps the arithmetic in long: 1000 days add 86,400,000,000 ms,
		// beyond the int range.
		int expirationDays = getHostQueuedConverExpiration(messageContext);
		Long expiration;
		if (expirationDays <= 0) 
		{
			expiration = null;
		} 
		else 
		{
			Date date = new Date();
			expiration = date.getTime() + expirationDays * 24L * 60 * 60 * 1000;
		}
		
		return expiration;
	}
	
	private long getSequenceMsgDispatchWaitTime(EBMS3IBMsgContext messageContext)
	{
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops;
		// The "ebxml.sequence.iterateWait" property comes from the ebMS3 protocol properties, with
		// 5000 ms passed to sGetInt as the fallback. A value of 0 or less is replaced by 5000.
		pprops = configReader.getProtocolProperties("ebMS3");
		
		long intervalMillsSecond = EBMS3Util.sGetInt( pprops.get( "ebxml.sequence.iterateWait" ), 5000);
		
		if (intervalMillsSecond <= 0) {
			intervalMillsSecond = 5000;
		}
		return intervalMillsSecond;
	}
	/**
	 * Returns the smart route information for ebXML.
	 * 
	 * @return the smart route information
	 */
	protected PrivateRequestInfo getPrivateSmartRouteInfo()
	{
		// The partner names are ordered so that the host sits on the "from" side for
		// host-initiated transactions and on the "to" side otherwise. Example: initiated with
		// from=A, to=H and host H; from is not the host, so they swap to from=H, to=A. Direction
		// is "outbound" when host initiated.
		IBMessageContext mc = (IBMessageContext) getMessageContext();
		EBMS3TransactionContext tc = (EBMS3TransactionContext) mc.getCurrentTransactionContext();
		if (mc != null && tc != null && tc.getOperationInfo() != null){
			boolean inited = tc.isHostInitiated();
			"mshSignalsOnly".equals(tc.getSyncReplyMode());
			String protocol = tc.getProtocolName();
			String fromName = tc.getFromPartnerName();
			String toName = tc.getToPartnerName();
			String host = tc.getHostName();
			boolean flag = false;
			if(inited){
				if(!fromName.equals(host))
					flag = true;
			}else if(!toName.equals(host)){
				flag = true;
			}
			if(flag) {
				String s = null;
				s = fromName;
				fromName = toName;
				toName = s;
			}
			String opId = tc.getOperationInfo().getOpID();
			String direction = inited ? "outbound" : "inbound";
			PrivateRequestInfo pri = new PrivateRequestInfo(protocol, fromName, toName, direction, opId);
			return pri;
		}else{
			return null;
		}
	}

	public boolean raiseStoredException(){
		// Returns true unconditionally.
		return true;
	}
}
