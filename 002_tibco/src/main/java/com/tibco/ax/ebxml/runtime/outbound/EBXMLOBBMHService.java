/*
 * Handles the outbound ebXML leg for messages arriving from the private process (PP). It resolves
 * the host and partner participants, checks the operation and the business agreement, and applies
 * ack, signing, duplicate-elimination and ordering policies. Those policies are recorded on the
 * EBXMLTransactionContext held by the shared message context. doValidateMessage runs the checks
 * and ends by settling identities, the CPA ID and attachments; validateAndBuildMsgContext then
 * fills any missing identities and replaces the business message with the built ebXML message,
 * reading the operation info that doValidateMessage stored. Partner replies return through
 * sendBoMsgToPP, which either sends error advisories or forwards the reply payload to the PP.
 * Audit and non-repudiation entries are written throughout, with auxiliary fields for sequence
 * number, tracking ID, action, service and CPA ID.
 */
package com.tibco.ax.ebxml.runtime.outbound;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLBusinesssError;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.hibernate.EBXMLHibernation;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLDupDetectAccessImpl;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.EBXMLDupRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.ebxml.runtime.exception.ReceiptException;
import com.tibco.ax.ebxml.runtime.pf.EBXMLPFOBBMH;
import com.tibco.ax.ebxml.util.EBXMLUtil;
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
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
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

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * Extends the framework outbound handler with ebXML rules. Every method works on the inherited
 * mMessageContext, cast to EBXMLOBMsgContext, and on its current EBXMLTransactionContext, so both
 * must be of those types or the casts throw.
 */
public class EBXMLOBBMHService extends EBXMLPFOBBMH implements
		EBXMLConstants {

	private static final long serialVersionUID = -3437224706129185538L;


	/**
	 * Only the context and the raw resend message reach the superclass; the tracer argument is not
	 * stored here.
	 */
	public EBXMLOBBMHService(OBMessageContext oBMessageContext,
			Object rawResendMsg, BCTrace tracer) {
		super(oBMessageContext, rawResendMsg);
	}

	//ebxml specific overrides: start
	protected void prepareToCancelTransaction(String opID, int prevHints,
			BCTrace trace) {
		// Logs with state and status CANCELED through this class's auditLog override, which writes
		// nothing once the outbound state has been reached.
		String message = "Transaction Terminated";
		auditLog("CANCELED", "CANCELED", message,
				(OBMessageContext) mMessageContext, trace);
		if (trace.isDebug()) {
			trace.debug("'" + mMessageContext.getTransactionID() + "' " + message);
		}
		// After the audit entry is written, asks the transaction context to remove its hibernation
		// entry.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		trContext.removeHibernation(trace);
	}

	/**
	 * find/fetch the host participant. treatment is different for OB and IB
	 * client request (sync, async)
	 * 
	 * @param pstore
	 * @param tracer
	 * @return
	 */
	protected IParticipant fetchFromParticipant(IPProfileStore pstore,
			BCTrace tracer) {
		// Host lookup has three tiers: exact domain and identity, then domain alone, then the
		// store's default host. The default is also used when a supplied domain and identity match
		// no profile.
		EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) mMessageContext;
		String hostDomain = messageContext.getHostDomain();
		String hostId = messageContext.getHostID();
		IParticipant host = null;
		// find Host
		if (StringUtils.isNotBlank(hostDomain)
				&& StringUtils.isNotBlank(hostId)) {
			host = pstore.getProfileByDomainId(hostDomain, hostId);
		} else if (StringUtils.isNotBlank(hostDomain)) {
			// With a domain but no identity, host-category profiles are scanned in the map's key
			// order, and the first one holding any identity in that domain wins. Its first
			// identity is written back to the message context, e.g. domain D with identities [X,
			// Y] sets host ID X.
			Map hostMap = pstore.getProfilesByCategory(BCParticipantCategory.HOST);
			Iterator hosts = hostMap.keySet().iterator();
			while (hosts.hasNext()) {
				IParticipant h = (IParticipant) hostMap.get(hosts.next().toString());
				List ids = h.getDomainId(hostDomain);
				if (ids != null && ids.size() > 0) {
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
		// Each failure first sets audit state RECEIVED_FROM_PP, which auditLog later narrows to
		// REQUEST_FROM_PP or RESPONSE_FROM_PP by transport direction. The message shows only what
		// was supplied, e.g. domain D without identity gives "'D: ' partner not configured".
		if (host == null) {
			if (StringUtils.isNotBlank(hostDomain)
					&& StringUtils.isNotBlank(hostId)) {
				this.setCurrentAuditState("RECEIVED_FROM_PP");
				throw new RuntimeException("'" + hostDomain + ":" + hostId
						+ "' partner not configured");

			} else if (StringUtils.isNotBlank(hostDomain)) {
				this.setCurrentAuditState("RECEIVED_FROM_PP");
				throw new RuntimeException("'" + hostDomain
						+ ": ' partner not configured");

			} else {
				this.setCurrentAuditState("RECEIVED_FROM_PP");
				throw new RuntimeException("'Default Host' not configured");
			}
		}
		return host;
	}

	/**
	 * find/fetch the partner participant. treatment is different for OB and IB
	 * client request (sync, async)
	 * 
	 * @param pstore
	 * @param tracer
	 * @return
	 */
	protected IParticipant fetchToParticipant(IPProfileStore pstore,
			BCTrace tracer) {
		// The partner comes from the supplied partner name when it is not blank. Otherwise, for a
		// response operation, it comes from the from-partner name kept in the transaction context.
		// A request without a name resolves to no partner and fails below.
		EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		String tpName = messageContext.getTpName();
		IParticipant tp = null;
		// find partner
		if (StringUtils.isNotBlank(tpName)) {
			// The name is trimmed, so " P " finds profile P.
			tp = pstore.getProfileByName(tpName.trim());
		} else {
			if (trContext != null && trContext.getOperationInfo() != null) {
				if (trContext.getOperationInfo().isRequest()) {
					// do nothing here
				} else {
					// if operation is a response, get partname from transaction
					tp = pstore.getProfileByName(trContext
							.getFromPartnerName());
				}
			} else {
				tp = null;
			}
		}

		// A non-null name, even a blank one, is quoted in the message; only a null name gives the
		// generic 'To' text.
		if (tp == null) {
			if (tpName != null) {
				this.setCurrentAuditState("RECEIVED_FROM_PP");
				throw new EBXMLRuntimeException("'" + tpName
						+ "' partner not configured");

			} else {
				this.setCurrentAuditState("RECEIVED_FROM_PP");
				throw new EBXMLRuntimeException("'To' partner not configured");
			}
		}
		return tp;
	}

	/**
	 * Fixes the CPA (specification) ID and the four identity fields, then copies them, with
	 * tracking ID and time-to-live, into the transaction context. It reads the current agreement
	 * and participants, so those must already be resolved.
	 */
	private void updateTransactionContext(BCTrace trace) {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) mMessageContext;
		IBizAgreement ba = this.getBizAgreement();
		// The agreement must carry a binding named ebXML; otherwise processing stops with
		// EBXMLRuntimeException.
		IProtocolBinding pb = ba.getBindingByName("ebXML");
		if (pb == null) {
			throw new EBXMLRuntimeException(" no ebxml protocol binding in Business Agreement.");
		}
		IProtocolBindingView tpView = pb.getView(this.getToParticipant());
		IProtocolBindingView htView = pb.getView(this.getFromParticipant());

		// The configured ID comes from the partner's binding view when that view overrides the
		// base, otherwise from the partner's enabled ebXML protocol properties.
		String cpaID = null;
		if (tpView.isOverrideBase()) {
			cpaID = tpView.getPropertyByName("specificationID")
					.getValue().toString();
		} else {
			Map props = this.getToParticipant()
					.getEnabledProtocolByName("ebXML").getProperties();
			cpaID = ((IPropertyValue) props.get("specificationID"))
					.getValue().toString();
		}
		// A CPA ID supplied by the PP must agree with configuration. A blank configured value
		// takes the PP value. A semicolon list accepts the PP value if it equals any entry:
		// configured "A;B" with PP "B" yields "B", while PP "C" fails under the EBXML-173123 code.
		// A single configured value must equal the PP value exactly.
		String cpaIDfromPP = messageContext.getCPAID();
		if (!StringUtils.isBlank(cpaIDfromPP)) {
			if (StringUtils.isBlank(cpaID)) {
				cpaID = cpaIDfromPP;
			} else {
				boolean match = false;
				if (cpaID.indexOf(";") >= 0) {
					String[] ids = cpaID.split(";");
					for (String id : ids) {
						if (id.equals(cpaIDfromPP)) {
							match = true;
							cpaID = cpaIDfromPP;
							break;
						}
					}
				} else {
					if (cpaID.equals(cpaIDfromPP)) {
						match = true;
					}
				}

				if (!match) {
					String[] params = { cpaIDfromPP };
					String statusCode = EBXMLUtil
							.getErrorCode("EBXML-173123");
					String statusMsg = EBXMLUtil.getErrorDescription(
							"EBXML-173123", params);
					trace.error(statusMsg);
					throw new EBXMLRuntimeException(statusCode, statusMsg, null);
				}

			}
		}
		// With nothing configured and nothing from the PP, the agreement's display name serves as
		// the ID.
		if (StringUtils.isBlank(cpaID)) {
			cpaID = ba.getDisplayName();
		}
		// A list left unmatched, for example when the PP gave no ID, is cut to its first entry:
		// "A;B" becomes "A".
		if (cpaID.contains(";")) {
			String[] ids = cpaID.split(";");
			cpaID = ids[0];
		}
		trContext.setSpecificationID(cpaID);

		// Partner identity is filled only when the domain or the identity is blank. The search
		// order is: first identity of the supplied domain on the partner profile, then the binding
		// view's override identity, then the protocol's default domain ID. The chosen pair
		// replaces both context values.
		IDomainId di = null;
		String tpDomain = messageContext.getTpDomain();
		String tpId = messageContext.getTpID();
		if (StringUtils.isBlank(tpDomain) || StringUtils.isBlank(tpId)) {
			if (tpDomain != null) {
				List<IDomainId> domains = this.getToParticipant()
						.getDomainId(tpDomain);
				if (domains.size() > 0) {
					di = domains.get(0);
				}
			}
			if (di == null) { // didn't find from user/pp, find from config
				if (tpView.isOverrideBase()) {
					di = tpView.getDomainIdentity();
				}
				if (di == null) {
					IEnabledProtocol ep = this.getToParticipant()
							.getEnabledProtocolByName("ebXML");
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

		// Host identity is filled only when the host domain is blank; a blank host identity under
		// a set domain is left as it is. The fallback is the host binding view's override, then
		// the host's default domain ID.
		String hostDomain = messageContext.getHostDomain();
		String hostId = messageContext.getHostID();
		if (StringUtils.isBlank(hostDomain)) {
			di = null;
			if (htView.isOverrideBase()) {
				di = htView.getDomainIdentity();
			}
			if (di == null) {
				IEnabledProtocol ep = this.getFromParticipant()
						.getEnabledProtocolByName("ebXML");
				di = ep.getDefaultDomainId();
			}
			if (di != null) {
				hostId = di.getIdentity();
				hostDomain = di.getDomainType().getName();
				messageContext.setHostDomain(hostDomain);
				messageContext.setHostId(hostId);
			}
		}

		// Copies the values from the message context rather than the locals, so both contexts hold
		// the same identities. A null time-to-live is stored as 0.
		trContext.setHostDomain(messageContext.getHostDomain());
		trContext.setHostId(messageContext.getHostID());
		trContext.setTpDomain(messageContext.getTpDomain());
		trContext.setTpId(messageContext.getTpID());
		trContext.setTrackingID(messageContext.getTrackingID());
		trContext.setTimeToLive(messageContext.getTimeToLive() == null ? 0
				: messageContext.getTimeToLive().intValue());
	}

	/**
	 * Validates a message from the PP and fills the transaction context. Returns 8 to continue, or
	 * 64 when a checkpoint-recovered transaction is already hibernating. The transport's request
	 * flag picks the branch: a request builds new operation info and its policies, while a
	 * response restores the stored operation and applies its response policies.
	 */
	@Override
	public int doValidateMessage(BCTrace trace) 
	{
		IConfigReader reader = this.mMessageContext.getConfigReader();
		String opID = this.mMessageContext.getOperationID();
		IParticipant fromTP = this.mMessageContext.getFromParticipant();
		IParticipant toTP = this.mMessageContext.getToParticipant();
		EBXMLTransactionContext trContext;
		EBXMLOperationInfo opInfo;
		EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) this.mMessageContext;

		// The transport direction is also stored as host-initiated, which generateBusinessMessage
		// and sendBoMsgToPP later use to choose their branches.
		boolean isRequest = messageContext.getTransport().isRequest();
		trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		opInfo = (EBXMLOperationInfo) trContext.getOperationInfo();
		trContext.setHostInitiated(isRequest);
		if (isRequest) {
			this.mCurrentAuditState = "REQUEST_FROM_PP";

			boolean opAllowed;
			// A request needs an operation ID; without one it fails under the EBXML-173604 code
			// with empty parameters.
			if (opID == null) {
				String[] params = {};
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173604");
				String statusMsg = EBXMLUtil.getErrorDescription("EBXML-173604", params);
				throw new EBXMLRuntimeException(statusCode, statusMsg, null);
			}

			// toTP is tested first, so when both participants are missing the parameter reads
			// "Invalid tpName".
			if (fromTP == null || toTP == null) {
				String[] params = { (toTP == null ? "Invalid tpName": "Invalid host")}; 
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173699");
				String statusMsg = EBXMLUtil.getErrorDescription("EBXML-173699", params);
				throw new EBXMLRuntimeException(statusCode, statusMsg, null);

			}

			// The participants must share a business agreement before operation permissions are
			// checked. The failure text names both and becomes the parameter of the EBXML-173699
			// description.
			if (!EBXMLUtil.checkBizAgreement(fromTP, toTP)) {
				String defaultS = "<Unknown>".equals(opID) ? "default " : "";
				String statusMsg = "Partner: " + toTP.getName() 
				+ ", and Host: " + fromTP.getName()
				+ ", do not have a valid Business Agreement";
				trace.error(statusMsg);
				
				String[] params = { statusMsg }; 
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173699");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173699", params);
				throw new EBXMLRuntimeException(statusCode, statusMsg, null);
			}
			
			// The config reader decides whether the host may invoke this operation toward the
			// partner; a refusal is reported under the EBXML-173103 code.
			opAllowed = reader.canInvoke(fromTP, toTP, opID);
			
		    if (!opAllowed) {
				String defaultS = "<Unknown>".equals(opID) ? "default ": "";
				String statusMsg =  "Host '" + fromTP.getName() 
						+  "' not configured to send " + defaultS + "operation '"
						+  opID 
						+ "' to partner '" + toTP.getName() + "'";
				trace.error(statusMsg);
				
				String[] params = { statusMsg }; 
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173103");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173103", params);
				throw new EBXMLRuntimeException(statusCode, statusMsg, null);
			}

			// Fresh operation info is stored in the transaction, and the message ID becomes the
			// hibernation ID for the request leg.
			opInfo = new EBXMLOperationInfo(fromTP, toTP, opID, messageContext
					.getDirection(), isRequest);
			trContext.setOperationInfo(opInfo);
			trContext.setHibernationID(messageContext.getMessageID());
			// Ack policy: "always" forces an ack request, "perMessage" takes the flag sent by the
			// PP, and any other value turns it off. The ack-signed setting below follows the same
			// pattern.
			if (opInfo.getRequestAction().getAckRequested()
					.equals("always")) {
				trContext.setRequestAckRequested(true);
			} else if (opInfo.getRequestAction().getAckRequested().equals(
					"perMessage")) {
				trContext.setRequestAckRequested(messageContext
						.isAckRequested());
			} else {
				trContext.setRequestAckRequested(false);
			}

			if ("always".equals(opInfo.getRequestAction()
					.getRequireNrAck())) {
				trContext.setAckSigned(true);
			} else if ("perMessage".equals(opInfo.getRequestAction()
					.getRequireNrAck())) {
				trContext.setAckSigned(messageContext.isAckRequireSigned());
			} else {
				trContext.setAckSigned(false);
			}

			// Unlike the ack settings, duplicate elimination defaults to the PP flag; only "never"
			// and "always" override it.
			if (opInfo.getRequestAction().getDupElimination().equals("never")) {
				trContext.setDupElimination(false);
			} else if (opInfo.getRequestAction().getDupElimination().equals("always")) {
				trContext.setDupElimination(true);
			} else {
				trContext.setDupElimination(messageContext.isDupElimination());
			}
			// Runs after the three policies are stored, because checkMsgOrderConfig reads the ack
			// and duplicate settings back from the transaction context. A negative sequence number
			// skips the ordering check.
			if(messageContext.getSequenceNo()>=0){
				checkMsgOrderConfig(trContext,messageContext,opInfo,trace);
			}
			
			
			// The action's persist duration is multiplied by 60,000 to get milliseconds, e.g. 30
			// gives 1,800,000. Zero or a negative value uses 90,000.
			int expiry = opInfo.getRequestAction().getPersistDuration();
			if (expiry > 0) {
				trContext.setHibernationTimeout(new Long(expiry * 60 * 1000L));
			} else {
				trContext.setHibernationTimeout(new Long(90 * 1000L));
			}

			// set sequence No
			trContext.setInitiatorSequenceNo(messageContext.getSequenceNo());
			// Non-repudiation is enabled or disabled from the protocol binding between host and
			// partner.
			trContext.setNrEnabled(reader.getProtocolBinding(fromTP, toTP)
					.isNREnabled());
		} else { // Response
			// A response reuses the operation info already stored in the transaction. resurrect
			// restores its configuration before the operation ID and conversation ID are copied
			// back to the message context.
			this.mCurrentAuditState = "RESPONSE_FROM_PP";

			opInfo.resurrect();
			messageContext.setOperationID(opInfo.getOpID());
			trContext.setHibernationID(messageContext.getMessageID());
			messageContext.setConversationID(trContext.getConversationID());
			
			// An operation without a response action cannot take a response, so the response is
			// refused under the EBXML-173699 code.
			if (opInfo.getResponseAction() == null) {
				String statusMsg =  "The Operation Type is Notify, OperationID:" + opInfo.getOpID();
				trace.error(statusMsg);
				String[] params = { statusMsg };
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173699");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173699", params);
				throw new EBXMLRuntimeException(statusCode, statusMsg, null);
			}
			// Response policies mirror the request ones. The ack flag goes to a separate response
			// field, while ack-signed and duplicate elimination reuse the shared fields.
			if (opInfo.getResponseAction().getAckRequested().equals(
					"always")) {
				trContext.setResponseAckRequested(true);
			} else if (opInfo.getResponseAction().getAckRequested().equals(
					"perMessage")) {
				trContext.setResponseAckRequested(messageContext
						.isAckRequested());
			} else {
				trContext.setResponseAckRequested(false);
			}

			if ("always".equals(opInfo.getResponseAction()
					.getRequireNrAck())) {
				trContext.setAckSigned(true);
			} else if ("perMessage".equals(opInfo.getResponseAction()
					.getRequireNrAck())) {
				trContext.setAckSigned(messageContext.isAckRequireSigned());
			} else {
				trContext.setAckSigned(false);
			}

			if (opInfo.getResponseAction().getDupElimination().equals(
					"never")) {
				trContext.setDupElimination(false);
			} else if (opInfo.getResponseAction().getDupElimination().equals(
					"always")) {
				trContext.setDupElimination(true);
			} else {
				trContext.setDupElimination(messageContext.isDupElimination());
			}
			
			// set sequence No
			trContext.setResponderSequenceNo(messageContext.getSequenceNo());

		}
		// Both branches end with the hibernation ID mirrored into the message context.
		messageContext.setHibernationId(trContext
				.getHibernationID());

		// Message IDs are checked for duplicates only when isGenMessageId is false. A duplicate
		// aborts with EBXMLDupRuntimeException under the EBXML-173614 code.
		if (!messageContext.isGenMessageId()) {
			if (dupDetect(messageContext.getAuditContext(), messageContext
					.getMessageID(), "MessageID", trace)) {
				String statusMsg = "Duplicated Message ID:" + messageContext.getMessageID();
				trace.error(statusMsg);
				
				String[] params = { }; 
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173614");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173614", params);
				throw new EBXMLDupRuntimeException(statusCode, statusMsg,
						null);
			}
		}
		// Responses are also deduplicated on their closure value, recorded with type Closure.
		if (!isRequest) {
			if (dupDetect(messageContext.getAuditContext(), messageContext
					.getClosure(), "Closure", trace)) {
				String statusMsg =  "Duplicated Closure:" + messageContext.getClosure();
				trace.error(statusMsg);
				String[] params = { }; 
				String statusCode = EBXMLUtil.getErrorCode("EBXML-173614");
				statusMsg = EBXMLUtil.getErrorDescription("EBXML-173614", params);
				throw new EBXMLDupRuntimeException(statusCode, statusMsg,
						null);
			}
		}
		// dupDetect sets the checkpoint-recovered flag when a duplicate belongs to this job. In
		// that case a PENDING entry is logged. If a hibernation for this transaction already
		// exists, hints are set to 64 and 64 is returned before payload validation, the context
		// update and attachment collection.
		if (trContext.isCheckPointRecovered()) {//it's a recovery
			// check if a hibernation already exists, if there is, quit current transaction
			auditLog("REQUEST_FROM_PP", "PENDING", "Recovered from Checkpoint", messageContext, trace);
			if (isHibernationAlready(trace)) {
				setCurrentHints("preProcessor", 64);
				auditLog("REQUEST_FROM_PP", "COMPLETED", "Hibernation of the same transaction found. Current transaction quit", messageContext, trace);
				return 64;
			}

		}
		// Payload schema validation runs only when the operation enables outbound document
		// validation.
		if(opInfo.isDocValidationOutbound())
			validatePayload(isRequest, trace);
		
		// The context update and attachment collection come last, so they run only for messages
		// that passed every check above.
		updateTransactionContext(trace);	
		
		addAttachments(isRequest, trace);

		return 8;
	}
	
	
	/**
	 * Chooses a schema from the request or response action, falling back to the operation-level
	 * schema. With no schema, the payload is not checked.
	 */
	private void validatePayload(boolean isRequest, BCTrace trace){
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext
		.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo =(EBXMLOperationInfo)trContext.getOperationInfo();
		IUploadedFile schemaFile = null;

		// Operation info restored from storage may lack its configuration, so it is resurrected
		// before the actions are read.
		if(opInfo.getIOperationInfo() == null)
			opInfo.resurrect();
		
		if(isRequest)
			schemaFile = opInfo.getRequestAction().getSchemaFile();
		else
			schemaFile = opInfo.getResponseAction().getSchemaFile();

		if(schemaFile == null)
			schemaFile = opInfo.getSchemaFile();
		
		if(schemaFile != null){			
			// The business message must hold a HashMap; EBXMLOBMessagePayload extracts the request
			// or response payload text from it.
			Object msg = mMessageContext.getBusinessMsg().getMessage().getMessage();
			String payload = new EBXMLOBMessagePayload(isRequest, (HashMap)msg).getPayload();
			Reader reader = new StringReader(payload);
			InputSource xmlSource = new org.xml.sax.InputSource(reader);	
						
			// Parsing against the schema with the doctype removed is the validation. Any
			// XMLException becomes EBXMLRuntimeException with the parameter "Outgoing", keeping
			// the parser error as its cause.
			try {
				BCXmlBuilder bcx = new BCXmlBuilder(xmlSource, null,
						schemaFile, null);
				bcx.setRemoveDoctype();
				bcx.parse();
			} catch (XMLException e) {				
				trace.warn("Payload validation failed:" + e.getMessage());
				String errorCode = EBXMLUtil
				.getErrorCode("EBXML-173802");
				String message = EBXMLUtil
				.getErrorDescription(
						errorCode,
						new String[] { "Outgoing" });
				throw new EBXMLRuntimeException(errorCode,
						message, e);
			}
			
		}	
	}

	/*
	 * 
	 * Get payload and attachment and add them into bcAttachment
	 */
	private void addAttachments(boolean isRequest, BCTrace trace) {
		// Collects the payload and attachments into one list, stored under bc-attachments in the
		// outbound additional data. Slot 0 holds the payload, and each attachment goes to the slot
		// given by its key with underscores removed.
		boolean haveAttachments = false;
		Map<String, List<BCAttachmentData>> bcAttachments = new HashMap<String, List<BCAttachmentData>>();
		BCAttachmentData[] attachmentList = null;
		List<BCAttachmentData>aList = null;
		
		Object msg = mMessageContext.getBusinessMsg().getMessage().getMessage();
		HashMap attachments = (HashMap)((HashMap)msg).get("attachment");
		// A missing attachment map counts as size 0.
		int attachmentsSize = attachments == null? 0 : 	attachments.size();
		if(msg instanceof HashMap){
			// add payload
			EBXMLOBMessagePayload h = new EBXMLOBMessagePayload(isRequest, (HashMap)msg);
			String request = h.getPayload();
			// i numbers the parts for default content IDs and names. With transaction ID T, the
			// payload gets T-0 and the first attachment without its own content-id gets T-1.
			int i = 1;
			if (request != null) {
				byte[] att = null;
				att = h.getPayloadAsBytes();
				haveAttachments = true;
				String cid = mMessageContext.getTransactionID() + "-"
						+ (i - 1);
				i++;
				// The payload is sent as text/xml, with the encoding reported by
				// EBXMLOBMessagePayload in the charset parameter.
				BCAttachmentData bcattachment = new BCAttachmentData("text/xml; charset="+h.getEncoding(),
						cid, att);
				
				// The array has one extra slot so the payload can sit at index 0 ahead of the
				// attachments.
				attachmentList = new BCAttachmentData[attachmentsSize+1];	
				attachmentList[0] = bcattachment;
			}
			// add attachments
			if (attachments != null && attachments.size() > 0) {
				if(attachmentList==null){					
					attachmentList = new BCAttachmentData[attachmentsSize];	
				}				
				haveAttachments = true; 
				Iterator it = attachments.keySet().iterator();
				while (it.hasNext()) {
					// Keys may be strings or integers, and the key's text with underscores removed
					// gives the slot, e.g. key "_2" goes to index 2. Lookup tries the original key
					// first, then the parsed integer.
					String sequenceNum = String.valueOf(it.next());
					trace.debug("get attachement by key: "+ sequenceNum);
					int seq = Integer.valueOf(StringUtils.remove(sequenceNum,'_'));
					HashMap attachment = (HashMap) attachments
							.get(sequenceNum);
					if (attachment == null){
						attachment = (HashMap) attachments.get(seq);							
					}										
					Object content = EBXMLUtil.inferContent(attachment);
					String cType = EBXMLUtil.inferContentType(attachment);
					// Entries without inferable content are skipped and do not advance i.
					if (content == null) {
						continue;
					}

					String atName = (String) attachment.get("name");
					// A blank name is replaced by one generated from the running counter and the
					// content type.
					if (StringUtils.isBlank(atName))
						atName = EBXMLUtil.getAttachmentName(i, cType);
					trace.debug("attachment name is: "+ atName);

					String cid = (String) attachment.get("content-id");
					if (cid == null) 
					{
						String transactionID = mMessageContext
								.getTransactionID();
						cid = transactionID + "-" + (i - 1);
					}
					trace.debug("attachment contnet id is: "+ cid);
					i++;
					BCAttachmentData bcattachment = null;
					// Content may be a File or a byte array; any other type yields no attachment
					// and leaves its slot empty.
					if (content instanceof File) {
						bcattachment = new BCAttachmentData(cType, cid,
								atName, (File) content);
					} else if (content instanceof byte[]) {
						bcattachment = new BCAttachmentData(cType, cid,
								atName, (byte[]) content);
					}
					if (bcattachment != null){
						attachmentList[seq] = bcattachment;
					}
				}// end while
			}// end if
			
			// Empty slots are dropped, so the stored list is compact and in slot order.
			aList = new ArrayList<BCAttachmentData>();
			if (attachmentList != null) {
				for(BCAttachmentData a:attachmentList){
					 if(a!=null)
						 aList.add(a);
				}
			}
			trace.debug("totally have  "+ aList.size()+ "attachement including the payload");
		}
		// The additional data is always replaced. It gets the list when a payload or a non-empty
		// attachment map was seen, otherwise null under bc-attachments, which clears any list set
		// earlier. The list can be empty if every attachment was skipped.
		if (haveAttachments) {
			bcAttachments.put("bc-attachments",aList);
			mMessageContext.getBusinessMsg().setOBAdditionalMsgData(
					bcAttachments);
		}else{//clear bcAttaments
			bcAttachments.put("bc-attachments",null);
			mMessageContext.getBusinessMsg().setOBAdditionalMsgData(
					bcAttachments);
		}
	}
	
	/**
	 * Removes the entry at nPos from the stored bc-attachments list, shifting later entries down.
	 * Nothing happens when the additional data or the list is absent.
	 */
	private void removeAttachmentAt(int nPos)
	{
		Map additionalMsgData = mMessageContext.getBusinessMsg().getOBAdditionalMsgData();
		if(additionalMsgData != null)
		{
			List attachments = (List)additionalMsgData.get("bc-attachments");
			if(attachments != null)
				attachments.remove(nPos);
		}
	}

	/**
	 * Builds the ebXML message from the contexts and puts it into the business message, wrapped as
	 * text/xml MessageData, in place of the PP data. The operation info must already be in the
	 * transaction context, as doValidateMessage leaves it.
	 */
	private void generateBusinessMessage(BCTrace trace) {
		EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) mMessageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = (EBXMLOperationInfo) trContext
				.getOperationInfo();
		BusinessMessage bm = messageContext.getBusinessMsg();

		// The message type is set to Request on every path, including responses and exceptions.
		opInfo.setMessageType("Request");
		AbstractMessage message = null;
		try {
			if (trContext.isHostInitiated()) //outgoing
			{
				// A status request carries no payload, so slot 0 of the list built by
				// addAttachments is removed before the message is created.
				if (trContext.isStatusRequest()) //status request
				{
					removeAttachmentAt(0); //should remove the first attachment, which belongs to the payload
					message = EBXMLMessageFactory
							.createStatusRequestMessage(messageContext);
				} else {
					message = EBXMLMessageFactory
							.createRequestMessage(messageContext);
				}
			} else // partner initiated
			{
				EBXMLOBMsgContext mx = (EBXMLOBMsgContext)messageContext;
				// On the partner-initiated leg, the status code picks the message. The
				// EBXML-173650 code gives a general exception, the EBXML-173652 code an acceptance
				// exception, "200" a response, and any other code a general exception.
				if(mx.getStatusCode().equalsIgnoreCase(EBXMLUtil.getErrorCode("EBXML-173650"))){					
					message = EBXMLMessageFactory.createGeneralException(messageContext);
				}else if(mx.getStatusCode().equalsIgnoreCase("200") || mx.getStatusCode().equalsIgnoreCase(EBXMLUtil.getErrorCode("EBXML-173652"))){					
					if(mx.getStatusCode().equalsIgnoreCase(EBXMLUtil.getErrorCode("EBXML-173652"))){					
						message = EBXMLMessageFactory.createAcceptanceException(messageContext);
					}else{
						message = EBXMLMessageFactory.createResponseMessage(messageContext);
					}					
				}else{
					message = EBXMLMessageFactory.createGeneralException(messageContext);
				}
			}
		} catch (EBXMLBuildException e) {
			// Build failures surface as EBXMLRuntimeException with a null status code and the
			// build error's message.
			e.printStackTrace();
			trace.error(e);
			throw new EBXMLRuntimeException(null, e.getMessage(), e);
		}

		// The subject is read from the old message data before it is replaced, then set on the new
		// one.
		String subject = mMessageContext.getBusinessMsg().getMessage()
				.getSubject();
		
		MessageData md = new MessageData(message);		
		md.setContentType("text/xml");
		bm.setMessage(md);
		bm.getMessage().setSubject(subject);
		bm.getMessage().setContentType("text/xml");
	}

	/**
	 * Fills host and partner identities from binding-view overrides when the transaction context
	 * lacks them, then builds the outgoing message. Always returns 8.
	 */
	protected int validateAndBuildMsgContext(String execStateID, int prevHints, BCTrace trace) {
				IParticipant p = this.mMessageContext.getFromParticipant();
		IParticipant cp = this.mMessageContext.getToParticipant();
		EBXMLTransactionContext trx = (EBXMLTransactionContext) this.mMessageContext
				.getCurrentTransactionContext();

		// Configuration comes from the runtime bootstrap repository, which supplies the ebXML
		// grammar and the agreement between the two participants.
		IRepository rdr = RuntimeBootstrap.sGetInstance().getConfigHandle();
		IProtocolGrammar g = rdr.getOperationStore().getGrammarByName("ebXML");
		OmBizAgreementCatalog bac = (OmBizAgreementCatalog) rdr
				.getPProfileStore().getBizAgreementCatalog();
		OmBizAgreement ba = (OmBizAgreement) bac.getAgreementByParticipants(p,
				cp);
		// A missing agreement or binding leaves the view null, so both identity fills are skipped.
		OmProtocolBinding pb = ba == null ? null : (OmProtocolBinding) ba
				.getBindingByName(g.getName());
		OmProtocolBindingView pbv = pb == null ? null : (OmProtocolBindingView) pb
				.getView(p);
		// The host identity is replaced only when its domain or ID is blank, the from
		// participant's view overrides the base and has an identity, and both its domain type name
		// and identity are non-empty.
		if ((StringUtils.isBlank(trx.getHostDomain()) || StringUtils
				.isBlank(trx.getHostId()))
				&& pbv != null
				&& pbv.isOverrideBase()
				&& pbv.getDomainIdentity() != null) {

			String domainType = pbv.getDomainIdentity().getDomainType()
					.getName();
			String domainId = pbv.getDomainIdentity().getIdentity();
			if (StringUtils.isNotEmpty(domainType)
					&& StringUtils.isNotEmpty(domainId)) {
				trx.setHostDomain(domainType);
				trx.getHostId();
				trx.setHostId(domainId);
			}
		}

		// The same rule applies to the partner, using the to participant's view.
		pbv = pb == null ? null : (OmProtocolBindingView) pb.getView(cp);
		if ((StringUtils.isBlank(trx.getTpDomain()) || StringUtils.isBlank(trx
				.getTpId()))
				&& pbv != null
				&& pbv.isOverrideBase() && pbv.getDomainIdentity() != null) {
			String domainType = pbv.getDomainIdentity().getDomainType()
					.getName();
			String domainId = pbv.getDomainIdentity().getIdentity();
			if (StringUtils.isNotEmpty(domainType)
					&& StringUtils.isNotEmpty(domainId)) {
				trx.setTpDomain(domainType);
				trx.setTpId(domainId);
			}
		}
		
		this.generateBusinessMessage(trace);

		return 8;
	}

	/**
	 * Send the request message to PP
	 * @param formattedBoMsg
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 */
	protected void sendRVtoPP(RequestMsgData formattedBoMsg, String execStateID, int prevHints, BCTrace trace)
	{
		// A transport failure here is traced and turned into hint 64 for this execution state
		// instead of an exception, so the caller carries on.
		try
		{
			BoCommunicator.sSendMsg(formattedBoMsg, this.mMessageContext, null, trace);
		}
		catch (RuntimeTransportException ex)
		{
			String statusMsg = "Error sending inbound message to private process, details: " + ex.getMessage();
			trace.error(statusMsg);
			trace.error(ex);
			this.setCurrentHints(execStateID, 64);
		}
	}

	/**
	 * 
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 * @param syncReply : reply content of this request
	 */
	protected void sendRVtoPP(String execStateID, int prevHints, BCTrace trace,
			EBXMLSyncReplyContext syncReply) 
	{
		// Formats the sync reply as a response with status 200 and text OK, sends it, then audits
		// the message as actually sent. Unlike the overload above, a transport failure is rethrown
		// as EBXMLRuntimeException.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) this.mMessageContext
				.getCurrentTransactionContext();

		RequestMsgData formattedBoMsg = EBXMLUtil.formatResponseBoMsgData(
				this.mMessageContext, trContext, syncReply, this, "200", "OK",
				trace);
		try 
		{
			Object actualMsgSent = BoCommunicator.sSendMsg(formattedBoMsg,
					this.mMessageContext, null, trace);
			logMsgSentToBo(actualMsgSent, trace);
		} 
		catch (RuntimeTransportException ex) 
		{
			String statusMsg = "Error sending inbound message to private process, details: " + ex.getMessage();
			throw new EBXMLRuntimeException(null, statusMsg, ex);
		}
	}
	
	/**
	 * Writes one RESPONSE_SENT_TO_PP audit entry for the sent message, with the sequence number
	 * passed as text.
	 */
	protected void logMsgSentToBo(Object rawSentMsg, BCTrace trace) 
	{
		// log the message to audit
		String description = EBXMLUtil.getLogDescription("EBXML-170163", null);
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) this.mMessageContext.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = null;
		if (trContext != null)
		{
			opInfo = (EBXMLOperationInfo) trContext.getOperationInfo();
		}
		// An error flagged by auditLogForError makes the status ERROR. Otherwise a responseOnly
		// request action logs against the sync reply context, and everything else logs COMPLETED
		// against the message context.
		if (trContext != null && trContext.isErrorOccur())
		{
			EBXMLUtil.auditLog(this.mMessageContext, "RESPONSE_SENT_TO_PP", "ERROR", description, rawSentMsg,
					null, null, "" + ((EBXMLOBMsgContext) this.mMessageContext).getSequenceNo(), true, trace);
		} 
		else if (opInfo != null
				&& opInfo.getRequestAction().getSyncMode().equals("responseOnly"))
		{
			EBXMLUtil.auditLog((EBXMLSyncReplyContext)this.mSyncReply.getReplyMsg().getMessage(),
					"RESPONSE_SENT_TO_PP", "COMPLETED", description, rawSentMsg,
					null, null, "" + ((EBXMLOBMsgContext) this.mMessageContext).getSequenceNo(), true, trace);
		}
		else
		{
			EBXMLUtil.auditLog(this.mMessageContext, "RESPONSE_SENT_TO_PP", "COMPLETED", description, rawSentMsg,
					null, null, "" + ((EBXMLOBMsgContext) this.mMessageContext).getSequenceNo(), true, trace);
		}
	}

	/**
	 * The hibernation ID handed to the framework is the closure from the message context.
	 */
	protected String fetchHibernationID(BCTrace trace) 
	{
		EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) this.mMessageContext;		
		return messageContext.getClosure();
	}

	/**
	 * Writes the audit entry and then the non-repudiation record for this state. Once the outbound
	 * state has been reached, it writes nothing.
	 */
	@Override
	protected void auditLog(String state, String status, String description, OBMessageContext obMessageContext, BCTrace trace) 
	{
		String parentID = obMessageContext != null? obMessageContext.getParentID():null;
		// The generic RECEIVED_FROM_PP state is narrowed by transport direction, e.g. a response
		// transport logs RESPONSE_FROM_PP.
		if (state.equalsIgnoreCase("RECEIVED_FROM_PP") && obMessageContext != null && obMessageContext.getTransport() != null) 
		{
			if(obMessageContext.getTransport().isRequest()) 
			{
				// request received from PP
				state = "REQUEST_FROM_PP";
				
			} 
			else 
			{
				// response received from PP
				state = "RESPONSE_FROM_PP";
			}
		}
		if (this.outboundStateReached(state)) 
		{
			//Once Outbound msg has been sent out, the audit would never do any more logging
			// even in the face of barrage of exceptions
			return;
		}
		
		// The current audit state is updated before logging, so later calls see it.
		this.setCurrentAuditState(state);
		
		String sequenceNo = setAuditAuxFields(obMessageContext);

		// Host-initiated is true only when a context exists and its transport is a request.
		boolean hostInitiates = false;
		if (obMessageContext != null && obMessageContext.getTransport().isRequest())
		{
			hostInitiates = true;
		}

		EBXMLUtil.auditLog(obMessageContext, state, status, description, null,
				null, parentID,
				sequenceNo, hostInitiates, trace);
		
		// Failures while recording non-repudiation are traced and swallowed, so they do not
		// propagate to the caller.
		try {
			EBXMLUtil.setupNR(state, status, description, obMessageContext, trace, hostInitiates, null);
		} catch (Exception ex)
		{
			String statusMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(statusMsg);
			trace.error(ex);
		}

	}
	
	/**
	 * Audit setting addional fields	 
	 * @param obMessageContext
	 * @return
	 */
	private String setAuditAuxFields(OBMessageContext obMessageContext){
		// Returns the sequence number as text, or null without a context, even when the audit
		// fields are not written. AUX1 takes the sequence number, AUX2 the tracking ID and AUX5
		// the CPA ID. Service and action names are set only when an audit entry exists.
		String sequenceNo = obMessageContext != null? 
				""+((EBXMLOBMsgContext) obMessageContext).getSequenceNo():null;
		String trackingId = obMessageContext != null ? 
				((EBXMLOBMsgContext) obMessageContext).getTrackingID() : null;
				
		if(obMessageContext != null &&
		   obMessageContext.getCurrentTransactionContext() != null &&
		   obMessageContext.getAuditContext() != null)
		{
			//service and action name
			if(obMessageContext.getAuditEntry() != null)
				setServiceAndActionName(obMessageContext);
			//set aux1 aux2 aux5
			obMessageContext.getAuditContext().setAUX1(sequenceNo);
			obMessageContext.getAuditContext().setAUX2(trackingId);
			setCpaID(obMessageContext);
		}
		return sequenceNo;
	}
	
	/**
	 * 
	 * @param state
	 * @param status
	 * @param rawMsgRecvd
	 * @param trace
	 */
	protected void auditLogForResend(String state, String status, Object rawMsgRecvd, BCTrace trace) 
	{
	
		// The passed state is used only for this check; it is then replaced by one derived from
		// the transport. The passed status is always replaced by PENDING.
		if (this.outboundStateReached(state)) 
		{
			//Once Outbound msg has been sent out, the audit would never do any more logging, 
			//even in the face of barrage of exceptions
			return;
		}

		status = "PENDING";

		String parentID = ((OBMessageContext) this.mMessageContext).getParentID();
		// resendType is InitiatorRequest only when there is no parent ID, a request is present and
		// the message ID was generated; otherwise it is null.
		String resendType = parentID == null? "InitiatorRequest": null;
		if(((EBXMLOBMsgContext) this.mMessageContext).getRequest()==null){
			resendType = null;
		}
		if(!((EBXMLOBMsgContext) this.mMessageContext).isGenMessageId()){
			resendType = null;
		}
		String description= "";
		boolean hostInitiates = false;
		// Requests log REQUEST_FROM_PP. Responses log RESPONSE_FROM_PP, or EXCEPTION_FROM_PP with
		// status ERROR when the status code is not "200".
		if (((EBXMLOBMsgContext) this.mMessageContext).getTransport().isRequest()) 
		{
			//  request is attempted
			state = "REQUEST_FROM_PP"; 
			description = EBXMLUtil.getLogDescription("EBXML-170170", null);
			hostInitiates = true;
		} 
		else 
		{
			//  response is attempted
			state = "RESPONSE_FROM_PP";
			description = EBXMLUtil.getLogDescription("EBXML-170167", null);
			if(!((EBXMLOBMsgContext) this.mMessageContext).getStatusCode().equals("200")){//exception
				state = "EXCEPTION_FROM_PP";
				status = "ERROR";
				description = EBXMLUtil.getLogDescription("EBXML-170203", null);
			}
			hostInitiates = false;
		}
		// A notify operation overrides the state and description but keeps the status chosen
		// above.
		String opType = EBXMLUtil.getOperationType(this.mMessageContext);
		if(opType!=null&&opType.equals("notify")){
			state = "NOTIFICATION_FROM_PP";
			description = EBXMLUtil.getLogDescription("EBXML-170200", null);
		}

		
		String sequenceNO = setAuditAuxFields((OBMessageContext)this.mMessageContext);
		
		// The raw message logged is the one kept in mRawMsgRecvd, not the rawMsgRecvd argument.
		EBXMLUtil.auditLog(this.mMessageContext, state, status, 
				description, this.mRawMsgRecvd, resendType, parentID, sequenceNO, hostInitiates, trace);

		// Non-repudiation failures are traced and not rethrown.
		try 
		{
			EBXMLUtil.setupNR(state, status, description, this.mMessageContext, trace, hostInitiates, null);
		} 
		catch (Exception ex)
		{
			String statusMsg = "Error NR Log, details: " + ex.getMessage();
			trace.error(statusMsg);
			trace.error(ex);
		}
	}


	/**
	 * 
	 * @param auditContext
	 * @param msg
	 * @param type
	 * @param trace
	 * @return
	 */
	protected boolean dupDetect(AuditTransactionContext auditContext,
			Object msg, String type, BCTrace trace) {
		// A transaction context is created on demand, because duplicate checks can run before one
		// exists.
		if (this.mMessageContext.getCurrentTransactionContext() == null) {
			this.mMessageContext.createTransactionContext(trace);
		}
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) this.mMessageContext
				.getCurrentTransactionContext();
		ILogAccess logHandle = (ILogAccess) this.mMessageContext
				.getAuditHandle();
		boolean duplicate = false;

		try {
			// The entry is keyed by protocol, version, installation and message value. AUX1
			// records the check type (MessageID or Closure) and AUX4 the preProcessor job ID,
			// which isRecoveryFromCheckPoint compares later.
			DupDetectionTransactionEntry dupTransEntry = DbAccessFactory
					.createDupDetectTransactionEntry();
			dupTransEntry.setProtocolName("ebXML");
			dupTransEntry
					.setProtocolVersion(auditContext.getProtocolVersion());
			dupTransEntry.setInstallationName(auditContext
					.getInstallationName());
			dupTransEntry.setMsg(msg);
			dupTransEntry.setAux1Value(type);
			dupTransEntry.setAux4Value(String.valueOf(getJobID("preProcessor")));
			duplicate = logHandle.dupDetect(dupTransEntry);
			// A new value is kept on the transaction and set as the message fingerprint.
			if (!duplicate) {
				trContext.addDupTransactionEntry(dupTransEntry, false);
				mMessageContext.setFingerPrint(dupTransEntry);
			}
			// A duplicate written by this same job is treated as a checkpoint recovery, not a true
			// duplicate. The result becomes false and the recovery flag is stored for
			// doValidateMessage.
			if (duplicate) {
				boolean checkPointRecovered = isRecoveryFromCheckPoint(
						auditContext, dupTransEntry, trace);
				duplicate = !checkPointRecovered;
				trContext.setCheckPointRecovered(checkPointRecovered);
			}
		} catch (B2BException e) {
			// A B2BException from the log store is traced and the result stays as it was: false if
			// the store call itself failed.
			e.printStackTrace();
			trace.error(e);
		}

		return duplicate;
	}

	private boolean isRecoveryFromCheckPoint(
			AuditTransactionContext auditContext,
			DupDetectionTransactionEntry dupTransEntry, BCTrace trace)
	{
		try 
		{
			// Reads back the stored entry for the same key and compares its AUX4 job ID with this
			// job's ID, ignoring case. Retrieval errors count as no recovery.
			TransactionEntry entry = (TransactionEntry) EBXMLDupDetectAccessImpl
					.getInstance().retrieve(auditContext, dupTransEntry);
			String jobId = (String) entry.getFieldValue("AUX4");//AUX4 field for retrieving the job id
			return String.valueOf(getJobID("preProcessor")).equalsIgnoreCase(jobId);
		} 
		catch (B2BException e) 
		{
			trace.error(e);
			return false;
		}
	}

	private boolean isHibernationAlready(BCTrace trace) 
	{
		EBXMLTransactionContext txContext = (EBXMLTransactionContext) getMessageContext()
				.getCurrentTransactionContext();
		String hiberId = txContext.getHibernationID();

		// Only a checkpoint-recovered transaction is looked up; the result is true when a
		// hibernated transaction exists under this hibernation ID. Lookup errors count as not
		// hibernated.
		if (txContext.isCheckPointRecovered()) 
		{
			TransactionContext hien;
			try {
				hien = EBXMLHibernation.fetchHiberTransaction(hiberId, trace, true);
			} catch (B2BException e) {
				trace.error(e);
				return false;
			}
			return hien != null ? true : false;
		} else {
			return false;
		}
	}

	@Override
	protected void sendAdvisory(String statusCode, String statusMsg,
			String details, BCTrace trace) {
		// Sends the error advisory along with the smart-route information from
		// getSmartRouteInformation.
		EBXMLUtil.sOBSendErrorAdvisory((OBMessageContext) this.mMessageContext,
				statusCode, statusMsg, details, getSmartRouteInformation(null,
						trace), trace);
	}

	protected void auditLogForError(String state, String statusMsg,	BCTrace trace) 
	{
		// The error flag is set first, so logMsgSentToBo later audits with status ERROR. The
		// advisory always carries status code 500.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext)this.mMessageContext.getCurrentTransactionContext();
		if(trContext!= null)
		{
			trContext.setErrorOccur(true);
		}
		this.sendAdvisory("500", statusMsg, null, trace);		

		this.auditLog(state, "ERROR", statusMsg, (OBMessageContext) this.mMessageContext, trace);
	}

	protected void validateAndConvertDocument(EBXMLSyncReplyContext syncReply,
			String execStateID, int prevHints, BCTrace trace) {
		// Records VALIDATE_MSG as the current audit state; the sync reply is not changed here.
		this.setCurrentAuditState("VALIDATE_MSG" );
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) this.mMessageContext.getCurrentTransactionContext();

		if (trContext.getOperationInfo().isDocValidationInbound() )
		{
			// TODO: Validate the payload if docValidation flag is set for the current operation 
			
		}
	}
	
    /**
     * Receives a BO/PF message and invokes the appropriate processing method
     * depending on the BO/PF message type.
     *
     * @param   msgType the BO/PF messages type
     * @param   execStateID the execution statement ID of this operation;
     * @param   crntHint the present statement hint of the execution point in the task
     * @param   trace the BCTrace execution context of this transaction
     */
      @Override
      public void sendBoMsgToPP(String msgType, String execStateID, int crntHint, BCTrace trace) 
      {
    	  // Reads the sync reply from the partner and, depending on its message type, either
    	  // reports it to the PP as an error advisory or forwards it. The casts assume the reply
    	  // holder, operation info and context are of the ebXML types.
    	  EBXMLTransactionContext trContext = (EBXMLTransactionContext) this.mMessageContext.getCurrentTransactionContext();
    	  EBXMLOperationInfo opInfo =(EBXMLOperationInfo) trContext.getOperationInfo();
    	  EBXMLOBMsgContext messageContext = (EBXMLOBMsgContext) mMessageContext;
    	  EBXMLSyncReplyContext syncReply =(EBXMLSyncReplyContext)mSyncReply.getReplyMsg().getMessage();

          // A missing reply is audited as an error at RESPONSE_FROM_TP with code 500.
          if (syncReply == null)
          {
        	  this.ebXMLAuditLogForError("RESPONSE_FROM_TP", "500", "UNKNOWN", trace);
          }
          else
          {
             String statusCode = null;
             String statusMsg = "";
             RequestMsgData advisoryBoMsg = null;
             switch (syncReply.getMessageType())
             {
             // Type 4 sets hint 64 and reports the error list under EBXML-173613. Its parameter
             // joins the severity and the first error code, e.g. "Error, errorCode=E1".
             case 4: 
              	setCurrentHints(execStateID, 64);
              	String params[] = {syncReply.getErrorList().getSeverity() + ", errorCode=" + syncReply.getErrorList().getFirstErrorCode()} ;
            	statusCode = EBXMLUtil.getErrorCode("EBXML-173613");
            	statusMsg = EBXMLUtil.getErrorDescription("EBXML-173613", params);
            	
            	// Each error case sends its advisory through the overload of sendRVtoPP that does
            	// not throw, then audits with the same code and message.
            	advisoryBoMsg = EBXMLUtil.formatAdvisoryBoMsgData(messageContext, syncReply, this, statusCode, statusMsg, "ERROR", execStateID, crntHint, trace);
            	sendRVtoPP(advisoryBoMsg, execStateID, crntHint, trace);
                  
        		ebXMLAuditLogForError("ERROR_FROM_TP", statusCode, statusMsg, trace);            		  
            	break;
            // Type 5 also sets hint 64 and uses the EBXML-173612 code with no parameters.
            case 5: 
               	setCurrentHints(execStateID, 64);
               	statusCode = EBXMLUtil.getErrorCode("EBXML-173612");
            	statusMsg = EBXMLUtil.getErrorDescription("EBXML-173612", null);               	

            	advisoryBoMsg = EBXMLUtil.formatAdvisoryBoMsgData(messageContext, syncReply, this, statusCode, statusMsg, "ERROR", execStateID, crntHint, trace);            	
                sendRVtoPP(advisoryBoMsg, execStateID, crntHint,  trace);
                  
        		ebXMLAuditLogForError("ERROR_FROM_TP", statusCode, statusMsg , trace);            		  
                  break;
            case 6:
            	// Type 6 does not change the hints. The exception type picks the code:
            	// "receiptExcepiton" gives EBXML-173651, "acceptanceException" gives EBXML-173652,
            	// and anything else gives EBXML-173650.
            	if(syncReply.getExceptionType().equals("receiptExcepiton")){
            		statusCode = EBXMLUtil.getErrorCode("EBXML-173651");
            		statusMsg = EBXMLUtil.getErrorDescription("EBXML-173651", null);
            	}else if(syncReply.getExceptionType().equals("acceptanceException")){
            		statusCode = EBXMLUtil.getErrorCode("EBXML-173652");
            		statusMsg = EBXMLUtil.getErrorDescription("EBXML-173652", null);            		
            	}else{//processing Exception
            		statusCode = EBXMLUtil.getErrorCode("EBXML-173650");
            		statusMsg = EBXMLUtil.getErrorDescription("EBXML-173650", null);
            	}
            	
            	advisoryBoMsg = EBXMLUtil.formatAdvisoryBoMsgData(messageContext, syncReply, this, statusCode, statusMsg, "ERROR", execStateID, crntHint, trace);      
            	sendRVtoPP(advisoryBoMsg, execStateID, crntHint,  trace);
            	
        		ebXMLAuditLogForError("EXCEPTION_FROM_TP", statusCode, statusMsg , trace);            		  
            	break;
            
            default:
            	// Other types are normal replies. On a host-initiated transaction the status hint
            	// is set to 1, and only the responseOnly sync mode forwards the reply to the PP,
            	// raising the status hint to 16 after a successful send. The none and
            	// mshSignalsOnly modes forward nothing.
            	if (trContext.isHostInitiated())
            	{
            		String syncMode = opInfo.getRequestAction().getSyncMode();
           		 	trContext.setStatusHint(1);
        		 	 if (syncMode.equals("none"))
            		 {
            			 // none

            		 }
            		 else if (syncMode.equals("mshSignalsOnly"))
            		 {
            			 // mshSignalsOnly
            		 }
            		 else if (syncMode.equals("responseOnly"))
            		 {
                  		this.validateAndConvertDocument(syncReply, execStateID, crntHint, trace);
             	
                  		// send the response payload to PP
                  		sendRVtoPP(execStateID, crntHint, trace, syncReply);
                  		trContext.setStatusHint(16);
                  		
            		 }
            	}
            	else if (opInfo.getResponseAction() == null)
            	{
            		// notify
            	}
            	else
            	{
            		 // Partner-initiated transactions forward nothing for any sync mode; an
            		 // operation without a response action is skipped before its sync mode is
            		 // read.
            		 String syncMode = opInfo.getResponseAction().getSyncMode();
             		 if (syncMode.equals("none"))
            		 {
            			 // none

            		 }
            		 else if (syncMode.equals("mshSignalsOnly"))
            		 {
            			 // mshSignalsOnly
            		 }
            		 else if (syncMode.equals("responseOnly"))
            		 {
            			 // responseOnly
            		 }
            	}

                break;
             }
          }
      }
      
	public EBXMLSyncReplyContext getEBXMLSyncReplyContext()
	{
		// The cast assumes the reply message is an EBXMLSyncReplyContext; any other type throws
		// ClassCastException.
		return (EBXMLSyncReplyContext) this.mSyncReply.getReplyMsg()
				.getMessage();
	}

	/**
	 * Validates the response payload before the response can be sent to PP. If validation fails, this will
	 * cause an exception to be thrown. If validation is not configured, this is a no op.
	 */ 
	@Override
	public void validateResponsePayload(int type, String execStateID, int prevHints, BCTrace trace)
	{
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext();
		EBXMLSyncReplyContext sycReplyMsgContext =(EBXMLSyncReplyContext)mSyncReply.getReplyMsg().getMessage();
		EBXMLOperationInfo opInfo =(EBXMLOperationInfo)trContext.getOperationInfo();
		IUploadedFile schemaFile = null;

		// Stored operation info is resurrected first so that its actions are available.
		if(opInfo.getIOperationInfo() == null)
			opInfo.resurrect();
		
		// The response action's schema is preferred over the operation-level one; without either,
		// the reply payload is not checked.
		schemaFile = opInfo.getResponseAction().getSchemaFile();

		if(schemaFile == null)
			schemaFile = opInfo.getSchemaFile();
		
		if(schemaFile != null){			
			String payload = sycReplyMsgContext.getPayload();
			Reader reader = new StringReader(payload);
			InputSource xmlSource = new org.xml.sax.InputSource(reader);	
	
							
			try {
				BCXmlBuilder bcx = new BCXmlBuilder(xmlSource, null,
						schemaFile, null);
				bcx.setRemoveDoctype();
				bcx.parse();
			} catch (XMLException e) {		
				// A failed parse is recorded on the reply context as a business error with
				// parameters "Incoming" and the parser message. It is then thrown as
				// ReceiptException with the same code and message.
				EBXMLBusinesssError error = new EBXMLBusinesssError(
						"EBXML-173802",
						new String[] { "Incoming", e.getMessage()},
						"Primary payload validation failed",
						"RecieptException", null);
				sycReplyMsgContext.addRuntimeError(error);
				throw new ReceiptException(error.getErrorCode(), error
						.getErrorMsg(), e);
			}
						
		}	
	}

	/**
	 *
	 * @param trContext
	 * @param messageContext
	 * @param opInfo
	 * @param trace
	 * @throws EBXMLRuntimeException thrown in case of bad config
	 */
	private void checkMsgOrderConfig(EBXMLTransactionContext trContext,EBXMLOBMsgContext messageContext,
								  EBXMLOperationInfo opInfo,BCTrace trace){
		// Ordered delivery is allowed only with a strict configuration. Notify operations need
		// duplicate elimination, request sync mode none and an ack requested, all read from the
		// transaction context. Request-response operations additionally need the configured
		// response action to have duplicate elimination "always", sync mode "none" and ack
		// "always". Other operation types pass. A notify with sync mode responseOnly, for example,
		// fails under the EBXML-173115 code.
		boolean ok = true;
		String opType = opInfo.getOperationType();
		if(opType.equals("notify")){
			EBXMLAction requestAction = opInfo.getRequestAction();
			boolean requestMsgDup = trContext.isDupElimination();
			String requestMode = requestAction.getSyncMode();
			boolean requestAckRequested = trContext.isRequestAckRequested();
			if(!requestMsgDup||!requestMode.equalsIgnoreCase("none")
					||!requestAckRequested){
				ok = false;
			}
		}
		if(opType.equals("requestResponse")){
			EBXMLAction requestAction = opInfo.getRequestAction();
			boolean requestMsgDup = trContext.isDupElimination();
			String requestMode = requestAction.getSyncMode();
			boolean requestAckRequested = trContext.isRequestAckRequested();
			EBXMLAction responseAction = opInfo.getResponseAction();
			// Response settings come from the configured action strings, not from per-message
			// flags; the comparisons ignore case.
			String responseMsgDup = responseAction.getDupElimination();
			String responseMode = responseAction.getSyncMode();
			String responseAckRequested = responseAction.getAckRequested();

			if(!requestMsgDup||!requestMode.equalsIgnoreCase("none")
					||!requestAckRequested||!responseMsgDup.equalsIgnoreCase("always")
					||!responseMode.equalsIgnoreCase("none")
					||!responseAckRequested.equalsIgnoreCase("always")
				){
				ok = false;
			}

		}
		if(!ok){
			String statusCode = EBXMLUtil.getErrorCode("EBXML-173115");
			String statusMsg = EBXMLUtil.getErrorDescription("EBXML-173115", null);
			throw new EBXMLRuntimeException(statusCode, statusMsg, null);

		}
	}
	/**
	 * Stores the CPA ID in audit field AUX5. A non-blank PP value is written unchanged, even if it
	 * is a semicolon list. Otherwise the ID is derived from the agreement as in
	 * updateTransactionContext, without PP matching, and cut to its first list entry. With no
	 * agreement, an empty string is written.
	 */
	private void setCpaID(OBMessageContext obMessageContext) {
		String cpaIDfromPP = null;
		if (obMessageContext instanceof EBXMLOBMsgContext) {
			EBXMLOBMsgContext ebxmlContext = (EBXMLOBMsgContext) obMessageContext;
			cpaIDfromPP = ebxmlContext.getCPAID();
		}
		if (!StringUtils.isBlank(cpaIDfromPP)) {
			obMessageContext.getAuditContext().setAUX5(cpaIDfromPP);
			return;
		}
		String cpaID = "";
		IBizAgreement ba = mMessageContext.getConfigReader().repo()
				.getPProfileStore().getBizAgreementCatalog()
				.getAgreementByParticipants(mMessageContext.getFromParticipant(),
						mMessageContext.getToParticipant());
		if (ba != null) {
			IProtocolBinding pb = ba.getBindingByName("ebXML");
			if (pb == null) {
				throw new EBXMLRuntimeException(" no ebxml protocol binding in Business Agreement.");
			}
			IProtocolBindingView tpView = pb
					.getView(this.getToParticipant());
			if (tpView.isOverrideBase()) {
				cpaID = tpView.getPropertyByName( 
						"specificationID").getValue().toString();
			} else {
				Map props = this.getToParticipant()
						.getEnabledProtocolByName("ebXML").getProperties();
				cpaID = ((IPropertyValue) props
						.get("specificationID")).getValue()
						.toString();
			}
			// A blank configured ID falls back to the agreement's display name.
			if (StringUtils.isBlank(cpaID)) {
				cpaID = ba.getDisplayName();
			}
		}
		if (!StringUtils.isBlank(cpaID) && cpaID.contains(";")) {
			String[] ids = cpaID.split(";");
			cpaID = ids[0];
		}
		obMessageContext.getAuditContext().setAUX5(cpaID);
	}


	private void setServiceAndActionName(OBMessageContext obMessageContext) {
    	String service = "";
    	
    	// Without an operation ID in the message context, the ID of the operation info stored in
    	// the transaction is used. With neither, no audit fields are set.
    	String opID = mMessageContext.getOperationID();
        if (opID == null) 
        {
            // fall back to the operation stored in the transaction context
            EBXMLTransactionContext trx = (EBXMLTransactionContext) mMessageContext.getCurrentTransactionContext();
            if (trx != null)
            {
                EBXMLOperationInfo opInfo = (EBXMLOperationInfo)  trx.getOperationInfo();
                if (opInfo != null)
                	opID =opInfo.getOpID();
            }
        }
        if (opID != null)
        {
        	IOperationBinding mOpBinding = null;
            // The invoker binding is looked up for the from and to participants. A
            // RuntimeException is treated as no binding, and the operation is then fetched by ID.
            try 
            {
                mOpBinding = getConfigReader().getBindingAsInvoker(obMessageContext.getFromParticipant(), obMessageContext.getToParticipant(), opID);
            }
            catch (RuntimeException e)
            {
                mOpBinding = null;
            }
    		Map overriddenOp = null;
            IOperationInfo opInfo;
    		if (mOpBinding == null)
            {
                opInfo = getConfigReader().getOperationById(opID);
            }
            else
            {
                opInfo = mOpBinding.getOperation();
                if (mOpBinding.isOperationInfoOverridden())
                {
                    overriddenOp = mOpBinding.getOverridingOperationInfo();
                }
            }
    		if (opInfo != null)
            {
        		Map opProperties = opInfo.getProperties();
    	        IPropertyValue propValue = null;
    	        // An overriding property on the binding takes precedence over the operation's own
    	        // "Service Infomation.service" property. With neither, AUX4 gets an empty string.
    	        if (overriddenOp != null)
    	        {
    	        	propValue = (IPropertyValue)overriddenOp.get("Service Infomation.service");
    	        }
    	        if (propValue == null)
    	        {
    	        	propValue = (IPropertyValue)opProperties.get("Service Infomation.service");
    	        }
    	        if (propValue != null){
    	        	service = (String) propValue.getValue();
    	        }
    	        // For requests, AUX3 holds the action name from the sync reply when one is
    	        // present, else the configured request action name.
    	        if(((EBXMLOBMsgContext)mMessageContext).getTransport().isRequest()) //request
    	        { 
    	        	if(mSyncReply!=null&&mSyncReply.getReplyMsg().getMessage() instanceof EBXMLSyncReplyContext)
    	        	{
    	        		obMessageContext.getAuditEntry().setAux3(((EBXMLSyncReplyContext)mSyncReply.getReplyMsg().getMessage()).getAction());
    	        	}
    	        	else{
    	        		obMessageContext.getAuditEntry().setAux3(opInfo.getRequestAction().getName());
    	        	}
    	        }
    	        else //response 
    	        {	
    	        	// For responses, AUX3 holds the response action name, replaced by Exception
    	        	// when the status code is not "200".
    	        	IActionInfo action = opInfo.getResponseAction();
    	        	if (action != null) 
    	        	{
    	        		obMessageContext.getAuditEntry().setAux3(action.getName());
    	        	}
    	        	if(!((EBXMLOBMsgContext)mMessageContext).getStatusCode().equals("200"))
    	        	{
    	        		obMessageContext.getAuditEntry().setAux3("Exception");
    	        	}
    	        }
    	        obMessageContext.getAuditEntry().setAux4(service);
            }
        }
    }
    /**
     * Builds the private smart-route information from the message context,
     * swapping from and to participants for responses.
     */
 	protected PrivateRequestInfo getPrivateSmartRouteInfo()
	{
		OBMessageContext mc = (OBMessageContext) getMessageContext();
		if (mc == null)
		{
			return null;
		}
		// The transport's request flag decides both direction and order. A request keeps from and
		// to and is outbound; a response swaps them and is inbound, so from A to B becomes from B
		// to A.
		boolean inited = mc.getTransport().isRequest();
		String protocol = mc.getProtocolName();
		String fromName = mc.getFromParticipantName();
		String toName = mc.getToParticipantName();
		if (!inited)
		{
			String s = null;
			s = fromName;
			fromName = toName;
			toName = s;
		}
		String opId = mc.getOperationID();
		String direction = inited ? "outbound"
				: "inbound";
		// Any missing part after the swap yields null rather than partial route information.
		if (protocol == null || fromName == null || toName == null
				|| opId == null)
		{
			return null;
		}
		PrivateRequestInfo pri = new PrivateRequestInfo(protocol, fromName,
				toName, direction, opId);
		return pri;
	}
	
	/**
	 * @param execStateID
	 * @param prevHints
	 * @param trace
	 */

	protected void validateCanTransact(String execStateID, int prevHints,
			BCTrace trace) {
		IConfigReader reader = this.mMessageContext.getConfigReader();
		IParticipant from = this.mMessageContext.getFromParticipant();
		IParticipant to = this.mMessageContext.getToParticipant();
		String protocol = this.mMessageContext.getProtocolName();
		StringBuffer reasons = new StringBuffer(512);

		// The reader is asked whether to and from, in that argument order, may transact over this
		// protocol, collecting failure reasons into the buffer. On failure the reasons are audited
		// as error 500 under REQUEST_FROM_PP or RESPONSE_FROM_PP by transport direction, traced,
		// and thrown as GtwyRuntimeException with status 500.
		if (!reader.canTransact(to, from, protocol, reasons)) {
			String errorMsg = reasons.toString();
			if (((EBXMLOBMsgContext) this.mMessageContext).getTransport()
					.isRequest()) {
				this.ebXMLAuditLogForError("REQUEST_FROM_PP",
						"500", errorMsg, trace);
			} else {
				this.ebXMLAuditLogForError("RESPONSE_FROM_PP",
						"500", errorMsg, trace);
			}
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException(
					"500", errorMsg);
			trace.trace(BCTraceLevel.DEBUG, gre);
			throw gre;
		}
	}
}
