package com.tibco.ax.ebxml.ebxmltags;

/**
 * Values are local element and attribute names without prefixes. The namespace has to come from
 * elsewhere, for example EBXMLTagDefs, because several names here repeat across vocabularies.
 */
public class EBXMLMimeConstants {
    // EBXML Tag definitions - element names
    /**
     * AcceptanceAcknowledgment EBXML Tag
     */
    public final static String EB_ELM_ACCEPT_ACK = "AcceptanceAcknowledgment";

    /**
     * Acknowledgment EBXML Tag
     */
    public final static String EB_ELM_ACKNOWLEDGEMENT = "Acknowledgment";

    /**
     * AckRequested EBXML Tag
     */

    public final static String EB_ELM_ACKREQUESTED = "AckRequested";

    /**
     * Action EBXML Tag
     */
    public final static String EB_ELM_ACTION = "Action";

    /**
     * ConversationId EBXML Tag
     */
    public final static String EB_ELM_CONVERSATION_ID = "ConversationId";

    /**
     * CPAId EBXML Tag
     */
    public final static String EB_ELM_CPA_ID = "CPAId";

    /**
     * DeliveryReceipt EBXML Tag
     */
    public final static String EB_ELM_DELIVERY_RECEIPT = "DeliveryReceipt";

    /**
     * Description EBXML Tag
     */
    public final static String EB_ELM_DESCRIPTION = "Description";

    /**
     * DuplicateElimination EBXML Tag
     */
    public final static String EB_ELM_DUP_ELIMINATION = "DuplicateElimination";

    /**
     * Error EBXML Tag
     */
    public final static String EB_ELM_ERROR = "Error";
    /**
     * ErrorList EBXML Tag
     */
    public final static String EB_ELM_ERROR_LIST = "ErrorList";

    /**
     * Exception EBBPSS SIGNAL Tag
     */
    public final static String EB_ELM_EXC_TYPE = "ExceptionType";

    /**
     * From EBXML Tag
     */
    public final static String EB_ELM_FROM = "From";

    /**
     * From ebbpss signal tag
     */

    public final static String EB_ELM_FROM_INFO = "FromPartyInfo";

    /**
     * From role ebxml tag
     */

    public final static String EB_ELM_FROM_ROLE = "FromRole";

    /**
     * Location EBXML Tag
     */
    public final static String EB_ELM_LOCATION = "Location";

    /**
     * Manifest EBXML Tag
     */
    public final static String EB_ELM_MANIFEST = "Manifest";

    /**
     * MessageData EBXML Tag
     */
    public final static String EB_ELM_MESSAGE_DATA = "MessageData";

    /**
     * MessageHeader EBXML Tag
     */
    public final static String EB_ELM_MESSAGE_HEADER = "MessageHeader";

    /**
     * MessageId EBXML Tag
     */
    public final static String EB_ELM_MESSAGE_ID = "MessageId";

    /**
     * MessageOrder EBXML Tag
     */
    public final static String EB_ELM_MESSAGE_ORDER = "MessageOrder";

    /**
     * Message part information part EBBPSS SIGNAL tag
     */
    public final static String EB_ELM_MSG_PART_NR_INFO = "MessagePartNRInformation";

    public final static String EB_ELM_MSG_PART_ID = "MessagePartIdentifier";

    /**
     * NonRepudiationInformation EBXML Tag
     */
    public final static String EB_ELM_NR_INFO = "NonRepudiationInformation";

    /**
     * Original ebbpss signal tag
     */
    public final static String EB_ELM_ORG_DOC_ID = "OriginalDocumentIdentifier";

    /**
     * original message date time ebbppss signal
     */
    public final static String EB_ELM_ORG_MSG_DT = "OriginalMessageDateTime";

    /**
     * original message identifier ebbpss signal
     */
    public final static String EB_ELM_ORG_MSG_ID = "OriginalMessageIdentifier";

    /**
     * PartyId EBXML Tag
     */
    public final static String EB_ELM_PARTY_ID = "PartyId";

    /**
     * ProcessSpecificationInfo EBXML Tag
     */
    public final static String EB_ELM_PROC_SPEC_INFO = "ProcessSpecificationInfo";

    /**
     * QualityOfServiceInfo EBXML Tag
     */
    public final static String EB_ELM_QOS_INFO = "QualityOfServiceInfo";

    /**
     * Reason EBBPSS SIGNAL Tag
     */
    public final static String EB_ELM_REASON = "Reason";

    /**
     * ReceiptAcknowledgment EBXML Tag
     */
    public final static String EB_ELM_RECEIPT_ACK = "ReceiptAcknowledgment";

    /**
     * Receiver EBXML Tag
     */
    public final static String EB_ELM_RECEIVER = "Receiver";

    /**
     * Reference EBXML Tag
     */
    public final static String EB_ELM_REFERENCE = "Reference";

    /**
     * RefToMessageId EBXML Tag
     */
    public final static String EB_ELM_REFTOMESSAGE_ID = "RefToMessageId";

    /**
     * Role EBXML Tag
     */
    public final static String EB_ELM_ROLE = "Role";

    /**
     * Schema EBXML Tag
     */
    public final static String EB_ELM_SCHEMA = "Schema";

    /**
     * Sender EBXML Tag
     */
    public final static String EB_ELM_SENDER = "Sender";

    /**
     * Service EBXML Tag
     */

    public final static String EB_ELM_SERVICE = "Service";

    /**
     * SequenceNumber tag
     */

    public final static String EB_ELM_SEQUENCE_NUMBER = "SequenceNumber";

    /**
     * StatusRequest EBXML Tag
     */
    public final static String EB_ELM_STATUS_REQUEST = "StatusRequest";

    /**
     * StatusResponse EBXML Tag
     */
    public final static String EB_ELM_STATUS_RESPONSE = "StatusResponse";

    /**
     * SyncReply EBXML Tag
     */
    public final static String EB_ELM_SYNC_REPLY = "SyncReply";

    /**
     * Matches the ThisMessageDateTime element bound in Exception, in the BPSS signals namespace.
     */
    public final static String EB_ELM_THIS_MSG_DT = "ThisMessageDateTime";

    /**
     * Timestamp EBXML Tag
     */
    public final static String EB_ELM_TIMESTAMP = "Timestamp";

    /**
     * Time To Live message header EBXML tag
     */
    public final static String EB_ELM_TIME_TO_LIVE = "TimeToLive";

    /**
     * To EBXML Tag
     */
    public final static String EB_ELM_TO = "To";

    /**
     * To ebbpss signal tag
     */

    public final static String EB_ELM_TO_INFO = "ToPartyInfo";

    /**
     * To role ebxml tag
     */

    public final static String EB_ELM_TO_ROLE = "ToRole";

    /**
     * Exception record tag
     */

    public final static String EB_ELM_EXCEPTION = "Exception";

    /**
     * Same value as EB_ELM_EXC_TYPE. Any comparison by string treats the two constants as one tag,
     * so changing one without the other splits them.
     */
    public final static String EB_ELM_EXCEPTION_TYPE = "ExceptionType";

    /**
     * These three names match the choice elements of Exception.ExceptionType. Renaming any of them
     * breaks that match.
     */
    public final static String EB_ELM_GENERAL_EX = "GeneralException";

    public final static String EB_ELM_ACCEPTANCE_EX = "AcceptanceException";

    public final static String EB_ELM_RECEIPT_EX = "ReceiptException";
    
    /**
     * Matches the ExceptionMessage element bound in Exception.
     */
    public final static String EB_ELM_EXCEPTION_MSG = "ExceptionMessage";
    
    public final static String EB_ELM_RECEIPT_EX_SYNTAX = "Syntax";

    // EBXML Attribute Definitions

    // common attributes
    public final static String EB_ATTR_ACK_REQUESTED = "ackRequested";

    /**
     * Code Context EBXML attribute
     */
    public final static String EB_ATTR_CODE_CONTEXT = "codeContext";

    /**
     * Attribute names are lower camel case and compared case-sensitively. "role" and the element
     * name "Role" are different names.
     */
    public final static String EB_ATTR_DEL_RECEIPT_REQ = "deliveryReceiptRequested";

    public final static String EB_ATTR_DEL_SEMANTICS = "deliverySemantics";

    public final static String EB_ATTR_DUP_ELIMINATION = "duplicateElimination";

    public final static String EB_ATTR_ERROR_LIST_XML = "errorListXML";

    public final static String EB_ATTR_ERROR_CODE = "errorCode";

    public final static String EB_ATTR_ERROR_TEXT = "errorText";

    public final static String EB_ATTR_HIGHEST_SEVERITY = "highestSeverity";

    public final static String EB_ATTR_ID = "id";

    public final static String EB_ATTR_LANG = "lang";
    /**
     * Location EBXML attribute
     */
    public final static String EB_ATTR_LOCATION = "location";

    public final static String EB_ATTR_MESSAGE_STATUS = "messageStatus";

    public final static String EB_ATTR_MSG_ORDER_SEMANTICS = "messageOrderSemantics";

    public final static String EB_ATTR_NAME = "name";

    public final static String EB_ATTR_RELIABLE_MSG_METHOD = "reliableMessagingMethod";

    public final static String EB_ATTR_SEVERITY = "severity";

    public final static String EB_ATTR_SIGNED = "signed";

    public final static String EB_ATTR_SYNC_REPLY = "syncReply";

    /**
     * Same string as XLINK_ATTR_TYPE. Only the attribute's namespace tells the two apart.
     */
    public final static String EB_ATTR_TYPE = "type";

    /**
     * Uuid EBXML attribute
     */
    public final static String EB_ATTR_UUID = "uuid";

    public final static String EB_ATTR_VERSION = "version";
    /**
     * Marker for wildcard content
     */
    public final static String EB_ATTR_WILDCARD = "#wildCard";

    /**
     * Attribute for status
     */
    public final static String EB_ATTR_STATUS = "status";

    // EBXML Linking definitions - attribute names
    public final static String XLINK_ATTR_HREF = "href";

    /**
     * Differs from EB_ELM_ROLE only by case.
     */
    public final static String XLINK_ATTR_ROLE = "role";

    public final static String XLINK_ATTR_TYPE = "type";

    // DSIG Tag Definitns - element names

    public final static String DSIG_ELM_CANON_METHOD = "CanonicalizationMethod";

    /**
     * dsig element names belong to NAMESPACE_DSIG_URI in EBXMLTagDefs.
     */
    public final static String DSIG_ELM_DIGESTMETHOD = "DigestMethod";

    public final static String DSIG_ELM_DIGESTVALUE = "DigestValue";

    public final static String DSIG_ELM_KEYINFO = "KeyInfo";

    /**
     * Same string as EB_ELM_REFERENCE. Only the namespace separates the dsig Reference from the
     * ebXML one.
     */
    public final static String DSIG_ELM_REFERENCE = "Reference";

    /**
     * Also the Signature element name that AcceptanceAcknowledgment binds.
     */
    public final static String DSIG_ELM_SIGNATURE = "Signature";

    public final static String DSIG_ELM_SIGNATUREMETHOD = "SignatureMethod";

    public final static String DSIG_ELM_SIGNATUREVALUE = "SignatureValue";

    public final static String DSIG_ELM_SIGNEDINFO = "SignedInfo";

    public final static String DSIG_ELM_TRANSFORM = "Transform";

    public final static String DSIG_ELM_TRANSFORMS = "Transforms";

    // DSIG Tag Definitions - attribute names

    public final static String DSIG_ATTR_ALGORITHM = "Algorithm";

    /**
     * Upper case, unlike the ebXML attribute names. XML names are case sensitive, so the casing
     * here must be kept exactly.
     */
    public final static String DSIG_ATTR_URI = "URI";

}
