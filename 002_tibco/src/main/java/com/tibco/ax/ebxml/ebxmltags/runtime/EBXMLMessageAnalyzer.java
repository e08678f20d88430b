/*
 * Checks parts of an incoming ebXML message against the "ebXML" configuration and reports each
 * problem as an EBXMLMessageValidationError, which carries an error code, an ebXML error category,
 * a severity and an XPointer location in the SOAP envelope. Each nested validator wraps one object
 * in the shared obj field: the whole message, a From or To element, the message header, or a
 * message context. Its complies() method returns the problems it found. Most validators first call
 * preValidating, which loads the "ebXML" config reader into m_configReader so that later lookups
 * of participants, bindings and agreements can use it. getSoapValidator registers the partner and
 * operation checks on a composed validator.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.EBXMLException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLTag;
import com.tibco.ax.ebxml.ebxmltags.From;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.ebxml.ebxmltags.PartyId;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.To;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.BANotFoundException;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.util.ComposedObjectValidator;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.ebxml.util.ObjectValidator;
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
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.utils.URI;

/**
 * Groups the message validators as static nested classes, plus two static helpers. The class
 * itself keeps no state.
 */
public class EBXMLMessageAnalyzer {

    /**
     * Base class for the validators. It holds the object under test and the config reader that the
     * subclasses share, and leaves complies() to each subclass.
     */
    public abstract static class DefaultValidator implements ObjectValidator {

        /**
         * Set only by getIConfigReader, so it stays null until preValidating or getIConfigReader
         * has run. Validators that skip preValidating must not read it.
         */
        IConfigReader m_configReader;

        /**
         * Object under test. Its runtime type depends on the subclass, and each complies() casts
         * it without checking, so a wrong type fails with a ClassCastException.
         */
        Object obj;

        /**
         * Fetches the "ebXML" reader from the runtime bootstrap's repository on every call. It
         * also stores the reader in m_configReader, so this call has a side effect as well as a
         * result.
         */
        protected IConfigReader getIConfigReader() {
            IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
            m_configReader = repo.getReader("ebXML");
            return m_configReader;
        }

        /**
         * Returns the EBXML-173102 error when no config reader is available, and null otherwise.
         * Callers stop and return that single error, so no later step runs with a null
         * m_configReader.
         */
        protected EBXMLMessageValidationError preValidating() {
            EBXMLMessageValidationError error = null;
            m_configReader = getIConfigReader();
            if (m_configReader == null) {
                error = new EBXMLMessageValidationError("EBXML-173102");
            }
            return error;
        }

        @Override
        public Object getObject() {
            return obj;
        }

        @Override
        public void setObject(Object o) {
            obj = o;
        }
    }

    /**
     * Cross-checks the Manifest references against the MIME attachments of an EBXMLMSMessage. It
     * also drops attachments that the manifest does not list.
     */
    public static class ManifestValidator extends DefaultValidator {

        public ManifestValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();
            error = preValidating();
            if (error != null) {
                errorList.add(error);
                return errorList;
            }

            EBXMLMSMessage message = (EBXMLMSMessage) obj;
            String errMsg = "";
            String errLoc = "";

            Manifest manifest = message.getManifest();
            // With no manifest, every attachment is discarded and the method returns null instead
            // of a list. Callers must treat a null result as "no errors".
            if (manifest == null) {
                if ((message.getAttachements() != null) && message.getAttachements().size() > 0) {
                    message.getAttachements().clear();
                }
                return null;
            }
            // A manifest with an empty or missing attachment list yields exactly one error, and no
            // reference is examined.
            if ((message.getAttachements() == null) || message.getAttachements().size() == 0) {
                errMsg = "Manifest exists but no payloads found.";
                errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)";
                error = new EBXMLMessageValidationError("EBXML-173118", new String[] { errMsg }, "MimeProblem", "Error", errLoc, errMsg);
                errorList.add(error);
                return errorList;
            }
            List<Reference> references = message.getManifest().getReference();
            // The counter is 1-based because XPointer positions start at 1, so the first reference
            // is reported as eb:Reference[1].
            int index = 0;
            for (Iterator<Reference> i = references.iterator(); i.hasNext();) {
                Reference reference = (Reference) i.next();
                index++;
                String href = reference.getHref();
                if (StringUtils.isBlank(href)) {
                    errMsg = "Reference contains invalid href value.";
                    // The trailing ")" closes the xpointer( group opened earlier, so the location
                    // stays balanced, for example
                    // ...xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Body/eb:Manifest)/eb:Reference[2]).
                    errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Body/eb:Manifest)/eb:Reference[" + index + "]"
                            + ")";
                    error = new EBXMLMessageValidationError("EBXML-173118", new String[] { errMsg }, "MimeProblem", "Error", errLoc, errMsg);
                    errorList.add(error);
                    // A blank href has nothing to look up, so the attachment check for this
                    // reference is skipped. The loop still goes on to report problems in the other
                    // references.
                    continue;
                }

                // Drops a four-character scheme prefix, so "cid:part1@host" becomes "part1@host",
                // which is the form containAttachement compares against.
                if (href.startsWith("cid")) {
                    href = href.substring(4);
                }

                // Each reference gets its own error when no attachment matches, so several missing
                // payloads are all reported in one pass.
                if (!message.containAttachement(href)) {
                    errMsg = "Reference:  " + href + " does not have a payload.";
                    errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Body/eb:Manifest)/eb:Reference[" + index + "]"
                            + ")";
                    error = new EBXMLMessageValidationError("EBXML-173118", new String[] { errMsg }, "MimeProblem", "Error", errLoc, errMsg);
                    errorList.add(error);
                }
            }

            //clean the payload if there is the one not in the manifest
            if (errorList.size() <= 0) {
                // This runs only when every reference was valid. That guarantees every href here
                // is non-blank, so endsWith is safe. For example, the href "cid:part1@host" keeps
                // the attachment whose content ID is "part1@host", while an attachment with any
                // other ID is removed.
                List<BCAttachmentData> payloads = message.getAttachements();
                for (Iterator<BCAttachmentData> i = payloads.iterator(); i.hasNext();) {
                    BCAttachmentData payload = (BCAttachmentData) i.next();
                    boolean isPayloadInManifest = false;
                    for (Iterator<Reference> j = references.iterator(); j.hasNext();) {
                        Reference reference = (Reference) j.next();
                        if (reference.getHref().endsWith(payload.contentID())) {
                            isPayloadInManifest = true;
                            break;
                        }
                    }
                    if (!isPayloadInManifest) {
                        // Removing through the iterator is needed because the list is changed
                        // while it is being walked. A direct list removal would break the
                        // iteration.
                        i.remove();
                    }
                }
            }

            return errorList;
        }

    }

    /**
     * Checks that a MessageOrder element appears only together with the header elements the ebXML
     * rules require for ordered delivery.
     */
    public static class MessageOrderValidator extends DefaultValidator {

        public MessageOrderValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();
            error = preValidating();
            if (error != null) {
                errorList.add(error);
                return errorList;
            }

            EBXMLMSMessage message = (EBXMLMSMessage) obj;
            String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageOrder)";
            boolean bMsgOrder = (message.getMessageOrder() != null);
            boolean bAckReq = (message.getAckRequested() != null);
            // This assumes the message header is present. A message without one would fail here
            // instead of producing a validation error.
            boolean bDupElim = (message.getMessageHeader().getDuplicateElimination() != null);
            boolean bOnceAndOnlyOnce = bAckReq && bDupElim;

            // Ordered delivery requires both AckRequested and DuplicateElimination. If only one of
            // them is present, the result is the EBXML-173115 error.
            if (bMsgOrder && !bOnceAndOnlyOnce) {
                error = new EBXMLMessageValidationError("EBXML-173115", "", "Inconsistent", "Error", errLoc, null);
                errorList.add(error);
            }
            // This test is independent of the previous one, so a message with MessageOrder,
            // SyncReply and no AckRequested gets both 173115 and 173116.
            if (bMsgOrder && (message.getSyncReply() != null)) {
                error = new EBXMLMessageValidationError("EBXML-173116", "", "Inconsistent", "Error", errLoc, null);
                errorList.add(error);
            }
            return errorList;
        }

    }

    /**
     * Resolves the PartyIds of a From or To element to a configured participant. It then checks
     * that the participant is active and on the right side: To must be a host, From must not be.
     */
    public static class PartyIdValidator extends DefaultValidator {

        public PartyIdValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();
            error = preValidating();
            if (error != null) {
                errorList.add(error);
                return errorList;
            }

            List<PartyId> lists;
            boolean errorOccured = false;
            boolean isHost = false;

            // Any object that is not a From is treated as a To, so the To branch marks the
            // expected participant as a host.
            if (obj instanceof From) {
                lists = ((From) obj).getPartyId();
                isHost = false;
            } else {
                lists = ((To) obj).getPartyId();
                isHost = true;
            }

            IParticipant participaint = null;
            String domain = "";
            String id = "";
            for (Iterator<PartyId> i = lists.iterator(); i.hasNext();) {
                PartyId partyId = (PartyId) i.next();
                domain = partyId.getType();
                id = partyId.getValue();

                // A PartyId without a type must have a value that parses as a URI, and its domain
                // then becomes "URI". If parsing fails, the flag is raised, but the lookup below
                // still runs with the blank type as the domain.
                if (StringUtils.isBlank(partyId.getType())) {
                    try {
                        new URI(partyId.getValue());
                        domain = "URI";
                    } catch (URI.MalformedURIException e) {
                        e.printStackTrace();
                        errorOccured = true;
                    }
                }

                // When several PartyIds resolve, the last one that does wins. PartyIds that do not
                // resolve leave an earlier match in place.
                IParticipant thisParticipaint = m_configReader.getParticipantByDomainId(domain, id);
                if (thisParticipaint != null) {
                    participaint = thisParticipaint;
                }
            }
            // The checks are short-circuited, so a null participant never reaches getFlavor. An
            // empty PartyId list leaves participaint null and reports the initial "" domain and ""
            // id.
            if (participaint == null
                    || errorOccured
                    || (isHost != BCEnumeration.sameAs(BCParticipantCategory.HOST, (participaint.getFlavor())))
                    || !participaint.isActive()) {

                String errorCode;
                String location;

                if (!isHost) {
                    errorCode = "EBXML-173121";
                    location = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:From)";
                } else {
                    errorCode = "EBXML-173111";
                    location = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:To)";
                }

                // The arguments are the domain and id of the last PartyId in the loop, which is
                // not necessarily the one that matched.
                error = new EBXMLMessageValidationError(errorCode, new String[] { domain, id }, "Inconsistent", "Error", location, null);
                // Marks the error so that it is answered synchronously. This check is run on both
                // the From and To elements, which getSoapValidator registers.
                error.setNeedSyncReply(true);
                errorList.add(error);
            }

            return errorList;
        }

    }

    /**
     * Checks that every ebXML header element of the message declares version 2.0.
     */
    public static class VersionValidator extends DefaultValidator {

        public VersionValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();
            error = preValidating();
            if (error != null) {
                errorList.add(error);
                return errorList;
            }

            EBXMLMSMessage message = (EBXMLMSMessage) obj;
            EBXMLTag[] ebxmltags = message.getHeaderElements();
            for (int i = 0; i < ebxmltags.length; i++) {
                // The comparison ignores case, and each element with another version adds its own
                // NotSupported error naming that version.
                if (!ebxmltags[i].getVersion().equalsIgnoreCase("2.0")) {
                    error = new EBXMLMessageValidationError("EBXML-173120", new String[] { ebxmltags[i].getVersion() }, "NotSupported", "Error", null, null);
                    errorList.add(error);
                }
            }

            return errorList;
        }

    }

    /**
     * Checks that the sender and receiver in the MessageHeader are bound by an agreement whose CPA
     * id matches the message, and that the service and action resolve to a configured operation.
     */
    public static class OperationValidator extends DefaultValidator {

        public OperationValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();
            error = preValidating();
            if (error != null) {
                errorList.add(error);
                return errorList;
            }

            MessageHeader messageHeader = (MessageHeader) obj;
            // Only the first PartyId of To and From is used, and a blank type defaults to the
            // "URI" domain. An empty PartyId list would throw here.
            PartyId partyId = ((PartyId) messageHeader.getTo().getPartyId().get(0));
            IParticipant toParticipaint = m_configReader.getParticipantByDomainId(StringUtils.isEmpty(partyId.getType()) ? "URI" : partyId.getType(),
                    partyId.getValue());
            partyId = ((PartyId) messageHeader.getFrom().getPartyId().get(0));
            IParticipant fromParticipaint = m_configReader
                    .getParticipantByDomainId(StringUtils.isEmpty(partyId.getType()) ? "URI" : partyId.getType(), partyId.getValue());

            String serviceType = messageHeader.getService().getType();
            String service = messageHeader.getService().getValue();
            String action = messageHeader.getAction();

            boolean errorOccured = false;

            // An untyped service must be a valid URI. A failure is only flagged here and is
            // reported later through the operation error.
            if (StringUtils.isBlank(serviceType)) {
                try {
                    new URI(messageHeader.getService().getValue());
                } catch (URI.MalformedURIException e) {
                    e.printStackTrace();
                    errorOccured = true;
                }
            }

            String cpaID = null;
            IBizAgreement agreement = null;
            // The expected CPA id is derived in three steps. The first source is the sender's view
            // of the agreement's "ebXML" binding when that view overrides the base, the second is
            // the sender's own "ebXML" protocol properties, and the last is the agreement's
            // display name when both give a blank id.
            if (fromParticipaint != null && toParticipaint != null) {
                IProtocolBinding prob = m_configReader.getProtocolBinding(fromParticipaint, toParticipaint);
                if (prob != null) {
                    agreement = prob.getAgreement();
                    if (agreement != null) {
                        IProtocolBinding pb = agreement.getBindingByName("ebXML");
                        IProtocolBindingView tpView = pb.getView(fromParticipaint);
                        if (tpView.isOverrideBase()) {
                            cpaID = tpView.getPropertyByName("specificationID").getValue().toString();
                        } else {
                            //get from base participant
                            Map props = fromParticipaint.getEnabledProtocolByName("ebXML").getProperties();
                            if ((IPropertyValue) props.get("specificationID") != null) {
                                cpaID = ((IPropertyValue) props.get("specificationID")).getValue().toString();
                            }
                        }
                        if (StringUtils.isBlank(cpaID)) {
                            cpaID = agreement.getDisplayName();
                        }
                    }
                }
            }
            // The CPA check runs only when an agreement was found. Without one, the operation
            // check below still reports the missing configuration.
            if (agreement != null) {
                boolean match = false;
                String cpaIDfromMsg = messageHeader.getCPAId();
                // A configured id may list several ids separated by semicolons. For example,
                // "cpa1;cpa2" accepts a message CPAId of "cpa2" but rejects "cpa3". A blank
                // configured id never matches.
                if (!StringUtils.isBlank(cpaID) && cpaID.contains(";")) {
                    String ids[] = cpaID.split(";");
                    for (String id : ids) {
                        if (id.equals(cpaIDfromMsg)) {
                            match = true;
                            break;
                        }
                    }
                } else if (!StringUtils.isBlank(cpaID)) {
                    if (cpaID.equals(cpaIDfromMsg)) {
                        match = true;
                    }
                }
                if (!match) {
                    String location = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:Service)";
                    error = new EBXMLMessageValidationError("EBXML-173119", new String[] { messageHeader.getCPAId() },
                            "ValueNotRecognized", "Error", location, null);
                    errorList.add(error);
                }
            }

            IActionInfo actionInfo = null;
            // Operation lookup needs an agreement. With no agreement, actionInfo stays null, so
            // the error branch below always runs.
            if (agreement != null) {
                try {
                    actionInfo = EBXMLUtil.resolveWhatActionToUse(m_configReader, fromParticipaint, toParticipaint, serviceType, service, action);
                } catch (EBXMLException e) {
                    e.printStackTrace();
                    errorOccured = true;
                }
            }

            // Every path that reaches here adds exactly one operation error. EBXML-173103 is used
            // when there is no agreement or when the partners do not allow all operations.
            // EBXML-173110 is used when an agreement allows all operations but the specific action
            // still did not resolve.
            if (actionInfo == null || errorOccured) {
                try {
                    if ((agreement != null && !EBXMLUtil.isAllowAll(fromParticipaint, toParticipaint, serviceType, service, action)) || agreement == null) {
                        // Configured participant names are used when the lookups succeeded.
                        // Otherwise the raw PartyId values from the message are used, so the
                        // message still names both sides.
                        String errorMsg = new StringBuilder().append("Host '")
                                .append(toParticipaint != null ? toParticipaint.getName() : messageHeader.getTo().getPartyId().get(0).getValue())
                                .append("' not configured to receive ")
                                .append("operation '").append(service).append("/").append(action).append("' from partner '")
                                .append(fromParticipaint != null ? fromParticipaint.getName() : messageHeader.getFrom().getPartyId().get(0).getValue())
                                .append("'").toString();
                        error = new EBXMLMessageValidationError("EBXML-173103", new String[] { errorMsg }, "ValueNotRecognized", "Error", null, null);
                    } else {
                        error = new EBXMLMessageValidationError(
                                "EBXML-173110",
                                new String[] { service != null ? URLEncoder.encode(service, "UTF-8") : "", (serviceType == null ? "" : serviceType),
                                        (action == null ? "" : action) }, "ValueNotRecognized", "Error", null, null);
                    }
                    errorList.add(error);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // UTF-8 is a required charset on every Java platform, so this path is not
                    // expected to run. It is still rethrown as an internal error and not
                    // swallowed.
                    throw new InternalErrorException(e);
                }
            }

            return errorList;
        }

    }

    /**
     * Checks the To and From roles of a message against the operation's initiating and responding
     * roles. It expects obj to be both a MessageContext and an EBXMLInboundMsgInterface.
     */
    public static class RoleValidator extends DefaultValidator {

        public RoleValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            // This validator does not call preValidating, because it reads only the transaction
            // context and the message, not the config reader.
            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();

            MessageContext msgc = (MessageContext) obj;
            EBXMLTransactionContext trContext = (EBXMLTransactionContext) msgc.getCurrentTransactionContext();
            EBXMLInboundMsgInterface mx = (EBXMLInboundMsgInterface) obj;
            EBXMLOperationInfo opinfo = trContext.getOperationInfo();
            String errMsg = "";
            String errMsgXp = "";

            // toRole
            if ((trContext.isHostInitiated() && !StringUtils.equals(opinfo.getInitiatingRole(), mx.getToRole() == null ? "" : mx.getToRole()))
                    || (!trContext.isHostInitiated() && !StringUtils.equals(opinfo.getRespondingRole(), mx.getToRole() == null ? "" : mx.getToRole()))) {
                errMsg = "toRole";
                errMsgXp = "xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:To/eb:Role)";
                error = new EBXMLMessageValidationError(
                        "EBXML-173122",
                        errMsg,
                        "Inconsistent",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)"
                                + errMsgXp, "");
                errorList.add(error);
            }

            // fromRole
            if ((!trContext.isHostInitiated() && !StringUtils.equals(opinfo.getInitiatingRole(), mx.getFromRole() == null ? "" : mx.getFromRole()))
                    || (trContext.isHostInitiated() && !StringUtils.equals(opinfo.getRespondingRole(), mx.getFromRole() == null ? "" : mx.getFromRole()))) {
                errMsg = "fromRole";
                errMsgXp = "xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:From/eb:Role)";
                // Both role errors share code EBXML-173122 and differ only in the argument and the
                // XPointer, so one message can carry two errors.
                error = new EBXMLMessageValidationError(
                        "EBXML-173122",
                        errMsg,
                        "Inconsistent",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)"
                                + errMsgXp, "");
                errorList.add(error);
            }

            return errorList;
        }
    }

    /**
     * Reports an expired message when its TimeToLive lies strictly before the current local time.
     */
    public static class TimeToLiveValidator extends DefaultValidator {
        public TimeToLiveValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();

            // The header is assumed to carry MessageData with a TimeToLive, because the value is
            // read without a null check.
            MessageHeader messageHeader = (MessageHeader) obj;
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            // A TimeToLive equal to the current instant is not "before" it, so the message is
            // accepted.
            if (messageHeader.getMessageData().getTimeToLive().toGregorianCalendar().before(calendar)) {
                error = new EBXMLMessageValidationError(
                        "EBXML-173117",
                        "Time To Live expired",
                        "TimeToLiveExpired",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData/eb:TimeToLive)",
                        "Time To Live expired.");
                errorList.add(error);
            }

            return errorList;
        }
    }

    /**
     * Template for checks that compare a message's reliability or security flags with the
     * configured action settings. The subclass hook decides whether the setting and the message
     * disagree.
     */
    public abstract static class SettingInconsistentValidator extends DefaultValidator {

        public SettingInconsistentValidator(Object o) {
            obj = o;
        }

        @Override
        public List<EBXMLMessageValidationError> complies() {

            EBXMLMessageValidationError error = null;
            List<EBXMLMessageValidationError> errorList = new ArrayList<EBXMLMessageValidationError>();
            error = preValidating();
            if (error != null) {
                errorList.add(error);
                return errorList;
            }

            MessageContext msgc = (MessageContext) obj;
            EBXMLTransactionContext trContext = (EBXMLTransactionContext) msgc.getCurrentTransactionContext();
            EBXMLInboundMsgInterface mx = (EBXMLInboundMsgInterface) obj;

            EBXMLAction actionSettings = null;
            // The settings come from the process action that is current in the transaction, and
            // each subclass uses them only to word its error text.
            actionSettings = EBXMLUtil.getCurrentProcessAction(trContext);
            
            // The hook returns at most one error, so this validator reports zero or one entry,
            // unless preValidating failed first.
            error = settingValiator(actionSettings, mx);
            if (error != null) {
                errorList.add(error);
            }

            return errorList;
        }

        /**
         * Returns null when the message agrees with the configuration. Subclasses may also throw
         * instead of returning an error.
         */
        protected abstract EBXMLMessageValidationError settingValiator(EBXMLAction action, EBXMLInboundMsgInterface msg);

    }

    /**
     * Checks that the presence of DuplicateElimination in the message matches what the
     * configuration expects.
     */
    public static class SettingInconsistentValidator4DuplicateElimination extends SettingInconsistentValidator {

        public SettingInconsistentValidator4DuplicateElimination(Object o) {
            super(o);
        }

        @Override
        protected EBXMLMessageValidationError settingValiator(EBXMLAction actionSettings, EBXMLInboundMsgInterface mx) {
            // The left side is what the configuration requires for this message, and the right
            // side is what the incoming header carries. Any difference is an error in either
            // direction.
            if (mx.getMessage().isDupEliminationNeeded() != mx.isDupElimination()) {
                String errMsg = new StringBuilder().append("'DuplicateElimination' ").append(mx.isDupElimination() ? "" : "not").append("requested in the incoming message ")
                        .append("but specified as '").append(actionSettings.getDupElimination()).append("' ").append("in the configuration.").toString();
                EBXMLMessageValidationError error = new EBXMLMessageValidationError(
                        "EBXML-173109",
                        new String[] { errMsg },
                        "Inconsistent",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:DuplicateElimination)",
                        errMsg);
                return error;
            }

            return null;
        }

    }

    /**
     * Checks that the presence of AckRequested in the message matches the configured expectation.
     */
    public static class SettingInconsistentValidator4AckRequested extends SettingInconsistentValidator {

        public SettingInconsistentValidator4AckRequested(Object o) {
            super(o);
        }

        @Override
        protected EBXMLMessageValidationError settingValiator(EBXMLAction actionSettings, EBXMLInboundMsgInterface mx) {
            // A mismatch in either direction fails. For example, a configured expectation of true
            // with no AckRequested in the message yields EBXML-173109.
            if (mx.getMessage().isAckNeeded() != mx.isAckRequested()) {
                String errMsg = new StringBuilder().append("'AckRequested' ").append(mx.isAckRequested() ? "" : "not ").append("requested in the incoming message ")
                        .append("but specified as '").append(actionSettings.getAckRequested()).append("' ").append("in the configuration. ").toString();
                EBXMLMessageValidationError error = new EBXMLMessageValidationError(
                        "EBXML-173109",
                        new String[] { errMsg },
                        "Inconsistent",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:AckRequested)",
                        errMsg);
                return error;
            }

            return null;
        }

    }

    /**
     * Checks that the signed-acknowledgment request in the message matches the configured
     * non-repudiation acknowledgment setting.
     */
    public static class SettingInconsistentValidator4AckRequestedNR extends SettingInconsistentValidator {

        public SettingInconsistentValidator4AckRequestedNR(Object o) {
            super(o);
        }

        @Override
        protected EBXMLMessageValidationError settingValiator(EBXMLAction actionSettings, EBXMLInboundMsgInterface mx) {
            // Compares the configured need for a signed acknowledgment with the signed flag on the
            // incoming AckRequested. The location points to the AckRequested element.
            if (mx.getMessage().isAckSignedNeeded() != mx.isAckRequireSigned()) {
                String errMsg = new StringBuilder().append("'AckRequested' signature requested").append(mx.isAckRequireSigned() ? "" : "not")
                        .append(" in the incoming message ").append("but specified as '").append(actionSettings.getRequireNrAck()).append("' ")
                        .append("in the configuration.").toString();
                EBXMLMessageValidationError error = new EBXMLMessageValidationError(
                        "EBXML-173109",
                        new String[] { errMsg },
                        "Inconsistent",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:AckRequested)",
                        errMsg);
                return error;
            }

            return null;
        }
    }

    /**
     * Checks that the presence of SyncReply in the message matches the configured sync reply mode.
     * A mismatch aborts processing.
     */
    public static class SettingInconsistentValidator4SyncReply extends SettingInconsistentValidator {

        public SettingInconsistentValidator4SyncReply(Object o) {
            super(o);
        }

        @Override
        protected EBXMLMessageValidationError settingValiator(EBXMLAction actionSettings, EBXMLInboundMsgInterface mx) {
            
            // Reads the config reader directly instead of using m_configReader, because the
            // relaxed-check switch lives in that configuration.
            IConfigReader configReader = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");
            boolean isSyncReplyCheckRelaxed = EBXMLUtil.sIsSyncReplyCheckRelaxed(configReader);
            boolean isInbound = false;
            String messageType = mx.getMessage().getMessageType();
            if (mx instanceof MessageContext) {
                MessageContext ibMsgContext = (MessageContext) mx;
                // Direction 1 is treated as inbound here. Contexts that are not MessageContext
                // instances always count as not inbound.
                isInbound = (ibMsgContext.getDirection() == 1);
            }
            // When the relaxed setting is on, inbound messages whose type is not "Request" skip
            // the check entirely.
            if (isSyncReplyCheckRelaxed && isInbound && !messageType.equals("Request")) { //if relaxed and inbound, skip the check for responses
            	return null;
			}
            	
            
            if (mx.getMessage().isSyncReplyNeeded() != mx.isSyncReplyneeded()) {
                String errMsg = new StringBuilder().append("'SyncReply' ")
                        .append(mx.isSyncReplyneeded() ? "" : "not")
                        .append(" present in the incoming message but ")
                        .append("'SyncReplyMode' is specified as ")
                        .append(actionSettings.getSyncMode()).append("' ")
                        .append("in the configuration. ").toString();
                EBXMLMessageValidationError error = new EBXMLMessageValidationError(
                        "EBXML-173109",
                        new String[] { errMsg },
                        "Inconsistent",
                        "Error",
                        "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:SyncReply)",
                        errMsg);
                
                // The error is recorded on the message before the exception is thrown, so it
                // survives even though this method never returns it.
                mx.addRuntimeError(error);
                throw new BANotFoundException(error.getErrorCode(), error.getErrorMsg());
            }

            return null;
        }

    }

    /**
     * Checks that the presence of a Signature in the envelope matches whether the configuration
     * requires non-repudiation.
     */
    public static class SettingInconsistentValidator4Signature extends SettingInconsistentValidator {

        public SettingInconsistentValidator4Signature(Object o) {
            super(o);
        }

        @Override
        protected EBXMLMessageValidationError settingValiator(EBXMLAction actionSettings, EBXMLInboundMsgInterface mx) {

            if (mx.getMessage().isNRNeeded() != mx.isSigned()) {
                String szDocNS = "SOAP-ENV";
                String sigLocation = new StringBuilder().append("/").append(szDocNS).append(":")
                        .append("Envelope").append("/").append(szDocNS).append(":").append("Header").append("/")
                        .append("*[substring-after(name(),\":\")='Signature' or name()='Signature']").toString();
                // An unsigned message that should be signed reports the missing element. A signed
                // message that should not be signed reports that no signature is required.
                String errMsg = !mx.isSigned() ? "Missing Signature element in envelope ("
                        + sigLocation + ")"
                        : "Signature element not required in CPA";
                EBXMLMessageValidationError error = new EBXMLMessageValidationError(
                        "EBXML-173505", new String[] { mx.getService(),
                                mx.getAction(), errMsg }, "Inconsistent",
                        "Error", sigLocation, errMsg);

                return error;
            }
            return null;
        }
    }

    /**
     * Adds the partner checks for From and To to the given composed validator, plus the operation
     * check for business actions. It adds them to the passed validator instead of returning one.
     */
    public static void getSoapValidator(ComposedObjectValidator composedObjectValidator, EBXMLMSMessage message) {

        MessageHeader messageHeader = message.getMessageHeader();
        composedObjectValidator.addFilter(new PartyIdValidator(messageHeader.getFrom()));
        composedObjectValidator.addFilter(new PartyIdValidator(messageHeader.getTo()));

        String action = messageHeader.getAction();
        // The operation check is skipped for the six listed actions, compared without case,
        // because these are not configured business operations. A null action would throw here.
        if (!(action.equalsIgnoreCase("Acknowledgment") || action.equalsIgnoreCase("MessageError")
                || action.equalsIgnoreCase("DeliveryReceipt") || action.equalsIgnoreCase("ReceiptAcknowledgment") || action.equalsIgnoreCase("AcceptanceAcknowledgment") || action
                    .equalsIgnoreCase("Exception")))
            composedObjectValidator.addFilter(new OperationValidator(messageHeader));
    }

    /**
     * Decides whether an acknowledgment must be signed. The per-message setting is used first,
     * then the configured "always" setting of the request or response action.
     */
    @Deprecated
    public static boolean isAckRequestSigned(EBXMLOperationInfo opInfo, MessageContext messageContext) {

        // With the "perMessage" setting, inbound contexts never require a signed acknowledgment.
        // Any other context is treated as outbound and asked directly.
        if (opInfo.getRequestAction().getRequireNrAck().equalsIgnoreCase("perMessage")) {
            if (messageContext instanceof EBXMLIBMsgContext) {
                return false;
            }
            return ((EBXMLOBMsgContext) messageContext).isAckRequireSigned();
        }

        // For host-initiated transactions the request action's setting applies; otherwise the
        // response action's setting applies. Only "always", compared without case, yields true.
        if (((EBXMLTransactionContext) messageContext.getCurrentTransactionContext()).isHostInitiated()) {
            if (opInfo.getRequestAction().getRequireNrAck().equalsIgnoreCase("always"))
                return true;
            return false;
        } else {
            if (opInfo.getResponseAction().getRequireNrAck().equalsIgnoreCase("always"))
                return true;
            return false;
        }
    }


}
