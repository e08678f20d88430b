/*
 * Handles ebXML messages that arrive from a trading partner. It validates the payload against a
 * schema, answers pings and status requests, turns each message into data for the private process,
 * and writes audit and non-repudiation records. validateAndConvertDocument may return a
 * synchronous reply. sendBoMsgToPP then runs handleAsyncMessage, which answers pings and status
 * requests or builds RequestMsgData through formatBoMsgData. That data is delivered through
 * sendRVtoPP, either directly or, for sequenced transactions, through sSendOrderMsg. sSendOrderMsg
 * keeps per-conversation order in a conversation queue and a message queue. State is shared
 * through the inherited mMessageContext, its current EBXMLTransactionContext, and the per-pid
 * hints that callers read back. sSendOrderMsg can replace mMessageContext with message contexts
 * restored from the queue.
 */
package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLBusinesssError;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.messageorder.ConverQueDBAccess;
import com.tibco.ax.ebxml.messageorder.ConverQueTransEntry;
import com.tibco.ax.ebxml.messageorder.IConverQueAccess;
import com.tibco.ax.ebxml.messageorder.IMsgQueAccess;
import com.tibco.ax.ebxml.messageorder.MsgQueDBAccess;
import com.tibco.ax.ebxml.messageorder.MsgQueTransEntry;
import com.tibco.ax.ebxml.messageorder.QueueMsgContext;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.ReceiptException;
import com.tibco.ax.ebxml.runtime.pf.EBXMLPFIBBMH;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.BoInterceptor;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.ax.fw.xml5.XMLException;

import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Inbound handler built on the ebXML base handler. Every method casts the inherited
 * mMessageContext to EBXMLIBMsgContext and its current transaction context to
 * EBXMLTransactionContext, so both must be of those types.
 */
public class EBXMLIBBMHService extends EBXMLPFIBBMH implements
		EBXMLConstants {

	/**
	 * fetchSyncAckWaitTime returns this value unchanged; no partner or protocol setting is read
	 * for it in this class.
	 */
	static final long EBXML_DEFAULT_SYNC_ACK_WAIT_TIME = 30000l; // 30 seconds
	private static final long serialVersionUID = -7165297078806833758L;

	public EBXMLIBBMHService(IBMessageContext msgContext,
			BCTrace trace) {
		// The base class keeps the message context as mMessageContext, which every method below
		// reads.
		super(msgContext, trace);
	}

	// a cancelled transaction also drops its hibernation record
	protected void prepareToCancelTransaction(String pid, int hints,
			BCTrace trace) {
		// The base cancellation runs first, and only afterwards is the hibernation record of the
		// current transaction context removed.
		super.prepareToCancelTransaction(pid, hints, trace);
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext
		.getCurrentTransactionContext();
		trContext.removeHibernation(trace);
	}
	/**
	 * Validates the inbound payload and reports a failure as a ReceiptException.
	 * validateAndConvertDocument catches that exception and decides between a synchronous receipt
	 * exception and a flag on the context. With no schema found at either the action or the
	 * operation level, the method returns without parsing anything.
	 */
	private void validatePayload(String pid, int hints, BCTrace trace) {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext
				.getCurrentTransactionContext();
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();

		IUploadedFile schemaFile = null;
		if (opInfo.getIOperationInfo() == null) {   // operation info was restored without its configuration
			opInfo.resurrect();  
		}
		// The side of the exchange picks the schema: while the transaction is processing a
		// request, the request action's schema applies; otherwise the response action's schema
		// applies.
		if (trContext.isProcessRequest()) {
			schemaFile = opInfo.getRequestAction().getSchemaFile();
		} else {
			schemaFile = opInfo.getResponseAction().getSchemaFile();
		}
		// The operation-level schema is only a fallback, used when the chosen action defines none.
		if(schemaFile == null){
			schemaFile=opInfo.getSchemaFile();
		}
		if (schemaFile != null) {
			
			String payload = ibMsgContext.getPayload();
			Reader reader = new StringReader(payload);
			InputSource xmlSource = new InputSource(reader);
			try {
				BCXmlBuilder bcx = new BCXmlBuilder(xmlSource, null,
						schemaFile, null);
				// The builder is told to remove the doctype before parsing. Any violation of the
				// schema reaches this method as an XMLException.
				bcx.setRemoveDoctype();
				bcx.parse();
			} catch (XMLException e) {
				// The error carries two arguments, the incoming direction and the parser's
				// message. It is added to the message context before the exception is thrown, so
				// the error stays on the context even after the ReceiptException is caught
				// upstream.
				EBXMLBusinesssError error = new EBXMLBusinesssError(
						"EBXML-173802",
						new String[]{ "Incoming", e.getMessage() },
						"Primary payload validation failed",
						"RecieptException",
						null);
				ibMsgContext.addRuntimeError(error);
				throw new ReceiptException(error.getErrorCode(),
						error.getErrorMsg(), e);
			}
		}
	}

	/**
	 * Turns a synchronous reply into mMsgReplyContext through the RuntimeExtension registered for
	 * the message's protocol. A null reply leaves mMsgReplyContext untouched. If the extension
	 * cannot be fetched, the reply is written to lost-and-found under state ACK_TO_TP and a
	 * GtwyRuntimeException is thrown.
	 */
	protected void createReplyContext(SyncReply syncReply, BCTrace trace) {
		if(syncReply != null){
			String protocolName = mMessageContext.getProtocolName();
			RuntimeExtension ext;
			try{
				ext = RuntimeExtension.sFetchExtension(protocolName);
			}catch (GtwyException ae) {
				trace.trace(BCTraceLevel.DEBUG, ae);
				String msg = "Could not fetch RuntimeExtension for protocol '"
						+ protocolName + "'";
				try{
					// This config flag decides whether the lost-and-found entry includes the
					// message content.
					boolean detailedLog = mMessageContext
							.getConfigReader().getIncludeMessageIntoLog();
					LostAndFound.sLogIt(null, "ACK_TO_TP",//state
							msg, // why the call to make a sync reply failed
							syncReply.getReplyMsg(),
							(IBMessageContext) mMessageContext, detailedLog,
							trace);
				}catch(B2BException ex){
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}
				// Thrown even when the lost-and-found write failed, because that failure is only
				// traced.
				throw new GtwyRuntimeException(msg, ae);
			}
			mMsgReplyContext = ext.createIBMsgReplyContext(syncReply, (IBMessageContext)mMessageContext);
			// The outbound additional message data of the inbound business message is carried onto
			// the reply, so it is sent with the reply.
			mMsgReplyContext.getBusinessMsg().setOBAdditionalMsgData(mMessageContext.getBusinessMsg().getOBAdditionalMsgData());
		}
	}
	protected SyncReply validateAndConvertDocument(String pid, int hints,
			BCTrace trace) {

		// The audit state is set before any check, so it changes even when no validation is
		// configured.
		setCurrentAuditState("VALIDATE_MSG");

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		SyncReply sr = null;
		EBXMLIBMsgContext ebxmlIBMsgContext = (EBXMLIBMsgContext) mMessageContext;
		// Validation runs when the operation asks for incoming documents to be validated, and also
		// whenever a receipt acknowledgement is required, even if validation is switched off.
		if (trContext.getOperationInfo().isValidateIncommingDoc()
				|| trContext.isReceiptAckRequired()) {
			try {
				validatePayload(pid, hints, trace);
			} catch (ReceiptException e) {
				// On a validation failure, an advisory with the error's code and the context
				// details is sent, and an audit record in state PACKAGED_EXCEPTION is written with
				// the message data attached.
				String newState = "PACKAGED_EXCEPTION";

				EBXMLIBMsgContext ibmc = (EBXMLIBMsgContext) mMessageContext;
				String details = ibmc.getDetails();
				sendAdvisory(e.getErrorCode(), e.getMessage(), details, trace);
				auditLog(newState, "ERROR", e.getMessage(), true, trace);

				// In responseOnly sync mode the receipt exception goes back at once as an HTTP 200
				// OK reply, and hints become 66. In any other mode the context is only flagged,
				// hints become 8 and null is returned.
				if (trContext.getOperationInfo().getRequestAction().getSyncMode().equals(
						"responseOnly")) {
					MessageData md = createReceiptException(trace);
					setCurrentHints(pid, 66);
					sr = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
							"200", "OK");
					sr.setReplyMsg(md);
					return sr;
				} else {
					ebxmlIBMsgContext.setHasReceiptException(true);
					setCurrentHints(pid, 8);
					return null;
				}
			}

		}
		MessageData md = null;
		// A ping or status request gets a reply here only in responseOnly mode. If building the
		// pong or status response fails, the returned MessageData is null, so no reply is created
		// and hints become 64. In other modes nothing is built here and hints are left as they
		// are.
		if (ebxmlIBMsgContext.isPing()) {
			if (trContext.getOperationInfo().getRequestAction().getSyncMode().equals(
					"responseOnly")) {
				md = createPong(pid, hints, trace);
				if (md != null) {
					setCurrentHints(pid, 66);
					sr = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
							"200", "OK");
					sr.setReplyMsg(md);
				} else {
					setCurrentHints(pid, 64);
				}

			}
		} else if (ebxmlIBMsgContext.isStatusRequest()) {
			if (trContext.getOperationInfo().getRequestAction().getSyncMode().equals(
					"responseOnly")) {
				md = createStatusResponse(pid, hints, trace);
				if(md != null){
					setCurrentHints(pid, 66);
					sr = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
							"200", "OK");
					sr.setReplyMsg(md);
				} else {
					setCurrentHints(pid, 64);
				}
			}
		}
		// A null result means there is no synchronous reply: either nothing applied, or a receipt
		// exception was flagged for a mode other than responseOnly.
		return sr;
	}

	protected long fetchSyncAckWaitTime(BCTrace trace) {
		// The trace argument is not consulted; the wait time is always the fixed default.
		return EBXML_DEFAULT_SYNC_ACK_WAIT_TIME;
	}

	/**
	 * Tells the private process how a host-initiated exchange ended, based on what the partner
	 * sent back. Partner-initiated transactions return immediately. Three cases are tried in turn:
	 * notify operations, transactions that need an asynchronous MSH acknowledgement for an
	 * exception, and transactions already in error. If no case produces data, nothing is sent.
	 */
	protected void toDoInitiatorResponse(String pid, int hints, BCTrace trace) {
		RequestMsgData responseData = null;
		String statusMsg = "";
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		// The audit state is assigned before the host-initiated check, so it changes even when the
		// method returns early.
		mCurrentAuditState = "ACK_TO_PP";

		String statusCode = null;
		if (!trContext.isHostInitiated()) {
			return;
		}
		if (opInfo.isNotify()) {
			switch (messageContext.getMessageType()) {
			case 1:
				// For notify operations, an MSH acknowledgement is passed on only when the request
				// action did not ask for a receipt acknowledgement; otherwise this type produces
				// nothing.
				if (!opInfo.getRequestAction().isReceiptAckRequested()) {
					statusMsg = "Received Asynchronous MSH Acknowledgement from TP";
					responseData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext,
							this, "200", statusMsg, trace);
				}
				break;
			case 6:
				String[] args = { messageContext.getRefToMessageID(), "" };
				if (messageContext.getBusinessException() != null) {
					args[1] = messageContext.getBusinessException().getReason();
				}
				statusMsg = "Received Asynchronous Exception from TP";
				// The exception type maps to an error code. A null type or the receipt-exception
				// type maps to EBXML-173651. acceptanceException maps to EBXML-173652.
				// generalException and any other value map to EBXML-173650. For example,
				// acceptanceException yields the EBXML-173652 code, with the referenced message ID
				// and the exception reason as arguments.
				if (messageContext.getExceptionType() == null) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
				} else if (messageContext.getExceptionType().equals("generalException")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				} else if (messageContext.getExceptionType().equals("receiptExcepiton")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
				} else if (messageContext.getExceptionType().equals("acceptanceException")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", args);
				} else {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				}
				responseData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext, 
						this, statusCode, statusMsg, trace);
				break;
			case 2:
				statusMsg = "Received Asynchronous Receipt Acknowledgement from TP";
				responseData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext,
				this, "200", statusMsg, trace);
				break;
			}
		} else if (trContext.isNeedASyncExceptionMshAck()) {
			switch (messageContext.getMessageType()) {
			case 1:
				statusMsg = "Received Asynchronous MSH Acknowledgement from TP";
				responseData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext,
						this, "200", statusMsg, trace);
				break;
			}
		} else 	if(trContext.isErrorOccur()) {
			// When an error has already occurred, only a type 6 exception message is passed on,
			// using the same code mapping as the notify case.
			switch (messageContext.getMessageType()) {
			case 6:	
				String[] args = { messageContext.getRefToMessageID(), "" };
				if (messageContext.getBusinessException() != null) {
					args[1] = messageContext.getBusinessException().getReason();
				}
				statusMsg = "Received Asynchronous Exception from TP";
				if (messageContext.getExceptionType() == null) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
				} else if (messageContext.getExceptionType().equals("generalException")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				} else if (messageContext.getExceptionType().equals("receiptExcepiton")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
				} else if (messageContext.getExceptionType().equals("acceptanceException")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", args);
				} else {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				}
				responseData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext,
						this, statusCode, statusMsg, trace);
				break;
			}
		}
		
		// responseData is null when no branch matched, and then neither a send nor a hint change
		// happens.
		if (responseData != null) {
			sendRVtoPP(responseData, pid, hints, trace);
		}
	}

	/**
	 * Acknowledges to the private process the signals a partner sends back about a response that
	 * this side sent. Only partner-initiated transactions that are no longer processing the
	 * request reach the message-type switch; notify operations return at once. For ping and status
	 * requests no ack data is built, but the audit records are still written, with final state
	 * COMPLETED or ERROR instead of ACK_TO_PP.
	 */
	protected void toDoResponseAck(String pid, int hints, BCTrace trace) {
		RequestMsgData requestData = null;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
		boolean needAck = true;
		if (trContext.getOperationInfo().isNotify()) {
			return;
		}
		if(trContext.isPing() || trContext.isStatusRequest()) {
			needAck = false;
		}
		String newStates = "ACK_TO_PP";
		if (trContext.isPing() || trContext.isStatusRequest()) {
			if (trContext.isErrorOccur()){
				newStates = "ERROR";
			}else{
				newStates = "COMPLETED";
			}
		}
		if(!trContext.isHostInitiated() && !trContext.isProcessRequest()) {
			String statusMsg = "";
			String msg;
			switch (messageContext.getMessageType()) {
			case 1:
				// An MSH acknowledgement counts only when the response action did not request a
				// receipt acknowledgement, or when an error has occurred; otherwise this type logs
				// and sends nothing.
				if (!trContext.getOperationInfo().getResponseAction().isReceiptAckRequested() || trContext.isErrorOccur()) {
					statusMsg = "Received Asynchronous MSH Acknowledgement from TP";
					if (needAck) {
						requestData = EBXMLUtil.createResponderAck("200",
								statusMsg, mMessageContext, trContext, this, trace);
					}
					msg = EBXMLUtil.getLogDescription("EBXML-170204", null);
					// On error, the audit record uses EBXML-170212 with status ERROR and the
					// hibernation is removed; without an error, EBXML-170204 is logged as
					// COMPLETED.
					if(trContext.isErrorOccur()){
						msg = EBXMLUtil.getLogDescription("EBXML-170212", null);
						auditLog(newStates, "ERROR", msg, false, trace);
						trContext.removeHibernation(trace);
					}else{
					auditLog(newStates, "COMPLETED", msg, false, trace);
					}
				}
				break;
			case 2:
				statusMsg = "Received Asynchronous Receipt Acknowledgement from TP";
				if (needAck) {
					requestData = EBXMLUtil.createResponderAck("200",
							statusMsg, mMessageContext, trContext, this, trace);
				}
				msg = EBXMLUtil.getLogDescription("EBXML-170204", null);
				if(trContext.isErrorOccur()){
				msg = EBXMLUtil.getLogDescription("EBXML-170212", null);
				auditLog(newStates, "ERROR", msg, false, trace);
				}else{
				auditLog(newStates, "COMPLETED", msg, false, trace);
				}
				break;
			case 6:	
				String[] args = { messageContext.getRefToMessageID(), "" };
				if (messageContext.getBusinessException() != null) {
					args[1] = messageContext.getBusinessException().getReason();
				}
				statusMsg = "Received Asynchronous ErrorList from TP";
				String statusCode = null;
				if (messageContext.getExceptionType() == null) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				} else if (messageContext.getExceptionType().equals("generalException")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				} else if (messageContext.getExceptionType().equals("receiptExcepiton")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
				} else if (messageContext.getExceptionType().equals("acceptanceException")) {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", args);
				} else {
					statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
					statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
				}
				if (needAck) {
					requestData = EBXMLUtil.createResponderAck(statusCode,
							statusMsg, mMessageContext, trContext, this, trace);
				}
				msg = EBXMLUtil.getLogDescription("EBXML-170212", null);
				auditLog(newStates, "ERROR", msg, false, trace);
				trContext.removeHibernation(trace);
				break;
			}
		}
		// requestData is set only when needAck was true. Whenever ack data exists, hints become
		// 64, even though ping and status requests are never sent.
		if (requestData != null) {
			if (!trContext.isPing() && !trContext.isStatusRequest()) {
				sendRVtoPP(requestData, pid, hints, trace);
			}
			setCurrentHints(pid, 64);
		}
	}

	protected BoInterceptor getBoInterceptor() {
		// Returning null means sendRVtoPP passes no interceptor to BoCommunicator.
		return null;
	}

	// ---------------------------------------------------------------------
	//
	// These methods are used to create data objects to send back to the TP
	//
	// ---------------------------------------------------------------------
	public MessageData createReceiptAck(int ackType, String pid, int hints,
			BCTrace trace) {
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		if (trContext.isHostInitiated()) {
			trContext.setCurrentStatus(64);
		} else {
			trContext.setCurrentStatus(1024);
		}
		// The new hibernation ID is a fresh RFC 2822 style message ID, assigned before the receipt
		// is built.
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		AbstractMessage am = null;
		try {
			am = EBXMLMessageFactory.createReciept(messageContext);
		} catch (EBXMLBuildException e) {
			trace.error(e);
			return null;
		}
		// The receipt is placed into the MessageData obtained from the business message, with
		// content type text/xml, and that object is returned.
		MessageData md = messageContext.getBusinessMsg().getMessage();
		md.setMessage(am);
		md.setContentType("text/xml");
		return md;

	}

	/**
	 * Builds the data for the private process according to message type, and stores the hint value
	 * returned by hybernateTransaction for the pid. Type 1 depends on the status set by
	 * createReceiptAck. For example, a partner-initiated message has status 1024, so it gets
	 * status hint 4096 and responder request data. Type 2 only hibernates. Any other status or
	 * message type returns null.
	 */
	protected RequestMsgData formatBoMsgData(String pid, int hints, BCTrace trace) {
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		RequestMsgData msgData = null;
		switch (messageContext.getMessageType()) {

		/**
		 * Notify Type of Responder.Request It's a async Request message for MSH
		 */
		case 0:
			setCurrentHints(pid, hybernateTransaction(pid, trace));
			msgData = EBXMLUtil.formatRequestBoMsgData(messageContext, messageContext, this, pid, hints, trace);			
			break;
		/**
		 * Common Responder.Request It's a async Request message for MSH
		 */
		case 1:
			switch(trContext.getCurrentStatus()) {
			/**
			 *Initiator.Response after Receive ReceiptAck
			 */
			case 64:
				// The audit state is changed here because the data built next is an initiator
				// response for the private process.
				mCurrentAuditState = "RESPONSE_SENT_TO_PP";
				setCurrentHints(pid, hybernateTransaction(pid, trace));
				String msg = "Received Receipt Acknowledgement from TP";
				msgData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext, this, 
						"200", msg, trace);
				break;
			/**
			 * Responder.Request With Receipt Acknowledgement required
			 */
			case 1024:
				 trContext.setStatusHint(4096);
				setCurrentHints(pid, hybernateTransaction(pid, trace));
				msgData = EBXMLUtil.formatRequestBoMsgData(messageContext, messageContext, this, pid, hints, trace);
				break;
			}
			break;
		/**
		 * Receipt Acknowledgement for Common Initiator.Response
		 */
		case 2:
			setCurrentHints(pid, hybernateTransaction(pid, trace));
			break;
		case 3:
				setCurrentHints(pid, hybernateTransaction(pid, trace));
				mCurrentAuditState = "RESPONSE_SENT_TO_PP";
				msgData = EBXMLUtil.formatResponseBoMsgData(messageContext, trContext, messageContext, this,
						"200", "OK", trace);
				break;
		}
		return msgData;
	}
	
	/**
	 * Moves the transaction to the response side and sets the acknowledgement flags for the reply
	 * that is built next. createPong and createStatusResponse both call it first.
	 */
	private void prepareResponseInService(){
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext.getCurrentTransactionContext();
		trContext.setProcessRequest(false);
		EBXMLOperationInfo opinfo = trContext.getOperationInfo();
		// The response acknowledgement is always on when the response action says "always". The
		// "perMessage" branch reads the response action's setting and copies the flag from the
		// inbound message.
		if (opinfo.getResponseAction().getAckRequested().equals(
		"always")) {
			trContext.setResponseAckRequested(true);
		} else if (opinfo.getResponseAction().getAckRequested().equals(
		"perMessage")) {
			trContext.setResponseAckRequested(trContext.isAckRequested());
		} else {
			trContext.setResponseAckRequested(false);
		}
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
			// The non-repudiation acknowledgement follows the same pattern: always means signed,
			// perMessage copies isAckRequireSigned from the inbound context, and any other value,
			// including null, means unsigned.
			if ("always".equals(opinfo.getResponseAction().getRequireNrAck())) {
				trContext.setAckSigned(true);
			} else if ("perMessage".equals(opinfo.getResponseAction().getRequireNrAck())) {
				trContext.setAckSigned(messageContext.isAckRequireSigned());
			} else {
				trContext.setAckSigned(false);
			}
	}
	/**
	 * A build failure is swallowed and returns null. Both callers treat null as no reply, and
	 * handleAsyncMessage then sets hints to 64.
	 */
	public MessageData createPong(String pid, int hints, BCTrace trace) {
		prepareResponseInService();
		try {
			return EBXMLUtil.createPong(mMessageContext, (EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext());

		} catch (EBXMLBuildException e) {
			return null;
		}
	}
	/**
	 * The payload held on the transaction context is passed to the status-response builder along
	 * with both contexts. A build failure returns null.
	 */
	public MessageData createStatusResponse(String pid, int hints, BCTrace trace) {
		prepareResponseInService();
		try {
			
			EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) mMessageContext;
			
			return EBXMLUtil.createStatusResponse(mMessageContext, ((EBXMLTransactionContext) ibMsgContext
					.getCurrentTransactionContext()).getPayload(), (EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext());

		} catch (EBXMLBuildException e) {
			return null;
		}
	}

	// ----------------------------------------------------------------------
	//
	// Message processing
	//
	// ----------------------------------------------------------------------
	protected void handleAsyncMessage(String pid, int hints,
			BCTrace trace) { 
		// Transport acknowledgements and messages flagged as errors are not forwarded; the method
		// returns without changing hints.
		if (mMessageContext.getBusinessMsg()
				.isTransportAck()) {
			return;
		}

		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext
		.getCurrentTransactionContext();
		EBXMLOperationInfo opinfo = trContext.getOperationInfo();
		EBXMLIBMsgContext messageContext = null;
		
		messageContext = (EBXMLIBMsgContext)mMessageContext;

		if (messageContext.isError()) {
			return;
		}
		if (trContext.isPing() && !trContext.isHostInitiated()) {
			
			// Even a ping goes through formatBoMsgData and the ordering queue when the transaction
			// is sequenced, so the conversation's sequence bookkeeping advances past it.
			// sSendOrderMsg itself never delivers ping or status messages.
			if (trContext.isSequenced()) {
				RequestMsgData rmd = formatBoMsgData(pid, hints, trace);
				sSendOrderMsg(messageContext, rmd, opinfo, hints, pid, trace);
			}
			trContext.setProcessRequest(false);
			MessageData md = createPong(pid, hints, trace);
			if(md != null){
			// responseOnly mode only sets hints 64 here. Other modes set hints 4 and build a reply
			// context from the pong.
			if(trContext.getOperationInfo().getRequestAction().getSyncMode().equals("responseOnly")) {
				setCurrentHints(pid, 64);
			} else {
				setCurrentHints(pid, 4);
				createReplyContext(md, trace);
			}
			} else {
			setCurrentHints(pid, 64);
			}
		}else if (trContext.isStatusRequest() && !trContext.isHostInitiated()) {
			MessageData md = null;
			if (trContext.isSequenced()) {	
				RequestMsgData rmd = formatBoMsgData(pid, hints, trace);
				sSendOrderMsg(messageContext, rmd, opinfo, hints,pid, trace);
			}
			trContext.setProcessRequest(false);
			md = createStatusResponse(pid, hints, trace);
			// Unlike the ping case, a status response that failed to build leaves hints unchanged.
			if(md != null){
			if(trContext.getOperationInfo().getRequestAction().getSyncMode().equals("responseOnly")) {
				setCurrentHints(pid, 64);
			} else {
				setCurrentHints(pid, 4);
				createReplyContext(md, trace);
			}
			}
		}
		else {
			// Ordinary messages are forwarded only when formatBoMsgData produced data. Sequenced
			// transactions go through the ordering queue; all others are sent directly.
			RequestMsgData rmd = formatBoMsgData(pid, hints, trace);
			if (rmd != null) {
				if (trContext.isSequenced()) {
					sSendOrderMsg(messageContext, rmd, opinfo, hints, pid, trace);
				}
				else {
					sendRVtoPP(rmd,pid,hints,trace);
					
				}

			}
		}	
	}
	
	/**
	 * Sends data to the private process and audits what was actually sent. The request type is
	 * compared without regard to case. Advisory messages, and types other than ResponderRequest or
	 * InitiatorResponse, are sent without an audit record. A transport failure is traced, recorded
	 * as an error for those two types, and always sets hints to 64. The exception is never
	 * rethrown.
	 */
	private void sendRVtoPP(RequestMsgData rmd,  String pid, int hints, BCTrace trace){
		 
		 String reqIType = rmd.getReqIType();
		 
		 try{
		      Object actualMsgSent = BoCommunicator.sSendMsg(rmd, mMessageContext, getBoInterceptor(),trace);
			  if (!(reqIType.equalsIgnoreCase("Advisory"))) {
				  if (reqIType.equalsIgnoreCase("ResponderRequest")) {
					  logRequestMsgSentToBo(actualMsgSent, trace);
				  }
				  else if (reqIType.equalsIgnoreCase("InitiatorResponse")) {
					  logReponseMsgSentToBo(actualMsgSent, trace);
				  }	
			  }
		 }catch (RuntimeTransportException e) {
				String errMsg = "Error sending inbound message to private process, details: " + e.getMessage();
				trace.error(errMsg);
				trace.error(e);
				if (!(reqIType.equalsIgnoreCase("Advisory"))) {
					if (reqIType.equalsIgnoreCase("ResponderRequest")) {
						String arg[] = new String[1];
						arg[0] = e.getMessage();
						// A failed responder request goes through the ebXML error path with code
						// EBXML-173610. A failed initiator response uses the general error path,
						// which sends advisory code 500.
						String errcode = EBXMLUtil.getErrorCode("EBXML-173610"); 
						errMsg = EBXMLUtil.getErrorDescription("EBXML-173610", arg);
						ebXMLAuditLogForError("REQUEST_SENT_TO_PP", errcode, errMsg, trace);
					}
					else if (reqIType.equalsIgnoreCase("InitiatorResponse")) {
						auditLogForError("RESPONSE_SENT_TO_PP", errMsg, trace);
				    }	
				}
				setCurrentHints(pid, 64);
		 }
	}
	/**
	 * Writes one audit record per state. The call is skipped completely when the state was already
	 * reached. When outputData is true, the message is attached: a message held as a file
	 * reference is opened as a stream, or the file name is attached if the file cannot be opened;
	 * inline content is attached as it is.
	 */
	protected void auditLog(String newState, String status, String message,
			boolean outputData, BCTrace trace) {
		Object data = null;
		if (inboundStateReached(newState)) {
			return;
		}
		setCurrentAuditState(newState);
		if (outputData) {
			MessageData md = mMessageContext.getBusinessMsg().getMessage();
			if (md != null) {
				if (md.isMsgAReference()) {
							String fname = md.getMsgReference();
							try{
								data = new BufferedFileInputStream(
								fname, false);
							}catch (Exception ex) {
								data = fname;
								
								String errMsg = "Error Audit Log in get Message Reference , details: " + ex.getMessage();
								trace.error(errMsg);
								trace.error(ex);
							}
				} else {
					data = md.getMessage();
				}
			}
		}
		
		boolean hostInitiates = getHostInitiates();
		setAuditAuxFields();
		
		EBXMLUtil.auditLog(mMessageContext, newState, status , message, data, null, null,
		   ((EBXMLIBMsgContext)mMessageContext).getSequenceNo()+"",hostInitiates, trace);
		
		// A stream opened above is closed right after the audit call; a failure to close is only
		// traced.
		if(data != null && data instanceof BufferedFileInputStream) {
			try {
				((BufferedFileInputStream)data).close();
			} catch (Exception e) {
				String errMsg = "Error close BufferedFileInputStream in AuditLog, details: " + e.getMessage();
				trace.error(errMsg);
				trace.error(e);
			}
		}
		
		// Non-repudiation setup runs after the audit record, and any exception from it is traced,
		// never passed to the caller.
		try{
			EBXMLUtil.setupNR(newState, status, message,
				mMessageContext, trace,hostInitiates,null);
		} catch (Exception ex) {
			String errMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(errMsg);
			trace.error(ex);
		}
	}
	
	/**
	 * Fills the auxiliary audit fields from the current message: tracking ID, action, service and
	 * CAP ID. The update happens only when the transaction context, the audit context and the
	 * audit entry all exist.
	 */
	private void setAuditAuxFields() {
		if (mMessageContext.getCurrentTransactionContext() != null && 
				mMessageContext.getAuditContext() != null && 
				mMessageContext.getAuditEntry() != null) {
			mMessageContext.getAuditContext().setAUX2(
						((EBXMLTransactionContext)mMessageContext
								.getCurrentTransactionContext()).getTrackingID());
			mMessageContext.getAuditEntry().setAux3(((EBXMLIBMsgContext) mMessageContext).getAction());
			mMessageContext.getAuditEntry().setAux4(((EBXMLIBMsgContext) mMessageContext).getService());
		    mMessageContext.getAuditContext().setAUX5(((EBXMLIBMsgContext)mMessageContext).getCAPId());
		}
	}
	
	/**
	 * Replaces aux3 and aux4 with the action and service configured on the operation, so it must
	 * run after setAuditAuxFields to take effect. A notify operation with direction Response
	 * returns before aux4 is set. Any other direction string sets only aux4.
	 */
	private void setAuditAuxFields_ex(String direction) {
		if (mMessageContext.getCurrentTransactionContext() != null && 
				mMessageContext.getAuditContext() != null && 
				mMessageContext.getAuditEntry() != null) {
			EBXMLOperationInfo opinfo =((EBXMLTransactionContext)mMessageContext
					.getCurrentTransactionContext()).getOperationInfo();
			if (opinfo != null){
				if (direction.equals("Request")){
					if (opinfo.getRequestAction() != null) {
						mMessageContext.getAuditEntry().setAux3(opinfo.getRequestAction().getActionName());
					}
				}
				if (direction.equals("Response")){
					if(opinfo.getOperationType().equals("notify")){//no response action
						return;
					}
					else{
						if (opinfo.getResponseAction() != null) {
							mMessageContext.getAuditEntry().setAux3(opinfo.getResponseAction().getActionName());
						}
					}
				}
				
				mMessageContext.getAuditEntry().setAux4(opinfo.getService());	
			}
		}
	}
	
	protected void sendAdvisory(String errorCode, String message, String details, 
			BCTrace trace) {
		// The advisory carries the smart-route information returned by getSmartRouteInformation
		// for a null argument.
		EBXMLUtil.sIBSendErrorAdvisory((IBMessageContext) mMessageContext, 
				errorCode, message, details, getSmartRouteInformation(null,trace), trace);
	}

	/**
	 * Marks the transaction as failed, drops its duplicate-transaction entry, and sends an
	 * advisory with code 500 and no details. The advisory goes out even when the audit state was
	 * already reached; only the audit record is skipped then.
	 */
	protected void auditLogForError(String newState, String msg, BCTrace trace) {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext
		.getCurrentTransactionContext();
		if(trContext != null){
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}
		sendAdvisory("500", // a general error
				msg, null, trace);
		
		if (inboundStateReached(newState)) {
			return;
		}
		setCurrentAuditState(newState);
		auditLog(newState, "ERROR", msg, true, trace);
	}
	
	/**
	 * Same order as auditLogForError, but it uses the given error code and the context details. It
	 * also sends any responder message or acknowledgement that the error requires, before the
	 * state check.
	 */
	public void ebXMLAuditLogForError(String newState, String errorCode, String msg, BCTrace trace) {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)mMessageContext
		.getCurrentTransactionContext();
		if(trContext != null){
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)mMessageContext;
		sendAdvisory(errorCode,
				msg, messageContext.getDetails(), trace);
		
		// send the responder message or acknowledgement for the error where required
		EBXMLUtil.sendResponderOrAckForError(errorCode, msg, mMessageContext, trContext, this, trace);
		
		if (inboundStateReached(newState)) {
			return;
		}
		setCurrentAuditState(newState);
		auditLog(newState, "ERROR", msg, true, trace);
	}

	
	/**
	 * Delivers sequenced messages in sequence order for each conversation. The conversation queue
	 * holds the last sequence number sent to the private process. The message queue holds early
	 * arrivals, keyed by conversation, number and message type. Example: with lastToPPSeqNo 3,
	 * message 5 is queued as Waiting. When message 4 arrives, it is sent and lastToPPSeqNo becomes
	 * 4. Then 5 is read from the queue, sent after the dispatch interval, recorded and removed,
	 * and the lookup for 6 ends the loop.
	 */
	private void sSendOrderMsg(EBXMLIBMsgContext messageContext,
			RequestMsgData rmd, EBXMLOperationInfo opinfo,  int hints, String pid, BCTrace trace) {
		
		IConverQueAccess converQueAccess = ConverQueDBAccess.getInstance();
		ConverQueTransEntry converEntry = null;
		
		IMsgQueAccess msgQueAccess = MsgQueDBAccess.getInstance();
		MsgQueTransEntry msgEntry = null;
		
		int msgSeqNo = messageContext.getSequenceNo();
		String msgType = null;
		EBXMLTransactionContext tContext = (EBXMLTransactionContext)messageContext.getCurrentTransactionContext();
		if (!tContext.isHostInitiated())
		{
		  msgType = "RESPONDER.REQUEST";
		}
		
		if(tContext.isHostInitiated()) {
			  msgType = "INITIATOR.RESPONSE";
		}
		
		// Ping and status requests still update the queues but are never sent to the private
		// process.
		boolean needSendRVtoPP = true;
		if (tContext.isPing() || tContext.isStatusRequest()) {
			needSendRVtoPP = false;
		}
		
		// A negative sequence number is rejected with EBXML-173617, and nothing is stored in
		// either queue.
		if (msgSeqNo < 0) {
			String errCode = EBXMLUtil.getErrorCode("EBXML-173617"); 
			String errMsg = EBXMLUtil.getErrorDescription("EBXML-173617", null);
			if(msgType.equalsIgnoreCase("RESPONDER.REQUEST"))
				ebXMLAuditLogForError("REQUEST_SENT_TO_PP", errCode, errMsg, trace);
			else
			    ebXMLAuditLogForError("RESPONSE_SENT_TO_PP", errCode, errMsg, trace);
			return;
		}
		
		Long converExpiration = getConverQueExpiration(messageContext);
		//Retrieve the dispatch interval
		long dispatchWaitTime = getSequenceMsgDispatchWaitTime(messageContext);
		
		try {
			//Retrieve the last send to pp information from Conversation Queue
			trace.info("Retrieve Conversation Info from Conversation Queue: ConversationId is (" 
					+ messageContext.getConversationID() + ") sequenceNo is " + msgSeqNo);
			converEntry = converQueAccess.retrieveConverQueInfo(
					messageContext.getConversationID());
			// With no conversation entry, message 0 starts the conversation and is sent at once. A
			// later number creates the entry with -1 where message 0 stores 0, and the message is
			// queued. In both cases converEntry stays null, so the block that compares with
			// lastToPPSeqNo is skipped on this call.
			if (converEntry == null) {
				if (msgSeqNo == 0) {
					//Store the first message to the Conversation Queue
					trace.info("Store Conversation Info to Conversation Queue:" 
							+ messageContext.getConversationID());
					converQueAccess.storeConverQueInfo(
							messageContext.getConversationID(), 0, 0, 
							"Waiting", converExpiration);
					//Send the RV message to PP;
					
					if(needSendRVtoPP) {
						sendRVtoPP(rmd,	pid,hints, trace);
					}
					
				} else if (msgSeqNo > 0) {
					//Store the last send to pp msg to the Conversation Queue;
					trace.info("Store Conversation Info to Conversation Queue:" 
							+ messageContext.getConversationID());
					converQueAccess.storeConverQueInfo(
							messageContext.getConversationID(), 0, -1, 
							"Waiting", converExpiration);
					
					//Store the message to the Message Queue
					handleTimeOutMsg(messageContext, rmd, opinfo, msgQueAccess, msgSeqNo, msgType,trace);
				}
			} 
			//Get last send to pp message from the Conversation Queue;
			if (converEntry != null){
			int lastToPPSeqNo = converEntry.getLastToPPSeqNO();
			// Only the exact next number is sent. Messages with later numbers are queued, and a
			// number at or below the last one sent is traced as an error but neither sent nor
			// stored.
			if (msgSeqNo == lastToPPSeqNo + 1) { //match the last send to pp msg in conversation queue
				//Send the RV message to PP;
				
				if(needSendRVtoPP) {
					sendRVtoPP(rmd,	pid,hints, trace);
				}
				
				//Update the Conversation Queue
				trace.info("Update Conversation Queue:" 
						+ messageContext.getConversationID() + ":" + msgSeqNo);
				converQueAccess.updateConverQue(messageContext.getConversationID(), 
						-1, msgSeqNo, null, converExpiration);
				//Retrieve the next msg from the queue
				int temp = msgSeqNo;
				do {
					temp++;
					msgEntry = msgQueAccess.retrieveMsgQueInfo(
							messageContext.getConversationID(), temp, msgType);
					if (msgEntry != null) {
						String status = msgEntry.getStatus();
						trace.info("Retrieve Next MessageContext, ConversationID:" 
								+ messageContext.getConversationID() + " seqNo:" 
								+ temp);
						//Retrieve the next message context from the queue
						QueueMsgContext queueMsgContext = 
							msgQueAccess.retrieveQueueMsgContext(msgEntry);
						RequestMsgData tempRmd = queueMsgContext.getRequestMsgData();
						// mMessageContext is replaced with each queued message's own context.
						// Later sends, audits and hints then act on that message, and after the
						// loop the field keeps the last drained context.
						mMessageContext = queueMsgContext.getMsgContext();	
						
						boolean tempNeedSendRVtoPP = true;
						if( mMessageContext instanceof EBXMLIBMsgContext ){
							EBXMLTransactionContext tempTransCtx = 
							(EBXMLTransactionContext)((EBXMLIBMsgContext)mMessageContext).getCurrentTransactionContext();
							if (tempTransCtx.isPing() || tempTransCtx.isStatusRequest()) {
								tempNeedSendRVtoPP = false;
							}
						}
						
						// A queued message marked Timeout is sent only when it is an initiator
						// response. Either way it is counted as sent and removed, so the loop does
						// not stall on it.
						if (status.equalsIgnoreCase(
								"Timeout")) {
							if (msgType.equalsIgnoreCase(
									"INITIATOR.RESPONSE")) {
								//send RV Content to PP;
								try {
									// The configured dispatch interval is waited before each
									// queued message, on the current thread.
									Thread.sleep(dispatchWaitTime); //the interval
								} catch (Exception ex) {
									trace.error(ex.toString());
									trace.trace(ex);
								}
								
								if(tempNeedSendRVtoPP) {
									sendRVtoPP(tempRmd,	pid,hints, trace);
								}
								
							}
						} else {
							try {
								Thread.sleep(dispatchWaitTime); //the interval
							} catch (Exception ex) {
								trace.error(ex.toString());
								trace.trace(ex);
							}
							//Send the RV to PP;
							
							if(tempNeedSendRVtoPP) {
								sendRVtoPP(tempRmd,	pid,hints, trace);
							}
						}
						//Update the lastToPPSeqNo in Conversation Queue
						trace.info("Update Conversation Queue:" 
								+ messageContext.getConversationID() + ":" + temp);
						// Drained entries are updated with a null expiration, while the message
						// that matched uses the conversation expiration.
						converQueAccess.updateConverQue(
								messageContext.getConversationID(), -1, temp, null, null);
						//Remove the message from the queue;
						trace.info("Remove MessageContext, ConversationID:" 
								+ messageContext.getConversationID() + " seqNo:" 
								+ temp);
						msgQueAccess.removeMsgQueInfo(
								messageContext.getConversationID(), temp, msgType);
					}
				} while (msgEntry != null);
			} else if (msgSeqNo > lastToPPSeqNo + 1) {
				//The message arrived ahead of its turn; queue it until the gap is filled.
				converQueAccess.updateConverQue(messageContext.getConversationID(), 
						-1, -1, null, converExpiration);
				handleTimeOutMsg(messageContext, rmd, opinfo, msgQueAccess, msgSeqNo, msgType,trace);
			} else if (msgSeqNo < lastToPPSeqNo + 1) {
				String errMsg = " received a message with a sequenceNo ( " 
						+ msgSeqNo + " ) not larger than lastToPPSeqNo ( " 
						+ lastToPPSeqNo + " ). The messageid is " 
						+ messageContext.getMessageId();
				trace.error(errMsg);
			}
			}
		} catch (B2BException b2be){
			// Any queue failure is reported through the ebXML error path with EBXML-173616, under
			// the request or response state that matches msgType.
			String errCode = EBXMLUtil.getErrorCode("EBXML-173616"); 
			String errMsg = EBXMLUtil.getErrorDescription("EBXML-173616", null) + " details: " + b2be.toString();
		    if(msgType.equalsIgnoreCase("RESPONDER.REQUEST"))
		       ebXMLAuditLogForError("REQUEST_SENT_TO_PP", errCode, errMsg, trace);
		    else
		       ebXMLAuditLogForError("RESPONSE_SENT_TO_PP", errCode, errMsg, trace);
		}
	}
	
	/**
	 * This Method is used to store the message context into 
	 * Message Queue, when the sequence number is larger than lastToPPSeqNO+1;
	 * @param messageContext
	 * @param rmd
	 * @param opinfo
	 * @param msgQueAccess
	 * @param msgSeqNo
	 */
	private void handleTimeOutMsg(EBXMLIBMsgContext messageContext, 
			RequestMsgData rmd,
			EBXMLOperationInfo opinfo, IMsgQueAccess msgQueAccess, 
			int msgSeqNo, String msgType,BCTrace trace) {
		try {
			// The deadline is the message timestamp plus the request action's time-to-live in
			// minutes; 60L keeps the product in long arithmetic. Example: timestamp T with ttl 5
			// gives a deadline of T + 300,000 ms. A message past its deadline is still stored,
			// marked Timeout, and a responder request also raises error EBXML-173620.
			long currentDate = (new Date()).getTime();
			
			EBXMLAction action = opinfo.getRequestAction();
			int ttl = action.getTimeToLive();
			long weit = messageContext.getTimeStamp() + ttl * 60L * 1000;
			if (currentDate >= weit) {
				msgQueAccess.storeMsgQueInfo(messageContext.getConversationID(), 
						msgSeqNo, msgType, "Timeout", 
						weit, rmd, messageContext);
				if (msgType.equalsIgnoreCase("RESPONDER.REQUEST") ){
					String errCode = EBXMLUtil.getErrorCode("EBXML-173620"); 
					String errMsg = EBXMLUtil.getErrorDescription("EBXML-173620", null);
					ebXMLAuditLogForError("REQUEST_SENT_TO_PP", errCode, errMsg, trace);
				}
			} else {
				msgQueAccess.storeMsgQueInfo(
						messageContext.getConversationID(), 
						msgSeqNo, msgType, 
						"Waiting", 
						weit, rmd, messageContext);
			}
		} catch (B2BException b2be) {
			String errCode = EBXMLUtil.getErrorCode("EBXML-173616"); 
			String errMsg = EBXMLUtil.getErrorDescription("EBXML-173616", null) + " details: " + b2be.toString();
			if(msgType.equalsIgnoreCase("RESPONDER.REQUEST"))
			    ebXMLAuditLogForError("REQUEST_SENT_TO_PP", errCode, errMsg, trace);
			else
			    ebXMLAuditLogForError("RESPONSE_SENT_TO_PP", errCode, errMsg, trace);
			
		}
	}
	
	/**
	 * Reads the expireQueue value of the ebXML protocol from the receiving participant, or from
	 * the default host when no receiving participant is set. Any failure, such as a missing
	 * property or a value that is not an Integer, keeps the default of 1000.
	 * getConverQueExpiration reads the value as days.
	 */
	private int getHostQueuedConverExpiration(EBXMLIBMsgContext messageContext) {
		int expiration = 1000; // by default
		try{
			IParticipant p = messageContext.getToParticipant();
			if(p == null){
				p = RuntimeBootstrap.sGetInstance().getConfigHandle()
						.getPProfileStore()
						.getDefaultHost();
			}
			Map values =  p.getEnabledProtocolByName("ebXML").getProperties();
			IPropertyValue expirationI = (IPropertyValue)values.get("expireQueue");
			expiration = ((Integer)expirationI.getValue()).intValue();
		} catch(Exception e) {
			// do nothing
		}
		return expiration;
	}
	
	/**
	 * Audits a responder request that was sent to the private process under state
	 * REQUEST_SENT_TO_PP, with resend type ResponderRequest. The status is PENDING, except for
	 * notify operations, which end here as COMPLETED or ERROR depending on the error flag.
	 */
	private void logRequestMsgSentToBo(Object rawSentMsg,BCTrace trace) { 
		boolean hostInitiates = getHostInitiates();
		
		setAuditAuxFields();
		setAuditAuxFields_ex("Request");
		
		String logDescription = EBXMLUtil.getLogDescription("EBXML-170161", null);
		
		String status = "PENDING";
		EBXMLTransactionContext trans = (EBXMLTransactionContext)((IBMessageContext)mMessageContext).getCurrentTransactionContext();
		String resendType = "ResponderRequest";
		if(trans != null){
			EBXMLOperationInfo opinfo = trans.getOperationInfo();
			if(opinfo != null){
				String type = opinfo.getOperationType();
				if(type != null && type.equals("notify")){
					if(trans.isErrorOccur())
						status = "ERROR";
					else{
						status = "COMPLETED";
					}
				}
			}
		}
		
		EBXMLUtil.auditLog(mMessageContext,
				"REQUEST_SENT_TO_PP", status, logDescription,
				 rawSentMsg, resendType, null, ((EBXMLIBMsgContext)mMessageContext).getSequenceNo()+ "",
				hostInitiates, trace);
	}
	
	/**
	 * Audits an initiator response that was sent under state RESPONSE_SENT_TO_PP. Only the success
	 * path applies the operation-level auxiliary fields.
	 */
	private void logReponseMsgSentToBo(Object rawSentMsg,BCTrace trace) {
		boolean hostInitiates = getHostInitiates();
		
		setAuditAuxFields();
		String logDescription = EBXMLUtil.getLogDescription("EBXML-170163", null);
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)((IBMessageContext)mMessageContext)
		.getCurrentTransactionContext();
		if(trContext.isErrorOccur()){
			EBXMLUtil.auditLog(mMessageContext, "RESPONSE_SENT_TO_PP", "ERROR",
					logDescription, rawSentMsg, null, null, ((EBXMLIBMsgContext)mMessageContext).getSequenceNo() + "", 
					hostInitiates, trace);
		}else{
		setAuditAuxFields_ex("Response");
		EBXMLUtil.auditLog(mMessageContext, "RESPONSE_SENT_TO_PP", "COMPLETED",
				logDescription, rawSentMsg, null, null, ((EBXMLIBMsgContext)mMessageContext).getSequenceNo() + "", 
				hostInitiates, trace);
		}
	}
	/**
	 * Returns false only when there is no message context; otherwise the transaction context is
	 * cast and read, so it must be present.
	 */
	private boolean getHostInitiates() {
		boolean hostInitiates = false;
		if (mMessageContext != null) {
			if(((EBXMLTransactionContext) ((IBMessageContext) mMessageContext)
					.getCurrentTransactionContext()).isHostInitiated())
				hostInitiates = true;
		}
		return hostInitiates;
	}
	/**
	 * Sends the private process an advisory matching the message type. Types 1 and 2 use info
	 * descriptions. Type 6 maps exceptions with the message's own ID as the first argument. Type 4
	 * reports the error list, for example the severity followed by ",First error Code=" and the
	 * code. Type 5 uses EBXML-173612. Any other type sends nothing.
	 */
	public void sendAdvisoryToPP(int messageState, String pid, int hints, BCTrace trace) {
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		
		String statusCode = null;
		String statusMsg = null;
		
		switch (messageContext.getMessageType()) {
		case 1:
		    statusCode = EBXMLUtil.getErrorCode("EBXML-171653"); 
		    statusMsg = EBXMLUtil.getInfoDescription("EBXML-171653", null);
		    break;
		case 2:
			statusCode = EBXMLUtil.getErrorCode("EBXML-171651");
			statusMsg = EBXMLUtil.getInfoDescription("EBXML-171651", null);
			break;
		case 6:
			String[] args = { messageContext.getMessageId(), "" };
			if (messageContext.getBusinessException() != null) {
				args[1] = messageContext.getBusinessException().getReason();
			}
			if (messageContext.getExceptionType() == null) {
				statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
			} else if (messageContext.getExceptionType().equals("receiptExcepiton")) {
				statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", args);
			} else if (messageContext.getExceptionType().equals("acceptanceException")) {
				statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", args);
			} else {
				statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", args);
			}
			break;
			
		case 4:
			String[] args2 = new String[1];
			args2[0] = messageContext.getErrorList().getSeverity() + ",First error Code=" + messageContext.getErrorList().getFirstErrorCode();
			statusCode = EBXMLUtil.getErrorCode("EBXML-173613");
			statusMsg = EBXMLUtil.getErrorDescription("EBXML-173613", args2);
			break;
			
		case 5:	
			statusCode = EBXMLUtil.getErrorCode("EBXML-173612");
			statusMsg = EBXMLUtil.getErrorDescription("EBXML-173612", null);
			break;
		
		}
		if (statusCode != null) {
			RequestMsgData advisoryBoMsg = EBXMLUtil.formatAdvisoryBoMsgData(messageContext, messageContext,
					this, statusCode, statusMsg, "ADVISORY.SIGNALS", pid, hints, trace);
			
			sendRVtoPP(advisoryBoMsg, pid, hints, trace);

		}
	}
	
	public int sendBoMsgToPP(String protocolType, String pid, int hints, BCTrace trace) {
		// The hints set for this pid while the message was handled are returned to the caller.
		handleAsyncMessage(pid, hints, trace);
		return getCurrentHints(pid); 
	}

	/**
	 * Turns the expireQueue setting into the absolute expiry time passed to the conversation
	 * queue.
	 */
	private Long getConverQueExpiration(EBXMLIBMsgContext messageContext) {
		int expirationDays = getHostQueuedConverExpiration(messageContext);
		Long expiration;
		// A non-positive setting means the conversation entry gets no expiry (null). Otherwise
		// each unit of the setting adds one day, 24*60*60*1000 = 86,400,000 ms, to the current time.
		if (expirationDays <= 0) {
			expiration = null;
		}else {
		Date d = new Date();
		// With the default of 1000, the expiry lands 86,400,000,000 ms after now; the 24L literal
		// keeps the whole product in long arithmetic.
		expiration = new Long(d.getTime() + expirationDays 
				* 24L * 60 * 60 * 1000);
		}
		return expiration;
	}
	
	/**
	 * Wait time between queued messages sent by sSendOrderMsg, read from the ebXML protocol
	 * property ebxml.sequence.iterateWait with a default of 5000 ms. A configured value of zero or
	 * less is replaced by 5000.
	 */
	private long getSequenceMsgDispatchWaitTime(
			EBXMLIBMsgContext messageContext) {
	
		IConfigReader configReader = messageContext.getConfigReader();
		Map pprops = configReader.getProtocolProperties("ebXML");
		long intervalMillsSecond = EBXMLUtil.sGetInt(pprops.get(
				"ebxml.sequence.iterateWait"),
				5000);
		if (intervalMillsSecond <= 0) {
			intervalMillsSecond = 5000L;
		}
		return intervalMillsSecond;
	}
	
	protected PrivateRequestInfo getPrivateSmartRouteInfo() {
		IBMessageContext mc = (IBMessageContext)getMessageContext();
		EBXMLTransactionContext tc = (EBXMLTransactionContext)(mc.getCurrentTransactionContext());
		// Returns null when there is no transaction context or no operation info.
		if ((mc != null) && (tc != null) && (tc.getOperationInfo() != null)) {
			boolean inited = tc.isHostInitiated();
			boolean flag = "mshSignalsOnly".equals(tc.getSyncReplyMode());
			String protocol = tc.getProtocolName();
			String fromName = tc.getFromPartnerName();
			String toName = tc.getToPartnerName();
			String host = tc.getHostName();
		    
			flag = false;
			// The host is expected to be the sender of host-initiated exchanges and the receiver
			// of the others; when it is not, the names are swapped. Example: an inbound exchange
			// with toName partnerB and host hostA swaps, so the request is built with from
			// partnerB.
			if (inited) {
				if (!fromName.equals(host)) {
					flag = true;
				}
			} else {
				if (!toName.equals(host)) {
					flag = true;
				}
			}
			// need to swap the delivered in From/To Party in PrivateRequest
			if (flag) {
				String s = null;
				s = fromName;
				fromName = toName;
				toName = s;
			}
			String opId = tc.getOperationInfo().getOpID();
			// The direction follows who started the exchange: outbound when the host initiated it,
			// inbound otherwise.
			String direction = inited ? "outbound" : "inbound";
			
			PrivateRequestInfo pri = new PrivateRequestInfo(protocol, fromName, toName, direction, opId);
			return  pri;
		}
		return null;
	}
 }
