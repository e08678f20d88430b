/*
 * Adds ebXML handling to the outbound business-message stage. validateMessage finishes the
 * subclass's doValidateMessage by setting the message type and recording request/response and JMS
 * correlation details on the transaction context. Sync replies are routed through the StateEngine.
 * handleError audit-logs failures that are not GtwyRuntimeException, marks the message failed, and
 * drops the hibernation entry except for duplicates. It returns no error reply.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLDupRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.outbound.transport.JMSTransport;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

/**
 * 
 * This class holds ebxml specific features/methods such as audit logging and
 * error handling for outbound business messages.
 * 
 */

public abstract class EBXMLPFOBBMH extends OBBMHService implements
		EBXMLConstants {

	private static final long serialVersionUID = -743342406749201294L;

	private StateEngine stateEngine = StateEngine.getInstance();

	public EBXMLPFOBBMH(OBMessageContext context, Object rawResendMsg) {
		super(context, rawResendMsg);
	}

	public abstract void sendBoMsgToPP(String execStateID, String destination,
			int prevHints, BCTrace trace);

	public abstract void validateResponsePayload(int execStateID,
			String replytoID, int prevHints, BCTrace trace);

	public abstract int doValidateMessage(BCTrace trace);

	/*-----------------------------------------------
	 * Impl or abstract methods defined in OBBMServiceHandler
	 *-----------------------------------------------*/

	/**
	 * Initial validation is written as final so that further sub class do not
	 * tamper it.
	 */
	public final int validateMessage(BCTrace trace) {
		// When the subclass result has bit 64 set, it is returned before any context is changed.
		int hints = doValidateMessage(trace);
		// if initial validation fails, there is no need of
		// validating further

		if (containsHint(hints, 64)) {
			return hints;
		}

		EBXMLOBMsgContext obMsgContext = (EBXMLOBMsgContext) mMessageContext;
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		if (obMsgContext.getTransport().isRequest()) {

			// Request messages get type 0 and are marked host-initiated and request-processing.
			obMsgContext.setMsgType(0);
			// Set the txContext as Host initiated to avoid fetching of
			// Operation Info while handling duplicate transactions.
			txContext.setHostInitiated(true);
			txContext.setProcessRequest(true);
		} else {

			// A status of "200" (compared without case) makes the message type 3; any other status
			// makes it 6.
			if (((EBXMLOBMsgContext) mMessageContext).getStatusCode()
					.equalsIgnoreCase("200")) {
				obMsgContext.setMsgType(3);
			} else {

				obMsgContext.setMsgType(6);
			}
			txContext.setProcessRequest(false);

		}

		BoTransport boTransport = obMsgContext.getTransport();

		if (boTransport != null) {
			String boTransportType = boTransport.getType();

			if ("JMS".equals(boTransportType)) {
				String mCorrelationID = ((JMSTransport) boTransport)
						.getCorrelationID();

				// A JMS message without a correlation ID is grouped under "global".
				if (mCorrelationID == null) {
					mCorrelationID = "global";
				}
				txContext.setCorrelationID(mCorrelationID);

			}
		}

		return hints;
	}

	public boolean isSyncResponseFromBo(BCTrace trace) {

		EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		// Returns true only for transactions not started by the host whose request action sync
		// mode is "responseOnly".
		return !txContext.isHostInitiated()
				&& "responseOnly".equals(txContext
						.getRequestAction().getSyncMode());

	}

	protected final int handleSyncResponse(String execStateID, int prevHints,
			BCTrace trace) {

		return stateEngine.handleSyncReplyInBmh(this, execStateID, prevHints,
				trace);
	}

	protected ErrorReply handleError(String execStateID, Exception ex,
			BCTrace trace) {

		// Unwraps one level of cause, as the inbound handler does.
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;

		String errorCode = null;

		// Check if error is a fatal one, like message context creation
		// failure, then no need to do audit log.
		if (!(cause instanceof GtwyRuntimeException)) {
			if (cause instanceof EBXMLRuntimeException) {
				EBXMLRuntimeException ebEx = (EBXMLRuntimeException) cause;
				errorCode = ebEx.getErrorCode();
			}
			if (null == errorCode) {
				errorCode = "500";
			}

			String message = cause instanceof BCRepositoryConnException ? "Error while accessing repository, "
					: "Error while processing outbound message, ";
			message += MiscUtil.extractFullCause(cause);
			trace.error(message);
			trace.error(ex);

			// Log error to local audit log.
			ebXMLAuditLogForError("RECEIVED_FROM_PP", errorCode,
					message, trace);
		}

		mMessageContext.setMsgFailed(true);

		// Remove the Hibernation entry, except for duplicate messages.
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		// Duplicate messages keep their hibernation entry; every other failure removes it.
		if (!(cause instanceof EBXMLDupRuntimeException)) {
			txContext.removeHibernation(trace);
		}

		// Always returns null, whatever the failure.
		return null;

	}

	protected void ebXMLAuditLogForError(String state, String statusCode,
			String statusMsg, BCTrace trace) {

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		if (trContext != null) {
			// The error flag is set before sendResponderOrAckForError receives the context; the
			// advisory carries no details.
			trContext.setErrorOccur(true);
		}

		sendAdvisory(statusCode, statusMsg, null, trace);

		EBXMLUtil.sendResponderOrAckForError(statusCode, statusMsg,
				mMessageContext, trContext, this, trace);

		auditLog(state, "ERROR", statusMsg,
				(OBMessageContext) mMessageContext, trace);

	}

	public boolean raiseStoredException() {
		return true;
	}

}
