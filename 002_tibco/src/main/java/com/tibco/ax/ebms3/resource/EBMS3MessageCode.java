package com.tibco.ax.ebms3.resource;

import com.tibco.ax.fw.util.msgs.IMsgCodes;

/**
 * Holds only string constants: six component names and the numbered message codes. Each code is a
 * plain "EBMS3-" string that is passed and compared by its text. Before adding or changing a
 * value, search the whole file for it, because the constant name gives no protection if two
 * entries carry the same text.
 */
public class EBMS3MessageCode implements IMsgCodes{

   /**
    * Component names, one per level given in the suffix. They are independent of the numbered
    * codes below, so renaming one changes only the component string and no code.
    */
   public final static String EBMS3_TRACE_COMP = "EBMS3Trace";
   public final static String EBMS3_AUDIT_COMP = "EBMS3Audit";
   public final static String EBMS3_ERROR_COMP = "EBMS3Error";
   public final static String EBMS3_DEBUG_COMP = "EBMS3Debug";
   public final static String EBMS3_WARN_COMP = "EBMS3Warn";
   public final static String EBMS3_INFO_COMP = "EBMS3Info";
   
   /***************
    * 
    * Audit & Trace
    * Start EBMS audit code
    * 
    ****************/
   public static final String TXN_DISPATCHED_TO_GATEWAY_AUDIT = "EBMS3-170001";
   /**
    * Audit codes in this block fall between 170001 and 170231, but they are not listed in numeric
    * order. For example, 170229 sits between 170153 and 170154, and 170231 follows 170164. Pick a
    * new number from the highest value in use across this and the next two blocks, not from the
    * neighbouring line.
    */
   public static final String ERROR_ACK_CODE_AUDIT = "EBMS3-170052";
   public static final String FILE_RECEIVED_READY_FOR_RESEND = "EBMS3-170127";
   public static final String DSP_SMTP_FAILURE = "EBMS3-170150";
   public static final String DSP_HTTP_FAILURE = "EBMS3-170151";
   public static final String DSP_HTTP_FAILURE_END = "EBMS3-170152";
   public static final String DSP_SEND_TP_NOF = "EBMS3-170153";
   public static final String DSP_SEND_PP_ERROR = "EBMS3-170229";
   public static final String DSP_SEND_TP_EXCEPTION = "EBMS3-170154";
   public static final String DSP_SENT_TP_EXCEPTION = "EBMS3-170155";
   public static final String DSP_SEND_TP_REQUEST = "EBMS3-170156";
   public static final String DSP_SENT_TP_REQUEST = "EBMS3-170157";
   public static final String DSP_SEND_TP_RECEIPT = "EBMS3-170158";
   public static final String DSP_SENT_TP_RECEIPT = "EBMS3-170159";
   public static final String DSP_SEND_PP_REQUEST = "EBMS3-170160";
   public static final String DSP_SENT_PP_REQUEST = "EBMS3-170161";
   public static final String DSP_SEND_PP_RESPONSE = "EBMS3-170162";
   public static final String DSP_SENT_PP_RESPONSE = "EBMS3-170163";
   public static final String DSP_SEND_TP_RESPONSE = "EBMS3-170164";
   public static final String DSP_SEND_TP_RESPONSE_SYNC = "EBMS3-170231";
   public static final String DSP_SENT_TP_RESPONSE = "EBMS3-170165";
   public static final String DSP_RECEIVED_TP_RESPONSE = "EBMS3-170166";
   public static final String DSP_RECEIVED_PP_RESPONSE = "EBMS3-170167";
   public static final String DSP_RESEND_PP_RESPONSE = "EBMS3-170168";
   public static final String DSP_FETCHED_PREVIOUS_PP_RESPONSE = "EBMS3-170169";
   public static final String DSP_RECEIVED_PP_REQUEST = "EBMS3-170170";
   public static final String DSP_RECEIVED_TP_REQUEST = "EBMS3-170171";
   public static final String DSP_RECEIVED_TP_RECEIPT = "EBMS3-170172";
   public static final String DSP_RECEIVED_TP_EXCEPTION = "EBMS3-170173";
   public static final String DSP_TIMEOUT_PP_RESPONSE = "EBMS3-170174";
   public static final String DSP_FATAL_ERROR = "EBMS3-170175";
   public static final String DSP_MESSAGE_ERROR = "EBMS3-170176";
   public static final String DSP_DOCUMENT_ERROR = "EBMS3-170177";
   public static final String DSP_PACKAGE_TP_ERROR = "EBMS3-170228";
   public static final String DSP_NON_REPUDIATION_ERROR = "EBMS3-170178";
   public static final String DSP_RETRY_ATTEMPTS_EXCEEDED = "EBMS3-170179";
   public static final String DSP_RECEIVED_HTTPS_POST = "EBMS3-170180";
   public static final String DSP_RESEND_TP_REQUEST = "EBMS3-170181";
   public static final String DSP_RESEND_TP_RESPONSE = "EBMS3-170182";
   public static final String DSP_RECEIVED_OUT_OF_ORDER_RESPONSE = "EBMS3-170183";
   public static final String DSP_UNSUPPORTED_RESPONSE_TYPE = "EBMS3-170184";
   public static final String DSP_INTERNAL_ERROR = "EBMS3-170185";
   public static final String DSP_SERVICE_CONTENT_ERROR = "EBMS3-170186";
   public static final String DSP_NOT_MATCHED_TRANSACTION = "EBMS3-170187";
   public static final String DSP_RECEIVED_BADHOST_IDENTITY = "EBMS3-170188";
   public static final String DSP_RECEIVED_TP_ACK = "EBMS3-170189";
   public static final String DSP_SEND_TP_ACK = "EBMS3-170190";
   public static final String DSP_SENT_TP_ACK = "EBMS3-170191";
   public static final String DSP_RECEIVED_TP_DUP_RESPONSE = "EBMS3-170192";
   public static final String DSP_NO_DUP_RESPONSE_TO_TP = "EBMS3-170193";
   public static final String DSP_NO_DUP_RESPONSE_TO_PP = "EBMS3-170153";
   public static final String DSP_RECEIVED_TP_DUP_REQUEST = "EBMS3-170194";
   public static final String DSP_SEND_TP_DUP_RESPONSE = "EBMS3-170195";
   public static final String DSP_SEND_TP_DUP_ACK = "EBMS3-170196";
   public static final String DSP_RECEIVED_TP_DUP_RECEIPT = "EBMS3-170197";
   public static final String DSP_RECEIVED_TP_ERROR = "EBMS3-170198";
   public static final String DSP_SENT_TP_ERROR = "EBMS3-170199";
   public static final String DSP_RECEIVED_PP_PUSH_MESSAGE = "EBMS3-170200";
   public static final String DSP_SEND_TP_NOTIFICATION = "EBMS3-170201";
   public static final String DSP_SENT_TP_NOTIFICATION = "EBMS3-170202";
   public static final String DSP_RECEIVED_PP_EXCEPTION = "EBMS3-170203";
   public static final String DSP_TRANSACTION_SUCCESS_END = "EBMS3-170204";
   public static final String DSP_RECEIVED_TP_DUP_ACK = "EBMS3-170205";
   public static final String DSP_SEND_TP_DUP_REQUEST = "EBMS3-170206";
   public static final String DSP_SEND_TP_DUP_RECEIPT = "EBMS3-170207";
   public static final String DSP_SEND_TP_DUP_NOTIFICATION = "EBMS3-170208";
   public static final String DSP_SEND_TP_ERROR = "EBMS3-170209";
   public static final String DSP_SEND_TP_DUP_EXCEPTION = "EBMS3-170210";
   public static final String DSP_RECEIVED_TP_DUP_EXCEPTION = "EBMS3-170211";
   public static final String DSP_TRANSACTION_END_WITH_ERROR = "EBMS3-170212";
   public static final String DSP_RECEIVED_TP_STATUS_RESPONSE = "EBMS3-170213";
   public static final String DSP_RECEIVED_TP_STATUS_RESPONSE_NOTIME = "EBMS3-170214";
   public static final String DSP_RECEIVED_PP_PULL_REQUEST = "EBMS3-170215";
   public static final String DSP_SENDING_PULL_REQUEST_TP = "EBMS3-170230";
   public static final String SAVE_STORE_FORWARD = "EBMS3-170223";
   public static final String DSP_RECEIVED_TP_MESSAGE = "EBMS3-170224";
   public static final String DSP_RECEIVED_TP_PULL_REQUEST = "EBMS3-170216";
   public static final String DSP_SEND_TP_PULL_MESSAGE = "EBMS3-170225";
   public static final String DSP_RECEIVED_TP_DUP_MESSAGE = "EBMS3-170226";
   public static final String DSP_SAVE_MSG_TO_BE_PULLED = "EBMS3-170227";
   

   
   
   /***************
    * 
    * Audit & Trace
    * Start EBMS Info level audit code
    * 
    ****************/
   //O - Outbound O->I - Inbound I
   // 1 - Receipt Ack 2 - Pull Request Ack 3 - SOAP FAULT
   public static final String DSP_SENT_SECURITY_RECEIPT_NR_SIGNED_ENCRYTED = "EBMS3-170217";
   /**
    * These continue the 1702xx audit numbering (170217 to 170219), so they share one range with
    * the block above. A new audit code must avoid the values in both.
    */
   public static final String DSP_SENT_SECURITY_RECEIPT_NR_SIGNED = "EBMS3-170218";
   public static final String DSP_SENT_SECURITY_RECEIPT_ENCRYTED = "EBMS3-170219";
   
   
   //O - Outbound O->I - Inbound I
   // 1 - Receipt Ack 2 - Pull Request Ack 3 - SOAP FAULT
   public static final String DSP_SENT_SECURITY_MESSAGE_NR_SIGNED_ENCRYTED = "EBMS3-170220";
   /**
    * 170220 to 170222 follow directly after the receipt variants above. The message group takes
    * the next three numbers in the same audit range.
    */
   public static final String DSP_SENT_SECURITY_MESSAGE_NR_SIGNED = "EBMS3-170221";
   public static final String DSP_SENT_SECURITY_RMESSAGE_ENCRYTED = "EBMS3-170222";

   /***************
    * 
    * Start EBMS Info level logging code
    * 
    ****************/
   //Values in brackets indicate overriding values.
   //Received message from TP {0}(SyncReply) with messageid {1}(mpchappen:fsdfjslfjsfsljflkmpc)
   public static final String EBMS3_INFO_LOGGING_RECEIVEDFROMTP = "EBMS3-171100";
   //Received message from TP {0}(SyncReply) with messageid {1}(mpchappen:fsdfjslfjsfsljflkmpc).
   public static final String EBMS3_INFO_LOGGING_RECEIVEDFROMTP_1 = "EBMS3-171101";
   //Received a message, {0}(IgnoreableDetails) with Id {1}(messageId) from TP {2}(partyid), and ignoring it
   public static final String EBMS3_INFO_LOGGING_IGNOREDFROMTP = "EBMS3-171102";
   
   
   //As a sync reply received signal message, {0}(soap header and body) from tp {2}(partyid), and ack with {3}(soap header and body).
   public static final String EBMS3_INFO_LOGGING_RECEIPTACK = "EBMS3-171651";
   //As a push mode from tp {2}(partyid), acceptanceack was sent as the message id ... {3}(soap header and body).
   public static final String EBMS3_INFO_LOGGING_ACCEPTANCEACK = "EBMS3-171652";
   //As a tp mode from tp {2}(partyid), ack for incoming message was sent as the message id ..  {3}(soap header and body).
   public static final String EBMS3_INFO_LOGGING_MSHACK = "EBMS3-171653";
   //SyncReply message {3}(soap header and body) was sent as respond for incoming message from tp {2}(partyid).
   public static final String EBMS3_INFO_LOGGING_RESPONSE = "EBMS3-171654";

   //This leaves space for logging general info codes.
   public static final String EBMS3_INFO_LOGGING_GENERAL = "EBMS3-171999";
   /***************
    * 
    * Start EBMS Warning level logging code
    * 
    ****************/
   public static final String EBMS3_WARNING_GENERAL = "EBMS3-172999";
   /***************
    * 
    * Start EBMS Fault audit code
    * 
    ****************/
   
   /*** 0xxx -  Not supported 
    *           This type of error for EBMS is not used
    *           Maintained ips fault definition
    * ***/
   
   
   /*** 1xxx - Configuration ****/
   /**EBMS V3 Error AND This attribute contains the Message-Id value of the message in error. 
    * if not present, then Description element MUST be present and describe the reason for 
    * the error (eg. the MessageId attribute may be missing on the incoming message).
    * 
    * Errors can only be cross-referenced if it refers to an element that is a descendant 
    * of the SOAP Body (e.g. content errors in an ebMS header element cannot currently be 
    * associated with an error).
    * **/
   
   //could not find operationId for {0}
   public static final String EBMS3_ERROR_CONFIG_INVALIDSERVICEACTIONPMODE="EBMS3-173110";
   //this error maintained to error code of backbone 181
   public static final String EBMS3_ERROR_CONFIG_PAYLOADINFO="EBMS3-173118";
   //this error maintained to error code of backbone 140
   public static final String EBMS3_ERROR_CONFIG_AGREEMENTREF="EBMS3-173119";
   
   /**
    * Fault codes carry their group in the digit after "EBMS3-173". The groups are 1731xx
    * configuration, 1732xx transport, 1733xx routing, 1734xx packaging, 1735xx security, 1736xx
    * processing, 1737xx logging, 1738xx validation and 1739xx internal. The section headings count
    * groups differently: "3xxx - Transport" corresponds to 1732xx, and "1xxx - Configuration" to
    * 1731xx. Within the configuration group the numbers are not in file order. 173110, 173118 and
    * 173119 appear before 173101, and the highest in use is 173134.
    */
   public static final String EBMS3_ERROR_CONFIG_INVALIDOPID = "EBMS3-173101";
   
   public static final String EBMS3_ERROR_CONFIG_READFAILURE = "EBMS3-173102";
   
   public static final String EBMS3_ERROR_CONFIG_OPNOTALLOWED = "EBMS3-173103";
   
   public static final String EBMS3_ERROR_CONFIG_INVALIDHOSTIDENTITY = "EBMS3-173104";
   
   //Invalid Role indicated message partner information {0}
   public static final String EBMS3_ERROR_CONFIG_INVALIDROLE = "EBMS3-173105";
   
   public static final String EBMS3_ERROR_CONFIG_INVALIDTPCERT = "EBMS3-173106";
   
   public static final String EBMS3_ERROR_CONFIG_READTP = "EBMS3-173107";
   
   public static final String EBMS3_ERROR_CONFIG_READRESPONSE = "EBMS3-173108";
   
   public static final String EBMS3_ERROR_CONFIG_INCONSISTENT = "EBMS3-173109";
   
   //this error maintained to error code of backbone 101
   public static final String EBMS3_ERROR_CONFIG_PARTINFO = "EBMS3-173126";

   
   //Smime data incompatible with agreed upon Trading Profile configuration {0}
   public static final String EBMS3_ERROR_CONFIG_PARTICIPANT = "EBMS3-173127";
   //this error maintained to error code of backbone 152
   public static final String EBMS3_ERROR_CONFIG_BUSINESS_AGREEMENT = "EBMS3-173128";
   //this error maintained to error code of backbone 154
   public static final String EBMS3_ERROR_CONFIG_ROLE = "EBMS3-173129";

   /**
    * 173130 to 173134 are security-related codes placed in the configuration range, following
    * 173129. They are not in the 1735xx security range further down, so a search by group digit
    * alone will not find them there.
    */
   public static final String EBMS3_ERROR_SECURITY_SIGNATURE = "EBMS3-173130";
   //this error maintained to error code of backbone 113
   public static final String EBMS3_ERROR_SECURITY_USERNAMETOKEN = "EBMS3-173131";
   //this error maintained to error code of backbone 111
   public static final String EBMS3_ERROR_SECURITY_ENCRYPTION = "EBMS3-173132";
   //this error maintained to error code of backbone 114
   public static final String EBMS3_ERROR_SECURITY_SIGNATURE_AND_ATOOrSBRSAMLSECURITY_CONSISTENCY_CHECK = "EBMS3-173133";
   //this error maintained to error code of backbone 106
   public static final String EBMS3_ERROR_SECURITY_SIGNATURE_ALGORITHM_NOT_SUPPORT = "EBMS3-173134";
   //this error maintained to error code of backbone 120
   public static final String EBMS3_ERROR_VERSION_NOT_SUPPORTED = "EBMS3-173120";
   
   //To Party {0} is not configured.
   public static final String EBMS3_ERROR_CONFIG_INVALIDTOPARTY = "EBMS3-173111";
   
   /**
    * 173111 to 173117 fill the gap between 173110 and 173118. Together with 173120 to 173125 they
    * leave no free number in the configuration range below 173135.
    */
   public static final String EBMS3_ERROR_CONFIG_RESPONSETOTPNOTALLOWED = "EBMS3-173112";
   
   public static final String EBMS3_ERROR_CONFIG_UNKNOWNTRANSPORT = "EBMS3-173113";
   
   public static final String EBMS3_ERROR_CONFIG_INVALIDRESPONSEBUSINESSDOCNAME = "EBMS3-173114";
   
   public static final String EBMS3_ERROR_CONFIG_SEQUENCE = "EBMS3-173115";
   
   public static final String EBMS3_ERROR_CONFIG_SEQUENCE_SR_PRESENT = "EBMS3-173116";
   
   public static final String EBMS3_ERROR_CONFIG_TIMETOLIVEEXPIRED = "EBMS3-173117";
   
   //From Party {0} is not configured.
   public static final String EBMS3_ERROR_CONFIG_INVALIDFROMPARTY = "EBMS3-173121";
   
   //The from role is not consistent with the given mpc value
   public static final String EBMS3_ERROR_CONFIG_ROLEMISMATCH = "EBMS3-173122";

   
   public static final String EBMS3_ERROR_AUTHINFO_MISSING_FROM_PP_FOR_PULL = "EBMS3-173123";
   
   public static final String EBMS3_ERROR_PASSWORD_MISSING_FROM_PP_FOR_PULL = "EBMS3-173124";
   
   public static final String EBMS3_ERROR_INVALID_RECEIPT = "EBMS3-173125";
   

   
   /***3xxx - Transport **/
   //Post request failed for {0} times
   public static final String EBMS3_ERROR_TRANSPORT_POSTMAXRETRY = "EBMS3-173201";
   
   //Post request toRC failed ({0})
   public static final String EBMS3_ERROR_TRANSPORT_POSTFAILURE = "EBMS3-173202";
   
   //Post request to RC failed ({0}), and retry has also failed; please check the job {1} for an error
   public static final String EBMS3_ERROR_TRANSPORT_POSTFAILURE_1 = "EBMS3-173203";
   
   //Http connection is not ready
   public static final String EBMS3_ERROR_TRANSPORT_CONNECTION_FAILURE = "EBMS3-173204";
   
   /**4xxx - Routing **/
   //The processor timed out waiting for message {0} to be acknowledged, last attempt was at {1} which is {2} seconds ago
   public static final String EBMS3_ERROR_ROUTING_TIMEOUTACKWAIT = "EBMS3-173301";
   
   //The processor is making a sync call, but the next valid response time is not defined
   public static final String EBMS3_ERROR_ROUTING_ASYNCRESPONSEWAIT = "EBMS3-173302";
   
   //The processor cannot receive any acknowledgements for message {0}, and has exhausted its retry attempts
   public static final String EBMS3_ERROR_ROUTING_EXHAUSTEDACKRETRY = "EBMS3-173303";
   
   //Routing failed between the (SIS) and (RC) because MSGSTATUS.DATA is NULL
   public static final String EBMS3_ERROR_ROUTING_NODATA = "EBMS3-173304";
   
   //The processor is making a synchronous call ,but there is no receipt message from the remote gateway
   public static final String EBMS3_ERROR_ROUTING_NOMSHRECEIPT = "EBMS3-173305";

   /**5xxx - Packaging **/
   //MIME formatting failed ({0})
   public static final String EBMS3_ERROR_PACKAGING_MIMEFORMATTING = "EBMS3-173401";
   
   //SOAP Envelope generation failed
   public static final String EBMS3_ERROR_PACKAGING_SOAPENVGENERATE = "EBMS3-173402";
   
   //MSHACK generation failed
   public static final String EBMS3_ERROR_PACKAGING_MSHACKGENERATE = "EBMS3-173403";
   
   //Receipt message generation failed
   public static final String EBMS3_ERROR_PACKAGING_RECEIPTGENERATE = "EBMS3-173404";
   
   //Failed to embed Attachment(s) into the document ({0})
   public static final String EBMS3_ERROR_PACKAGING_ATTACHMENTGENERATE = "EBMS3-173405";

   /** 6xxx - Security  **/
   public static final String EBMS3_ERROR_SECURITY_CLIENTAUTHENTICATE = "EBMS3-173501";
   
   /**
    * Security faults use 1735xx, from 173501 up to 173509.
    */
   public static final String EBMS3_ERROR_SECURITY_SMIMEENCRYPT = "EBMS3-173502";
   public static final String EBMS3_ERROR_SECURITY_SMIMEENCRYPT_1 = "EBMS3-1735021";
   
   public static final String EBMS3_ERROR_SECURITY_SMIMEDECRYPT = "EBMS3-173503";
   /**
    * The "_1" variants add "-1" to the base code, so 173503 becomes 173503-1. Anything that reads
    * codes as exactly six digits after "EBMS3-" must allow for this suffix.
    */
   public static final String EBMS3_ERROR_SECURITY_SMIMEDECRYPT_1 = "EBMS3-173503-1";
   
   public static final String EBMS3_ERROR_SECURITY_XMLDSIGSIGN = "EBMS3-173504";
   public static final String EBMS3_ERROR_SECURITY_XMLDSIGSIGN_1 = "EBMS3-173504-1";
   
   public static final String EBMS3_ERROR_SECURITY_XMLDSIGVERIFY = "EBMS3-173505";
   public static final String EBMS3_ERROR_SECURITY_XMLDSIGVERIFY_1 = "EBMS3-173505-1";
   
   public static final String EBMS3_ERROR_SECURITY_MSHACKDSIGREFVERIFY = "EBMS3-173506";
   
   public static final String EBMS3_ERROR_SECURITY_RECEIPTDSIGREFVERIFY = "EBMS3-173507";
   
   public static final String EBMS3_ERROR_SECURITY_USERNAMETOKENAUTH = "EBMS3-173508";
   
   public static final String EBMS3_ERROR_SECURITY_PROCESSWSSHEADER = "EBMS3-173509";

   
   /**7xxx - Processing  **/
   public static final String EBMS3_ERROR_PROCESSING_MIMEPARSING = "EBMS3-173601";
   
   /**
    * Processing faults use 1736xx. The numbered entries run from 173601 to 173625, with the last
    * few listed out of order (173625, 173623, 173624, then 173622).
    */
   public static final String EBMS3_ERROR_PROCESSING_EBMS3ENVPARSING = "EBMS3-173602";
   
   public static final String EBMS3_ERROR_PROCESSING_EBMS3ENVREAD = "EBMS3-173603";
   
   public static final String EBMS3_ERROR_PROCESSING_COMPUTEOPID = "EBMS3-173604";
   
   public static final String EBMS3_ERROR_PROCESSING_INVALIDRESPONSE = "EBMS3-173605";
   
   public static final String EBMS3_ERROR_PROCESSING_EXTRACTPAYLOAD = "EBMS3-173606";
   
   public static final String EBMS3_ERROR_PROCESSING_INVALIDREFTOMSGID = "EBMS3-173607";
   
   public static final String EBMS3_ERROR_PROCESSING_INITSYNCRESPONSE = "EBMS3-173608";
   
   public static final String EBMS3_ERROR_PROCESSING_PROCESSSYNCRESPONSE = "EBMS3-173609";
   
   public static final String EBMS3_ERROR_PROCESSING_REQUESTTOPP = "EBMS3-173610";

   public static final String EBMS3_ERROR_PROCESSING_TIMEOUTPPRESPONSE = "EBMS3-173611";

   public static final String EBMS3_ERROR_PROCESSING_SOAPFAULT = "EBMS3-173612";
   
   public static final String EBMS3_ERROR_PROCESSING_EBMS3ENVREAD_MESSAGEERROR = "EBMS3-173613";

   public static final String EBMS3_ERROR_PROCESSING_DUPLICATEID_PP = "EBMS3-173614";
   
   public static final String EBMS3_ERROR_PROCESSING_SOAPFAULTNOTFOUND = "EBMS3-173615";

   //this error maintained to error code of backbone 201
   public static final String EBMS3_ERROR_PROCESSING_SEQUENCE_UNEXPECTED = "EBMS3-173616";

   //this error maintained to error code of backbone 202
   public static final String EBMS3_ERROR_PROCESSING_SEQUENCE_NOTFOUND = "EBMS3-173617";

   //this error maintained to error code of backbone 203
   public static final String EBMS3_ERROR_PROCESSING_SEQUENCE_TIMEDOUT = "EBMS3-173618";
   
   //this error maintained to error code of backbone 102
   public static final String EBMS3_ERROR_PROCESSING_DUPLICATEID_OAOO = "EBMS3-173619";

   //this error maintained to error code of backbone 204
   public static final String EBMS3_ERROR_PROCESSING_SEQUENCE_RECEIVE_TIMEDOUT = "EBMS3-173620";

   public static final String EBMS3_ERROR_PROCESSING_SOAPFAULT_REPLY_NOCONTENT = "EBMS3-173621";

   //this error maintained to error code of backbone 182/183/184
   public static final String EBMS3_ERROR_PROCESSING_SOAPFAULT_DUP_CONTENTID_FOR_ATTACHMENT="EBMS3-173625";

 //this error maintained to error code of backbone 155/156
   public static final String EBMS3_ERROR_PROCESSING_GET_MPC_MESSAGE = "EBMS3-173623";
   
   public static final String EBMS3_ERROR_PROCESSING_MISSING_RECEIPT = "EBMS3-173624";
   
   //this error maintained to error code of backbone 157
   public static final String EBMS3_ERROR_PROCESSING_NO_MPC_MESSAGE = "EBMS3-173622";


   
   
   
   
   
   /**
    * 173650 to 173652 start a separate sub-range for exception cases. Between the last numbered
    * processing code, 173625, and this block, 173626 to 173649 are not used.
    */
   public static final String EBMS3_ERROR_PROCESSING_GENERAL_EXCEPTION = "EBMS3-173650";

   public static final String EBMS3_ERROR_PROCESSING_RECEIPT_EXCEPTION = "EBMS3-173651";
   
   public static final String EBMS3_ERROR_PROCESSING_ACCEPTANCE_EXCEPTION = "EBMS3-173652";
   
   /**
    * 173670 stands alone between the exception sub-range and the general codes.
    */
   public static final String EBMS3_ERROR_PROCESSING_INVALID_ATTACHMENT_FILEREF = "EBMS3-173670";
   
   public static final String EBMS3_ERROR_PROCESSING_GENERAL = "EBMS3-173691";
   
   public static final String EBMS3_ERROR_PROCESSING_GENERAL_1 = "EBMS3-173692";
   
  
   /**
    * 173699 is the last number of the 1736xx range. It follows 173691 and 173692, so the general
    * codes fill the range from its top end.
    */
   public static final String EBMS3_ERROR_PROCESSING_GENERAL_2 = "EBMS3-173699";

   
   /***8xxx Logging **/
   public static final String EBMS3_ERROR_LOGGING_RMINSERT = "EBMS3-173701";
   
   /**
    * Logging faults use 1737xx. Only 173701 to 173703 are in use.
    */
   public static final String EBMS3_ERROR_LOGGING_RMUPDATE = "EBMS3-173702";
   
   public static final String EBMS3_ERROR_LOGGING_RMQUERY = "EBMS3-173703";

   /**9xxx - Validate **/
   public static final String EBMS3_ERROR_VALIDATION_EBMS3ENV = "EBMS3-173801";
   
   /**
    * Validation faults use 1738xx, from 173801 to 173807. The processing-mode code that follows
    * takes the next number, 173808, so it sits in the validation range despite its own heading.
    */
   public static final String EBMS3_ERROR_VALIDATION_REQUESTPAYLOAD = "EBMS3-173802";
   
   public static final String EBMS3_ERROR_VALIDATION_RESPONSEPAYLOAD = "EBMS3-173803";
   
   public static final String EBMS3_ERROR_VALIDATION_RECEIPT = "EBMS3-173804";
   
   public static final String EBMS3_ERROR_VALIDATION_MISSINGSCHEMAURL = "EBMS3-173805";

   //For ebms3, it is recognized as ebms3 validation error.
   public static final String EBMS3_ERROR_VALIDATION_MESSAGE = "EBMS3-173806";
   /**
    * 173807 is the last validation number before the processing-mode code at 173808.
    */
   public static final String EBMS3_ERROR_VALIDATION_EXCEPTION = "EBMS3-173807";
   
   
   /** 10xxx - processing mode **/
   //Push is not enabled in the processingmode config.
   public static final String EBMS3_ERROR_PROCESSINGMODE_MISMATCH = "EBMS3-173808";
   
   //encrypt mismatch with pmode
   public static final String EBMS3_ERROR_ENCRYPT_MISMATCH = "EBMS3-173998";
   
   //signed mismatch
   public static final String EBMS3_ERROR_SIGNED_MISMATCH = "EBMS3-173999";
   //sign mismatch
   public static final String EBMS3_ERROR_SIGN_MISMATCH = "EBMS3-174000";
   /**9xxx - Internal **/
   //The document {0} in the DMZ is unreplied for too long time. Need contact support.
   public static final String EBMS3_ERROR_INTERNAL_DMZREPLY = "EBMS3-173901";
   
   /**
    * The internal range mixes several groups. 173901 is the DMZ code, 173991 and 173992 are
    * unknown and missing-resource errors, and 173995 to 173997 are standard, authentication and
    * user-binding errors. 173998 and 173999 are the mismatch codes above. 174000, the sign
    * mismatch, lies just past the 1739xx range.
    */
   public static final String EBMS3_ERROR_INTERNAL_UNKNOWN =  "EBMS3-173991";
   
   public static final String EBMS3_ERROR_INTERNAL_MISSINGRESOURCE = "EBMS3-173992";
   
   //Reference id {0} doesn't exist, which is in receipt {1}. For pull request, the receipt is ignored.
   public static final String EBMS3_ERROR_REFID_NOT_EXIST = "EBMS3-173103";
   
   //EBMS Standard error 
   public static final String EBMS3_STANDARD_ERROR = "EBMS3-173995";
   
   /**
    * 173996 and 173997 sit between the standard error at 173995 and the encrypt mismatch at
    * 173998, so no number is free from 173995 to 174000.
    */
   public static final String EBMS3_AUTHENTICATION_FAILURE = "EBMS3-173996";
   
   public static final String EBMS3_USERINFOBIND_FAILURE = "EBMS3-173997";
   
  
   
   /***
    * 
    * Start EBMS Debug level logging code 
    * 
    *************/
   //The processor cannot receive any responses for message {0}, maybe the value of NressageStatus.STATUS column is not reset, or NessageStatus.DATA column does not contain a valid message
   public static final String EBMS3_DEBUG_GENERAL_INTERNAL = "EBMS3-174999";
}
