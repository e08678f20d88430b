/*
 * Adds the ebXML steps to the inbound message-service stages of IBMSHService. preProcessMsg and
 * processMsg run once per pass of a state machine keyed by execStateID, and branch on its loop
 * count. They hand validation, sync replies and hibernation to mMSHHandler and to the StateEngine.
 * preProcessMsg turns each checked ebXML failure into a ready mSyncReply and an integer hint
 * result, logging through ebXMLAuditLogForError, which also flags the transaction context as
 * errored. processMsg later sees that flag and builds an error list. handleError wraps unexpected
 * failures in a SOAP server fault sent with HTTP 200.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLSoapEnv;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.BANotFoundException;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.ErrorListException;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Hashtable;

public abstract class EBXMLPFIBMSH extends IBMSHService implements
		EBXMLConstants {

	private static final long serialVersionUID = 2749334933512820275L;

	/**
	 * The StateEngine from getInstance() performs the async-message, sync-reply, hibernation and
	 * async-reply steps of both stage methods.
	 */
	private StateEngine stateEngine = StateEngine.getInstance();

	public EBXMLPFIBMSH(IBMessageContext context, BCTrace trace) {
		super(context, trace);
	}

	/**
	 * Subclasses implement this four-argument form; every call in this class uses the
	 * five-argument overload below, which also carries the received message.
	 */
	public abstract void ebXMLAuditLogForError(String state, String errorCode,
			String errorMsg, BCTrace trace);

	/*-------------------------------
	 * Implementation of interface
	 *------------------------------*/

	@Override
	protected int preProcessMsg(String execStateID, int prevHints) {

		// Stays 0 when validation fails or the message is a cancellation, so only the flag bits
		// OR'd in after the if/else chain end up set.
		int hints = 0;

		BCTrace trace = getTracer(execStateID);

		if (mMessageContext != null) {
		    mMessageContext.setTransportType(getMsgServiceType());
		}

		EBXMLIBMsgContext messageContext = ((EBXMLIBMsgContext) mMessageContext);

		try {

			// Read once; "HTTPSCA" triggers client authentication and "FILE" triggers sync-reply
			// population further down.
			String msgTrType = ((IBMessageContext) mMessageContext)
					.getTransport().getType();

			// Pass 0 runs only the base class security checks, pass 1 does validation and full
			// processing, and any later pass builds the sync reply.
			int loopCnt = getCurrentLoopCount(execStateID);

			if (loopCnt == 0) {
				// Do common preprocessing which involves only security checks.
				return super.preProcessMsg(execStateID, prevHints);
			} else if (loopCnt == 1) {

				// A false result skips all processing below, but the sync-reply hint bits are
				// still set after this block.
				boolean proceed = mMSHHandler.validateMessage(execStateID,
						prevHints, trace);

				if (proceed) {

					// Any operation ID already on the context is kept; it is fetched only when
					// absent.
					if (mMessageContext.getOperationID() == null) {
						mMessageContext.setOperationID(fetchOperationID(
								execStateID, prevHints));
					}

					// prepare context for processing requests and
					// response,error,exception
					prepareMessageContext(execStateID, prevHints, trace);

					// Send advisory information
					sendAdvisoryInfo(execStateID, prevHints, trace);

					// A cancellation message skips the state engine and both authentication
					// checks.
					boolean isCancellationMsg = cancelTransaction(execStateID,
							prevHints, trace);

					if (isCancellationMsg) {

						// Cancellation message: the business message is not
						// handled.

					} else {

						// When the handler is not an EBXMLIBMSH, ibmsh stays null and that null is
						// what handleAsyncMsgInMsh receives.
						EBXMLIBMSH ibmsh = null;
						if (mMSHHandler instanceof EBXMLIBMSH) {
							ibmsh = (EBXMLIBMSH) mMSHHandler;
						}

						// The engine's result replaces hints and is stored before validation
						// logging, so later hint checks see it.
						hints = stateEngine.handleAsyncMsgInMsh(this, ibmsh,
								execStateID, prevHints, trace);

						// set hints in statemachine
						setCurrentHints(execStateID, hints);

						validateAndLogMessageReceived(execStateID, prevHints,
								trace);

						// check for client authentication
						if (msgTrType.equals("HTTPSCA")) {
							doClientAuthentication(
									(HttpTransport) ((IBMessageContext) mMessageContext)
											.getTransport(), execStateID,
									prevHints, trace);
						}

						// check for HTTP basic authentication only if it's
						// supported
						try {
							// getDeclaredMethod searches only the runtime class's own methods, not
							// inherited ones, so basic authentication runs only in a subclass that
							// itself declares needHttpBasicAuthentication. Passing null as the
							// parameter types means a no-argument method.
							Class c = this.getClass();
							c
									.getDeclaredMethod(
											"needHttpBasicAuthentication", null);
							if (needHttpBasicAuthentication()) {
								doHttpBasicAuthentication(
										(HttpTransport) ((IBMessageContext) mMessageContext)
												.getTransport(), trace);
							}
						} catch (NoSuchMethodException e) {
							// Do nothing. Class doesn't support authentication,
							// since the method is not declared in the class.
						}
					}
				}

				// Set sync reply as in-progress flag if it has not been set
				// yet.
				if (mSyncReply != null) {
					// A sync reply adds bit 2 to the local hints; for example, hints 0 becomes 2.
					setCurrentHints(execStateID, hints | 2);

					if (msgTrType.equals("FILE")) {
						populateSyncReplyForFileTransport(mSyncReply, trace);
					}
				} else if (!isHintSet(execStateID, 32)) {
					// Without a sync reply, bit 32 (0x20) is added unless it is already stored;
					// for example, hints 0 becomes 32.
					setCurrentHints(execStateID, hints | 0x20);
				}
			} else {

				// Later passes: EBXMLIBMSH handlers get their sync reply from the state engine,
				// and other handlers build it themselves.
				if (mMSHHandler instanceof EBXMLIBMSH) {
					hints = stateEngine.createSyncReply(this, mMSHHandler,
							execStateID, prevHints, trace);
				} else {
					hints = mMSHHandler.createAndSetSyncReply(execStateID,
							prevHints, trace);
				}

				setCurrentHints(execStateID, hints);

				// Checks the stored hints just saved, so the file reply is populated only when the
				// sync-reply result included bit 2.
				if (isHintSet(execStateID, 2)
						&& "FILE".equals(msgTrType)) {
					populateSyncReplyForFileTransport(mSyncReply, trace);
				}
			}

		} catch (SoapFaultException ex) {

			// A SOAP fault is logged with the business message payload and then answered with a
			// SOAP fault reply.
			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), messageContext.getBusinessMsg()
					.getMessage(), trace);

			EBXMLIBMSH ibmsh = (EBXMLIBMSH) mMSHHandler;

			mSyncReply = ibmsh.createSyncSoapFault(ex, execStateID, prevHints,
					trace);

			// Audit log the "error message" sent out,
			String description = EBXMLUtil.getLogDescription(
					"EBXML-170209", null);
			auditLog("PACKAGED_ERROR", "ERROR",
					description, mMSHHandler.getMessageReceived(trace), trace);

			EBXMLTransactionContext txContext = ((EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext());
			// Drops the hibernation entry so the failed transaction does not stay parked.
			txContext.removeHibernation(trace);

			// 66 is 64 | 2, so it carries both bits that the other hint checks in this class test
			// for.
			return 66;

		} catch (BANotFoundException ex) {

			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(),
					mMSHHandler.getMessageReceived(trace), trace);

			// For message types 1, 4 and 5 (ack and error types in getAuditState), the reply is
			// HTTP 204 with no body instead of an error list.
			int type = getMessageType();
			if (4 == type
					|| 5 == type
					|| 1 == type) {
				mSyncReply = HandlerUtil.sCreateHTTPSyncReply(messageContext,
						"204", "No Content");

				return 66;
			}

			EBXMLIBMSH ibmsh = (EBXMLIBMSH) mMSHHandler;

			mSyncReply = ibmsh.createSyncErrorList(ex, execStateID, prevHints,
					trace);

			// Audit log the "error message" sent out,
			String description = EBXMLUtil.getLogDescription(
					"EBXML-170209", null);
			auditLog("PACKAGED_ERROR", "ERROR",
					description, mSyncReply.getReplyMsg(), trace);

			EBXMLTransactionContext txContext = ((EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext());

			txContext.removeHibernation(trace);

			return 66;

		} catch (ErrorListException ex) {
			EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
					.getCurrentTransactionContext();

			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			int type = getMessageType();
			if (4 == type
					|| 5 == type
					|| 1 == type) {
				mSyncReply = HandlerUtil.sCreateHTTPSyncReply(messageContext,
						"204", "No Content");

				EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
						.getCurrentTransactionContext();

				txContext.removeHibernation(trace);

				return 66;
			}

			// Any sync mode except "none" returns the error list synchronously and stops here with
			// 66.
			if (!"none".equals(trContext.getCurrentAction().getSyncMode())) {
				EBXMLIBMSH ibmsh = (EBXMLIBMSH) mMSHHandler;

				mSyncReply = ibmsh.createSyncErrorList(ex, execStateID,
						prevHints, trace);

				// Audit log the "error message" sent out,
				String description = EBXMLUtil.getLogDescription(
						"EBXML-170209", null);
				auditLog("PACKAGED_ERROR",
						"ERROR", description, mSyncReply
								.getReplyMsg(), trace);

				EBXMLTransactionContext txContext = ((EBXMLTransactionContext) mMessageContext
						.getCurrentTransactionContext());

				txContext.removeHibernation(trace);

				return 66;
			}
			// With sync mode "none", the partner gets an empty 204 now; setError makes processMsg
			// build the error list on the async path.
			mSyncReply = HandlerUtil.sCreateHTTPSyncReply(messageContext,
					"204", "No Content");

			messageContext.setError(true);

			// Returning 2 rather than 66 leaves bit 64 clear, so processing continues into
			// processMsg.
			return 2;

		} catch (InternalErrorException ex) {
			EBXMLIBMSH ibmsh = (EBXMLIBMSH) mMSHHandler;

			// The fault is built before logging, so the PACKAGED_ERROR entry records the fault
			// reply itself.
			mSyncReply = ibmsh.createSyncSoapFault(ex, execStateID, prevHints,
					trace);

			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			// Audit log the "error message" sent out,
			String description = EBXMLUtil.getLogDescription(
					"EBXML-170209", null);
			auditLog("PACKAGED_ERROR", "ERROR",
					description, mSyncReply.getReplyMsg(), trace);

			EBXMLTransactionContext txContext = ((EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext());

			txContext.removeHibernation(trace);

			return 66;
		} catch (StaleOrInvalidMsgException ex) {

			// Stale or invalid messages always get an empty 204, and are audit-logged as received
			// rather than as errors sent.
			mSyncReply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
					"204", "No Content");

			String msgType = EBXMLUtil.getEBXMLMsgType(messageContext);
			String[] params = new String[] { msgType, ex.getMessage() };

			String description = EBXMLUtil.getInfoDescription(
					"EBXML-171102", params);

			// A duplicate with known operation info logs COMPLETED. Otherwise the status is ERROR
			// only if the transaction context has recorded an error.
			if (messageContext.isDuplicated()
					&& messageContext.getCurrentTransactionContext() != null
					&& ((EBXMLTransactionContext) messageContext
							.getCurrentTransactionContext())
							.getOperationInfo() != null) {
				auditLog(getIBMessageReceivedState(messageContext
						.getMessageType()), "COMPLETED",
						description, messageContext.getBusinessMsg()
								.getMessage(), trace);
			} else {
				EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
						.getCurrentTransactionContext();
				if (txContext != null && txContext.isErrorOccur()) {
					auditLog(getIBMessageReceivedState(messageContext
							.getMessageType()), "ERROR",
							description, messageContext.getBusinessMsg()
									.getMessage(), trace);
				} else {
					auditLog(getIBMessageReceivedState(messageContext
							.getMessageType()), "COMPLETED",
							description, messageContext.getBusinessMsg()
									.getMessage(), trace);
				}
			}

			return 66;
		} catch (EBXMLRuntimeException ex) {
			// rethrows EBXMLRuntimeException
			throw ex;
		} catch (GtwyRuntimeException gre) {
			throw gre;
		} catch (BCRepositoryConnException rce) {
			throw rce;
		} catch (Exception ex) {
			// Framework exception types above pass through unchanged; anything else is logged and
			// wrapped in GtwyRuntimeException.
			trace.error(ex);
			throw new GtwyRuntimeException(
					"Inbound MSH preprocessing failed", ex);
		}

		// Reached on passes 1 and later without an exception; returns the stored hints, not the
		// local variable.
		return getCurrentHints(execStateID);
	}

	/**
	 * An error-flagged context gets an error list reply and result 4. Otherwise the method runs
	 * DMZ confirmation on the first pass, then hibernation, then the async reply.
	 */
	protected int processMsg(String execStateID, int prevHints) {

		BCTrace trace = getTracer(execStateID);

		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;

		if (messageContext.isError()) {
			MessageData replyMsg = ((EBXMLIBMSH) mMSHHandler).createErrorList(
					execStateID, prevHints, trace);
			createReplyContext(replyMsg, trace);
			return 4;
		}

		boolean proceed = true;
		// DMZ confirmation is checked only on loop count 0, and only when a confirmation is
		// expected.
		if (getCurrentLoopCount(execStateID) == 0
				&& expectDMZConfirmation()) {
			// handling for DMZ.
			proceed = mMSHHandler.handleDMZConfirmation(execStateID, prevHints,
					trace);
		}

		int hints = getCurrentHints(execStateID);
		// A failed message overrides everything and returns 64 with no hibernation or reply.
		if (messageContext.getMsgFailed()) {
			// simply set as completed.
			hints = 64;
			proceed = false;
		}

		if (proceed) {

			hints = stateEngine.hibernateOnReceivingMsg(this, execStateID,
					prevHints, trace);

			// Bit 64 from hibernation ends the pass without creating an async reply.
			if (containsHint(hints, 64)) {
				return hints;
			}

			if (mMSHHandler instanceof EBXMLIBMSH) {
				hints = stateEngine.createAsyncMshReply(this, mMSHHandler,
						execStateID, prevHints, trace);
			} else {
				hints = mMSHHandler.setAsyncReplyContext(execStateID,
						prevHints, trace);
			}

		}

		return hints;
	}

	public abstract void auditLog(String state, String status, String message,
			Object data, BCTrace trace);

	/**
	 * Types 4 and 5 share ERROR_FROM_TP; any type outside 0 to 6 yields null, which is then passed
	 * on as the audit state.
	 */
	private String getAuditState() {
		String auditState = null;

		switch (getMessageType()) {
		case 0:
			auditState = "REQUEST_FROM_TP";
			break;

		case 1:
			auditState = "ACK_FROM_TP";
			break;

		case 2:
			auditState = "RECEIPT_FROM_TP";
			break;

		case 3:
			auditState = "RESPONSE_FROM_TP";
			break;

		case 4:
			auditState = "ERROR_FROM_TP";
			break;

		case 5:
			auditState = "ERROR_FROM_TP";
			break;

		case 6:
			auditState = "EXCEPTION_FROM_TP";
			break;

		default:
			break;
		}
		return auditState;
	}

	/**
	 * @return message type of message this instance
	 *         is processing.
	 */

	protected int getMessageType() {
		EBXMLIBMsgContext messageContext = (EBXMLIBMsgContext) mMessageContext;
		return messageContext.getMessageType();
	}

	/**
	 * This method is used to log errors along with error messages to local
	 * audit log.
	 * 
	 * @param state
	 *            The specified state.
	 * @param errorCode
	 *            error code.
	 * @param errorMsg
	 *            corresponding error message.
	 * @param messageReceived
	 *            the message payload
	 * @param trace
	 *            BCTrace.
	 */
	public void ebXMLAuditLogForError(String state, String errorCode,
			String errorMsg, Object messageReceived, BCTrace trace) {
		// The duplicate entry is removed and the error flag set first, so
		// sendResponderOrAckForError receives a context already marked as errored.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext != null) {
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}
		/*
		 * Advisory of 'Error Sent'.
		 */

		sendAdvisory(errorCode, errorMsg,
				((EBXMLIBMsgContext) mMessageContext).getDetails(), trace);

		EBXMLUtil.sendResponderOrAckForError(errorCode, errorMsg,
				mMessageContext, trContext, this, trace);

		setCurrentAuditState(state);
		auditLog(state, "ERROR", errorMsg, messageReceived,
				trace);
	}

	/*-------------------------------------------------
	 * Default implementation of abstract methods.
	 * ------------------------------------------------*/

	protected ErrorReply handleError(String execStateID, Exception ex,
			BCTrace trace) {

		// Unwraps only one level of cause; an exception with no cause is used as is.
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;

		ErrorReply errorReply = null;
		String errorCode = null;
		String message = cause.getMessage();

		try {

			// Check if error is a fatal one, like message context creation
			// failure, then no need to do audit log.
			if (!(cause instanceof GtwyRuntimeException)) {
				if (cause instanceof EBXMLRuntimeException) {
					EBXMLRuntimeException ebEx = (EBXMLRuntimeException) cause;
					errorCode = ebEx.getErrorCode();
				}
				if (null == errorCode) {
					// Non-ebXML causes, and ebXML causes without a code, are logged with code
					// "500".
					errorCode = "500";
				}

				message = cause instanceof BCRepositoryConnException ? "Error while accessing repository, "
						: "Error while processing inbound message, ";
				message += MiscUtil.extractFullCause(cause);
				trace.error(message);
				trace.error(ex);

				// Log error to local audit log.
				ebXMLAuditLogForError(mCurrentAuditState, errorCode, message,
						mMSHHandler.getMessageReceived(trace), trace);
			}

			// The failure flag and hibernation removal sit inside the try, so an exception here is
			// only traced and the fault reply is still built.
			mMessageContext.setMsgFailed(true);

			// Remove the Hibernation entry.
			EBXMLTransactionContext txContext = ((EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext());
			txContext.removeHibernation(trace);

		} catch (Exception e) {
			trace.error(e);
		}

		// Reuses the business message's MessageData as the reply body, replacing its bytes with a
		// SOAP server fault built from message.
		MessageData md = mMessageContext.getBusinessMsg().getMessage();
		try {
			md.setMessage(EBXMLSoapEnv.createSoapServerFaultAsByteArray(message));
		} catch (Exception e) {
			trace.error(e);
			// If the fault cannot be serialized, the default error reply is returned instead.
			return createDefaultErrorReply(trace);
		}

		md.setContentType("text/xml");

		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());

		// The HTTP return code is 200
		errorReply = new ErrorReply("200", "OK",
				mMessageContext, headers);

		errorReply.setReplyMsg(md);
		return errorReply;
	}

	@Override
	public void setCurrentAuditState(String state) {
		// Delegates to the base class; ebXMLAuditLogForError calls it just before writing the
		// audit entry.
		super.setCurrentAuditState(state);
	}

	protected abstract void createReplyContext(MessageData replyMsg,
			BCTrace trace);

	protected abstract String getIBMessageReceivedState(int messageType);

	public boolean raiseStoredException() {
		return true;
	}

	/**
	 * This method sends advisory information. It only does so when the run
	 * mode is QA.
	 * 
	 * @param execStateID
	 *            state machine ID
	 * @param prevHints
	 *            Hints of the state machine
	 * @param trace
	 *            BC Trace.
	 */
	protected void sendAdvisoryInfo(String execStateID, int prevHints,
			BCTrace trace) {
		// Advisories go out only in QA run mode; in any other mode nothing is tagged or sent.
		if (!EBXMLUtil.sIsRunModeQa(mMessageContext)) {
			return;
		}

		EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) mMessageContext;
		// The message type tags are added before formatting, so the advisory carries "async" plus
		// a request- or response-processing tag.
		ibMsgContext.addMessageType("async");

		EBXMLTransactionContext txContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		if (txContext.isProcessRequest()) {
			ibMsgContext.addMessageType("requestProcessing");
		} else {
			ibMsgContext.addMessageType("responseProcessing");
		}

		RequestMsgData advisoryBoMsg = EBXMLUtil.formatAdvisoryInfoBoMsgData(
				mMessageContext, ibMsgContext, this,
				"ADVISORY.SIGNALS", execStateID, prevHints, trace);

		// Transport failures are only traced, so a failed advisory never stops inbound
		// preprocessing.
		try {
			BoCommunicator.sSendMsg(advisoryBoMsg, mMessageContext, null, trace);
		} catch (RuntimeTransportException ex) {
			String errorMsg = "Error sending inbound message to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}

	}

	public abstract void sendAdvisoryToPP(String execStateID, int prevHints,
			BCTrace trace);
}
