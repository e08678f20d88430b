/*
 * Handles the response leg of an ebMS3 exchange. Each callback reads the current
 * EBMS3TransactionContext from the service's message context, acts on it, and returns an int hint
 * to its caller. On the inbound side, handleAsyncMsgInMsh first screens the response. The sync and
 * async reply methods then decide how a receipt goes back to the partner. The business-level
 * methods forward the response unless a business receipt is awaited. On the outbound side,
 * packageMessage adjusts flags, packages, audits and hibernates the transaction.
 * handleSyncReplyInMsh and hibernateOnReceivingMsg later consume the partner's answer and remove
 * that hibernation.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Each public method overrides a callback of EBMS3StateProcessorAdapter; callbacks not overridden
 * here run as that class defines them.
 */
public class ResponseStateProcessor extends EBMS3StateProcessorAdapter {

	private static final long serialVersionUID = -665515542192642011L;

	@Override
	public int handleAsyncMsgInMsh(EBMS3IBMSHService service,
			EBMS3IBMSH ibmsh, String execStateID, int prevHints,
			BCTrace trace) {
		// 8 is returned only when every check below passes; any failed check throws
		// StaleOrInvalidMsgException instead of returning.
		int hints = 8;
		EBMS3IBMsgContext msgContext = (EBMS3IBMsgContext) service
				.getMessageContext();
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) msgContext
				.getCurrentTransactionContext();

		// The request flag is cleared before any check, so the context is marked as a response
		// even when a later check throws.
		txContext.setProcessRequest(false);

		
		// A missing operation info means no matching transaction; the duplicate-transaction entry
		// is removed first, then the message is rejected as an orphan.
		if (txContext.getOperationInfo() == null) {
			txContext.removeDuptransactionEntry(trace);
			throw new com.tibco.ax.ebms3.runtime.exception
			.StaleOrInvalidMsgException(
					"orphan response"); // it is a orphan response message.
		}

		EBMS3Action action = txContext.getResponseAction();
		if (action == null) {
			throw new com.tibco.ax.ebms3.runtime.exception
			.StaleOrInvalidMsgException(
					"invalid response");
		}

		
		// Only responses to host-initiated transactions are accepted here.
		if (!txContext.isHostInitiated()) {
			throw new  com.tibco.ax.ebms3.runtime.exception
			.StaleOrInvalidMsgException(
					"invalid response");
		}
	     String dupElimination = action.getDupElimination();
	     // The string literal is on the left, so a null setting gives false. "always" yields true,
	     // "perMessage" follows txContext.isDupElimination(), and "never" or any other value
	     // yields false.
	     boolean dupEliminated = "always".equals(dupElimination) || ("perMessage".equals(dupElimination) && txContext.isDupElimination());
	     // A duplicate is rejected only when elimination applies and no ack is requested. With an
	     // ack requested it passes on, and createSyncMshReply audits it as COMPLETED.
	     if (msgContext.isDuplicated() && dupEliminated && !txContext.isAckRequested()) {
	     	throw new  com.tibco.ax.ebms3.runtime.exception
	    	.StaleOrInvalidMsgException(
	    			"duplicate response");
	     }
		
		return hints;
	}

	@Override
	public int createSyncMshReply(EBMS3IBMSHService service,
			IBMSH ibmsh, String execStateID, int prevHints,
			BCTrace trace) {
		// hints : set the default value
		int hints = 8;

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) service
				.getMessageContext();

		// A receipt goes back on the open connection only when an ack is requested and the reply
		// mode is "response". Otherwise an empty HTTP 204 reply is set.
		if (txContext.isAckRequested()
				&& "response".equals(txContext.getSyncReplyMode())) {

			// createAndSetSyncReply must run before the audit, because the audit reads the reply
			// message back through service.getSyncReply().
			hints = ibmsh.createAndSetSyncReply(execStateID, prevHints,
					trace);

			// audit
			String status = "PENDING";
			String description = "Message packaged";

			service.auditLog("PACKAGED_RECEIPT", status, description, service
					.getSyncReply().getReplyMsg(), trace);

			// 32 is the same status hint createAsyncMshReply sets when the receipt goes back by
			// callback.
			txContext.setStatusHint(32);
			description = EBMS3Util.getLogDescription("EBMS3-170191", null);

			// This duplicate test uses the message context's dup-elimination flag, while
			// handleAsyncMsgInMsh uses the transaction context's flag.
			if (messageContext.isDuplicated()
					&& messageContext.isDupElimination()) {
				status = "COMPLETED";
			} else {
				status = "PENDING";
			}
			service.auditLog("RECEIPT_SENT_TO_TP", status, description, null,
					trace);

			return 2;

		} else {
			// The 204 reply carries no ebMS receipt; it only closes the synchronous exchange.
			SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(service
					.getMessageContext(), "204", "No Content");
			service.setSyncReply(reply);
			hints = 2;
		}

		return hints;
	}

	@Override
	public int createAsyncMshReply(EBMS3IBMSHService service,
			IBMSH ibmsh, String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();

		// This is the callback counterpart of createSyncMshReply: the receipt is deferred to an
		// async reply context only for ack-requested, "callback" mode transactions.
		if (txContext.isAckRequested()
				&& "callback".equals(txContext.getSyncReplyMode())) {

			int hint = ibmsh.setAsyncReplyContext(execStateID,
					prevHints, trace);

			txContext.setStatusHint(32);

			return hint;
		}

		// With no callback receipt to send, 8 is returned and the context is left unchanged.
		return 8;
	}

	@Override
	public MessageData createAsyncBmhReply(EBMS3IBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// This stays null when no business receipt is requested, so the caller gets no message to
		// send.
		MessageData asyncAckMsg = null;

		// if a delivery receipt is requested from initiator party,
		// a receipt message will be sent.
		if (txContext.isBizReceiptRequested()) {

			// The status hint and the receipt both use 64, so the context records the same state
			// the receipt is created with.
			txContext.setStatusHint(64);

			asyncAckMsg = service.createReceiptAck(
					64, execStateID,
					prevHints, trace);
		}

		return asyncAckMsg;
	}

	@Override
	public int handleAsyncMsgInBmh(EBMS3IBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// The protocol name is copied before the early return, so the context carries it on both
		// paths.
		String protocolName = service.getMessageContext()
				.getProtocolName();
		txContext.setProtocolName(protocolName);

		// when a delivery receipt is requested, the response is not forwarded here
		if (txContext.isBizReceiptRequested()) {
			// 4 is returned without forwarding the response; handleBmhAsyncAckReply forwards it
			// once the receipt has been sent.
			return 4;
		}

		return service.sendBoMsgToPP("INITIATOR.RESPONSE", execStateID,
				prevHints, trace);

	}

	@Override
	public int handleBmhAsyncAckReply(EBMS3IBBMHService service,
			String execStateID, int prevHints, BCTrace trace) {

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();

		// Forwarding rules: "response" mode always forwards; "callback" mode forwards only when no
		// ack was requested; any other or null mode does not forward.
		String syncMode = txContext.getSyncReplyMode();

		// forward the response once the receipt has been sent
		if ("response".equals(syncMode)
				|| ("callback".equals(syncMode) && !txContext
						.isAckRequested())) {
			service.sendBoMsgToPP(
					"INITIATOR.RESPONSE", execStateID, prevHints, trace);
		}

		// 64 is returned whether or not the response was forwarded, and the result of
		// sendBoMsgToPP is discarded.
		return 64;
	}

	@Override
	public int packageMessage(EBMS3OBMSHService service,
			EBMS3OBMSH obmsh, String execStateID, int prevHints,
			BCTrace trace) throws Exception {
		// set values for ack requested , dup elimination and ack signed
		prepareTransactionContextForResponse(service, obmsh, execStateID,
				prevHints, trace);

		int hints = obmsh.packageMessage(4096,
				execStateID, prevHints, trace);
			
		// When packaging returns 64, the audit, hibernation and security audit are all skipped,
		// and 64 is passed back unchanged.
		if (hints != 64) {
			// audit
			String status = "PENDING";
			String description = "Message packaged";
			service.toDoAuditLog("PACKAGED_RESPONSE", status, description,
					null, service.getMessageContext().getBusinessMsg()
							.getMessage(), trace);
			// doHibernate reports its own B2BException failures and does not rethrow them, so the
			// security audit below still runs.
			doHibernate(service, obmsh, execStateID, prevHints, trace);

			securityAuditLog(service, trace);
		}
		return hints;
	}

	private void securityAuditLog(EBMS3OBMSHService service, BCTrace trace) {
		MessageContext mContext = service.getMessageContext();
		EBMS3OBMsgContext messageContext = null;
		if (mContext instanceof EBMS3OBMsgContext) {
			messageContext = (EBMS3OBMsgContext) mContext;
		}
		String description = "N/A";
		boolean isUsernameAuthen = false;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		// For two-way push-and-pull, the username-token flag comes from the response action only
		// when the host did not initiate; otherwise it stays false.
		if (trContext.getOperationInfo().isTwoWayPushAndPull()){
			if (!trContext.isHostInitiated())
				isUsernameAuthen = trContext.getResponseAction().isRequireTWPullRespUsernameAuthen();
		} else {
			isUsernameAuthen = trContext.getCurrentAction().isRequireUsernameAuthen();
		}
		if (messageContext.isSigned() || messageContext.isEncrypted()
				|| messageContext.isCompressed() || isUsernameAuthen) {
			// Example: signed and compressed without a username token gives "Message is signed,
			// compressed,". This is trimmed and its last comma is replaced, giving "Message is
			// signed, compressed.".
			description = "Message is ";
			if (messageContext.isSigned()) {
				description += "signed, ";
			}
			if (messageContext.isEncrypted()) {
				description += "encryted, ";
			}
			if (messageContext.isCompressed()) {
				description += "compressed, ";
			}
			if (isUsernameAuthen) {
				// This part already ends with a period, so the comma fix-up below leaves such
				// descriptions unchanged.
				description +="added UsernameToken field.";
			}
			description = description.trim();
			if (description.endsWith(",")) {
				description = description.substring(0, description.length() - 1)
						+ ".";
			}
		}
		// "N/A" means no signing, encryption, compression or username token, and then no security
		// audit entry is written.
		if (!description.equals("N/A")) {
			EBMS3Util.auditLog(mContext, "SECURITY_MESSAGE", "PENDING",
					description, null, null, null, messageContext
							.getSequenceNo()
							+ "", true, trace);
		}
	}

	private void doHibernate(EBMS3OBMSHService service,
			EBMS3OBMSH obmsh, String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// hiberId and expiry are defaults. hiberId may be replaced below for push-and-pull, and
		// each branch that knows its wait time replaces expiry.
		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
                /**
                 * in pushAndPull, the response is hibernated with key of request message id
                 * so use the request message ID for hibernation.
                 */
                EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) service.getMessageContext();
                EBMS3TransactionContext trContext = (EBMS3TransactionContext)msgContext.getCurrentTransactionContext();
                if("pushAndPullTransaction".equals(msgContext.getOperationType())){
                    hiberId = trContext.getRequestMessageID();
                }

		// The message context is prepared before any branch, including the branches that write no
		// message into the hibernation store.
		service.getMessageContext().prepareToHybernate();
		String syncMode =txContext.getSyncReplyMode();
		boolean receiptRequired = txContext.isBizReceiptRequested();
		try {
		    // A "responseOnly" receipt pattern on the request action takes precedence over the
		    // sync reply mode.
		    if ("responseOnly".equals(txContext.getRequestAction().
                            getReceiptReplyPattern())) {
		    	service.cleanupFiles(true);
		    	txContext.hibernateParam(null, 0, 65536, 
					opInfo.getResponseAction().getPersistDuration() * 60 * 1000, true);
				expiry = txContext.getTimeToWait();
				// Expiry is the time still left: with timeToWait 600000 and a timestamp 5000 ms in
				// the past, 600000 + (-5000) = 595000.
				expiry += txContext.getTimeStamp() - System.currentTimeMillis();				 	
		    }	
		    else{
			// Only the callback branch with an ack requested stores the message itself and passes
			// its ID and a retry count. Every other branch passes null and 0.
			if ("callback".equals(syncMode))	{
			    /*
			     * need to check SyncReplyMode : callback
			     */	
			    if (txContext.isAckRequested()){
					/*
					 * need hibernation: AckRequested ? 
					 */	
					String mhID = EBMS3Hibernation.hibernateMessage(hiberId, opInfo
							.getResponseAction().getPersistDuration() * 60 * 1000, service
									.getMessageContext(), trace);
		
					// Files are kept in this branch (cleanupFiles(false)), since the hibernated
					// message may be resent. All other branches clean them up.
					service.cleanupFiles(false);
					txContext.hibernateParam(mhID, 
							opInfo.getResponseAction().getMaxNumRet(), 
							8192,
							opInfo.getResponseAction().getTimeToWaitMshReceipt() * 60 * 1000, true);
					// Here expiry is the full wait time, with no deduction for time already
					// elapsed, unlike the other branches.
					expiry = txContext.getTimeToWait();		    	
			    }	/*
			     * not AckRequested. Does not need hibernation. 
			     * bizReceiptRequested?
			     */
			    else if (receiptRequired) {
					// need waiting receipt status
					service.cleanupFiles(true);
					txContext.hibernateParam(null, 0, 8192, 
							opInfo.getResponseAction().getTimeToWaitBizReceipt() * 60 * 1000, true);
					expiry = txContext.getTimeToWait();
					expiry += txContext.getTimeStamp() - System.currentTimeMillis();		    	
			    }
			    else{
					// no hibernation
					service.cleanupFiles(true);
					txContext.hibernateParam(null, 0, 65536, 
							opInfo.getResponseAction().getPersistDuration() * 60 * 1000, true);
					expiry = txContext.getTimeToWait();
					expiry += txContext.getTimeStamp() - System.currentTimeMillis();	
			    }
			}
			else if ("response".equals(syncMode)){
			    if (receiptRequired) {
					// need waiting receipt status. do not resend response.
					service.cleanupFiles(true);
					txContext.hibernateParam(null, 0, 8192, 
							opInfo.getResponseAction().getTimeToWaitBizReceipt() * 60 * 1000, true);
					expiry = txContext.getTimeToWait();
					expiry += txContext.getTimeStamp() - System.currentTimeMillis();		    	
			    }
			    else{
					// no hibernation
					service.cleanupFiles(true);
					txContext.hibernateParam(null, 0, 65536, 
							opInfo.getResponseAction().getPersistDuration() * 60 * 1000, true);
					expiry = txContext.getTimeToWait();
					expiry += txContext.getTimeStamp() - System.currentTimeMillis();			    	
			    }
			}
	    }	
			// When the mode is neither "callback" nor "response" and the pattern is not
			// "responseOnly", the transaction is hibernated with the original
			// getHibernationTimeout value.
			EBMS3Hibernation.hibernateTransaction(hiberId, 
					expiry, txContext, trace);
		} catch (B2BException e) {
			// The failure is logged and audited under PACKAGED_RESPONSE but not rethrown, so
			// packageMessage still returns its packaging hints.
			trace
					.error("Error hibernating outbound message. "
							+ e.getMessage());
			String state = "PACKAGED_RESPONSE";
			String[] params = { e.getMessage() };
			String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
			String errorMsg = EBMS3Util
					.getErrorDescription("EBMS3-173701", params);
			service.ebXMLAuditLogForError(state, errorCode, errorMsg, null,
					trace);
		}
	}
        /**
         * On receiving the message, applies the stop status hint and removes the hibernation.
         */
        @Override
        public int hibernateOnReceivingMsg(EBMS3IBMSHService service, String execStateID, int prevHints, BCTrace trace) {
            final EBMS3TransactionContext txContext = (EBMS3TransactionContext)service.getMessageContext().getCurrentTransactionContext();
            int hints = 8;

            // The stop status hint is applied before removal, so it stays on the context even when
            // removal fails.
            txContext.setStatusHint(txContext.getStopStatusHint());

			try{
				 txContext.removeHibernation(trace);
			} 
			catch(Exception e){
				trace.error("Error delete hibernation TransactionContext. " + e.getMessage());
				// The audit state is set before the exception is built, so the error is recorded
				// against RESPONSE_FROM_TP.
				service.setCurrentAuditState("RESPONSE_FROM_TP");
		        String[] params={e.getMessage()};
		        String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
		        String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701",  params);
		        // Any exception from removal becomes an EBMS3RuntimeException with the
		        // EBMS3-173701 code, and the original is kept as its cause.
		        throw new EBMS3RuntimeException(errorCode, errorMsg, e);
	        }
            return hints;
        }

	@Override
	public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReply,
			EBMS3OBMSHService service, EBMS3OBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) {

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// msgData stays null when no sync reply is set; the audit calls below then receive null.
		MessageData msgData = null;
		if (service.getSyncReply() != null) {
			msgData = service.getSyncReply().getReplyMsg();
		}

		// soap fault from the partner
		if ((syncReply != null)
				&& (syncReply.getMessageType() == 5)) {
			String status = "PENDING";
			String description = "Received SoapFault from TP";
			service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReply,
					msgData, trace);
			service.toDoResponseAck(null, execStateID, prevHints, trace);
			txContext.removeHibernation(trace);
			return 64;
		}
		// error list from the partner
		if ((syncReply != null)
				&& (syncReply.getMessageType() == 4)) {
			String status = "PENDING";
			String description = "Received ErrorList from TP";
			service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReply,
					msgData, trace);
			service.toDoResponseAck(syncReply, execStateID, prevHints, trace);
			txContext.removeHibernation(trace);
			return 64;
		}

		// an acknowledgment is expected on the synchronous reply
		if (txContext.isAckRequested()
				&& "response".equals(txContext.getSyncReplyMode())) {

			// If no reply arrives although one is expected, the exchange is closed. For
			// push-and-pull the hibernation is kept, while for every other operation type it is
			// removed.
			if (syncReply == null) {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
				
				if (!"pushAndPullTransaction".equals(txContext.getOperationInfo().getOperationType()))
					txContext.removeHibernation(trace);
				
				return 64;
			}
			
			// acknowledgment
			if (syncReply.getMessageType() == 1) {

				// The status hint is set before validation, and validateMessage receives the same
				// 8192.
				txContext.setStatusHint(8192);

				int hints = obmsh.validateMessage(syncReply,
						8192, 
						execStateID, prevHints, trace);

				// audit
				String status = "PENDING";
				String description = EBMS3Util.getLogDescription("EBMS3-170189",
						null);

				
				service.toDoAuditLog("RECEIPT_FROM_TP", status, description,
						syncReply, msgData, trace);
			
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
				
				service.toDoResponseAck(syncReply, execStateID, prevHints, trace);
				
				// For an acknowledgment, the hibernation is left in place, and the hints come from
				// validateMessage rather than a fixed value.
				return hints;
			}
			
			// any other reply ends the exchange and the hibernation is removed.
			if (syncReply.getMessageType() == 6) {
				// Only type 6 replies also raise a business advisory. Every other remaining type
				// is acknowledged and the hibernation is removed.
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
			}
			
			service.toDoResponseAck(syncReply, execStateID, prevHints, trace);

			txContext.removeHibernation(trace);

			return 64;
		}

		// if no response ack and no receipt is requested,
		// should notify response validated
		if (!txContext.isResponseAckRequested() && !txContext.isBizReceiptRequested()) {
			service.toDoResponseAck(null, execStateID, prevHints, trace);
		}

		return 8;

	}

	private void prepareTransactionContextForResponse(EBMS3OBMSHService service, EBMS3OBMSH obmsh, String execStateID,
			int prevHints, BCTrace trace) {
		
		EBMS3TransactionContext txContext = (EBMS3TransactionContext)service.getMessageContext().getCurrentTransactionContext();
		
		// Without a transaction context, nothing is changed and packaging proceeds with whatever
		// flags exist.
		if(txContext == null){
			return;
		}
		
		// Only ping and status-request responses have their flags rewritten. Other responses keep
		// the values already on the context.
		if( txContext.isPing() || txContext.isStatusRequest() ) {
			// Only "always" turns the response ack on; "perMessage" and every other value turn it
			// off.
			if(txContext.getResponseAction().getAckRequested().equals("always")) {
				txContext.setResponseAckRequested(true);
			} else if(txContext.getResponseAction().getAckRequested().equals("perMessage")) {
				txContext.setResponseAckRequested(false);
			} else {
				txContext.setResponseAckRequested(false);
			}
			
			// The ack-signed flag mirrors the response action's non-repudiation receipt setting.
			if(txContext.getResponseAction().getRequireNrMshReceipt()) {
				txContext.setAckSigned(true);
			} else {
				txContext.setAckSigned(false);
			}
			
			// As with the ack flag, only "always" turns dup elimination on; "never" and every
			// other value turn it off.
			if("never".equals(txContext.getResponseAction().getDupElimination())) {
				txContext.setDupElimination(false);
			} else if("always".equals(txContext.getResponseAction().getDupElimination())) {
				txContext.setDupElimination(true);
			} else {
				txContext.setDupElimination(false);
			}
		}	
	}
}
