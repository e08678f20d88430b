/*
 * Handles ebMS3 messages that a private process hands to the gateway: either a new request the
 * host starts, or a response to a partner's earlier message. It extends the generic outbound
 * handler with ebMS3 rules. validateMessage drives doValidateMessage, which does several things in
 * turn. It resolves operation, acknowledgement, duplicate-elimination, pulling and hibernation
 * settings into the shared EBMS3TransactionContext, rejects duplicates and validates the payload.
 * It then fills agreement and domain data and gathers payload part info and attachments. Next,
 * validateAndBuildMsgContext completes domain identities, and generateBusinessMessage swaps the
 * business message for the SOAP message built by EBMS3MessageFactory. Replies flow through
 * handleSyncResponse, sendBoMsgToPP and the pull helpers to the private process, while the audit
 * helpers record each state on the same message and transaction contexts.
 */
package com.tibco.ax.ebms3.runtime.outbound;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3BusinesssError;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3DupDetectAccessImpl;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3DupRuntimeException;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.runtime.exception.ReceiptException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.pf.EBMS3StateEngine;
import com.tibco.ax.ebms3.security.WSSHeaderElement;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.routing.PrivateRequestInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizAgreementCatalog;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.outbound.transport.JMSTransport;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.BCXmlBuilder;
import com.tibco.ax.fw.xml5.XMLException;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Most methods cast mMessageContext to EBMS3OBMsgContext and its current transaction context to
 * EBMS3TransactionContext, so an instance only works with contexts of those types; addPayload and
 * addAttachments also accept an EBMS3IBMsgReplyContext.
 */
public class EBMS3OBBMHService extends OBBMHService implements EBMS3Constants {
	private static final long serialVersionUID = -3437224706129185538L;

	/**
	 * Shared state engine; handleSyncResponse hands it every reply that is neither a pull nor a
	 * push-and-pull message carrying a transaction ID.
	 */
	private EBMS3StateEngine stateEngine = EBMS3StateEngine.getInstance();

	public EBMS3OBBMHService(OBMessageContext context, Object rawResendMsg,
			BCTrace tracer) {
		super(context, rawResendMsg);
	}

	@Override
	public boolean isSyncResponseFromBo(BCTrace trace) {
		// True only when the partner started the transaction and the request action's response
		// reply pattern is "synchronous"; a host-initiated transaction always yields false.
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();

		return (!txContext.isHostInitiated() && "synchronous"
				.equals(txContext.getRequestAction().getResponseReplyPattern()));
	}

	@Override
	public final int validateMessage(BCTrace trace) {
		// 0x08 is what is returned when validation is skipped; doValidateMessage also returns 0x08
		// on success.
		int hints = 0x08;
		EBMS3OBMsgContext obMsgContext = (EBMS3OBMsgContext) mMessageContext;
		
		// For a push-and-pull operation, validation runs only when no transaction ID came with the
		// message; with an ID the message continues an existing exchange and hints stay 0x08.
		if("pushAndPullTransaction".equals(obMsgContext.getOperationType())){
			if(obMsgContext.getTrxtionID()==null){
				hints = doValidateMessage(trace);
			}
		}else{
			hints = doValidateMessage(trace);
		}
			
		// doValidateMessage returns 0x40 when a checkpoint-recovered message finds its transaction
		// already hibernated; the context is then left unchanged and the value passed straight
		// back.
		if (containsHint(hints, 0x40))
			return hints;
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		// The transaction ID is copied even when null, so a push-and-pull that is just starting
		// gets none here.
		txContext.setTransactionID(obMsgContext.getTrxtionID());
		
		// reset msg type according to transaction type and msg sender
		if (obMsgContext.getTransport().isRequest()) {
			if ("pushAndPullTransaction".equals(obMsgContext
					.getOperationType())) {
				txContext.setPushAndPullInit(true);
				txContext.setPushPullState(1);
			}// inited from host
			obMsgContext.setMsgType(0);

			txContext.setHostInitiated(true);
			txContext.setProcessRequest(true);
		} else {
			if (obMsgContext.getStatusCode().equalsIgnoreCase("200")) {
				obMsgContext.setMsgType(3);
			} else {
				obMsgContext.setMsgType(6);
			}
			txContext.setProcessRequest(false);
		}

		// reset correlation ID when request comes from JMS
		BoTransport boTransport = obMsgContext.getTransport();
		// Only a JMS transport supplies a correlation ID; a missing one becomes "global", and
		// other transports leave the context's correlation ID untouched.
		if (boTransport != null) {
			String boTransportType = boTransport.getType();
			if ("JMS".equals(boTransportType)) {
				String mCorrelationID = ((JMSTransport) boTransport)
						.getCorrelationID();
				if (mCorrelationID == null)
					mCorrelationID = "global";

				txContext.setCorrelationID(mCorrelationID);
			}
		}

		return hints;
	}

	@Override
	protected void prepareToCancelTransaction(String opID, int prevHints,
			BCTrace trace) {
		// The cancellation is audited first, then the hibernated transaction is dropped and the
		// context flagged canceled so later stages see it.
		String message = "Transaction Terminated";
		auditLog("CANCELED",
				"CANCELED", message,
				(OBMessageContext) mMessageContext, trace);
		if (trace.isDebug()) {
			trace.debug("'" + mMessageContext.getTransactionID() + "' "
					+ message);
		}

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		trContext.removeHibernation(trace);
		trContext.setCanceled(true);
	}

	@Override
	protected IParticipant fetchFromParticipant(IPProfileStore pstore,
			BCTrace tracer) {
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		String hostDomain = messageContext.getHostDomain();
		String hostId = messageContext.getHostID();
		
		IParticipant host = null;
		// Either the domain info is not set or specified host is not
		// available, default host will be used
		if (StringUtils.isNotBlank(hostDomain)
				&& StringUtils.isNotBlank(hostId)) {
			// With both domain and ID the lookup is exact; a null result falls through to the
			// default host below.
			host = pstore.getProfileByDomainId(hostDomain, hostId);
		} else if (StringUtils.isNotBlank(hostDomain)) {
			// With only a domain, the first host profile in map iteration order that has an
			// identity in that domain wins, and its first identity is written back as the host ID.
			// Example: domain "D1" with host A (no D1 identity) and host B (D1 identity "123")
			// selects B and sets host ID "123".
			Map hostMap = pstore
					.getProfilesByCategory(BCParticipantCategory.HOST);
			Iterator hosts = hostMap.keySet().iterator();
			while (hosts.hasNext()) {
				IParticipant h = (IParticipant) hostMap.get(hosts.next()
						.toString());
				List ids = h.getDomainId(hostDomain);
				if (ids != null && ids.size() > 0) {
					// assume host has one identity in one domain
					IDomainId id = (IDomainId) ids.get(0);
					hostId = id.getIdentity();
					host = h;
					messageContext.setHostId(hostId);
					break;
				}
			}
		}

		if (host == null) {
			host = pstore.getDefaultHost();
		}

		// With no host at all the audit state is set before throwing, and the message reflects
		// which of domain and ID were supplied.
		if (host == null) {
			if (StringUtils.isNotBlank(hostDomain)
					&& StringUtils.isNotBlank(hostId)) {
				setCurrentAuditState("RECEIVED_FROM_PP");
				throw new RuntimeException(
						"'"
								+ hostDomain
								+ ":"
								+ hostId
								+ "' partner not configured");
			} else if (StringUtils.isNotBlank(hostDomain)) {
				setCurrentAuditState("RECEIVED_FROM_PP");
				throw new RuntimeException("'" + hostDomain
						+ ": ' partner not configured");
			} else {
				setCurrentAuditState("RECEIVED_FROM_PP");
				throw new RuntimeException("'Default Host' not configured");
			}
		}

		return host;
	}

	@Override
	protected IParticipant fetchToParticipant(IPProfileStore pstore,
			BCTrace tracer) {
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		
		String tpName = messageContext.getTpName();
		IParticipant tp;
		// Precedence: an explicit partner name, trimmed; otherwise, for a response, the partner
		// that sent the original request; a request without a name gets none and fails below.
		if (StringUtils.isNotBlank(tpName)) {
			tp = pstore.getProfileByName(tpName.trim());
		} else if (trContext != null && trContext.getOperationInfo() != null) {
			if (!trContext.getOperationInfo().isRequest()) {
				tp = pstore
						.getProfileByName(trContext.getFromPartnerName());
			} else {
				tp = null;
			}
		} else {
			tp = null;
		}
		// A non-null but blank name still uses the first message, e.g. "'  ' partner not
		// configured", when the fallback lookup also finds nothing.
		if (tp == null) {
			if (tpName != null) {
				setCurrentAuditState("RECEIVED_FROM_PP");
				throw new EBMS3RuntimeException("'" + tpName
						+ "' partner not configured");
			} else {
				setCurrentAuditState("RECEIVED_FROM_PP");
				throw new EBMS3RuntimeException("'To' partner not configured");
			}
		}

		return tp;
	}

	/**
	 * Fills the agreement reference and domain identities from the business agreement;
	 * doValidateMessage calls it after validation, so participants and operation info must already
	 * be on the contexts.
	 */
	private void updateTransactionContext(BCTrace trace) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;

		IBizAgreement ba = getBizAgreement();
		// A business agreement without an "ebMS3" binding stops processing with an
		// EBMS3RuntimeException.
		IProtocolBinding pb = ba.getBindingByName("ebMS3");

		if (pb == null) {
			throw new EBMS3RuntimeException(
					" no ebxml protocol binding in Business Agreement.");
		}

		IProtocolBindingView tpView = pb.getView(getToParticipant());
		IProtocolBindingView htView = pb.getView(getFromParticipant());
		String cpaID = null;
		String aRefType = null;
		String pMode=null;
		// The agreement reference and its type come from the partner's binding view when that view
		// overrides the base, otherwise from the partner's ebMS3 protocol properties.
		if (tpView.isOverrideBase()) {
			cpaID = tpView.getPropertyByName("specificationID").getValue()
					.toString();
			aRefType = tpView.getPropertyByName("agreementRefType").getValue()
					.toString();
			
		} else {
			Map props = getToParticipant().getEnabledProtocolByName("ebMS3")
					.getProperties();
			cpaID = ((IPropertyValue) props.get("specificationID")).getValue()
					.toString();
			aRefType = ((IPropertyValue) props.get("agreementRefType"))
					.getValue().toString();
		}

		// Operation-level values win over both sources. Example: the view gives "cpa-1" and the
		// operation's agreement ref is "cpa-op", so "cpa-op" is used; if every source is blank the
		// agreement's display name is used. The type has no such fallback.
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		String opARef = opInfo.getAgreementRef();
		String opARefType = opInfo.getAgreementRefType();
		if (StringUtils.isNotBlank(opARefType)) {
			aRefType = opARefType;
		}
		if (StringUtils.isNotBlank(opARef)) {
			cpaID = opARef;
		}
		if (StringUtils.isBlank(cpaID)) {
			cpaID = ba.getDisplayName();
		}
		
		trContext.setAgreementRefValue(cpaID);
		trContext.setAgreementRefType(aRefType);

		// Domain info
		IDomainId di = null;
		String tpDomain = messageContext.getTpDomain();
		String tpId = messageContext.getTpID();

		// The partner domain is resolved only when domain or ID is blank. A given domain picks the
		// partner's first identity in it; failing that, the view's override identity, then the
		// protocol's default identity. The chosen identity replaces both domain and ID in the
		// message context.
		if (StringUtils.isBlank(tpDomain) || StringUtils.isBlank(tpId)) {
			if (tpDomain != null) {
				List<IDomainId> domains = (List<IDomainId>) getToParticipant()
						.getDomainId(tpDomain);
				if (domains.size() > 0) {
					// assume partner has only one identity in each domain
					di = domains.get(0);
				}
			}

			if (di == null) {
				if (tpView.isOverrideBase()) {
					di = tpView.getDomainIdentity();
				}
				if (di == null) {
					IEnabledProtocol ep = getToParticipant()
							.getEnabledProtocolByName("ebMS3");
					di = ep.getDefaultDomainId();
				}
			}

			if (di != null) {
				tpId = di.getIdentity();
				tpDomain = di.getDomainType().getName();
				messageContext.setTpDomain(tpDomain);
				messageContext.setTpID(tpId);
			}
		}

		String hostDomain = messageContext.getHostDomain();
		String hostId = messageContext.getHostID();

		// The host domain is resolved only when the domain is blank, even if an ID is set; the
		// view override comes first, then the protocol default, and a found identity overwrites
		// the host ID too.
		if (StringUtils.isBlank(hostDomain)) {

			di = null;
			if (htView.isOverrideBase()) {
				di = htView.getDomainIdentity();
			}
			if (di == null) {
				IEnabledProtocol ep = getFromParticipant()
						.getEnabledProtocolByName("ebMS3");
				di = ep.getDefaultDomainId();
			}

			if (di != null) {
				hostId = di.getIdentity();
				hostDomain = di.getDomainType().getName();
				messageContext.setHostDomain(hostDomain);
				messageContext.setHostId(hostId);
			}
		}

		// Domain information is newly updated based on BA, so in the process of
		// specifying the domain info in ProcessorInitAction, values for these
		// context don't reset , we may need to reset it here
		trContext.setHostDomain(messageContext.getHostDomain());
		trContext.setHostId(messageContext.getHostID());
		trContext.setTpDomain(messageContext.getTpDomain());
		trContext.setTpId(messageContext.getTpID());
		trContext.setTrackingID(messageContext.getTrackingID());
		// A missing time to live is stored as 0.
		trContext.setTimeToLive(messageContext.getTimeToLive() == null ? 0
				: messageContext.getTimeToLive().intValue());
		trContext.setProtocolName(messageContext.getProtocolName());
	}
	
	/**
	 * Returns 0x08 after full validation, or 0x40 when a checkpoint-recovered message is already
	 * hibernated; every other failure throws. Requests build a new EBMS3OperationInfo, while
	 * responses reuse and reverse the one kept from the request.
	 */
	public int doValidateMessage(BCTrace trace){
		IConfigReader reader = mMessageContext.getConfigReader();
		String opID = mMessageContext.getOperationID();
		IParticipant fromTP = mMessageContext.getFromParticipant();
		IParticipant toTP = mMessageContext.getToParticipant();
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		boolean isRequest = messageContext.getTransport().isRequest();
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		
		
		// Host-initiated exactly when the transport carries a request.
		trContext.setHostInitiated(isRequest);
		
		trContext.setProtocolName(messageContext.getProtocolName());
		
		if (isRequest) {
			mCurrentAuditState = "REQUEST_FROM_PP";
			// Request checks run in order: operation ID, both participants, an ebMS3 agreement,
			// then permission to invoke. The first failure throws with a code and text looked up
			// through EBMS3Util, and only the last two also send an advisory and audit the error.
			if (opID == null) {
				String[] params = {};
						
				String statusCode = EBMS3Util
						.getErrorCode("EBMS3-173604");
				String statusMsg = EBMS3Util
						.getErrorDescription("EBMS3-173604",
								params);
				throw new EBMS3RuntimeException(statusCode,
						statusMsg, null);
			}

			if ((fromTP == null) || (toTP == null)) {
				// When both participants are null the parameter reports the partner name as
				// invalid.
				String[] params = { (toTP == null ? "Invalid tpName"
						: "Invalid host") };
				String statusCode = EBMS3Util
						.getErrorCode("EBMS3-173699");
				String statusMsg = EBMS3Util.getErrorDescription(
						"EBMS3-173699", params);
				throw new EBMS3RuntimeException(statusCode,
						statusMsg, null);
			}

			if (!EBMS3Util.checkBizAgreement(fromTP, toTP)) {
				String defaultS = "<Unknown>".equals(opID) ? "default " : "";

				String statusMsg = "Partner: "
						+ toTP.getName()
						+ ", and Host: "
						+ fromTP.getName()
						+ ", no ebms3 protocol binding in Business Agreement.";
				trace.error(statusMsg);
				String params[] = { statusMsg };
				String statusCode = EBMS3Util
						.getErrorCode("EBMS3-173699");
				statusMsg = EBMS3Util.getErrorDescription(
						"EBMS3-173699", params);
				auditLogForError("PUSH_MESSAGE_FROM_PP",
						statusMsg, trace);
				throw new EBMS3RuntimeException(statusCode,
						statusMsg, null);
			}
			// operation not allowed
			boolean opAllowed = reader.canInvoke(fromTP, toTP, opID);

			if (!opAllowed) {
				String defaultS = "<Unknown>".equals(opID) ? "default " : "";

				String statusMsg = "Host '" + fromTP.getName()
						+ "' not configured to send " + defaultS
						+ "operation '" + opID + "' to partner '"
						+ toTP.getName() + "'";
				trace.error(statusMsg);
				String params[] = { statusMsg };
				String statusCode = EBMS3Util
						.getErrorCode("EBMS3-173103");
				statusMsg = EBMS3Util.getErrorDescription(
						"EBMS3-173103", params);
				auditLogForError("PUSH_MESSAGE_FROM_PP",
						statusMsg, trace);
				throw new EBMS3RuntimeException(statusCode,
						statusMsg, null);
			}

			// Any operation info already on the context is replaced; the hibernation ID is the
			// outgoing message ID.
			opInfo = new EBMS3OperationInfo(fromTP, toTP, opID,
					messageContext.getDirection(), isRequest);
			trContext.setOperationInfo(opInfo);
			trContext.setHibernationID(messageContext.getMessageID());
			
			
			// Pull requests: without an authorization token, the current action must report
			// isRequireATOOrSBRSAMLSecurity; with a token that has a user but no password, a
			// message whose own operation type is a pull is rejected.
			if (opInfo.getOperationType()
					.equals("pullTransaction")) {
				if (messageContext.getAuthorizationToken() == null) {
					if (!trContext.getCurrentAction()
							.isRequireATOOrSBRSAMLSecurity()) {
						String statusCode = EBMS3Util
								.getErrorCode("EBMS3-173123");
						String statusMsg = EBMS3Util
								.getErrorDescription("EBMS3-173123",
										null);
						trace.error(statusMsg);
						throw new EBMS3RuntimeException(
								statusCode, statusMsg, null);
					}
				} else if (messageContext.getAuthorizationToken().getUser() != null
						&& messageContext.getAuthorizationToken()
								.getPassword() == null) {
					if ("pullTransaction"
							.equalsIgnoreCase(messageContext
									.getOperationType())) {
						String statusCode = EBMS3Util
								.getErrorCode("EBMS3-173124");
						String statusMsg = EBMS3Util
								.getErrorDescription(
										"EBMS3-173124", null);
						trace.error(statusMsg);
						throw new EBMS3RuntimeException(
								statusCode, statusMsg, null);
					}

				}
			} else {
				// Other requests marked to be pulled need a token whenever an MPC is given, and
				// the request action is flagged to be pulled.
				if (messageContext.isToBePulled()) {
					if (!messageContext.getMpc().equals("")) {
						if (messageContext.getAuthorizationToken() == null) {
							String statusCode = EBMS3Util
									.getErrorCode("EBMS3-173123");
							String statusMsg = EBMS3Util
									.getErrorDescription(
											"EBMS3-173123", null);
							trace.error(statusMsg);
							throw new EBMS3RuntimeException(
									statusCode, statusMsg, null);
						}
					}
					opInfo.getRequestAction().setToBePulled(true);
				} 
			}

			// Ack settings apply to every non-pull request: "always" requests one, "perMessage"
			// follows the message's flag, anything else none; the signed-ack flag mirrors the
			// request action's NR MSH receipt setting.
			if (!opInfo.getOperationType().equals("pullTransaction")) {
				if (opInfo.getRequestAction().getAckRequested().equals("always")) {
					trContext.setRequestAckRequested(true);
				} else if (opInfo.getRequestAction().getAckRequested()
						.equals("perMessage")) {
					trContext
							.setRequestAckRequested(messageContext.isAckRequested());
				} else {
					trContext.setRequestAckRequested(false);
				}

				if (opInfo.getRequestAction().getRequireNrMshReceipt()) {
					trContext.setAckSigned(true);
				} else {
					trContext.setAckSigned(false);
				}
			}

			// not applicable for single action
			if (opInfo.getOperationType().equals("pushAndPullTransaction")) {
				// A push-and-pull in state 3 without a token fails unless the response action's
				// isRequireTWPullReqATOOrSBRSAMLSecurityNeeded holds; this path throws
				// ErrorListException instead of EBMS3RuntimeException.
				if (trContext.getPushPullState() == 3) {

					if (!trContext.getResponseAction().isRequireTWPullReqATOOrSBRSAMLSecurityNeeded()
							&& messageContext.getAuthorizationToken() == null) {
						String statusCode = EBMS3Util
								.getErrorCode("EBMS3-173124");
						String statusMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173124", null);
						throw new ErrorListException(statusCode,
								statusMsg, null);
					}

				}
				// Pulling parameters for the response side are copied from the response action,
				// and an empty MPC defaults to its pulling MPC.
				trContext.setPullingInterval(opInfo.getResponseAction()
						.getPullingInterval());
				trContext.setMaxPullingInterval(opInfo.getResponseAction()
						.getMaxPullingInterval());
				trContext.setPullingTimes(opInfo.getResponseAction()
						.getPullingTimers());
				trContext.setPullMaxWaitTime(opInfo.getResponseAction()
						.getPullRespMaxWait());
				trContext.setResponseAckRequested("always".equals(opInfo
						.getResponseAction().getAckRequested()));

				if (messageContext.getMpc() == null
						|| StringUtils.isEmpty(messageContext.getMpc())) {
					messageContext.setMpc(opInfo.getResponseAction()
							.getPullingMpc());
				}

				trContext.setRequestNrMshReceipt(opInfo.getRequestAction()
						.getRequireNrMshReceipt());
			}

			// dupelication check
			if (opInfo.getRequestAction().getDupElimination()
					.equals("never")) {
				trContext.setDupElimination(false);
			} else if (opInfo.getRequestAction().getDupElimination()
					.equals("always")) {
				trContext.setDupElimination(true);
			} else {
				trContext.setDupElimination(messageContext.isDupElimination());
			}

			// per message order check
			if (messageContext.getSequenceNo() >= 0) {
				checkMsgOrderConfig(trContext, messageContext, opInfo, trace);
			}
			// msg hibernation
			int expiry = opInfo.getRequestAction().getPersistDuration();
			if (expiry > 0) {
				trContext.setHibernationTimeout(new Long(expiry * 60 * 1000L));
			} else {
				trContext.setHibernationTimeout(new Long(90 * 1000L));
			}

			// initiator sequence number
			trContext.setInitiatorSequenceNo(messageContext.getSequenceNo());
			// set NR enabled flag
			trContext.setNrEnabled(reader.getProtocolBinding(fromTP, toTP)
					.isNREnabled());
		} else {
			// Response path: the stored request's operation info has sender and receiver swapped
			// and is resurrected, its operation ID is copied back to the message, and the message
			// joins the stored conversation.
			mCurrentAuditState = "RESPONSE_FROM_PP";
			opInfo.reverseSenderAndReceiver();
			
			opInfo.resurrect();
			messageContext.setOperationID(opInfo.getOpID());
			
			trContext.setHibernationID(messageContext.getMessageID());
			messageContext.setConversationID(trContext.getConversationID());

			// An operation without a response action cannot carry a response, so it is rejected.
			if (opInfo.getResponseAction() == null) {
				String statusMsg = "The Operation Type is Notify, OperationID:"
						+ opInfo.getOpID();
				trace.error(statusMsg);
				String params[] = { statusMsg };
				String statusCode = EBMS3Util
						.getErrorCode("EBMS3-173699");
				statusMsg = EBMS3Util.getErrorDescription(
						"EBMS3-173699", params);
				throw new EBMS3RuntimeException(statusCode,
						statusMsg, null);
			}

			// Same ack, signed-ack and duplicate rules as the request path, taken from the
			// response action.
			if ("always".equals(opInfo.getResponseAction()
					.getAckRequested()))
				trContext.setResponseAckRequested(true);
			else if ("perMessage".equals(opInfo.getResponseAction()
					.getAckRequested())) {
				trContext.setResponseAckRequested(messageContext
						.isAckRequested());// according to TP's
												// request
			} else
				trContext.setResponseAckRequested(false);

			if (opInfo.getResponseAction().getRequireNrMshReceipt())
				trContext.setAckSigned(true);
			else
				trContext.setAckSigned(false);

			if ("never".equals(opInfo.getResponseAction()
					.getDupElimination())) {
				trContext.setDupElimination(false);
			} else if ("always".equals(opInfo
					.getResponseAction().getDupElimination())) {
				trContext.setDupElimination(true);
			} else {
				trContext.setDupElimination(messageContext.isDupElimination());
			}

			// responder sequence number
			trContext.setResponderSequenceNo(messageContext.getSequenceNo());
		}

		String protocol = mMessageContext.getProtocolName();
		StringBuffer reasons = new StringBuffer(512);
		// canTransact here only gates the duplicate checks and its reasons are not reported;
		// validateCanTransact is where a refusal throws.
		boolean canTransact = reader.canTransact(toTP, fromTP, protocol,
				reasons);

		// Add hibernationid and dup detect to messageContext.
		messageContext.setHibernationId(trContext.getHibernationID());

		// if use generated messageId, assume it is uniq always.
		if (!messageContext.isGenMessageId()
				&& canTransact && trContext.isDupElimination()
				&& dupDetect(messageContext.getAuditContext(),
						messageContext.getMessageID(), "MessageID", trace)) {

			String statusMsg = "Duplicated Message ID:"
					+ messageContext.getMessageID();
			trace.error(statusMsg);
			String params[] = {};
			String statusCode = EBMS3Util
					.getErrorCode("EBMS3-173614");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173614",
					params);
			throw new EBMS3DupRuntimeException(statusCode,
					statusMsg, null);
		}
		// Responses are also checked by closure, with the same error.
		if (canTransact && trContext.isDupElimination() && !isRequest
				&& dupDetect(messageContext.getAuditContext(),
						messageContext.getClosure(), "Closure", trace)) {

			String statusMsg = "Duplicated Closure:"
					+ messageContext.getClosure();
			trace.error(statusMsg);
			String params[] = {};
			String statusCode = EBMS3Util
					.getErrorCode("EBMS3-173614");
			statusMsg = EBMS3Util.getErrorDescription("EBMS3-173614",
					params);
			throw new EBMS3DupRuntimeException(statusCode,
					statusMsg, null);
		}

		// dupDetect sets this when a duplicate entry belongs to the same job. If the transaction
		// is already hibernated, hint 0x40 is recorded for preProcessor and the method stops
		// before payload and context updates.
		if (trContext.isCheckPointRecovered()) {

			auditLog("REQUEST_FROM_PP",
					"PENDING",
					"Recovered from Checkpoint", messageContext, trace);
			if (isHibernationAlready(trace)) {
				setCurrentHints("preProcessor", 0x40);

				auditLog("REQUEST_FROM_PP",
						"COMPLETED",
						"Hibernation of the same transaction found. Current transaction quit",
						messageContext, trace);

				return 0x40;
			}

		}

		// validate the payload against the specified schema
		if (opInfo.isDocValidationOutbound()) {
			validatePayload(isRequest, trace);
		}

		updateTransactionContext(trace);

		// Pull requests carry no payload, so nothing is collected. addPayload must run first
		// because addAttachments extends the payload info it stores.
		if (!"pullTransaction".equals(messageContext.getOperationType())) {
			addPayload(isRequest, trace);
			addAttachments(isRequest, trace);
		}
		return 0x08;
	}

	@Override
	protected ErrorReply handleError(String execStateID, Exception ex,
			BCTrace trace) {
		// Only one level of cause is unwrapped, and the cause decides code and message.
		Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
		String errorCode = null;

		// GtwyRuntimeException is not audited here; validateCanTransact audits before throwing
		// one. Other errors take their code from an EBMS3RuntimeException, or "500" when it has
		// none.
		if (!(cause instanceof GtwyRuntimeException)) {
			if (cause instanceof EBMS3RuntimeException) {
				EBMS3RuntimeException ebEx = (EBMS3RuntimeException) cause;
				errorCode = ebEx.getErrorCode();
			}
			if (null == errorCode) {
				errorCode = "500";
			}

			String message = ((cause instanceof BCRepositoryConnException) ? "Error while accessing repository, "
					: "Error while processing outbound message, ")
					+ MiscUtil.extractFullCause(cause);

			trace.error(message);
			trace.error(ex);
			ebXMLAuditLogForError(
					"RECEIVED_FROM_PP",
					errorCode, message, trace);
		}

		// The message is always marked failed. The hibernation is kept only for a duplicate, and
		// the null return means no error reply.
		mMessageContext.setMsgFailed(true);
		
		EBMS3TransactionContext txContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		// keep the hibernation for a EBMS3DupRuntimeException.
		if (!(cause instanceof EBMS3DupRuntimeException)) {
			txContext.removeHibernation(trace);
		}
		return null;
	}

	private void validatePayload(boolean isRequest, BCTrace trace) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		IUploadedFile schemaFile = null;
		// When the underlying IOperationInfo is null the operation info is resurrected before
		// schemas are read.
		if (opInfo.getIOperationInfo() == null) {
			opInfo.resurrect();
		}
		// The action's schema (request or response) wins over the operation's; with neither,
		// nothing is validated.
		if (isRequest) {
			schemaFile = opInfo.getRequestAction().getSchemaFile();
		} else {
			schemaFile = opInfo.getResponseAction().getSchemaFile();
		}
		if (schemaFile == null) {
			schemaFile = opInfo.getSchemaFile();
		}

		if (schemaFile != null) {
			Object msg = mMessageContext.getBusinessMsg().getMessage()
					.getMessage();

			// The message must be a HashMap; EBMS3OBMessagePayload extracts the request or
			// response payload string, which is parsed against the schema with its doctype
			// removed.
			String payload = new EBMS3OBMessagePayload(isRequest,
					(HashMap) msg).getPayload();
			Reader reader = new StringReader(payload);
			InputSource xmlSource = new InputSource(reader);
			try {
				BCXmlBuilder bcx = new BCXmlBuilder(xmlSource, null,
						schemaFile, null);
				bcx.setRemoveDoctype();
				bcx.parse();
			} catch (XMLException e) {
				trace.warn("Payload validation failed:" + e.getMessage());
				String errorCode = EBMS3Util
						.getErrorCode("EBMS3-173802");
				String message = EBMS3Util.getErrorDescription(
						errorCode, new String[] { "Outgoing" });
				throw new EBMS3RuntimeException(errorCode,
						message, e);
			}
		}

	}

	private void addPayload(boolean isRequest, BCTrace trace) {

		// Builds the "PAYLOAD" part info from the PayloadInfo/PartInfo maps and stores it on the
		// context. It leaves earlier payload info untouched when PayloadInfo or PartInfo is
		// missing, and stores null when there is no primary payload or no usable part.
		String request = null, requestFile = null;
		String response = null, responseFile = null;

		if (mMessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) mMessageContext;
			request = msgContext.getRequest();
			response = msgContext.getResponse();
			requestFile = msgContext.getRequestFile();
			responseFile = msgContext.getResponseFile();
		}

		HashMap payloadInfo = null;
		Object msg = mMessageContext.getBusinessMsg().getMessage().getMessage();
		if (msg instanceof HashMap) {
			HashMap msgMap = (HashMap) msg;
			// only collect part infos when there is a primary payload
			if (StringUtils.isNotBlank(request)
					|| StringUtils.isNotBlank(response)
					|| StringUtils.isNotBlank(requestFile)
					|| StringUtils.isNotBlank(responseFile)) {
				Object payloadInfoFromPP = msgMap.get("PayloadInfo");
				if (!(payloadInfoFromPP instanceof Map)) {
					// no payload info
					return;
				}
				Object partInfoObj = ((Map) payloadInfoFromPP)
						.get("PartInfo");
				if (!(partInfoObj instanceof Map)) {
					return;
				}

				HashMap payloadPartInfo = new HashMap();
				Map partInfos = (Map) partInfoObj;
				// Part keys may be strings such as "_2" or integers; underscores are removed and
				// the rest parsed, so a non-numeric key throws NumberFormatException. The string
				// key is tried first, then the integer key.
				Iterator it = partInfos.keySet().iterator();
				// i renumbers usable parts from 1 in the map's iteration order, independent of the
				// key numbers. Example: keys "_3" and "_7" become parts 1 and 2.
				int i = 0;
				while (it.hasNext()) {
					String sequenceNum = String.valueOf(it.next());
					int seq = Integer.valueOf(StringUtils.remove(sequenceNum, '_'));
					HashMap partInfoMap = (HashMap) partInfos.get(sequenceNum);
					if (partInfoMap == null) {
						Object partInfoMapObj = partInfos.get(seq);
						if (partInfoMapObj instanceof HashMap) {
							partInfoMap = (HashMap) partInfoMapObj;
						}
					}
					if (partInfoMap instanceof Map) {
						transformPartInfo(partInfoMap, payloadPartInfo, ++i);
					}
				}
				if (payloadPartInfo.size() > 0) {
					payloadInfo = new HashMap();
					payloadInfo.put("PAYLOAD", payloadPartInfo);
				}
			}
		}

		if (mMessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) mMessageContext;
			msgContext.setPayloadInfo(payloadInfo);
		} else if (mMessageContext instanceof EBMS3IBMsgReplyContext) {
			EBMS3IBMsgReplyContext msgContext = (EBMS3IBMsgReplyContext) mMessageContext;
			msgContext.setPayloadInfo(payloadInfo);
		}
	}

	private void transformPartInfo(Map partInfoMap, Map partInfoContainer,
			int seq) {
		// Copies a part's non-blank href, its Schema and a non-blank Description, then flattens
		// PartProperties.Property, whose entries each hold "name" and "value", into one
		// name-to-value map. Example: {1: {name "MimeType", value "text/xml"}} becomes
		// {"MimeType": "text/xml"}, and a repeated name keeps the last one iterated.
		HashMap partInfo = new HashMap();

		String href = (String) partInfoMap.get("href");
		Object partPropertiesObj = partInfoMap.get("PartProperties");
		Object schemaObj = partInfoMap.get("Schema");
		String description = (String) partInfoMap.get("Description");

		if (StringUtils.isNotBlank(href)) {
			partInfo.put("href", href);
		}
		if (schemaObj != null) {
			partInfo.put("Schema", schemaObj);
		}
		if (StringUtils.isNotBlank(description)) {
			partInfo.put("Description", description);
		}

		if (partPropertiesObj instanceof Map) {
			Map payloadPartProperties = (Map) partPropertiesObj;
			Map propertyMap = (Map) payloadPartProperties.get("Property");
			if (propertyMap != null) {
				HashMap partProperties = new HashMap();
				HashMap property = new HashMap();
				Iterator propKeyIter = propertyMap.keySet().iterator();
				while (propKeyIter.hasNext()) {
					Object keySeq = propKeyIter.next();
					HashMap prop = (HashMap) propertyMap.get(keySeq);
					String name = (String) prop.get("name");
					String value = (String) prop.get("value");
					property.put(name, value);
				}

				partProperties.put("Property", property);

				partInfo.put("PartProperties", partProperties);
			}
		}

		// Stored under the Integer seq, replacing any earlier part with that number.
		partInfoContainer.put(seq, partInfo);
	}

	// add attachement, set attachement Name and Content Id.
	private void addAttachments(boolean isRequest, BCTrace trace) {
		// Each attachment entry in the message map becomes a BCAttachmentData published on the
		// business message under "bc-attachments"; when the map has no attachments the key holds
		// null.
		boolean haveAttachments = false;
		Map<String, List<BCAttachmentData>> bcAttachments = new HashMap<String, List<BCAttachmentData>>();
		BCAttachmentData[] attachmentList = null;
		List<BCAttachmentData> aList = null;
		Object msg = mMessageContext.getBusinessMsg().getMessage().getMessage();
		if (msg instanceof HashMap) {
			HashMap msgMap = (HashMap) msg;
			HashMap attachments = (HashMap) msgMap.get("attachment");
			int attachmentsSize = (attachments == null ? 0 : attachments
					.size());
			int i = 1;
			if (attachments != null && attachments.size() > 0) {
				if (attachmentList == null) {
					// The array has one slot per map entry. Skipped entries do not advance i, so
					// trailing slots stay null and are dropped when the list is built. Example:
					// three entries whose second has empty content fill slots 0 and 1, giving a
					// list of two.
					attachmentList = new BCAttachmentData[attachmentsSize];
				}
				haveAttachments = true;
				Iterator it = attachments.keySet().iterator();
				HashMap attachmentPartInfo = new HashMap();

				while (it.hasNext()) {
					String sequenceNum = String.valueOf(it.next());
					trace.debug("get attachement by key: " + sequenceNum);
					// Keys follow the same "_n" convention as payload parts, tried as a string and
					// then as an integer.
					int seq = Integer.valueOf(StringUtils.remove(sequenceNum,
							'_'));
					HashMap attachment = (HashMap) attachments.get(sequenceNum);

					if (attachment == null) {
						// maybe is a single valued association.
						attachment = (HashMap) attachments.get(seq);
					}

					Object content = EBMS3Util.inferContent(attachment);
					String cType = EBMS3Util.inferContentType(attachment);
					HashMap partInfo = EBMS3Util.inferPartInfo(attachment);
					// Missing or empty byte content skips the entry; a File that does not exist
					// throws an EBMS3RuntimeException naming its absolute path.
					if (content == null
							|| (content instanceof byte[] && ((byte[]) content).length == 0)) {
						continue;
					}
					if (content instanceof File && !((File) content).exists()) {
						String params[] = { ((File) content).getAbsolutePath() };
						String statusCode = EBMS3Util
								.getErrorCode("EBMS3-173670");
						String statusMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173670", params);
						throw new EBMS3RuntimeException(
								statusCode, statusMsg, null);
					}
					// obtain the attachment name
					String atName = (String) attachment.get("name");
					// check if user has configured name in properties tab
					if (StringUtils.isBlank(atName)
							&& content instanceof File) {
						atName = ((File) content).getName();
					}
					// if user has not configured name in properties tab, use
					// default name
					if (StringUtils.isBlank(atName)) {
						atName = EBMS3Util.getAttachmentName(i, cType);
					}

					trace.debug("attachment name is: " + atName);
					// Content ID precedence: the part info href, then the entry's "content-id",
					// with a leading "cid:" removed, then the transaction ID plus i-1. Example:
					// transaction "T1" and the first kept attachment give "T1-0".
					String cid = null;
					if (partInfo != null) {
						cid = (String) partInfo.get("href");
					}

					if (StringUtils.isBlank(cid)) {
						cid = (String) attachment.get("content-id");
					}

					if (!StringUtils.isBlank(cid) && cid.startsWith("cid:")) {
						cid = cid.substring(4);
					}

					if (StringUtils.isBlank(cid)) {
						String transactionID = mMessageContext
								.getTransactionID();
						cid = transactionID + "-" + (i - 1);
					}

					if (partInfo == null) {
						partInfo = new HashMap();
					}
					
					// set the "href" of PartInfo according to MIME Content-ID
					// in the "Attachment" MessageData.
					// if "href" has been filled, overwrite it. 
					if (partInfo != null) {
						partInfo.put("href", cid);
					}

					trace.debug("attachment contnet id is: " + cid);
					// The payload info that addPayload stored is reused, or created and stored if
					// absent, so attachment parts sit beside "PAYLOAD" under "ATTACHMENT".
					HashMap payloadInfo = null;
					if (mMessageContext instanceof EBMS3OBMsgContext) {
						EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) mMessageContext;
						payloadInfo = msgContext.getPayloadInfo();						
					} else if (mMessageContext instanceof EBMS3IBMsgReplyContext) {
						EBMS3IBMsgReplyContext msgContext = (EBMS3IBMsgReplyContext) mMessageContext;
						payloadInfo = msgContext.getPayloadInfo();						
					}

					if (payloadInfo == null) {
						payloadInfo = new HashMap();
						if (mMessageContext instanceof EBMS3OBMsgContext) {
							EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) mMessageContext;
							msgContext.setPayloadInfo(payloadInfo);
						} else if (mMessageContext instanceof EBMS3IBMsgReplyContext) {
							EBMS3IBMsgReplyContext msgContext = (EBMS3IBMsgReplyContext) mMessageContext;
							msgContext.setPayloadInfo(payloadInfo);
						}
					}

					if (partInfo != null) {
						// Attachment parts use the same i as the array slot, so part n describes
						// the n-th kept attachment.
						transformPartInfo(partInfo, attachmentPartInfo, i);
						if (attachmentPartInfo.size() > 0) {
							payloadInfo.put("ATTACHMENT",
									attachmentPartInfo);
						}
					}

					BCAttachmentData bcattachment = null;
					// Only File and byte[] content produce an attachment; any other content leaves
					// its slot null while i still advances.
					if (content instanceof File) {
						bcattachment = new BCAttachmentData(cType, cid, atName,
								(File) content);
					} else if (content instanceof byte[]) {
						bcattachment = new BCAttachmentData(cType, cid, atName,
								(byte[]) content);
					}

					if (bcattachment != null) {
						attachmentList[i - 1] = bcattachment;
					}

					i++;
				}
			}
			if (attachmentList != null) {
				aList = new ArrayList<BCAttachmentData>();
				for (BCAttachmentData a : attachmentList) {
					if (a != null)
						aList.add(a);
				}
				trace.debug("totally have  " + aList.size()
						+ "attachement including the payload");
			}
		}
		if (haveAttachments) {
			bcAttachments.put("bc-attachments", aList);
			mMessageContext.getBusinessMsg().setOBAdditionalMsgData(
					bcAttachments);
		} else {
			bcAttachments.put("bc-attachments", null);
			mMessageContext.getBusinessMsg().setOBAdditionalMsgData(
					bcAttachments);
		}
	}

	/**
	 * Removes by list position from the "bc-attachments" list set by addAttachments; a missing map
	 * or list is ignored.
	 */
	private void removeAttachmentAt(int nPos) {
		Map additionalMsgData = mMessageContext.getBusinessMsg()
				.getOBAdditionalMsgData();
		if (additionalMsgData != null) {
			List attachments = (List) additionalMsgData.get("bc-attachments");
			if (attachments != null) {
				attachments.remove(nPos);
			}
		}
	}

	/**
	 * Replaces the business message with a SOAP message built from the context;
	 * validateAndBuildMsgContext calls it last.
	 */
	private void generateBusinessMessage(BCTrace trace) {
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		BusinessMessage bm = messageContext.getBusinessMsg();

		// One-way operations are labelled "Request" before the message is built.
		if ("oneWayTransaction".equals(opInfo.getOperationType()))
			opInfo.setMessageType("Request");

		AbstractMessage message = null;
		try {
			if (trContext.isHostInitiated()) {
				// Host-initiated pulls, and push-and-pull messages carrying a transaction ID,
				// become pull request messages; the latter also move push-pull state to 3, the
				// state doValidateMessage checks for a token. Other host-initiated messages become
				// request messages.
				boolean twowaypulling = "pushAndPullTransaction".equalsIgnoreCase(messageContext.getOperationType())
						&& messageContext.getTrxtionID() != null;
				if ("pullTransaction".equalsIgnoreCase(messageContext.getOperationType())
						|| twowaypulling) {
					// pull two-way
					message = EBMS3MessageFactory
							.createPullRequestMessage(
									messageContext, 2);
					if (twowaypulling)
						trContext.setPushPullState(3);
				} else {
					message = EBMS3MessageFactory.createRequestMessage(
							messageContext, 1);
				}
			} else {
				EBMS3OBMsgContext mx = (EBMS3OBMsgContext) mMessageContext;
				// For a private process response, a status other than "200" produces a general
				// exception message; otherwise the status is compared with one more error code
				// before falling back to a response message.
				if ((mx.getStatusCode().equalsIgnoreCase(EBMS3Util
						.getErrorCode("EBMS3-173650")))
						|| !mx.getStatusCode().equalsIgnoreCase("200")) { // need
																			// to
																			// send
																			// exceptions
																			// too
					message = EBMS3MessageFactory
							.createGeneralException(messageContext);
				} else {
					if (mx.getStatusCode().equalsIgnoreCase(EBMS3Util
							.getErrorCode("EBMS3-173652"))) {
						message = EBMS3MessageFactory
								.createAcceptanceException(messageContext);
					} else {
						message = EBMS3MessageFactory.createResponseMessage(
								messageContext, 1);
					}
				}
			}
		} catch (EBMS3BuildException e) {
			e.printStackTrace();
			trace.error(e);
			throw new EBMS3RuntimeException(/* statusCode */null, e.getMessage(), e);
		}
		// The subject is read before setMessage swaps in the new MessageData, then copied onto it.
		String subject = mMessageContext.getBusinessMsg().getMessage()
				.getSubject();

		MessageData md = new MessageData(message);
		md.setContentType("application/soap+xml");

		bm.setMessage(md);
		bm.getMessage().setSubject(subject);
		bm.getMessage().setContentType("application/soap+xml");
	}

	@Override
	protected int validateAndBuildMsgContext(String execStateID,
			int prevHints, BCTrace trace) {
		// Fills host and partner domain identities in the transaction context from binding-view
		// overrides, then builds the SOAP message; it always returns 8.
		IParticipant p = mMessageContext.getFromParticipant();
		IParticipant cp = mMessageContext.getToParticipant();
		EBMS3TransactionContext trx = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();

		IRepository rdr = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IProtocolGrammar g = rdr.getOperationStore().getGrammarByName(
				"ebMS3");
		OmBizAgreementCatalog bac = (OmBizAgreementCatalog) rdr
				.getPProfileStore().getBizAgreementCatalog();

		OmBizAgreement ba = (OmBizAgreement) bac.getAgreementByParticipants(p,
				cp);
		// A missing agreement or binding leaves pb and pbv null, so both blocks below do nothing.
		OmProtocolBinding pb = ba == null ? null : (OmProtocolBinding) ba
				.getBindingByName(g.getName());
		OmProtocolBindingView pbv = pb == null ? null
				: (OmProtocolBindingView) pb.getView(p);
		
		// HostId
		if (StringUtils.isBlank(trx.getHostDomain())
				|| StringUtils.isBlank(trx.getHostId())) {
			if (pbv != null && pbv.isOverrideBase()
					&& pbv.getDomainIdentity() != null) {
				String domainType = pbv.getDomainIdentity().getDomainType()
						.getName();
				String domainId = pbv.getDomainIdentity().getIdentity();
				if (!StringUtils.isEmpty(domainType)
						&& !StringUtils.isEmpty(domainId)) {
					trx.setHostDomain(domainType);
					String oldDomainId = trx.getHostId();
					trx.setHostId(domainId);
				}
			}
		}

		// The view is fetched again for the partner, and the same rule applies.
		pbv = pb == null ? null : (OmProtocolBindingView) pb.getView(cp);
		// TpId
		if (StringUtils.isBlank(trx.getTpDomain())
				|| StringUtils.isBlank(trx.getTpId())) {
			if (pbv != null && pbv.isOverrideBase()
					&& pbv.getDomainIdentity() != null) {
				String domainType = pbv.getDomainIdentity().getDomainType()
						.getName();
				String domainId = pbv.getDomainIdentity().getIdentity();
				if (!StringUtils.isEmpty(domainType)
						&& !StringUtils.isEmpty(domainId)) {
					trx.setTpDomain(domainType);
					trx.setTpId(domainId);
				}
			}
		}

		generateBusinessMessage(trace);

		return 8;// always return go_on
	}

	protected void sendRVtoPP(RequestMsgData formattedBoMsg,
			String execStateID, int prevHints, BCTrace trace) {
		// A transport failure is traced and records hint 0x40 for this execution state instead of
		// throwing.
		try {
			BoCommunicator.sSendMsg(formattedBoMsg,
					mMessageContext, /* transaction */null, trace);
		} catch (RuntimeTransportException ex) {
			String statusMsg = "Error sending inbound messageo to private process, details: "
					+ ex.getMessage();
			trace.error(statusMsg);
			trace.error(ex);
			setCurrentHints(execStateID, 0x40);
		}
	}

	protected void sendRVtoPP(String execStateID, int prevHints,
			BCTrace trace, EBMS3SyncReplyContext syncReply) {

		// Formats the synchronous reply as a "200"/"OK" response, sends it and audits what the
		// transport reports as sent; a transport failure becomes an EBMS3RuntimeException without
		// a status code.
		RequestMsgData formattedBoMsg = null;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		formattedBoMsg = EBMS3Util.formatResponseBoMsgData(mMessageContext,
				trContext, syncReply, this, "200", "OK", trace);
		try {
			// the sent msg is used for the audit log
			Object actualMsgSent = BoCommunicator.sSendMsg(formattedBoMsg,
					mMessageContext, /* transaction */null, trace);
			logMsgSentToBo(actualMsgSent, trace);
		} catch (RuntimeTransportException ex) {
			String statusMsg = "Error sending inbound message to private process, details: "
					+ ex.getMessage();
			throw new EBMS3RuntimeException(/* statusCode */null, statusMsg, ex);
		}
	}

	protected void logMsgSentToBo(Object rawSentMsg, BCTrace trace) {
		// One of three audit records is written: ERROR when the transaction already saw an error;
		// COMPLETED against the sync reply context when the request action's sync mode is
		// "responseOnly"; otherwise COMPLETED marked "InitiatorResponse". The sequence number is
		// logged as text.
		String description = EBMS3Util.getLogDescription(
				"EBMS3-170163", null);
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();

		EBMS3OperationInfo opInfo = null;
		if (null != trContext) {
			opInfo = trContext.getOperationInfo();
		}

		// log to audit
		// if synchronization is enabled. use the in message as raw message
		// id of out message would not be recorded in audit database.
		if (null != trContext && trContext.isErrorOccur()) {
			EBMS3Util.auditLog(
					mMessageContext,
					"RESPONSE_SENT_TO_PP",
					"ERROR",
					description,
					rawSentMsg,
					null,
					null,
					((EBMS3OBMsgContext) mMessageContext).getSequenceNo() + "",
					true, trace);

		} else if (opInfo != null
				&& opInfo.getRequestAction().getSyncMode()
						.equals("responseOnly")) {
			EBMS3Util
					.auditLog(
							(EBMS3SyncReplyContext) mSyncReply.getReplyMsg()
									.getMessage(),
							"RESPONSE_SENT_TO_PP",
							"COMPLETED",
							description,
							rawSentMsg,
							null,
							null,
							((EBMS3OBMsgContext) mMessageContext)
									.getSequenceNo()
									+ "", true, trace);

		} else {
			EBMS3Util.auditLog(
					mMessageContext,
					"RESPONSE_SENT_TO_PP",
					"COMPLETED",
					description,
					rawSentMsg,
					"InitiatorResponse",
					null,
					((EBMS3OBMsgContext) mMessageContext).getSequenceNo() + "",
					true, trace);
		}

	}

	@Override
	protected int handleSyncResponse(String execStateID, int prevHints,
			BCTrace trace) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		// A pull, or a push-and-pull message carrying a transaction ID, is answered here;
		// everything else goes to the state engine.
		boolean isPushPullok = opInfo.getOperationType().equals("pushAndPullTransaction") 
			&& messageContext.getTrxtionID()!=null;
		
		if (opInfo.getOperationType().equals("pullTransaction") || isPushPullok) {
			// The receipt below is built from this reply.
			EBMS3SyncReplyContext syncReply = messageContext.getSyncReply();
			Object data = sendPulledBoMsgToPP(execStateID, prevHints, trace);
			// send receipt
			boolean needReceipt = (("pullTransaction".equals(opInfo
					.getOperationType())
					&& trContext.isRequestAckRequested()) || (opInfo
					.isTwoWayPushAndPull() && trContext.isResponseAckRequested()));
			if (needReceipt) {
				sendPulledMsgReceipt(syncReply, execStateID, prevHints, trace);
			}
			// log sent
			String state = "RESPONSE_SENT_TO_PP";
			String des = EBMS3Util.getLogDescription(
					"EBMS3-170163", null);
			// Duplicates are audited as "DUP_RESPONSE_SENT_TO_PP", and the sequence number is
			// logged as "-1".
			if (messageContext.isDuplicated()) {
				state = "DUP_" + state;
			}
			EBMS3Util.auditLog(mMessageContext, state,
					"COMPLETED", des, data,
					"InitiatorResponse", null,
					"-1", true, trace);

			// Returns 64, the same value as the 0x40 hint used elsewhere in this class.
			return 64;
		} else {
			return stateEngine.handleSyncReplyInBmh(this, execStateID, prevHints,
					trace);
		}
	}

	protected String fetchHibernationID(BCTrace trace) {
		String hiberId = null;
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		// The hibernation ID is the message's closure, the same value dupDetect checks for
		// responses.
		hiberId = messageContext.getClosure();
		return hiberId;
	}

	/**
	 * Audit log for outbound message.
	 */
	@Override
	protected void auditLog(String state, String status, String description,
			OBMessageContext obMessageContext, BCTrace trace) {
		String parentID = obMessageContext != null ? obMessageContext
				.getParentID() : null;
		
		// The generic "RECEIVED_FROM_PP" state is narrowed by direction: requests log
		// "REQUEST_FROM_PP" and responses log "RESPONSE_FROM_PP".
		if (state.equalsIgnoreCase("RECEIVED_FROM_PP") && obMessageContext!=null && obMessageContext.getTransport()!=null) {
			if (obMessageContext.getTransport().isRequest()) {
				state = "REQUEST_FROM_PP";
			}
			else {
				state  = "RESPONSE_FROM_PP";
			}				
		}
		
		// A state already reached is not logged again, so repeated calls for one state give one
		// audit record.
		if (outboundStateReached(state))
			return;
		
		setCurrentAuditState(state);
		String sequenceNo = setAuditAuxFields(obMessageContext);
		boolean hostInitiates = false;
		if ((obMessageContext != null)
				&& (obMessageContext.getTransport().isRequest())) {
			hostInitiates = true;
		}
		EBMS3Util.auditLog(obMessageContext, state, status, description, null,
				null, parentID, sequenceNo, hostInitiates, trace);
		// Non-repudiation logging runs after the audit record; its failures are traced and never
		// stop processing.
		try {
			EBMS3Util.setupNR(state, status, description, obMessageContext,
					trace, hostInitiates, null);
		} catch (Exception ex) {
			String statusMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(statusMsg);
			trace.error(ex);
		}
	}

	/**
	 * Sets aux fields for Audit Log entry.
	 * 
	 * @param obMessageContext
	 * @return the sequence number as a string, or null without a context
	 */
	private String setAuditAuxFields(OBMessageContext obMessageContext) {
		String sequenceNo = (obMessageContext != null) ? ((EBMS3OBMsgContext) obMessageContext)
				.getSequenceNo()
				+ ""
				: null;
		String trackingId = obMessageContext != null ? ((EBMS3OBMsgContext) obMessageContext)
				.getTrackingID()
				: null;
		// Aux fields are written only when the context has both a transaction context and an audit
		// context, and service and action names also need an audit entry. AUX1 gets the sequence
		// number text, AUX2 the tracking ID and AUX5 the agreement reference from setCpaID.
		if (obMessageContext != null
				&& obMessageContext.getCurrentTransactionContext() != null) {
			if (obMessageContext.getAuditContext() != null) {
				if (obMessageContext.getAuditEntry() != null) {
					setServiceAndActionName(obMessageContext);
				}
				obMessageContext.getAuditContext().setAUX1(sequenceNo);
				obMessageContext.getAuditContext().setAUX2(trackingId);
				setCpaID(obMessageContext);
			}
		}

		return sequenceNo;
	}

	/**
	 * Audit log for resend message. The raw message logged is the received
	 * one kept in mRawMsgRecvd.
	 */
	@Override
	protected void auditLogForResend(String state, String status,
			Object rawMsgRecvd, BCTrace trace) {
		if (outboundStateReached(state))
			return;

		// The status argument is ignored: it is PENDING unless a non-"200" response below switches
		// it to ERROR.
		status = "PENDING";
		String parentID = ((OBMessageContext) mMessageContext).getParentID();
		// Only a request without a parent ID is logged as "InitiatorRequest"; responses clear it.
		String resendType = (parentID == null) ? "InitiatorRequest" : null;

		if (((EBMS3OBMsgContext) mMessageContext).isDuplicated()) {
		}

		String description = "";
		boolean hostInitiates = false;
		// State and description follow the direction. Pull requests and other requests each get
		// their own state, with "Resend." appended when a parent ID marks a resend. Responses
		// become EXCEPTION_FROM_PP with status ERROR for a non-"200" status.
		if (((EBMS3OBMsgContext) mMessageContext).getTransport().isRequest()) {
			if ("pullTransaction"
					.equals(((EBMS3OBMsgContext) mMessageContext)
							.getOperationType())) {
				state = "PULL_REQUEST_FROM_PP";
				description = EBMS3Util.getLogDescription(
						"EBMS3-170215", null);
			} else {
				state = "PUSH_MESSAGE_FROM_PP";
				description = EBMS3Util.getLogDescription(
						"EBMS3-170200",
						null);
				if (parentID != null) { // is resend
					description += "Resend.";
				}
			}
			hostInitiates = true;
		} else {
			state = "RESPONSE_FROM_PP";
			resendType = null;
			description = EBMS3Util.getLogDescription(
					"EBMS3-170167", null);
			if (!(((EBMS3OBMsgContext) mMessageContext).getStatusCode()
					.equals("200"))) {
				state = "EXCEPTION_FROM_PP";
				status = "ERROR";
				description = EBMS3Util.getLogDescription(
						"EBMS3-170203", null);
			}
			hostInitiates = false;
		}

		// The operation type then overrides the state for one-way and pull operations in either
		// direction. Example: a one-way response with status "500" is logged as
		// PUSH_MESSAGE_FROM_PP with status ERROR.
		String opType = EBMS3Util.getOperationType(mMessageContext);

		if (opType != null) {
			if ("oneWayTransaction".equals(opType)) {
				state = "PUSH_MESSAGE_FROM_PP";
				description = EBMS3Util.getLogDescription(
						"EBMS3-170200",
						null);
				if (parentID != null) { // is resend
					description += "Resend.";
				}
			} else if ("pullTransaction".equals(opType)) {
				state = "PULL_REQUEST_FROM_PP";
				description = EBMS3Util.getLogDescription(
						"EBMS3-170215", null);
			}
		}

		String sequenceNO = setAuditAuxFields((OBMessageContext) mMessageContext);
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();

		// Push-pull state 2 overrides all of this with PULL_REQUEST_SENDING.
		if (trContext.getOperationInfo() != null && trContext.getPushPullState() == 2) {
			state = "PULL_REQUEST_SENDING";
			description = EBMS3Util.getLogDescription(
					"EBMS3-170230", null);
		}

		EBMS3Util.auditLog(mMessageContext, state, status, description,
				mRawMsgRecvd, resendType, parentID, sequenceNO, hostInitiates,
				trace);

		// NR setup here always passes true for host-initiated, unlike auditLog, and traces its own
		// errors.
		try {
			EBMS3Util.setupNR(state, status, description,
					mMessageContext, trace, true, null);
		} catch (Exception ex) {
			String statusMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(statusMsg);
			trace.error(ex);
		}
	}

	protected boolean dupDetect(AuditTransactionContext auditContext,
			Object msg, String type, BCTrace trace) {

		// Records msg, a message ID or closure named by type in AUX1, as a fingerprint and reports
		// whether it was seen before; a transaction context is created first if missing, since new
		// entries are added to it.
		if (mMessageContext.getCurrentTransactionContext() == null) {
			mMessageContext.createTransactionContext(trace);
		}
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		ILogAccess logHandle = mMessageContext.getAuditHandle();
		boolean duplicate = false;
		try {
			DupDetectionTransactionEntry dupTransEntry = DbAccessFactory
					.createDupDetectTransactionEntry();
			dupTransEntry.setProtocolName("ebMS3");
			dupTransEntry
					.setProtocolVersion(auditContext.getProtocolVersion());

			dupTransEntry
					.setInstallationName(auditContext.getInstallationName());

			dupTransEntry.setMsg(msg);
			dupTransEntry.setAux1Value(type);
			// AUX4 stores the preProcessor job ID so that isRecoveryFromCheckPoint can tell a
			// retry by the same job from a real duplicate.
			dupTransEntry
					.setAux4Value(String.valueOf(getJobID("preProcessor")));// jobID
			duplicate = logHandle.dupDetect(dupTransEntry);

			if (!duplicate) {
				trContext.addDupTransactionEntry(dupTransEntry, false);
				mMessageContext.setFingerPrint(dupTransEntry);
			}
			// A hit from the same job is not a duplicate; it sets the checkpoint-recovered flag
			// that doValidateMessage reads next. Example: stored AUX4 "17" with current job 17
			// gives false.
			if (duplicate) {
				boolean checkPointRecovered = isRecoveryFromCheckPoint(
						auditContext, dupTransEntry, trace);
				duplicate = !checkPointRecovered;
				trContext.setCheckPointRecovered(checkPointRecovered);
			}
		} catch (B2BException e) {
			e.printStackTrace();
			trace.error(e);
		}
		return duplicate;
	}

	private boolean isRecoveryFromCheckPoint(AuditTransactionContext auditContext,
			DupDetectionTransactionEntry dupTransEntry, BCTrace trace) {
		try {
			TransactionEntry entry = EBMS3DupDetectAccessImpl.getInstance()
					.retrieve(auditContext, dupTransEntry);
			// Compares the stored job ID with the current one ignoring case; a failed retrieval is
			// traced and counts as no recovery.
			String jobId = (String) entry.getFieldValue("AUX4");
			return String.valueOf(getJobID("preProcessor")).equalsIgnoreCase(jobId);

		} catch (B2BException e) {

			trace.error(e);
		}
		return false;
	}

	private boolean isHibernationAlready(BCTrace trace) {

		EBMS3TransactionContext txContext = (EBMS3TransactionContext) getMessageContext()
				.getCurrentTransactionContext();
		String hiberId = txContext.getHibernationID();

		// Only checkpoint-recovered transactions are checked. A stored transaction under the
		// hibernation ID makes doValidateMessage stop with 0x40, and a lookup error counts as not
		// found.
		if (txContext.isCheckPointRecovered()) {
			TransactionContext hien = null;
			try {
				hien = EBXMLHibernation
						.fetchHiberTransaction(hiberId, trace, true);
			} catch (B2BException e) {
				trace.error(e);
				return false;
			}
			if (hien != null) {

				return true;
			}
		}

		return false;
	}

	@Override
	protected void sendAdvisory(String statusCode, String statusMsg,
			String details, BCTrace trace) {
		EBMS3Util
				.sOBSendErrorAdvisory((OBMessageContext) mMessageContext,
						statusCode, statusMsg, details, getSmartRouteInformation(
								null, trace), trace);
	}

	protected void auditLogForError(String state, String statusMsg, BCTrace trace) {
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		// Marks the transaction as failed, which logMsgSentToBo later reads to log ERROR; the
		// advisory here always uses code "500", unlike ebXMLAuditLogForError.
		if (null != trContext) {
			trContext.setErrorOccur(true);
		}
		sendAdvisory("500", statusMsg, null, trace);
		auditLog(state, "ERROR", statusMsg,
				(OBMessageContext) mMessageContext, trace);
	}

	protected void validateAndConvertDocument(
			EBMS3SyncReplyContext syncReply, String execStateID,
			int prevHints, BCTrace trace) {
		setCurrentAuditState("VALIDATE_MSG");
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (trContext.getOperationInfo().isDocValidationInbound()) {
		}
	}

	public void sendBoMsgToPP(String msgType, String execStateID,
			int prevHints, BCTrace trace) {

		// Forwards the outcome of the partner's synchronous reply to the private process according
		// to the reply's message type.
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		EBMS3SyncReplyContext syncReply = (EBMS3SyncReplyContext) mSyncReply
				.getReplyMsg().getMessage();
		RequestMsgData advisoryBoMsg = null;
		// Without a reply context only an error is audited, with code "500".
		if (syncReply == null) {
			ebXMLAuditLogForError(
					"RESPONSE_FROM_TP", "500",
					"UNKNOWN", trace);
		} else {
			String statusCode = null, statusMsg = "";
			// Types 4 and 5 record hint 0x40. Types 4, 5 and 6 all send an error advisory message
			// to the private process and audit the error, and type 6 picks its code from the
			// exception type.
			switch (syncReply.getMessageType()) {
			case 4: {
				setCurrentHints(execStateID, 0x40);
				// The description names the severity and the first error code from the reply's
				// error list.
				String params[] = { syncReply.getErrorList().getSeverity()
						+ ", errorCode="
						+ syncReply.getErrorList().getFirstErrorCode() };
				statusCode = EBMS3Util.getErrorCode("EBMS3-173613");
				statusMsg = EBMS3Util.getErrorDescription(
						"EBMS3-173613", params);
				advisoryBoMsg = EBMS3Util.formatAdvisoryBoMsgData(
						messageContext, syncReply, this, statusCode, statusMsg,
						"ERROR", execStateID, prevHints, trace);
				
				sendRVtoPP(advisoryBoMsg, execStateID, prevHints, trace);
				ebXMLAuditLogForError(
						"ERROR_FROM_TP", statusCode,
						statusMsg, trace);
				break;
			}
			case 5: {
				setCurrentHints(execStateID, 0x40);
				statusCode = EBMS3Util.getErrorCode("EBMS3-173612");
				statusMsg = EBMS3Util.getErrorDescription("EBMS3-173612",
						null);
				advisoryBoMsg = EBMS3Util.formatAdvisoryBoMsgData(
						messageContext, syncReply, this, statusCode, statusMsg,
						"ERROR", execStateID, prevHints, trace);
				sendRVtoPP(advisoryBoMsg, execStateID, prevHints, trace);
				ebXMLAuditLogForError(
						"ERROR_FROM_TP", statusCode,
						statusMsg, trace);
				break;
			}
			case 6: {
				// Exception type strings are compared exactly; anything unmatched gets the general
				// exception code.
				if (syncReply.getExceptionType().equals("receiptExcepiton")) {
					statusCode = EBMS3Util.getErrorCode("EBMS3-173651");
					statusMsg = EBMS3Util.getErrorDescription(
							"EBMS3-173651", null);
				} else if (syncReply.getExceptionType().equals(
						"acceptanceException")) {
					statusCode = EBMS3Util
							.getErrorCode("EBMS3-173652");
					statusMsg = EBMS3Util.getErrorDescription(
							"EBMS3-173652", null);
				} else {
					statusCode = EBMS3Util.getErrorCode("EBMS3-173650");
					statusMsg = EBMS3Util.getErrorDescription(
							"EBMS3-173650", null);
				}

				advisoryBoMsg = EBMS3Util.formatAdvisoryBoMsgData(
						(EBMS3OBMsgContext) mMessageContext, syncReply, this,
						statusCode, statusMsg, "ERROR", execStateID, prevHints,
						trace);
				sendRVtoPP(advisoryBoMsg, execStateID, prevHints, trace);
				ebXMLAuditLogForError(
						"EXCEPTION_FROM_TP",
						statusCode, statusMsg, trace);
				break;
			}
			default: {

				// For host-initiated transactions the status hint starts at 0x01 and becomes 0x10
				// once the reply is delivered. That happens in "response" or "responseOnly" mode,
				// or in "callback" mode for a two-way operation with a synchronous reply pattern;
				// other modes keep 0x01.
				if (trContext.isHostInitiated()) {
					// if receive
					String syncMode = opInfo.getRequestAction().getSyncMode();
					trContext.setStatusHint(0x01);
					if (trContext.getOperationInfo().isTwoWayTransaction()
							&& "synchronous".equals(trContext
									.getRequestAction()
									.getResponseReplyPattern())
							&& syncMode.equals("callback")) {
						validateAndConvertDocument((EBMS3SyncReplyContext) syncReply,
								execStateID, prevHints, trace);
						sendRVtoPP(execStateID, prevHints, trace,
								(EBMS3SyncReplyContext) syncReply);
						trContext.setStatusHint(0x10);

					} else if (syncMode
							.equals("response")) {
						validateAndConvertDocument((EBMS3SyncReplyContext) syncReply,
								execStateID, prevHints, trace);
						sendRVtoPP(execStateID, prevHints, trace,
								(EBMS3SyncReplyContext) syncReply);
						trContext.setStatusHint(0x10);
					} else if (syncMode
							.equals("responseOnly")) {
						validateAndConvertDocument((EBMS3SyncReplyContext) syncReply,
								execStateID, prevHints, trace);
						sendRVtoPP(execStateID, prevHints, trace,
								(EBMS3SyncReplyContext) syncReply);
						trContext.setStatusHint(0x10);
					}
				} else {
					// if send
					if (opInfo.getResponseAction() == null) {
						return;
					}
					String syncMode = opInfo.getResponseAction()
							.getSyncMode();
					if (syncMode.equals("callback")) {

					} else if (syncMode.equals("response")) {

					} else if (syncMode
							.equals("responseOnly")) {

					}
				}
			}
			}
		}
	}

	public EBMS3SyncReplyContext getEBMS3SyncReplyContext() {
		// The reply held by mSyncReply must be an EBMS3SyncReplyContext, or the cast throws
		// ClassCastException.
		return (EBMS3SyncReplyContext) mSyncReply.getReplyMsg().getMessage();
	}

	public void validateResponsePayload(int type, String execStateID,
			int prevHints, BCTrace trace) {

		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3SyncReplyContext sycReplyMsgContext = (EBMS3SyncReplyContext) mSyncReply
				.getReplyMsg().getMessage();
		
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		IUploadedFile schemaFile = null;
		if (opInfo.getIOperationInfo() == null) {
			opInfo.resurrect();
		}
		// Only the response action's schema, or else the operation's, is used; with no schema
		// nothing is checked.
		schemaFile = opInfo.getResponseAction().getSchemaFile();

		if (schemaFile == null) {
			schemaFile = opInfo.getSchemaFile();
		}

		if (schemaFile != null) {

			String payload = sycReplyMsgContext.getPayload();
			Reader reader = new StringReader(payload);
			InputSource xmlSource = new InputSource(reader);
			try {
				BCXmlBuilder bcx = new BCXmlBuilder(xmlSource, null,
						schemaFile, null);
				bcx.setRemoveDoctype();
				bcx.parse();
			} catch (com.tibco.ax.fw.xml5.XMLException e) {
								
				// A validation failure is recorded on the reply context as an EBMS3BusinesssError
				// for the "Incoming" direction, then thrown as a ReceiptException with the same
				// code and text.
				EBMS3BusinesssError error = new EBMS3BusinesssError("EBMS3-173802", 
						new String[]{"Incoming", e.getMessage()}, "Primary payload validation failed", "RecieptException", null);
					
				sycReplyMsgContext.addRuntimeError(error);

				throw new ReceiptException(error.getErrorCode(),
						error.getErrorMsg(),
						e);
			}
		}
	}

	/**
	 * Checks that the configuration supports message ordering.
	 */
	private void checkMsgOrderConfig(EBMS3TransactionContext trContext,
			EBMS3OBMsgContext messageContext, EBMS3OperationInfo opInfo,
			BCTrace trace) {
		// Sequenced one-way messages need duplicate elimination, callback sync mode on the request
		// and a requested ack. Sequenced pulls also need the response action's duplicate
		// elimination and ack set to "always" and callback mode, compared ignoring case. Other
		// operation types always pass. Example: a one-way with acks but sync mode "response"
		// fails.
		boolean ok = true;
		String opType = opInfo.getOperationType();
		if (opType.equals("oneWayTransaction")) {
			EBMS3Action requestAction = opInfo.getRequestAction();
			boolean requestMsgDup = trContext.isDupElimination();
			String requestMode = requestAction.getSyncMode();
			boolean requestAckRequested = trContext.isRequestAckRequested();

			if (!requestMsgDup) {
				ok = false;
			} else if (!requestMode.equalsIgnoreCase("callback")) {
				ok = false;
			} else if (!requestAckRequested) {
				ok = false;
			}

		}
		if (opType.equals("pullTransaction")) {
			EBMS3Action requestAction = opInfo.getRequestAction();
			boolean requestMsgDup = trContext.isDupElimination();
			String requestMode = requestAction.getSyncMode();
			boolean requestAckRequested = trContext.isRequestAckRequested();
			EBMS3Action responseAction = opInfo.getResponseAction();
			String responseMsgDup = responseAction.getDupElimination();
			String responseMode = responseAction.getSyncMode();
			String responseAckRequested = responseAction.getAckRequested();

			if (!requestMsgDup) {
				ok = false;
			} else if (!requestMode.equalsIgnoreCase("callback")) {
				ok = false;
			} else if (!requestAckRequested) {
				ok = false;
			} else if (!responseMsgDup.equalsIgnoreCase("always")) {
				ok = false;
			} else if (!responseMode.equalsIgnoreCase("callback")) {
				ok = false;
			} else if (!responseAckRequested.equalsIgnoreCase("always")) {
				ok = false;
			}
		}
		if (!ok) {
			String statusCode = EBMS3Util
					.getErrorCode("EBMS3-173115");
			String statusMsg = EBMS3Util.getErrorDescription(
					"EBMS3-173115", null);
			throw new EBMS3RuntimeException(statusCode,
					statusMsg, null);
		}
	}

	private void setCpaID(OBMessageContext obMessageContext) {
		// Without an agreement or an ebMS3 binding, AUX5 gets an empty string.
		String cpaID = "";

		IBizAgreement ba = mMessageContext.getConfigReader().repo()
				.getPProfileStore().getBizAgreementCatalog()
				.getAgreementByParticipants(mMessageContext.getFromParticipant(),
						mMessageContext.getToParticipant());
		if (ba != null) {
			IProtocolBinding pb = ba.getBindingByName("ebMS3");
			if (pb != null) {
				IProtocolBindingView tpView = pb.getView(getToParticipant());
				// Same source order as updateTransactionContext: the binding view override, then
				// the partner protocol property, then the operation's agreement ref, then the
				// agreement display name. A fresh EBMS3OperationInfo is built only to read the
				// operation's agreement ref.
				if (tpView.isOverrideBase()) {
					cpaID = tpView.getPropertyByName("specificationID")
							.getValue().toString();
				} else {
					Map props = getToParticipant().getEnabledProtocolByName(
							"ebMS3").getProperties();
					cpaID = ((IPropertyValue) props.get("specificationID"))
							.getValue().toString();
				}

				IParticipant fromTP = mMessageContext.getFromParticipant();
				IParticipant toTP = mMessageContext.getToParticipant();
				String opID = mMessageContext.getOperationID();
				int direction = mMessageContext.getDirection();
				boolean isRequest = true;
				if (mMessageContext instanceof EBMS3OBMsgContext) {
					EBMS3OBMsgContext ebCtx = (EBMS3OBMsgContext) mMessageContext;
					isRequest = ebCtx.getTransport().isRequest();
				}

				EBMS3OperationInfo opInfo = new EBMS3OperationInfo(fromTP,
						toTP, opID, direction, isRequest);
				String opARef = opInfo.getAgreementRef();
				if (StringUtils.isNotBlank(opARef)) {
					cpaID = opARef;
				}
				if (StringUtils.isBlank(cpaID)) {
					cpaID = ba.getDisplayName();
				}
			}
		}
		obMessageContext.getAuditContext().setAUX5(cpaID);
	}

	private void setServiceAndActionName(OBMessageContext obMessageContext) {
		String service = "";
		String opID = mMessageContext.getOperationID();

		// Falls back to the transaction's operation info when the message has no operation ID;
		// with neither, nothing is set.
		if (opID == null) {
			EBMS3TransactionContext trx = (EBMS3TransactionContext) mMessageContext
					.getCurrentTransactionContext();
			if (trx != null) {
				EBMS3OperationInfo opInfo = trx.getOperationInfo();
				if (opInfo != null)
					opID = opInfo.getOpID();
			}
		}

		if (opID != null) {
			IOperationBinding mOpBinding = null;
			// The invoker binding lookup may throw; any RuntimeException falls back to the plain
			// operation by ID, which has no overrides.
			try {
				mOpBinding = getConfigReader()
						.getBindingAsInvoker(obMessageContext.getFromParticipant(),
								obMessageContext.getToParticipant(), opID);
			} catch (RuntimeException e) {
				mOpBinding = null;
			}

			IOperationInfo opInfo;
			Map overriddenOp = null;
			if (mOpBinding == null) {
				opInfo = getConfigReader().getOperationById(opID);
			} else {
				opInfo = mOpBinding.getOperation();
				if (mOpBinding.isOperationInfoOverridden()) {
					overriddenOp = mOpBinding.getOverridingOperationInfo();
				}
			}
			if (opInfo != null) {
				Map opProperties = opInfo.getProperties();
				IPropertyValue propValue = null;

				// An overridden "Service Information.service" property wins over the operation's
				// own.
				if (overriddenOp != null) {
					propValue = (IPropertyValue) overriddenOp
							.get("Service Information.service");
				}
				if (propValue == null) {
					propValue = (IPropertyValue) opProperties
							.get("Service Information.service");
				}
				if (propValue != null) {
					service = (String) propValue.getValue();
				}
				
				// Aux3 holds the action name. Requests use the sync reply's action when one
				// exists, else the request action's name. Responses use the response action name
				// except for two-way push-and-pull, and any non-"200" status replaces it with
				// "Exception". Aux4 holds the service.
				if (((EBMS3OBMsgContext) mMessageContext)
						.getTransport().isRequest()) {
					if(mSyncReply!=null && mSyncReply.getReplyMsg().getMessage() instanceof EBMS3SyncReplyContext) {
						obMessageContext.getAuditEntry().setAux3(((EBMS3SyncReplyContext) mSyncReply.getReplyMsg().getMessage()).getAction());
						
					}else {
						obMessageContext.getAuditEntry().setAux3(
								opInfo.getRequestAction()
										.getName());
					}
				} else {
					IActionInfo action = opInfo.getResponseAction();
					EBMS3TransactionContext trx = (EBMS3TransactionContext) mMessageContext
							.getCurrentTransactionContext();
					EBMS3OperationInfo eb3Info = trx.getOperationInfo();
					if (action != null && !eb3Info.isTwoWayPushAndPull()) {
						obMessageContext.getAuditEntry().setAux3(
								action.getName());
					}
					
					if (!((EBMS3OBMsgContext) mMessageContext).getStatusCode()
							.equals("200")) {
						obMessageContext.getAuditEntry().setAux3("Exception");
					}
				}
				obMessageContext.getAuditEntry().setAux4(service);
			}
		}
	}

	@Override
	protected PrivateRequestInfo getPrivateSmartRouteInfo() {
		OBMessageContext mc = (OBMessageContext) getMessageContext();
		if (mc == null) // getMSGContext() returns null, return null
			return null;

		// For responses the names are swapped and the direction is "inbound", so the route reads
		// from partner to host; requests keep the host as sender and are "outbound".
		boolean inited = mc.getTransport().isRequest();

		String protocol = mc.getProtocolName();
		String fromName = mc.getFromParticipantName();
		String toName = mc.getToParticipantName();

		// swap the participants for messages not initiated by the host
		if (!inited) {
			String s = null;
			s = fromName;
			fromName = toName;
			toName = s;
		}

		String opId = mc.getOperationID();
		String direction = (inited ? "outbound"
				: "inbound");
		// Any missing field yields null rather than a partial route.
		if (protocol == null || fromName == null || toName == null
				|| opId == null)
			return null;

		PrivateRequestInfo pri = new PrivateRequestInfo(protocol, fromName,
				toName, direction, opId);
		return pri;
	}

	@Override
	protected void validateCanTransact(String execStateID, int prevHints,
			BCTrace trace) {
		boolean canTransact = false;

		IConfigReader reader = mMessageContext.getConfigReader();
		IParticipant from = mMessageContext.getFromParticipant();
		IParticipant to = mMessageContext.getToParticipant();
		String protocol = mMessageContext.getProtocolName();

		StringBuffer reasons = new StringBuffer(512);
		// To is passed before from, as in doValidateMessage. A refusal audits the reasons as an
		// error under the direction's state, then throws GtwyRuntimeException "500", which
		// handleError does not audit again.
		canTransact = reader.canTransact(to, from, protocol, reasons);
		if (!canTransact) {
			String errorMsg = reasons.toString();
			if (((EBMS3OBMsgContext) mMessageContext)
					.getTransport().isRequest()) {
				ebXMLAuditLogForError(
						"REQUEST_FROM_PP",
						"500", errorMsg, trace);
			} else {
				ebXMLAuditLogForError(
						"RESPONSE_FROM_PP",
						"500", errorMsg, trace);
			}

			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException("500",
					errorMsg);
			trace.trace(BCTraceLevel.DEBUG, gre);
			throw gre;
		}

	}

	protected void ebXMLAuditLogForError(String state, String statusCode,
			String statusMsg, BCTrace trace) {
		// Unlike auditLogForError, this passes the caller's status code to the advisory and calls
		// sendResponderOrAckForError before auditing.
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		if (null != trContext) {
			trContext.setErrorOccur(true);
		}

		sendAdvisory(statusCode, statusMsg, null, trace);

		EBMS3Util.sendResponderOrAckForError(statusCode, statusMsg,
				mMessageContext, trContext, this, trace);
		auditLog(state, "ERROR", statusMsg,
				(OBMessageContext) mMessageContext, trace);
	}

	@Override
	public boolean raiseStoredException() {
		return true;
	}
	
	// pull protocol
	private void sendPulledMsgReceipt (
			EBMS3SyncReplyContext syncReplyCont, String execStateID,
			int prevHints, BCTrace trace){
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) messageContext
				.getCurrentTransactionContext();
		// Current status is 32 for host-initiated transactions, otherwise 1024; the receipt then
		// gets a fresh RFC 2822 message ID as its hibernation ID.
		if (trContext.isHostInitiated()) {
			trContext.setCurrentStatus(32);
		} else {
			trContext.setCurrentStatus(1024);
		}
		
		trContext.setHibernationID(BCMimeMessage.getRFC2822MsgID());
		
		AbstractMessage message = null;
		MessageData md = null;
		try {
			// The receipt is built from the pulled reply, and when an NR MSH receipt was requested
			// the ebMS3 Messaging header element is signed.
			message = EBMS3MessageFactory.createMSHReceipt(syncReplyCont,
					2);
			if (trContext.isRequestNrMshReceipt()) { // sign receipt
				Vector<WSSHeaderElement> elemsToBeSigned = new Vector<WSSHeaderElement>();
				WSSHeaderElement ebmsMessageElem = new WSSHeaderElement(
						"Messaging",
						"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
				elemsToBeSigned.add(ebmsMessageElem);
				message.signMessage(messageContext, elemsToBeSigned);
			}
			// The business message's own MessageData is reused and overwritten with the receipt
			// bytes, so after this call it no longer holds the earlier message data.
			md = messageContext.getBusinessMsg().getMessage();
			byte[] msgByte = message.getSoapAsByteArray();
			md.setMessage(msgByte);
			md.setContentType("application/soap+xml");

			EBMS3OBMsgContext receiptMsgContent = new EBMS3OBMsgContext(
					messageContext, md);
			// A copy of the context with message type 1 carries the receipt into
			// InterCompCommunicator.sSimulateBMHToMSHMessage.
			receiptMsgContent.setMsgType(1);

			InterCompCommunicator.sSimulateBMHToMSHMessage(receiptMsgContent);

		} catch (Exception e) {
			trace.error(e);
			throw new RuntimeException(e.getMessage(), e);
		}
	
	}
	

	// pull protocol
	public Object sendPulledBoMsgToPP(String execStateID,
			int prevHints, BCTrace trace) {
		RequestMsgData formattedBoMsg = null;
		Object sendedData = null;
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) mMessageContext;
		String statusMsg = "Sent pulled Message to PP";
		// Formats the pulled reply as a "200" response. A null result skips delivery and returns
		// null; otherwise the transport's sent data is returned for the audit record in
		// handleSyncResponse.
		formattedBoMsg = EBMS3Util.formatResponseBoMsgData(mMessageContext,
				trContext, messageContext.getSyncReply(), this, "200",
				statusMsg, trace);
		if (formattedBoMsg != null) {
			try {
				sendedData = BoCommunicator.sSendMsg(formattedBoMsg,
						mMessageContext, /* transaction */null, trace);
			} catch (RuntimeTransportException ex) {
				// A delivery failure is traced and rethrown without a status code, so no receipt is
				// sent and no completion is audited.
				String errorMsg = "Error sending inbound message to private process, details: "
						+ ex.getMessage();
				trace.error(errorMsg);
				trace.error(ex);
				throw new EBMS3RuntimeException(/* statusCode */null, errorMsg, ex);
			}
			return sendedData;
		}
		return null;
	}
}
