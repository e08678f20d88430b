/*
 * Validates an inbound ebMS3 message from several angles, with one validator class per concern,
 * each returning a list of EBMS3MessageValidationError from complies(). Most validators first call
 * preValidating, which loads the "ebMS3" configuration reader into the shared m_configReader
 * field; they then cast the held object to the type they expect (an EBMS3Message, a MessageContext
 * that is also an EBMS3InboundMsgInterface, or an ebXML MessageHeader). The checks cover payload
 * references against body and attachments, From/To party ids against configured participants,
 * unsupported SOAP header names, To/From roles against the operation, service/agreement/action
 * resolution, message flags against the configured action, and time to live. Each error carries an
 * ebMS error code, category, severity, origin, an XPointer location and a status code looked up
 * through EBMS3Util.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.EBMS3Exception;
import com.tibco.ax.ebms3.ebxmltags.AgreementRef;
import com.tibco.ax.ebms3.ebxmltags.CollaborationInfo;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.From;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.PartInfo;
import com.tibco.ax.ebms3.ebxmltags.PartyId;
import com.tibco.ax.ebms3.ebxmltags.PartyInfo;
import com.tibco.ax.ebms3.ebxmltags.PayloadInfo;
import com.tibco.ax.ebms3.ebxmltags.To;
import com.tibco.ax.ebms3.ebxmltags.UserMessage;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.util.ComposedObjectValidator;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebms3.util.ObjectValidator;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.utils.URI;
import org.w3c.dom.Element;

public class EBMS3MessageAnalyzer {

	static public void getSoapValidator(ComposedObjectValidator v,
			EBMS3Message msg) {
	}

	/**
	 * Base for the validators here: holds the object under test and the configuration reader, and
	 * gives subclasses the shared preValidating step that must run before m_configReader is read.
	 */
	public static abstract class DefaultValidator implements ObjectValidator {

		/**
		 * Object under validation; its runtime type depends on the subclass, which casts it in
		 * complies() without checking, so passing the wrong type fails with a ClassCastException.
		 */
		Object obj;
		/**
		 * Filled by getIConfigReader during preValidating; subclasses that read it (party lookups,
		 * bindings) rely on preValidating having run first in the same complies() call.
		 */
		IConfigReader m_configReader;

		/**
		 * Asks the runtime bootstrap's repository for the reader registered as "ebMS3" on every
		 * call, and caches the result in the field as well as returning it.
		 */
		protected IConfigReader getIConfigReader() {
			IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
			m_configReader = repo.getReader("ebMS3");
			return m_configReader;
		}
		
		// returns an error when no configuration reader is available
		protected EBMS3MessageValidationError preValidating(){
			EBMS3MessageValidationError error = null;
			// Refreshes the shared field here so that any later lookup in the subclass uses the
			// reader fetched for this validation.
			m_configReader=getIConfigReader();
			if (m_configReader == null) {
				// With no reader the subclass must stop, since lookups through m_configReader
				// would otherwise fail on null.
				error = new EBMS3MessageValidationError("EBMS3-173102");
			}
			return error;
		}

		public Object getObject() {
			return obj;

		}

		public void setObject(Object obj) {
			this.obj = obj;
		}

	}

	/**
	 * Checks that every PartInfo href in the user message points at a payload that is really
	 * present, in the SOAP body for "#" refs or among the attachments for "cid:" refs, and on
	 * success drops attachments that no PartInfo refers to.
	 */
	public static class PayloadInfoValidator extends DefaultValidator {

		public PayloadInfoValidator(Object obj) {
			this.obj = obj;
		}

		/**
		 * Returns null, not an empty list, when the message has no user message or no PayloadInfo;
		 * otherwise returns a list that is empty on success. The message itself may be changed:
		 * attachments and body can be removed.
		 */
		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();

			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}
			
			EBMS3Message msg = (EBMS3Message) obj;
			
			String errMsg = "";
			String errLoc = "";
			// Signal-only messages carry no payload to check, so the caller gets null here.
			if (!msg.hasUserMessage())
				return null;
			UserMessage umsg = msg.getUserMessage();

			MessageInfo msgInfo = umsg.getMessageInfo();
			String messageId = msgInfo.getMessageId();
			
			PayloadInfo payloadInfo = umsg.getPayloadInfo();

			/* if payloadInfo is not present,
			 * 1. delete attachments and body data if any
			 * 2. no need any check
			 */
			if (payloadInfo == null) {
				// remove any attachements on the message
				if (msg.getAttachements() != null
						&& msg.getAttachements().size() > 0) {
					// With no PayloadInfo the message declares no payloads, so any attachments are
					// discarded in place on the message's own list.
					msg.getAttachements().clear();
				}
				// remove body section
				if (msg.getBodyElement() != null) {
					msg.setBodyElement(null);
				}

				return null;
			}

			String idInSoapBody = msg.getIdInSoapBody();
			Object bodyElement=msg.getBodyElement();
			
			// When PartInfo entries exist but the message has neither a body element nor an
			// attachment, one EBMS:0011 error is returned and no per-part check runs.
			if (bodyElement==null && (msg.getAttachements()==null || msg.getAttachements().size()==0)  ) {
				String[] params = { "Not find any payload in SOAP Body or SOAP w/Attachments " };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173118");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173118", params);
				errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)";
				error = new EBMS3MessageValidationError("EBMS:0011",
						"ExternalPayloadError", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageId);
				error.setDescription(statusMsg);
				error.setErrorDetail(errLoc);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				errorList.add(error);
				return errorList;
			}

			List<PartInfo> patInfos = payloadInfo.getPartInfo();
			// Each PartInfo is checked on its own and each failing one adds its own error, so
			// several bad parts give several errors; blank hrefs and hrefs with any other scheme
			// are skipped.
			for (int i = 0, s = patInfos.size(); i < s; i++) {
				PartInfo patInfo = patInfos.get(i);
				String href = patInfo.getHref();
				// 1. if there is "href"
				// 2. the "href" refer to a local SOAP Body section referance if it start with "#"
				// 3. the "href" refer to a payload in the SOAP w/attachments if it start with "cid:"
				// 4. ignore the "href" if it don't start with "#" or "cid:"
				// 5. can find the payload in SOAP Body or SOAP w/attachments
				if (StringUtils.isBlank(href))
					continue;
				
				// A "#" href names an id in the SOAP body; for "#p1" the lookup id becomes "p1".
				// It matches if it equals the id recorded for the SOAP body, or if the body (a DOM
				// Element or a String) holds content with that id.
				if (href.startsWith("#")) {
					href = href.substring(1);
					boolean hasElementWithCurrentHref=false;
					if (StringUtils.isNotBlank(idInSoapBody) && StringUtils.equals(href, idInSoapBody)) {
						hasElementWithCurrentHref = true;
					}
					
					if (bodyElement instanceof Element) {
						if (EBMS3Util.isElementExistWithId((Element) bodyElement, href)) {
							hasElementWithCurrentHref = true;
						}
					}
					else if (bodyElement instanceof String) {
						if (EBMS3Util.isFileContentExistWithId((String)bodyElement, href)) {
							hasElementWithCurrentHref = true;
						}
					}
					
					if (hasElementWithCurrentHref) continue;
					// The PartInfo position in the XPointer is i+1 because XPointer indexes start
					// at 1, so the first part (i = 0) is reported as PartInfo[1].
					errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:PayloadInfo)/eb:PartInfo["+(i+1)+"])";
					String[] params = { "Can't find any payload in SOAP Body mash with the PartInfo:  " + href };
					String statusCode=EBMS3Util.getErrorCode("EBMS3-173126");
					String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173126", params);

					error = new EBMS3MessageValidationError("EBMS:0011",
							"ExternalPayloadError", "failure", "Content");
					error.setOrigin("ebMS");
					error.setRefToMessageInError(messageId);
					error.setDescription(statusMsg);
					error.setErrorDetail(errLoc);
					error.setErrorMsg(statusMsg);
					error.setM_errorCode(statusCode);
					errorList.add(error);
				}
				else if (href.startsWith("cid:")) {
					// Strips the four-character "cid:" prefix, so "cid:abc" is looked up as
					// attachment content id "abc".
					href = href.substring(4);
					//check attachments
					if (msg.containAttachement(href))
						continue;
					
					errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:PayloadInfo)/eb:PartInfo["+(i+1)+"])";
					String[] params = { "Can't find any payload in SOAP w/Attachments mash with the PartInfo:  " + href };
					String statusCode=EBMS3Util.getErrorCode("EBMS3-173126");
					String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173126", params);
					
					error = new EBMS3MessageValidationError("EBMS:0011",
							"ExternalPayloadError", "failure", "Content");
					error.setOrigin("ebMS");
					error.setRefToMessageInError(messageId);
					error.setDescription(statusMsg);
					error.setErrorDetail(errLoc);
					error.setErrorMsg(statusMsg);
					error.setM_errorCode(statusCode);
					errorList.add(error);
				}
			} // end of check all patInfo

			// Attachments are pruned only when every part check passed, so a failing message keeps
			// its attachments unchanged.
			if (errorList.size() <= 0) {
				//validation successfully,
				//ignore and remove any attachement payload if it don't contain on the part info 
				List<BCAttachmentData> payloads = msg.getAttachements();
				// Walks the attachment list backwards so that removing an entry does not shift the
				// entries still to be visited; a null list starts the index at -1 and skips the
				// loop.
				for (int i=(payloads==null?-1:payloads.size()-1); i>=0; i--) {
					BCAttachmentData payload = payloads.get(i);
					boolean isPayloadInPartInfo=false;
					for (int j=0, s=patInfos.size(); j<s; j++) {
						PartInfo patInfo = patInfos.get(j);
						String href = patInfo.getHref();
						// Matching is by suffix: href "cid:abc" keeps the attachment whose content
						// id is "abc", and a "#abc" href would match it too.
						if(StringUtils.isNotBlank(href) && href.endsWith(payload.contentID())) {
							isPayloadInPartInfo=true;
							break;
						}
					}
					// Removes by object from the message's own list, so the pruning shows in the
					// message seen by later processing.
					if (!isPayloadInPartInfo) payloads.remove(payload);
				}
			}

			return errorList;
		}
	}

	/**
	 * Performs only the configuration-reader check, so the list it returns is either empty or
	 * holds that single error.
	 */
	public static class MessageOrderValidator extends DefaultValidator {

		public MessageOrderValidator(Object obj) {
			this.obj = obj;
		}

		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();

			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}

			return errorList;
		}
	}

	/**
	 * Checks that the From party ids resolve to an active non-host participant and the To party
	 * ids to an active host.
	 */
	public static class PartyIdValidator extends DefaultValidator {

		public PartyIdValidator(Object obj) {
			this.obj = obj;
		}

		/**
		 * Returns null for a null message or one without a user message; otherwise returns up to
		 * two errors, one for From and one for To. PartyInfo, From and To are read without null
		 * checks, so they must be present.
		 */
		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();
			
			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}
			
			EBMS3Message msg = (EBMS3Message) obj;
			// The cast above passes null through, so a null message reaches this check instead of
			// failing there.
			if (msg == null)
				return null;
			if (!msg.hasUserMessage())
				return null;
			UserMessage umsg = msg.getUserMessage();

			// PartyInfo is required
			PartyInfo partyInfo = umsg.getPartyInfo();

			// From
			From from = partyInfo.getFrom();
			To to = partyInfo.getTo();

			List<PartyId> fromLists = from.getPartyId();
			String fromRole = from.getRole();
			List<PartyId> toLists = to.getPartyId();
			String toRole = to.getRole();

			//validate party info here
			EBMS3MessageValidationError fromError = validatePartInfo(
					fromLists, false, "ANONYMOUS".equals(fromRole));
			if (fromError!=null) errorList.add(fromError);
			EBMS3MessageValidationError toError = validatePartInfo(toLists, true,
					"ANONYMOUS".equals(toRole));
			if (toError!=null) errorList.add(toError);
			
			return errorList;
		}

		/**
		 * Resolves the participant for a list of PartyIds and returns a single error, or null when
		 * the resolved participant has the expected host/partner category and is active.
		 */
		public EBMS3MessageValidationError validatePartInfo(List<PartyId> list, boolean isHost,
				boolean isRoleAnonymous) {
			EBMS3MessageValidationError error = null;

			boolean errorOccured = false;
			IParticipant participaint=null;
			String id = "";
			// Each PartyId is looked up in turn and the last one that resolves wins; with [A
			// unknown, B known] the participant is B. The id kept for the error text is the value
			// of the last PartyId in the list, whether it resolved or not.
			for (Iterator<PartyId> i = list.iterator(); i.hasNext();) {
				PartyId partyId = i.next();
				String domain = partyId.getType();
				id = partyId.getValue();
				// An untyped PartyId is looked up under the domain name "NULL".
				if (StringUtils.isBlank(domain)) domain = "NULL";
				IParticipant thisParticipaint = m_configReader.getParticipantByDomainId(domain, id);
				//get default host, for this receiver role is anonymous, maybe not configured in CC-admin as a participant
				if (isHost && isRoleAnonymous) thisParticipaint = m_configReader.getDefaultHost();
				if (thisParticipaint!=null) participaint = thisParticipaint;
			}

			// An empty list leaves the participant null and id as "", which yields the error. The
			// category test requires HOST flavor exactly when isHost is true, so a From id that
			// resolves to a host also fails.
			if(participaint==null
					|| errorOccured 
					|| !(isHost==BCEnumeration.sameAs(BCParticipantCategory.HOST,participaint.getFlavor())) 
					|| !participaint.isActive())
			{
				String errMsg = "";
				String errorCode = "EBMS:0003";
				String location = "";
				if (!isHost) {
					location = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" 
						+ "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:From)";
						errMsg = "Partner cannot be found by the From PartyID:" + id+ " in received message";

				}
				else {
					location = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" 
						+ "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:To)";
						errMsg = "Host cannot be found by the To PartyID:" + id+ " in received message";

				}

				String[] params = { errMsg };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173127");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173127", params);

				error = new EBMS3MessageValidationError(errorCode,
						"ValueInconsistent", "failure", "Content");
				error.setOrigin("ebMS");
				// No message id is set as the reference here, unlike most other errors in this
				// document, and the error asks for a synchronous reply.
				error.setRefToMessageInError(null);
				error.setDescription(statusMsg);
				error.setErrorDetail(location);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				error.setNeedSyncReply(true);
			}

			return error;
		}
	}

	/**
	 * Reports each SOAP header element whose name is not one of the supported ones as a separate
	 * EBMS:0008 FeatureNotSupported error.
	 */
	public static class FeatureNotSupportedValidator extends DefaultValidator {

		public FeatureNotSupportedValidator(Object obj) {
			this.obj = obj;
		}

		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();

			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}
			
			EBMS3Message msg = (EBMS3Message) obj;
			
			MessageInfo msgInfo=null;
			// The message id comes from the user message when there is one and from the signal
			// message otherwise, so the message is expected to carry one of the two.
			if(msg.hasUserMessage()) msgInfo=msg.getUserMessage().getMessageInfo();
			else msgInfo=msg.getSignalMessage().getMessageInfo();
			String messageId=null;
			// A missing MessageInfo leaves messageId null, and errors are then raised with no
			// referenced message.
			if (msgInfo!=null) messageId=msgInfo.getMessageId();
			
			List<String> soapHeaderNames=msg.getAllSOAPHeaderElementName();
			//only Messaging, Security and Reliability headers are supported
			for (int i=0, s=soapHeaderNames.size(); i<s; i++ ) {
				String key = soapHeaderNames.get(i);
				// Names are compared exactly and case-sensitively against local header names; two
				// unknown headers produce two errors.
				if ("Messaging".equals(key) 
						|| "Security".equals(key)
						|| "Reliability".equals(key)) {
					continue;
				}
				String errMsg = "This feature is not supported.";
				String errLoc = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)"; 
				String[] params = { errMsg };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173991");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173991", params);
				error = new EBMS3MessageValidationError("EBMS:0008",
						"FeatureNotSupported", "failure", "Unpackaging");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageId);
				error.setDescription(statusMsg);
				error.setErrorDetail(errLoc);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				errorList.add(error);
			}
			return errorList;
		}
	}

	/**
	 * Only the configuration-reader check can produce an error; the header elements are read but
	 * no result of that call is checked.
	 */
	public static class VersionValidator extends DefaultValidator {

		public VersionValidator(Object obj) {
			this.obj = obj;
		}

		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();
			
			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}
			
			EBMS3Message msg = (EBMS3Message) obj;
			msg.getHeaderElements();

			return errorList;
		}
	}

	/*
	 * check the To and From roles of the received message against the
	 * initiating and responding roles of the operation. No validation is
	 * needed for a synchronous two-way exchange or a pull exchange when the
	 * To role is anonymous.
	 * 
	 * this validator need message and transaction-context
	 */
	public static class RoleValidator extends DefaultValidator {

		/**
		 * The object must be a MessageContext that also implements EBMS3InboundMsgInterface,
		 * because complies() casts it to both.
		 */
		public RoleValidator(Object obj) {
			this.obj = obj;
		}

		/**
		 * Runs without preValidating and uses no configuration reader: roles come from the
		 * transaction's operation info and the message interface. Returns up to two errors, one
		 * for the To role and one for the From role.
		 */
		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();

			MessageContext msgc =(MessageContext)obj;
		
			EBMS3TransactionContext trContext =
			         (EBMS3TransactionContext) msgc.getCurrentTransactionContext();
		
			EBMS3InboundMsgInterface mx = (EBMS3InboundMsgInterface) obj;

			String errMsg = "";
			String errMsgXp = "";
			EBMS3OperationInfo opinfo = trContext.getOperationInfo();
			opinfo.getOperationType();
			int pullState = trContext.getPushPullState();
			// The check is skipped only when the To role is ANONYMOUS and one of these holds: a
			// two-way operation with a synchronous request reply pattern, push/pull state 3 or 4,
			// or a host-initiated pull transaction.
			if ( 
					(
							(opinfo.isTwoWayTransaction() && "synchronous".equals(trContext.getRequestAction().getResponseReplyPattern()) )
					|| 
					(3==pullState || 4==pullState)
					|| 
					("pullTransaction".equals (opinfo.getOperationType()) && trContext.isHostInitiated() )
					) 
					&& 
					("ANONYMOUS".equals(mx.getToRole()) )  ) {
				return errorList;//no valiation needed
			}

			// The expected To role depends on who started the exchange: host initiated means the
			// host's InitiatingRole is expected, partner initiated means the RespondingRole. A
			// null To role is compared as "", so a missing role fails unless the configured role
			// is also empty or null.
			if (
					(trContext.isHostInitiated() && 
							!StringUtils.equals(opinfo.getInitiatingRole(), (mx.getToRole()==null?"":mx.getToRole())))
					||
					(!trContext.isHostInitiated() && 
									!StringUtils.equals(opinfo.getRespondingRole(), (mx.getToRole()==null?"":mx.getToRole())))
									) {
				// Example: host initiated with InitiatingRole "Buyer" and a received To role of
				// "Seller" reaches this error.
				errMsg = "The toRole value in received message doesn't match the local configuration";
				errMsgXp = "xpointer(//S12:Envelope/S12:Header/eb:To/eb:Role)";
				String[] params = { errMsg };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173129");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173129", params);

				error = new EBMS3MessageValidationError("EBMS:0003",
						"ValueInconsistent", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(mx.getMessageID());
				error.setDescription(statusMsg);
				error.setErrorDetail(errMsgXp);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				errorList.add(error);
			}
			// The From role is checked against the opposite role to the To check, and both checks
			// run independently, so a message can fail both.
			if (
					(!trContext.isHostInitiated() 
							//partner initiated: From.role is the InitiatingRole
							&& !StringUtils.equals(opinfo.getInitiatingRole(), (mx.getFromRole()==null?"":mx.getFromRole())))
							||
							(trContext.isHostInitiated() 
									//host initiated: From.role is the RespondingRole
									&& !StringUtils.equals(opinfo.getRespondingRole(), (mx.getFromRole()==null?"":mx.getFromRole())))) {
				errMsg = "The fromRole value in received message doesn't match the local configuration";
				errMsgXp = "xpointer(//S12:Envelope/S12:Header/eb:From/eb:Role)";
				String[] params = { errMsg };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173129");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173129", params);

				error = new EBMS3MessageValidationError("EBMS:0003",
						"ValueInconsistent", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(mx.getMessageID());
				error.setDescription(statusMsg);
				error.setErrorDetail(errMsgXp);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				errorList.add(error);
			}
			return errorList;
		}
	}

	/*
	 * 1. check an untyped Service and an untyped AgreementRef are URIs.
	 * 2. check AgreementRef, when provided, against the configured agreement.
	 * 3. check an action can be resolved for the Service and Action.
	 * 
	 * This validator need msgContext
	 */
	public static class OperationValidator extends DefaultValidator {

		/**
		 * Message context whose transaction context decides push or pull resolution order and
		 * whose direction is passed to operation resolution.
		 */
		private MessageContext mc=null;
		public OperationValidator(Object obj, MessageContext mc) {
			this.obj = obj;
			this.mc=mc;
		}

		/**
		 * Collects errors for a missing business agreement, an AgreementRef that does not match
		 * the derived CPA id, and an unresolvable action. URI or resolution exceptions are not
		 * reported separately; they only force the final action error.
		 */
		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();
			
			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}
	
			EBMS3Message msg = (EBMS3Message) obj;

			// UserMessage is required in each ebxml 3.0 userMessage
			UserMessage umsg = msg.getUserMessage();

			MessageInfo msgInfo = umsg.getMessageInfo();
			String messageId = msgInfo.getMessageId();
			
			/* Obtain the 'To' party information */
			To to = umsg.getPartyInfo().getTo();
			// Only the first PartyId of To is used, so the list must hold at least one entry or
			// get(0) throws.
			PartyId partyId = (PartyId)to.getPartyId().get(0);
			//use the first element in list as the PartyId
			String toRole = to.getRole();

			// isEmpty is used here, so a type made only of whitespace is looked up as given rather
			// than as "NULL".
			IParticipant toParticipaint =
			          m_configReader.getParticipantByDomainId(
			              StringUtils.isEmpty(partyId.getType())
			                  ? "NULL"
			                  : partyId.getType(),
			                  partyId.getValue());
			// The default host is used only when the To lookup found nothing and the role is
			// exactly ANONYMOUS.
			if (toParticipaint==null && "ANONYMOUS".equals(toRole)) {
				toParticipaint = m_configReader.getDefaultHost();
			}
			/* Obtain the 'From' Party information*/
			partyId = (PartyId)umsg.getPartyInfo().getFrom().getPartyId().get(0);
			//use the first element in list as the PartyId
			IParticipant fromParticipaint =
			          m_configReader.getParticipantByDomainId(
			              StringUtils.isEmpty(partyId.getType())
			                  ? "NULL"
			                  : partyId.getType(),
			                  partyId.getValue());

			/* Test to see if we have any kind of business agreement etc between the two partner profiles */
			if( !EBMS3Util.checkBizAgreement(fromParticipaint, toParticipaint ) )
			{

				// A participant that was not found appears with an empty name in the text.
				String errMsg = "Partner: " + (fromParticipaint==null?"":fromParticipaint.getName()) + ", and Host: " + (toParticipaint==null?"":toParticipaint.getName()) + ", no ebms3 protocol binding in active Business Agreement.";
				String[] params = { errMsg };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173128");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173128", params);

				String location = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:Messaging/eb:UserMessage/eb:CollaborationInfo/eb:Service)"; 
				
				error = new EBMS3MessageValidationError("EBMS:0001",
						"ValueNotRecognized", "failure", "Content");
				error.setOrigin("ebMS");
				error.setRefToMessageInError(messageId);
				error.setDescription(statusMsg);
				error.setErrorDetail(location);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				errorList.add(error);
			}	  

    
			//test to see if the service is OK or not
			CollaborationInfo colla = umsg.getCollaborationInfo();
			String serviceType = colla.getService().getType();
			String service = colla.getService().getValue();
			String action = colla.getAction();
			AgreementRef aRef = colla.getAgreementRef();
			String pmode = (aRef==null)?null:aRef.getPmode();
			boolean errorOccured = false;
			// An untyped Service value must parse as a URI; a parse failure only sets
			// errorOccured, which surfaces as the action error at the end.
			if  ( StringUtils.isBlank(serviceType) ) {
				//an untyped service must be a URI
				try {
				  new URI(umsg.getCollaborationInfo().getService().getValue() );
				}
				catch (URI.MalformedURIException e) {
					e.printStackTrace();
					errorOccured=true;					
				}
			}
			// Likewise an AgreementRef without a type must parse as a URI; an absent AgreementRef
			// skips this check.
			if (aRef!=null && StringUtils.isBlank(aRef.getType()) ) {
				//an untyped agreementRef must be a URI
				try {
				  new URI(aRef.getValue());
				}
				catch (URI.MalformedURIException e) {
					e.printStackTrace();
					errorOccured=true;
				}
				
			}

			// The CPA id is derived in order: the From partner's binding view specificationID when
			// it overrides the base, else the partner's enabled ebMS3 specificationID if set; then
			// the resolved operation's AgreementRef replaces it when non-blank; finally the
			// agreement's display name fills it if it is still blank.
			String cpaID=null;
			IBizAgreement agreement = null;
    // Bindings and the agreement are looked up only when both participants were found; otherwise
    // agreement stays null, which skips the AgreementRef check and leaves actionInfo null.
    if ((fromParticipaint != null) && (toParticipaint != null)) 
    {
		IProtocolBinding prob = m_configReader.getProtocolBinding (fromParticipaint,toParticipaint);

       if( prob != null ) 
       {
         agreement = prob.getAgreement(); 
         if( agreement != null ) 
         {
           // return cpaname value as cpaid #select a protocol settings
           IProtocolBinding pb = agreement.getBindingByName("ebMS3");
           // The view is taken for the From participant, since the CPA id comes from the partner
           // side's settings.
           IProtocolBindingView tpView = pb.getView( fromParticipaint );
			if ( tpView.isOverrideBase() ) {
				//CPAID get from partner settings
				cpaID = tpView.getPropertyByName("specificationID").getValue().toString();
			}
			else {
				// use the partner's enabled protocol settings
				Map props= fromParticipaint.getEnabledProtocolByName("ebMS3").getProperties();
				// The property is read twice: once to test for null and once to take its value.
				if (((IPropertyValue)props.get("specificationID"))!=null) {
							cpaID = ((IPropertyValue)props.get("specificationID")).getValue().toString();
				}
			}
				
				try {
					EBMS3OperationInfo opInfo = null;
					boolean isPull=false;
					TransactionContext trCtx = mc.getCurrentTransactionContext();
					if (trCtx instanceof EBMS3TransactionContext) {
						EBMS3TransactionContext ebTrCtx = (EBMS3TransactionContext)trCtx;
						int pullState = ebTrCtx.getPushPullState();
						// Push/pull states 3 and 4 count as pull here, and a pull swaps the
						// participant order passed to resolution: From first instead of To first.
						if (3==pullState || 4==pullState) isPull=true;
					}
					if (isPull) {
						opInfo = EBMS3Util.resolveWhatOperationToUse(fromParticipaint, toParticipaint, serviceType, service, action, pmode, mc.getDirection());
					}
					else {
						opInfo = EBMS3Util.resolveWhatOperationToUse(toParticipaint, fromParticipaint, serviceType, service, action, pmode, mc.getDirection());
					}
					if (opInfo!=null) {
						String localARefValue=opInfo.getAgreementRef();
						if (StringUtils.isNotBlank(localARefValue)) {
							cpaID=localARefValue;
						}
					}
				} catch (EBMS3Exception e) {
					// A failure to resolve the operation leaves the CPA id from the earlier steps
					// in place and forces the final action error.
					e.printStackTrace();
					errorOccured=true;
				}

           if(StringUtils.isBlank(cpaID)){
	           cpaID= agreement.getDisplayName();
          }

        } //agreement != null
       }
     } // fromParticipaint != null, toParticipaint != null
		//valid the agreementRef

			if ((agreement != null) && (aRef!=null) ) 
			{
				// Comparison is exact and case-sensitive: a derived id "cpa-1" against a received
				// "CPA-1" adds this error.
				if (!StringUtils.equals(cpaID, aRef.getValue()) ) {
					String[] params = { "AgreementRef" };
					String statusCode=EBMS3Util.getErrorCode("EBMS3-173119");
					String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173119", params);

					String location = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:Messaging/eb:UserMessage/eb:CollaborationInfo/eb:Service)"; 
					error = new EBMS3MessageValidationError("EBMS:0001",
							"ValueNotRecognized", "failure", "Content");
					error.setOrigin("ebMS");
					error.setRefToMessageInError(messageId);
					error.setDescription(statusMsg);
					error.setErrorDetail(location);
					error.setErrorMsg(statusMsg);
					error.setM_errorCode(statusCode);
					errorList.add(error);
				}
			}

			IActionInfo actionInfo=null;
			// The action is resolved only when an agreement exists; without one actionInfo stays
			// null and the error below is always added.
			if (agreement!=null) {
				try {
					//Get and validate ActionInfo here
					actionInfo=EBMS3Util.resolveWhatActionToUse(toParticipaint, fromParticipaint, 
							serviceType, service, action, pmode);
				} catch (EBMS3Exception e) {
					e.printStackTrace();
					errorOccured=true;
				}
			}
			
  			// Reached by a missing action and also by any earlier URI or resolution failure, so
  			// one error can stand for several causes; the service, action and pmode go into the
  			// description parameters.
  			if (actionInfo==null || errorOccured) {
  				String location = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:Messaging/eb:UserMessage/eb:CollaborationInfo/eb:Service)"; 
  				String[] params = { 
  						service,
  						action,
  						pmode,
  						"Not find any operation by them from partner: " + (fromParticipaint==null?"":fromParticipaint.getName())+"."
  				};
  				String statusCode=EBMS3Util.getErrorCode("EBMS3-173110");
  				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173110",params);
  				error = new EBMS3MessageValidationError("EBMS:0001",
  						"ValueNotRecognized",
  						"failure",
  						"Content");
  				error.setOrigin("ebMS");
  				error.setRefToMessageInError(messageId);
  				error.setDescription(statusMsg);
  				error.setErrorDetail(location);
  				error.setErrorMsg(statusMsg);
  				error.setM_errorCode(statusCode);
  				errorList.add(error);
  			}

	        return errorList;
		}
	}

	/*
	 * 1. test configured 'DuplicateElimination' is same as it in PModes 2. test
	 * configured 'AckRequested' is same as it in PModes 3. test configured
	 * 'AckRequestSigned' is same as it in PModes
	 * 
	 * This validator need selected PModes
	 */

	public static abstract class SettingInconsistentValidator extends DefaultValidator {

		public SettingInconsistentValidator(Object obj) {
			this.obj = obj;
		}

		/**
		 * Returns the error for a mismatch, or null when message and configuration agree.
		 */
		protected abstract EBMS3MessageValidationError settingValiator(
				EBMS3Action actionSettings,EBMS3InboundMsgInterface mx);

		/**
		 * The object must be a MessageContext that also implements EBMS3InboundMsgInterface, since
		 * it is cast to both; the result holds at most one error.
		 */
		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();
			
			error = preValidating();
			if (error!=null) {
				errorList.add(error);
				return errorList;
			}
			
			MessageContext msgc =(MessageContext)obj;
			
			EBMS3TransactionContext trContext =
		         (EBMS3TransactionContext) msgc.getCurrentTransactionContext();
			
			EBMS3InboundMsgInterface mx = (EBMS3InboundMsgInterface) obj;

			EBMS3Action actionSettings = null;
			
			// The current process action is taken from the transaction context and handed to the
			// subclass together with the message interface.
			actionSettings= EBMS3Util.getCurrentProcessAction(trContext);
			error = settingValiator(actionSettings,mx);
			if (error!=null) errorList.add(error);
			return errorList;
		}
	}

	public static class SettingInconsistentValidator4DuplicateElimination extends
			SettingInconsistentValidator {
		public SettingInconsistentValidator4DuplicateElimination(
				Object obj) {
			super(obj);
		}
		protected EBMS3MessageValidationError settingValiator(
				EBMS3Action actionSettings, EBMS3InboundMsgInterface mx) {
			// Compares the duplicate-elimination flag of the wrapped message with the one on the
			// inbound interface; the action settings are read only to build the text, so they must
			// be non-null when a mismatch occurs.
			if (mx.getMessage().isDupEliminationNeeded() != mx.isDupElimination()) 
			{
				// Example: the incoming flag is false and the setting is true, giving
				// "'DuplicateElimination' not requested in the incoming message but specified as
				// 'true' in the configuration."
				String errMsg = "'" + "DuplicateElimination" + "' "
				+ (mx.isDupElimination() ? "" : "not ")
				+ "requested in the incoming message "
				+ "but specified as '" + actionSettings.getDupElimination() + "' "
				+ "in the configuration.";
				EBMS3MessageValidationError error=null;
				// The error is built from code EBMS3-173109 with the text as its parameter,
				// category "Inconsistent" and severity "error".
				error=new EBMS3MessageValidationError("EBMS3-173109", new String[] { errMsg }, "Inconsistent", "error",
						"xmlns(S12=http://www.w3.org/2003/05/soap-envelope)xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)wsrRequest/wsr:DuplicateElimination)",
						errMsg);
				String statusMsg="";
				String[] params = {errMsg};
				// The status code set on the error comes from EBMS3-173991, not from the code the
				// error was built with.
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173991");
				statusMsg=EBMS3Util.getErrorDescription("EBMS3-173991", params);
				error.setM_errorCode(statusCode);
				return error;
			}
			return null;
		}
	}

	public static class SettingInconsistentValidator4AckRequested extends
			SettingInconsistentValidator {
		public SettingInconsistentValidator4AckRequested(
				Object obj) {
			super(obj);
		}
		protected EBMS3MessageValidationError settingValiator(EBMS3Action actionSettings,
				EBMS3InboundMsgInterface mx) {
			// Same pattern as duplicate elimination, applied to the acknowledgement-requested
			// flags; the text quotes the action's AckRequested setting.
			if (mx.getMessage().isAckNeeded() != mx.isAckRequested()) {
				String errMsg = "'" + "AckRequested" + "' "
				+ (mx.isAckRequested() ? "" : "not ")
				+ "requested in the incoming message "
				+ "but specified as '" + actionSettings.getAckRequested() + "' "
				+ "in the configuration. ";
				EBMS3MessageValidationError error=null;
				error=new EBMS3MessageValidationError("EBMS3-173109", new String[] { errMsg }, "Inconsistent", "error",
						"xmlns(S12=http://www.w3.org/2003/05/soap-envelope)xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:AckRequested)",
						errMsg);
				String statusMsg="";
				String[] params = {errMsg};
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173991");
				statusMsg=EBMS3Util.getErrorDescription("EBMS3-173991", params);
				error.setM_errorCode(statusCode);
				return error;
			}
			return null;
		}
	}

	public static class SettingInconsistentValidator4AckRequestedNR extends
			SettingInconsistentValidator {
		public SettingInconsistentValidator4AckRequestedNR(
				Object obj) {
			super(obj);
		}
		protected EBMS3MessageValidationError settingValiator(EBMS3Action actionSettings,
				EBMS3InboundMsgInterface mx) {
			// Compares the signed-acknowledgement flags and quotes the action's
			// RequireNrMshReceipt setting in the text.
			if (mx.getMessage().isAckSignedNeeded() != mx.isAckRequireSigned()) {
				String errMsg = "'" + "AckRequested" + "' signature requested"
				+ (mx.isAckRequireSigned() ? "" : "not")
				+ " in the incoming message "
				+ "but specified as '" + actionSettings.getRequireNrMshReceipt() + "' "
				+ "in the configuration.";
				EBMS3MessageValidationError error=null;
				error=new EBMS3MessageValidationError("EBMS3-173109", new String[] { errMsg }, "Inconsistent", "error",
						"xmlns(S12=http://www.w3.org/2003/05/soap-envelope)xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)xpointer(//S12:Envelope/S12:Header/eb:AckRequested)",
						errMsg);
				String statusMsg="";
				String[] params = {errMsg};
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173991");
				statusMsg=EBMS3Util.getErrorDescription("EBMS3-173991", params);
				error.setM_errorCode(statusCode);
				return error;
			}
			return null;
		}
	}
	
	public static class SettingInconsistentValidator4Signature extends
	SettingInconsistentValidator {
public SettingInconsistentValidator4Signature(
		Object obj) {
	super(obj);
}
protected EBMS3MessageValidationError settingValiator(EBMS3Action actionSettings,
		EBMS3InboundMsgInterface mx) {
	// Compares whether the wrapped message needs non-repudiation with whether the inbound message
	// is signed; a mismatch either way gives one EBMS3-173505 error.
	if (mx.getMessage().isNRNeeded() != mx.isSigned()) {
		String szDocNS = "SOAP-ENV";
			// The location matches a Signature child of the header, whether its name has a
			// namespace prefix or not.
			String sigLocation = "/" + szDocNS + ":" + "Envelope" + "/" + szDocNS + ":" + "Header" + "/" + "*[substring-after(name(),\":\")='Signature' or name()='Signature']";
			// An unsigned message that needs a signature reports the missing element; a signed one
			// that does not need it reports that no signature is required.
			String errMsg = !mx.isSigned() ? "Missing Signature element in envelope (" + sigLocation + ")" : "Signature element not required in CPA";
			EBMS3MessageValidationError error=null;
			error=new EBMS3MessageValidationError("EBMS3-173505",
					new String[] { mx.getService(), mx.getAction(), errMsg }, "Inconsistent", "error", sigLocation,
					errMsg);
			String statusMsg="";
			String[] params = {errMsg};
			String statusCode=EBMS3Util.getErrorCode("EBMS3-173991");
			statusMsg=EBMS3Util.getErrorDescription("EBMS3-173991", params);
			error.setM_errorCode(statusCode);
			return error;
	}
	return null;
}
}

	/**
	 * Checks the ebXML MessageHeader's TimeToLive against the current time; it skips preValidating
	 * and needs no configuration reader.
	 */
	public static class TimeToLiveValidator extends DefaultValidator {
		public TimeToLiveValidator(Object obj) {
			this.obj = obj;
		}

		public List<EBMS3MessageValidationError> complies() {
			EBMS3MessageValidationError error = null;
			List<EBMS3MessageValidationError> errorList = new ArrayList<EBMS3MessageValidationError>();
			// The object must be a MessageHeader whose message data carries a TimeToLive, since
			// both are read without null checks.
			MessageHeader messageHeader = (MessageHeader) obj;
			GregorianCalendar currentdate= new GregorianCalendar();
			currentdate.setTime(new Date());
			// Expiry is strict: a TimeToLive equal to the current instant still passes, and only
			// one earlier than now adds the error.
			if (messageHeader.getMessageData().getTimeToLive().toGregorianCalendar().before(currentdate)){
				String errMsg= "Time To Live expired";
				String[] params = { errMsg };
				String statusCode=EBMS3Util.getErrorCode("EBMS3-173991");
				String statusMsg=EBMS3Util.getErrorDescription("EBMS3-173991",params);
				String errMsgXp = "xmlns(S12=http://www.w3.org/2003/05/soap-envelope)" + "xmlns(eb=http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/)"+"wsr:Request/wsr:TimeToLive)";
				error = new EBMS3MessageValidationError("EBMS:0004",
						"Other", "failure", "Content");
				error.setOrigin("ebMS");
				error.setDescription(statusMsg);
				error.setErrorDetail(errMsgXp);
				error.setErrorMsg(statusMsg);
				error.setM_errorCode(statusCode);
				errorList.add(error);
			}
			return errorList;
		}
	}

	
	/**
	 * Returns the RequireNrMshReceipt flag of the request action when the current transaction was
	 * host initiated, and that of the response action otherwise; the message context must hold an
	 * EBMS3TransactionContext.
	 */
	@Deprecated
	public static boolean isAckRequestSigned(EBMS3OperationInfo opInfo, MessageContext messageContext) {
		if (((EBMS3TransactionContext)messageContext.getCurrentTransactionContext()).isHostInitiated())
		{
	        if(opInfo.getRequestAction().getRequireNrMshReceipt())
	          return true;
	        else
	          return false;
	     }
	     else
	     {
	        if( opInfo.getResponseAction().getRequireNrMshReceipt() )
	          return true;
	        else
	          return false;
	     }
	}
	
}
