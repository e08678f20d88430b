/*
 * Outbound ebXML message-service handler: it picks the partner's outbound channel from the
 * protocol binding, shapes synchronous replies, decides when a synchronous send is retried, and
 * reports each step to the audit log and the private process. Many methods cast the context's
 * current transaction context to the ebXML transaction context. Audit paths consult
 * outboundStateReached so a state is normally logged once, and the three ForError audit methods
 * first drop the duplicate entry and flag the transaction failed. setServiceData and
 * createSyncReplyWrapper set mToCleanupFiles for doCleanupFiles, and handleException leaves a
 * MessageError on the context that makes later setServiceData calls throw.
 */
package com.tibco.ax.ebxml.runtime.outbound;

import com.tibco.ax.ebxml.bo.EBXMLInitiatorAck;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.pf.EBXMLPFOBMSH;
import com.tibco.ax.ebxml.runtime.pf.EBXMLRequestMsgData;
import com.tibco.ax.ebxml.util.EBXMLPackager;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.MessageException;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSH;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.outbound.transport.TransportFactory;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPSTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HTTPTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.BoInterceptor;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * This class is the OB MSH services for ebXML pluggable framework.
 */
public class EBXMLOBMSHService extends EBXMLPFOBMSH implements EBXMLConstants {

	private static final long serialVersionUID = 1493699862057391654L;

	/**
	 * Gate for doCleanupFiles: the referenced message file is deleted only while this is true.
	 * setServiceData sets it true for processor replies that are not retried, and
	 * createSyncReplyWrapper sets it false for responseOnly replies so the file survives.
	 */
	private boolean mToCleanupFiles = false;

	/**
	 * Constructor.
	 * 
	 * @param msgContext
	 * @param tr1
	 */
	public EBXMLOBMSHService(OBMessageContext msgContext, BCTrace tr1) {
		super(msgContext, tr1);
	}

	/**
	 * Runs the base cancel preparation first, then removes the ebXML hibernation info kept on the
	 * transaction context. The context must be present, since removeHibernation is called on it
	 * without a null check.
	 */
	@Override
	protected void prepareToCancelTransaction(String execStateID, int prevStatus,
			BCTrace tracer) {
		super.prepareToCancelTransaction(execStateID, prevStatus, tracer);
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		// Remove ebxml hibernation info if cancel
		trContext.removeHibernation(tracer);
	}

	/**
	 * retrieve the ChannelInfo for "To" participant.
	 * 
	 * @param tracer
	 * @return IChannelInfo
	 */
	private IChannelInfo retrieveChannelInfo(BCTrace tracer) {
		// Resolves the outbound channel for the "to" partner. It looks up the protocol binding
		// between the from and to participants, picks a view by who initiated the transaction,
		// prefers a per-operation transport override and otherwise uses the host view's primary
		// transport. It returns null when no binding exists, the host is null or no view is found.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		IProtocolBinding protocol = null;
		IChannelInfo transport = null;

		IConfigReader reader = mMessageContext.getConfigReader();
		IParticipant host = getFromParticipant();
		IParticipant tp = getToParticipant();

		// With no binding or a null host both views stay null and the method returns null, which
		// inferMsgServiceType turns into its FILE default.
		protocol = reader.getProtocolBinding(host, tp);

		IProtocolBindingView pview = null, hview = null;

		if (host != null && protocol != null) {
			// if host initiated
			if (trContext.isHostInitiated()) {
				// Host-initiated: the operation override and the default transport are both read
				// from the host's own view.
				pview = protocol.getView(host);
				hview = pview;
			} else { // if the tp initiated
				// Partner-initiated: the operation override is looked up in the partner's view,
				// while the fallback primary transport still comes from the host's view.
				pview = protocol.getView(tp);
				hview = protocol.getView(host);
			}

		}
		if (pview != null) {

			// per operation overridable transport
			if (trContext.getOperationInfo() != null) {
				// The operation binding is located by the operation ID used as a path; it only
				// counts if it marks its transport as overridden.
				IOperationBinding ob = pview.getOperationByPath(trContext
						.getOperationInfo().getOpID());
				if (ob != null && ob.isTransportOverriden()) {
					transport = ob.getPrimaryTransport();
				}
			}
			// No usable override, so the host view's primary transport is the result, which may
			// itself be null.
			if (transport == null) {
				transport = hview.getPrimaryTransport();
			}
		}
		return transport;
	}

	/**
	 * retrieve the channelInfo specific to the TP and per operation.
	 */
	public IChannelInfo retrieveChannelInfo(String execStateID, BCTrace tracer) {
		// The execution state is not used; the channel depends only on the participants and the
		// operation in the transaction context.
		return retrieveChannelInfo(tracer);
	}

	/**
	 * Returns a transport config wrapper for the HTTP/HTTPS outbound
	 * transports.
	 * 
	 * @param execStateID
	 *            the state the advice has to be executed in.
	 * @param tracer
	 *            the tracer to be used for tracing purposes.
	 */
	public TransportConfigWrapper fetchTransportConfigWrapper(
			String execStateID, BCTrace tracer) {

		// The channel may be null here and is handed unchanged to the wrapper factory. Any HTTP
		// config wrapper that comes back has automatic header generation switched off before it is
		// returned.
		IChannelInfo configTr = retrieveChannelInfo(execStateID, tracer);
		TransportConfigWrapper wrapper = TransportConfigWrapper
				.sCreateConfigTrWrapper(mMessageContext, configTr, tracer);

		// Set autogenerate headers false
		if (wrapper instanceof HttpConfigWrapper) {
			((HttpConfigWrapper) wrapper).setAutoGenHeaders(false);
		}

		return wrapper;
	}

	/**
	 * Set Service data.
	 * 
	 * @param execStateID
	 * @param prevStatus
	 * @param data
	 * @return
	 */
	@Override
	protected synchronized int setServiceData(String execStateID,
			int prevStatus, Object data) {
		// The base class runs first so its hints are the default result; the checks below may
		// throw or replace them.
		int newhints = super.setServiceData(execStateID, prevStatus, data);

		// A missing transaction context means the operation already ended, so the service data is
		// rejected with an EBXMLRuntimeException.
		if (mMessageContext.getCurrentTransactionContext() == null) {
			throw new EBXMLRuntimeException("The Operation is terminiated.");
		}

		// handleException stores a MessageException with exactly this code, so once an error list
		// has been posted every later call ends here with an exception.
		if (mMessageContext.getException() != null
				&& StringUtils.equals(mMessageContext.getException().getErrorCode(), "MessageError")) {
			// don't do anymore if MessageError happend
			throw new EBXMLRuntimeException(
					"The Operation is MessageError! Terminiated.");
		}

		BCTrace tracer = getTracer(execStateID);
		// for processor only
		if ("processor".equals(execStateID) && data != null) {
			EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext();
			SyncReply reply = getSyncReply();

			EBXMLAction action = trContext.getCurrentAction();
			if (action != null) {
				String syncMode = action.getSyncMode();
				boolean isAckRequested = trContext.isAckRequested();

				// A resend happens only in the two listed sync modes, when the reply status is the
				// string 699, an ack was requested and the loop count is below maxNumRet. With
				// maxNumRet 2, loop counts 0 and 1 return 32; at count 2 the code falls through
				// and marks the files for cleanup.
				int maxNumRet = action.getMaxNumRet();
				// Resend only for "mshSignalsOnly" and "responseOnly"
				if (syncMode.equals("mshSignalsOnly")
						|| syncMode.equals("responseOnly")) {
					// check HTTP status code
					if (reply.getStatusCode().equals("699")
							&& isAckRequested
							&& getCurrentLoopCount(execStateID) < maxNumRet) {
						// auditlog
						boolean isRetry = false;
						// The retry flag is forced true only for the audit call below and then set
						// back to its earlier value, so the context's retry state is unchanged
						// afterwards.
						if (mMessageContext instanceof EBXMLOBMsgContext) {
							isRetry = ((EBXMLOBMsgContext) mMessageContext)
									.isRetry();
							((EBXMLOBMsgContext) mMessageContext)
									.setRetry(true);
						}

						// Builds the error code and a description filled with the parameters Sync
						// and Acknowledgement for the retry audit entry.
						String errorCode = EBXMLUtil
								.getErrorCode("EBXML-173301");
						String errorMsg = EBXMLUtil
								.getErrorDescription(
										"EBXML-173301",
										new String[] { "Sync",
												"Acknowledgement" });
						// ebXMLAuditLog also sends an advisory to the private process before
						// logging the mapped PACKAGE_MSG state.
						ebXMLAuditLog("PACKAGE_MSG", errorCode, errorMsg, data,
								tracer);

						if (mMessageContext instanceof EBXMLOBMsgContext) {
							((EBXMLOBMsgContext) mMessageContext)
									.setRetry(isRetry);
						}

						// The base hints are discarded and 32 is returned for the retry case.
						return 32;
					}
					// for other HTTP status codes, mark the files for cleanup
					cleanupFiles(true);
				}
			}
		}

		return newhints;
	}

	/**
	 * Whether this is sync response.
	 * 
	 * @param tracer
	 * @return
	 */
	@Override
	public boolean isSyncResponse(BCTrace tracer) {
		// A reply context counts as a sync response exactly when it holds a sync reply.
		if (mMessageContext instanceof IBMsgReplyContext) {
			if (((IBMsgReplyContext) mMessageContext).getSyncReply() != null) {
				return true;
			} else {
				return false;
			}
		} else {
			// Any other context is cast to the ebXML outbound context. It is not a sync response
			// without a transport or when the transport is a request; otherwise it is one only if
			// the request action's sync mode is responseOnly.
			EBXMLOBMsgContext msgC = (EBXMLOBMsgContext) getMessageContext();
			if (msgC.getTransport() == null) {
				return false;
			}

			if (msgC.getTransport().isRequest()) {
				return false;
			}
			EBXMLTransactionContext trContext = (EBXMLTransactionContext) msgC
					.getCurrentTransactionContext();

			// only for responseOnly
			return trContext.getOperationInfo().getRequestAction().getSyncMode()
					.equals("responseOnly");

		}
	}

	/**
	 * Depending on whether we need to to secure packaging or plain packaging,
	 * required to get the msg this method returns the default pref depending on
	 * the transport type.
	 * 
	 * @param tracer
	 *            the tracer to use.
	 * 
	 * @return the msg service type, can be either FILE, HTTP, HTTPS, HTTPSCA,
	 *         EMAIL, FTP, AS2_HTTP, AS2_HTTPS or AS1
	 */
	protected String inferMsgServiceType(BCTrace tracer) {
		// FILE is the default and is returned when no channel is configured or its flavor is not
		// matched below.
		String msgType = "FILE";
		IParticipant toPartner = getToParticipant();
		IParticipant fromPartner = getFromParticipant();
		BCTransportType confTrType = null;
		IChannelInfo confTr = null;

		try {
			confTr = retrieveChannelInfo(tracer);

			if (confTr != null) {
				confTrType = confTr.getFlavor();
			}
		} catch (Exception exp) {
			// A lookup failure marks the message failed, records the error with the partner and
			// host names, traces it and rethrows it as a GtwyRuntimeException.
			mMessageContext.setMsgFailed(true);
			String errorMsg = "Error retrieving outbound transport for partner="
					+ toPartner.getName() + ", host="
					+ fromPartner.getName();

			auditLogForError(null, null, errorMsg, null, tracer);
			tracer.error(errorMsg);
			tracer.error(exp);
			throw new GtwyRuntimeException(errorMsg, exp);
		}

		// Each transport flavor maps to a service type name: for example AS1_EMAIL gives "AS1" and
		// SMTP gives "EMAIL". FTPS, the AS3 flavors, JMS and the last listed flavor all give FILE,
		// the same as the default.
		if (confTrType != null) {
			if (confTrType.equals(BCTransportType.AS2_HTTP)) {
				msgType = "AS2_HTTP";
			} else if (confTrType.equals(BCTransportType.AS2_HTTPS)) {
				msgType = "AS2_HTTPS";
			} else if (confTrType.equals(BCTransportType.AS1_EMAIL)) {
				msgType = "AS1";
			} else if (confTrType.equals(BCTransportType.SMTP)) {
				msgType = "EMAIL";
			} else if (confTrType.equals(BCTransportType.FTP)) {
				msgType = "FTP";
			} else if (confTrType.equals(BCTransportType.HTTP)) {
				msgType = "HTTP";
			} else if (confTrType.equals(BCTransportType.HTTPS)) {
				msgType = "HTTPS";
			}else if (confTrType.equals(BCTransportType.HTTPSCA)) {
				msgType = "HTTPSCA";
			}else if (confTrType.equals(BCTransportType.FTPS)) {
				msgType = "FILE";
			} else if (confTrType.equals(BCTransportType.AS3_FTP)) {
				msgType = "FILE";
			} else if (confTrType.equals(BCTransportType.AS3_FTPS)) {
				msgType = "FILE";
			} else if (confTrType.equals(BCTransportType.JMS)) {
				msgType = "FILE";
			} else if (confTrType.equals(BCTransportType.TIBRV)) {
				msgType = "FILE";
			}
		}

		return msgType;
	}

	/**
	 * Logs the sync response.
	 */
	@Override
	public void logSyncResponse(String execStateID, int prevStatus,
			BCTrace tracer) {

		// Records the send of a synchronous response. The state starts from mCurrentAuditState,
		// read right after setting SEND_TO_TP; with no sync reply the entry keeps status PENDING
		// and the "Internal System Error" description.
		setCurrentAuditState("SEND_TO_TP");

		String status = "PENDING";
		String state = mCurrentAuditState;
		String description = "Internal System Error";
		String message = null;
		String statusCode = null;

		if (mSyncReply != null) {
			statusCode = mSyncReply.getStatusCode();
			// Good status: the description is chosen from the ebXML message type, starting from
			// the reply's status message when the type is unknown.
			if (RuntimeUtils.sIsGoodStatus(statusCode)) {
				String msgType = EBXMLUtil.getEBXMLMsgType(mMessageContext);
				description = mSyncReply.getStatusMsg();
				if (msgType != null) {
					if (msgType.equals("Request")) {
						description = EBXMLUtil.getLogDescription(
								"EBXML-170157", null);
					} else if (msgType.equals("MshAck")) {
						description = EBXMLUtil.getLogDescription(
								"EBXML-170191", null);
					} else if (msgType
							.equals("Receipt")) {
						description = EBXMLUtil.getLogDescription(
								"EBXML-170159", null);
					} else if (msgType
							.equals("Response")) {
						description = EBXMLUtil.getLogDescription(
								"EBXML-170165", null);
					} else if (msgType.equals("Error")) {
						// An Error message changes the state to ERROR_SENT_TO_TP and the status to
						// ERROR; an Exception message only sets the status to ERROR.
						state = "ERROR_SENT_TO_TP";
						description = EBXMLUtil.getLogDescription(
								"EBXML-170199", null);
						status = "ERROR";
					} else if (msgType
							.equals("Exception")) {
						description = EBXMLUtil.getLogDescription(
								"EBXML-170155", null);
						status = "ERROR";
					}
				}
			} else {
				// Bad status: the entry becomes ERROR and carries the reply body as text, when
				// there is one, plus the reply's status message.
				status = "ERROR";
				MessageData messageData = mSyncReply.getReplyMsg();

				if (messageData != null) {
					message = messageData.getMsgAsString(tracer);
				}

				description = mSyncReply.getStatusMsg();
			}
		}

		// The error path flags the transaction as failed and writes the entry straight through
		// EBXMLUtil.auditLog, so it does not pass the outboundStateReached check.
		if ("ERROR".equals(status)) {

			// If something happened, log Error message
			// Get parent id
			String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
					.getParentID() : null;

			state = mMessageContext != null ? EBXMLUtil.getEBXMLState(state,
					mMessageContext) : state;

			EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext();
			if (trContext != null) {
				trContext.setErrorOccur(true);
			}

			EBXMLUtil.auditLog(mMessageContext, state,
					"ERROR", description, message,
					null, parentID, setAuditAuxFields(null),
					getHostInitiates(), tracer);
		} else {
			// An inbound duplicate with duplicate elimination enabled is logged as COMPLETED
			// instead of PENDING.
			if (mMessageContext instanceof EBXMLIBMsgReplyContext) {

				EBXMLIBMsgContext ibMsgContext = (EBXMLIBMsgContext) ((EBXMLIBMsgReplyContext) mMessageContext)
						.getInboundContext();

				// Duplicate Msg is logged as completed
				if (ibMsgContext != null && ibMsgContext.isDupElimination()
						&& ibMsgContext.isDuplicated()) {
					status = "COMPLETED";

				}

			}

			// The suffix tells auditLog to log no payload; it strips the suffix again. For example
			// SEND_TO_TP becomes SEND_TO_TP_SYNC_RESPONSE here and is logged as SEND_TO_TP.
			state = state + "_SYNC_RESPONSE";
			auditLog(state, status, description, tracer);
		}
	}

	/**
	 * returns the handler to be used to deliver data to the outbound transport.
	 * 
	 * @return the OBMSH to be used as a delivery handler.
	 */
	protected OBMSH fetchHTTPHandler() {
		// Each call creates a new HTTP handler bound to this service.
		return new EBXMLOBHTTPHandler(this);
	}

	/**
	 * createSyncReply wrapper.
	 */
	protected SyncReply createSyncReplyWrapper() {

		BCTrace tracer = getTracer("createSyncReply");

		// Outbound contexts keep 200 and OK; a reply context supplies its own status code, message
		// and failed flag instead.
		String statusCode = "200";
		String statusMsg = "OK";
		boolean error = false;
		boolean wasFileTransport = false;
		String messageId = null;

		if (mMessageContext instanceof IBMsgReplyContext) {
			statusCode = ((IBMsgReplyContext) mMessageContext)
					.getReplyStatusCode();
			statusMsg = ((IBMsgReplyContext) mMessageContext)
					.getReplyStatusMsg();
			error = ((IBMsgReplyContext) mMessageContext).getMsgFailed();

			IBMessageContext ibMsgContext = ((IBMsgReplyContext) mMessageContext)
					.getInboundContext();
			// Remembers whether the inbound message arrived over FILE, because such a reply is
			// filled in for file transport further down.
			GatewayTransport transport = ibMsgContext.getTransport();
			String type = transport.getType();
			wasFileTransport = "FILE".equals(type);

			EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
					.getCurrentTransactionContext();

			// The message ID keys the duplicate-detection update below: the hibernation ID for a
			// reply context, the context's message ID for a solicited outbound message, otherwise
			// null.
			messageId = trContext.getHibernationID();
		} else if (mMessageContext instanceof EBXMLOBMsgContext) { // solicited
			// message
			messageId = ((EBXMLOBMsgContext) mMessageContext).getMessageID();
		}

		MessageData md = mMessageContext.getBusinessMsg().getMessage();

		SyncReply reply = null;

		// If the business message already wraps a SyncReply, that reply is reused and its body is
		// put back as the business message; otherwise a new reply is built around the current
		// business message.
		if (md.getMessage() instanceof SyncReply) {
			reply = (SyncReply) md.getMessage();
			mMessageContext.getBusinessMsg().setMessage(reply.getReplyMsg());
		} else {
			reply = new SyncReply(statusCode, statusMsg, mMessageContext,
					null, error);
			reply.setReplyMsg(mMessageContext.getBusinessMsg().getMessage());
		}

		if (wasFileTransport) {
			populateSyncReplyForFileTransport(reply, tracer);
		}

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		// Audit Log
		String description = EBXMLUtil.getLogDescription("EBXML-170165", null);

		// The audit entry defaults to a pending response sent to the partner; an Exception message
		// switches it to the exception state with ERROR status.
		String tempState = "RESPONSE_SENT_TO_TP_SYNC_RESPONSE";
		String tempStatus = "PENDING";
		String msgType = EBXMLUtil.getEBXMLMsgType(mMessageContext);
		if (msgType.equals("Exception")) {
			description = EBXMLUtil.getLogDescription("EBXML-170155", null);
			tempState = "EXCEPTION_SENT_TO_TP_SYNC_RESPONSE";
			tempStatus = "ERROR";
		}

		auditLog(tempState, tempStatus, description, tracer);

		String tpName = getToParticipant().getName();

		// With a reply body, the original subject is saved first because the MIME update below is
		// given a different subject.
		if (reply.getReplyMsg() != null) {

			String tempMsgType = null;
			if (mMessageContext instanceof EBXMLOBMsgContext
					|| mMessageContext instanceof IBMsgReplyContext) {

				if (mMessageContext.getBusinessMsg() != null
						&& mMessageContext.getBusinessMsg().getMessage() != null) {
					tempMsgType = mMessageContext.getBusinessMsg().getMessage()
							.getSubject();
				}
			}

			// just borrow this to set as subject
			tpName = "ebxmlmime_" + tpName;
			// Rewrites the MIME content of the business message with subject "ebxmlmime_" plus the
			// partner name, for example "ebxmlmime_PartnerA". A new SyncReply is then built with
			// the same status and headers so the rewritten business message becomes the reply.
			MessageContextUtil
					.sUpdateMimeMessageContent((OBMessageContext)mMessageContext, reply
							.getReplyMsg().getMessage(), tpName, true, tracer);
			// create a new and final sync reply to make sure we always send the
			// ebxml message as the response
			reply = new SyncReply(statusCode, statusMsg, mMessageContext,
					reply.getHeadersMap(), error);

			// md now refers to the business message after the MIME update, and it becomes the
			// reply body.
			md = mMessageContext.getBusinessMsg().getMessage();
			try {
				reply.setReplyMsg(md);

				// Insert into Dup Entry
				if (trContext.getOperationInfo().getRequestAction()
						.getSyncMode().equals("responseOnly")) {
					// For responseOnly the final reply is stored in the duplicate-detection store
					// against the last duplicate entry and the message ID.
					EBXMLDupDetectAccessImpl dupImpl = EBXMLDupDetectAccessImpl
							.getInstance();
					dupImpl.update(trContext.getAuditContext(), trContext
							.getLastDuptransactionEntry(), reply, messageId,
							tracer);

					// Switches file deletion off, so doCleanupFiles leaves the referenced message
					// file in place for this reply.
					cleanupFiles(false);
					if (tempMsgType != null) {
						mMessageContext.getBusinessMsg().getMessage()
								.setSubject(tempMsgType);
					}
					// The saved subject is restored on the business message before the responder
					// acknowledgement is built from the context.
					toDoResponseAck(null, "createSyncReply", 0,
							tracer);
				}

				// A file-backed body is reopened as a buffered stream over its known reference.
				if (md.isMsgAReference()) {
					md.setMessage(new BufferedFileInputStream(md
							.getKnownReference(), false));
				}
				reply.setReplyMsg(md);

			} catch (Exception e) {
				// After a failure the error is only traced; for responseOnly the subject is still
				// restored and the responder acknowledgement still sent, and the reply keeps
				// whatever body it had.
				tracer.error(e);
				if (trContext.getOperationInfo().getRequestAction()
						.getSyncMode().equals("responseOnly")) {
					if (tempMsgType != null) {
						mMessageContext.getBusinessMsg().getMessage()
								.setSubject(tempMsgType);
					}
					toDoResponseAck(null, "createSyncReply", 0,
							tracer);
				}
			}
		}

		// The returned reply always holds bytes here when the body was a file reference or a
		// stream: both are read fully into memory.
		md = reply.getReplyMsg();
		if (md.isMsgAReference()) {

			md.setMessage(md.getMsgAsBytes());
			reply.setReplyMsg(md);

		} else if (md.getMessage() instanceof InputStream) {
			md.setMessage(md.getMsgAsBytes(tracer));

		}

		return reply;
	}

	/**
	 * Nothing is packaged here.
	 * 
	 */
	public int packageMsg(String execStateID, int prevStatus, BCTrace tracer)
			throws ServiceException {
		// No packaging is done; the fixed hint 8 is returned.
		return 8;
	}

	/**
	 * send BO advisory.
	 */
	@Override
	public void sendBoAdvisory(EBXMLSyncReplyContext syncReply,
			String execStateID, int prevStatus, BCTrace tracer) {
		String statusCode = null;
		String statusMsg = null;

		// Without a sync reply no advisory is sent.
		if (syncReply == null) {
			return;
		}

		// The message type selects the advisory code and text; a type with no case, or a 0 or 3
		// without an acknowledgement, leaves statusCode null so nothing is sent.
		int msgType = syncReply.getMessageType();
		switch (msgType) {

		// Types 0 and 3 produce an advisory only when the reply carries an acknowledgement, using
		// the referenced message ID as parameter.
		case 0:
		case 3:
			// auditlog
			if (syncReply.isHasAcknowledgement()) {
				String[] params = new String[] { syncReply.getRefToMessageID() };
				statusCode = EBXMLUtil
						.getErrorCode("EBXML-171653");
				statusMsg = EBXMLUtil
						.getInfoDescription(
								"EBXML-171653",
								params);
			}
			break;

		// Type 1 always produces the same advisory key as types 0 and 3, with the referenced
		// message ID.
		case 1:
			// auditlog
			String[] params = new String[] { syncReply.getRefToMessageID() };
			statusCode = EBXMLUtil.getErrorCode("EBXML-171653");
			statusMsg = EBXMLUtil.getInfoDescription(
					"EBXML-171653", params);
			break;

		// Type 2 uses its own key, again with the referenced message ID.
		case 2:

			// auditlog
			params = new String[] { syncReply.getRefToMessageID() };
			statusCode = EBXMLUtil.getErrorCode("EBXML-171651");
			statusMsg = EBXMLUtil.getInfoDescription(
					"EBXML-171651", params);
			break;

		// The single parameter joins the error list's severity and first error code, giving
		// "<severity>, errorCode=<code>".
		case 4:
			params = new String[] { syncReply.getErrorList().getSeverity()
					+ ", errorCode="
					+ syncReply.getErrorList().getFirstErrorCode() };
			statusCode = EBXMLUtil
					.getErrorCode("EBXML-173613");
			statusMsg = EBXMLUtil.getErrorDescription(
					"EBXML-173613", params);

			break;
		// The four SOAP fault fields become the parameters when a fault is present; otherwise the
		// description is built with null parameters.
		case 5: {

			params = null;
			if (syncReply.getSOAPFault() != null) {
				params = new String[] { syncReply.getSOAPFault().getFaultCode(),
						syncReply.getSOAPFault().getFaultRole(),
						syncReply.getSOAPFault().getFaultActor(),
						syncReply.getSOAPFault().getFaultString() };

			}

			statusCode = EBXMLUtil
					.getErrorCode("EBXML-173612");
			statusMsg = EBXMLUtil.getErrorDescription(
					"EBXML-173612", params);

			break;
		}
		// The exception type picks the key, and the description is built with no parameters.
		case 6:
			// AuditLog
			params = new String[] { syncReply.getRefToMessageID(),
					"" };
			if (syncReply.getBusinessException() != null) {
				params[1] = syncReply.getBusinessException().getReason();
			}

			// A null type falls through to the general exception code. The type names are
			// compared exactly as written.
			if ("receiptExcepiton".equals(
					syncReply.getExceptionType())) {
				statusCode = EBXMLUtil
						.getErrorCode("EBXML-173651");
				statusMsg = EBXMLUtil.getErrorDescription(
						"EBXML-173651", null);
			} else if ("acceptanceException".equals(
					syncReply.getExceptionType())) {
				statusCode = EBXMLUtil
						.getErrorCode("EBXML-173652");
				statusMsg = EBXMLUtil.getErrorDescription(
						"EBXML-173652", null);
			} else {
				statusCode = EBXMLUtil
						.getErrorCode("EBXML-173650");
				statusMsg = EBXMLUtil.getErrorDescription(
						"EBXML-173650", null);
			}

			break;
		default:
			break;
		}

		// Only when a code was chosen is the advisory formatted with subject ADVISORY.SIGNALS and
		// sent to the private process.
		if (statusCode != null) {
			RequestMsgData formattedBoMsg = EBXMLUtil
					.formatAdvisoryBoMsgData(mMessageContext, syncReply, this,
							statusCode, statusMsg, "ADVISORY.SIGNALS",
							execStateID, prevStatus, tracer);
			sendRVtoPP(formattedBoMsg, execStateID, prevStatus, tracer);
		}
	}

	/**
	 * Sends the message to the private process.
	 * 
	 * @param formattedBoMsg
	 * @param execStateID
	 * @param tracer
	 *            Handle to the logger.
	 */
	public Object sendRVtoPP(RequestMsgData formattedBoMsg, String execStateID,
			int prevStatus, BCTrace tracer) {
		Object rawSentMsg = null;

		try {
			// Sends through BoCommunicator with this service's interceptor and returns the raw
			// sent message.
			rawSentMsg = BoCommunicator.sSendMsg(formattedBoMsg, mMessageContext,
					getBoInterceptor(), tracer);
		} catch (RuntimeTransportException ex) {
			String errorMsg = "Error sending inbound message to private process, details: "
					+ ex.getMessage();
			tracer.error(errorMsg);
			tracer.error(ex);
			auditLogForError("ACK_TO_PP", null,
					errorMsg, null, tracer);
		}
		return rawSentMsg;
	}

	/**
	 * create an initiator ack.
	 * 
	 * @param tracer
	 */
	private RequestMsgData createInitiatorAck(BCTrace tracer) {

		// Builds an InitiatorAck business object from the outbound context, the transaction
		// context and its operation info, and wraps it as certified request data for the private
		// process. It returns null when the data fails validation, so sendBoMsgToPP then sends
		// nothing.
		String errorMsg = null;
		EBXMLRequestMsgData requestData = null;
		EBXMLOBMsgContext ibMsgContext = (EBXMLOBMsgContext) getMessageContext();

		EBXMLTransactionContext tCtxt = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = tCtxt.getOperationInfo();

		String protocolName = mMessageContext.getProtocolName();

		EBXMLInitiatorAck iAck = new EBXMLInitiatorAck();
		iAck.setStandardID(protocolName);
		iAck.setTPName(getToParticipant().getName());
		iAck.setOperationID(ibMsgContext.getOperationID());
		iAck.setOrganization(opInfo.getOrgnization());
		iAck.setBusinessProcess(opInfo.getBusinessProcess());
		iAck.setBusinessProcessVersion(opInfo.getBusinessProcessVersion());
		iAck.setTransactionName(opInfo.getTransactionName());
		iAck.setCpaID(tCtxt.getSpecificationID());
		iAck.setConversationID(tCtxt.getConversationID());
		iAck.setMessageID(ibMsgContext.getMessageID());

		// A negative sequence number leaves the sequence field unset.
		if (ibMsgContext.getSequenceNo() >= 0) {
			iAck.setSequenceNo(Integer.toString(ibMsgContext.getSequenceNo()));
		}
		iAck.setTrackingID(tCtxt.getTrackingID());
		iAck.setClosure(ibMsgContext.getClosureID());

		// The trading partner is recorded as the "from" side and the host as the "to" side, both
		// at index 1.
		iAck.addFromTP(1, tCtxt.getTpName(),
				tCtxt.getTpDomain(), tCtxt.getTpId(),
				"tradingPartner");

		iAck.addToTP(1, tCtxt.getHostName(),
				tCtxt.getHostDomain(), tCtxt.getHostId());

		try {

			// The request is labelled InitiatorAck with subject INITIATOR.ACK, uses certified
			// delivery and carries the smart-route information.
			requestData = new EBXMLRequestMsgData(iAck.getAEDataSource(),
					mMessageContext, protocolName,
					"InitiatorAck",
					"INITIATOR.ACK",
					BoCommunicator.BO_COMM_QOS_CERTIFIED,
					getSmartRouteInformation(null, tracer));

			requestData
					.setCorrelationID("global");
		} catch (MsgDataValidationError ex) {

			// A validation failure is traced, then audited as ACK_TO_PP after the try block.
			errorMsg = "Internal error while constructing msg to be sent to private process, details: "
					+ ex.getMessage();
			tracer.error(errorMsg);
			tracer.error(ex);
		}

		if (errorMsg != null) {
			auditLogForError("ACK_TO_PP", null,
					errorMsg, null, tracer);
		}
		return requestData;
	}

	/**
	 * get bo interceptor.
	 */
	protected BoInterceptor getBoInterceptor() {
		// No interceptor is used here; subclasses may supply one.
		return null;
	}

	/**
	 * log msg send to bo.
	 * 
	 * @param rawSentMsg
	 * @param syncReply
	 * @param tracer
	 */
	protected void logMsgSentToBo(Object rawSentMsg,
			EBXMLSyncReplyContext syncReply, BCTrace tracer) {
		// Logs the RESPONSE_SENT_TO_PP state for a message delivered to the private process, with
		// status ERROR when the transaction has a recorded error and COMPLETED otherwise. The sync
		// reply is the audit subject when present, else the message context. These entries bypass
		// the outboundStateReached check.
		String description = EBXMLUtil.getLogDescription("EBXML-170163", null);

		// log as error if an error occurred in the transaction
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext != null && trContext.isErrorOccur()) {
			// Audit Log

			if (syncReply != null) {
				EBXMLUtil.auditLog(syncReply,
						"RESPONSE_SENT_TO_PP",
						"ERROR", description,
						rawSentMsg, null, null,
						setAuditAuxFields(syncReply),
						getHostInitiates(), tracer);
			} else {
				EBXMLUtil.auditLog(mMessageContext,
						"RESPONSE_SENT_TO_PP",
						"ERROR", description,
						rawSentMsg, null, null,
						setAuditAuxFields(syncReply),
						getHostInitiates(), tracer);
			}
		} else {
			// Audit Log

			if (syncReply != null) {
				EBXMLUtil.auditLog(syncReply,
						"RESPONSE_SENT_TO_PP",
						"COMPLETED", description,
						rawSentMsg, null, null,
						setAuditAuxFields(syncReply),
						getHostInitiates(), tracer);
			} else {
				EBXMLUtil.auditLog(mMessageContext,
						"RESPONSE_SENT_TO_PP",
						"COMPLETED", description,
						rawSentMsg, null, null,
						setAuditAuxFields(syncReply),
						getHostInitiates(), tracer);
			}
		}
	}

	/**
	 * Audit log for EBXML state.
	 * 
	 * @param state
	 * @param status
	 * @param description
	 * @param tracer
	 */
	protected void auditLog(String state, String status, String description,
			BCTrace tracer) {
		// Get parent id
		String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
				.getParentID()
				: null;

		// A trailing _SYNC_RESPONSE marks a synchronous-response entry: every occurrence is
		// removed from the state and no payload is logged. For example
		// RESPONSE_SENT_TO_TP_SYNC_RESPONSE is checked and logged as RESPONSE_SENT_TO_TP with no
		// data.
		boolean isLogSyncResp = false;
		if (state.endsWith("_SYNC_RESPONSE")) {
			isLogSyncResp = true;
			state = state.replaceAll("_SYNC_RESPONSE", "");
		}

		// The repeat check uses the state before it is mapped by getEBXMLState, while the state
		// recorded further down is the mapped one.
		if (outboundStateReached(state)) {
			return; // don't repeat audit log.
		}

		Object data = null;
		MessageData msgData = null;
		// Other entries log the current business message as the payload.
		if (isLogSyncResp) {

			msgData = null;
		} else {

			msgData = mMessageContext.getBusinessMsg().getMessage();
		}

		if (msgData != null) {
			// A file-backed payload is opened as a stream; if that fails the file name is logged
			// instead and the error traced.
			if (msgData.isMsgAReference()) {

				String fileName = msgData.getMsgReference();
				try {
					data = new BufferedFileInputStream(fileName, false);
				} catch (Exception ex) {
					data = fileName;
					String errorMsg = "Error Audit Log in get Message Reference , details: "
							+ ex.getMessage();
					tracer.error(errorMsg);
					tracer.error(ex);
				}
			} else {
				data = msgData.getMessage();
			}
		}

		boolean hostInitiates = getHostInitiates();

		// The state is mapped to its ebXML form and the description adjusted for acknowledgements
		// before the state is recorded and logged.
		state = EBXMLUtil.getEBXMLState(state, mMessageContext);

		description = EBXMLUtil.getLogAckDescription(state, description,
				mMessageContext);

		setCurrentAuditState(state);

		String sequenceNo = setAuditAuxFields(null);
		// The stream opened for the payload is closed after the entry is written; a close failure
		// is only traced.
		EBXMLUtil.auditLog(mMessageContext, state, status, description, data,
				null, parentID, sequenceNo, hostInitiates, tracer);
		// Close the BufferedFileInputStream
		if (data != null && data instanceof BufferedFileInputStream) {
			try {
				((BufferedFileInputStream) data).close();
			} catch (Exception e) {
				String errorMsg = "Error close BufferedFileInputStream in AuditLog, details: "
						+ e.getMessage();
				tracer.error(errorMsg);
				tracer.error(e);
			}

		}

		// Non-repudiation logging runs last; its failures are traced and do not stop the caller.
		try {
			EBXMLUtil.setupNR(state, status, description, mMessageContext, tracer,
					hostInitiates, null);
		} catch (Exception ex) {
			String errorMsg = "Error NR Log, details: " + ex.getMessage();
			tracer.error(errorMsg);
			tracer.error(ex);
		}
	}

	/**
	 * Same flow as the four-argument auditLog, but with an explicit payload and optional sync
	 * reply. The repeat check runs before any work, the raw state is recorded at once and the
	 * mapped state later, and the sync reply, when present, is the subject of both the audit entry
	 * and the non-repudiation record.
	 */
	@Override
	protected void auditLog(String state, String status, String description,
			EBXMLSyncReplyContext syncReply, MessageData msgData, BCTrace tracer) {
		// Get parent id
		String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
				.getParentID()
				: null;
		if (outboundStateReached(state)) {
			return; // don't repeat audit log.
		}

		setCurrentAuditState(state);

		Object data = null;

		if (msgData != null) {
			if (msgData.isMsgAReference()) {

				String fileName = msgData.getMsgReference();
				try {
					data = new BufferedFileInputStream(fileName, false);
				} catch (Exception ex) {
					data = fileName;
					String errorMsg = "Error Audit Log in get Message Reference , details: "
							+ ex.getMessage();
					tracer.error(errorMsg);
					tracer.error(ex);
				}
			} else {
				data = msgData.getMessage();
			}
		}
		boolean hostInitiates = getHostInitiates();

		state = EBXMLUtil.getEBXMLState(state, mMessageContext);

		description = EBXMLUtil.getLogAckDescription(state, description,
				mMessageContext);

		setCurrentAuditState(state);

		String sequenceNo = setAuditAuxFields(syncReply);

		// The sync reply, when present, is the audit subject; otherwise the message context is.
		if (syncReply != null) {
			EBXMLUtil.auditLog(syncReply, state, status, description, data,
					null, parentID, sequenceNo, hostInitiates, tracer);
		} else {
			EBXMLUtil.auditLog(mMessageContext, state, status, description, data,
					null, parentID, sequenceNo, hostInitiates, tracer);
		}
		// Close the BufferedFileInputStream
		if (data != null && data instanceof BufferedFileInputStream) {
			try {
				((BufferedFileInputStream) data).close();
			} catch (Exception e) {
				String errorMsg = "Error close BufferedFileInputStream in AuditLog, details: "
						+ e.getMessage();
				tracer.error(errorMsg);
				tracer.error(e);
			}

		}

		try {
			if (syncReply != null) {
				EBXMLUtil.setupNR(state, status, description, syncReply, tracer,
						hostInitiates, syncReply);
			} else {
				EBXMLUtil.setupNR(state, status, description, mMessageContext,
						tracer, hostInitiates, syncReply);
			}
		} catch (Exception ex) {
			String errorMsg = "Error NR Log, details: " + ex.getMessage();
			tracer.error(errorMsg);
			tracer.error(ex);
		}
	}

	/**
	 * Set audit aux fields.
	 * 
	 * @param reply
	 * @return
	 */
	private String setAuditAuxFields(EBXMLSyncReplyContext reply) {
		// Fills the audit context and entry fields and returns the sequence number as text. It
		// returns an empty string without a context and null when the context is not the ebXML
		// outbound context.
		String sequenceNo = null;
		String trackingId = null;
		if (mMessageContext == null) {
			return "";
		}

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext

		.getCurrentTransactionContext();

		// The sequence number is turned into text by string concatenation, so a sequence of 5
		// gives "5".
		if (mMessageContext instanceof EBXMLOBMsgContext) {
			sequenceNo = mMessageContext != null ? ((EBXMLOBMsgContext) mMessageContext)
					.getSequenceNo()
					+ "" : null;
			trackingId = mMessageContext != null ? ((EBXMLOBMsgContext) mMessageContext)
					.getTrackingID()
					: null;
		}

		// With a reply, the entry takes the reply's message ID, action and service, and AUX5 gets
		// the specification ID when a transaction context exists.
		if (reply != null) {

			mMessageContext.getAuditEntry().setMessageID(reply.getMessageID());
			mMessageContext.getAuditEntry().setAux3(reply.getAction());
			mMessageContext.getAuditEntry().setAux4(reply.getService());
			mMessageContext.getAuditContext().setAUX5(
					trContext != null ? trContext.getSpecificationID() : null);
		} else {
			// Without a reply, fields are set only when both a transaction and an audit context
			// exist, and AUX1 gets the sequence number.
			if (mMessageContext != null

					&& mMessageContext.getCurrentTransactionContext() != null
					&& mMessageContext.getAuditContext() != null) {
				if (mMessageContext.getAuditEntry() != null) {
					mMessageContext.getAuditContext().setAUX2(trackingId);

					String msgType = EBXMLUtil.getEBXMLMsgType(mMessageContext);

					EBXMLOperationInfo opInfo = ((EBXMLTransactionContext) mMessageContext
							.getCurrentTransactionContext())
							.getOperationInfo();

					if (opInfo != null) {
						mMessageContext.getAuditEntry().setAux3(
								opInfo.getRequestAction().getActionName());
						mMessageContext.getAuditEntry().setAux4(
								opInfo.getService());
						mMessageContext.getAuditContext().setAUX5(
								trContext.getSpecificationID());
					}

					// The message type overrides the action and service taken from the operation
					// info: Receipt, MshAck, Response and Exception each set their own values, and
					// Receipt also takes the service from the inbound context when a reply context
					// has one.
					if (msgType != null) {
						if (msgType.equals("Receipt")) {
							mMessageContext.getAuditEntry().setAux3(
									"ReceiptAcknowledgment");
							if (mMessageContext instanceof EBXMLIBMsgReplyContext) {
								if (((EBXMLIBMsgReplyContext) mMessageContext)
										.getInboundContext() != null) {
									String service = ((EBXMLInboundMsgInterface) ((EBXMLIBMsgReplyContext) mMessageContext)
											.getInboundContext())
											.getCurrentService();
									mMessageContext.getAuditEntry().setAux4(
											service);
								}
							}
						}

						if (msgType
								.equals("MshAck")) {
							mMessageContext.getAuditEntry().setAux3(
									"Acknowledgment");
							mMessageContext.getAuditEntry().setAux4(
									"urn:oasis:names:tc:ebxml-msg:service");
						}

						if (msgType
								.equals("Response")) {
							mMessageContext
									.getAuditEntry()
									.setAux3(
											opInfo.getResponseAction()
													.getActionName());
						}

						if (msgType
								.equals("Exception")) {
							mMessageContext.getAuditEntry().setAux3(
									"Exception");
						}
					}
				}
				mMessageContext.getAuditContext().setAUX1(sequenceNo);
			}
		}

		return sequenceNo;

	}

	/**
	 * Cleanup files.
	 */
	@Override
	protected void doCleanupFiles(OBMessageContext msgCxt, BCTrace tracer) {
		// Deletes the message file only when cleanup is enabled, the business message has a file
		// reference and the message data allows its file to be deleted. It then clears the message
		// so the deleted file is no longer referenced.
		if (mToCleanupFiles) {
			if (msgCxt.getBusinessMsg() != null) {
				MessageData mdata = msgCxt.getBusinessMsg().getMessage();
				if (mdata != null) {
					String filename = mdata.getMsgReference();
					if (filename != null) {
						if (mdata.deleteMsgFile()) {
							FileUtil.sDeleteFile(filename, tracer);
							mdata.setMessage(null, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Setter.
	 * 
	 * @param toCleanupFiles
	 */
	public void cleanupFiles(boolean toCleanupFiles) {
		mToCleanupFiles = toCleanupFiles;
	}

	/**
	 * process message, just calls the super class.
	 */
	@Override
	protected int processMsg(String execStateID, int prevStatus) {
		int hint = super.processMsg(execStateID, prevStatus);
		return hint;
	}

	private int postSingleMessageOut(String execStateID, int prevStatus,
			BCTrace tracer) throws ServiceException {
		// Sends the current business message once over the destination transport and returns hint
		// 8, or 64 when the transaction is cancelled first. A failure to build or schedule the
		// transport does not change the hint; it leaves a default error sync reply in mSyncReply.
		int hints = 8;

		if (cancelTransaction(execStateID, 0, tracer)) {
			hints = 64;
		} else {

			// The destination transport and the business message come from the context as set up
			// earlier.
			TransportConfigWrapper trDataInfo = ((OBMessageContext) mMessageContext)
					.getDestTransport();
			MessageData data = mMessageContext.getBusinessMsg().getMessage();

			try {
				BCTransportType trType = trDataInfo.getType();
				TransportBase transport = null;

				// The HTTPS family uses an anonymous transport whose send catches
				// EBXMLRuntimeException, so such an exception does not leave send.
				if (trType == BCTransportType.AS2_HTTPS
						|| trType == BCTransportType.HTTPS
						|| trType == BCTransportType.HTTPSCA) {
					transport = new HTTPSTransport(
							(HttpsConfigWrapper) trDataInfo, data, this,
							execStateID, tracer) {
						@Override
						public void send(BCTrace tracer) {
							try {

								super.send(tracer);

							} catch (EBXMLRuntimeException ex) {
								// ignored
							}

						}
					};
				} else if (trType == BCTransportType.HTTP
						|| trType == BCTransportType.AS2_HTTP) {
					// Plain HTTP and AS2 over HTTP get the same wrapper around send.
					transport = new HTTPTransport((HttpConfigWrapper) trDataInfo,
							data, this, execStateID, tracer) {
						@Override
						public void send(BCTrace trace) {
							try {

								super.send(trace);

							} catch (EBXMLRuntimeException ex) {
								// ignored
							}

						}
					};
				} else {
					// other transports
					transport = TransportFactory.prepareToSend(trDataInfo, data,
							this, execStateID, tracer);
				}

				// Other transports come from TransportFactory without that wrapper; schedule
				// starts the send.
				transport.schedule();
			} catch (Exception ex) {

				// Any failure while preparing or scheduling is traced and turned into a default
				// error sync reply carrying the exception message.
				tracer.error(ex);
				// create error
				mSyncReply = createDefaultErrorSyncReply(ex.getMessage(),
						tracer);

			}
		}
		return hints;
	}

	/**
	 * Send Advisory.
	 * 
	 * @param statusCode
	 * @param statusMsg
	 * @param details
	 * @param tracer
	 */
	protected void sendAdvisory(String statusCode, String statusMsg,
			String details, BCTrace tracer) {
		// Sends an error advisory for the outbound context with smart-route information.
		EBXMLUtil.sOBSendErrorAdvisory((OBMessageContext) mMessageContext,
				statusCode, statusMsg, details, getSmartRouteInformation(
						null, tracer), tracer);
	}

	/**
	 * Audit log for error.
	 * 
	 * @param syncReply
	 * @param state
	 * @param errorCode
	 * @param errorMsg
	 * @param data
	 * @param trace
	 */
	protected void auditLogForErrorInResponse(EBXMLSyncReplyContext syncReply,
			String state, String errorCode, String errorMsg, Object data,
			BCTrace trace) {
		// Error entry for a response from the partner. It drops the duplicate-detection entry and
		// flags the transaction as failed before anything else.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext != null) {
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}

		// Get parent id
		String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
				.getParentID()
				: null;

		// A missing error code defaults to "500" for the advisory, and only String data is passed
		// on as details.
		String statusCode = errorCode != null ? errorCode
				: "500";
		String details = data instanceof String ? (String) data : null;

		// Send Bo Advisory first
		if (syncReply != null) {

			// The advisory is sent only with a sync reply, and before the repeat check, so it
			// still goes out when the state was already logged.
			EBXMLUtil.sOBSendErrorAdvisorySync(syncReply, statusCode, errorMsg,
					details, getSmartRouteInformation(null, trace), trace);
		}

		if (outboundStateReached(state)) {
			return; // don't repeat audit log.
		}

		setCurrentAuditState(state);

		// Audit Log
		EBXMLUtil.auditLog(syncReply, state,
				"ERROR", errorMsg, data, null, parentID,
				setAuditAuxFields(syncReply), getHostInitiates(), trace);

	}

	/**
	 * Audit log for error.
	 * 
	 * @param state
	 * @param errorCode
	 * @param errorMsg
	 * @param data
	 * @param trace
	 */
	@Override
	protected void auditLogForError(String state, String errorCode,
			String errorMsg, Object data, BCTrace trace) {
		// Error entry for the message context. The duplicate entry is dropped, the transaction
		// flagged as failed, an advisory always sent and a responder reply or acknowledgement
		// produced before the audit entry.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext != null) {
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}

		// Get parent id
		String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
				.getParentID()
				: null;

		String statusCode = errorCode != null ? errorCode
				: "500";
		String details = data instanceof String ? (String) data : null;

		// Send Bo Advisory first
		sendAdvisory(statusCode, errorMsg, details, trace);

		// This call gets the original errorCode, which may be null, not the "500" default used for
		// the advisory.
		EBXMLUtil.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext,
				trContext, this, trace);

		// Only the audit entry is skipped for a repeated state; the advisory and the error reply
		// have already been handled.
		if (outboundStateReached(state)) {
			return; // don't repeat audit log.
		}

		setCurrentAuditState(state);

		// Audit Log
		EBXMLUtil.auditLog(mMessageContext, state,
				"ERROR", errorMsg, data, null, parentID,
				setAuditAuxFields(null), getHostInitiates(), trace);

	}

	/**
	 * Non-error audit entry that also sends an advisory. Unlike the error variants it keeps the
	 * duplicate entry and the transaction's error flag.
	 */
	public void ebXMLAuditLog(String state, String errorCode, String errorMsg,
			Object data, BCTrace trace) {

		// Get parent id
		String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
				.getParentID()
				: null;

		String statusCode = errorCode != null ? errorCode
				: "500";
		String details = data instanceof String ? (String) data : null;

		// Send Bo Advisory first
		sendAdvisory(statusCode, errorMsg, details, trace);
		// The payload is reduced to the message inside a SyncReply or MessageData; any other
		// object, including a String, is logged as null.
		data = createValidObjectUsedByAudit(data);
		// The state is mapped before the repeat check here, unlike in the four-argument auditLog.
		state = EBXMLUtil.getEBXMLState(state, mMessageContext);

		if (outboundStateReached(state)) {
			return; // don't repeat audit log.
		}

		setCurrentAuditState(state);
		// pending or failed
		String status = "PENDING";
		// The entry is PENDING unless the mapped state contains EXCEPTION, for example an
		// exception state, which is logged as ERROR.
		if (state.indexOf("EXCEPTION") >= 0) {
			status = "ERROR";
		}

		// Audit Log
		EBXMLUtil.auditLog(mMessageContext, state, status, errorMsg, data,
				null, parentID, setAuditAuxFields(null), getHostInitiates(), trace);

	}

	/**
	 * Combines the error handling of auditLogForError with the payload reduction and state mapping
	 * of ebXMLAuditLog, and always logs status ERROR.
	 */
	@Override
	public void ebXMLAuditLogForError(String state, String errorCode,
			String errorMsg, Object data, BCTrace trace) {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext != null) {
			trContext.removeDuptransactionEntry(trace);
			trContext.setErrorOccur(true);
		}

		// Get parent id
		String parentID = mMessageContext != null ? ((OBMessageContext) mMessageContext)
				.getParentID()
				: null;

		String statusCode = errorCode != null ? errorCode
				: "500";
		String details = data instanceof String ? (String) data : null;

		// Send Bo Advisory first
		sendAdvisory(statusCode, errorMsg, details, trace);

		EBXMLUtil.sendResponderOrAckForError(errorCode, errorMsg, mMessageContext,
				trContext, this, trace);
		data = createValidObjectUsedByAudit(data);
		state = mMessageContext != null ? EBXMLUtil.getEBXMLState(state,
				mMessageContext) : state;

		if (outboundStateReached(state)) {
			return; // don't repeat audit log.
		}

		setCurrentAuditState(state);

		// Audit Log
		EBXMLUtil.auditLog(mMessageContext, state, "ERROR",
				errorMsg, data, null, parentID, setAuditAuxFields(null),
				getHostInitiates(), trace);

	}

	/**
	 * Create Error List
	 */
	public MessageData createErrorList(EBXMLSyncReplyContext syncReply,
			String execStateID, int prevStatus, BCTrace tracer) {

		// Builds an ebXML error message from the sync reply, wraps it as text/xml message data
		// with the current subject, makes it the business message and packages the SOAP envelope
		// on the context. It must replace the business message first because the packager works on
		// the context.
		AbstractMessage message = null;
		try {
			message = EBXMLMessageFactory.createErrorMessage(syncReply);
		} catch (EBXMLBuildException e) {
			e.printStackTrace();
		}

		MessageData md = new MessageData();
		md.setMessage(message);
		// The subject is read from the business message before it is replaced.
		md.setSubject(mMessageContext.getBusinessMsg().getMessage()
				.getSubject());
		md.setContentType("text/xml");

		// The MIME message is created before the message data becomes the business message.
		md.createMimeMessage(false);
		mMessageContext.getBusinessMsg().setMessage(md);
		// packaging SOAP envelope
		EBXMLPackager.packageSOAPMessage(mMessageContext);
		return md;

	}

	@Override
	public int handleException(EBXMLSyncReplyContext syncReply,
			String execStateID, int prevStatus, BCTrace tracer) {

		// Replies to a failed exchange with an error list: the transaction gets status hint 2048,
		// the business message is replaced by the error list, then packaged with flag 524288 and
		// sent once.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		trContext.setStatusHint(2048);

		// add the error list to the business message
		getMessageContext().getBusinessMsg().setMessage(
				createErrorList(syncReply, execStateID, prevStatus, tracer));

		// Prepare to send it back
		getMessageContext().getBusinessMsg().setOBAdditionalMsgData(null);
		// Additional outbound data was cleared just before, so only the error list is packaged.
		new EBXMLOBHTTPHandler(this).packageMessage(
				524288, execStateID, prevStatus, tracer);

		// Post Out Message
		postSingleMessageOut(execStateID, prevStatus, tracer);

		// The MessageError exception stored here makes later setServiceData calls throw.
		mMessageContext.setException(new MessageException(
				"MessageError",
				"MessageError"));

		// Returns 64 whatever the send outcome was.
		return 64;
	}

	/**
	 * getHostInitiates.
	 * 
	 * @return
	 */
	private boolean getHostInitiates() {
		// False when there is no context or transaction context, else the transaction's
		// host-initiated flag.
		boolean hostInitiates = false;
		if (mMessageContext != null) {
			EBXMLTransactionContext TransCtx = (EBXMLTransactionContext) ((OBMessageContext) mMessageContext)
					.getCurrentTransactionContext();
			if (TransCtx != null && TransCtx.isHostInitiated()) {
				hostInitiates = true;
			}
		}
		return hostInitiates;
	}

	/**
	 * send boMsgtoPP.
	 */
	@Override
	public void sendBoMsgToPP(String msgType, String execStateID,
			int prevStatus, BCTrace tracer) {
		// create a valid msg for pp corresponding to the type specified
		RequestMsgData formattedBoMsg = null;
		// Only INITIATOR.ACK builds a message; RESPONDER.ACK and any other type send nothing from
		// here.
		if (msgType.equals("INITIATOR.ACK")) {
			// Send Initiator Acknowledgement
			formattedBoMsg = createInitiatorAck(tracer);
		} else if (msgType.equals("RESPONDER.ACK")) {
			// Responder Acknowledgement: nothing is sent to the PP here
		}

		// createInitiatorAck returns null on validation failure, so no send is attempted then.
		if (formattedBoMsg != null) {

			try {
				BoCommunicator.sSendMsg(formattedBoMsg, mMessageContext,
						getBoInterceptor(), tracer);
			} catch (RuntimeTransportException ex) {
				String errorMsg = "Error sending inbound message to private process, details: "
						+ ex.getMessage();
				tracer.error(errorMsg);
				tracer.error(ex);
				auditLogForError("ACK_TO_PP", null,
						errorMsg, null, tracer);
			}
		}
	}

	/**
	 * Sends the initiator response for the given synchronous reply to the
	 * private process.
	 * 
	 * @param syncReply
	 *            the Synchronous Reply that will be sent back to the private
	 *            process.
	 * @param execStateID
	 *            the state id, from which the call has been initiated.
	 * @param prevStatus
	 *            the previous hints.
	 * @param tracer
	 *            the tracer to use.
	 */
	@Override
	public void toDoInitiatorResponse(EBXMLSyncReplyContext syncReply,
			String execStateID, int prevStatus, BCTrace tracer) {

		// Reports the partner's outcome to the private process for host-initiated transactions
		// only; the audit state is set to ACK_TO_PP first. Nothing is sent for a partner-initiated
		// transaction.
		RequestMsgData responseData = null;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		mCurrentAuditState = "ACK_TO_PP";

		// Without a sync reply, a 200 response goes out when no receipt acknowledgement was
		// requested, or when one was requested but an error occurred.
		if (syncReply == null) {
			if (trContext.isHostInitiated()) {
				if (!opInfo.getRequestAction().isReceiptAckRequested()) {
					String statusMsg = "Sent TP Request";

					if (mMessageContext instanceof IBMsgReplyContext) {
						statusMsg = "Sent TP MSH Acknowledgement";
					}

					responseData = EBXMLUtil
							.formatResponseBoMsgData(mMessageContext, trContext,
									syncReply, this,
									"200", statusMsg, tracer);
				} else if (trContext.isErrorOccur()) {
					String statusMsg = "Sent TP Request";

					if (mMessageContext instanceof IBMsgReplyContext) {
						statusMsg = "Sent TP MSH Acknowledgement";
					}
					responseData = EBXMLUtil
							.formatResponseBoMsgData(mMessageContext, trContext,
									syncReply, this,
									"200", statusMsg, tracer);
				}
			}
		} else { // Sync Reply

			// The sync reply's message type decides whether and what to report.
			if (trContext.isHostInitiated()) { // Host Initiates
				String statusCode = null;
				String statusMsg = "";

				String[] params = new String[] {};

				switch (syncReply.getMessageType()) {

				// Type 1 is reported only for notify operations without a requested receipt
				// acknowledgement.
				case 1:

					if (opInfo.isNotify()) {
						if (!opInfo.getRequestAction().isReceiptAckRequested()) {
							statusMsg = "Received Synchronous MSH Acknowledgement from TP";

							responseData = EBXMLUtil
									.formatResponseBoMsgData(mMessageContext,
											trContext, syncReply, this,
											"200", statusMsg,
											tracer);
						}
					}

					break;
				// Type 2 is reported only for notify operations.
				case 2:

					if (opInfo.isNotify()) {

						statusMsg = "Received Synchronous Receipt Acknowledgement from TP";

						responseData = EBXMLUtil.formatResponseBoMsgData(
								mMessageContext, trContext, syncReply, this,
								"200", statusMsg, tracer);
					}

					break;
				// Type 3 is reported only when the request action's sync mode is mshSignalsOnly.
				case 3:

					if (opInfo
							.getRequestAction()
							.getSyncMode()

							.equals("mshSignalsOnly")) {
						statusMsg = "Received Synchronous Response from TP";
						responseData = EBXMLUtil
								.formatResponseBoMsgData(mMessageContext,
										trContext, syncReply, this,
										"200", statusMsg, tracer);
					}

					break;
				// Type 4 builds the code and text from the error list, formats the response and
				// then logs ERROR_FROM_TP with the reply details.
				case 4:
					params = new String[] { syncReply.getErrorList()
							.getSeverity()
							+ ", errorCode="
							+ syncReply.getErrorList().getFirstErrorCode() };
					statusCode = EBXMLUtil
							.getErrorCode("EBXML-173613");
					statusMsg = EBXMLUtil.getErrorDescription(
							"EBXML-173613", params);

					responseData = EBXMLUtil.formatResponseBoMsgData(
							mMessageContext, trContext, syncReply, this,
							statusCode, statusMsg, tracer);

					auditLogForErrorInResponse(syncReply,
							"ERROR_FROM_TP",
							statusCode, statusMsg, syncReply.getDetails(),
							tracer);

					break;
				// Type 5 is a SOAP fault: status 500, audited as RESPONSE_FROM_TP before the
				// response is formatted.
				case 5:

					statusCode = "500";
					statusMsg = "Received SOAP Fault from TP";

					// AuditLog
					auditLogForErrorInResponse(syncReply,
							"RESPONSE_FROM_TP",
							statusCode, statusMsg, null, tracer);

					responseData = EBXMLUtil.formatResponseBoMsgData(
							mMessageContext, trContext, syncReply, this,
							statusCode, statusMsg, tracer);

					break;
				// Type 6 picks the key by exception type; null, generalException or an unlisted
				// type uses EBXML-173650, and the referenced message ID and business reason fill
				// the description.
				case 6:
					// AuditLog
					String[] exceptionParams = new String[] {
							syncReply.getRefToMessageID(), "" };
					if (syncReply.getBusinessException() != null) {
						exceptionParams[1] = syncReply.getBusinessException()
								.getReason();
					}

					statusMsg = "Received Synchronous ErrorList from TP";
					if (syncReply.getExceptionType() == null) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173650");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173650", exceptionParams);
					} else if (syncReply
							.getExceptionType()
							.equals("generalException")) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173650");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173650", exceptionParams);
					} else if (syncReply
							.getExceptionType()
							.equals("receiptExcepiton")) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173651");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173651", exceptionParams);
					} else if (syncReply
							.getExceptionType()
							.equals("acceptanceException")) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173652");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173652", exceptionParams);
					} else {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173650");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173650", exceptionParams);
					}

					responseData = EBXMLUtil.formatResponseBoMsgData(
							mMessageContext, trContext, syncReply, this,
							statusCode, statusMsg, tracer);

					auditLogForErrorInResponse(syncReply,
							"EXCEPTION_FROM_TP",
							statusCode, statusMsg, null, tracer);

					break;
				default:
					break;
				} // end switch
			}
		}// end if

		// The sent message is logged only when sendRVtoPP returned data, so a failed send leaves
		// just its error entry.
		if (responseData != null) {
			Object rawData = sendRVtoPP(responseData, execStateID, prevStatus,
					tracer);
			if (rawData != null) {
				logMsgSentToBo(rawData, syncReply, tracer);
			}

		}

	}

	/**
	 * Sends the responder acknowledgement to the private process when the
	 * transaction was not initiated by the host.
	 */
	@Override
	public void toDoResponseAck(EBXMLSyncReplyContext syncReply,
			String execStateID, int prevStatus, BCTrace tracer) {
		// Sends a responder acknowledgement to the private process for partner-initiated
		// transactions after the response goes out. Host-initiated and process-request
		// transactions are skipped.
		RequestMsgData requestData = null;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();

		// Ping and status requests still get audit entries but never an acknowledgement.
		boolean needAck = true;
		if (trContext.isPing() || trContext.isStatusRequest()) {
			needAck = false;
		}

		if (trContext.isHostInitiated() || trContext.isProcessRequest()) {
			// host initiated: nothing to do here
		} else { // Response
			EBXMLAction responseAction = trContext.getOperationInfo()
					.getResponseAction();
			mCurrentAuditState = "ACK_TO_PP";

			String state = "ACK_TO_PP";

			// Ping and status requests use COMPLETED instead of ACK_TO_PP as the audit state.
			if (trContext.isPing() || trContext.isStatusRequest()) {
				state = "COMPLETED";
				mCurrentAuditState = "COMPLETED";
			}

			if (syncReply == null) {
				// Without a sync reply, work is done only when the response sync mode is none, or
				// mshSignalsOnly with no ack requested.
				if (responseAction
						.getSyncMode()
						.equals("none")
						|| (responseAction
								.getSyncMode()
								.equals("mshSignalsOnly") && !trContext
								.isAckRequested())) {
					// For an outbound context the acknowledgement is sent only when no response
					// ack is requested and either no receipt ack is requested or an error already
					// occurred.
					if (mMessageContext instanceof EBXMLOBMsgContext) {
						// without notify
						if (!(responseAction.isReceiptAckRequested() && !trContext
								.isErrorOccur())
								&& !trContext.isResponseAckRequested()) {
							String statusMsg = "Sent response to TP";
							String description = EBXMLUtil.getLogDescription(
									"EBXML-170204", null);

							if (trContext.isErrorOccur()) {
								description = EBXMLUtil.getLogDescription(
										"EBXML-170212", null);

								auditLog(state, "ERROR",
										description, tracer);
							} else {
								auditLog(state,
										"COMPLETED",
										description, tracer);
							}

							// A bad status on mSyncReply is passed on in the acknowledgement;
							// otherwise 200 with the fixed message is used.
							if (needAck) {
								if (mSyncReply != null
										&& !RuntimeUtils
												.sIsGoodStatus(mSyncReply
														.getStatusCode())) {
									requestData = EBXMLUtil
											.createResponderAck(mSyncReply
													.getStatusCode(), mSyncReply
													.getStatusMsg(),
													mMessageContext, trContext,
													this, tracer);
								} else {
									requestData = EBXMLUtil.createResponderAck(
										"200", statusMsg,
										mMessageContext, trContext, this, tracer);
								}
							}
						}
					} else { // inbound (to tp)

						// With notify
						String statusMsg = "Sent Response to TP";
						// Inbound reply contexts derive a message from the reply's type or the
						// transaction's acknowledgement flags.
						if (mMessageContext instanceof EBXMLIBMsgReplyContext) {
							EBXMLIBMsgReplyContext ibMsgReply = (EBXMLIBMsgReplyContext) mMessageContext;
							switch (ibMsgReply.getMsgType()) {
							case 0:
								statusMsg = "Sent Request to TP";
								break;
							case 1:
								statusMsg = "Sent MSH Acknowledgement to TP";

								break;
							case 2:
								statusMsg = "Sent Receipt Acknowledgement to TP";

								break;
							case 3:
								statusMsg = "Sent Response to TP";
								break;
							case 4:
								statusMsg = "Sent ErrorList to TP";
								break;

							case 6:
								statusMsg = "Sent Exception to TP";
								break;
							default:
								break;
							}
						} else {
							// Receipt Acknowledgement
							// or MSH Acknowledgement Received
							if (trContext.isReceiptAckRequired()
									&& trContext.isAckRequested()) {
								statusMsg = "Sent MSH Acknowledgement to TP";
							} else if (trContext.isReceiptAckRequired()) {
								statusMsg = "Received Receipt Acknowledgement from TP";
							}
						}

						// Audit Log
						String description = EBXMLUtil.getLogDescription(
								"EBXML-170204", null);
						statusMsg = "Sent RESPONDER.ACK to PP";
						// This branch always logs COMPLETED, regardless of the transaction's error
						// flag.
						auditLog(state, "COMPLETED",
								description, tracer);

						// As above, a bad mSyncReply status is passed through, otherwise 200.
						if (needAck) {
							if (mSyncReply != null
									&& !RuntimeUtils.sIsGoodStatus(mSyncReply
											.getStatusCode())) {
								requestData = EBXMLUtil.createResponderAck(
										mSyncReply.getStatusCode(), mSyncReply
												.getStatusMsg(), mMessageContext,
										trContext, this, tracer);
							} else {
								requestData = EBXMLUtil.createResponderAck(
										"200", statusMsg,
										mMessageContext, trContext, this, tracer);
							}
						}
					}
				}
			} else {
				// if we have synReply object , create responseAck to the TP
				// anyway
				String statusCode;
				String statusMsg = "";
				String[] params = new String[] {};

				// With a sync reply, the acknowledgement reflects the reply's message type;
				// unlisted types produce nothing.
				switch (syncReply.getMessageType()) {

				case 1:

					// Type 1 waits for a receipt acknowledgement when one is requested and no
					// error occurred; otherwise it logs and acknowledges.
					if (responseAction.isReceiptAckRequested()
							&& !trContext.isErrorOccur()) {
						// wait for the receipt acknowledgement
					} else {
						statusMsg = "Received Synchronous MSH Acknowledgement from TP";
						String description = EBXMLUtil.getLogDescription(
								"EBXML-170204", null);
						if (trContext.isErrorOccur()) {
							description = EBXMLUtil.getLogDescription(
									"EBXML-170212", null);

							auditLog(state, "ERROR",
									description, tracer);
						} else {
							auditLog(state,
									"COMPLETED",
									description, tracer);
						}

						// The status comes from mSyncReply, not from the syncReply argument.
						if (needAck) {
							String status = mSyncReply.getStatusCode();
							if (RuntimeUtils.sIsGoodStatus(status)){
								requestData = EBXMLUtil.createResponderAck(
										"200", statusMsg,
										mMessageContext, trContext, this, tracer);
								
							} else{
								requestData = EBXMLUtil.createResponderAck(
										status, mSyncReply.getStatusMsg(), 
										mMessageContext, trContext, this, tracer);
								
							}
						}
					}

					break;

				// Type 4 joins the error list's severity and first error code into the
				// description, as in sendBoAdvisory.
				case 4:
					params = new String[] { syncReply.getErrorList()
							.getSeverity()
							+ ", errorCode="
							+ syncReply.getErrorList().getFirstErrorCode() };
					statusCode = EBXMLUtil
							.getErrorCode("EBXML-173613");
					statusMsg = EBXMLUtil.getErrorDescription(
							"EBXML-173613", params);

					if (needAck) {
						requestData = EBXMLUtil.createResponderAck(statusCode,
								statusMsg, mMessageContext, trContext, this, tracer);
					}
					
					// auditLogForError runs before the acknowledgement built above is sent at the
					// end of the method.
					auditLogForError(
							"ERROR_FROM_TP",
							statusCode, statusMsg, null, tracer);

					break;
				// Type 5 acknowledges with status 500 and logs RESPONSE_FROM_TP.
				case 5:
					statusCode = "500";
					statusMsg = "Received SOAP Fault from TP";

					if (needAck) {
						requestData = EBXMLUtil
								.createResponderAck(statusCode, statusMsg,
										mMessageContext, trContext, this, tracer);
					}

					auditLogForError(
							"RESPONSE_FROM_TP",
							statusCode, statusMsg, null, tracer);

					break;
				case 6:
					// AuditLog
					String[] exceptionParams = new String[] {
							syncReply.getRefToMessageID(), "" };
					if (syncReply.getBusinessException() != null) {
						exceptionParams[1] = syncReply.getBusinessException()
								.getReason();
					}

					statusMsg = "Received Synchronous ErrorList from TP";
					if (syncReply.getExceptionType() == null) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173650");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173650", exceptionParams);
					} else if (syncReply
							.getExceptionType()
							.equals("generalException")) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173650");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173650", exceptionParams);
					} else if (syncReply
							.getExceptionType()
							.equals("receiptExcepiton")) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173651");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173651", exceptionParams);
					} else if (syncReply
							.getExceptionType()
							.equals("acceptanceException")) {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173652");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173652", exceptionParams);
					} else {
						statusCode = EBXMLUtil
								.getErrorCode("EBXML-173650");
						statusMsg = EBXMLUtil.getErrorDescription(
								"EBXML-173650", exceptionParams);
					}
					if (needAck) {
						requestData = EBXMLUtil.createResponderAck(statusCode,
								statusMsg, mMessageContext, trContext, this, tracer);
					}

					auditLogForError(
							"EXCEPTION_FROM_TP",
							statusCode, statusMsg, null, tracer);

					break;
				default:
					break;
				}
				
			}

		}
		if (requestData != null) {
			sendRVtoPP(requestData, execStateID, prevStatus, tracer);
		}
	}

	/**
	 * Extracts the audit payload: the body message of a SyncReply with a reply, the message of a
	 * MessageData, otherwise null.
	 */
	private Object createValidObjectUsedByAudit(Object data) {
		Object ret = null;
		if ((data instanceof SyncReply)
				&& (((SyncReply) data).getReplyMsg() != null)) {
			ret = ((SyncReply) data).getReplyMsg().getMessage();
		}
		if (data instanceof MessageData) {
			ret = ((MessageData) data).getMessage();
		}
		return ret;
	}

	/**
	 * Retrieve the private smart route information to be used for the private
	 * smart routing.
	 */
	protected PrivateRequestInfo getPrivateSmartRouteInfo() {
		// Builds the private smart-route key from the protocol, partner names, direction and
		// operation ID, or returns null when any of them is missing.
		OBMessageContext mc = (OBMessageContext) getMessageContext();
		EBXMLTransactionContext tc = (EBXMLTransactionContext) mc
				.getCurrentTransactionContext();

		if (mc == null
				|| tc == null
				|| tc.getOperationInfo() == null) {
			return null;
		}

		boolean inited = tc.isHostInitiated();
		String protocol = tc.getProtocolName();
		// Partner names from the transaction context win; the message context's names are the
		// fallback.
		String fromName = tc.getFromPartnerName() == null ? mc
				.getFromParticipantName() : tc.getFromPartnerName();
		String toName = tc.getToPartnerName() == null ? mc
				.getToParticipantName() : tc.getToPartnerName();
		String opId = tc.getOperationInfo().getOpID();
		String direction = inited ? "outbound" : "inbound";
		String host = tc.getHostName();

		if (protocol == null || fromName == null || toName == null
				|| opId == null || host == null) {
			return null;
		}

		// swap the names when the host is not on the expected side
		boolean flag = false;
		// The names are swapped so the host sits on the from side when it initiated, and on the to
		// side otherwise. For example host-initiated with from B, to H and host H gives from H, to
		// B.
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

}
