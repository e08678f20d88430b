/*
 * Receives an inbound business message and takes it through staged hooks, passing an int of hint
 * flags per execStateID from stage to stage. preProcessMsg optionally validates the document
 * against an XSD set for the receiver's operation. processMsg forwards the message to the private
 * process through BoCommunicator and, for file transports, builds a protocol-independent sync
 * reply. postProcessMsg and processError then settle confirmations and error replies. Reply
 * contexts are built through the protocol's RuntimeExtension into mMsgReplyContext, and transient
 * confirmation and closure fields set through the public setters steer which reply is built.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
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
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.BoInterceptor;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.NanoTime;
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
import java.io.Serializable;
import java.util.HashMap;

public class IBBMHService extends AbstractService implements Serializable {
	static final long serialVersionUID = -3062833602940910103L;
	/**
	 * Returned by fetchSyncAckWaitTime for FILE transport; a positive value here gives the BMH
	 * confirmation a wait closure and lets handleError build an error reply.
	 */
	static final long DEFAULT_SYNC_ACK_WAIT_TIME = 30000L;

	/**
	 * Set through setDMZConfirmation and cleared in cleanupService; while it is null, processMsg
	 * may build the default 200 reply for FILE transport and handleError may return an error
	 * reply.
	 */
	protected transient Confirmation mDMZConfirmation;
	protected transient SyncReply mAsyncAckReply;
	protected transient Confirmation mBMHConfirmation;
	/**
	 * Must have length, together with FILE transport and no DMZ confirmation, for processMsg to
	 * take the default 200 reply path.
	 */
	protected transient String mMSHClosure;

	/**
	 * The confirmation is built once, from the transport type: FILE gets a 30000 wait time and a
	 * closure from the message ID, and any other type gets -1 and no closure.
	 */
	public IBBMHService(IBMessageContext context, BCTrace trace) {
		super(context, IBBMHService.class.getName());

		mBMHConfirmation = createMSHConfirmation(trace);
	}
	
	/**
	 * With no business message this returns hint 64 and skips validation; processMsg then sees
	 * that hint and forwards nothing.
	 */
	@Override
	protected int preProcessMsg(String execStateID, int prevHints) throws ServiceException {
		BCTrace trace = getTracer(execStateID);
		if(mMessageContext.getBusinessMsg()==null)
			return 64;
		
		return validateDocument(execStateID, prevHints, trace);
	}
	
	/**
	 * Any exception raised anywhere along the context, message and stream check makes this return
	 * false.
	 */
	@Override
	public boolean isStreamingContent(){
		try {
			return getMessageContext().getBusinessMsg().getMessage().isMsgAStream();
		} catch(Exception ex){
		}
		return false;
	}

	/**
	 * Runs the DMZ confirmation step first when needed, then forwards the message unless the
	 * transaction was cancelled or hint 64 is set, and finally picks a file-transport reply. It
	 * returns the stored hints, not the local variable.
	 */
	@Override
	protected int processMsg(String execStateID, int prevHints) throws ServiceException {
		BCTrace trace = getTracer(execStateID);
		int hints = getCurrentHints(execStateID);
		if (getCurrentLoopCount(execStateID)==0 && mMsgReplyContext != null) { // previous stage was DMZ confirmation
			setCurrentHints(execStateID, processDMZConfirmation(execStateID, prevHints, false, trace));
			hints = getCurrentHints(execStateID);
		}

		// Hint 64 can come from preProcessMsg (no message or cancelled) or from an earlier send
		// failure.
		if(!cancelTransaction(execStateID, prevHints, trace) && !isHintSet(execStateID, 64)) {
			MessageData asyncAckMsg = null;
			// An async ack takes priority over forwarding. getAsyncAck returns null in this class,
			// so here the forwarding branch always runs.
			if ((asyncAckMsg = getAsyncAck(execStateID, prevHints, trace)) != null) {
				createReplyContext(asyncAckMsg, trace);
			} else {
				handleAsyncMessage(execStateID, prevHints, trace);
				if (trace.isPerfTest()){
					trace.trace(BCTraceLevel.PERFTEST,
						"sent request to private process-end_time="+NanoTime.getNanoTime()+"nanoseconds");
				}
				// Re-read because handleAsyncMessage sets hint 64 when the send to the private
				// process fails.
				hints = getCurrentHints(execStateID);
				boolean filedaemon = ((IBMessageContext) mMessageContext).getTransport().isFileDaemon();


				// No async ack required, so for file daemons, create a
				// simple protocol independent reply
				if (mDMZConfirmation == null && "FILE".equals(((IBMessageContext) mMessageContext)
						.getTransport().getType()) && StringUtil.hasLength(mMSHClosure)) {
					// Example: FILE transport, no DMZ confirmation and closure "c1" give a 200/OK
					// reply, the file-deletion flag taken from the runtime, and hint 2 ORed into
					// the stored hints.
					SyncReply reply = createDefaultSyncReply("200", "OK");
					boolean needDel = RuntimeBootstrap.isDeleteDMZFileRef();
					reply.setDeleteFile(needDel); // the runtime decides whether the file ref gets deleted
					createReplyContext(reply, trace);
					hints |= 2;
					setCurrentHints(execStateID, hints);
				} else if (filedaemon) {
					// The cast assumes the original message object of a file-daemon transaction is
					// a BcEvent.
					BcEvent evt = (BcEvent) getMessageContext().getCurrentTransactionContext().getOrigMsgObject();
					// evt not null or we would not be here
					SyncReply reply;
					// Any file action other than a put marks the message failed and answers 401; a
					// put answers 200. Both still get hint 2.
					if (evt.getAction() != IConstants.OP_PUT_FILE) {
						getMessageContext().setMsgFailed(true);
						reply = createDefaultSyncReply("401", "Access violation");
					} else {
						reply = createDefaultSyncReply("200", "OK");
					}

					hints |=  2;
					createReplyContext(reply, trace);
					hints |= getCurrentHints(execStateID); // reply may be async

					setCurrentHints(execStateID, hints);
				} // else end program needs to send reply
			}
		} 
		
		return getCurrentHints(execStateID);
	}

	protected boolean isNotifyOperation() {
		return true;
	}

	/**
	 * FILE transport goes through processDMZConfirmation and every other transport through
	 * processAsyncAckReply. Both return 8 in this class, so the hints read first are overwritten.
	 */
	@Override
	protected int postProcessMsg(String execStateID, int prevHints) throws ServiceException {
		BCTrace trace = getTracer(execStateID);

		int hints = getCurrentHints(execStateID);
			  

		if (bmhSyncAckRequired(trace)) {
			hints = processDMZConfirmation(execStateID, prevHints, false, trace);
		} else {
			// Otherwise, process the reply for an async ack, if any
			hints = processAsyncAckReply(execStateID, prevHints, trace);
		}
		return hints;
	}
	
	/**
	 * hybernateTransaction returns the fixed hint 64 here.
	 */
	@Override
	protected int hybernate(String execStateID) {
		BCTrace trace = getTracer(execStateID);
		return hybernateTransaction(execStateID, trace);
	}
	
	/**
	 * When handleError produces a reply, it becomes the reply context, and that context is also
	 * marked failed on top of the failed flag handleError sets on the message context.
	 */
	@Override
	protected ErrorReply processError(String execStateID, ServiceException ex) {	
		BCTrace trace = getTracer(execStateID);
		ErrorReply reply = handleError(execStateID, ex, trace);
		if (reply != null){
			createReplyContext(reply, trace);
			mMsgReplyContext.setMsgFailed(true);
		}
		return reply;
	}
	
	/**
	 * The tracer is taken before the context reference is dropped and is then handed to the
	 * superclass cleanup.
	 */
	@Override
	protected void cleanupService(String execStateID) {
		BCTrace trace = getTracer(execStateID);
		mDMZConfirmation = null;
		mBMHConfirmation = null;

		// Make sure context and tracing related resources in here are cleaned
		// up
		if (mMessageContext != null) {
			IBMessageContext ibMsgContext = (IBMessageContext) mMessageContext;

			// Inbound context has its own cleanup method to take care
			// of those things that really need cleanup
			ibMsgContext.cleanup();

			// Drop the reference so the context is no longer usable from here
			mMessageContext = null;
		}

		// All the rest is cleaned up by the Base class
		super.cleanupService(trace);
	}

	/**
	 * Stores the closure on the inbound context, unlike setMSHClosure, which keeps it in a field
	 * of this service.
	 */
	public final void setDMZClosure(String closure) {
		((IBMessageContext) mMessageContext).setDmzClosure(closure);
	}
	
	@Override
	public boolean persistAtStart() {
		return false;
	}



	/**
	 * Every path returns null in this class, so validateDocument never builds a reply context from
	 * it here. Failures surface only as the thrown GtwyRuntimeException.
	 */
	protected SyncReply validateAndConvertDocument(String execStateID, int prevHints,
			BCTrace trace) {
		setCurrentAuditState("VALIDATE_MSG");

		// Transport acks carry no business document, so they are neither validated nor audited.
		if (mMessageContext.getBusinessMsg().isTransportAck()) {
			return null;
		}
		
		IConfigReader configReader = mMessageContext.getConfigReader();
		
		IParticipant sender = mMessageContext.getFromParticipant();
		IParticipant receiver = mMessageContext.getToParticipant();
		String opID = mMessageContext.getOperationID();
		
		// The property is resolved with the receiver first; when it is absent, a warning is traced
		// and validation stays off.
		IPropertyValue docValidationProp = configReader.resolveOperationPropertyAsReceiver(receiver, sender, opID, "XMLDocumentValidation");
		
		Boolean wantValidation = Boolean.FALSE;
		if(docValidationProp != null){
			wantValidation = (Boolean) docValidationProp.getValue();
		}else{
			trace.warn("Could not get value for default grammar property 'XMLDocumentValidation', no document validation performed");
		}

		// do the validation task, under conditions:
		// 1. doc validation: enabled
		if (wantValidation) {
			// 2. document type info: provided
			try {
				// 3. msg content: valid
				IUploadedFile sf = null;
				// The XSD is looked up on the operation's request action. With no operation or no
				// XSD property, the method returns without validating.
				IOperationInfo opInfo = configReader.getOperationById(opID);
				if(opInfo != null){
					IActionInfo actInfo = opInfo.getRequestAction();
					String action = actInfo.getName();
					IPropertyValue xsdProp = configReader.resolveActionPropertyAsReceiver(receiver, sender, opID, action, "XSD");
					sf = (xsdProp != null) ? (IUploadedFile) xsdProp.getValue() : null;
				}
				if (sf == null)
					return null;

				MessageData msgData = mMessageContext.getBusinessMsg()
						.getMessage();
				// Empty content skips both schema validation and the success audit record.
				if (msgData.hasLength(trace)) {
					doMsgDataSchemaValidation(sf, true, trace);
					auditLog("VALIDATE_MSG", "PENDING",
							"Message Validated successfully.", false, trace);
				}
			} catch (Exception ex) {
				String errorMsg = "Message validation failed, details: "
						+ ex.getMessage();
				trace.error(errorMsg);
				trace.trace(ex);

				auditLogForError("VALIDATE_MSG", errorMsg, trace);

				throw new GtwyRuntimeException("500",
						errorMsg);
			}
		}
		return null;
	}

	/**
	 * Hints default to 8 when nothing was set: with a valid document and no reply, hints 0 become
	 * 8. A cancelled transaction gives 64 without validating.
	 */
	protected int validateDocument(String execStateID, int prevHints,
			BCTrace trace) {
		int hints = 0;
		if (!cancelTransaction(execStateID, prevHints, trace)) {
			SyncReply syncReply = validateAndConvertDocument(execStateID,
					prevHints, trace);
			if (syncReply != null){
				createReplyContext(syncReply, trace);
			}

			hints = getCurrentHints(execStateID);
			if (hints == 0) {
				hints = 8;
			}

		} else {
			hints = 64;
		}
		return hints;
	}

	/**
	 * Always 8 in this class, whatever the trigger flag or previous hints.
	 */
	protected int processDMZConfirmation(String execStateID, int prevHints,
			boolean isOpTrigger, BCTrace trace) {
		return 8;
	}

	protected MessageData getAsyncAck(String execStateID, int prevHints,
			BCTrace trace) {
		MessageData asyncAck = null;
		return asyncAck;
	}

	/**
	 * Nothing is sent for transport acks or when formatBoMsgData returns null; only a transport
	 * exception sets hint 64.
	 */
	protected void handleAsyncMessage(String execStateID, int prevHints,
			BCTrace trace) {
		if (mMessageContext.getBusinessMsg().isTransportAck()) {
			return;
		}

		RequestMsgData formattedBoMsg = formatBoMsgData(execStateID,
				prevHints, trace);
		if (formattedBoMsg != null) {
			try {
				Object actualMsgSent = BoCommunicator.sSendMsg(
						formattedBoMsg, mMessageContext, getBoInterceptor(), trace);

				logMsgSentToBo(actualMsgSent, trace);
			} catch (RuntimeTransportException ex) {
				String errorMsg = "Error sending inbound message to private process, details: "
						+ ex.getMessage();

				trace.error(errorMsg);
				trace.error(ex);

				auditLogForError("SEND_TO_PP", errorMsg, trace);

				setCurrentHints(execStateID, 64);
			}
		}
	}

	protected BoInterceptor getBoInterceptor() {
		return null;
	}

	/**
	 * Builds the map sent to the private process with the protocol, the participants, the
	 * operation and the document ID, plus the content in one of three forms: file reference, plain
	 * string or binary bytes.
	 */
	protected RequestMsgData formatBoMsgData(String execStateID, int prevHints,
			BCTrace trace) {
		setCurrentAuditState("SEND_TO_PP");

		RequestMsgData requestData = null;
		HashMap dataSource = new HashMap();
		dataSource.put("standardID", mMessageContext.getProtocolName());
		dataSource.put("fromTp", mMessageContext.getFromParticipantName());
		dataSource.put("toTp", mMessageContext.getToParticipantName());
		dataSource.put("operationID", mMessageContext.getOperationID());
		dataSource.put("transactionID", mMessageContext.getDocumentID());

		BusinessMessage bizMsg = mMessageContext.getBusinessMsg();
		MessageData msgData = bizMsg.getMessage();

		// Create the request msg, either with the message content as
		// string or bytes,
		// or as a file reference, whichever is appropriate ...
		// ... if the content is binary, do not stringify the message
		// If I/B content type was not set, see if one can be
		// inferred from the
		// file extension and/or content

		if (msgData.isMsgAReference()) {
			// For a file reference the content type comes from the message or is inferred from the
			// file; if neither works it becomes octet-stream. isBinaryFile is true only for that
			// type.
			String msg = msgData.getMsgReference();
			dataSource.put("inputFile", msg);
			String contentType = null;
			try {
				if ((contentType = msgData.getContentType()) == null)
					contentType = RuntimeUtils.sInferContentType(new File(msg));
			} catch (IOException e) {
				trace.error("Internal error while trying to infer content type of inbound file reference");
				trace.error(e);
			}
			if (contentType == null)
				contentType = "application/octet-stream";

			dataSource.put("isBinaryFile", new Boolean(
					"application/octet-stream".equals(contentType)));
		} else {
			// Non-string content is turned into a string unless its type resolves to octet-stream.
			// The type comes from the inbound type first, then the message type, then inference
			// from the bytes, then text/xml. Example: bytes with no known type and failed
			// inference become text/xml and are sent as plainRequest.
			Object msg = msgData.getMessage();
			if (!(msg instanceof String)) {
				String contentType = bizMsg.getIBContentType();
				if (contentType == null)
					contentType = msgData.getContentType();
				if (contentType == null) {
					try {
						byte[] bytes = msgData.getMsgAsBytes(trace);
						if (bytes != null)
							contentType = RuntimeUtils.sInferContentType(bytes);
					} catch (IOException e) {
						trace.error("Internal error while trying to infer content type of inbound message");
					}
				}
				if (contentType == null)
					contentType = "text/xml"; // just make a guess

				if (!(contentType.equals("application/octet-stream")))
					msg = msgData.getMsgAsString(trace);
			}
			if (msg instanceof String)
				dataSource.put("plainRequest", msg);
			else
				dataSource.put("binaryRequest", msgData.getMsgAsBytes(trace));
		}

		// Debug information is added only when this property is true; it defaults to false.
		if (PropertyUtil.sGetBCPropertyAsBoolean("bc.ediint.insituEnabled", false)) {
			DebugAdvisoryUtil.sPopulateDebugInfo(dataSource,
					((IBMessageContext) mMessageContext));
		}

		String errorMsg = null;
		// On a MsgDataValidationError, null is returned after an error audit, and
		// handleAsyncMessage then sends nothing.
		try {
			requestData = new RequestMsgData(dataSource, mMessageContext,
					mMessageContext.getProtocolName(), "ResponderRequest",
					null, BoCommunicator.BO_COMM_QOS_CERTIFIED, getSmartRouteInformation(null, trace));
		} catch (MsgDataValidationError ex) {
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}

		if (errorMsg != null) {
			auditLogForError("SEND_TO_PP", errorMsg, trace);
		}

		return requestData;
	}

	protected int processAsyncAckReply(String execStateID, int prevHints,
			BCTrace trace) {
		return 8;
	}

	protected int hybernateTransaction(String execStateID, BCTrace trace) {
		return 64;
	}

	/**
	 * Unwraps one level of cause. A GtwyRuntimeException was already logged where it was thrown,
	 * so only other causes are traced and audited, and repository connection errors get their own
	 * prefix.
	 */
	protected ErrorReply handleError(String execStateID, ServiceException ex,
			BCTrace trace) {
		Throwable cause = ex.getCause()!=null?ex.getCause():ex;
		
		if (!(cause instanceof GtwyRuntimeException)) {
			String message = ((cause instanceof BCRepositoryConnException) ? "Error while accessing repository, "
					: "Error while processing inbound message, ")
					+ 
					MiscUtil.extractFullCause(cause)
					;

			trace.error(message);
			trace.error(ex);

			auditLogForError(mCurrentAuditState, message, trace);
		}
		// The message is marked failed for every error, whether or not a reply follows.
		mMessageContext.setMsgFailed(true);

		// An error reply is returned only for FILE transport (wait time 30000 > 0) with no DMZ
		// confirmation; otherwise the result is null.
		if (bmhSyncAckRequired(trace) && (fetchSyncAckWaitTime(trace) > 0)
				&& (mDMZConfirmation == null)) {
			return createDefaultErrorReply(trace);
		}
		
		return null;
	}

	/**
	 * True only when the transport type is exactly "FILE".
	 */
	protected boolean bmhSyncAckRequired(BCTrace trace) {
		String msgTrType = ((IBMessageContext) mMessageContext).getTransport()
				.getType();
		if ("FILE".equals(msgTrType))
			return true;

		return false;
	}

	/**
	 * Matches bmhSyncAckRequired: FILE gives 30000, every other type gives -1.
	 */
	protected long fetchSyncAckWaitTime(BCTrace trace) {
		String msgTrType = ((IBMessageContext) mMessageContext).getTransport()
				.getType();
		if ("FILE".equals(msgTrType))
			return DEFAULT_SYNC_ACK_WAIT_TIME;
		else
			return -1L;
	}

	protected void logMsgSentToBo(Object rawSentMsg, BCTrace trace) {
		auditLog("SEND_TO_PP", "COMPLETED", "Message sent to private process",
				rawSentMsg, "ResponderRequest", null, null, false, trace);
	}

	/**
	 * auditLog skips this record if the CANCELED state was already reached, so repeated cancels
	 * audit only once.
	 */
	@Override
	protected void prepareToCancelTransaction(String opID, int prevHints, BCTrace trace) {
		String message = "Transaction Terminated";
		auditLog("CANCELED", "CANCELED", message, false, trace);

		if ( trace.isDebug() ) {
			trace.debug("'" + mMessageContext.getTransactionID() + "' "
					+ message);
		}
	}

	/**
	 * The 500 advisory is sent every time, but the error audit record is written only if the state
	 * has not been reached yet.
	 */
	protected void auditLogForError(String state, String errorMsg,
			BCTrace trace) {
		sendAdvisory("500", errorMsg, null, trace);
		if (inboundStateReached(state))
			return;

		setCurrentAuditState(state);
		auditLog(state, "ERROR", errorMsg, null, null, null, mMessageContext.getMessageID(),  
				false, trace);
	}

	/**
	 * When includeData is set, the audit record carries the file reference or the in-memory
	 * message, whichever the message holds.
	 */
	protected void auditLog(String state, String status, String description,
			boolean includeData, BCTrace trace) {
		Object data = null;

		// If this state is already reached, the calling code has
		// erroneously
		// logged this statusRecord again
		if (inboundStateReached(state))
			return;

		setCurrentAuditState(state);
		if (includeData) {
			MessageData msgData = mMessageContext.getBusinessMsg()
					.getMessage();
			if (msgData.isMsgAReference())
				data = msgData.getMsgReference();
			else
				data = msgData.getMessage();
		}

		auditLog(state, status, description, data, null, null, mMessageContext.getMessageID(), false, trace);
	}

	public void setDMZConfirmation(Confirmation dmzConfirmation) {
		mDMZConfirmation = dmzConfirmation;
	}

	public void setAsyncAckReply(SyncReply replyForAsyncAck) {
		mAsyncAckReply = replyForAsyncAck;
	}

	public void setMSHClosure(String mshClosure) {
		mMSHClosure = mshClosure;
	}

	public Confirmation getBMHConfirmation() {
		return mBMHConfirmation;
	}

	/**
	 * A null reply leaves mMsgReplyContext unchanged. If no RuntimeExtension exists for the
	 * protocol, the reply is logged to LostAndFound under ACK_TO_TP and a GtwyRuntimeException is
	 * thrown; a B2BException from that logging is only traced, so the original error still
	 * propagates.
	 */
	protected void createReplyContext(SyncReply reply, BCTrace trace) {
		if (reply != null) {
			String protocolName = mMessageContext.getProtocolName();
			RuntimeExtension ext;
			try {
				ext = RuntimeExtension
						.sFetchExtension(protocolName);
			} catch (GtwyException e) {
				trace.trace(BCTraceLevel.DEBUG, e);;
				String errorMsg = "Could not fetch RuntimeExtension for protocol '"
					+ protocolName + "'";
				try {
					// Log this exception irrespective of whether the tp is set
					// up for it
					boolean includeMessage = mMessageContext
						.getConfigReader()
						.getIncludeMessageIntoLog();
					LostAndFound.sLogIt(null,
							"ACK_TO_TP",
							errorMsg, reply
							.getReplyMsg(),
							(IBMessageContext) mMessageContext,
							includeMessage,
							trace);
				} catch (B2BException ex) {
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}

				throw new GtwyRuntimeException(errorMsg, e);
			}

			mMsgReplyContext = ext.createIBMsgReplyContext(reply,
					(IBMessageContext) mMessageContext);
		}
	}

	/**
	 * Same flow as the SyncReply overload, but the async reply data itself is what gets logged and
	 * turned into the reply context.
	 */
	protected void createReplyContext(MessageData asyncReply, BCTrace trace) {
		if (asyncReply != null) {
			String protocolName = mMessageContext.getProtocolName();
			RuntimeExtension ext;
			try {
				ext = RuntimeExtension
						.sFetchExtension(protocolName);
			} catch (GtwyException e) {
				trace.trace(BCTraceLevel.DEBUG, e);;
				String errorMsg = "Could not fetch RuntimeExtension for protocol '"
					+ protocolName + "'";
				try {
					// Log this exception irrespective of whether the tp is set
					// up for it
					boolean includeMessage = mMessageContext
						.getConfigReader()
						.getIncludeMessageIntoLog();
					LostAndFound.sLogIt(null,
							"ACK_TO_TP",
							errorMsg, 
							asyncReply,
							(IBMessageContext) mMessageContext,
							includeMessage,
							trace);
				} catch (B2BException ex) {
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}

				throw new GtwyRuntimeException(errorMsg, e);
			}

			mMsgReplyContext = ext.createIBMsgReplyContext(asyncReply,
					(IBMessageContext) mMessageContext);
		}
	}

	/**
	 * Always 200/OK. Example: FILE transport with message ID "M1" gives wait time 30000 and
	 * closure "bmh-closure-M1"; any other transport gives -1 and a null closure.
	 */
	private Confirmation createMSHConfirmation(BCTrace trace) {
		String msgCode = "200";
		String msg = "OK";

		IBMessageContext context = (IBMessageContext) mMessageContext;

		long syncReplyWaitTime = -1L;
		String waitClosure = null;
		if (bmhSyncAckRequired(trace)) {
			syncReplyWaitTime = fetchSyncAckWaitTime(trace);
			if (syncReplyWaitTime > 0)
				waitClosure = "bmh-closure-" + context.getMessageID();
		}

		Confirmation bmhConf = new Confirmation(msgCode, msg, null,
				syncReplyWaitTime, waitClosure);
		return bmhConf;
	}

	protected MessageData createDefaultMessageData() {
		MessageData msgData = null;
		msgData = new MessageData("Sync Reply Data");
		return msgData;
	}

	/**
	 * Sends an error advisory through the inbound context, carrying the same smart-route
	 * information used for messages to the private process.
	 */
	protected void sendAdvisory(String statusCode, String statusMsg,
			String details, BCTrace trace) {
		AdvisoryUtil.sSendErrorAdvisory(
				(IBMessageContext) mMessageContext, statusCode,
				statusMsg, details, 
				getSmartRouteInformation(null, trace), trace);
	}

	/**
	 * Shared by all instances and created lazily by getValidationThreadPool.
	 */
	protected static ThreadPool sValidationThreadPool = null;

	/**
	 * Synchronized so that concurrent first callers create only one pool. The size comes from
	 * bmh.doc.validation.threads: "16" gives 16, while "abc", "0" or "-3" fall back to 8.
	 */
	protected synchronized static ThreadPool getValidationThreadPool() {
		if (sValidationThreadPool == null) {
			String p = System.getProperty("bmh.doc.validation.threads", "8");
			int n = 0;
			try {
				n = Integer.parseInt(p);

			} catch (Exception e) {
				n = 0;
			}
			if (n <= 0)
				n = 8;

			sValidationThreadPool = new ThreadPool(n,
					"DocumentValidationTPOOL");
		}
		return sValidationThreadPool;
	}
}
