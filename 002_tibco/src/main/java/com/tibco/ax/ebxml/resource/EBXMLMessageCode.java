/*
 * Defines the component names and numbered message codes used by the ebXML module, all as public
 * static final String constants. The class implements IMsgCodes and has no methods or state of its
 * own. Because each value is a compile-time constant string, the Java compiler copies it into
 * every class that reads it. Changing a value therefore only takes effect in those classes once
 * they are recompiled. The codes are grouped into numeric blocks by the prefix of their names, and
 * no two constants share a value.
 */
package com.tibco.ax.ebxml.resource;

import com.tibco.ax.fw.util.msgs.IMsgCodes;

/**
 * Holds constants only. Adding a code means choosing a value not already used in the block its
 * name belongs to.
 */
public class EBXMLMessageCode implements IMsgCodes {

    // EBXML component and message codes
    public static final String EBXML_TRACE_COMP = "EBXMLTrace";
    /**
     * The six component constants are plain names, not numbered codes. Each ends with the level it
     * names: Trace, Audit, Error, Debug, Warn or Info.
     */
    public static final String EBXML_AUDIT_COMP = "EBXMLAudit";
    public static final String EBXML_ERROR_COMP = "EBXMLError";
    public static final String EBXML_DEBUG_COMP = "EBXMLDebug";
    public static final String EBXML_WARN_COMP = "EBXMLWarn";
    public static final String EBXML_INFO_COMP = "EBXMLInfo";

    /**
     * The two audit codes and the resend code stand alone, outside the contiguous DSP_ block
     * below.
     */
    public static final String TXN_DISPATCHED_TO_GATEWAY_AUDIT = "EBXML-170001";
    public static final String ERROR_ACK_CODE_AUDIT = "EBXML-170052";

    public static final String FILE_RECEIVED_READY_FOR_RESEND = "EBXML-170127";

    /**
     * The DSP_ constants run without a gap from EBXML-170150 to EBXML-170214, one number each. A
     * new DSP_ code would continue at 170215.
     */
    public final static String DSP_SMTP_FAILURE = "EBXML-170150";

    public final static String DSP_HTTP_FAILURE = "EBXML-170151";

    public final static String DSP_HTTP_FAILURE_END = "EBXML-170152";

    public final static String DSP_SEND_TP_NOF = "EBXML-170153";

    public final static String DSP_SEND_TP_EXCEPTION = "EBXML-170154";

    public final static String DSP_SENT_TP_EXCEPTION = "EBXML-170155";

    public final static String DSP_SEND_TP_REQUEST = "EBXML-170156";

    public final static String DSP_SENT_TP_REQUEST = "EBXML-170157";

    public final static String DSP_SEND_TP_RECEIPT = "EBXML-170158";

    public final static String DSP_SENT_TP_RECEIPT = "EBXML-170159";

    public final static String DSP_SEND_PP_REQUEST = "EBXML-170160";

    public final static String DSP_SENT_PP_REQUEST = "EBXML-170161";

    public final static String DSP_SEND_PP_RESPONSE = "EBXML-170162";

    public final static String DSP_SENT_PP_RESPONSE = "EBXML-170163";

    public final static String DSP_SEND_TP_RESPONSE = "EBXML-170164";

    public final static String DSP_SENT_TP_RESPONSE = "EBXML-170165";

    public final static String DSP_RECEIVED_TP_RESPONSE = "EBXML-170166";

    public final static String DSP_RECEIVED_PP_RESPONSE = "EBXML-170167";

    public final static String DSP_RESEND_PP_RESPONSE = "EBXML-170168";

    public final static String DSP_FETCHED_PREVIOUS_PP_RESPONSE = "EBXML-170169";

    public final static String DSP_RECEIVED_PP_REQUEST = "EBXML-170170";

    public final static String DSP_RECEIVED_TP_REQUEST = "EBXML-170171";

    public final static String DSP_RECEIVED_TP_RECEIPT = "EBXML-170172";

    public final static String DSP_RECEIVED_TP_EXCEPTION = "EBXML-170173";

    public final static String DSP_TIMEOUT_PP_RESPONSE = "EBXML-170174";

    /**
     * This code and the three after it are error-type DSP_ codes and sit inside the same block as
     * the send and receive codes.
     */
    public final static String DSP_FATAL_ERROR = "EBXML-170175";

    public final static String DSP_MESSAGE_ERROR = "EBXML-170176";

    public final static String DSP_DOCUMENT_ERROR = "EBXML-170177";

    public final static String DSP_NON_REPUDIATION_ERROR = "EBXML-170178";

    public final static String DSP_RETRY_ATTEMPTS_EXCEEDED = "EBXML-170179";

    public final static String DSP_RECEIVED_HTTPS_POST = "EBXML-170180";

    public final static String DSP_RESEND_TP_REQUEST = "EBXML-170181";

    public final static String DSP_RESEND_TP_RESPONSE = "EBXML-170182";

    public final static String DSP_RECEIVED_OUT_OF_ORDER_RESPONSE = "EBXML-170183";

    public final static String DSP_UNSUPPORTED_RESPONSE_TYPE = "EBXML-170184";

    public final static String DSP_INTERNAL_ERROR = "EBXML-170185";

    public final static String DSP_SERVICE_CONTENT_ERROR = "EBXML-170186";

    public final static String DSP_NOT_MATCHED_TRANSACTION = "EBXML-170187";

    public final static String DSP_RECEIVED_BADHOST_IDENTITY = "EBXML-170188";

    public final static String DSP_RECEIVED_TP_ACK = "EBXML-170189";

    public final static String DSP_SEND_TP_ACK = "EBXML-170190";

    public final static String DSP_SENT_TP_ACK = "EBXML-170191";

    /**
     * The codes with DUP in their names are spread through the DSP_ block, each with its own
     * number, rather than kept in a sub-range.
     */
    public final static String DSP_RECEIVED_TP_DUP_RESPONSE = "EBXML-170192";

    public final static String DSP_NO_DUP_RESPONSE_TO_TP = "EBXML-170193";

    public final static String DSP_RECEIVED_TP_DUP_REQUEST = "EBXML-170194";

    public final static String DSP_SEND_TP_DUP_RESPONSE = "EBXML-170195";

    public final static String DSP_SEND_TP_DUP_ACK = "EBXML-170196";

    public final static String DSP_RECEIVED_TP_DUP_RECEIPT = "EBXML-170197";

    public final static String DSP_RECEIVED_TP_ERROR = "EBXML-170198";

    public final static String DSP_SENT_TP_ERROR = "EBXML-170199";

    public final static String DSP_RECEIVED_PP_NOTIFICATION = "EBXML-170200";

    public final static String DSP_SEND_TP_NOTIFICATION = "EBXML-170201";

    public final static String DSP_SENT_TP_NOTIFICATION = "EBXML-170202";

    public final static String DSP_RECEIVED_PP_EXCEPTION = "EBXML-170203";

    public final static String DSP_TRANSACTION_SUCCESS_END = "EBXML-170204";

    public final static String DSP_RECEIVED_TP_DUP_ACK = "EBXML-170205";

    public final static String DSP_SEND_TP_DUP_REQUEST = "EBXML-170206";

    public final static String DSP_SEND_TP_DUP_RECEIPT = "EBXML-170207";

    public final static String DSP_SEND_TP_DUP_NOTIFICATION = "EBXML-170208";

    public final static String DSP_SEND_TP_ERROR = "EBXML-170209";

    public final static String DSP_SEND_TP_DUP_EXCEPTION = "EBXML-170210";

    public final static String DSP_RECEIVED_TP_DUP_EXCEPTION = "EBXML-170211";

    public final static String DSP_TRANSACTION_END_WITH_ERROR = "EBXML-170212";

    /**
     * The last two DSP_ codes differ only in the NOTIME suffix, and they use adjacent numbers.
     */
    public final static String DSP_RECEIVED_TP_STATUS_RESPONSE = "EBXML-170213";

    public final static String DSP_RECEIVED_TP_STATUS_RESPONSE_NOTIME = "EBXML-170214";

    /**
     * The info logging codes use the 1711xx range for received and ignored messages, 171651 to
     * 171653 for acknowledgements, and 171999 for the general case.
     */
    public static final String EBXML_INFO_LOGGING_RECEIVEDFROMTP = "EBXML-171100";

    public static final String EBXML_INFO_LOGGING_RECEIVEDFROMTP_1 = "EBXML-171101";

    public static final String EBXML_INFO_LOGGING_IGNOREDFROMTP = "EBXML-171102";

    public static final String EBXML_INFO_LOGGING_RECEIPTACK = "EBXML-171651";

    public static final String EBXML_INFO_LOGGING_ACCEPTANCEACK = "EBXML-171652";

    public static final String EBXML_INFO_LOGGING_MSHACK = "EBXML-171653";

    public static final String EBXML_INFO_LOGGING_GENERAL = "EBXML-171999";

    /**
     * The general warning code is the only constant in the 172xxx range.
     */
    public static final String EBXML_WARNING_GENERAL = "EBXML-172999";

    /**
     * The ERROR_CONFIG codes fill EBXML-173101 to EBXML-173123 without gaps.
     */
    public static final String EBXML_ERROR_CONFIG_INVALIDOPID = "EBXML-173101";

    public static final String EBXML_ERROR_CONFIG_READFAILURE = "EBXML-173102";

    public static final String EBXML_ERROR_CONFIG_OPNOTALLOWED = "EBXML-173103";

    public static final String EBXML_ERROR_CONFIG_INVALIDHOSTIDENTITY = "EBXML-173104";

    public static final String EBXML_ERROR_CONFIG_INVALIDROLE = "EBXML-173105";

    public static final String EBXML_ERROR_CONFIG_INVALIDTPCERT = "EBXML-173106";

    public static final String EBXML_ERROR_CONFIG_READTP = "EBXML-173107";

    public static final String EBXML_ERROR_CONFIG_READRESPONSE = "EBXML-173108";

    public static final String EBXML_ERROR_CONFIG_INCONSISTENT = "EBXML-173109";

    public static final String EBXML_ERROR_CONFIG_INVALIDSERVICEACTION = "EBXML-173110";

    public static final String EBXML_ERROR_CONFIG_INVALIDTOPARTY = "EBXML-173111";

    public static final String EBXML_ERROR_CONFIG_RESPONSETOTPNOTALLOWED = "EBXML-173112";

    public static final String EBXML_ERROR_CONFIG_UNKNOWNTRANSPORT = "EBXML-173113";

    public static final String EBXML_ERROR_CONFIG_INVALIDRESPONSEBUSINESSDOCNAME = "EBXML-173114";

    public static final String EBXML_ERROR_CONFIG_SEQUENCE = "EBXML-173115";

    public static final String EBXML_ERROR_CONFIG_SEQUENCE_SR_PRESENT = "EBXML-173116";

    public static final String EBXML_ERROR_CONFIG_TIMETOLIVEEXPIRED = "EBXML-173117";

    public static final String EBXML_ERROR_CONFIG_MANIFEST = "EBXML-173118";

    public static final String EBXML_ERROR_CONFIG_CPAID = "EBXML-173119";

    /**
     * This code falls within the configuration range even though CONFIG does not appear in its
     * name.
     */
    public static final String EBXML_ERROR_VERSION_NOT_SUPPORTED = "EBXML-173120";

    public static final String EBXML_ERROR_CONFIG_INVALIDFROMPARTY = "EBXML-173121";

    public static final String EBXML_ERROR_CONFIG_ROLEMISMATCH = "EBXML-173122";

    public static final String EBXML_ERROR_CONFIG_CPAID_FROM_PP = "EBXML-173123";

    /**
     * The transport, routing and packaging errors each have their own hundred-block: 1732xx,
     * 1733xx and 1734xx.
     */
    public static final String EBXML_ERROR_TRANSPORT_POSTMAXRETRY = "EBXML-173201";

    public static final String EBXML_ERROR_TRANSPORT_POSTFAILURE = "EBXML-173202";

    public static final String EBXML_ERROR_TRANSPORT_POSTFAILURE_1 = "EBXML-173203";

    public static final String EBXML_ERROR_ROUTING_TIMEOUTACKWAIT = "EBXML-173301";

    public static final String EBXML_ERROR_ROUTING_ASYNCRESPONSEWAIT = "EBXML-173302";

    public static final String EBXML_ERROR_ROUTING_EXHAUSTEDACKRETRY = "EBXML-173303";

    public static final String EBXML_ERROR_ROUTING_NODATA = "EBXML-173304";

    public static final String EBXML_ERROR_PACKAGING_MIMEFORMATTING = "EBXML-173401";

    public static final String EBXML_ERROR_PACKAGING_SOAPENVGENERATE = "EBXML-173402";

    public static final String EBXML_ERROR_PACKAGING_MSHACKGENERATE = "EBXML-173403";

    public static final String EBXML_ERROR_PACKAGING_RECEIPTGENERATE = "EBXML-173404";

    public static final String EBXML_ERROR_PACKAGING_ATTACHMENTGENERATE = "EBXML-173405";

    /**
     * The security errors use 1735xx. The first code in the block has no "-1" variant.
     */
    public static final String EBXML_ERROR_SECURITY_CLIENTAUTHENTICATE = "EBXML-173501";

    public static final String EBXML_ERROR_SECURITY_SMIMEENCRYPT = "EBXML-173502";

    /**
     * The "-1" suffix makes a second, distinct string that shares the number 173502 with the code
     * above. Code that parses these strings as plain numbers would not tell the two apart.
     */
    public static final String EBXML_ERROR_SECURITY_SMIMEENCRYPT_1 = "EBXML-173502-1";

    public static final String EBXML_ERROR_SECURITY_SMIMEDECRYPT = "EBXML-173503";

    public static final String EBXML_ERROR_SECURITY_SMIMEDECRYPT_1 = "EBXML-173503-1";

    public static final String EBXML_ERROR_SECURITY_XMLDSIGSIGN = "EBXML-173504";

    public static final String EBXML_ERROR_SECURITY_XMLDSIGSIGN_1 = "EBXML-173504-1";

    public static final String EBXML_ERROR_SECURITY_XMLDSIGVERIFY = "EBXML-173505";

    public static final String EBXML_ERROR_SECURITY_XMLDSIGVERIFY_1 = "EBXML-173505-1";

    public static final String EBXML_ERROR_SECURITY_MSHACKDSIGREFVERIFY = "EBXML-173506";

    public static final String EBXML_ERROR_SECURITY_RECEIPTDSIGREFVERIFY = "EBXML-173507";

    /**
     * The processing errors use EBXML-173601 to EBXML-173621 without gaps, then jump to a separate
     * group.
     */
    public static final String EBXML_ERROR_PROCESSING_MIMEPARSING = "EBXML-173601";

    public static final String EBXML_ERROR_PROCESSING_EBXMLENVPARSING = "EBXML-173602";

    public static final String EBXML_ERROR_PROCESSING_EBXMLENVREAD = "EBXML-173603";

    public static final String EBXML_ERROR_PROCESSING_COMPUTEOPID = "EBXML-173604";

    public static final String EBXML_ERROR_PROCESSING_INVALIDRESPONSE = "EBXML-173605";

    public static final String EBXML_ERROR_PROCESSING_EXTRACTPAYLOAD = "EBXML-173606";

    public static final String EBXML_ERROR_PROCESSING_INVALIDREFTOMSGID = "EBXML-173607";

    public static final String EBXML_ERROR_PROCESSING_INITSYNCRESPONSE = "EBXML-173608";

    public static final String EBXML_ERROR_PROCESSING_PROCESSSYNCRESPONSE = "EBXML-173609";

    public static final String EBXML_ERROR_PROCESSING_REQUESTTOPP = "EBXML-173610";

    public static final String EBXML_ERROR_PROCESSING_TIMEOUTPPRESPONSE = "EBXML-173611";

    public static final String EBXML_ERROR_PROCESSING_SOAPFAULT = "EBXML-173612";

    public static final String EBXML_ERROR_PROCESSING_EBXMLENVREAD_MESSAGEERROR = "EBXML-173613";

    public static final String EBXML_ERROR_PROCESSING_DUPLICATEID_PP = "EBXML-173614";

    public static final String EBXML_ERROR_PROCESSING_SOAPFAULTNOTFOUND = "EBXML-173615";

    public static final String EBXML_ERROR_PROCESSING_SEQUENCE_UNEXPECTED = "EBXML-173616";

    public static final String EBXML_ERROR_PROCESSING_SEQUENCE_NOTFOUND = "EBXML-173617";

    public static final String EBXML_ERROR_PROCESSING_SEQUENCE_TIMEDOUT = "EBXML-173618";

    public static final String EBXML_ERROR_PROCESSING_DUPLICATEID_OAOO = "EBXML-173619";

    public static final String EBXML_ERROR_PROCESSING_SEQUENCE_RECEIVE_TIMEDOUT = "EBXML-173620";

    public static final String EBXML_ERROR_PROCESSING_SOAPFAULT_REPLY_NOCONTENT = "EBXML-173621";

    /**
     * The three exception codes 173650 to 173652 form a sub-group set apart from the numbered
     * processing errors.
     */
    public static final String EBXML_ERROR_PROCESSING_GENERAL_EXCEPTION = "EBXML-173650";

    public static final String EBXML_ERROR_PROCESSING_RECEIPT_EXCEPTION = "EBXML-173651";

    public static final String EBXML_ERROR_PROCESSING_ACCEPTANCE_EXCEPTION = "EBXML-173652";

    /**
     * The general processing codes use 173691, 173692 and 173699, which leaves gaps between them.
     */
    public static final String EBXML_ERROR_PROCESSING_GENERAL = "EBXML-173691";

    public static final String EBXML_ERROR_PROCESSING_GENERAL_1 = "EBXML-173692";

    public static final String EBXML_ERROR_PROCESSING_GENERAL_2 = "EBXML-173699";

    /**
     * The logging errors use 1737xx and the validation errors use 1738xx, each numbered from 01.
     */
    public static final String EBXML_ERROR_LOGGING_RMINSERT = "EBXML-173701";

    public static final String EBXML_ERROR_LOGGING_RMUPDATE = "EBXML-173702";

    public static final String EBXML_ERROR_LOGGING_RMQUERY = "EBXML-173703";

    public static final String EBXML_ERROR_VALIDATION_EBXMLENV = "EBXML-173801";

    public static final String EBXML_ERROR_VALIDATION_REQUESTPAYLOAD = "EBXML-173802";

    public static final String EBXML_ERROR_VALIDATION_RESPONSEPAYLOAD = "EBXML-173803";

    public static final String EBXML_ERROR_VALIDATION_RECEIPT = "EBXML-173804";

    public static final String EBXML_ERROR_VALIDATION_MISSINGSCHEMAURL = "EBXML-173805";

    public static final String EBXML_ERROR_VALIDATION_MESSAGE = "EBXML-173806";

    public static final String EBXML_ERROR_VALIDATION_EXCEPTION = "EBXML-173807";

    /**
     * The internal errors use 1739xx, with 173901 set apart from 173991 and 173992.
     */
    public static final String EBXML_ERROR_INTERNAL_DMZREPLY = "EBXML-173901";

    public static final String EBXML_ERROR_INTERNAL_UNKNOWN = "EBXML-173991";

    public static final String EBXML_ERROR_INTERNAL_MISSINGRESOURCE = "EBXML-173992";

    /**
     * The debug code is the only constant in the 174xxx range.
     */
    public static final String EBXML_DEBUG_GENERAL_INTERNAL = "EBXML-174999";

}
