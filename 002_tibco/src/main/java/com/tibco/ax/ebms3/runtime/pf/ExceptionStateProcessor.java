/*
 * Handles the exception state of an ebMS3 message exchange. Each override reads the inbound or
 * outbound message context and its transaction context, records errors, audit entries or
 * advisories, and returns an integer sequence ID to the caller. On the inbound side,
 * handleAsyncMsgInMsh marks the transaction as failed and audits it. createSyncMshReply and
 * createAsyncMshReply choose between an acknowledgement reply and a plain fallback, and
 * hibernateOnReceivingMsg updates or drops the hibernation record depending on the ack request. On
 * the outbound side, packageMessage packages the exception and saves it through doHibernate, and
 * handleSyncReplyInMsh later sorts the partner's reply by message type and closes the transaction.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Hooks not overridden here fall back to the behaviour inherited from EBMS3StateProcessorAdapter.
 */
public class ExceptionStateProcessor extends EBMS3StateProcessorAdapter {

	private static final long serialVersionUID = -6987852177795959200L;

	@Override
	public int handleAsyncMsgInMsh(EBMS3IBMSHService ibMshService,
			EBMS3IBMSH ibmshHandler, String sequenceRegion,
			int sequenceFlowId, BCTrace tracer) {
		// Returned unchanged on every path that does not throw.
		int sequenceID = 8;

		EBMS3IBMsgContext msgContext = (EBMS3IBMsgContext) ibMshService.getMessageContext();
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) msgContext
				.getCurrentTransactionContext();
		// Only an exception typed exactly "receiptExcepiton" keeps the request processable; a null
		// or any other type turns processing off. The same string is tested again below when the
		// status code is chosen.
		if (msgContext.getExceptionType() == null
				|| !msgContext.getExceptionType().equals(
						"receiptExcepiton")) {
			txContext.setProcessRequest(false);
		}
		txContext.setErrorOccur(true);
		// Without operation info the exception matches no known transaction. The duplicate-table
		// entry is removed before the throw, because the throw ends the method.
		if (txContext.getOperationInfo() == null) {
			// this is orphan exception, remove duplicate table entry
			txContext.removeDuptransactionEntry(tracer);
			throw new StaleOrInvalidMsgException("orphan exception");
		}
		// A duplicate is rejected only when no ack is requested; a duplicate that asks for an ack
		// continues to the advisory and audit steps.
		if (msgContext.isDuplicated() && !txContext.isAckRequested()) {
			throw new StaleOrInvalidMsgException("duplicate exception");
		}

		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) ibMshService
				.getMessageContext();
		int status = 0;
		String state = null;
		// The second argument stays empty unless a business exception supplies a reason, so every
		// error description below receives two arguments.
		String[] args = { ibMsgContext.getMessageId(), "" };
		if (ibMsgContext.getBusinessException() != null) {
			ibMsgContext.setDetails(ibMsgContext.getBusinessException()
					.getExceptionMessage());
			args[1] = ibMsgContext.getBusinessException().getReason();
		}
		String statusCode;
		String statusMsg;
		// A null type and "receiptExcepiton" both map to EBMS3-173651, "acceptanceException" maps
		// to EBMS3-173652, and any other value falls through to EBMS3-173650. For example, the
		// type "foo" gives EBMS3-173650.
		if (ibMsgContext.getExceptionType() == null) {
			statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651",
					args);
		} else if (ibMsgContext.getExceptionType().equals(
				"receiptExcepiton")) {
			statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173651",
					args);
		} else if (ibMsgContext.getExceptionType().equals(
				"acceptanceException")) {
			statusCode = EBMS3Util.getErrorCode("EBMS3-173652");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173652",
					args);
		} else {
			statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173650",
					args);
		}

		// The advisory is sent before the error audit entry is written, and state is still null
		// when it is passed to the audit log.
		ibMshService.sendAdvisoryToPP(sequenceRegion, sequenceFlowId, tracer);

		ibMshService.ebXMLAuditLogForError(state, statusCode, statusMsg,
				tracer);

		return sequenceID;
	}

	@Override
	public int createSyncMshReply(EBMS3IBMSHService ibMshSvc,
			IBMSH ibmshHandler, String sequenceRegionId, int sequenceFlowId,
			BCTrace tracer) {

		// Returned on both branches.
		int sequenceID = 2;
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) ibMshSvc.getMessageContext();
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) ibMshSvc
				.getMessageContext().getCurrentTransactionContext();
		// An acknowledgement reply is built only when the sender asked for an ack and the sync
		// reply mode is "response". In every other case the sender gets an HTTP 204 with no
		// content.
		if (ibMsgContext.isAckRequested() && "response".equals(txContext.getSyncReplyMode())) {
			int status = 4194304;
			if (!txContext.isHostInitiated()) {
				status = 4194304;
			}

			// The audit call below reads getSyncReply().getReplyMsg(), so the reply has to be
			// created and set before it.
			ibmshHandler.createAndSetSyncReply(sequenceRegionId,
					sequenceFlowId, tracer);
			String auditStatus = "PENDING";
			String description = "Message packaged";
			ibMshSvc.auditLog("PACKAGED_RECEIPT", auditStatus,
					description, ibMshSvc.getSyncReply().getReplyMsg(), tracer);
			txContext.setStatusHint(status);
			description = EBMS3Util
					.getLogDescription("EBMS3-170191", null);
			auditStatus = "PENDING";
			// duplicated ack is logged as completed
			if (ibMsgContext.isDuplicated()) {
				auditStatus = "COMPLETED";
			}
			// Passes null as the message, unlike the PACKAGED_RECEIPT entry above.
			ibMshSvc.auditLog("ACK_SENT_TO_TP", auditStatus,
					description, null, tracer);
		} else {
			SyncReply syncReply = HandlerUtil.sCreateHTTPSyncReply(ibMshSvc
					.getMessageContext(), "204", "No Content");
			ibMshSvc.setSyncReply(syncReply);
		}
		return sequenceID;
	}

	@Override
	public int createAsyncMshReply(EBMS3IBMSHService ibMshSvc,
			IBMSH ibmshHandler, String sequenceRegionId, int sequenceFlowId,
			BCTrace tracer) {
		int sequenceID;
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) ibMshSvc.getMessageContext();
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) ibMshSvc
				.getMessageContext().getCurrentTransactionContext();

		// Only "callback" mode with an ack requested delegates to the handler and returns the
		// handler's ID; every other case returns 8.
		if (ibMsgContext.isAckRequested() && "callback".equals(txContext.getSyncReplyMode())) {
			int status = 4194304;
			if (!txContext.isHostInitiated()) {
				status = 4194304;
			}

			sequenceID = ibmshHandler.setAsyncReplyContext(sequenceRegionId,
					sequenceFlowId, tracer);
			txContext.setStatusHint(status);
			return sequenceID;
		}
		sequenceID = 8;
		return sequenceID;
	}

	@Override
	public int handleAsyncMsgInBmh(EBMS3IBBMHService bmHandlerService,
			String sequenceRegionId, int sequenceFlowId, BCTrace tracer) {
		// Does no work and always returns 64.
		int sequenceID = 64;
		return sequenceID;
	}

	@Override
	public int packageMessage(EBMS3OBMSHService ebmsService,
			EBMS3OBMSH ebmsHandler, String sequenceRegionId,
			int sequenceFlowId, BCTrace tracer) throws Exception {
		int sequenceID = 8;
		// The handler's return value replaces the initial 8. Any result other than 64 triggers the
		// exception audit, the hibernation and the error flag below.
		sequenceID = ebmsHandler.packageMessage(2097152,
				sequenceRegionId, sequenceFlowId, tracer);
		if (sequenceID != 64) {
			String status = "ERROR";
			String description = "Message packaged";
			ebmsService.toDoAuditLog("PACKAGED_EXCEPTION", status,
					description, null, ebmsService.getMessageContext()
							.getBusinessMsg().getMessage(), tracer);

			// Runs after the audit entry. doHibernate reads the transaction context directly, so
			// the context must be present here.
			doHibernate(ebmsService, ebmsHandler, sequenceRegionId,
					sequenceFlowId, tracer);
			EBMS3TransactionContext txContext = (EBMS3TransactionContext) ebmsService
					.getMessageContext().getCurrentTransactionContext();
			if (txContext != null) {
				txContext.setErrorOccur(true);
			}
		}
		return sequenceID;
	}

	/**
	 * In callback mode with an ack requested, saves the message and the transaction through
	 * EBXMLHibernation and flags that an asynchronous exception ack is needed. In every other case
	 * it only flags that a synchronous one is needed.
	 */
	private void doHibernate(EBMS3OBMSHService ebmsService,
			EBMS3OBMSH ebmsHandler, String sequenceRegionId, int sequenceFlowId,
			BCTrace tracer) {
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) ebmsService
				.getMessageContext().getCurrentTransactionContext();
		String hiberId = txContext.getHibernationID();
		long expiry = txContext.getHibernationTimeout();
		// The message context is prepared before either branch, including the branch that does not
		// hibernate.
		ebmsService.getMessageContext().prepareToHybernate();

		if ("callback".equals(txContext.getSyncReplyMode()) && txContext.isAckRequested()) {
			txContext.setNeedASyncExceptionMshAck(true);

			try {
				// Durations from the current action are in minutes and are converted to
				// milliseconds. For example, a persist duration of 5 gives 5 * 60 * 1000 = 300000
				// ms.
				String mhID = EBXMLHibernation.hibernateMessage(hiberId,
						txContext.getCurrentAction().getPersistDuration() * 60
								* 1000, ebmsService.getMessageContext(),
						tracer);
				// Runs only after hibernateMessage succeeds; a B2BException skips straight to the
				// catch block.
				ebmsService.cleanupFiles(false);
				txContext.hibernateParam(mhID, txContext.getCurrentAction()
						.getMaxNumRet(),
						8388608,
						txContext.getCurrentAction().getTimeToWaitMshReceipt()
								* 60 * 1000, false);
				// From here on, the expiry written with the transaction is the time-to-wait set by
				// hibernateParam, replacing the hibernation timeout read earlier.
				expiry = txContext.getTimeToWait();

				String oldHibernationID = txContext.getOldHibernationID();
				// handle txContext of outbound context separately
				if (ebmsService.getMessageContext() instanceof EBMS3OBMsgContext) {
					EBXMLHibernation.hibernateTransaction(hiberId, expiry,
							txContext, tracer);
				} else {
					// For non-outbound contexts, an old hibernation ID that differs from the
					// current one has its record moved to the new ID. Otherwise the transaction is
					// hibernated under the current ID.
					if ((oldHibernationID != null)
							&& (!oldHibernationID.equals(hiberId))) {
						EBXMLHibernation.updateHiberHibernationID(
								oldHibernationID, hiberId, expiry, txContext,
								tracer);
					} else {
						EBXMLHibernation.hibernateTransaction(hiberId, expiry,
								txContext, tracer);
					}
				}
			} catch (B2BException e) {
				// Failures are audited with EBMS3-173701 and not rethrown, so packageMessage still
				// returns the handler's ID and still sets the error flag.
				tracer.error("Error hibernating outbound message. "
						+ e.getMessage());
				String state = "PACKAGED_EXCEPTION";
				String[] args = { e.getMessage() };
				String errorCode = EBMS3Util.getErrorCode("EBMS3-173701");
				String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173701", args);
				ebmsService.ebXMLAuditLogForError(state, errorCode, errorMsg,
						null, tracer);
			}
		} else {
			txContext.setNeedSyncExceptionMshAck(true);
		}
	}
	
	/**
	 * Sends an error advisory built from the outbound context's status code, its status message
	 * and smart-route information. For any other context type nothing is sent.
	 */
	private void sendErrorAdvisory(EBMS3SyncReplyContext replyContext,EBMS3OBMSHService ebmsService,EBMS3OBMSH ebmsHandler, String sequenceRegionId, int sequenceFlowId,
			BCTrace tracer){


		if (ebmsService.getMessageContext() instanceof EBMS3OBMsgContext) {
			
			EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) ebmsService.getMessageContext();
			EBMS3Util.sOBSendErrorAdvisory(msgContext, msgContext.getStatusCode(), msgContext.getStatusMsg(), msgContext.getStatusMsg(), ebmsService.getSmartRouteInformation(null,tracer), tracer);
		}
	
	}

	/**
	 * Sorts the synchronous reply by message type. Every branch but one ends the transaction: the
	 * host-initiated side gets an initiator response, otherwise an error advisory and a response
	 * ack are sent, then the hibernation record is removed and 64 is returned.
	 */
	@Override
	public int handleSyncReplyInMsh(EBMS3SyncReplyContext replyContext,
			EBMS3OBMSHService ebmsService, EBMS3OBMSH ebmsHandler, String sequenceRegionId, int sequenceFlowId, BCTrace tracer){
		int sequenceID;
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) ebmsService
				.getMessageContext().getCurrentTransactionContext();
		// for checking hostInitiated
		EBMS3OperationInfo opInfo=txContext.getOperationInfo();
		// msgData is null when no sync reply exists and is passed as it is to every audit entry
		// below.
		MessageData msgData=ebmsService.getSyncReply() == null ? null:ebmsService.getSyncReply().getReplyMsg();
		// Type 5 is audited as a SOAP fault. A host-initiated transaction gets an initiator
		// response only for notify operations, so a host-initiated non-notify transaction gets
		// neither a response nor an advisory.
		if (replyContext != null
				&& replyContext.getMessageType() == 5) {
			String status = "ERROR";
			String description = "Received SoapFault from TP";

			ebmsService.toDoAuditLog("ERROR_FROM_TP", status,
					description, replyContext, msgData, tracer);
			if (txContext != null) {
				txContext.setErrorOccur(true);
			}
			// if initiator response is requested, do it and complete
			// transaction
			if (txContext.isHostInitiated()) {
				if (opInfo
						.isNotify()) {
					ebmsService.toDoInitiatorResponse(null, sequenceRegionId,
							sequenceFlowId, tracer);
				}
			} else {// send ebxml error advisory
				this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
				ebmsService.toDoResponseAck(null, sequenceRegionId,
						sequenceFlowId, tracer);
			}
			// cleanup hibernation
			txContext.removeHibernation(tracer);
			sequenceID = 64;
			return sequenceID;
		}
		// Type 4 is handled here whatever the ack mode is. Unlike type 5, the initiator response
		// carries the reply context.
		if (replyContext != null
			&& replyContext.getMessageType() == 4) {
			String auditStatus = "ERROR";
			String description = "Received ErrorList from TP";
			if (txContext != null) {
				txContext.setErrorOccur(true);
			}

			ebmsService.toDoAuditLog("ERROR_FROM_TP", auditStatus,
					description, replyContext, msgData, tracer);
			// host initiated: send initiator response and complete
			// transaction
			if (txContext.isHostInitiated()) {
				ebmsService.toDoInitiatorResponse(replyContext, sequenceRegionId,
						sequenceFlowId, tracer);
			} else {// send ebxml error advisory
			   this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
				ebmsService.toDoResponseAck(null, sequenceRegionId,
						sequenceFlowId, tracer);
			}
			// cleanup hibernation
			txContext.removeHibernation(tracer);
			sequenceID = 64;
			return sequenceID;
		}

		// Reached only when the reply is null or is neither type 5 nor type 4. With an ack
		// expected in "response" mode, a missing reply still closes the transaction.
		if (txContext.isAckRequested() && "response".equals(txContext.getSyncReplyMode())) {
			if (replyContext == null) {// no reply received
				if (txContext.isHostInitiated()) {
					ebmsService.toDoInitiatorResponse(null, sequenceRegionId,
							sequenceFlowId, tracer);
				} else {// send ebxml error advisory
					this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
					ebmsService.toDoResponseAck(null, sequenceRegionId,
							sequenceFlowId, tracer);
				}
				// cleanup hibernation
				txContext.removeHibernation(tracer);
				sequenceID = 64;
				return sequenceID;
			}
			int status = 8388608;
			if (replyContext.getMessageType() == 1) {
				txContext.setStatusHint(status);
				String auditStatus = "ERROR";
				String description = EBMS3Util.getLogDescription("EBMS3-170189", null);
				if (txContext != null) {
					txContext.setErrorOccur(true);
				}
				ebmsService.toDoAuditLog("RECEIPT_FROM_TP",
						auditStatus, description, replyContext,
						msgData, tracer);
				ebmsService.sendBoAdvisory(replyContext, sequenceRegionId,
						sequenceFlowId, tracer);// advisory
				if (txContext.isHostInitiated()) {
					ebmsService.toDoInitiatorResponse(replyContext, sequenceRegionId, sequenceFlowId, tracer);
				} else {// Send advisory
					this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
					ebmsService.toDoResponseAck(replyContext, sequenceRegionId,
							sequenceFlowId, tracer);
				}
				// cleanup hibernation
				txContext.removeHibernation(tracer);
				sequenceID = 64;
				return sequenceID;
			}
			// Type 6 also sends a business advisory. Other types skip auditing and go straight to
			// the response and cleanup below.
			if (replyContext.getMessageType() == 4) {
				String auditStatus = "ERROR";
				String description = "Received ErrorList from TP";
				if (txContext != null) {
					txContext.setErrorOccur(true);
				}
				ebmsService.toDoAuditLog("ERROR_FROM_TP",
						auditStatus, description, replyContext,
						msgData, tracer);
			} else if (replyContext.getMessageType() == 6) {
				String auditStatus = "ERROR";
				String description = "Received Exception from TP";
				if (txContext != null) {
					txContext.setErrorOccur(true);
				}
				ebmsService.toDoAuditLog("EXCEPTION_FROM_TP",
						auditStatus, description, replyContext,
						msgData, tracer);

				// advisory for the exception received
				ebmsService.sendBoAdvisory(replyContext, sequenceRegionId,
						sequenceFlowId, tracer);// advisory
			}

			if (txContext.isHostInitiated()) {
				ebmsService.toDoInitiatorResponse(replyContext, sequenceRegionId, sequenceFlowId, tracer);
			} else {// Send advisory
				this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
				ebmsService.toDoResponseAck(null, sequenceRegionId,
						sequenceFlowId, tracer);
			}
			// cleanup hibernation
			txContext.removeHibernation(tracer);
			sequenceID = 64;
		} else {
			// Outside "response" ack mode, a transaction that expects no response ack closes now.
			// Otherwise only the advisory is sent, and 8 is returned with the hibernation left in
			// place.
			if (!txContext.isResponseAckRequested()) {
				
				// Smart Routing Advisory for ResponseACK
				this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
				ebmsService.toDoResponseAck(null, sequenceRegionId,
						sequenceFlowId, tracer);

				// cleanup hibernation
				txContext.removeHibernation(tracer);
				sequenceID = 64;
				return sequenceID;
			}
			// Smart Routing Advisory
			this.sendErrorAdvisory(replyContext, ebmsService, ebmsHandler, sequenceRegionId, sequenceFlowId, tracer);
			sequenceID = 8;
			return sequenceID;
		}
		return sequenceID;
	}

	@Override
	public int hibernateOnReceivingMsg(EBMS3IBMSHService msgHandlerService,
			String sequenceRegionId, int sequenceFlowId, BCTrace tracer) {
		// Returned on both branches unless hibernation fails.
		int sequenceID = 8;
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) msgHandlerService
				.getMessageContext().getCurrentTransactionContext();
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) msgHandlerService
				.getMessageContext();
		// hibernate only if ack requested
		if (ibMsgContext.isAckRequested()) {
			// retry manager not required for exception
			txContext
					.hibernateParam(
							null,
							0,
							65536,
							txContext.getCurrentAction().getPersistDuration() * 60
									* 1000, false);
			// hibernateParam runs first, so updateHibernation sees its values. The persist
			// duration is converted from minutes; for example, 10 gives 600000 ms.
			try {
				String hiberId = txContext.getHibernationID();
				long expiry = txContext.getHibernationTimeout();
				// updating process execution results back to hibernation
				EBXMLHibernation.updateHibernation(hiberId, txContext, expiry,
						tracer);
				// The remaining wait is the time-to-wait less the time elapsed since the context's
				// timestamp. For example, a 60000 ms wait with a timestamp 20000 ms ago leaves
				// 40000 ms.
				expiry = txContext.getTimeToWait();
				expiry += txContext.getTimeStamp() - System.currentTimeMillis();
			} catch (B2BException e) {
				// Hibernation errors are traced and rethrown, so the flow does not wait on an
				// unsaved transaction.
				tracer.error("Error hibernating outbound message. "
						+ e.getMessage());
				throw new RuntimeException("Error hibernating message. "
						+ e.getMessage(), e);
			}
		} else {
			// Without an ack request, the hibernation record is removed instead of updated.
			txContext.removeHibernation(tracer);
		}
		return sequenceID;
	}

}
