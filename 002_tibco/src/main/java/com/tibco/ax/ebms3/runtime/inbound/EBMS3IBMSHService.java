/*
 * Takes a received ebMS3 message through the inbound handler's preprocessing and processing
 * passes. Along the way it fills the transaction context from the configured operation, detects
 * duplicates and checks the message's security against the operation. It also writes audit,
 * advisory and non-repudiation records. The framework calls preProcessMsg once per loop pass: pass
 * 0 defers to the base class, pass 1 validates and logs the message, and later passes build the
 * synchronous reply, after which processMsg hibernates or builds the asynchronous reply. All
 * methods share the inherited message context, handler, sync reply and the hint state kept per
 * execution state ID. Typed exceptions raised during preprocessing are turned into a SOAP fault,
 * an ebMS error list or an empty 204 reply, with audit logging alongside.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.EBMS3Exception;
import com.tibco.ax.ebms3.ebxmltags.ErrorList;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3AttachementID;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3SoapEnv;
import com.tibco.ax.ebms3.ebxmltags.runtime.ErrorMessage;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3AuditTransactionContext;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.BANotFoundException;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.EmptyMessagePartitionChannelException;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.runtime.exception.StaleOrInvalidMsgException;
import com.tibco.ax.ebms3.runtime.pf.EBMS3IBMSH;
import com.tibco.ax.ebms3.runtime.pf.EBMS3StateEngine;
import com.tibco.ax.ebms3.security.EBMS3SecurityError;
import com.tibco.ax.ebms3.security.WSSUtil;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.status.IStatusAccess;
import com.tibco.ax.ebxml.status.StatusDBAccess;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the framework inbound service; the inherited fields mMessageContext, mMSHHandler,
 * mSyncReply and mMsgReplyContext hold the per-message state that every method here reads or
 * writes, and mMessageContext is cast to the ebMS3 context and transaction types throughout.
 */
public class EBMS3IBMSHService extends IBMSHService implements
		EBMS3Constants {

	private static final long serialVersionUID = 8171807313619398268L;

	/**
	 * Singleton state engine fetched once per instance; async message handling, sync reply
	 * creation, hibernation decisions and async reply creation for EBMS3IBMSH handlers are
	 * delegated to it.
	 */
	private EBMS3StateEngine stateEngine = EBMS3StateEngine.getInstance();

	public EBMS3IBMSHService(IBMessageContext context, BCTrace trace) {
		super(context, trace);
	}

	/**
	 * Builds a new HTTP handler bound to this service on each call, so the handler can call back
	 * into the audit and error methods below.
	 */
	protected IBMSH fetchHTTPHandler() {
		return new EBMS3IBHTTPHandler(this);
	}

	/**
	 * Returns the hint value the framework acts on for this pass. Loop 0 delegates to the base
	 * class. Loop 1 validates the message, prepares the context, logs it and runs authentication
	 * hooks. Later loops create the sync reply. Every typed exception caught below leaves a reply
	 * in mSyncReply. Most return 66, but the callback branch of ErrorListException returns 2 and
	 * BCRepositoryConnException is rethrown.
	 */
	@Override
	protected int preProcessMsg(String execStateID, int prevHints) {

		int hints = 0;

		BCTrace trace = getTracer(execStateID);

		// Records the service type as the transport type before the handler and the base class
		// read the context.
		if (mMessageContext != null) {
			mMessageContext.setTransportType(getMsgServiceType());
		}

		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;

		try {
			// Read once and compared further down: "HTTPSCA" triggers client certificate
			// authentication and "FILE" makes the sync reply get populated for file transport.
			String msgTrType = ((IBMessageContext) mMessageContext)
					.getTransport().getType();

			// The loop count for this execution state selects the branch below: 0, exactly 1, or
			// greater than 1.
			int loopCnt = getCurrentLoopCount(execStateID);
			if (loopCnt == 0) {
				return super.preProcessMsg(execStateID, prevHints);
			}

			if (loopCnt == 1) // loop cnt==1 for preprocessing
			{
				// When the handler rejects the message, the whole block is skipped and control
				// goes straight to the sync reply step below; with no mSyncReply that sets hint
				// 32.
				boolean proceed = mMSHHandler.validateMessage(execStateID,
						prevHints, trace);
				if (proceed) {
					// Only fetched when not already set, so an operation ID placed on the context
					// earlier is kept.
					if (mMessageContext.getOperationID() == null) {
						mMessageContext
								.setOperationID(fetchOperationID(execStateID,
										prevHints));
					}

					prepareMessageContext(execStateID, prevHints, trace);

					EBMS3TransactionContext trx = (EBMS3TransactionContext) mMessageContext
							.getCurrentTransactionContext();

					// For a pushAndPull operation that the partner started, the RefToMessageID is
					// cleared unless push/pull state is 4. fetchHibernationID reads that field, so
					// it returns null afterwards.
					if ("pushAndPullTransaction".equals(messageContext
							.getOperationType())
							&& !trx.isHostInitiated()
							&& trx.getPushPullState() != 4) {
						messageContext.setRefToMessageID(null);
					}

					// handle AsyncMshError reply
					if (handleAsyncError(trace)) {
						return 32;
					}
					// The remaining steps run only when the inherited cancellation check does not
					// cancel the transaction.
					if (!cancelTransaction(execStateID, prevHints, trace)) {
						EBMS3IBMSH ibmsh = null;
						// The state engine receives a null handler when the handler is not an
						// EBMS3IBMSH.
						if (mMSHHandler instanceof EBMS3IBMSH) {
							ibmsh = (EBMS3IBMSH) mMSHHandler;
						}
						hints = stateEngine.handleAsyncMsgInMsh(this, ibmsh,
								execStateID, prevHints, trace);
						// Hints are stored before validateAndLogMessageReceived, which can throw
						// ErrorListException or InternalErrorException into the catch blocks
						// below, discarding these hints in favour of the catch's return value.
						setCurrentHints(execStateID, hints);

						// Logs receipt, post-validates, runs the security checks against the
						// operation and releases the cached parsed message.
						validateAndLogMessageReceived(execStateID, prevHints,
								trace);

						// Returns at once unless the run mode is QA.
						sendAdvisoryInfo(execStateID, prevHints, trace);

						// Client certificate authentication applies only to the HTTPSCA transport
						// type.
						if (msgTrType.equals("HTTPSCA")) {
							doClientAuthentication(
									(HttpTransport) ((IBMessageContext) mMessageContext)
											.getTransport(), execStateID,
									prevHints, trace);
						}
						// call the optional base class hooks only where they are declared
						Class c = this.getClass().getSuperclass();
						// Only methods declared directly on the immediate superclass are found, so
						// when it does not declare a hook, that hook is not run.
						// getDeclaredMethods returns methods in no fixed order, so the hooks may
						// run in any order. Reflection failures from invoke land in the generic
						// Exception catch and become a SOAP fault.
						Method[] methods = c.getDeclaredMethods();
						BCTrace mTrace = TracerFactory.getTracer("EBMS3IBMSHService");
						for (Method method : methods) { 
							// Logs every declared superclass method name at debug level on each
							// message passing through this branch.
							mTrace.debug("Whats methods was declared in class IBMSHService:"+method.getName());
							// These hooks need not be visible here, so they are called through the
							// method found.
							if ("processGsInformation".equals(method.getName())
									|| "loggedInboundRemoteIpAddresstoDB".equals(method.getName())) {
								// setAccessible lets a non-public hook be invoked; both hooks are
								// called with no arguments on this instance.
								method.setAccessible(true);
								method.invoke(this);
							}
							// Here the name only signals that the hook exists; the method itself
							// is then called directly, not through reflection.
							if ("needHttpBasicAuthentication".equals(method.getName())) {
								if (needHttpBasicAuthentication()) {
									doHttpBasicAuthentication((HttpTransport) ((IBMessageContext) mMessageContext)
											.getTransport(), trace);
								}	
							}
						}
					}
				}
				// Worked case: hints 4 with a sync reply set gives 4 | 2 = 6. With no reply, hint
				// 32 is added unless already present, so hints 0 becomes 32.
				if (mSyncReply != null) {
					setCurrentHints(execStateID, (hints | 2));
					if (msgTrType.equals("FILE")) {
						populateSyncReplyForFileTransport(mSyncReply, trace);
					}
				} else {
					if (!isHintSet(execStateID, 32)) {
						setCurrentHints(execStateID, hints | 0x20);
					}
				}
			} else // loop cnt > 1 for preprocessing
			{
				// EBMS3IBMSH handlers build the sync reply through the state engine; any other
				// handler builds and sets it itself.
				if (mMSHHandler instanceof EBMS3IBMSH) {
					hints = stateEngine.createSyncReply(this, mMSHHandler,
							execStateID, prevHints, trace);
				} else {
					hints = mMSHHandler.createAndSetSyncReply(execStateID,
							prevHints, trace);
				}
				setCurrentHints(execStateID, hints);

				// Checks the stored hints, not the local value, so a 2 set by either reply builder
				// triggers file-transport population.
				if (isHintSet(execStateID, 2)
						&& "FILE".equals(msgTrType)) {
					populateSyncReplyForFileTransport(mSyncReply, trace);
				}

			}
		} catch (SoapFaultException ex) { // handleSoapFault
			ex.printStackTrace();

			Object data = mMSHHandler.getMessageReceived(trace);
			data = (data == null) ? messageContext.getBusinessMsg()
					.getMessage() : data;
			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), data, trace);

			mSyncReply = ((EBMS3IBMSH) mMSHHandler).createSyncSoapFault(ex,
					execStateID, prevHints, trace);

			String description = EBMS3Util.getLogDescription("EBMS3-170209",
					null);
			auditLog("PACKAGED_ERROR", "ERROR", description, mMSHHandler
					.getMessageReceived(trace), trace);

			EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			// remove dup transaction entry if BAD transition occured.
			txContext.removeHibernation(trace);

			// Catch blocks return a fixed 66 rather than the stored hints.
			return 66;

		} catch (BANotFoundException ex) { // handle BA not found

			// The advisory, error acknowledgement and ERROR audit entry are all produced by
			// ebXMLAuditLogForError before the reply is decided.
			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			int type = getMessageType();
			// For Error List, type 5 and MSH receipt messages (types 4, 5, 1) the partner gets an
			// empty 204 and no error list, and the hibernation entry is kept here.
			if (4 == type || 5 == type || 1 == type) {
				mSyncReply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
						"204", "No Content");
				return 66;
			} else {
				EBMS3TransactionContext trx = (EBMS3TransactionContext) mMessageContext
						.getCurrentTransactionContext();
				EBMS3InboundMsgInterface mc = (EBMS3InboundMsgInterface) mMessageContext;
				String refId = mc.getMessageID();
				// Fills the request message ID from this message only when none is recorded yet,
				// so the error list can reference a message. An ID set by an earlier message is
				// kept.
				if (refId != null && trx.getRequestMessageID() == null) {
					trx.setRequestMessageID(refId);
				}

				// Failure to build the error list escalates to GtwyRuntimeException, which leaves
				// the method, since sibling catch clauses cover only the try block.
				try {
					mSyncReply = ((EBMS3IBMSH) mMSHHandler).createSyncErrorList(
							ex, execStateID, prevHints, trace);
				} catch (Exception e) {
					trace.error(e);
					throw new GtwyRuntimeException(
							"Inbound MSH preprocessing failed", e);
				}

				String description = EBMS3Util.getLogDescription(
						"EBMS3-170209", null);
				auditLog("ERROR_SENT_TO_TP", "ERROR", description, mSyncReply
						.getReplyMsg(), trace);

				EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
						.getCurrentTransactionContext();
				// remove dup transaction entry if BAD transition occured.
				txContext.removeHibernation(trace);

				return 66;
			}

		} catch (ErrorListException ex) { // handleErrorList
			// Fetched before any branch because the callback decision below reads its
			// host-initiated flag and current action.
			EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
					.getCurrentTransactionContext();

			trace.error(ex);

			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			int type = getMessageType();
			// Error List, type 5 and MSH receipt messages get an empty 204, and unlike the
			// BA-not-found case the hibernation entry is removed here too.
			if (4 == type || 5 == type || 1 == type) {
				mSyncReply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
						"204", "No Content");

				EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
						.getCurrentTransactionContext();
				// remove dup transaction entry if BAD transition occured.
				txContext.removeHibernation(trace);
				return 66;
			} else {
				// Worked case: a partner-initiated pull request (host-initiated false, pull true)
				// makes pullResponError true, so the callback shortcut is off and the error list
				// goes back synchronously. Otherwise a "callback" sync mode sends an empty 204,
				// marks the context as error and returns 2. processMsg then builds the error list
				// as the async reply.
				boolean pullResponError = !trContext.isHostInitiated()
						&& messageContext.isPullRequest();
				boolean syncreplyForecable = !pullResponError
						&& "callback".equals(trContext.getCurrentAction()
								.getSyncMode());
				if (syncreplyForecable) {
					mSyncReply = HandlerUtil.sCreateHTTPSyncReply(
							mMessageContext, "204", "No Content");
					messageContext.setError(true);
					return 2;
				}

				try {
					mSyncReply = ((EBMS3IBMSH) mMSHHandler).createSyncErrorList(
							ex, execStateID, prevHints, trace);
				} catch (Exception e) {
					trace.error(ex);
					throw new GtwyRuntimeException(
							"Inbound MSH preprocessing failed", ex);
				}

				String description = EBMS3Util.getLogDescription(
						"EBMS3-170209", null);
				auditLog("ERROR_SENT_TO_TP", "ERROR", description, mSyncReply
						.getReplyMsg(), trace);

				EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
						.getCurrentTransactionContext();
				// remove dup transaction entry if BAD transition occured.
				txContext.removeHibernation(trace);

				return 66;
			}
		} catch (InternalErrorException ex) { // handleInternal
			// The fault is built before auditing, so the PACKAGED_ERROR entry logs the fault reply
			// itself rather than the received message.
			mSyncReply = (((EBMS3IBMSH) mMSHHandler).createSyncSoapFault(ex,
					execStateID, prevHints, trace));

			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			String description = EBMS3Util.getLogDescription("EBMS3-170209",
					null);
			auditLog("PACKAGED_ERROR", "ERROR", description, mSyncReply
					.getReplyMsg(), trace);

			// remove dup transaction entry if BAD transition occured.
			EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			txContext.removeHibernation(trace);
			return 66;
		} catch (StaleOrInvalidMsgException ex) {
			// A stale or invalid message is answered with an empty 204. No advisory is sent and
			// the hibernation entry is not removed.
			mSyncReply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
					"204", "No Content");

			String msgType = EBMS3Util.getEBMS3MsgType(messageContext);
			String[] params = { msgType, ex.getMessage() };
			String description = EBMS3Util.getInfoDescription("EBMS3-171102",
					params);

			// Audit status is COMPLETED for a duplicate whose transaction already has operation
			// info, ERROR when the transaction has flagged an error (for example by
			// validateAndLogMessageReceived), and COMPLETED otherwise.
			if (messageContext.isDuplicated()
					&& messageContext.getCurrentTransactionContext() != null
					&& ((EBMS3TransactionContext) messageContext
							.getCurrentTransactionContext()).getOperationInfo() != null) {
				auditLog(
						getIBMessageReceivedState(messageContext
								.getMessageType()), "COMPLETED", description,
						messageContext.getBusinessMsg().getMessage(), trace);
			} else {
				EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
						.getCurrentTransactionContext();
				if (null != txContext && txContext.isErrorOccur()) {
					auditLog(
							getIBMessageReceivedState(messageContext
									.getMessageType()), "ERROR", description,
							messageContext.getBusinessMsg().getMessage(), trace);
				} else {
					auditLog(
							getIBMessageReceivedState(messageContext
									.getMessageType()), "COMPLETED",
							description, messageContext.getBusinessMsg()
									.getMessage(), trace);
				}
			}

			return 66;
		} catch (EmptyMessagePartitionChannelException ex) {
			// Unlike the other error-list branches there is no 204 shortcut for any message type,
			// and the hibernation entry is kept.
			ebXMLAuditLogForError(getAuditState(), ex.getErrorCode(), ex
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			getMessageType();
			try {
				mSyncReply = ((EBMS3IBMSH) mMSHHandler).createSyncErrorList(
						ex, execStateID, prevHints, trace);
			} catch (Exception e) {
				trace.error(e);
				throw new GtwyRuntimeException(
						"Inbound MSH preprocessing failed", e);
			}

			String description = EBMS3Util
					.getLogDescription("EBMS3-170209", null);
			auditLog("ERROR_SENT_TO_TP", "ERROR", description, mSyncReply
					.getReplyMsg(), trace);

			return 66;
		} catch (BCRepositoryConnException rce) {
			throw rce;
		} catch (Exception ex) {
			// Any other failure, including reflection errors from the hook calls, is wrapped in
			// EBMS3RuntimeException so the SOAP fault and the audit entry carry that exception's
			// error code.
			trace.error(ex);
			EBMS3RuntimeException re = new EBMS3RuntimeException(ex);

			mSyncReply = ((EBMS3IBMSH) mMSHHandler).createSyncSoapFault(re,
					execStateID, prevHints, trace);

			ebXMLAuditLogForError(getAuditState(), re.getErrorCode(), re
					.getMessage(), mMSHHandler.getMessageReceived(trace), trace);

			String description = EBMS3Util.getLogDescription("EBMS3-170209",
					null);
			auditLog("PACKAGED_ERROR", "ERROR", description, mSyncReply
					.getReplyMsg(), trace);

			// remove dup transaction entry if BAD transition occured.
			EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			txContext.removeHibernation(trace);
			return 66;
		}

		// The normal path returns the hints stored during this pass, which may differ from the
		// local hints because the loop-1 branch adds 2 or 0x20 only in the stored value.
		return getCurrentHints(execStateID);
	}

	/**
	 * An error flag left by the callback branch of preprocessing turns into an error list sent as
	 * the async reply, with hint 4. Otherwise, on loop 0 a DMZ confirmation may be required first.
	 * A failed message forces hint 64 and does no more work. Otherwise the state engine decides
	 * whether to hibernate, and if not, the async MSH reply is built.
	 */
	protected int processMsg(String execStateID, int prevHints) {
		BCTrace trace = getTracer(execStateID);

		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;

		if (messageContext.isError()) {
			createReplyContext(((EBMS3IBMSH) mMSHHandler).createErrorList(
					execStateID, prevHints, trace), trace);
			return 4;
		}

		boolean proceed = true;
		if (getCurrentLoopCount(execStateID) == 0 && expectDMZConfirmation()) {
			proceed = mMSHHandler.handleDMZConfirmation(execStateID,
					prevHints, trace);
		}

		int hints = getCurrentHints(execStateID);

		// mMessageContext.setMsgFailed(true) is set by handleError, so a message that went through
		// error handling returns 64 here without hibernating or replying.
		if (mMessageContext.getMsgFailed()) {
			hints = 64;
			proceed = false;
		}

		if (proceed) {
			// These hints replace those read above; when the engine sets bit 64, the method
			// returns before any async reply is built.
			hints = stateEngine.hibernateOnReceivingMsg(this, execStateID, prevHints, trace);
			if (containsHint(hints, 64)) { // if it has to hibernate
				return hints;
			}

			// EBMS3IBMSH handlers get their async reply through the state engine; others set their
			// own reply context.
			if (mMSHHandler instanceof EBMS3IBMSH) {
				hints = stateEngine.createAsyncMshReply(this, mMSHHandler,
						execStateID, prevHints, trace);
			} else {
				hints = mMSHHandler.setAsyncReplyContext(execStateID,
						prevHints, trace);
			}

		}
		return hints;
	}

	@Override
	/**
	 * set Dup Entry omission if BAD occured.
	 */
	protected void prepareToCancelTransaction(String opID, int prevHints,
			BCTrace trace) {
		// Runs the base cancellation first and then removes the hibernation entry. The transaction
		// context must exist, as removeHibernation is called on it without a null check.
		super.prepareToCancelTransaction(opID, prevHints, trace);

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		// remove dup transaction entry if BAD transition occured.
		trContext.removeHibernation(trace);
	}

	/**
	 * Fetches or creates a transaction context and then adds the dup entry as
	 * necessary to prevent inbound duplicate detection to be done
	 * unnecessarily.
	 * 
	 * @param execStateID
	 *            current execution state
	 * @param prevHints
	 *            current hints
	 * @param trace
	 *            trace object
	 */
	@Override
	protected void fetchTransactionContext(String execStateID, int prevHints,
			BCTrace trace) throws GtwyException {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;

		try {
			// A base lookup failure becomes BANotFoundException labelled with the message type.
			// Worked case: type 1 gives label "MSH Receipt" in the EBMS3-173607 description. Types
			// 5 and others keep an empty label.
			super.fetchTransactionContext(execStateID, prevHints, trace);
		} catch (GtwyException e) {
			String param = "";
			switch (messageContext.getMessageType()) {
			case 0:
				param = "request";
				break;
			case 1:
				param = "MSH Receipt";
				break;
			case 2:
				param = "Receipt Business Receipt";
				break;
			case 3:
				param = "response";
				break;
			case 4:
				param = "Error List";
				break;
			case 6:
				param = "Exception";
				break;
			}
			String[] params = { param };
			String errorCode = EBMS3Util.getErrorCode("EBMS3-173607");
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173607",
					params);
			throw new BANotFoundException(errorCode, errorMsg);
		}

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		// Copies the message partition channel onto the transaction for later pull handling.
		trContext.setMpc(messageContext.getMpc());
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		IConfigReader reader = mMessageContext.getConfigReader();
		// Applies to a two-way push-and-pull transaction started by the partner whose push/pull
		// state is not 4. The message's sender name must equal the partner name recorded on the
		// transaction. A mismatch records an EBMS:0004 error and throws BANotFoundException, whose
		// cause text is the authenticated user name plus a period, or just a period without auth
		// properties.
		if (opInfo != null && opInfo.isTwoWayPushAndPull() && !trContext.isHostInitiated()) {
			// If current state is the response received from host, then
			// it is the last response fromHostInitiator
			// and can finished this transaction without any check
			if (trContext.getPushPullState() != 4) {
				// it is the first response from HostInitiator
				// it should valid the username token
				if (null != messageContext
						&& null != messageContext.getRefToMessageID()) {
					String refToMessageID = messageContext.getRefToMessageID();
					// Cleared before the comparison, so the reference is dropped whether or not
					// the check passes.
					messageContext.setRefToMessageID(null);
					
					if (!StringUtils.equals(messageContext.getFromParticipantName(),
							trContext.getTpName())) {
	
						String errorMsg = "The binding TP of external user is not same with real Trading Partner, please check User configuration";
						String[] params = { errorMsg };
						String errorCode = EBMS3Util
								.getErrorCode("EBMS3-173997");
						errorMsg = EBMS3Util.getErrorDescription("EBMS3-173997",
								params);
	
						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0004", "Other", "failure", "Content");
						error.setOrigin("ebMS");
						error.setRefToMessageInError(refToMessageID);
						error.setDescription(errorMsg);
						error.setErrorDetail(errorMsg);
						// add error
						messageContext.addRuntimeError(error);
	
						String user = (messageContext.getAuthProps() == null) ? ""
								: messageContext.getAuthProps().getUser();
						throw new BANotFoundException(errorCode, errorMsg,
								new Exception(user + "."));
					}
				}
			}
		}

		// Types 0 (request) and 3 (response) rebuild the transaction from configuration. Types 1
		// and 2 (receipts) require existing operation info. Types 4 and 6 only resurrect it when
		// present. Type 5 and unknown types change nothing here.
		switch (messageContext.getMessageType()) {
		case 0:

			// A sequence number of 0 or more marks the transaction as sequenced; a negative one
			// such as -1 does not.
			if (messageContext.getSequenceNo() >= 0) {
				trContext.setSequenced(true);
			} else {
				trContext.setSequenced(false);
			}

			try {
				trContext.setRequestMessageID(messageContext.getMessageID());
				trContext.setConversationID(messageContext.getConversationID());
				// A request arriving from the partner means the host did not start this
				// transaction.
				trContext.setHostInitiated(false);
				trContext
						.setInitiatorSequenceNo(messageContext.getSequenceNo());
				trContext.setOriginalMessageDateTime(messageContext
						.getTimeStamp());

				// The non-repudiation flag is set only when a protocol binding exists for this
				// host and partner pair; otherwise it keeps its earlier value.
				IProtocolBinding pb = reader.getProtocolBinding(
						messageContext.getToParticipant(), messageContext
								.getFromParticipant());
				if (pb != null) {
					trContext.setNrEnabled(pb.isNREnabled());
				}
				trContext.setPayload(messageContext.getPayload());
				// A pull request builds its operation info directly from the participants and the
				// operation ID. Any other request resolves the operation from service type,
				// service, action, PMode and direction, passing the to participant first.
				if (messageContext.isPullRequest()) {
					String opID = messageContext.getOperationID();
					IParticipant from = messageContext.getFromParticipant();
					IParticipant to = messageContext.getToParticipant();
					opInfo = new EBMS3OperationInfo(from, to, opID,
							0, true);
				} else {
					opInfo = EBMS3Util.resolveWhatOperationToUse(messageContext
							.getToParticipant(), messageContext
							.getFromParticipant(), messageContext
							.getServiceType(), messageContext
							.getService(), messageContext.getAction(),
							messageContext.getPMode(), messageContext.getDirection());
				}

				if (opInfo != null) {
					trContext.setOperationInfo(opInfo);
					// set persist duration
					int pd = opInfo.getRequestAction()
							.getPersistDuration();
					// Persist duration is in minutes. Worked case: 5 gives 5 * 60 * 1000 = 300000
					// ms. Zero or a negative value falls back to 90000 ms.
					if (pd > 0) { // mins -> mils
						trContext.setHibernationTimeout(pd * 60 * 1000L);
					} else {
						trContext
								.setHibernationTimeout(90000L);
					}

					// Acknowledgement and signed-acknowledgement settings are skipped for pull
					// requests, leaving those transaction values untouched.
					if (!messageContext.isPullRequest()) {
						// reply mode is irrelevant for one way / push aspects
	
						if (opInfo.getRequestAction().getAckRequested().equals(
								"always")) {
							trContext.setRequestAckRequested(true);
						} else {
							trContext.setRequestAckRequested(false);
						}
	
						if (opInfo.getRequestAction().getRequireNrMshReceipt()) {
							trContext.setAckSigned(true);
						} else {
							trContext.setAckSigned(false);
						}
					}

					// "never" disables and "always" enables duplicate elimination; any other value
					// defers to the flag carried on the message itself.
					if (opInfo.getRequestAction().getDupElimination()
							.equals("never")) {
						trContext.setDupElimination(false);
					} else if (opInfo.getRequestAction().getDupElimination()
							.equals("always")) {
						trContext.setDupElimination(true);
					} else {
						trContext.setDupElimination(messageContext
								.isDupElimination()); // per message
					}

					// set handle two way push and pull information
					if (opInfo.isTwoWayPushAndPull()) {
						trContext.setPullingInterval(opInfo
								.getResponseAction().getPullingInterval());
						trContext.setMaxPullingInterval(opInfo
								.getResponseAction().getMaxPullingInterval());
						trContext.setPullingTimes(opInfo.getResponseAction()
								.getPullingTimers());
						trContext.setResponseAckRequested("always"
								.equals(opInfo.getResponseAction()
										.getAckRequested()));
						trContext.setPullMaxWaitTime(opInfo.getResponseAction()
								.getPullRespMaxWait());
					}
					
				} else {
					// No operation matched. The error is recorded as EBMS:0001 ValueNotRecognized
					// with an XPointer to the message data as detail, then thrown as
					// BANotFoundException under EBMS3-173103.
					String errorMsg = new StringBuilder()
					.append("Host '").append(
							messageContext.getToParticipantName())
					.append("' not configured to receive ").append(
							"operation '").append(messageContext.getService())
					.append("/").append(messageContext.getAction())
					.append("' from partner '").append(
							messageContext.getFromParticipantName()).append("'")
					.toString();

					String[] params = { errorMsg };
					String errorCode = EBMS3Util
							.getErrorCode("EBMS3-173103");
					errorMsg = EBMS3Util.getErrorDescription("EBMS3-173103",
							params);

					String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)"
							+ "xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";
					EBMS3MessageValidationError error = new EBMS3MessageValidationError(
							"EBMS:0001", "ValueNotRecognized", "failure",
							"Content");
					error.setOrigin("ebMS");
					error.setRefToMessageInError(messageContext
							.getRefToMessageID());
					error.setDescription(errorMsg);
					error.setErrorDetail(errLoc);
					messageContext.addRuntimeError(error);

					throw new BANotFoundException(errorCode, errorMsg);
				}
			} catch (EBMS3Exception e) {
				// A resolution failure gives the same host/operation/partner message, but recorded
				// as EBMS:0004 Other with the exception text as detail.
				String errorMsg = new StringBuilder()
				.append("Host '").append(
						messageContext.getToParticipantName())
				.append("' not configured to receive ").append(
						"operation '").append(messageContext.getService())
				.append("/").append(messageContext.getAction())
				.append("' from partner '").append(
						messageContext.getFromParticipantName()).append("'")
				.toString();
				String[] params = { errorMsg };
				String errorCode = EBMS3Util.getErrorCode("EBMS3-173103");
				errorMsg = EBMS3Util.getErrorDescription("EBMS3-173103", params);

				EBMS3MessageValidationError error = new EBMS3MessageValidationError(
						"EBMS:0004", "Other", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageContext.getRefToMessageID());
				error.setDescription(errorMsg);
				error.setErrorDetail(e.getMessage());

				messageContext.addRuntimeError(error);

				throw new BANotFoundException(errorCode, errorMsg);
			}
			break;
		case 1:
			// A receipt only resurrects operation info already on the transaction. Without it the
			// error is EBMS:0004 labelled "MSH Receipt", with the RefToMessageId XPointer as both
			// description and detail.
			if (opInfo != null) {
				opInfo.resurrect();
			} else {
				String[] params = { "MSH Receipt" };
				String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)"
						+ "xpointer(//S12:Envelope/S12:Header/eb:Messaging/eb:UserMessage|"
						+ "eb:SignalMessage/eb:MessageInfo/eb:RefToMessageId)";
				EBMS3MessageValidationError error = new EBMS3MessageValidationError(
						"EBMS:0004", "Other", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageContext.getRefToMessageID());
				error.setDescription(errLoc);
				error.setErrorDetail(errLoc);
				messageContext.addRuntimeError(error);

				throw new BANotFoundException(EBMS3Util
						.getErrorCode("EBMS3-173607"), EBMS3Util
						.getErrorDescription("EBMS3-173607", params));
			}
			break;
		case 2:
			// The same rule as the case above, with the label "ReceiptAcknowledgment".
			if (opInfo != null) {
				opInfo.resurrect();
			} else {
				String[] params = { "ReceiptAcknowledgment" };
				String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)"
						+ "xpointer(//S12:Envelope/S12:Header/eb:Messaging/eb:UserMessage|"
						+ "eb:SignalMessage/eb:MessageInfo/eb:RefToMessageId)";
				EBMS3MessageValidationError error = new EBMS3MessageValidationError(
						"EBMS:0004", "Other", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageContext.getRefToMessageID());
				error.setDescription(errLoc);
				error.setErrorDetail(errLoc);
				messageContext.addRuntimeError(error);

				throw new BANotFoundException(EBMS3Util
						.getErrorCode("EBMS3-173607"), EBMS3Util
						.getErrorDescription("EBMS3-173607", params));
			}
			break;
		case 3:
			try {
				trContext.setRequestMessageID(messageContext.getMessageID());
				trContext.setConversationID(messageContext.getConversationID());
				// A response arriving from the partner means the host started this transaction.
				// The response's own message ID is stored as request ID here and as response ID
				// further down.
				trContext.setHostInitiated(true);
				trContext
						.setInitiatorSequenceNo(messageContext.getSequenceNo());
				trContext.setOriginalMessageDateTime(messageContext
						.getTimeStamp());

				trContext.setNrEnabled(reader.getProtocolBinding(
						messageContext.getToParticipant(), messageContext
								.getFromParticipant()).isNREnabled());
				trContext.setPayload(messageContext.getPayload());

				messageContext.prepareToHybernate();

				// Resolution passes the from participant first, the reverse of the request case,
				// before checking the response against the operation's response action.
				opInfo = EBMS3Util.resolveWhatOperationToUse(messageContext
						.getFromParticipant(), messageContext
						.getToParticipant(), messageContext.getServiceType(),
						messageContext.getService(), messageContext.getAction(),
						messageContext.getPMode(), messageContext.getDirection());
				if (opInfo != null) {
					trContext.setOperationInfo(opInfo);
					trContext.setFromPartnerName(messageContext
							.getFromParticipantName());
					trContext.setToPartnerName(messageContext
							.getToParticipantName());
					if (messageContext.getSequenceNo() >= 0) {
						trContext.setSequenced(true);
					} else {
						trContext.setSequenced(false);
					}

					// set persist duration
					int pd = opInfo.getRequestAction()
							.getPersistDuration();
					if (pd > 0) { // mins -> mils
						trContext.setHibernationTimeout(pd * 60 * 1000L);
					} else {
						trContext
								.setHibernationTimeout(90000L);
					}

					trContext.setConversationID(messageContext
							.getConversationID());
					trContext.setResponseMessageID(messageContext
							.getMessageID());

					// "always" requests an ack, "perMessage" takes the message's own AckRequested
					// flag, and any other value gives false.
					if (opInfo.getResponseAction().getAckRequested().equals(
							"always")) {
						trContext.setResponseAckRequested(true);
					} else if (opInfo.getResponseAction().getAckRequested()
							.equals("perMessage")) {
						trContext.setResponseAckRequested(messageContext
								.isAckRequested());
					} else {
						trContext.setResponseAckRequested(false);
					}

					if (opInfo.getResponseAction().getRequireNrMshReceipt()) {
						trContext.setAckSigned(true);
					} else {
						trContext.setAckSigned(false);
					}

					// The same three-way rule as for requests, but read from the response action.
					if ("never".equals(opInfo.getResponseAction()
							.getDupElimination())) {
						trContext.setDupElimination(false);
					} else if ("always"
							.equals(opInfo.getResponseAction()
									.getDupElimination())) {
						trContext.setDupElimination(true);
					} else { // per message
						trContext.setDupElimination(messageContext
								.isDupElimination());
					}
					// A null service type on the message is compared as an empty string, so an
					// operation whose service type is "" accepts it.
					String serviceType = "";
					if (messageContext.getServiceType() != null) {
						serviceType = messageContext.getServiceType();
					}

					if (opInfo.getResponseAction() == null) {	// note: this should not happen; seems never reach here
						// receive a request; should get an operation match but
						// didn't
						String[] params = { "UNKNOWN" };
						String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)"
								+ "xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";
						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0004", "Other", "failure", "Content");
						error.setOrigin("ebMS");
						error
								.setRefToMessageInError(messageContext
										.getRefToMessageID());
						error.setDescription(errLoc);
						error.setErrorDetail(errLoc);
						messageContext.addRuntimeError(error);

						throw new BANotFoundException(EBMS3Util
								.getErrorCode("EBMS3-173103"), EBMS3Util
								.getErrorDescription("EBMS3-173103", params));
					} else if (!opInfo.getResponseAction().getActionName()
							.equals(messageContext.getAction())
							|| !opInfo.getService().equals(
									messageContext.getService())
							|| !StringUtils.equals(opInfo.getServiceType(), serviceType)) {
						// received a response; should get an operation match but didn't
						String[] params = { "UNKNOWN" };
						String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)"
								+ "xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData)";
						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0004", "Other", "failure", "Content");
						error.setOrigin("ebMS");
						error
								.setRefToMessageInError(messageContext
										.getRefToMessageID());
						error.setDescription(errLoc);
						error.setErrorDetail(errLoc);
						messageContext.addRuntimeError(error);

						throw new BANotFoundException(EBMS3Util
								.getErrorCode("EBMS3-173103"), EBMS3Util
								.getErrorDescription("EBMS3-173103", params));
					} else {
						// The responder sequence number is recorded only when the response matches
						// the operation.
						trContext
								.setResponderSequenceNo(messageContext
										.getSequenceNo());
					}
				} else {
					// No operation resolved for the response: EBMS:0004 labelled "RESPONSE" under
					// EBMS3-173607.
					String[] params = { "RESPONSE" };
					String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)"
							+ "xpointer(//S12:Envelope/S12:Header/eb:Messaging/eb:UserMessage|"
							+ "eb:SignalMessage/eb:MessageInfo/eb:RefToMessageId)";
					EBMS3MessageValidationError error = new EBMS3MessageValidationError(
							"EBMS:0004", "Other", "failure", "Content");
					error.setOrigin("ebMS");
					error.setRefToMessageInError(messageContext
							.getRefToMessageID());
					error.setDescription(errLoc);
					error.setErrorDetail(errLoc);
					messageContext.addRuntimeError(error);

					throw new BANotFoundException(EBMS3Util
							.getErrorCode("EBMS3-173607"), EBMS3Util
							.getErrorDescription("EBMS3-173607", params));
				}
			} catch (EBMS3Exception e) {
				String errorMsg = new StringBuilder()
				.append("Host '").append(
						messageContext.getToParticipantName())
				.append("' not configured to receive ").append(
						"operation '").append(messageContext.getService())
				.append("/").append(messageContext.getAction())
				.append("' from partner '").append(
						messageContext.getFromParticipantName()).append("'")
				.toString();
	
				String[] params = { errorMsg };
				String errorCode = EBMS3Util
						.getErrorCode("EBMS3-173103");
				errorMsg = EBMS3Util.getErrorDescription("EBMS3-173103",
						params);

				EBMS3MessageValidationError error = new EBMS3MessageValidationError(
						"EBMS:0004", "Other", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageContext.getRefToMessageID());
				error.setDescription(errorMsg);
				error.setErrorDetail(e.getMessage());

				messageContext.addRuntimeError(error);

				throw new BANotFoundException(errorCode, errorMsg);
			}
			break;
		case 4:
			// Error lists and exceptions proceed even without operation info; no error is raised
			// when it is missing.
			if (opInfo != null) {
				opInfo.resurrect();
			}
			break;
		case 6:
			if (opInfo != null) {
				opInfo.resurrect();
			}
			break;
		}

		// Partner and host domain and ID, plus the agreement reference, are copied for every
		// message type that gets past the switch.
		trContext.setTpDomain(messageContext.getFromDomain());
		trContext.setTpId(messageContext.getFromID());
		trContext.setHostDomain(messageContext.getToDomain());
		trContext.setHostId(messageContext.getToID());

		trContext.setAgreementRefValue(messageContext.getAgreementRefValue());
		trContext.setAgreementRefType(messageContext.getAgreementRefType());

		// Operation identity from the resolved or resurrected operation overwrites what the
		// message context held, including an operation ID set during preprocessing.
		if (opInfo != null) {
			messageContext.setOperationID(opInfo.getOpID());
			messageContext.setOrgnization(opInfo.getOrgnization());
			messageContext.setBusinessProcess(opInfo.getBusinessProcess());
			messageContext.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
			messageContext.setTransactionName(opInfo.getTransactionName());
		}

		// dup detect
		if (trContext.isDupElimination()) {
			messageContext.setDuplicated(dupDetect(messageContext
					.getAuditContext(), messageContext, trace));
		}

		// Only non-duplicates get a "Received" status row and have their ID added to the
		// transaction. A storage failure is traced and swallowed, so processing continues but the
		// ID is not added.
		if (!messageContext.isDuplicated()) {
			/* Create a Status Entry */
			IStatusAccess isa = StatusDBAccess.getInstance();

			try {
				isa.storeStatusInfo(messageContext.getMessageId(),
						"Received");
				/* Add the EBMS3IDs to the transaction context */
				trContext.addMessageID(messageContext.getMessageId());
			} catch (B2BException e1) {
				trace.error(e1);
			}
		}
	}

	/**
	 * Maps the message type to an audit state. Types 1 and 2 both give RECEIPT_FROM_TP and types 4
	 * and 5 give ERROR_FROM_TP. An unknown type returns null, which callers pass on unchecked.
	 */
	private String getAuditState() {
		switch (getMessageType()) {
		case 0:
			return "REQUEST_FROM_TP";
		case 1:
			return "RECEIPT_FROM_TP";
		case 3:
			return "RESPONSE_FROM_TP";
		case 6:
			return "EXCEPTION_FROM_TP";
		case 4:
		case 5:
			return "ERROR_FROM_TP";
		case 2:
			return "RECEIPT_FROM_TP";
		default:
			return null;
		}
	}

	protected int getMessageType() {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		return messageContext.getMessageType();
	}

	/**
	 * Order: drop the duplicate-transaction entry and flag the error, send the error advisory,
	 * send the responder or ack for the error, set the audit state, then write the ERROR audit
	 * entry. A null transaction skips only the first step; it is still passed to
	 * sendResponderOrAckForError.
	 */
	public void ebXMLAuditLogForError(String state, String errorCode,
			String errorMsg, Object data, BCTrace trace) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext != null) {
			// remove dup transaction entry if BAD transition occured.
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}

		sendAdvisory(errorCode, errorMsg, ((EBMS3IBMsgContext) mMessageContext)
				.getDetails(), trace);
		EBMS3Util.sendResponderOrAckForError(errorCode, errorMsg,
				mMessageContext, trContext, this, trace);
		setCurrentAuditState(state);
		auditLog(state, "ERROR", errorMsg, data, trace);
	}

	protected ErrorReply handleError(String execStateID, Exception ex,
			BCTrace trace) {
		// The wrapped cause is used when present, so the message and error code come from the
		// underlying exception.
		Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;

		ErrorReply errorReply = null;
		String errorCode = null;
		String message = cause.getMessage();

		try {
			// A GtwyRuntimeException cause is neither audited nor rewritten here and keeps its own
			// message. Other causes take the code of an EBMS3RuntimeException, or "500" when there
			// is none.
			if (!(cause instanceof GtwyRuntimeException)) {
				if (cause instanceof EBMS3RuntimeException) {
					EBMS3RuntimeException ebEx = (EBMS3RuntimeException) cause;
					errorCode = ebEx.getErrorCode();
				}

				if (null == errorCode) {
					errorCode = "500";
				}

				// Worked case: a BCRepositoryConnException cause yields "Error while accessing
				// repository, " followed by the full cause chain from extractFullCause.
				message = (cause instanceof BCRepositoryConnException) ? "Error while accessing repository, "
						: "Error while processing inbound message, ";
				message += MiscUtil.extractFullCause(cause);

				// log error
				trace.error(message);
				trace.error(ex);

				ebXMLAuditLogForError(mCurrentAuditState, errorCode, message,
						mMSHHandler.getMessageReceived(trace), trace);
			}

			// Marking the message failed makes processMsg return 64. Any failure in this block is
			// only traced, so a reply is still built below.
			mMessageContext.setMsgFailed(true);
			EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			// remove dup transaction entry if BAD transition occured.
			txContext.removeHibernation(trace);
		} catch (Exception e) {
			trace.error(e);
		}

		// The business message body is replaced with a SOAP server fault, sent with HTTP status
		// 200, content type application/soap+xml and a matching Content-Type header. If the fault
		// cannot be built, the default error reply is returned instead.
		MessageData md = mMessageContext.getBusinessMsg().getMessage();
		try {
			md
					.setMessage(EBMS3SoapEnv.createSoapServerFaultAsByteArray(
							message));
		} catch (Exception e) {
			trace.error(e);
			return createDefaultErrorReply(trace);
		}
		md.setContentType("application/soap+xml");
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Content-Type", md.getContentType());
		errorReply = new ErrorReply("200", "OK", mMessageContext, headers);

		errorReply.setReplyMsg(md);
		return errorReply;
	}

	@Override
	public void setCurrentAuditState(String state) {
		// Delegates unchanged to the base class; auditLog and ebXMLAuditLogForError both set the
		// state through this method.
		super.setCurrentAuditState(state);
	}

	protected void sendAdvisoryInfo(String execStateID, int prevHints,
			BCTrace trace) {

		// advisory info is only sent in QA run mode
		if (!EBMS3Util.sIsRunModeQa(mMessageContext)) {
			return;
		}

		// The transaction context is used without a null check, so it must exist before this
		// advisory step.
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();

		// Message-type tags accumulate in this order: Signed, Encrypted and Compressed as
		// applicable, then async every time, then either requestProcessing or responseProcessing.
		if (ibMsgContext.isSigned()) {
			ibMsgContext.addMessageType("Signed");
		}

		if (ibMsgContext.isEncrypted()) {
			ibMsgContext.addMessageType("Encrypted");
		}

		if (ibMsgContext.isDeCompressed()) {
			ibMsgContext.addMessageType("Compressed");
		}
		
		//always async handling
		ibMsgContext.addMessageType("async");
		
		if (txContext.isProcessRequest()) {
			ibMsgContext.addMessageType("requestProcessing");
		} else {
			ibMsgContext.addMessageType("responseProcessing");
		}

		/* Create BO Data for event */
		RequestMsgData advisoryBoMsg = EBMS3Util.formatAdvisoryInfoBoMsgData(
				mMessageContext, ibMsgContext, this,
				"ADVISORY.SIGNALS", execStateID, prevHints, trace);

		/* Send message */
		try {
			// A send failure is traced and swallowed, so an advisory problem never fails the
			// inbound message.
			BoCommunicator.sSendMsg(advisoryBoMsg, mMessageContext, null, trace);

		} catch (RuntimeTransportException ex) {
			String errorMsg = "Error sending inbound message to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}

	}

	/**
	 * Accepts unconditionally; preProcessMsg calls the handler's validateMessage, not this one.
	 */
	public boolean validateMessage(String execStateID, int prevHints,
			BCTrace trace) {
		return true;
	}

	/**
	 * The hibernation key is the RefToMessageID, so it is null after preprocessing clears that
	 * field for pushAndPull or two-way push-and-pull transactions.
	 */
	public String fetchHibernationID(String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		return messageContext.getRefToMessageID();
	}

	/**
	 * The profile store and the other arguments are ignored; the participant already on the
	 * message context is returned, as in fetchToParticipant.
	 */
	public IParticipant fetchFromParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {
		return mMessageContext.getFromParticipant();
	}

	public IParticipant fetchToParticipant(IPProfileStore pstore,
			String execStateID, int prevHints, BCTrace trace) {
		return mMessageContext.getToParticipant();
	}

	@Override
	protected void validateAndLogMessageReceived(String execStateID,
			int prevHints, BCTrace trace) {
		Object data = mMSHHandler.getMessageReceived(trace);
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		
		// Partner profiles are looked up by the names recorded on the transaction. They are
		// written to the message context only when its from or to participant name is missing.
		IPProfileStore ipstore = RuntimeBootstrap.sGetInstance()
				.getConfigHandle().getPProfileStore();
		
		String fromName = trContext.getFromPartnerName();
		String toName = trContext.getToPartnerName();

		IParticipant iParticipantFrom = ipstore.getProfileByName(fromName);
		IParticipant iParticipantTo = ipstore.getProfileByName(toName);
		if (null == messageContext.getFromParticipantName() || null == messageContext.getToParticipantName()) {
			mMessageContext.setFromPartner(iParticipantFrom);

			mMessageContext.setToPartner(iParticipantTo);
		}

		int messageType = messageContext.getMessageType();
		String description = "";

		// Pull requests use their own description key; every other message uses the key for its
		// message type.
		if (messageContext.isPullRequest()) {
			description = EBMS3Util
					.getLogDescription("EBMS3-170216", null);
		} else {
			description = EBMS3Util.getLogDescription(
					getIBMessageReceivedStateDescription(messageType), null);
		}

		auditLog(getIBMessageReceivedState(messageType), "PENDING",
				description, data, trace);

		// Post-validation runs before the security checks, and MSH receipts (type 1) skip the
		// security checks entirely.
		messageContext.getMessage().postValidate(messageContext);
		if (getMessageType() != 1) {
			validateSecuritySetting(messageContext, trContext);
		}
		// Both security audit texts are built before the cached parsed message is released just
		// below, so they must stay ahead of that release.
		String security_des = WSSUtil.buildSecAuditMsg(messageContext);
		String security_result_des = WSSUtil.buildSecResultAuditMsg(messageContext);
		// release cached msg
		messageContext.setMessage(null);
		
		// A partner not configured for this transport is audited as RECEIVED_FROM_TP and its data
		// stream is cleaned up. An InternalErrorException then goes back to preProcessMsg and
		// becomes a SOAP fault with status code "500".
		if (!EBMS3Util.checkTransport(mMSType, messageContext
				.getFromParticipant(), messageContext.getToParticipant())) {

			String errorMsg = "Partner '"
					+ messageContext.getFromParticipant().getName()
					+ "' not configured to send message on transport '"
					+ mMSTypeFlavor + "'";
			auditLogForError("RECEIVED_FROM_TP", errorMsg, data, trace);
			trace.error(errorMsg);
			InternalErrorException gre = new InternalErrorException("500",
					errorMsg);
			trace.trace(gre);
			RuntimeUtils.sCleanupStream(data, true);
			throw gre;
		}

		boolean duplicate = false;
		// Flagging the error here also makes a later stale-message audit report ERROR rather than
		// COMPLETED.
		if (trContext.isNeedASyncExceptionMshAck()) { // MSH receipt hibernate
			// due to exception
			trContext.setErrorOccur(true);
			auditLog(getIBMessageReceivedState(messageType), "ERROR",
					description, data, trace);
		} else {
			// A message counts as a duplicate here only when it is flagged and duplicate
			// elimination is on; duplicates get the dup description and no security audit entries.
			if (messageContext.isDuplicated() && trContext.isDupElimination()) {
				String msgType = EBMS3Util.getEBMS3MsgType(messageContext);
				String[] params = { msgType, " received dup message." };
				description = EBMS3Util.getInfoDescription("EBMS3-171102",
						params);
				duplicate = true;
			}
			description = description + security_des;
		
			if (!duplicate) {
				// no security info if it is a duplicate msg
				if (!security_des.equals("")) {
					auditLog("SECURITY_INFO", "PENDING", security_des, data,
							trace);
				}
				if (!security_result_des.equals("")) {
					auditLog("SECURITY_PROCESSING", "PENDING",
							security_result_des, data, trace);
				}
			}	
		}
	}

	/**
	 * Accepts unconditionally; processMsg calls the handler's DMZ confirmation, not this one.
	 */
	public boolean handleDMZConfirmation(String execStateID, int prevHints,
			BCTrace trace) {
		return true;
	}

	protected void createReplyContext(MessageData asyncReply, BCTrace trace) {
		// A null reply leaves mMsgReplyContext untouched. If the protocol's runtime extension
		// cannot be found, the reply is written to lost-and-found as ACK_TO_TP and
		// GtwyRuntimeException is thrown. A lost-and-found failure is only traced.
		if (asyncReply != null) {
			String protocolName = mMessageContext.getProtocolName();
			RuntimeExtension ext;

			try {
				ext = RuntimeExtension.sFetchExtension(protocolName);
			} catch (GtwyException e) {
				trace.trace(BCTraceLevel.DEBUG, e);
				String errorMsg = "Could not fetch RuntimeExtension for protocol '"
						+ protocolName + "'";
				try {
					boolean includeMessage = mMessageContext.getConfigReader()
							.getIncludeMessageIntoLog();
					LostAndFound.sLogIt(null, "ACK_TO_TP", errorMsg,
							asyncReply, (IBMessageContext) mMessageContext,
							includeMessage, trace);
				} catch (B2BException ex) {
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}

				throw new GtwyRuntimeException(errorMsg, e);
			}
			mMsgReplyContext = ext.createIBMsgReplyContext(asyncReply,
					(IBMessageContext) mMessageContext);
		}
	}

	public void auditLog(String state, String status, String description,
			Object msgData, BCTrace trace) {

		// The state is mapped first, so the duplicate check and every later step use the mapped
		// state, not the one passed in.
		state = EBMS3Util.getEBXMLState(state, mMessageContext);

		// A DUP_REQUEST_FROM_TP error replaces the description with the standard duplicate-message
		// text; any other combination goes through the ack description formatter.
		if ("DUP_REQUEST_FROM_TP".equals(state) && "ERROR".equals(status)) {
			String msgType = EBMS3Util.getEBMS3MsgType(mMessageContext);
			String[] params = { msgType, " received dup message." };
			description = EBMS3Util.getInfoDescription("EBMS3-171102", params);
		} else {
			description = EBMS3Util.getLogAckDescription(state, description,
					mMessageContext);
		}
		setCurrentAuditState(state);

		setAuditAuxData();

		boolean hostInitiates = false;
		if (mMessageContext != null
				&& mMessageContext.getCurrentTransactionContext() != null
				&& ((EBMS3TransactionContext) ((IBMessageContext) mMessageContext)
						.getCurrentTransactionContext()).isHostInitiated()) {
			hostInitiates = true;
		}

		Object data = null;
		// A MessageData that references a file is audited as an opened stream of that file,
		// falling back to the file name string if opening fails. An in-memory MessageData gives
		// its message, and any other object, including null, is passed as is.
		if (msgData != null && msgData instanceof MessageData) {
			if (((MessageData) msgData).isMsgAReference()) {
				String fileName = ((MessageData) msgData).getMsgReference();
				try {
					data = new BufferedFileInputStream(fileName, false);
				} catch (Exception ex) {
					data = fileName;
					String errorMsg = "Error Audit Log in get Message Reference , details: "
							+ ex.getMessage();
					trace.error(errorMsg);
					trace.error(ex);
				}
			} else {
				data = ((MessageData) msgData).getMessage();
			}
		} else {
			data = msgData;
		}

		// For pull requests, aux3 and aux4 are overwritten with the operation's request action and
		// service. This has to follow setAuditAuxData, which first sets them from the current
		// action and service.
		if (((EBMS3IBMsgContext) mMessageContext).isPullRequest()) {
			setAuditEntry();
		}
		/*
		 * insert the related auditLog into ebXMLAuditLog
		 */
		EBMS3Util.auditLog(mMessageContext, state, status, description, data,
				null, null, ((EBMS3IBMsgContext) mMessageContext)
						.getSequenceNo()
						+ "", hostInitiates, trace);

		// Non-repudiation setup failures are traced and swallowed, so the audit entry above stands
		// even when NR logging fails.
		try {
			EBMS3Util.setupNR(state, status, description, mMessageContext,
					trace, hostInitiates, null);
		} catch (Exception ex) {
			String errorMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}
	}

	private void setAuditAuxData() {
		// Nothing is written unless the transaction, audit context and audit entry all exist. Then
		// tracking ID, current action, current service and agreement reference go to AUX2, Aux3,
		// Aux4 and AUX5.
		if (mMessageContext.getCurrentTransactionContext() != null
				&& mMessageContext.getAuditContext() != null
				&& mMessageContext.getAuditEntry() != null) {
			mMessageContext
					.getAuditContext()
					.setAUX2(
							((EBMS3TransactionContext) mMessageContext
									.getCurrentTransactionContext())
									.getTrackingID());
			mMessageContext.getAuditEntry().setAux3(
					((EBMS3IBMsgContext) mMessageContext).getCurrentAction());
			mMessageContext.getAuditEntry().setAux4(
					((EBMS3IBMsgContext) mMessageContext).getCurrentService());

			// for trading-partner link
			mMessageContext
					.getAuditContext()
					.setAUX5(
							((EBMS3IBMsgContext) mMessageContext)
									.getAgreementRefValue());
		}
	}

	private void setAuditEntry() {
		EBMS3TransactionContext ebms3TrCont = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		// Requires operation info as well as the audit context and entry; the request action name
		// and service feed the pull-request audit entry.
		if (ebms3TrCont != null && mMessageContext.getAuditContext() != null
				&& mMessageContext.getAuditEntry() != null
				&& ebms3TrCont.getOperationInfo() != null) {
			mMessageContext.getAuditEntry().setAux3(
					ebms3TrCont.getOperationInfo().getRequestAction()
							.getActionName());
			mMessageContext.getAuditEntry().setAux4(
					ebms3TrCont.getOperationInfo().getService());
		}
	}

	// a message is a duplicate if either the message id or the referenced
	// message id based detection finds it
	protected boolean dupDetect(AuditTransactionContext auditContext,
			Object msg, BCTrace trace) {
		boolean ret = false;
		// Short-circuit evaluation means the reference-based check runs only when the message-ID
		// check finds nothing. For a duplicate found by its own ID, no reference-based entry is
		// added to the transaction.
		ret = dupDetectEx1(auditContext, msg, trace)
				|| dupDetectEx2(auditContext, msg, trace);
		return ret;
	}

	protected boolean dupDetectEx2(AuditTransactionContext auditContext,
			Object msg, BCTrace trace) {
		// A transaction context is created if missing, because the entry is added to it
		// unconditionally further down.
		if (mMessageContext.getCurrentTransactionContext() == null)
			mMessageContext.createTransactionContext(trace);
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) msg;
		ILogAccess logHandleds = mMessageContext.getAuditHandle();

		String msgType = "";
		boolean duplicate = false;
		try {
			DupDetectionTransactionEntry dupTransEntry = DbAccessFactory
					.createDupDetectTransactionEntry();
			dupTransEntry.setProtocolName("ebMS3");
			dupTransEntry.setProtocolVersion(auditContext.getProtocolVersion());
			dupTransEntry.setInstallationName(auditContext
					.getInstallationName());
			dupTransEntry.setAux5Value(auditContext.getContextID());

			// The entry is keyed on the RefToMessageID, with both Aux1 and Aux1Value set to the
			// type label. Type 5 and unknown types set no key but are still queried.
			switch (messageContext.getMessageType()) {
			case 0:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("Request");
				msgType = "Request";
				// Requests return here before the query, so they are checked only by their own
				// message ID; the entry built above is discarded.
				return false;
			case 1:
				dupTransEntry.setMsg(messageContext.getRefToMessageID());
				dupTransEntry.setAux1("MshAck");
				dupTransEntry.setAux1Value("MshAck");
				msgType = "MshAck";
				break;
			case 3:
				dupTransEntry.setMsg(messageContext.getRefToMessageID());
				dupTransEntry.setAux1("Response");
				dupTransEntry.setAux1Value("Response");
				msgType = "Response";
				break;
			case 2:
				dupTransEntry.setMsg(messageContext.getRefToMessageID());
				dupTransEntry.setAux1("Receipt");
				dupTransEntry.setAux1Value("Receipt");
				msgType = "Receipt";
				break;
			case 4:
				dupTransEntry.setMsg(messageContext.getRefToMessageID());
				dupTransEntry.setAux1("Error");
				dupTransEntry.setAux1Value("Error");
				break;
			case 6:
				dupTransEntry.setMsg(messageContext.getRefToMessageID());
				dupTransEntry.setAux1("Exception");
				dupTransEntry.setAux1Value("Exception");
				msgType = "Exception";
				break;
			}

			duplicate = logHandleds.dupDetect(dupTransEntry);

			EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			// The entry is recorded on the transaction whether or not it was a duplicate.
			trContext.addDupTransactionEntry(dupTransEntry, false);
			// On a duplicate, the original transaction's context ID is looked up and the audit
			// context switched to it, so this message is logged under the first transaction.
			if (duplicate) {
				EBMS3DupDetectAccessImpl dupImpl = EBMS3DupDetectAccessImpl
						.getInstance();
				String contextID = dupImpl.retrieveContextID(auditContext,
						dupTransEntry, trace);
				if (null != contextID) {
					((EBMS3AuditTransactionContext) auditContext)
							.setTransID(contextID);
					((EBMS3AuditTransactionContext) auditContext)
							.changeState();
				}

			}

		} catch (B2BException e) {
			trace.error(e);
		}

		return duplicate;
	}

	protected boolean dupDetectEx1(AuditTransactionContext auditContext,
			Object msg, BCTrace trace) {
		if (mMessageContext.getCurrentTransactionContext() == null)
			mMessageContext.createTransactionContext(trace);
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) msg;
		ILogAccess logHandleds = mMessageContext.getAuditHandle();

		String msgType = "";
		boolean duplicate = false;
		try {
			DupDetectionTransactionEntry dupTransEntry = DbAccessFactory
					.createDupDetectTransactionEntry();
			dupTransEntry.setProtocolName("ebMS3");
			dupTransEntry.setProtocolVersion(auditContext.getProtocolVersion());
			dupTransEntry.setInstallationName(auditContext
					.getInstallationName());
			dupTransEntry.setAux5Value(auditContext.getContextID());

			// Every type is keyed on the message's own MessageID, and only Aux1Value is set,
			// unlike the reference-based check.
			switch (messageContext.getMessageType()) {
			case 0:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("Request");
				msgType = "Request";
				break;
			case 1:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("MshAck");
				msgType = "MshAck";
				break;
			case 3:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("Response");
				msgType = "Response";
				break;
			case 2:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("Receipt");
				msgType = "Receipt";
				break;
			case 4:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("Error");
				break;
			case 6:
				dupTransEntry.setMsg(messageContext.getMessageID());
				dupTransEntry.setAux1Value("Exception");
				msgType = "Exception";
				break;
			}

			duplicate = logHandleds.dupDetect(dupTransEntry);

			EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			// The fingerprint is set whether or not the message is a duplicate; the entry is added
			// to the transaction only when it is new.
			mMessageContext.setFingerPrint(dupTransEntry);
			if (!duplicate) {
				trContext.addDupTransactionEntry(dupTransEntry, false);
			}
			if (duplicate) {
				EBMS3DupDetectAccessImpl dupImpl = EBMS3DupDetectAccessImpl
						.getInstance();
				String contextID = dupImpl.retrieveContextID(auditContext,
						dupTransEntry, trace);
				if (null != contextID) {
					((EBMS3AuditTransactionContext) auditContext)
							.setTransID(contextID);
					// On a duplicate, the original context ID is also written into the entry's
					// Aux5Value, replacing the current context ID set above.
					dupTransEntry.setAux5Value(contextID);
					((EBMS3AuditTransactionContext) auditContext)
							.changeState();
				}

			}

		} catch (B2BException e) {
			trace.error(e);
		}

		return duplicate;
	}

	@Override
	protected void sendAdvisory(String statusCode, String statusMsg,
			String details, BCTrace trace) {
		// Delegates the error advisory together with the smart-route information resolved for this
		// message.
		EBMS3Util.sIBSendErrorAdvisory((IBMessageContext) mMessageContext,
				statusCode, statusMsg, details,
				getSmartRouteInformation(null, trace), trace);
	}

	protected String getIBMessageReceivedState(int msgType) {
		// Unknown types, including type 5, default to REQUEST_FROM_TP, unlike getAuditState, which
		// maps 5 to ERROR_FROM_TP and unknown types to null.
		String state = "REQUEST_FROM_TP";
		switch (msgType) {
		case 0:
			state = "REQUEST_FROM_TP";
			break;
		case 1:
			state = "RECEIPT_FROM_TP";
			break;
		case 3:
			state = "RESPONSE_FROM_TP";
			break;
		case 2:
			state = "RECEIPT_FROM_TP";
			break;
		case 6:
			state = "EXCEPTION_FROM_TP";
			break;
		case 4:
			state = "ERROR_FROM_TP";
			break;
		}

		return state;
	}

	private String getIBMessageReceivedStateDescription(int msgType) {
		// Description key per message type; types 5 and unknown fall back to the request key.
		String state = "EBMS3-170171";
		switch (msgType) {
		case 0:
			state = "EBMS3-170171";
			break;
		case 1:
			state = "EBMS3-170189";
			break;
		case 3:
			state = "EBMS3-170166";
			break;
		case 2:
			state = "EBMS3-170172";
			break;
		case 6:
			state = "EBMS3-170173";
			break;
		case 4:
			state = "EBMS3-170198";
			break;
		}

		return state;
	}

	private void sendRVtoPP(RequestMsgData formattedBoMsg, String execStateID,
			int prevHints, BCTrace trace) {
		// Send failures are traced and swallowed, so advisory delivery never fails the message.
		try {
			BoCommunicator.sSendMsg(formattedBoMsg, mMessageContext, null,
					trace);
		} catch (RuntimeTransportException ex) {
			String errorMsg = "Error sending inbound message to private process, details: "
					+ ex.getMessage();
			trace.error(errorMsg);
			trace.error(ex);
		}

	}

	private boolean getHostInitiates() {
		boolean hostInitiates = false;
		if (mMessageContext != null
				&& ((EBMS3TransactionContext) ((IBMessageContext) mMessageContext)
						.getCurrentTransactionContext()).isHostInitiated()) {
			hostInitiates = true;
		}

		return hostInitiates;
	}

	/**
	 * Lighter than the five-argument overload: it only sends the advisory and, unless
	 * inboundStateReached(state) is true, sets the audit state. No duplicate entry is removed, no
	 * ack is sent and no audit row is written.
	 */
	public void ebXMLAuditLogForError(String state, String errorCode,
			String errorMsg, BCTrace trace) {

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mMessageContext;
		sendAdvisory(errorCode, errorMsg, ibMsgContext.getDetails(), trace);

		// don't do this state switch if the inbound state was already reached
		if (inboundStateReached(state)) {
			return;
		}

		setCurrentAuditState(state);

	}

	public void sendAdvisoryToPP(String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;

		String statusCode = null;
		String statusMsg = null;

		// Requests and responses (types 0 and 3) and unknown types leave statusCode null, so
		// nothing is sent for them.
		switch (messageContext.getMessageType()) {
		case 6: {
			String[] params = { messageContext.getRefToMessageID(), "" };
			if (messageContext.getBusinessException() != null) {
				params[1] = messageContext.getBusinessException().getReason();
			}
			// A missing exception type or "receiptExcepiton" maps to EBMS3-173651,
			// "acceptanceException" to EBMS3-173652, and anything else to EBMS3-173650; the reason
			// is empty when there is no business exception.
			if (messageContext.getExceptionType() == null) {
				statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
				statusMsg = EBMS3Util
						.getErrorDescription("EBMS3-173651", params);
			} else if (messageContext.getExceptionType().equals(
					"receiptExcepiton")) {
				statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
				statusMsg = EBMS3Util
						.getErrorDescription("EBMS3-173651", params);
			} else if (messageContext.getExceptionType().equals(
					"acceptanceException")) {
				statusCode = EBMS3Util.getErrorCode("EBMS3-173652");
				statusMsg = EBMS3Util
						.getErrorDescription("EBMS3-173652", params);
			} else {
				statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
				statusMsg = EBMS3Util
						.getErrorDescription("EBMS3-173650", params);
			}
		}
			break;

		case 4: {
			String[] params = new String[1];
			// Worked case: severity "failure" with first code "EBMS:0004" gives the single
			// parameter "failure,First error Code=EBMS:0004".
			params[0] = messageContext.getErrorList().getSeverity()
					+ ",First error Code="
					+ messageContext.getErrorList().getFirstErrorCode();
			statusCode = EBMS3Util.getErrorCode("EBMS3-173613");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173613", params);
		}
			break;

		case 5: {
			String[] params = null;
			// Without a SOAP fault the description is formatted with null parameters; with one,
			// code, role, actor and string are passed in that order.
			if (messageContext.getSOAPFault() != null) {
				params = new String[4];

				params[0] = messageContext.getSOAPFault().getFaultCode();
				params[1] = messageContext.getSOAPFault().getFaultRole();
				params[2] = messageContext.getSOAPFault().getFaultActor();
				params[3] = messageContext.getSOAPFault().getFaultString();
			}

			statusCode = EBMS3Util.getErrorCode("EBMS3-173612");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173612", params);
		}
			break;

		case 1: {
			String[] params = { messageContext.getRefToMessageID() };
			statusCode = EBMS3Util.getErrorCode("EBMS3-171653");
			statusMsg = EBMS3Util.getInfoDescription("EBMS3-171653", params);
		}
			break;

		case 2: {
			String[] params = { messageContext.getRefToMessageID() };
			statusCode = EBMS3Util.getErrorCode("EBMS3-171651");
			statusMsg = EBMS3Util.getInfoDescription("EBMS3-171651", params);
		}
			break;
		}

		if (statusCode != null) {
			/* Create BO Data for event */
			RequestMsgData advisoryBoMsg = EBMS3Util.formatAdvisoryBoMsgData(
					messageContext, messageContext, this, statusCode,
					statusMsg, "ADVISORY.SIGNALS", execStateID,
					prevHints, trace);

			/* Send message */
			sendRVtoPP(advisoryBoMsg, execStateID, prevHints, trace);
		}
	}

	protected PrivateRequestInfo getPrivateSmartRouteInfo() {
		IBMessageContext mc = (IBMessageContext) getMessageContext();
		EBMS3TransactionContext tc = (EBMS3TransactionContext) mc
				.getCurrentTransactionContext();
		
		// Returns null unless the context, transaction and operation info are all present. Names
		// prefer the transaction's partner names and fall back to the message context.
		if (mc != null && tc != null && tc.getOperationInfo() != null) {
			boolean inited = tc.isHostInitiated();
			String protocol = tc.getProtocolName();
			String fromName = (tc.getFromPartnerName() == null) ? mc
					.getFromParticipantName() : tc.getFromPartnerName();
			String toName = (tc.getToPartnerName() == null) ? mc
					.getToParticipantName() : tc.getToPartnerName();

			String opId = tc.getOperationInfo().getOpID();
			String direction = inited ? "outbound" : "inbound";
			String host = tc.getHostName();
			
			boolean flag = false;
			// The host must be the sender when it initiated and the receiver otherwise. Worked
			// case: partner-initiated, from "A", to "B", host "A": to differs from host, so the
			// names swap to from "B", to "A".
			if (inited) {
				if (!fromName.equals(host)) {
					flag = true;
				}
			} else {
				if (!toName.equals(host)) {
					flag = true;
				}
			}
			
			if (flag) {
				String s = null;
				s = fromName;
				fromName = toName;
				toName = s;
			}
			
			PrivateRequestInfo pri = new PrivateRequestInfo(protocol, fromName,
					toName, direction, opId);

			return pri;
		}
		return null;
	}

	/**
	 * Unconditionally true.
	 */
	public boolean raiseStoredException() {
		return true;
	}

	private void validatePMode() {
		if (mMessageContext instanceof EBMS3IBMsgContext) {
			EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext) mMessageContext;

			String pmode = messageContext.getPMode();
			EBMS3TransactionContext trx = (EBMS3TransactionContext) ((MessageContext) messageContext)
					.getCurrentTransactionContext();
			if (trx != null) {
				EBMS3OperationInfo opInfo = trx.getOperationInfo();
				if (opInfo != null) {
					String localPmode = opInfo.getPMode();

					if (localPmode != null
							&& 0 != localPmode.length()
							&& (pmode == null || !pmode.equals(localPmode))) {

						String[] params = { pmode, localPmode };

						String errorCode = EBMS3Util
								.getErrorCode("EBMS3-173808");
						String errorMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173808", params);

						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0010", "ProcessingModeMismatch",
								"failure", "Processing");
						error.setOrigin("ebMS");
						error.setRefToMessageInError(messageContext
								.getRefToMessageID());
						error.setDescription(errorMsg);
						error.setErrorDetail(errorMsg);

						// add error
						messageContext.addRuntimeError(error);
						throw new BANotFoundException(errorCode, errorMsg);
					}
				}
			}
		}
	}

	private boolean handleAsyncError(BCTrace trace) {
		boolean errExis = false;
		int msgType = ((EBMS3IBMsgContext) this.mMessageContext)
				.getMessageType();
		// Only Error List messages (type 4) are handled. true is returned for any type-4 message,
		// even when the parsed message is not an ErrorMessage and nothing was logged.
		if (4 == msgType) {
			AbstractMessage abMsg = ((EBMS3IBMsgContext) this.mMessageContext)
					.getMessage();
			if (abMsg instanceof ErrorMessage) {
				ErrorMessage errMsg = (ErrorMessage) abMsg;
				ErrorList errorList = errMsg.getMessage().getErrorList();

				List<com.tibco.ax.ebms3.ebxmltags.Error> listError = errorList
						.getError();
				// Each error becomes one advisory plus an ERROR_FROM_TP audit entry, so a list of
				// two errors gives two entries. The eight parameters follow the order code, short
				// description, severity, category, origin, reference, detail, description.
				for (com.tibco.ax.ebms3.ebxmltags.Error error : listError) {
					// Absent fields become "N/A", so the eight description parameters are never
					// null. A missing Description element also gives "N/A".
					String code = error.getErrorCode() == null ? "N/A"
							: error.getErrorCode();
					String shortDes = error.getShortDescription() == null ? "N/A"
							: error.getShortDescription();
					String severity = error.getSeverity() == null ? "N/A"
							: error.getSeverity();
					String category = error.getCategory() == null ? "N/A"
							: error.getCategory();
					String origin = error.getOrigin() == null ? "N/A"
							: error.getOrigin();
					String refId = error.getRefToMessageInError() == null ? "N/A"
							: error.getRefToMessageInError();
					String detail = error.getErrorDetail() == null ? "N/A"
							: error.getErrorDetail();
					String des = (error.getDescription() == null || error.getDescription().getValue() == null) ? "N/A"
							: error.getDescription().getValue();

					String param[] = new String[] { code, shortDes, severity,
							category, origin, refId, detail, des };
					String statusCode = EBMS3Util.getErrorCode("EBMS3-173995");

					String statusMsg = EBMS3Util.getErrorDescription(
							"EBMS3-173995", param);
					ebXMLAuditLogForError(
							getIBMessageReceivedState(msgType),
							statusCode,
							statusMsg,
							mMSHHandler.getMessageReceived(trace), trace);
				}
				abMsg = null;
				// The list is emptied after every error has been reported.
				listError.clear();
			}
			errExis = true;
		}

		return errExis;
	}

	/**
	 * Compares the received message's security against the operation settings. Checks run in
	 * order: encryption, signing, username token, signature references for body and attachments,
	 * decryption of body and attachments, then signing against the NR receipt. The first mismatch
	 * records an EBMS3SecurityError on the context and throws ErrorListException, which
	 * preProcessMsg turns into an error list or a 204 reply.
	 */
	private void validateSecuritySetting(EBMS3IBMsgContext messageContext,
			EBMS3TransactionContext trContext) {

		String errorMsg = "";
		String errorCode = "";
		
		boolean msgEncrypted = messageContext.getMessage().encrypted;
		boolean opEncrypted = trContext.getOperationInfo().getEncryptDoc();
		
		// In push/pull state 3 of a two-way push-and-pull operation no encryption is expected,
		// whatever the operation's encrypt setting says.
		if (trContext.getOperationInfo().isTwoWayPushAndPull() && trContext.getPushPullState() == 3) {
			opEncrypted = false;
		}
		
		// XOR flags a mismatch in either direction. Worked case: an encrypted message against an
		// operation without encryption gives true ^ false, so EBMS:0102 FailedDecryption is
		// raised.
		if (msgEncrypted ^ opEncrypted) {
			errorMsg = "Encrypt setting is inconsistent, please check local operation setting and trading partner's";
			errorCode = EBMS3Util.getErrorCode("EBMS3-173998");
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-173998", null);

			EBMS3SecurityError error = new EBMS3SecurityError("EBMS:0102",
					"FailedDecryption", "failure", "Processing");
			error.setOrigin("security");
			error.setRefToMessageInError(messageContext.getRefToMessageID());
			error.setDescription(errorMsg);
			error.setErrorDetail(errorMsg);
			messageContext.addRuntimeError(error);
			throw new ErrorListException(errorCode, errorMsg);
		}
		
		boolean msgSigned = messageContext.getMessage().isSigned();
		boolean opSigned = false;
		if (trContext.getOperationInfo().isTwoWayPushAndPull() && 3 == trContext.getPushPullState()) { 
			// TWO_WAY_PUSH_AND_PULL in push pull state 3 get response action
			opSigned = trContext.getResponseAction().isRequireTWPullReqNr();
		} else { 
			// TWO_WAY_PUSH_AND_PUSH  OR  TWO_WAY_PUSH_AND_PULL inbound response OR ONE_WAY
			opSigned = trContext.getRequestAction().isRequireNr();
		}
		boolean twoWayResp = false;
		// For a two-way transaction the host initiated, the response action's NR setting overrides
		// the value chosen above, and twoWayResp makes the NR-receipt check at the end read the
		// response action too.
		if ("twoWayTransaction".equals(trContext.getOperationInfo().getOperationType()) && trContext.isHostInitiated()) {
			opSigned = trContext.getResponseAction().isRequireNr();	
			twoWayResp = true;
		}
		if (msgSigned ^ opSigned) {
			errorMsg = "Signed setting is inconsistent, please check local operation setting and trading partner's";
			errorCode = EBMS3Util.getErrorCode("EBMS3-174000");
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-174000", null);

			EBMS3SecurityError error = new EBMS3SecurityError("EBMS:0103",
					"PolicyNoncompliance", "failure", "Processing");
			error.setOrigin("security");
			error.setRefToMessageInError(messageContext.getRefToMessageID());
			error.setDescription(errorMsg);
			error.setErrorDetail(errorMsg);
			
			messageContext.addRuntimeError(error);
			
			throw new ErrorListException(errorCode, errorMsg);
		}
		
		Boolean opReqUserNameTokenAuthen4request = false;
		
		// In push/pull state 3 the token requirement comes from the response action; otherwise
		// from the operation's request setting. The response-side requirement always comes from
		// the operation.
		if (trContext.getOperationInfo().isTwoWayPushAndPull() && trContext.getPushPullState() == 3) { 
			opReqUserNameTokenAuthen4request = trContext.getResponseAction().isRequireUsernameAuthen();
		} else {
			opReqUserNameTokenAuthen4request = trContext.getOperationInfo().getReqUserNameTokenAuthen4request();
		}
		
		Boolean opReqUserNameTokenAuthen4reqonse = trContext.getOperationInfo()
				.getReqUserNameTokenAuthen4response();
		String protocolName = this.getMessageContext().getProtocolName();
		// The protocol name is copied to the transaction before the remaining checks, so it is set
		// even when a later check throws.
		trContext.setProtocolName(protocolName);

		boolean isUserToken = messageContext.getMessage().getMessage()
				.isReqUserToken();

		String messageType = messageContext.getMessage().getMessage()
				.getMessageType();
		// Fails only when the token is absent and required for a "Request" or "Response" message
		// type; any other type skips this check.
		if ((!isUserToken && opReqUserNameTokenAuthen4request && messageType
				.equals("Request")) // request
				|| // or
				(!isUserToken && opReqUserNameTokenAuthen4reqonse && messageType
						.equals("Response")) // response
		) {

			String[] params = { "The received message not contains the UsernameToken but the local operation setting required " };
			errorCode = EBMS3Util.getErrorCode("EBMS3-173131");
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-173131", params);

			EBMS3SecurityError error = new EBMS3SecurityError("EBMS:0103",
					"PolicyNoncompliance", "failure", "Processing");
			error.setOrigin("security");
			error.setRefToMessageInError(messageContext.getRefToMessageID());
			error.setDescription(errorMsg);
			error.setErrorDetail(errorMsg);
			// add error
			messageContext.addRuntimeError(error);
			throw new ErrorListException(errorCode, errorMsg);
		}
		
		if (msgSigned) {
			Set<String> signedInfoUris = messageContext.getMessage()
					.getMessage().getSignedInfoUris();
			String idInSoapBody = messageContext.getMessage().getMessage()
					.getIdInSoapBody();
			// A non-empty SOAP body Id must appear among the signed references; a null or empty Id
			// skips the body check.
			if (null != idInSoapBody && !idInSoapBody.equals("")) {
				if (!signedInfoUris.contains(idInSoapBody)) {
					String[] params = { "Can't find any signature reference for SOAP Body which Id:  "
							+ idInSoapBody };
					errorCode = EBMS3Util.getErrorCode("EBMS3-173130");
					errorMsg = EBMS3Util
							.getErrorDescription("EBMS3-173130", params);

					EBMS3SecurityError error = new EBMS3SecurityError(
							"EBMS:0103", "PolicyNoncompliance", "failure",
							"Processing");
					error.setOrigin("security");
					error.setRefToMessageInError(messageContext
							.getRefToMessageID());
					error.setDescription(errorMsg);
					error.setErrorDetail(errorMsg);
					// add error
					messageContext.addRuntimeError(error);
					throw new ErrorListException(errorCode, errorMsg);
				}

			}

			boolean isAttachmentsSigExcluded = EBMS3Util
					.sIsAttachmentsSigExcluded(messageContext);

			String uri = null;
			List<BCAttachmentData> attachements = messageContext.getMessage()
					.getMessage().getAttachements();
			Iterator<BCAttachmentData> i = attachements.iterator();
			BCAttachmentData payload;

			// Each attachment's content ID is formatted as an EBMS3AttachementID and must be a
			// signed reference, unless configuration excludes attachments from signing.
			while (i.hasNext()) {
				payload = i.next();
				uri = new EBMS3AttachementID(payload.contentID()).toString();
				if (!signedInfoUris.contains(uri)) {
					if (!isAttachmentsSigExcluded) {

						String[] params = { "Can't find any signature reference for SOAP w/Attachments which uri:  "
								+ uri };
						errorCode = EBMS3Util.getErrorCode("EBMS3-173130");
						errorMsg = EBMS3Util.getErrorDescription("EBMS3-173130",
								params);

						EBMS3SecurityError error = new EBMS3SecurityError(
								"EBMS:0103", "PolicyNoncompliance", "failure",
								"Processing");
						error.setOrigin("security");
						error.setRefToMessageInError(messageContext
								.getRefToMessageID());
						error.setDescription(errorMsg);
						error.setErrorDetail(errorMsg);
						// add error
						messageContext.addRuntimeError(error);
						throw new ErrorListException(errorCode, errorMsg);
					}
				}
			}
		}
		
		if (msgEncrypted) {
			String idInSoapBody = messageContext.getMessage().getMessage()
					.getIdInSoapBody();
			Boolean isDecryptedBody = messageContext.getMessage().getMessage()
					.isDecryptedBody();

			// A non-empty body Id with a body that was not decrypted means the body was not
			// encrypted.
			if (null != idInSoapBody && !idInSoapBody.equals("")) {
				if (!isDecryptedBody) {
					String[] params = { "The SOAP Body not be encrypted. " };
					errorCode = EBMS3Util.getErrorCode("EBMS3-173132");
					errorMsg = EBMS3Util
							.getErrorDescription("EBMS3-173132", params);

					EBMS3SecurityError error = new EBMS3SecurityError(
							"EBMS:0103", "PolicyNoncompliance", "failure",
							"Processing");
					error.setOrigin("security");
					error.setRefToMessageInError(messageContext
							.getRefToMessageID());
					error.setDescription(errorMsg);
					error.setErrorDetail(errorMsg);
					// add error
					messageContext.addRuntimeError(error);

					throw new ErrorListException(errorCode, errorMsg);
				}
			}

			boolean isAttachmentsEncExcluded = EBMS3Util
					.sIsAttachmentsEncExcluded(messageContext);

			Set<String> decryptedInfoIds = messageContext.getMessage()
					.getMessage().getDecryptedInfoIds();

			List<BCAttachmentData> attachements = messageContext.getMessage()
					.getMessage().getAttachements();

			// Only the counts are compared, not which attachments were decrypted. Worked case: 3
			// attachments with 2 decrypted IDs fails unless attachments are excluded from
			// encryption.
			if (decryptedInfoIds.size() != attachements.size()) {
				if (!isAttachmentsEncExcluded) {
					String[] params = { "One or more SOAP w/Attachments not be encrypted.  " };
					errorCode = EBMS3Util.getErrorCode("EBMS3-173132");
					errorMsg = EBMS3Util
							.getErrorDescription("EBMS3-173132", params);

					EBMS3SecurityError error = new EBMS3SecurityError(
							"EBMS:0103", "PolicyNoncompliance", "failure",
							"Processing");
					error.setOrigin("security");
					error.setRefToMessageInError(messageContext
							.getRefToMessageID());
					error.setDescription(errorMsg);
					error.setErrorDetail(errorMsg);
					// add error
					messageContext.addRuntimeError(error);

					throw new ErrorListException(errorCode, errorMsg);
				}
			}

		}

		// The NR receipt requirement comes from the request action, or from the response action
		// for a host-initiated two-way response.
		boolean needNrReceipt = trContext.getRequestAction()
				.getRequireNrMshReceipt();
		if (twoWayResp) {
			needNrReceipt = trContext.getResponseAction()
					.getRequireNrMshReceipt();
		}
		boolean isSign = messageContext.getMessage().isSigned();

		if (!messageContext.isPullRequest()) {

			// Checked only for non-pull messages whose transaction requests an ack. Worked case:
			// signed true with no NR receipt needed gives true ^ false, so an EBMS:0103
			// PolicyNoncompliance error is raised.
			if ((isSign ^ needNrReceipt) && trContext.isAckRequested()) {
				errorMsg = "Message'signed state is inconsistent with Non-repudiation of MSH Receipt.";
				errorCode = EBMS3Util.getErrorCode("EBMS3-173999");
				errorMsg = EBMS3Util.getErrorDescription("EBMS3-173999", null);

				EBMS3SecurityError error = new EBMS3SecurityError("EBMS:0103",
						"PolicyNoncompliance", "failure", "Processing");
				error.setOrigin("security");
				error
						.setRefToMessageInError(messageContext
								.getRefToMessageID());
				error.setDescription(errorMsg);
				error.setErrorDetail(errorMsg);

				messageContext.addRuntimeError(error);

				throw new ErrorListException(errorCode, errorMsg);
			}
			
		}

	}

}
