/*
 * Handles the receipt-acknowledgment step of an ebMS3 transaction on the inbound and outbound
 * sides. Each handler reads the EBMS3TransactionContext from the service's current message context
 * and returns an int hint. An inbound receipt is checked for orphan, direction, pattern, duplicate
 * and stale cases before its status hint is recorded. Replies are then built either synchronously
 * or through the async reply context, depending on the sync reply mode. Outbound receipts are
 * packaged and, in callback mode with an ack requested, hibernated along with their inbound
 * context, while sync replies from the partner either end the transaction or pass it on to
 * validation.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.pf.EBXMLIBMSH;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

public class ReceiptAckStateProcessor extends EBMS3StateProcessorAdapter {

	private static final long serialVersionUID = -8071611724586884817L;

	/**
	 * Sends the advisory before any check, so rejected receipts are still advised. Failures throw
	 * StaleOrInvalidMsgException; otherwise 8 is returned.
	 */
	public int handleAsyncMsgInMsh(EBMS3IBMSHService service, EBXMLIBMSH
			ibmsh, String execStateID, int prevHints, BCTrace trace) {
		int hints = 8;
		EBMS3IBMsgContext msgContext = (EBMS3IBMsgContext) service.getMessageContext();
		EBMS3TransactionContext txContext =
			(EBMS3TransactionContext)
			msgContext.getCurrentTransactionContext();

		service.sendAdvisoryToPP(execStateID, prevHints, trace);
		
		// A transaction without operation info is an orphan, and its duplicate-transaction entry
		// is removed before throwing.
		if(txContext.getOperationInfo()==null){
			txContext.removeDuptransactionEntry(trace);
			throw new StaleOrInvalidMsgException("orphan receipt");
		}
		
		// A receipt is accepted only when isHostInitiated equals isRequest; for example,
		// host-initiated with processRequest false is rejected. A responseOnly receipt reply
		// pattern is also rejected.
		boolean isHostInitiated = txContext.isHostInitiated();
		boolean isRequest = txContext.isProcessRequest();

		// Check direction
		if (!isHostInitiated && isRequest || isHostInitiated && !isRequest) throw new StaleOrInvalidMsgException("invalid receipt");
		
		// Check if a receipt ack can be expected
		if ("responseOnly".equals(txContext.getRequestAction().getReceiptReplyPattern())) throw new StaleOrInvalidMsgException("invalid receipt");

		// Stash the status
		if (txContext.isBizReceiptRequested()) {
			// Host-initiated uses status 4, otherwise 16384. A duplicate passes only if an ack is
			// requested. A new receipt is stale if the transaction is already past this status and
			// no ack is requested. Accepted duplicates also record the hint.
			int currentStatus = isHostInitiated ? 4 :
				16384;
				if (msgContext.isDuplicated()) {
					if (!txContext.isAckRequested()) throw new StaleOrInvalidMsgException("duplicate receipt");
				} else {
					if (txContext.isAfterStatusHint(currentStatus)  && !txContext.isAckRequested()) throw new StaleOrInvalidMsgException("stale receipt");
				}
				txContext.setStatusHint(currentStatus);
		}

		return hints;

	}
	
	/*
	 * creates the sync reply for a requested ack in sync reply mode "response",
	 * otherwise answers with an empty 204 reply
	 */
	@Override
	public int createSyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		// A packaged receipt reply is built only when an ack is requested and the sync reply mode
		// is response. The status is 64 if host-initiated, otherwise 1024. The second audit entry
		// logs the ack without a message and reports COMPLETED for duplicates. Both paths return
		// 2.
		int hints = 8;
		EBMS3TransactionContext txContext =
			(EBMS3TransactionContext)service.getMessageContext().getCurrentTransactionContext();
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
		
		if (txContext.isAckRequested() && "response".equals(txContext.getSyncReplyMode())) {
			int status = 64;
		
			if (!txContext.isHostInitiated()) {
				status = 1024;
			}
			hints = ibmsh.createAndSetSyncReply(execStateID, prevHints, trace);
			String state = "PENDING";
			String description = "Message packaged";
			service.auditLog("PACKAGED_RECEIPT", state, description, 
					service.getSyncReply().getReplyMsg(), trace);
			txContext.setStatusHint(status);
			
			//this is just the ACK
			description = EBMS3Util.getLogDescription("EBXML-170191", null);
			state = ibMsgContext.isDuplicated() ? "COMPLETED" : "PENDING";
			service.auditLog("PACKAGED_RECEIPT", state, description, 
					null, trace);
			return 2;
		}
	
		SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204", "No Content");
		service.setSyncReply(reply);
		hints = 2;
		return hints;
		
	}

	@Override
	public int createAsyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		// Only callback mode with an ack requested sets the async reply context and returns its
		// hint, recording status 32 if host-initiated or 1024 otherwise. Every other case returns
		// 8 and changes nothing.
		EBMS3TransactionContext txContext =
			(EBMS3TransactionContext)service.getMessageContext().getCurrentTransactionContext();
		if ((!txContext.isAckRequested())) {
			return 8;
		}
		if ("callback".equals(txContext.getSyncReplyMode())) {
			int status = 32;
			if (!txContext.isHostInitiated()) {
				status = 1024;
			}
			int hint = ibmsh.setAsyncReplyContext(execStateID, prevHints, trace);
			txContext.setStatusHint(status);
			return hint;
		}
		return 8;
	}

	@Override
	public int handleAsyncMsgInBmh(EBMS3IBBMHService service, String execStateID,
			int prevHints, BCTrace trace) {
		// No inbound business-message work is done in this state, and the hint is always 64.
		return 64;
	}

	@Override
	public int packageMessage(EBMS3OBMSHService obmService, EBMS3OBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) throws Exception {
		// Passes status 64 if host-initiated, otherwise 1024. A returned hint of 64 skips both the
		// audit entry and hibernation.
		int hints = 8;
		EBMS3TransactionContext txContext =
			(EBMS3TransactionContext)obmService.getMessageContext().getCurrentTransactionContext();

		if (txContext.isHostInitiated()) {
			hints = obmsh.packageMessage( 64, execStateID, prevHints, trace);
		} else {
			hints = obmsh.packageMessage(1024, execStateID, prevHints, trace);
		}
		
		if (hints != 64) {
			String status = "PENDING";
			String description = "Message packaged";
			obmService.toDoAuditLog("PACKAGED_RECEIPT", status, description, null,
					obmService.getMessageContext().getBusinessMsg().getMessage(), trace);
			doHibernate(obmService, obmsh, execStateID, prevHints, trace);
		}
		return hints;
	}

	/**
	 * Always prepares the context and cleans files, but stores records only in callback mode with
	 * an ack requested. There the message context must be an EBMS3IBMsgReplyContext. Durations are
	 * configured in minutes and converted to milliseconds, so 30 becomes 1,800,000.
	 */
	private void doHibernate(EBMS3OBMSHService obmService, EBMS3OBMSH
			obmsh, String execStateID, int prevHints, BCTrace trace) {

		EBMS3TransactionContext txContext =
			(EBMS3TransactionContext)obmService.getMessageContext().getCurrentTransactionContext();

		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
		obmService.getMessageContext().prepareToHybernate();
		if (obmService instanceof EBMS3OBMSHService) {
			(obmService).cleanupFiles(true);
		}

		if ( "callback".equals(txContext.getSyncReplyMode()) && txContext.isAckRequested()) {
			EBMS3IBMsgReplyContext replyContext = (EBMS3IBMsgReplyContext) obmService.getMessageContext();
			IBMessageContext inboundContext = replyContext.getInboundContext();
			try {
				
				if (txContext.isHostInitiated()) {
					
					// If the transaction had a different earlier hibernation ID, a copy is stored
					// under that ID with no retries and status 65536. Its expiry is made relative
					// to now: timeToWait plus timestamp minus current time. For example, 1,800,000
					// with a timestamp 60,000 ms ago gives 1,740,000.
					String oldHibernationID = txContext.getOldHibernationID();
				
					if ((oldHibernationID != null) && !oldHibernationID.equals(hiberId)) {
						// re-hibernate the transaction under its previous hibernation id
						txContext.hibernateParam(null, 0 /* no retrys */, 65536, opInfo.getResponseAction().getPersistDuration() * 60 * 1000, false);
						expiry = txContext.getTimeToWait();
						// Adjusting to get the correct relative time for suspension
						expiry += txContext.getTimeStamp() - System.currentTimeMillis();
						EBXMLHibernation.hibernateTransaction(oldHibernationID, expiry, txContext, trace);
						
					}
					// save the inbound context separately from the reply context
					EBMS3IBMsgReplyContext ibReplyContext = (EBMS3IBMsgReplyContext) obmService.getMessageContext();
					// The inbound context is stored as its own message record. It is detached from
					// the reply context before that context is stored and reattached afterwards,
					// so the reply record leaves it out.
					IBMessageContext ibMessageContext = ibReplyContext.getInboundContext();
					txContext.setIbMsgHiberID(EBXMLHibernation.hibernateMessage(txContext.getHibernationID(), 
							txContext.getOperationInfo().getResponseAction().getPersistDuration() * 60 * 1000, ibMessageContext, trace));
					ibReplyContext.setInMsgContext(null);
					// now save the result of the packaging
					String mhID = EBXMLHibernation.hibernateMessage(hiberId, opInfo.getResponseAction().getPersistDuration() * 60 * 1000
							, obmService.getMessageContext(), trace);
					obmService.cleanupFiles(false);
					// Records status 4, with retries and wait taken from the response action. This
					// expiry is used as getTimeToWait returns it, without the relative adjustment.
					txContext.hibernateParam(mhID, opInfo.getResponseAction().getMaxNumRet(), 4,
							opInfo.getResponseAction().getTimeToWaitMshReceipt() * 60 * 1000, false);
					expiry = txContext.getTimeToWait();
					EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
					ibReplyContext.setInMsgContext(ibMessageContext);
				
				} else {
						// save the inbound context separately from the reply context
						EBMS3IBMsgReplyContext ibReplyContext = (EBMS3IBMsgReplyContext) obmService.getMessageContext();
						// Same sequence as the host-initiated branch, minus the earlier-ID copy.
						// It uses the request action's durations and retries and status 8192.
						IBMessageContext ibMessageContext = ibReplyContext.getInboundContext();
						txContext.setIbMsgHiberID(EBXMLHibernation.hibernateMessage(txContext.getHibernationID(), 
								txContext.getOperationInfo().getRequestAction().getPersistDuration() * 60 * 1000, ibMessageContext, trace));
						ibReplyContext.setInMsgContext(null);
						// hibernate the message
						String mhID = EBXMLHibernation.hibernateMessage(hiberId, opInfo.getRequestAction() .getPersistDuration()
								* 60 * 1000, obmService.getMessageContext(), trace);
						obmService.cleanupFiles(false);
						// hibernate the transaction
						txContext.hibernateParam(mhID, opInfo.getRequestAction() .getMaxNumRet(), 8192, 
								opInfo.getRequestAction().getTimeToWaitMshReceipt() * 60 * 1000, false);
						expiry = txContext.getTimeToWait();
						EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
						ibReplyContext.setInMsgContext(ibMessageContext);
		
					}
			} catch (B2BException e) {
				// Reattaches the inbound context captured before the try, so a failure partway
				// through leaves it attached. The error is audit-logged and not rethrown, so
				// packageMessage still returns its hint.
				replyContext.setInMsgContext(inboundContext);
				trace.error("Error hibernating outbound message. " + e.getMessage());
				String state = "PACKAGED_RECEIPT";
				String []params = {e.getMessage()};
				String errorCode = EBMS3Util.getErrorCode("EBXML-173701");
				String errorMsg = EBMS3Util.getErrorDescription("EBXML-173701", params);
				obmService.ebXMLAuditLogForError(state, errorCode, errorMsg, null, trace);
			}
		}


	}

	@Override
	public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReplyContext,
			EBMS3OBMSHService service, EBMS3OBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) {
		// Types 5 and 4, logged as SoapFault and ErrorList, both set the error flag. Each forwards
		// a null reply to the initiator response if host-initiated or to the response ack
		// otherwise, removes hibernation and returns 64.
		EBMS3TransactionContext txContext =
			(EBMS3TransactionContext)service.getMessageContext().getCurrentTransactionContext();

		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
		MessageData msgData = null;
		if(service.getSyncReply() != null){
			msgData = service.getSyncReply().getReplyMsg();
		}
		if (syncReplyContext != null && syncReplyContext.getMessageType() == 5) {
			String  status = "ERROR";
			String description = "Received SoapFault from TP";
			if(txContext != null){
				txContext.setErrorOccur(true);
			}
			service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReplyContext, msgData, trace);

			if (txContext.isHostInitiated()) {
				service.toDoInitiatorResponse(null, execStateID, prevHints, trace);
			} else {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
			}
			txContext.removeHibernation(trace);
			return 64;
		}
		if (syncReplyContext != null && syncReplyContext.getMessageType() == 4) {
			String  status = "ERROR";
			String description = "Received ErrorList from TP";
			if(txContext != null){
				txContext.setErrorOccur(true);
			}
			service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReplyContext, msgData, trace);
			if (txContext.isHostInitiated()) {
				service.toDoInitiatorResponse(null, execStateID, prevHints, trace);
			} else {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
			}
			txContext.removeHibernation(trace);
			return 64;
		}
//		 special cases for non- SOAP:Fault, SOAP:ErrorList messages
		if ("response".equals(txContext.getSyncReplyMode()) && txContext.isAckRequested()) {
			// In response mode with an ack requested, a missing reply ends the transaction in the
			// same way but without setting the error flag.
			if (syncReplyContext == null) {
				if (txContext.isHostInitiated()) {
					service.toDoInitiatorResponse(null, execStateID, prevHints, trace);
				} else {
					service.toDoResponseAck(null, execStateID, prevHints, trace);
				}
				txContext.removeHibernation(trace);
				return 64;
			}

			// get status
			int status = 2;
			if (!txContext.isHostInitiated()) {
				status = 16384;
			}
			// Type 1 records status 2 if host-initiated or 16384 otherwise, then audits, advises
			// and forwards the reply. The returned hint comes from obmsh.validateMessage.
			if(syncReplyContext.getMessageType() == 1) {
				txContext.setStatusHint(status);
				String state = "PENDING";
				String description = EBMS3Util.getLogDescription("EBXML-170189", null);
				service.toDoAuditLog("RECEIPT_FROM_TP", state, description, syncReplyContext, msgData, trace);
				service.sendBoAdvisory(syncReplyContext, execStateID, prevHints, trace);			
				if (txContext.isHostInitiated()) {
					service.toDoInitiatorResponse(syncReplyContext, execStateID, prevHints, trace);
				} else {
					service.toDoResponseAck(syncReplyContext, execStateID, prevHints, trace);
				}
				int hints = obmsh.validateMessage(syncReplyContext, status, execStateID, prevHints, trace);
				return hints;
			} else {
				// Any other type is advised only when it is type 6. It is then forwarded and ends
				// with hibernation removed.
				if(syncReplyContext.getMessageType() == 6) {
					service.sendBoAdvisory(syncReplyContext, execStateID, prevHints, trace);
				}
				if (txContext.isHostInitiated()) {
					service.toDoInitiatorResponse(syncReplyContext, execStateID, prevHints, trace);
				} else {
					service.toDoResponseAck(syncReplyContext, execStateID, prevHints, trace);
				}
				// just cleanup
				txContext.removeHibernation(trace);
				return 64;
			}
		}

		// Reached in callback mode or when no ack is requested. Nothing is done and 8 is returned.
		return 8;
	}

	@Override
	public int hibernateOnReceivingMsg(EBMS3IBMSHService service, String execStateID, int prevHints, BCTrace trace) {
		// Resets the status hint to the stop status hint and stores the transaction with no
		// retries. Host-initiated one-way uses 65536 with the persist duration, host-initiated
		// two-way uses 16 with the time to perform, and otherwise 65536 with the persist duration
		// is used. Expiry is made relative to now; errors are only traced and 8 is always
		// returned.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext)
		service.getMessageContext().getCurrentTransactionContext();
		int hints = 8;
		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();
		EBMS3OperationInfo opInfo = txContext.getOperationInfo();
		service.getMessageContext().prepareToHybernate();
		txContext.setStatusHint(txContext.getStopStatusHint());
		if (txContext.isHostInitiated()) {
			if (opInfo.isOneWayTransaction()) {
				txContext.hibernateParam(null, 0 /* no retrys */, 65536, txContext.getCurrentAction().getPersistDuration() * 60 * 1000, false);
			} else {
				txContext.hibernateParam(null, 0 /* no retrys */, 16, txContext.getCurrentAction() .getTimeToPerform()
						* 60 * 1000, false);
			}

			// Adjusting to get the correct relative time for suspension
			expiry = txContext.getTimeToWait();
			expiry += txContext.getTimeStamp() - System.currentTimeMillis();
		} else {
			txContext.hibernateParam(null, 0, 65536, txContext.getCurrentAction().getPersistDuration() * 60 * 1000, false);
			// Adjusting to get the correct relative time for suspension
			expiry = txContext.getTimeToWait();
			expiry += txContext.getTimeStamp() - System.currentTimeMillis();
		}
		try {
			EBXMLHibernation.updateHibernation(hiberId, txContext, expiry, trace);
		} catch (B2BException e) {
			trace.error("Error hibernating outbound message. " + e.getMessage());
		}
		return hints;
	}

}
