/*
 * Handles the response leg of an exchange on both the inbound and outbound sides, with each
 * override called by StateEngine when the message type is a response. Inbound, it rejects orphan,
 * unexpected or duplicate responses, builds the synchronous or asynchronous acknowledgment that
 * the transaction context's ack and sync-reply settings ask for, and forwards the business message
 * to the process layer once any receipt ack is settled. Outbound, it sets the ack, signing and
 * duplicate flags for ping and status requests, packages the response, persists the transaction
 * with a mode-specific expiry, and handles the partner's synchronous reply. Every method reads and
 * updates the same EBXMLTransactionContext taken from the service's message context.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMSHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

public class ResponseStateProcessor extends StateProcessorAdapter {
	private static final long serialVersionUID = -665515542192642011L;

	@Override
	public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH ibmsh, String execStateID, int prevHints,
			BCTrace trace) {
		int hints = 8;

		EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) msgContext.getCurrentTransactionContext();
		// Cleared before any check so the transaction is not treated as a request even when one of
		// the checks below throws.
		txContext.setProcessRequest(false);

		// A response with no operation info has no matching request; its duplicate-tracking entry
		// is removed before the throw so it does not stay behind.
		if (txContext.getOperationInfo() == null) // orphan response
		{
			txContext.removeDuptransactionEntry(trace);
			throw new StaleOrInvalidMsgException("orphan response");
		}

		EBXMLAction action = txContext.getResponseAction();
		if (action == null) {
			throw new StaleOrInvalidMsgException("invalid response");
		}
		if (!txContext.isHostInitiated()) {
			throw new StaleOrInvalidMsgException("invalid response");
		}

		String dupElimination = action.getDupElimination();
		// True for "always", or for "perMessage" only when the transaction asked for duplicate
		// elimination; e.g. "perMessage" with isDupElimination() false gives false, and any other
		// value gives false.
		boolean dupEliminated = ("always".equals(dupElimination) || ("perMessage"
				.equals(dupElimination) && txContext.isDupElimination()));

		// A duplicate is still let through when an ack was requested, so the ack can be sent
		// again.
		if (msgContext.isDuplicated() && dupEliminated && !txContext.isAckRequested()) {
			throw new StaleOrInvalidMsgException("duplicate response");
		}
		return hints;
	}

	@Override
	public int createSyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh, String execStateID, int prevHints, BCTrace trace) {
		int hints = 8;

		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext)service.getMessageContext();

		// Only an ack requested in "mshSignalsOnly" mode gets a signal reply on the same
		// connection; every other case gets an empty HTTP 204 reply.
		if (txContext.isAckRequested() && "mshSignalsOnly".equals(txContext.getSyncReplyMode())) {
			hints = ibmsh.createAndSetSyncReply(execStateID, prevHints, trace);
			String status = "PENDING";

			String description = "Message packaged";
			service.auditLog("PACKAGED_ACK", status, description, service.getSyncReply()
					.getReplyMsg(), trace);

			// Status hint 32 is set after the reply is built and audited, and before the sent
			// entry is logged.
			txContext.setStatusHint(32);

			description = EBXMLUtil.getLogDescription("EBXML-170191", null);
			// A duplicate's ack is logged as COMPLETED rather than PENDING.
			if (messageContext.isDuplicated()) {
				status = "COMPLETED";
			} 

			service.auditLog("ACK_SENT_TO_TP", status, description, null, trace);
			// Returns 2 whatever hint createAndSetSyncReply gave, the same value as the 204 path
			// below.
			return 2;
		}

		SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204", "No Content");
		service.setSyncReply(reply);			
		
		hints = 2;

		return hints;
	}

	@Override
	public int createAsyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh, String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();
		// An ack is built asynchronously only when it was requested and the sync-reply mode is
		// "none"; otherwise 8 is returned and nothing is set up.
		if (txContext.isAckRequested() && "none".equals(txContext.getSyncReplyMode())) {
			int hint = ibmsh.setAsyncReplyContext(execStateID, prevHints, trace);
			txContext.setStatusHint(32);
			return hint;
		}

		return 8;
	}

	@Override
	public MessageData createAsyncBmhReply(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();
		MessageData asyncAckMsg = null;
		// Returns null when no receipt ack is required, so callers must allow a null result.
		if (txContext.isReceiptAckRequired()) {
			txContext.setStatusHint(64);
			asyncAckMsg = service.createReceiptAck(64, execStateID, prevHints, trace);
		}

		return asyncAckMsg;
	}

	@Override
	public int handleAsyncMsgInBmh(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();

		// When a receipt ack is due, the business message is not forwarded here;
		// handleBmhAsyncAckReply forwards it after the ack is sent.
		if (txContext.isReceiptAckRequired()) {
			return 4;
		} else {
			return service.sendBoMsgToPP("INITIATOR.RESPONSE", execStateID, prevHints, trace);
		}
	}

	@Override
	public int handleBmhAsyncAckReply(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();

		String syncMode = txContext.getSyncReplyMode();
		// Forwards on "mshSignalsOnly", or on "none" when no MSH ack was requested; it returns 64
		// whatever sendBoMsgToPP returns.
		if ("mshSignalsOnly".equals(syncMode)
				|| ("none".equals(syncMode) && !txContext.isAckRequested())) {
			service.sendBoMsgToPP("INITIATOR.RESPONSE", execStateID, prevHints, trace);
		}

		return 64;
	}

	@Override
	public int packageMessage(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID, int prevHints, BCTrace trace) {
		// Runs before packaging so the ack, signing and duplicate flags are already on the context
		// that obmsh.packageMessage gets.
		prepareTransactionContextForResponse(service, obmsh, execStateID, prevHints, trace);

		int hints = obmsh.packageMessage(4096, execStateID, prevHints, trace);

		// A result of 64 skips both the audit entry and the persistence step.
		if (hints != 64) {
			String status = "PENDING";
			String description = "Message packaged";
			service.toDoAuditLog("PACKAGED_RESPONSE", status, description, null, service
					.getMessageContext().getBusinessMsg().getMessage(), trace);
			doHibernate(service, obmsh, execStateID, prevHints, trace);
		}
		return hints;
	}

	private void doHibernate(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID, int prevHints, BCTrace trace) {
		// do persistence
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();

		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();

		EBXMLOperationInfo opInfo = txContext.getOperationInfo();

		// Called before any branch, so the context is readied even when no branch below matches.
		service.getMessageContext().prepareToHybernate();

		String syncMode = txContext.getSyncReplyMode();
		boolean receiptRequired = txContext.isReceiptAckRequired();
		try {
			// The request action's sync mode is tested before the transaction's own mode; a
			// "responseOnly" request always takes this branch.
			if ("responseOnly".equals(txContext.getRequestAction().getSyncMode())) {
				((EBXMLOBMSHService) service).cleanupFiles(true);
				txContext.hibernateParam(null, 0, 65536, 60000 * opInfo.getResponseAction()
						.getPersistDuration(), true);
				// Adding (creation time - now) counts the expiry from when the transaction was
				// created; e.g. a wait of 600000 on a transaction made 1000 earlier gives 599000.
				expiry = txContext.getTimeToWait();
				// add the initial creation time
				expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
			} else if ("none".equals(syncMode)) {
				// Only this branch stores the message itself, passes false to cleanupFiles, and
				// uses the action's retry count and ack wait, and its expiry is not shifted by the
				// creation time.
				if (txContext.isAckRequested()) {
					String mhID = EBXMLHibernation.hibernateMessage(hiberId, 60000 * opInfo.getResponseAction()
							.getPersistDuration(), service.getMessageContext(), trace);
					((EBXMLOBMSHService) service).cleanupFiles(false);

					txContext.hibernateParam(mhID, opInfo.getResponseAction().getMaxNumRet(), 8192,
							60000 * opInfo.getResponseAction().getTimeToWaitAck(), true);

					expiry = txContext.getTimeToWait();
				} else if (receiptRequired) {
					((EBXMLOBMSHService) service).cleanupFiles(true);
					// The receipt wait is scaled by 60000 in the same way as the persist duration
					// in the other branches.
					txContext.hibernateParam(null, 0, 16384,
							opInfo.getResponseAction().getTimeToWaitReceipt() * 60000, true);

					expiry = txContext.getTimeToWait();
					expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
				} else {
					((EBXMLOBMSHService) service).cleanupFiles(true);
					txContext.hibernateParam(null, 0, 65536, 60000 * opInfo.getResponseAction()
							.getPersistDuration(), true);

					expiry = txContext.getTimeToWait();
					expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
				}
			} else if ("mshSignalsOnly".equals(syncMode)) {
				if (receiptRequired) {
					((EBXMLOBMSHService) service).cleanupFiles(true);
					txContext.hibernateParam(null, 0, 16384, opInfo.getResponseAction()
							.getTimeToWaitReceipt() * 60000, true);

					expiry = txContext.getTimeToWait();
					expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
				} else {
					((EBXMLOBMSHService) service).cleanupFiles(true);
					txContext.hibernateParam(null, 0, 65536, 60000 * opInfo.getResponseAction()
							.getPersistDuration(), true);

					expiry = txContext.getTimeToWait();
					expiry += (txContext.getTimeStamp() - System.currentTimeMillis());
				}
			}

			// If no branch matched, expiry is still the value read from getHibernationTimeout and
			// hibernateParam was not called.
			EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, trace);
		} catch (B2BException e) {
			trace.error("Error hibernating outbound message. " + e.getMessage());
			String state = "PACKAGED_RESPONSE";
			String[] params = { e.getMessage() };
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
			String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701", params);
			((EBXMLOBMSHService) service).ebXMLAuditLogForError(state, errorCode, errorMsg, null, trace);
		}
	}

	@Override
	public int hibernateOnReceivingMsg(EBXMLPFIBMSH service, String execStateID, int prevHints, BCTrace trace) {
		// do persistence
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = txContext.getOperationInfo();

		int hints = 8;

		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();

		// The stop status hint is saved with the context before it is persisted.
		txContext.setStatusHint(txContext.getStopStatusHint());

		try {
			txContext.hibernateParam(null, 0, 65536, 60000 * opInfo.getResponseAction()
					.getPersistDuration(), true);

			expiry = txContext.getTimeToWait();
			// add the initial creation time
			expiry += (txContext.getTimeStamp() - System.currentTimeMillis());

			// Updates an existing hibernation record for hiberId rather than creating one as
			// doHibernate does.
			EBXMLHibernation.updateHibernation(hiberId, txContext, expiry, trace);
		} catch (B2BException e) {
			trace.error("Error hibernating outbound message. " + e.getMessage());
			service.setCurrentAuditState("RESPONSE_FROM_TP");
			String[] params = { e.getMessage() };
			String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
			String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701", params);
			// Unlike doHibernate, a failure here is thrown, and the audit state is set to
			// RESPONSE_FROM_TP first so that it is recorded against the error.
			throw new EBXMLRuntimeException(errorCode, errorMsg, e);
		}

		return hints;
	}

	@Override
	public int handleSyncReplyInMsh(EBXMLSyncReplyContext syncReply, EBXMLPFOBMSH service, EBXMLOBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();

		MessageData msgData = null;
		if (service.getSyncReply() != null) {
			msgData = service.getSyncReply().getReplyMsg();
		}

		if (syncReply != null && syncReply.getMessageType() == 5) {
			String status = "PENDING";
			String description = "Received SoapFault from TP";
			service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReply, msgData, trace);
			service.toDoResponseAck(null, execStateID, prevHints, trace);
			txContext.removeHibernation(trace);
			return 64;
		} else if ((syncReply != null) && (syncReply.getMessageType() == 4)) {
			// log to the audit again
			String status = "PENDING";
			String description = "Received ErrorList from TP";
			service.toDoAuditLog("ERROR_FROM_TP", status, description, syncReply, msgData, trace);
			service.toDoResponseAck(syncReply, execStateID, prevHints, trace);
			txContext.removeHibernation(trace);
			return 64;
		} else if (txContext.isAckRequested() && "mshSignalsOnly".equals(txContext.getSyncReplyMode())) {
			// on timeout or failure to receive signal sync reply
			if (syncReply == null) {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
				txContext.removeHibernation(trace);
				return 64;
			}

			// log to the audit
			if (syncReply.getMessageType() == 1) {
				txContext.setStatusHint(8192);
				int hints = obmsh.validateMessage(syncReply, 8192, execStateID, prevHints,
						trace);

				String status = "PENDING";
				String description = EBXMLUtil.getLogDescription("EBXML-170189", null);
				service.toDoAuditLog("ACK_FROM_TP", status, description, syncReply, msgData, trace);
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
				service.toDoResponseAck(syncReply, execStateID, prevHints, trace);
				return hints;
			}

			// Any other reply type ends the transaction, and only type 6 is also sent as an
			// advisory first.
			if (syncReply.getMessageType() == 6) {
				service.sendBoAdvisory(syncReply, execStateID, prevHints, trace);
			}
			service.toDoResponseAck(syncReply, execStateID, prevHints, trace);
			txContext.removeHibernation(trace);
			return 64;
		} else if (!txContext.isResponseAckRequested() && !txContext.isReceiptAckRequired()) {
			service.toDoResponseAck(null, execStateID, prevHints, trace);
		}

		return 8;

	}

	private void prepareTransactionContextForResponse(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID,
			int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service.getMessageContext()
				.getCurrentTransactionContext();
		if (txContext == null) {
			return;
		}

		// Only ping and status requests take their flags from the response action here, and every
		// value other than "always" gives false.
		if (txContext.isPing() || txContext.isStatusRequest()) {
			// getAckRequested() and getDupElimination() are called as receivers, so both must be
			// non-null; getRequireNrAck() is compared from the literal side and may be null.
			if (txContext.getResponseAction().getAckRequested().equals("always")) {
				txContext.setResponseAckRequested(true);
			} else if (txContext.getResponseAction().getAckRequested().equals("perMessage")) {
				txContext.setResponseAckRequested(false);
			} else {
				txContext.setResponseAckRequested(false);
			}

			if ("always".equals(txContext.getResponseAction().getRequireNrAck())) {
				txContext.setAckSigned(true);
			} else if ("perMessage".equals(txContext.getResponseAction().getRequireNrAck())) {
				txContext.setAckSigned(false);
			} else {
				txContext.setAckSigned(false);
			}

			if (txContext.getResponseAction().getDupElimination().equals("never")) {
				txContext.setDupElimination(false);
			} else if (txContext.getResponseAction().getDupElimination().equals("always")) {
				txContext.setDupElimination(true);
			} else {
				txContext.setDupElimination(false);
			}

		}
	}
}
