/*
 * Implements the request-side ebMS3 state handlers: inbound MSH/BMH services and outbound MSH/BMH
 * services call these overrides at each step of an exchange and act on the integer hints returned.
 * Decisions are driven by the shared EBMS3TransactionContext, mainly the sync reply mode
 * ("response", "responseOnly", "callback"), the ack flags and the operation type. Several steps
 * persist the transaction through EBMS3Hibernation with an expiry in milliseconds, converted from
 * configured minutes or pulling seconds. Push-and-pull exchanges move through numbered push/pull
 * states and start a repeating timer task for pulling. Each step also writes audit entries through
 * the service or EBMS3Util.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.ReceiptException;
import com.tibco.ax.ebms3.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBBMHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.runtime.pullmsgsfws.PullSFMessageAccess;
import com.tibco.ax.ebms3.security.WSSUtil;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.InterComponentException;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides handlers for states involved with Message being sent by a
 * Party initiating a Message Exchange.
 * 
 */
public class RequestStateProcessor extends EBMS3StateProcessorAdapter {

	private static final long serialVersionUID = -7071576565012773057L;

	@Override
	public int handleAsyncMsgInMsh(EBMS3IBMSHService service, EBMS3IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		// Default result when none of the checks below throws; the method returns 8 on every
		// normal path.
		int hints = 8;
		EBMS3IBMsgContext msgContext = (EBMS3IBMsgContext) service
				.getMessageContext();

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) msgContext
				.getCurrentTransactionContext();
		// Marks the context as a partner-initiated request being processed, with status hint 256,
		// before validation, so these values are already set when the orphan check throws.
		txContext.setProcessRequest(true);
		txContext.setHostInitiated(false);
		txContext.setStatusHint(256);
		// check if we have valid action
		if (txContext.getCurrentAction() == null) {
			txContext.removeDuptransactionEntry(trace);

			throw new StaleOrInvalidMsgException("orphan request");
		}
		String dupElimination = txContext.getRequestAction()
				.getDupElimination();
		// True only for the exact values "always" or "perMessage"; the literal is the receiver, so
		// a null dupElimination gives false instead of throwing.
		boolean dupEliminated = ("always"
				.equals(dupElimination) || "perMessage"
				.equals(dupElimination));
		if (msgContext.isDuplicated()) {
			if (dupEliminated) {
			}
		}
		return hints;
	}

	@Override
	public int createSyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		int hints = 8;

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();

		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) service
				.getMessageContext();

		// A synchronous two-way exchange returns 8 without setting a sync reply in this step.
		if ("synchronous".equals(txContext.getCurrentAction()
				.getResponseReplyPattern())
				&& txContext.getOperationInfo().isTwoWayTransaction())
		{
			return hints;
		}

		// the initiator asked only for the response message; a duplicate
		// gets the stored reply or an empty response
		String syncMode = txContext.getSyncReplyMode();
		// In "responseOnly" mode only an eliminated duplicate gets a reply here; any other message
		// returns 8 with no reply set.
		if ("responseOnly".equals(syncMode)) {
			if (messageContext.isDuplicated()
					&& txContext.isDupElimination()) {
				// Looks up the reply stored for the last duplicate entry and reuses the message ID
				// that the lookup reports, so the answer to the duplicate carries that ID.
				EBMS3DupDetectAccessImpl dupDetectImpl = EBMS3DupDetectAccessImpl
						.getInstance();
				SyncReply reply = dupDetectImpl.retrieveReply(
						messageContext.getAuditContext(),
						txContext.getLastDuptransactionEntry(), trace);
				if (service.getMessageContext() instanceof EBMS3IBMsgContext) {
					((EBMS3IBMsgContext) service.getMessageContext())
							.setCurrentMessageID(dupDetectImpl.getMessageId());
				}
				// A stored reply is audited as already sent and completed; with none stored the
				// duplicate gets an empty HTTP 204 reply.
				if (reply != null) {
					String tempState = "RESPONSE_SENT_TO_TP";
					String description = EBMS3Util.getLogDescription(
							"EBMS3-170165", null);
					service.auditLog(tempState, "COMPLETED",
							description, reply.getReplyMsg(), trace);
				} else {
					reply = HandlerUtil.sCreateHTTPSyncReply(
							service.getMessageContext(), "204", "No Content");
				}
				// Returns 2 only once a reply is set; if the 204 helper yields null the method
				// falls through and returns 8.
				if (reply != null) {
					service.setSyncReply(reply);
					return 2;
				}
			}

			return hints;
		}

		// A receipt is packaged when an ack is asked for in "response" mode; pull requests take
		// this path whatever the mode, because the pulled message goes back on the same
		// connection.
		if ((txContext.isAckRequested() && "response"
				.equals(syncMode)) || messageContext.isPullRequest()) {
			if ("synchronous".equals(txContext.getCurrentAction().getResponseReplyPattern())&& txContext.getOperationInfo().isTwoWayTransaction()) {
				return hints;
			}
			// package the receipt, or the pull response
			hints = ibmsh.createAndSetSyncReply(
					execStateID, prevHints, trace);

			String status = "PENDING";

			if (messageContext.isPullRequest()) {
				// Hibernates the inbound pull request and sends the advisory before the audit
				// entries are written.
				doHibernate(service, execStateID, prevHints, trace);
				sendAdvisory(service, messageContext, txContext, trace);
				// no receipt expected: remove the pulled message from the store
				boolean needReceipt = (txContext.getOperationInfo()
						.isTwoWayPushAndPull()) ? txContext
						.isResponseAckRequested() : txContext
						.isRequestAckRequested();
				if (!needReceipt) {
					String pullMsgTransacID = txContext.getSFMsgTransID();
					// Without a stored-message transaction ID nothing is removed; a failure while
					// removing is traced and does not stop the reply.
					if (pullMsgTransacID != null) {
						try {
							ISFMessageAccess access = PullSFMessageAccess
									.getInstance();
							PullSFMessageAccess sfAccess = (PullSFMessageAccess) access;
							sfAccess.removeMessage(pullMsgTransacID);
						} catch (Exception e) {
							trace.error(e.getMessage());
						}
					}
				}
			}
			String description = "Message packaged";
			if (messageContext.isPullRequest()) {
				// A pull reply is logged as PACKAGED_RESPONSE with the raw bytes of the reply and
				// status hint 4096, naming the pulling participant in the description.
				txContext.setStatusHint(4096);
				String[] params = { messageContext.getFromParticipantName() };
				description = EBMS3Util.getLogDescription("EBMS3-170164",
						params);
				// an eliminated duplicate is marked as completed
				if (messageContext.isDuplicated() && messageContext.isDupElimination()) {
					// An eliminated duplicate is logged as COMPLETED rather than PENDING.
					status = "COMPLETED";
				}
				EBMS3Util.auditLog(messageContext,
						"PACKAGED_RESPONSE",
						status, description, service.getSyncReply()
						.getReplyMsg().getMsgAsBytes(), null, null, "", true,
						trace);
			} else {
				// For a receipt, PACKAGED_RECEIPT is logged first, then the security audit, then
				// status hint 512 and RECEIPT_SENT_TO_TP.
				service.auditLog("PACKAGED_RECEIPT",
						status, description, service.getSyncReply()
						.getReplyMsg(), trace);
				securityReceiptAuditLog(service, trace);

				txContext.setStatusHint(512);
				description = EBMS3Util.getLogDescription("EBMS3-170191", null);
				// an eliminated duplicate is marked as completed
				if (messageContext.isDuplicated() && messageContext.isDupElimination()) {
					status = "COMPLETED";
				}
				service
						.auditLog("RECEIPT_SENT_TO_TP",
								status, description, null, trace);
			}
		} else {
			// Neither a receipt nor a pull reply is due, so the partner gets an empty 204 and the
			// result is 2.
			SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(
					service.getMessageContext(), "204", "No Content");
			service.setSyncReply(reply);
			hints = 2;
		}
		return hints;
	}

	/**
	 * Receipt signed and encrypted audit log 
	 * 
	 * @param service
	 * 				the EBMS3 inbound service
	 */
	private void securityReceiptAuditLog (EBMS3IBMSHService service, BCTrace trace) {	
		// Writes one SECURITY_RECEIPT entry choosing among three descriptions: signed and
		// encrypted, only signed, or only encrypted; an unsigned, unencrypted message writes no
		// entry.
		MessageContext mContext = service.getMessageContext();
		EBMS3IBMsgContext messageContext = null;
		 if (mContext instanceof EBMS3IBMsgContext) {
			 messageContext = (EBMS3IBMsgContext) mContext;
		} 
		 
		// "N/A" marks that no security description was chosen, and the check below skips the audit
		// in that case.
		String description = "N/A";
		
		if(messageContext.isSigned() && messageContext.isEncrypted()){
			description=EBMS3Util.getLogDescription("EBMS3-170217", null);
		}else if (messageContext.isSigned()) {
	    	description=EBMS3Util.getLogDescription("EBMS3-170218", null);
		}else if (messageContext.isEncrypted()) {
			description=EBMS3Util.getLogDescription("EBMS3-170219", null);
		}
		
		if(!description.equals("N/A")){
		 	// The message sequence number is passed as text by concatenation with an empty string.
		 	EBMS3Util.auditLog(mContext, "SECURITY_RECEIPT",
	  				"PENDING",description , null, null, null, messageContext.getSequenceNo()+"", true,trace);
		}
	}
	
	@Override
	public int createAsyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		
		// Picks the asynchronous MSH reply: 64 where an earlier or other step already answers, the
		// callback reply context when a receipt is due by callback, otherwise 8.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) service
					.getMessageContext();
		// special case when the message is Init response for pushAndPull.
		if ("pushAndPullTransaction"
				.equals(messageContext.getOperationType())
					&& txContext.getPushPullState() == 4
					&& !txContext.isResponseAckRequested()) {
			String state = "RESPONSE_SENT_TO_TP";
			String des = EBMS3Util.getLogDescription("EBMS3-170165",
					null);
			EBMS3Util.auditLog(messageContext, state,
						"COMPLETED", des, null,
						"InitiatorResponse", null, "-1", true,
						trace);
			txContext.removeHibernation(trace);
			return 64;
		} 
		
		// Pull requests were answered synchronously in createSyncMshReply, so nothing is sent
		// asynchronously.
		if (messageContext.isPullRequest()) {
			return 64;
		}		
		// An eliminated duplicate in "responseOnly" mode was already given its stored reply or a
		// 204 synchronously, so it ends here too.
		if (messageContext.isDuplicated() && txContext.isDupElimination()
				&& "responseOnly".equals(txContext.getSyncReplyMode())) {
			return 64;
		}
		
		if (txContext.isAckRequested()) {
			if ("callback"
					.equals(txContext.getSyncReplyMode())) {
				// The receipt goes back by callback: the inbound MSH sets the async reply context
				// and status hint 512 is recorded.
				int hint = ibmsh.setAsyncReplyContext(execStateID, prevHints, trace);
				txContext.setStatusHint(512);
				return hint;
			}
		}
		return 8;
	}

	@Override
	public MessageData createAsyncBmhReply(EBMS3IBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {
		// Returns a receipt only for a one-way operation with an ack requested in "callback" mode;
		// every other case returns null.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// create Receipt
		MessageData asyncAckMsg = null;
		String syncMode = txContext.getSyncReplyMode();
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
		if (txContext.isAckRequested() && opInfo.isOneWayTransaction()
				&& "callback".equals(syncMode)) {
			// Status hint 1024 is recorded and the same value is passed when building the receipt.
			txContext.setStatusHint(1024);
			asyncAckMsg = service.createReceiptAck(
					1024,
					execStateID, prevHints, trace);
		}
		return asyncAckMsg;
	}

	@Override
	public int handleAsyncMsgInBmh(EBMS3IBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {
		// Forwards an inbound request to the private process, hibernating the transaction first
		// unless it is a ping or status request.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) service.getMessageContext();
		String protocolName = messageContext.getProtocolName();
		// Copies the protocol name from the message onto the transaction context.
		txContext.setProtocolName(protocolName);
		// When a response ack is requested, only two-way push-and-pull continues; other operations
		// return 4 without forwarding.
		if (txContext.isResponseAckRequested()) {
			if (!txContext.getOperationInfo().isTwoWayPushAndPull())
				return 4;
		}
		int hints = 64;
		if (txContext.isPing() || txContext.isStatusRequest()) {

			// Ping and status requests are forwarded with no hibernation, since no later message
			// is waited for.
			hints = service.sendBoMsgToPP(
					"RESPONDER.REQUEST", execStateID, prevHints, trace);
		} else {
			try {
				EBMS3OperationInfo opInfo = txContext.getOperationInfo();
				if (!opInfo.isNotify()) {
					// A non-notify operation waits for a business response: status 131072 and a
					// wait of the response action's time to perform, in milliseconds, e.g. 5
					// minutes gives 5 * 60 * 1000 = 300000.
					txContext.hibernateParam(null, 0,
							131072,
							opInfo.getResponseAction().getTimeToPerform() * 60
									* 1000, false);
					long expiry = txContext.getTimeToWait();
					if (opInfo.isTwoWayPushAndPull()
							&& !txContext.isHostInitiated()) {
						// A two-way push-and-pull request the host did not start uses the pull max
						// wait time, in minutes, as the expiry instead.
						expiry = txContext.getPullMaxWaitTime() * 60 * 1000;
					}
					String hiberId = txContext.getClosure();
					service.getMessageContext().prepareToHybernate();
					EBMS3Hibernation.hibernateTransaction(hiberId, expiry,
							txContext, trace);
				} else {
					// A notify operation keeps the transaction for the request action's persist
					// duration under status 65536.
					txContext.hibernateParam(null, 0,
							65536,
							opInfo.getRequestAction().getPersistDuration() * 60
									* 1000, false);
					long expiry = txContext.getTimeToWait();
					String hiberId = txContext.getClosure();
					service.getMessageContext().prepareToHybernate();
					EBMS3Hibernation.hibernateTransaction(hiberId, expiry,
							txContext, trace);
				}
				// Hibernation comes before forwarding, so a B2BException from it skips the send,
				// is audited as an error, and the method returns 64.
				hints = service.sendBoMsgToPP(
						"RESPONDER.REQUEST", execStateID, prevHints,
						trace);
			} catch (B2BException ex) {
				String state = "REQUEST_SENT_TO_PP";
				String[] params = new String[] { ex.getMessage() };
				String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
				String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701",
						params);
				service.ebXMLAuditLogForError(state, errorCode, errorMsg, trace);
			}
		}
		return hints;
	}

	@Override
	public int handleBmhAsyncAckReply(EBMS3IBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();

		// Forwards the request to the private process after the ack step, when a business receipt
		// is due and no MSH receipt was requested by callback.
		String syncMode = txContext.getSyncReplyMode();

		// && binds tighter than ||, so this reads bizReceipt && ("response" || ("callback" &&
		// !ack)); "response" mode passes regardless of the ack flag.
		if (txContext.isBizReceiptRequested() && ("response".equals(syncMode) || "callback".equals(syncMode) && txContext.isAckRequested() == false)) {
			// Proceeds only while processing a request and when handleInternalService returns
			// false.
			if (txContext.isProcessRequest() && !handleInternalService(service, execStateID,
						prevHints, trace)) {
				try {
					EBMS3OperationInfo opInfo = txContext.getOperationInfo();
					// Two-way operations wait for the response action's time to perform under
					// status 131072; one-way operations keep the transaction for the persist
					// duration under 65536.
					if (!opInfo.isOneWayTransaction()) {
						txContext
								.hibernateParam(
										null,
										0,
										131072,
										opInfo.getResponseAction()
												.getTimeToPerform() * 60 * 1000,
										false);
						long expiry = txContext.getTimeToWait();

						String hiberId = txContext.getClosure();
						service.getMessageContext().prepareToHybernate();
						EBMS3Hibernation.hibernateTransaction(hiberId, expiry,
								txContext, trace);
					} else {
						txContext
								.hibernateParam(
										null,
										0,
										65536,
										opInfo.getRequestAction()
												.getPersistDuration() * 60 * 1000,
										false);
						long expiry = txContext.getTimeToWait();

						String hiberId = txContext.getClosure();
						service.getMessageContext().prepareToHybernate();
						EBMS3Hibernation.hibernateTransaction(hiberId, expiry,
								txContext, trace);
					}

					// The hints from the send are not kept; this method returns 64 whether or not
					// it forwards.
					service.sendBoMsgToPP("RESPONDER.REQUEST",
							execStateID, prevHints, trace);
				} catch (B2BException ex) {
					String state = "REQUEST_SENT_TO_PP";
					String[] params = new String[] { ex.getMessage() };
					String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
					String errorMsg = EBMS3Util.getErrorDescription(
							"EBMS3-173701", params);
					service.ebXMLAuditLogForError(state, errorCode, errorMsg, trace);
				}

			}
		}
		return 64;
	}

	@Override
	public int packageMessage(EBMS3OBMSHService service, EBMS3OBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) throws Exception 
	{
		// Packages the outbound request, audits it, and hibernates it unless it is a pull
		// transaction or waits to be pulled; the hints from obmsh decide the result.
		int hints = obmsh.packageMessage(1, execStateID,
				prevHints, trace);
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		
		// A result of 64 from packaging skips the audit, hibernation and security audit.
		if(hints!=64)
		{
			String  status = "PENDING";
			String description = "Message packaged";
			service.toDoAuditLog("PACKAGED_REQUEST",
			status, description, null, service.getMessageContext()
					.getBusinessMsg().getMessage(), trace);
			
			if (!(txContext.getOperationInfo().getOperationType().equals("pullTransaction"))
					&& !(((EBMS3OBMsgContext)service.getMessageContext()).isToBePulled())){				
				// A push-and-pull operation hibernates only on its initialisation and only outside
				// push/pull state 3; other operations always hibernate here.
				if ("pushAndPullTransaction"
						.equals(txContext.getOperationInfo().getOperationType())) 
				{
					if(txContext.getPushPullInit()
							&& txContext.getPushPullState() != 3){
						// for initialization of push and pull operation, hibernate, waiting response.					
						txContext.setPushAndPullInit(false);
						txContext.setPushPullState(1);
						doHibernate(service, obmsh, execStateID,prevHints, trace);
						txContext.setPushAndPullInit(false);				
					}
					
				}else {
					doHibernate(service, obmsh, execStateID, prevHints,trace);
				}
			}
			securityAuditLog(service , trace); 
		}
	
		return hints;
	}
	
	/**
	 * Outbound security auditLog per message
	 * 
	 * @param service the EBMs3 outbound service
	 * @param trace the trace
	 */
	private void securityAuditLog (EBMS3OBMSHService service, BCTrace trace) {
		
		// Builds one SECURITY_MESSAGE description listing every protection applied to the outbound
		// message, and skips the audit when there is none.
		MessageContext mContext = service.getMessageContext();
		EBMS3OBMsgContext messageContext = null;
		 if (mContext instanceof EBMS3OBMsgContext) {
			 messageContext = (EBMS3OBMsgContext) mContext;
		} 	
		String description = "N/A";
		boolean isCompress=false;
		boolean isUsernameAuthen=false;
		boolean isATOOrSBRSAMLSecurity = false;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext)messageContext.getCurrentTransactionContext();
		
    	EBMS3OperationInfo opInfo = trContext.getOperationInfo();
    	boolean isCompress_operation = opInfo.getCompressDoc();
    	
		// Compression is counted only when the payload map holds a non-null "ATTACHMENT" entry and
		// the operation compresses documents.
		HashMap payload = messageContext.getPayloadInfo();
		if(payload!=null && !payload.isEmpty()){
			Object att= payload.get("ATTACHMENT");
			
			if(att!=null && isCompress_operation){
				isCompress=true;
			}
		}
		
		// True when the host itself sends the pull in a two-way push-and-pull exchange, which
		// happens in push/pull state 3.
		boolean isPullingOfTwoway = trContext.getOperationInfo().isTwoWayPushAndPull() &&
						   trContext.isHostInitiated() &&
						   trContext.getPushPullState() == 3;
		
		   
		// Two-way push-and-pull reads one of three username-token flags: the pull-request flag for
		// the host's pull, the request action's flag while processing a request in state 1,
		// otherwise the pull-response flag.
		if(trContext.getOperationInfo().isTwoWayPushAndPull()) {
			 if(isPullingOfTwoway){
				  isUsernameAuthen = trContext.getResponseAction().isRequireTWPullReqUsernameAuthen();
			 }else if (trContext.isProcessRequest() && trContext.getPushPullState() == 1) {
				  isUsernameAuthen=trContext.getRequestAction().isRequireUsernameAuthen();
			 }else{
				  isUsernameAuthen = trContext.getResponseAction().isRequireTWPullRespUsernameAuthen();
			 }
		}else{
			isUsernameAuthen = trContext.getCurrentAction().isRequireUsernameAuthen();
		}
		
		isATOOrSBRSAMLSecurity = trContext.getCurrentAction().isRequireATOOrSBRSAMLSecurity();

		// Each applied item adds a word plus ", ", e.g. signed and compressed gives "Message is
		// signed, compressed, ", which trim turns into "...compressed," and the substring turns
		// into "Message is signed, compressed.".
		if(messageContext.isSigned() || messageContext.isEncrypted() || isCompress ||
				 isUsernameAuthen || isATOOrSBRSAMLSecurity){
			description="Message is ";

			if(messageContext.isSigned()){
				description = description+"signed" +", ";
			}
			if(messageContext.isEncrypted()){
				description = description+"encrypted" +", ";
			}
			if(isCompress) {
				description = description+"compressed"+ ", ";
			}
			if(isUsernameAuthen) {
				description = description+"added UsernameToken field"+ ", ";
			}
			if(isATOOrSBRSAMLSecurity) {
				description = description+"added ATO/SBR SAML Security"+ ", ";
			}
			description = description.trim();
			if (description.endsWith(",")) {
				description = description.substring(0, description.length()-1)+".";
			}
		}
		if(!description.equals("N/A")){
			EBMS3Util.auditLog(mContext, "SECURITY_MESSAGE",
	  				"PENDING",description , null, null, null, messageContext.getSequenceNo()+"", true,trace);
		}
	}	

	private void doHibernate(EBMS3OBMSHService service, EBMS3OBMSH obmsh,String execStateID, int prevHints, BCTrace trace) {
		// Sets hibernation parameters and the expiry for an outbound request according to the sync
		// reply mode, then hibernates the transaction under its hibernation ID.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		String syncMode = txContext.getSyncReplyMode();		
		boolean receiptRequired = txContext.isResponseAckRequested();
		String hiberId = txContext.getHibernationID();
		// Default expiry, used as is only in the last branch for synchronous or no reply mode.
		long expiry = txContext.getHibernationTimeout();
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();

		
		// Prepares the message context before any message or transaction is hibernated below.
		service.getMessageContext().prepareToHybernate();
		try {
			if ("callback".equals(syncMode)) {
				// With an ack requested the message itself is stored for the persist duration so
				// it can be resent: the returned ID, the retry count and the MSH receipt wait go
				// in with status 2, and files are cleaned with false once it is stored.
				if (txContext.isAckRequested()) {
					String mhID = EBMS3Hibernation
							.hibernateMessage(
									hiberId,
									opInfo.getRequestAction()
											.getPersistDuration()
											* 60
											* 1000,
									service.getMessageContext(), trace);
					txContext.hibernateParam(mhID, opInfo
							.getRequestAction().getMaxNumRet(),
							2,
							opInfo.getRequestAction().getTimeToWaitMshReceipt()
									* 60 * 1000, false);
					expiry = txContext.getTimeToWait();
					service.cleanupFiles(false);
				} else if (receiptRequired) {
					service.cleanupFiles(true);
					txContext.hibernateParam(null, 0,
							4,
							opInfo.getRequestAction().getTimeToWaitBizReceipt()
									* 60 * 1000, false);
					expiry = txContext.getTimeToWait();
					// Subtracts the time already spent since the context timestamp, e.g. a 600000
					// ms wait with a timestamp 2000 ms ago leaves 598000 ms.
					expiry += txContext.getTimeStamp()
							- System.currentTimeMillis();
				} else {
					service.cleanupFiles(true);
					// One-way keeps the transaction for the persist duration under 65536; a
					// synchronous two-way sets no parameters; other cases wait the time to perform
					// under 16.
					if (opInfo.isOneWayTransaction()) {
						txContext
									.hibernateParam(
											null,
											0,
											65536,
											opInfo.getRequestAction().getPersistDuration()
													* 60 * 1000, false);
					} else if (txContext.getOperationInfo().isTwoWayTransaction()
							&& "synchronous".equals(txContext
									.getRequestAction()
									.getResponseReplyPattern())) {
						// synchronous two-way: no hibernation parameters are set
					} else {
						txContext.hibernateParam(null, 0,
								16,
								opInfo.getRequestAction().getTimeToPerform()
										* 60 * 1000, false);
					}
					expiry = txContext.getTimeToWait();
					expiry += txContext.getTimeStamp()
							- System.currentTimeMillis();
				}
				EBMS3Hibernation.hibernateTransaction(hiberId, expiry, txContext,
						trace);
			} else if ("response".equals(syncMode)) {
				// In "response" mode files are cleaned with true first; the ack branch stores the
				// message and cleans again with false.
				service.cleanupFiles(true);
				if (txContext.isAckRequested()) {
					String mhID = null;
					
					mhID = EBMS3Hibernation
								.hibernateMessage(
									hiberId,
									opInfo.getRequestAction()
											.getPersistDuration()
											* 60
											* 1000,
									service.getMessageContext(), trace);
					txContext.hibernateParam(mhID, opInfo
							.getRequestAction().getMaxNumRet(),
							2,
							opInfo.getRequestAction().getTimeToWaitMshReceipt()
									* 60 * 1000, false);
					expiry = txContext.getTimeToWait();
					service.cleanupFiles(false);
				} else if (receiptRequired && !opInfo.isTwoWayPushAndPull()) {
						txContext.hibernateParam(null, 0,
							4,
							opInfo.getRequestAction().getTimeToWaitBizReceipt()
									* 60 * 1000, false);
					expiry = txContext.getTimeToWait();
					expiry += txContext.getTimeStamp()
							- System.currentTimeMillis();
				} else {
					if (opInfo.isOneWayTransaction()) {						
							txContext.hibernateParam(null, 0,
									65536,
									opInfo.getRequestAction()
											.getPersistDuration() * 60 * 1000, false);
					} else if (opInfo.isTwoWayTransaction()) {
						// A two-way operation always has its message stored, but the ID is linked
						// into the parameters only when the reply pattern is "asynchronous".
						String mhID = EBMS3Hibernation
								.hibernateMessage(
										hiberId,
										opInfo.getRequestAction()
												.getPersistDuration()
												* 60 * 1000,
										service.getMessageContext(), trace);
							if("asynchronous".equals(
									txContext.getRequestAction()
									.getResponseReplyPattern())) {
								txContext.hibernateParam(mhID, 0,
										16,
										opInfo.getRequestAction()
										.getTimeToPerform() * 60 * 1000, false);
							}
					} else {
						txContext.hibernateParam(null, 0,
								16,
								opInfo.getRequestAction().getTimeToPerform()
										* 60 * 1000, false);
					}
					//branch for pull 
					if (opInfo.isTwoWayPushAndPull()) {
						txContext
								.setPushPullState(2);
						txContext
								.setStopStatusHint(2);
						expiry = txContext.getPullingInterval() * 1000;
						txContext.setPullComplete(true);
						//set up pulling interval
						startPullingPeriod(txContext,trace);
						String mhID = null;
						// The outbound message is stored for pulling only when the operation is
						// not two-way, so mhID stays null otherwise.
						if(!opInfo.isTwoWayTransaction()){
							//save out bound msg for pulling
							mhID = EBMS3Hibernation
							.hibernateMessage(
									hiberId,
									expiry,
									service.getMessageContext(),trace);
						}
						txContext.hibernateParam(mhID, opInfo.getRequestAction()
								.getMaxNumRet(),
								2, (int)expiry, false);
						service.cleanupFiles(false);
					} else {
						expiry = txContext.getTimeToWait();
						expiry += txContext.getTimeStamp()
								- System.currentTimeMillis();
					}
				}
				EBMS3Hibernation.hibernateTransaction(hiberId, expiry, txContext,
						trace);
			} else {
				service.cleanupFiles(true);
				// synchronous or none
				txContext.hibernateParam(null, 0,
						65536, opInfo
								.getRequestAction().getPersistDuration() * 60 * 1000, false);
				EBMS3Hibernation.hibernateTransaction(hiberId, expiry, txContext,
						trace);
			}
		} catch (B2BException e) {
			// A hibernation failure is traced and audited against PACKAGED_REQUEST but not
			// rethrown, so packageMessage carries on with its security audit and hints.
			trace.error("Error hibernating outbound message. "
					+ e.getMessage());
			String state = "PACKAGED_REQUEST";
			String[] params = new String[] { e.getMessage() };
			String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701",
					params);
			service.ebXMLAuditLogForError(state, errorCode, errorMsg, null,trace);
		}

	}

	private void doHibernate(EBMS3IBMSHService service, String execStateID, int prevHints, BCTrace trace) {
		// Hibernates a pull request together with its message, keeping them for the persist
		// duration of the pulled operation's request action.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service.getMessageContext().getCurrentTransactionContext();
		String hiberId = txContext.getHibernationID();
		
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
		long expiry= txContext.getHibernationTimeout();
		
		service.getMessageContext().prepareToHybernate();
		// Stays 0 when the context has no pulled operation info, so the message and parameters are
		// given 0 ms.
		int persistTime=0;
		EBMS3OperationInfo pushOpinfo=txContext.getPulledOperationInfo();
		if(pushOpinfo !=null){
			persistTime = pushOpinfo.getRequestAction().getPersistDuration();
		}
		try {		
			
			String mhID = EBMS3Hibernation.hibernateMessage(hiberId,
									persistTime* 60 * 1000,
									service.getMessageContext(),trace);
				
			// The stored message ID is kept on the context as its inbound hibernation ID and
			// linked in the parameters under status 8192.
			txContext.setIbMsgHiberID(mhID);
			txContext.hibernateParam(mhID, opInfo.getRequestAction()
							.getMaxNumRet(),
					8192, persistTime*60*1000, false);
										
			// The transaction uses the context's own hibernation timeout, not the persist time.
			EBMS3Hibernation.hibernateTransaction(hiberId, expiry, txContext,
							trace);
			
		} catch (B2BException e) {
			trace.error("Error hibernating outbound message. "
					+ e.getMessage());
			String state = "PACKAGED_REQUEST";
			String[] params = new String[] { e.getMessage() };
			String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701",
					params);
			service.ebXMLAuditLogForError(state, errorCode, errorMsg, null, trace);
		}

	}

	
	@Override
	public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReply,
			EBMS3OBMSHService service, EBMS3OBMSH obmsh, String execStateID,
			int prevHints, BCTrace trace) {
		// Handles the partner's synchronous reply to an outbound request, returning 64 once the
		// exchange ends for this message and other values while the workflow continues.
		int hints = 8;
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		boolean ackRequested = txContext.isAckRequested();
		String syncMode = txContext.getSyncReplyMode();
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
		
		MessageData msgData = null;
		// The current sync reply message, if any, is passed along with each audit entry below.
		if (service.getSyncReply() != null){
			msgData = service.getSyncReply().getReplyMsg();
		}
		
		// no synchronous reply and none expected
		if(syncReply == null
				&& opInfo.isOneWayTransaction()
				&& txContext.isRequestAckRequested() == false
				&& opInfo.getRequestAction().isBizReceiptRequested() == false)
		{
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
			return 64;
		}
		
		//if the responseMessage is SoapFault or ErrorList, don't wait any other message after this.
		if (syncReply!= null && (syncReply.getMessageType() == 5)){							
			String status = "PENDING";
			String description = "Received SoapFault from TP";
			service.toDoAuditLog("ERROR_FROM_TP",
					status, description, syncReply, msgData, trace);	
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);		
			txContext.removeHibernation(trace);		
			return 64;
		}
		// Type 4, audited as an ErrorList, is handled the same way as the SoapFault.
		if (syncReply!= null && (syncReply.getMessageType() == 4)){
			String status = "PENDING";
			String description = "Received ErrorList from TP";
			service.toDoAuditLog("ERROR_FROM_TP",
					status, description, syncReply, msgData, trace);
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints,
						trace);
			txContext.removeHibernation(trace);					
			return 64;
		}

		// "response" mode and synchronous two-way exchanges share this branch.
		if ("response".equals(syncMode)
				|| (opInfo.isTwoWayTransaction() && "synchronous"
						.equals(txContext.getRequestAction().getResponseReplyPattern()))) {
			if (syncReply == null) {

				service.toDoInitiatorResponse(syncReply, execStateID, prevHints,
						trace);
				// With no reply the hibernation is removed only for operations that are none of
				// one-way, two-way or two-way push-and-pull; those three keep waiting.
				if (!(opInfo.isOneWayTransaction()
						|| opInfo.isTwoWayTransaction() || opInfo
							.isTwoWayPushAndPull())) {
					txContext.removeHibernation(trace);
				}
				return 64;
			}

			// Type 1 with an ack requested is treated as the receipt; validateNR's hints overwrite
			// those of validateMessage.
			if(ackRequested && syncReply.getMessageType() == 1) {
				txContext.setStatusHint(2);
				hints = obmsh.validateMessage(syncReply, 2, execStateID, prevHints, trace);
				hints = obmsh.validateNR(syncReply, service, execStateID, prevHints, trace);
				String status = "PENDING";
				String description = EBMS3Util.getLogDescription("EBMS3-170189", null);
				service.toDoAuditLog("RECEIPT_FROM_TP",
						status, description, syncReply, msgData, trace);
				
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
				// Without a business receipt requested the receipt completes the exchange for the
				// initiator and the result becomes 64.
				if (opInfo.getRequestAction().isBizReceiptRequested() == false) {
					service.toDoInitiatorResponse(syncReply,
							execStateID, prevHints, trace);
					hints = 64;
				}
				if (opInfo.isTwoWayTransaction()) {
					if(ackRequested){
						// update hibernation to wait for the business response
						long expiry = txContext.getHibernationTimeout();
						txContext.setStatusHint(2);
						txContext.hibernateParam(null, 0,
								16, 
								txContext.getCurrentAction().getTimeToPerform() * 60 * 1000, false);
						expiry = txContext.getTimeToWait();
						expiry += txContext.getTimeStamp()
									- System.currentTimeMillis();
						String hiberId = txContext.getHibernationID();
						try {
							EBMS3Hibernation.updateHibernation(hiberId, txContext, expiry, trace);
						} catch (B2BException e) {
							trace
							.error("Error update or remove hibernation. "
									+ e.getMessage());
							String[] params = new String[] { e.getMessage() };
							String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
							String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701", params);
							// Unlike other hibernation failures in this class, an update failure
							// here is rethrown as EBMS3RuntimeException.
							throw new EBMS3RuntimeException(errorCode, errorMsg, e);
						}
					}
				}else if ("pushAndPullTransaction".equals
						(txContext.getOperationInfo().getOperationType())){
						// for push and pull ...
						try{						
							// Push-and-pull reloads the hibernated context, replacing the local
							// one, moves it to state 2, renews it for one pulling interval and
							// starts the pull timer; failures are only traced.
							txContext = (EBMS3TransactionContext)EBMS3Hibernation.fetchHiberTransaction(txContext.getHibernationID(), trace);
							txContext.setPushPullState(2);	
							long expire = txContext.getPullingInterval() * 1000;
							//update the status hint -- waiting for response
							EBMS3Hibernation.updateHibernation(txContext.getHibernationID(),txContext,expire, trace);
							
							// set up pulling interval
							startPullingPeriod(txContext,trace);
							
						}catch(B2BException be){
							trace
							.error("Error update or remove hibernation. "
									+ be.getMessage());
						}
				}else {
					// Other operation types need nothing after the receipt, so their hibernation
					// is removed.
					txContext.removeHibernation(trace);
				}
				return hints;
			}
			
			// Type 3, audited as the response from the partner; push-and-pull returns 8 without
			// validating or auditing here.
			if (syncReply.getMessageType() == 3){					
				if("pushAndPullTransaction".equals
						(txContext.getOperationInfo().getOperationType())){						
					return 8;
				}
				hints = obmsh.validateMessage(syncReply, 16, execStateID,
						prevHints, trace);
				
				if(ackRequested){
					service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
					txContext.setStatusHint(2);
				}
				String status = "PENDING";
				String description = "Received Response from TP";
				service.toDoAuditLog("RESPONSE_FROM_TP",
							status, description, syncReply, msgData, trace);
				
 		        // security audit log
 		        String security_des = WSSUtil.buildSecAuditMsg(syncReply);
 		        String security_result_des = WSSUtil.buildSecResultAuditMsg(syncReply);
 		        if (!security_des.equals("")){ 		        	
 		        	service.toDoAuditLog(
 		        			"SECURITY_INFO", "PENDING",
 		        			security_des, syncReply, msgData, trace);
 		        }
 		        if (!security_result_des.equals("")){
 		        	service.toDoAuditLog(
 		        			"SECURITY_PROCESSING", "PENDING",
 		        			security_result_des, syncReply, msgData, trace);
 		        }
				// allow biz response hibernation ...
				txContext.setStatusHint(16);
				return hints;

			}
			// Type 6 gets an advisory; every other type reaching here also answers the initiator,
			// and hibernation is kept only for two-way push-and-pull.
			if (syncReply.getMessageType() == 6) {
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
			}
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
			if (!txContext.getOperationInfo().isTwoWayPushAndPull()) {
				txContext.removeHibernation(trace);
			}
			return 64;

		} else if ("responseOnly".equals(syncMode)) {
			// "responseOnly" mode: no reply or any type other than 3 completes the exchange and
			// removes its hibernation, with type 6 validated and audited as an exception first.
			if (syncReply == null) {
				service.toDoInitiatorResponse(syncReply, execStateID, prevHints,
						trace);
				txContext.removeHibernation(trace);
				return 64;
			}
			if (syncReply.getMessageType() == 3) {
				hints = obmsh.validateMessage(syncReply, 16, execStateID,
						prevHints, trace);
				if(ackRequested){
					service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
					txContext.setStatusHint(2);
				}
				String status = "PENDING";
				String description = "Received Response from TP";
				service.toDoAuditLog("RESPONSE_FROM_TP",
							status, description, syncReply, msgData, trace);
				// allow biz response hibernation ...
				txContext.setStatusHint(16);
				return hints;
			}
			if (syncReply.getMessageType() == 6) {
				hints = obmsh.validateMessage(syncReply, 16, execStateID,
						prevHints, trace);
				String status = "PENDING";
				String description = "Received Exception from TP";
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
				service.toDoAuditLog("EXCEPTION_FROM_TP",
						status, description, syncReply, msgData, trace);
			}
			service.toDoInitiatorResponse(syncReply, execStateID, prevHints, trace);
			txContext.removeHibernation(trace);
			return 64;
		}
		// Any other sync reply mode returns 8 without acting on the reply.
		return 8;
	}

	@Override
	public int handleSyncReplyInBmh(EBMS3OBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		int hints = 64;
		// Applies in "response" mode or for a synchronous two-way exchange; otherwise nothing is
		// forwarded and 64 is returned.
		if ("response".equals(txContext.getSyncReplyMode())
				|| (("synchronous".equals(txContext.getRequestAction()
						.getResponseReplyPattern())) && txContext
						.getOperationInfo().isTwoWayTransaction())) {
		    try{
		    	if(txContext.getOperationInfo().isDocValidationInbound())
				{
					service.validateResponsePayload(16,
							execStateID, prevHints, trace);
				}
		    }catch(ReceiptException ex){
		    	// On a receipt exception the context leaves request processing, takes message type
		    	// 6, and a receipt-exception message is fed back from BMH to MSH; the response is
		    	// not forwarded to the private process.
		    	EBMS3OBMsgContext messageContext=
					(EBMS3OBMsgContext)service.getMessageContext();
				txContext.setProcessRequest(false);
				messageContext.setMsgType(6);
				try {
					InterCompCommunicator.sSimulateBMHToMSHMessage(new EBMS3OBMsgContext(messageContext, createReceiptException(service.getEBMS3SyncReplyContext(), trace)));
				} catch (InterComponentException e) {
					trace.error(e);					
				}
		    	
		    	return 64;
		    }
			
			service.sendBoMsgToPP(
					"INITIATOR.RESPONSE", execStateID, prevHints, 
					trace);
		}
		return hints;
	}

	private boolean handleInternalService(EBMS3IBBMHService service, String execStateID, int prevHints,
			BCTrace trace) {
		// Returns false for every input, so handleBmhAsyncAckReply goes on to hibernate and
		// forward the request.
		EBMS3TransactionContext txContext =(EBMS3TransactionContext) service.getMessageContext().getCurrentTransactionContext();
		
		return false;
	}	
	protected MessageData createReceiptException(MessageContext messageContext, BCTrace trace) {
		// Builds the receipt-exception message; status 2097152 and a new RFC 2822 message ID as
		// hibernation ID are set on the context before building, so they remain set even when
		// building fails and null is returned.
		MessageData md = new MessageData();
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext.getCurrentTransactionContext();
		trContext.setCurrentStatus(2097152);
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		AbstractMessage message = null;
		
		
		    try {
		    	message = EBXMLMessageFactory.createRecieptException(messageContext);
			} catch (EBXMLBuildException e) {				
				trace.error(e);
				return null;
			}
		
		md.setMessage(message);
		// The result is labelled as a SOAP XML message with subject "Exception".
		md.setContentType("application/soap+xml");
		md.setSubject("Exception");
		return md;
	}
	
    private void sendAdvisory(EBMS3IBMSHService service, EBMS3IBMsgContext messageContext,
    		EBMS3TransactionContext txContext,BCTrace trace){
    		
        // A null or empty MPC is reported as "default" in the advisory text.
        String mpc = messageContext.getMpc();
		if(mpc == null || StringUtils.equals(mpc, "")){
			mpc = "default";
		}
		String[] params = {mpc};
		String msg = EBMS3Util.getLogDescription("EBMS3-170225", params);
		
		String state = "200";
		String status = "PENDING";
		
		// The protocol name is set before the advisory is formatted from the context.
		txContext.setProtocolName("ebMS3");
		try {
			RequestMsgData formattedBoMsg = 
				EBMS3Util.formatAdvisoryBoMsgData(txContext,
						state, msg, "ADVISORY.SIGNALS", 
						"inbound", trace);
			BoCommunicator.sSendMsg(formattedBoMsg, null, null, trace);
		} catch (RuntimeTransportException e) {
			trace.error(e);
		}
		service.auditLog("ADVISORY_SENT_TO_PP",
				status, msg, null, trace);
	}
    
    private void startPullingPeriod(EBMS3TransactionContext trContext, BCTrace trace) {
    	    	
    	// Clears the pull-complete flag and starts a repeating pull task on the context, with the
    	// pulling interval read in seconds.
    	trContext.setPullComplete(false);
		// false makes the timer thread non-daemon, so it keeps the JVM running while scheduled;
		// the timer is handed to the task.
		Timer pullTimer = new Timer(false);
		PullingTask pullTask = new PullingTask(trContext, pullTimer,trace);
		long interval = trContext.getPullingInterval() * 1000;
		// Timer.schedule with a period runs at fixed delay: with an interval of 30 the task first
		// runs after 30000 ms, then 30000 ms after each previous run.
		pullTimer.schedule(pullTask, interval, interval);
		
	}
    
}
