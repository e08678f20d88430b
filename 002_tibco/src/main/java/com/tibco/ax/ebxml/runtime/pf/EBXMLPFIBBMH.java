/*
 * Abstract ebXML inbound business-message handler built on IBBMHService. validateDocument screens
 * duplicates and cancellations and converts the document, then processMsg confirms DMZ replies on
 * the first loop, issues receipt exceptions or asynchronous acks through the shared StateEngine
 * singleton, and hands initiator responses or response acks to subclass hooks. Results travel as
 * integer hint flags stored per execution state ID through getCurrentHints/setCurrentHints, so
 * each re-read after an update matters. handleError turns failures into audit entries and, when a
 * synchronous ack is required, a SOAP server fault reply.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLSoapEnv;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

public abstract class EBXMLPFIBBMH extends IBBMHService implements
		EBXMLConstants {
	private static final long serialVersionUID = -6789756775842062939L;

	/**
	 * Shared StateEngine singleton; the async reply, async message handling and async ack reply
	 * steps are delegated to it with this handler passed in.
	 */
	private StateEngine stateEngine = StateEngine.getInstance();

	/**
	 * Called by handleError with the current audit state, the error code and the full error
	 * message.
	 */
	public abstract void ebXMLAuditLogForError(String auditState,
			String errorCode, String errorReason, BCTrace bcTrace);

	public EBXMLPFIBBMH(IBMessageContext msgc, BCTrace tracer) {
		super(msgc, tracer);
	}

	/**
	 * Returns 64 for a duplicate under duplicate elimination or for a cancelled transaction, 8 for
	 * message types other than 0 and 3, otherwise the hints stored after validation and
	 * conversion.
	 */
	protected int validateDocument(String execStateID, int prevHints,
			BCTrace trace) {
		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) mMessageContext;

		if (ibMsgContext.isDuplicated() && ibMsgContext.isDupElimination()) {
			return 64;
		}

		if (!cancelTransaction(execStateID, prevHints, trace)) {
			switch (ibMsgContext.getMessageType()) {
			case 0:
			case 3:
				SyncReply reply = validateAndConvertDocument(execStateID,
						prevHints, trace);

				// A non-null sync reply is queued as the reply context, and the stored hints are
				// returned as they are.
				if (reply != null) {
					createReplyContext(reply, trace);
					return getCurrentHints(execStateID);
				}

				int hints = getCurrentHints(execStateID);

				// Zero hints are replaced by 8; for example type 3 with no sync reply and stored
				// hints 0 returns 8.
				return hints == 0 ? 8 : hints;

			default:
				return 8;
			}
		} else {
			return 64;
		}
	}

	/**
	 * Returns the hints stored for execStateID at the end; prevHints is only passed on to the
	 * helpers.
	 */
	protected int processMsg(String execStateID, int prevHints)
			throws ServiceException {

		BCTrace trace = getTracer(execStateID);

		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) mMessageContext;
		int hints = getCurrentHints(execStateID);

		// Only on the first loop with an existing reply context does the DMZ confirmation run, and
		// its result replaces the stored hints before hint 64 is checked.
		if (getCurrentLoopCount(execStateID) == 0 && mMsgReplyContext != null) {
			setCurrentHints(execStateID, processDMZConfirmation(execStateID,
					prevHints, false, trace));
			hints = getCurrentHints(execStateID);
		}

		if (!cancelTransaction(execStateID, prevHints, trace)
				&& !this.isHintSet(execStateID, 64)) {
			MessageData asyncAckMsg = null;
			// A receipt exception ends the step: 4 once its reply is queued, or 64 when building
			// it failed and it came back null.
			if (ibMsgContext.hasReceiptException()) {
				asyncAckMsg = createReceiptException(trace);
				if (asyncAckMsg != null) {
					createReplyContext(asyncAckMsg, trace);
					return 4;
				}

				return 64;
			}

			if (!isHintSet(execStateID, 64)) {

				// The async reply is queued before handleAsyncMsgInBmh runs, and that call's
				// result replaces the stored hints.
				asyncAckMsg = stateEngine.createAsyncBmhReply(this, execStateID,
						prevHints, trace);
				if (asyncAckMsg != null) {
					createReplyContext(asyncAckMsg, trace);
				}

				int currentHints = stateEngine.handleAsyncMsgInBmh(this,
						execStateID, prevHints, trace);
				setCurrentHints(execStateID, currentHints);
			}

			if (trace.isPerfTest()) {
				trace.trace(BCTraceLevel.PERFTEST,
						"sent request to private process"
								+ "-end_time="
								+ NanoTime.getNanoTime() + "nanoseconds");
			}

			hints = getCurrentHints(execStateID);

			// For the FILE transport with a closure set and no DMZ confirmation, a default 200 OK
			// sync reply is queued, RuntimeBootstrap decides whether the referenced file is
			// deleted, and 2 is OR-ed into the stored hints.
			if (mDMZConfirmation == null
					&& "FILE".equals(((IBMessageContext) mMessageContext)
							.getTransport().getType())
					&& StringUtil.hasLength(mMSHClosure)) {
				SyncReply syncReply = createDefaultSyncReply("200", "OK");

				boolean needDel = RuntimeBootstrap.isDeleteDMZFileRef();

				syncReply.setDeleteFile(needDel);

				createReplyContext(syncReply, trace);

				hints |= 2;
				setCurrentHints(execStateID, hints);
			}
		}

		// This part sits outside the block above, so it runs even after a cancellation or with
		// hint 64 set.
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		if (txContext.isHostInitiated()) {
			txContext.getSyncReplyMode();
			boolean iSOnewayOp = txContext.getOperationInfo().isNotify();

			// A host-initiated one-way operation with message type 6 and no receipt ack requested
			// stops here; every other host-initiated case goes to the initiator response hook.
			if (iSOnewayOp
					&& ibMsgContext.getMessageType() == 6) {
				if (txContext.getOperationInfo().getRequestAction()
						.isReceiptAckRequested() == false) {
					return getCurrentHints(execStateID);
					// no further action required
				}
			}

			toDoInitiatorResponse(execStateID, prevHints, trace);

		} else {
			boolean iSOnewayOp = txContext.getOperationInfo().isNotify();
			// On the responder side only operations that are not one-way get a response ack.
			if (!iSOnewayOp) {
				toDoResponseAck(execStateID, prevHints, trace);
			}
		}

		return getCurrentHints(execStateID);
	}

	/**
	 * Returns 64 without the state engine when the transaction's sync reply hint is 64 or 128; a
	 * null transaction context goes to the state engine.
	 */
	protected final int processAsyncAckReply(String execStateID, int prevHints,
			BCTrace trace) {

		EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		if (txContext != null
				&& (txContext.getSyncReplyHint() == 64 || txContext
						.getSyncReplyHint() == 128)) {
			return 64;
		} else {
			return stateEngine.handleBmhAsyncAckReply(this, execStateID,
					prevHints, trace);
		}
	}

	/**
	 * Sets status 2097152 and a fresh RFC 2822 message ID as hibernation ID before building, so
	 * both stay on the transaction even when the build fails and null is returned.
	 */
	protected MessageData createReceiptException(BCTrace trace) {
		MessageData md = new MessageData();
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();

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

		md.setContentType("text/xml");
		md.setSubject("Exception");

		return md;
	}

	/**
	 * True only when the current action's sync mode is exactly "responseOnly"; calling equals on
	 * the literal makes a null sync mode give false.
	 */
	protected boolean bmhSyncAckRequired(BCTrace trace) {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		if ("responseOnly".equals(trContext.getCurrentAction()
				.getSyncMode()))
			return true;

		return false;
	}

	/**
	 * Works on the cause when there is one. For causes other than GtwyRuntimeException it logs,
	 * audits with the ebXML error code or 500, and rebuilds the message; a GtwyRuntimeException
	 * keeps its own message. The message is then marked failed and the hibernation removed, with
	 * any exception there only traced.
	 */
	protected ErrorReply handleError(String execStateID, ServiceException ex,
			BCTrace trace) {
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
		String errorCode = null;
		String message = cause.getMessage();

		try {
			if (!(cause instanceof GtwyRuntimeException)) {

				if (cause instanceof EBXMLRuntimeException) {
					EBXMLRuntimeException ebEx = (EBXMLRuntimeException) cause;
					errorCode = ebEx.getErrorCode();
				}

				if (null == errorCode) {
					errorCode = "500"; // TODO: need to remove hard-coded error
										// code
				}

				// The prefix depends on whether the cause is a repository connection failure, and
				// the full cause chain is appended.
				message = (cause instanceof BCRepositoryConnException) ? "Error while accessing repository, "
						: "Error while processing inbound message, ";
				message = message + MiscUtil.extractFullCause(cause);
				trace.error(message);
				trace.error(ex);
				ebXMLAuditLogForError(mCurrentAuditState, errorCode,
						message, trace);
			}

			mMessageContext.setMsgFailed(true);
			EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext();
			txContext.removeHibernation(trace);

		} catch (Exception e) {
			trace.error(e);
		}

		// A fault reply is returned only when sync ack is required, the wait time is above zero
		// and there is no DMZ confirmation; otherwise null.
		if (bmhSyncAckRequired(trace) && fetchSyncAckWaitTime(trace) > 0
				&& mDMZConfirmation == null) {
			// Status is 200 OK while the body, written into the business message's MessageData, is
			// a SOAP server fault carrying the error message.
			ErrorReply errorReply = new ErrorReply("200", "OK", mMessageContext, null);

			MessageData md = mMessageContext.getBusinessMsg().getMessage();

			try {
			md.setMessage(EBXMLSoapEnv.createSoapServerFaultAsByteArray(message));
			} catch (Exception e) {
				trace.error(e);
				// If the fault body cannot be built, the default error reply is returned instead.
				return createDefaultErrorReply(trace);
			}
			
			errorReply.setReplyMsg(md);
						
			// returning the reply will make attempt to reply in synchronous
			return errorReply;
		} else {
			return null;
		}
	}

	public boolean raiseStoredException() {
		return true;
	}

	public abstract MessageData createReceiptAck(int prevHints,
			String execStateID, int hints, BCTrace trace);
	public abstract void sendAdvisoryToPP(int prevHints,
			String execStateID, int hints, BCTrace trace);
	public abstract int sendBoMsgToPP(String smlDocName,
			String b, int prevHints, BCTrace trace);
	protected abstract void toDoInitiatorResponse(String execStateID,
			int prevHints, BCTrace trace);
	protected abstract void toDoResponseAck(String execStateID, int prevHints,
			BCTrace trace);
}
