/*
 * Gathers the string names used for ebXML message elements and attributes, XML Signature elements
 * and XLink attributes. Element names (EB_ELM_ and DSIG_ELM_) are capitalised local names without
 * a namespace prefix. Attribute names (EB_ATTR_, DSIG_ATTR_ and XLINK_ATTR_) follow each
 * vocabulary's own casing. Every field is a static final String literal, so the compiler copies
 * its value into each class that reads it. A changed value here therefore takes effect in those
 * classes only after they are recompiled.
 */
package com.tibco.ax.ebms3.ebxmltags;

public class EBMS3MimeConstants
{

    /**
     * The constructor has nothing to set up, since every member is static and is read without an
     * instance.
     */
    public EBMS3MimeConstants()
    {
    }

    /**
     * Local name of the ebMS3 Messaging header element.
     */
    public static final String EB_ELM_MESSAGEING = "Messaging";

    public static final String EB_ELM_SECURITY = "Security";

    public static final String EB_ELM_RELIABILITY = "Reliability";

    public static final String EB_ELM_ERROR_LIST = "ErrorList";

    public static final String EB_ELM_ERROR = "Error";

    public static final String EB_ELM_DESCRIPTION = "Description";

    public static final String EB_ELM_MESSAGE_ID = "MessageId";

    public static final String EB_ELM_MESSAGE_ORDER = "MessageOrder";

    public static final String EB_ELM_SEQUENCE_NUMBER = "SequenceNumber";

    public static final String EB_ELM_ACKREQUESTED = "AckRequested";

    public static final String EB_ELM_DUP_ELIMINATION = "DuplicateElimination";

    public static final String EB_ELM_RECEIPT_ACK = "ReceiptAcknowledgment";

    public static final String EB_ELM_ACCEPT_ACK = "AcceptanceAcknowledgment";

    public static final String EB_ELM_ACKNOWLEDGEMENT = "Acknowledgment";

    public static final String EB_ELM_ORG_MSG_ID = "OriginalMessageIdentifier";

    public static final String EB_ELM_FROM = "From";

    public static final String EB_ELM_TO = "To";

    public static final String EB_ELM_CPA_ID = "CPAId";

    public static final String EB_ELM_CONVERSATION_ID = "ConversationId";

    public static final String EB_ELM_SERVICE = "Service";

    public static final String EB_ELM_ACTION = "Action";

    public static final String EB_ELM_MESSAGE_DATA = "MessageData";

    public static final String EB_ELM_MSG_PART_NR_INFO = "MessagePartNRInformation";

    public static final String EB_ELM_MSG_PART_ID = "MessagePartIdentifier";

    /**
     * Has the same value as EB_ELM_EXCEPTION_TYPE below, so a match on either constant finds the
     * same element.
     */
    public static final String EB_ELM_EXC_TYPE = "ExceptionType";

    public static final String EB_ELM_FROM_ROLE = "FromRole";

    public static final String EB_ELM_TO_ROLE = "ToRole";

    public static final String EB_ELM_REFTOMESSAGE_ID = "RefToMessageId";

    public static final String EB_ELM_TIMESTAMP = "Timestamp";

    public static final String EB_ELM_TIME_TO_LIVE = "TimeToLive";

    public static final String EB_ELM_THIS_MSG_DT = "ThisMessageDateTime";

    /**
     * From here the EB_ATTR_ names are lower camel case, unlike the capitalised element names
     * above.
     */
    public static final String EB_ATTR_ERROR_LIST_XML = "errorListXML";

    public static final String EB_ATTR_ERROR_CODE = "errorCode";

    public static final String EB_ATTR_HIGHEST_SEVERITY = "highestSeverity";

    public static final String EB_ELM_LOCATION = "Location";

    public static final String EB_ATTR_LOCATION = "location";

    public static final String EB_ATTR_DUP_ELIMINATION = "duplicateElimination";

    public static final String EB_ATTR_ERROR_TEXT = "errorText";

    public static final String EB_ATTR_SEVERITY = "severity";

    public static final String EB_ATTR_DEL_RECEIPT_REQ = "deliveryReceiptRequested";

    public static final String EB_ATTR_SYNC_REPLY = "syncReply";

    public static final String EB_ATTR_ACK_REQUESTED = "ackRequested";

    public static final String EB_ATTR_MSG_ORDER_SEMANTICS = "messageOrderSemantics";

    public static final String EB_ATTR_DEL_SEMANTICS = "deliverySemantics";

    public static final String EB_ATTR_RELIABLE_MSG_METHOD = "reliableMessagingMethod";

    /**
     * XLink attribute local names. "type" is also the value of EB_ATTR_TYPE, so only the namespace
     * an attribute sits in tells the two apart.
     */
    public static final String XLINK_ATTR_TYPE = "type";

    public static final String XLINK_ATTR_HREF = "href";

    public static final String XLINK_ATTR_ROLE = "role";

    public static final String EB_ELM_MANIFEST = "Manifest";

    public static final String EB_ELM_RECEIPT_EX_SYNTAX = "Syntax";

    public static final String EB_ELM_MESSAGE_HEADER = "MessageHeader";

    public static final String EB_ELM_NR_INFO = "NonRepudiationInformation";

    /**
     * Has the same value as EB_ELM_REFERENCE; the DSIG_ prefix only records which vocabulary the
     * caller means.
     */
    public static final String DSIG_ELM_REFERENCE = "Reference";

    public static final String EB_ELM_FROM_INFO = "FromPartyInfo";

    public static final String EB_ELM_PARTY_ID = "PartyId";

    public static final String EB_ELM_ROLE = "Role";

    public static final String EB_ELM_TO_INFO = "ToPartyInfo";

    public static final String EB_ELM_PROC_SPEC_INFO = "ProcessSpecificationInfo";

    public static final String EB_ELM_RECEIVER = "Receiver";

    public static final String EB_ELM_SCHEMA = "Schema";

    public static final String EB_ELM_SENDER = "Sender";

    /**
     * XML Signature element names run from here to SignatureValue. Algorithm and URI below are the
     * attributes these elements carry.
     */
    public static final String DSIG_ELM_SIGNATURE = "Signature";

    public static final String DSIG_ELM_SIGNEDINFO = "SignedInfo";

    public static final String DSIG_ELM_KEYINFO = "KeyInfo";

    public static final String DSIG_ELM_CANON_METHOD = "CanonicalizationMethod";

    public static final String DSIG_ELM_TRANSFORM = "Transform";

    public static final String DSIG_ELM_TRANSFORMS = "Transforms";

    public static final String DSIG_ELM_DIGESTMETHOD = "DigestMethod";

    public static final String DSIG_ELM_DIGESTVALUE = "DigestValue";

    public static final String DSIG_ELM_SIGNATUREMETHOD = "SignatureMethod";

    public static final String DSIG_ELM_SIGNATUREVALUE = "SignatureValue";

    public static final String DSIG_ATTR_ALGORITHM = "Algorithm";

    public static final String DSIG_ATTR_URI = "URI";

    public static final String EB_ELM_EXCEPTION = "Exception";

    public static final String EB_ELM_EXCEPTION_TYPE = "ExceptionType";

    public static final String EB_ATTR_CODE_CONTEXT = "codeContext";

    public static final String EB_ELM_STATUS_REQUEST = "StatusRequest";

    public static final String EB_ELM_STATUS_RESPONSE = "StatusResponse";

    public static final String EB_ELM_SYNC_REPLY = "SyncReply";

    public static final String EB_ATTR_MESSAGE_STATUS = "messageStatus";

    public static final String EB_ELM_GENERAL_EX = "GeneralException";

    public static final String EB_ELM_ACCEPTANCE_EX = "AcceptanceException";

    public static final String EB_ELM_RECEIPT_EX = "ReceiptException";

    /**
     * Begins with '#', which no XML name can, so it never equals a real attribute name.
     */
    public static final String EB_ATTR_WILDCARD = "#wildCard";

    public static final String EB_ATTR_TYPE = "type";

    public static final String EB_ATTR_ID = "id";

    public static final String EB_ATTR_VERSION = "version";

    public static final String EB_ELM_EXCEPTION_MSG = "ExceptionMessage";

    public static final String EB_ATTR_STATUS = "status";

    public static final String EB_ATTR_UUID = "uuid";

    public static final String EB_ELM_ORG_MSG_DT = "OriginalMessageDateTime";

    public static final String EB_ELM_ORG_DOC_ID = "OriginalDocumentIdentifier";

    public static final String EB_ATTR_NAME = "name";

    public static final String EB_ELM_REFERENCE = "Reference";

    public static final String EB_ELM_REASON = "Reason";

    public static final String EB_ELM_QOS_INFO = "QualityOfServiceInfo";

    public static final String EB_ELM_DELIVERY_RECEIPT = "DeliveryReceipt";

    public static final String EB_ATTR_SIGNED = "signed";

    public static final String EB_ATTR_LANG = "lang";

}
