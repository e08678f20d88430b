/*
 * Exception-state behaviour for an ebXML message service handler, where every method is a callback
 * that receives a service object, a state id, incoming hints and a trace logger, and returns an
 * int hint. On the inbound side, handleAsyncMsgInMsh marks the transaction as failed, rejects
 * orphan or unwanted duplicate exceptions, chooses an error code, and sends an advisory and an
 * error audit. createSyncMshReply and createAsyncMshReply then build either an acknowledgment or
 * an empty 204 reply. On the outbound side, packageMessage packages the exception and stores it
 * through doHibernate, and handleSyncReplyInMsh later routes the partner's reply and drops the
 * hibernation. All state is shared through the message context and its current transaction
 * context.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMSHService;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * This class defines the behavior of the Exception Processing of the MSH.
 */
public class ExceptionStateProcessor extends StateProcessorAdapter {

	private static final long serialVersionUID = -6987852177795959200L;

	/**
	 * Handles an inbound exception message: it updates the transaction flags, may throw
	 * StaleOrInvalidMsgException, and otherwise reports the error and returns 8.
	 */
	@Override
	public int handleAsyncMsgInMsh(EBXMLPFIBMSH p_service, EBXMLIBMSH p_obj,
                                   String p_stateId, int p_hints, BCTrace p_traceLogger) {
        // The result is fixed at 8 and returned unchanged; p_hints is only forwarded to the
        // advisory call.
        int hints = 8;
        EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) p_service.getMessageContext();
        EBXMLTransactionContext txContext = (EBXMLTransactionContext) msgContext.getCurrentTransactionContext();
        // Only the exact type string "receiptExcepiton" keeps the process-request flag. A null
        // type or any other string, such as "acceptanceException", clears it.
        if(msgContext.getExceptionType() == null || ! msgContext.getExceptionType().equals("receiptExcepiton")){
            txContext.setProcessRequest(false);
        }
        // The error flag is set before the orphan and duplicate checks, so it stays set even when
        // one of the exceptions below is thrown.
        txContext.setErrorOccur(true);
        // A missing operation info marks an exception with no matching transaction. Its
        // duplicate-tracking entry is removed before the throw.
        if (txContext.getOperationInfo() == null) {
            txContext.removeDuptransactionEntry(p_traceLogger);
            throw new StaleOrInvalidMsgException("orphan exception");
        }
        // A duplicate passes only when the transaction asked for an acknowledgment; otherwise it
        // is rejected here.
        if (msgContext.isDuplicated() && !txContext.isAckRequested()) {
            throw new StaleOrInvalidMsgException("duplicate exception");
        }
        // This is the same message context as msgContext, fetched again.
        EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) p_service
                .getMessageContext();
        int status = 0;
        String state = null;
        String statusCode;
        String statusMsg;
        // params[0] is the message id and params[1] is the business exception reason. params[1]
        // stays empty when there is no business exception. Both are substituted into the error
        // description.
        String[] params = { ibMsgContext.getMessageId(), "" };
        if (ibMsgContext.getBusinessException() != null) {
            ibMsgContext.setDetails(ibMsgContext.getBusinessException()
                    .getExceptionMessage());
            params[1] = ibMsgContext.getBusinessException().getReason();
        }
        // Mapping: a null type or "receiptExcepiton" gives EBXML-173651, "acceptanceException"
        // gives EBXML-173652, and any other type gives EBXML-173650.
        if (ibMsgContext.getExceptionType() == null) {
            statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
            statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", params);
        } else {
            if (ibMsgContext.getExceptionType().equals("receiptExcepiton")) {
                statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
                statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", params);
            } else if (ibMsgContext.getExceptionType().equals("acceptanceException")) {
                statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
                statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", params);
            } else {
                statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
                statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", params);
            }
        }
        // The advisory goes out before the audit entry. The audit receives a null state because
        // state is never assigned.
        p_service.sendAdvisoryToPP(p_stateId, p_hints, p_traceLogger);
        p_service.ebXMLAuditLogForError(state, statusCode, statusMsg, p_traceLogger); 
        return hints;

    }

	/**
	 * When the inbound message requested an acknowledgment and the sync reply mode is
	 * "mshSignalsOnly", an acknowledgment is built and audited synchronously. Otherwise the
	 * partner gets an HTTP 204. The method always returns 2.
	 */
	@Override
	public int createSyncMshReply(EBXMLPFIBMSH p_obj, IBMSH p_service,
			String p_stateId, int p_hints, BCTrace p_traceLogger) {
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) p_obj
				.getMessageContext();
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) p_obj
				.getMessageContext().getCurrentTransactionContext();
		if (ibMsgContext.isAckRequested()
				&& "mshSignalsOnly"
						.equals(txContext.getSyncReplyMode())) {
			int status = 4194304;
            if (!txContext.isHostInitiated()) {
                status = 4194304;
            }
			// The reply must exist before the audit call, because the audit logs the message taken
			// from getSyncReply().
			p_service.createAndSetSyncReply(p_stateId, p_hints, p_traceLogger);
            String status2 = "PENDING";
            String description = "Message packaged";
			p_obj.auditLog("PACKAGED_ACK", status2, description, p_obj
					.getSyncReply().getReplyMsg(), p_traceLogger);
			// The status hint is recorded after the packaged audit entry and before the sent audit
			// entry.
			txContext.setStatusHint(status);
			description = EBXMLUtil.getLogDescription("EBXML-170191", null);
            // A duplicate acknowledgment is logged as COMPLETED and a first one as PENDING. For
            // example, a re-sent message gives ACK_SENT_TO_TP/COMPLETED.
            if (ibMsgContext.isDuplicated()) {
                status2 = "COMPLETED";
            }
			p_obj.auditLog("ACK_SENT_TO_TP", status2, description, null,
					p_traceLogger);
		} else {
			// Without a signal to return, the reply is an empty HTTP 204 No Content built from the
			// message context.
			SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(p_obj.getMessageContext(),
					"204", "No Content");
			 p_obj.setSyncReply(reply);
		}
		return 2;
	}

	/**
	 * This is the asynchronous counterpart: it works only when an acknowledgment was requested and
	 * the sync reply mode is "none". In that case the service's reply-context hint is returned.
	 * Any other combination returns 8 without touching the transaction.
	 */
	@Override
	public int createAsyncMshReply(EBXMLPFIBMSH p_obj, IBMSH p_service,
			String p_stateId, int p_hints, BCTrace p_traceLogger) {
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) p_obj
				.getMessageContext();
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) p_obj
				.getMessageContext().getCurrentTransactionContext();
		if (ibMsgContext.isAckRequested()
				&& "none"
						.equals(txContext.getSyncReplyMode())) {
			int status = 4194304;
            if (!txContext.isHostInitiated()) {
                status = 4194304;
            }
			int hint = p_service.setAsyncReplyContext(p_stateId, p_hints, p_traceLogger);
			// The status hint is set after the reply context is prepared, so it describes the
			// acknowledgment that was just scheduled.
			txContext.setStatusHint(status);
			return hint;
		} else {
			return 8;
		}
	}

	/**
	 * The business message handler does nothing in the exception state and always answers 64.
	 */
	@Override
	public int handleAsyncMsgInBmh(EBXMLPFIBBMH p_obj, String p_stateId,
			int p_hints, BCTrace p_traceLogger) {
		return 64;
	}

	/**
	 * Packages the outbound exception using the 2097152 flag. A result other than 64 triggers the
	 * audit, the hibernation and the error flag. A result of 64 is returned with no further steps.
	 */
	@Override
	public int packageMessage(EBXMLPFOBMSH p_obj, EBXMLOBMSH p_service,
			String p_stateId, int p_hints, BCTrace p_traceLogger) {

		// The initial 8 is always replaced by the packaging result.
		int hints = 8;

		hints = p_service.packageMessage(2097152, p_stateId,
				p_hints, p_traceLogger);

		if( hints != 64 ) {
            String status = "ERROR";
            String description = "Message packaged";
			p_obj.toDoAuditLog("PACKAGED_EXCEPTION", status, description,
							null, p_obj.getMessageContext().getBusinessMsg()
							.getMessage(), p_traceLogger);
			// Hibernation runs after the PACKAGED_EXCEPTION audit and before the error flag is
			// set, so the stored context does not yet carry the flag.
			doHibernate(p_obj, p_service, p_stateId, p_hints, p_traceLogger);
            EBXMLTransactionContext txContext = (EBXMLTransactionContext) p_obj
					.getMessageContext().getCurrentTransactionContext();
			if(txContext != null){
				txContext.setErrorOccur(true);
			}
		}

		return hints;
	}

    /**
     * Hibernate on sending the exception back to TP
     * based on the logic of the various patterns involved.
     *
     * @param p_obj - EBXMLPFOBMSH
     * @param p_service - EBXMLOBMSH
     * @param p_stateId - String
     * @param p_hints - int
     * @param p_traceLogger - BCTrace
     */
    private void doHibernate(EBXMLPFOBMSH p_obj, EBXMLOBMSH p_service, String p_stateId, int p_hints, BCTrace p_traceLogger) {
        // Need to do hibernation in case if required
        EBXMLTransactionContext txContext = (EBXMLTransactionContext) p_obj
                .getMessageContext().getCurrentTransactionContext();
        // The hibernation id and timeout are read before prepareToHybernate, which runs for both
        // branches below.
        String hiberId = txContext.getHibernationID();
        long expiry = txContext.getHibernationTimeout();
        p_obj.getMessageContext().prepareToHybernate();
        // Only an asynchronous acknowledgment (mode "none" with an acknowledgment requested)
        // stores the message and the transaction. Every other combination just marks that a
        // synchronous exception acknowledgment is needed.
        if("none".equals(txContext.getSyncReplyMode())
                && txContext.isAckRequested()){
            txContext.setNeedASyncExceptionMshAck(true);
            String mhID;
            String oldHibernationID;
            try {
                // The persist duration is converted from minutes to milliseconds; for example, 30
                // gives 30*60*1000 = 1,800,000 ms.
                mhID = EBXMLHibernation.hibernateMessage(hiberId, txContext.getCurrentAction()
                        .getPersistDuration() * 60 * 1000, p_obj.getMessageContext(), p_traceLogger);
                ((EBXMLOBMSHService)p_obj).cleanupFiles(false);
                // The hibernation parameters are the stored message id, the action's retry count,
                // the 8388608 flag and the acknowledgment wait converted from minutes to
                // milliseconds.
                txContext.hibernateParam(mhID,
                            txContext.getCurrentAction().getMaxNumRet(),
                            8388608,
                            txContext.getCurrentAction().getTimeToWaitAck() * 60 * 1000,
                            false);
                        // The expiry read earlier is replaced by the transaction's time-to-wait
                        // before the transaction is stored.
                        expiry = txContext.getTimeToWait();
                        oldHibernationID = txContext.getOldHibernationID();
                        // An outbound context always stores the transaction under hiberId. Other
                        // contexts re-key an existing record when the old id differs (for example,
                        // old "A" and current "B" are updated) and otherwise store it fresh.
                        if(p_obj.getMessageContext() instanceof EBXMLOBMsgContext){
                           EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, p_traceLogger);
                        }
                        else{
                            if (oldHibernationID != null && !oldHibernationID.equals(hiberId)) {
                                EBXMLHibernation.updateHiberHibernationID(oldHibernationID, hiberId, expiry, txContext, p_traceLogger);
                            }
                            else{
                                EBXMLHibernation.hibernateTransaction(hiberId, expiry, txContext, p_traceLogger);
                            }
                        }
            } catch (B2BException e) {
                    // The failure is logged and audited with EBXML-173701 but not rethrown, so
                    // packageMessage still returns its packaging hint.
                    p_traceLogger.error("Error hibernating outbound message. " + e.getMessage());
                    String state = "PACKAGED_EXCEPTION";
                    String[] params = {e.getMessage()};
                    String errorCode = EBXMLUtil.getErrorCode("EBXML-173701");
                    String errorMsg = EBXMLUtil.getErrorDescription("EBXML-173701",params);
                    ((EBXMLOBMSHService)p_obj).ebXMLAuditLogForError(state,errorCode,errorMsg,null,p_traceLogger);
            }
        }
        else{
            // No hibernation happens on this path.
            txContext.setNeedSyncExceptionMshAck(true);
        }
    }

    /**
     *     This method will send an error advisory to
     *     BO.
     *
     * @param p_syncReply - EBXMLSyncReplyContext
     * @param p_obj - EBXMLPFOBMSH
     * @param p_service - EBXMLOBMSH
     * @param p_stateId - String
     * @param p_hints - int
     * @param p_traceLogger - BCTrace
     */
    private void sendErrorAdvisory(EBXMLSyncReplyContext p_syncReply, EBXMLPFOBMSH p_obj, EBXMLOBMSH p_service, String p_stateId, int p_hints,
                                   BCTrace p_traceLogger) {
        // The advisory is sent only for an outbound message context; any other context type
        // produces nothing. The context's status message fills both message arguments.
        if(p_obj.getMessageContext() instanceof EBXMLOBMsgContext){
            EBXMLOBMsgContext obMsgContext = (EBXMLOBMsgContext)(p_obj.getMessageContext());
            EBXMLUtil.sOBSendErrorAdvisory(obMsgContext, obMsgContext.getStatusCode(), obMsgContext.getStatusMsg(),
            		obMsgContext.getStatusMsg(), p_obj.getSmartRouteInformation(null, p_traceLogger), p_traceLogger);
        }
    }

	/**
	 * Routes the partner's synchronous reply by its message type. Every branch removes the
	 * hibernation and returns 64, except the response-ack wait, which keeps it and returns 8.
	 */
	@Override
	public int handleSyncReplyInMsh(EBXMLSyncReplyContext p_syncReply,
			EBXMLPFOBMSH p_obj, EBXMLOBMSH p_service,
			String p_stateId, int p_hints, BCTrace p_traceLogger) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) p_obj
				.getMessageContext().getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = txContext.getOperationInfo();
        // msgData is null when no sync reply has been stored on the service object.
        MessageData msgData = p_obj.getSyncReply() == null ? null : p_obj
                .getSyncReply().getReplyMsg();
		// Type 5 is audited as a SOAP fault. A host-initiated transaction answers its initiator
		// only for notify operations. A partner-initiated one gets an error advisory and a
		// response acknowledgment.
		if (p_syncReply != null
				&& p_syncReply.getMessageType() == 5) {
            String status = "ERROR";
            String description = "Received SoapFault from TP";
            p_obj.toDoAuditLog("ERROR_FROM_TP", status, description,
                    p_syncReply, msgData, p_traceLogger);
			if(txContext != null){
				txContext.setErrorOccur(true);
			}
            if (txContext.isHostInitiated()) {
                if (opInfo.isNotify()) {
                    p_obj.toDoInitiatorResponse(null, p_stateId, p_hints,
                            p_traceLogger);
                } 
            } else {
                sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
                p_obj.toDoResponseAck(null, p_stateId, p_hints, p_traceLogger);
            }
            txContext.removeHibernation(p_traceLogger);
			return 64;
		} else if (p_syncReply != null
				&& p_syncReply.getMessageType() == 4) {
            String status2 = "ERROR";
            String description = "Received ErrorList from TP";
			if(txContext != null){
				txContext.setErrorOccur(true);
			}
            p_obj.toDoAuditLog("ERROR_FROM_TP", status2,
                    description, p_syncReply, msgData, p_traceLogger);
            if (txContext.isHostInitiated()) {
                p_obj.toDoInitiatorResponse(p_syncReply, p_stateId,
                        p_hints, p_traceLogger);
            } else {
                sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
                p_obj.toDoResponseAck(null, p_stateId, p_hints, p_traceLogger);
            }
            txContext.removeHibernation(p_traceLogger);
			return 64;
		} else if (txContext.isAckRequested()
				&& "mshSignalsOnly"
						.equals(txContext.getSyncReplyMode())) {
			// In "mshSignalsOnly" mode, a missing reply is routed like a failure with null in
			// place of the reply.
			if (p_syncReply == null) {
                if (txContext.isHostInitiated()) {
                    p_obj.toDoInitiatorResponse(null, p_stateId, p_hints,
                            p_traceLogger);
                } else {
                    sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
                    p_obj.toDoResponseAck(null, p_stateId, p_hints, p_traceLogger);
                }
                txContext.removeHibernation(p_traceLogger);
				return 64;
			}
			int status = 8388608;
			// An acknowledgment (type 1) is audited as ERROR because it answers an exception. It
			// alone sets the status hint, and it forwards the reply to both the initiator and the
			// responder acknowledgment.
			if (p_syncReply.getMessageType() == 1) {
				txContext.setStatusHint(status);
				String status2 = "ERROR";
				String description = EBXMLUtil.getLogDescription("EBXML-170189", null);
				if(txContext != null){
					txContext.setErrorOccur(true);
				}
                p_obj.toDoAuditLog("ACK_FROM_TP", status2,
                        description, p_syncReply, msgData, p_traceLogger);
                // send error advisory to the BO  
                p_obj.sendBoAdvisory(p_syncReply, p_stateId, p_hints, p_traceLogger);  
                if (txContext.isHostInitiated()) {
                    p_obj.toDoInitiatorResponse(p_syncReply, p_stateId,p_hints, p_traceLogger);
                } else {
                    sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
                    p_obj.toDoResponseAck(p_syncReply, p_stateId, p_hints, p_traceLogger);
                }
                txContext.removeHibernation(p_traceLogger);
                return 64;
			} else {
                // Types 4 and 6 are audited, and 6 also notifies the business side. Any other type
                // skips auditing but is still routed below.
                if (p_syncReply.getMessageType() == 4) {
                    String status2 = "ERROR";
                    String description = "Received ErrorList from TP";
                    if(txContext != null){
						txContext.setErrorOccur(true);
					}
                    p_obj.toDoAuditLog("ERROR_FROM_TP",status2, description, p_syncReply,
                            msgData, p_traceLogger);
                } 
                else if (p_syncReply.getMessageType() == 6) {
                    String status2 = "ERROR";
                    String description = "Received Exception from TP";
                    if(txContext != null){
						txContext.setErrorOccur(true);
					}
                    p_obj.toDoAuditLog("EXCEPTION_FROM_TP",status2, description, p_syncReply,
                            msgData, p_traceLogger);
                    p_obj.sendBoAdvisory(p_syncReply, p_stateId, p_hints, p_traceLogger);
                }
                if (txContext.isHostInitiated()) {
                    p_obj.toDoInitiatorResponse(p_syncReply, p_stateId,p_hints, p_traceLogger);
                } else {
                    sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
                    // Here the responder acknowledgment receives null rather than the reply.
                    p_obj.toDoResponseAck(null, p_stateId, p_hints, p_traceLogger);
                }
                txContext.removeHibernation(p_traceLogger);
				return 64;
			}
		} else {
			// Outside "mshSignalsOnly", a pending response acknowledgment keeps the hibernation
			// and returns 8; otherwise the acknowledgment is issued now.
			if (txContext.isResponseAckRequested()) {
                sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
				// Here we need hibernation in order to wait for the response
				// ack
				return 8;
			} else {
                sendErrorAdvisory(p_syncReply, p_obj, p_service, p_stateId, p_hints, p_traceLogger);
                p_obj.toDoResponseAck(null, p_stateId, p_hints, p_traceLogger);
                txContext.removeHibernation(p_traceLogger);
				return 64;
			}
		}
	}

	/**
	 * For an inbound message that requested an acknowledgment, the stored transaction is refreshed
	 * with new hibernation parameters. Otherwise the hibernation is dropped. The method always
	 * returns 8.
	 */
	@Override
	public int hibernateOnReceivingMsg(EBXMLPFIBMSH p_obj, String p_stateId,
			int p_hints, BCTrace p_traceLogger) {
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) p_obj
				.getMessageContext().getCurrentTransactionContext();
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) p_obj
				.getMessageContext();
		if (ibMsgContext.isAckRequested()) {
			// The parameters are no message id, zero retries, the 65536 flag and the action's
			// persist duration converted from minutes to milliseconds.
			txContext.hibernateParam(
					null, 0,
					65536,
					txContext.getCurrentAction()
							.getPersistDuration() * 60 * 1000, false);
			try {
				String hiberId = txContext.getHibernationID();
				long expiry = txContext.getHibernationTimeout();
				// The update uses the id and timeout read after hibernateParam, so they reflect
				// the new parameters.
				EBXMLHibernation.updateHibernation(hiberId, txContext, expiry, p_traceLogger);
				expiry = txContext.getTimeToWait();
				expiry = expiry + (txContext.getTimeStamp() - System.currentTimeMillis()); 
			} catch (B2BException e1) {
				// A failed update is only logged; the method still returns 8.
				p_traceLogger.error("Error hibernating outbound message. "
						+ e1.getMessage());
			}
		} else {
			// Without an acknowledgment to wait for, the stored hibernation is removed.
			txContext.removeHibernation(p_traceLogger);
		}
		return 8;
	}

}
