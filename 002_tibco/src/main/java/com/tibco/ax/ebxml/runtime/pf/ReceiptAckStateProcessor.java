/*
 * Handles the receipt-acknowledgement state of an ebXML message exchange, for both host-initiated
 * and partner-initiated transactions. Inbound, it validates an arriving receipt and then builds
 * either a synchronous acknowledgement or an asynchronous reply context. Outbound, it packages the
 * receipt and hibernates the message and transaction so a later acknowledgement can be matched. It
 * also processes the partner's synchronous reply and re-hibernates the transaction when a message
 * is received. Each method reads the EBXMLTransactionContext from the service's message context
 * and records progress on it through status hints and hibernation parameters.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMSHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Apart from serialVersionUID the class keeps no fields; each override reads the transaction
 * context afresh from the service passed in.
 */
public class ReceiptAckStateProcessor extends StateProcessorAdapter {

	private static final long serialVersionUID = -8071611724586884817L;

	@Override
	public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
	    // Stays 8 and is returned whenever no check below throws.
	    int hints = 8;
		EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service
				.getMessageContext();
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) msgContext
				.getCurrentTransactionContext();
		// The advisory is sent before any validation, so it still goes out for a receipt that is
		// then rejected as orphan, invalid, duplicate or stale.
		service.sendAdvisoryToPP(execStateID, prevHints, trace);
		// Without operation info no transaction matches this receipt. The duplicate-transaction
		// entry is removed before throwing, so the rejected receipt does not leave it behind.
		if (txContext.getOperationInfo() == null) {
			txContext.removeDuptransactionEntry(trace);
			throw new StaleOrInvalidMsgException("orphan receipt");
		}
		boolean isHostInitiated = txContext.isHostInitiated();
		boolean isRequest = txContext.isProcessRequest();
		// a receipt is invalid for a partner-initiated request or a
		// host-initiated response
		if (((!isHostInitiated) && isRequest)
				|| (isHostInitiated && (!isRequest))) {
			throw new StaleOrInvalidMsgException("invalid receipt");
		}
		// A receipt is also rejected when the request action's sync mode is "responseOnly",
		// whichever side initiated.
		if ("responseOnly".equals(txContext.getRequestAction().getSyncMode())) {
			throw new StaleOrInvalidMsgException("invalid receipt");
		}
		if (txContext.isReceiptAckRequired()) {
			// This value (4 for host-initiated, 16384 otherwise) serves both as the threshold in
			// the stale check and as the hint recorded once the receipt is accepted.
			int currentStatus = 4;
			if (!isHostInitiated) {
				currentStatus = 16384;
			}
			// A duplicate passes only when an acknowledgement was requested. A first delivery is
			// stale when the transaction is already past currentStatus and no acknowledgement was
			// requested. For example, a host-initiated transaction already after status 4 with no
			// acknowledgement requested throws "stale receipt".
			if (msgContext.isDuplicated()) {
				if (!txContext.isAckRequested()) {
					throw new StaleOrInvalidMsgException("duplicate receipt");
				}
			} else {
				if (txContext.isAfterStatusHint(currentStatus)
						&& (!txContext.isAckRequested())) {
					throw new StaleOrInvalidMsgException("stale receipt");
				}
			}
			// Reached for accepted receipts, including accepted duplicates that requested an
			// acknowledgement.
			txContext.setStatusHint(currentStatus);
		}
		return hints;

	}

	@Override
	public int createSyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		int hints = 8;
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) service
				.getMessageContext();
		// A synchronous acknowledgement is built only when one was requested and the sync reply
		// mode is "mshSignalsOnly". In every other case the 204 reply in the else branch is sent.
		if (txContext.isAckRequested()
				&& "mshSignalsOnly".equals(txContext.getSyncReplyMode())) {
			int status = 8;
			if (!txContext.isHostInitiated()) {
				status = 32768;
			}
			// The hints returned here are overwritten below, so this method returns 2 on both
			// branches.
			hints = ibmsh.createAndSetSyncReply(execStateID, prevHints, trace);
			String status2 = "PENDING";
			String description = "Message packaged";
			// Must follow createAndSetSyncReply, because the audit entry reads the reply message
			// that call just set on the service.
			service.auditLog("PACKAGED_ACK", status2,
					description, service.getSyncReply().getReplyMsg(), trace);
			txContext.setStatusHint(status);
			description = EBXMLUtil.getLogDescription("EBXML-170191", null);
			// The ACK_SENT_TO_TP entry is logged COMPLETED for a duplicate receipt and PENDING
			// otherwise.
			if (ibMsgContext.isDuplicated()) {
				status2 = "COMPLETED";
			} else {
				status2 = "PENDING";
			}
			service.auditLog("ACK_SENT_TO_TP", status2,
					description, null, trace);
			hints = 2;
		} else {
			// no acknowledgement to send back synchronously: reply with HTTP 204
			SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(service.getMessageContext(), "204", "No Content");
			service.setSyncReply(reply);
			hints = 2;
		}
		return hints;
	}

	@Override
	public int createAsyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh,
			String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// This is the asynchronous counterpart of createSyncMshReply: it acts only when an
		// acknowledgement was requested and the sync reply mode is "none". Otherwise it returns 8
		// and leaves the context unchanged.
		if (txContext.isAckRequested()
				&& "none".equals(txContext.getSyncReplyMode())) {
			int status = 8;
			if (!txContext.isHostInitiated()) {
				status = 32768;
			}

			int hint = ibmsh.setAsyncReplyContext(execStateID, prevHints, trace);
			// The status hint is set after the reply context exists, and the hint from
			// setAsyncReplyContext is passed back to the caller.
			txContext.setStatusHint(status);
			return hint;
		}
		return 8;
	}

	@Override
	public int handleAsyncMsgInBmh(EBXMLPFIBBMH service, String execStateID,
			int prevHints, BCTrace trace) {
		// Returns 64 without doing any work in this state.
		return 64;
	}

	@Override
	public int packageMessage(EBXMLPFOBMSH service, EBXMLOBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) {
		int hints = 8;
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		// The packaging argument is 64 for host-initiated transactions and 1024 otherwise.
		if(txContext.isHostInitiated())
			hints = obmsh.packageMessage(64,
				execStateID, prevHints, trace);
		else
			hints = obmsh.packageMessage(1024,
				execStateID, prevHints, trace);
		// When packageMessage returns 64, both the audit entry and hibernation are skipped. Any
		// other result logs the packaged receipt and hibernates.
		if (hints != 64) {
			String status = "PENDING";
			String description = "Message packaged";
			service.toDoAuditLog("PACKAGED_RECEIPT", status,
					description, null, service.getMessageContext()
							.getBusinessMsg().getMessage(), trace);
			doHibernate(service, obmsh, execStateID, prevHints, trace);
		}
		return hints;

	}

	/**
	 * Persists the inbound message, the outbound reply context and the transaction, so that an
	 * asynchronous acknowledgement can find them later. It acts only when the sync reply mode is
	 * "none" and an acknowledgement was requested. Errors are audited, not rethrown.
	 */
	private void doHibernate(EBXMLPFOBMSH service, EBXMLOBMSH obmsh,
			String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();
		EBXMLOperationInfo opInfo = txContext.getOperationInfo();
		// Both steps run before the mode check, so every packaged receipt is prepared and, for an
		// EBXMLOBMSHService, its files are cleaned with true even when nothing is persisted.
		service.getMessageContext().prepareToHybernate();
		if (service instanceof EBXMLOBMSHService) {
			((EBXMLOBMSHService) service).cleanupFiles(true);
		}
		if ("none".equals(txContext
				.getSyncReplyMode())
				&& txContext.isAckRequested()) {
			// Saved so the catch block can reattach it, since both branches detach the inbound
			// context while persisting.
			IBMessageContext savedInboundContext = ((EBXMLIBMsgReplyContext) service
					.getMessageContext()).getInboundContext();
			try {
				if (txContext.isHostInitiated()) {
					String oldHibernationID = txContext.getOldHibernationID();
					// store running context only if made a switch
					if (oldHibernationID != null
							&& !oldHibernationID.equals(hiberId)) {
						// Before switching IDs, the transaction is stored under the old ID with
						// 65536, using the persist duration converted to milliseconds. For
						// example, 30 minutes becomes 30*60*1000 = 1,800,000 ms.
						txContext
								.hibernateParam(
										null,
										0,
										65536,
										opInfo.getResponseAction()
												.getPersistDuration() * 60
												* 1000, false);
						expiry = txContext.getTimeToWait();
						// Subtracts the time already elapsed since the context's timestamp. For
						// example, a wait of 1,800,000 ms with a timestamp 10,000 ms ago leaves an
						// expiry of 1,790,000 ms.
						expiry += txContext.getTimeStamp()
								- System.currentTimeMillis();
						EBXMLHibernation.hibernateTransaction(oldHibernationID,
								expiry, txContext, trace);
					}
                    EBXMLIBMsgReplyContext ibReplyContext = (EBXMLIBMsgReplyContext)service.getMessageContext();
                    IBMessageContext ibMessageContext = ibReplyContext.getInboundContext();
                    // The inbound message is hibernated separately under the current hibernation
                    // ID, and the ID returned is kept on the transaction so it can be found again.
                    txContext.setIbMsgHiberID(EBXMLHibernation.hibernateMessage(txContext.getHibernationID(), txContext.getOperationInfo().getResponseAction().getPersistDuration()*60*1000, ibMessageContext, trace));
                    // Detached so the reply context hibernated next is stored without the inbound
                    // message. It is reattached once the transaction has been hibernated.
                    ibReplyContext.setInMsgContext(null);
					String mhID = EBXMLHibernation.hibernateMessage(hiberId,
							opInfo.getResponseAction().getPersistDuration() * 60
									* 1000, service.getMessageContext(), trace);
					((EBXMLOBMSHService) service).cleanupFiles(false);
					// The transaction's hibernation parameters point at the hibernated reply. They
					// use the response action's retry count and acknowledgement wait in
					// milliseconds, together with 128.
					txContext
							.hibernateParam(
									mhID,
									opInfo.getResponseAction().getMaxNumRet(),
									128,
									opInfo.getResponseAction()
											.getTimeToWaitAck() * 60 * 1000,
									false);
					expiry = txContext.getTimeToWait();
					EBXMLHibernation.hibernateTransaction(hiberId, expiry,
							txContext, trace);
                    ibReplyContext.setInMsgContext(ibMessageContext);

				} else {
                    // Mirrors the host-initiated branch but uses the request action's settings and
                    // 2048, and has no old-ID switch.
                    EBXMLIBMsgReplyContext ibReplyContext = (EBXMLIBMsgReplyContext)service.getMessageContext();
                    IBMessageContext ibMessageContext = ibReplyContext.getInboundContext();
                    txContext.setIbMsgHiberID(EBXMLHibernation.hibernateMessage(txContext.getHibernationID(), txContext.getOperationInfo().getRequestAction().getPersistDuration()*60*1000, ibMessageContext, trace));
                    ibReplyContext.setInMsgContext(null);
                    // Here the reply context object itself is hibernated after its inbound context
                    // has been detached.
                    String mhID = EBXMLHibernation.hibernateMessage(hiberId,
							opInfo.getRequestAction().getPersistDuration() * 60
									* 1000, ibReplyContext, trace);
					((EBXMLOBMSHService) service).cleanupFiles(false);
					txContext.hibernateParam(mhID, opInfo.getRequestAction()
							.getMaxNumRet(),
							2048,
							opInfo.getRequestAction().getTimeToWaitAck() * 60
									* 1000, false);
					expiry = txContext.getTimeToWait();
					EBXMLHibernation.hibernateTransaction(hiberId, expiry,
							txContext, trace);
                    ibReplyContext.setInMsgContext(ibMessageContext);

				}
			} catch (B2BException e) {
				((EBXMLIBMsgReplyContext) service.getMessageContext())
						.setInMsgContext(savedInboundContext);
				trace.error("Error hibernating outbound message. "
						+ e.getMessage());
				String state = "PACKAGED_RECEIPT";
				String[] params = { e.getMessage() };
				String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
				String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701",
						params);

				((EBXMLOBMSHService) service).ebXMLAuditLogForError(state,
						errorCode, errorMsg, null, trace);

			}
		}

	}

	@Override
	public int handleSyncReplyInMsh(EBXMLSyncReplyContext syncReply,
			EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID,
			int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		txContext.getOperationInfo();
		// Stays null when the service holds no sync reply; the audit calls below receive it either
		// way.
		MessageData msgData = null;
		if(service.getSyncReply()!=null)
			msgData=service.getSyncReply().getReplyMsg();
		// Message types 5 and 4 differ only in the audit description. Both mark the error, audit
		// it, notify the initiator or responder with null, remove the hibernation and return 64.
		if (syncReply != null
				&& syncReply.getMessageType() == 5) {
			String status = "ERROR";
			String description = "Received SoapFault from TP";
			if (txContext != null) {
				txContext.setErrorOccur(true);
			}
			service.toDoAuditLog("ERROR_FROM_TP", status,
					description, syncReply, msgData, trace);
			if (txContext.isHostInitiated()) {
				service.toDoInitiatorResponse(null, execStateID, prevHints,
						trace);
			} else {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
			}
			txContext.removeHibernation(trace);
			return 64;
		}
		else if (syncReply != null
				&& syncReply.getMessageType() == 4) {
			String status = "ERROR";
			String description = "Received ErrorList from TP";
			if (txContext != null) {
				txContext.setErrorOccur(true);

			}
			service.toDoAuditLog("ERROR_FROM_TP", status,
					description, syncReply, msgData, trace);
			if (txContext.isHostInitiated()) {
				service.toDoInitiatorResponse(null, execStateID, prevHints,
						trace);
			} else {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
			}
			txContext.removeHibernation(trace);
			return 64;
		}

		// Without a requested acknowledgement in "mshSignalsOnly" mode, nothing here applies to
		// the reply, and 8 is returned.
		if (!txContext.isAckRequested()
				|| (!"mshSignalsOnly".equals(txContext.getSyncReplyMode()))) {
			return 8;
		} else if (syncReply == null) {
			// No synchronous acknowledgement arrived although one was expected. Both sides are
			// notified with null, the hibernation is removed and 64 is returned.
			if (txContext.isHostInitiated()) {
				service.toDoInitiatorResponse(null, execStateID, prevHints,
						trace);
			} else {
				service.toDoResponseAck(null, execStateID, prevHints, trace);
			}
			txContext.removeHibernation(trace);
			return 64;
		} else {
			// 128 for host-initiated and 2048 otherwise, the same values doHibernate passes to
			// hibernateParam.
			int status = 128;
			if (!txContext.isHostInitiated()) {
				status = 2048;
			}
			// Type 1 is the only path that keeps the hibernation. After the status hint, audit,
			// advisory and notification, the result comes from validateMessage.
			if (syncReply.getMessageType() == 1) {
				txContext.setStatusHint(status);
				String status2 = "PENDING";
				String description = EBXMLUtil.getLogDescription("EBXML-170189",
						null);
				service.toDoAuditLog("ACK_FROM_TP", status2,
						description, syncReply, msgData, trace);
				service.sendBoAdvisory(syncReply, execStateID, prevHints,
						trace);
				if (txContext.isHostInitiated()) {
					service.toDoInitiatorResponse(syncReply, execStateID,
							prevHints, trace);
				} else {
					service.toDoResponseAck(syncReply, execStateID, prevHints,
							trace);
				}
				int hints = obmsh.validateMessage(syncReply, status,
						execStateID, prevHints, trace);
				return hints;
			} else {
				// Of the remaining types, only type 6 sends an advisory. All of them then notify
				// with the reply, remove the hibernation and return 64.
				if (syncReply.getMessageType() == 6) {
					service.sendBoAdvisory(syncReply, execStateID, prevHints,
							trace);
				}
				if (txContext.isHostInitiated()) {
					service.toDoInitiatorResponse(syncReply, execStateID,
							prevHints, trace);
				} else {
					service.toDoResponseAck(syncReply, execStateID, prevHints,
							trace);
				}
				txContext.removeHibernation(trace);
				return 64;
			}
		}
	}

	@Override
	public int hibernateOnReceivingMsg(EBXMLPFIBMSH service,
			String execStateID, int prevHints, BCTrace trace) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) service
				.getMessageContext().getCurrentTransactionContext();
		int hints = 8;
		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();
		EBXMLOperationInfo opInfo = txContext.getOperationInfo();
		service.getMessageContext().prepareToHybernate();
		// The status hint is reset to the stop status hint before the transaction is persisted
		// again.
		txContext.setStatusHint(txContext.getStopStatusHint());
		// Host-initiated notify operations are stored with 65536 for the persist duration. Other
		// host-initiated operations use 16 with the time to perform, and partner-initiated ones
		// use 65536 with the persist duration. All durations are converted from minutes to
		// milliseconds.
		if (txContext.isHostInitiated()) {
			if (opInfo.isNotify()) {
				txContext
						.hibernateParam(
								null,
								0,
								65536,
								txContext.getCurrentAction()
										.getPersistDuration() * 60 * 1000,
								false);
			} else {
				txContext.hibernateParam(null,0,
						16, txContext.getCurrentAction().getTimeToPerform()*60*1000, false);
			}
			expiry = txContext.getTimeToWait();
			// Expiry is the remaining wait: the configured wait minus the time elapsed since the
			// context's timestamp.
			expiry += txContext.getTimeStamp() - System.currentTimeMillis();
		} else {
			txContext.hibernateParam(null, 0,
					65536, txContext
							.getCurrentAction().getPersistDuration() * 60 * 1000,
					false);
			expiry = txContext.getTimeToWait();
			expiry += txContext.getTimeStamp() - System.currentTimeMillis();
		}
		try {
			// Updates the existing hibernation record under hiberId. A failure is only traced, and
			// 8 is still returned.
			EBXMLHibernation.updateHibernation(hiberId, txContext, expiry, trace);
		} catch (B2BException e) {
			trace.error("Error hibernating outbound message. " + e.getMessage());
		}
		return hints;

	}
}
