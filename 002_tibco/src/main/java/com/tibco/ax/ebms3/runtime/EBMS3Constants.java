/*
 * Defines the ebMS3 messaging runtime's shared vocabulary as constants only. It covers property
 * keys read from partner and operation configuration, field and node names of internal messages,
 * HTTP, MIME and SOAP text, ebMS error descriptors, XPointer expressions and numeric state codes.
 * The interface declares no methods, so it has no call order and no mutable state, and every field
 * is implicitly public, static and final. Many values are joined from other constants, such as the
 * XPointer paths from the namespace prefixes and the repository and slot paths from short pieces,
 * so editing one piece changes every value built on it. Several differently named constants carry
 * identical text, and string comparison cannot tell them apart.
 */
package com.tibco.ax.ebms3.runtime;

/**
 * A class that implements this interface can use these names without qualifying them; other code
 * refers to them through the interface name. Most initializers are compile-time constant
 * expressions, which Java copies into each class that reads them, so changing a value here only
 * reaches callers after they are recompiled. The few fields whose initializers call a method, such
 * as the Boolean-based attribute strings further down, are instead evaluated once when the
 * interface is initialized.
 */
public interface EBMS3Constants {
	
	/**
	 * Standard identifier text for this protocol; compared by string value, so its letter case
	 * must match what callers store or receive.
	 */
	final String STD_EBMS3 = "ebMS3";
	
	/**
	 * The four operation type names are distinct strings with no shared prefix or ordering, so
	 * code choosing a flow from them has to match the whole text exactly.
	 */
	final String EBMS3_OPERATION_TYPE_ONE_WAY = "oneWayTransaction";
	final String EBMS3_OPERATION_TYPE_PULL = "pullTransaction";
	final String EBMS3_OPERATION_TYPE_TWO_WAY = "twoWayTransaction";
	final String EBMS3_OPERATION_TYPE_PUSH_AND_PULL = "pushAndPullTransaction";
	
	/**
	 * Node names for the actions of an operation and for its three action kinds;
	 * REPO_ACTION_REQUEST and REPO_ACTION_RESPONSE have the same text as AE_REQUEST and
	 * AE_RESPONSE, so a lookup by value cannot tell which constant was meant.
	 */
	final String REPO_PIP_ACTIONS = "actions";
	final String REPO_ACTION_REQUEST = "request";
	final String REPO_ACTION_RESPONSE = "response";
	final String REPO_ACTION_NOTIFY = "notify";
	
	final String LOCAL = "local";
	final String REMOTE = "remote";
	
	/**
	 * HTTP status codes and reason phrases are kept as strings, not ints, so they are compared
	 * with equals and any numeric status must be converted to text first; "200" here is the same
	 * text as STAT_200 and CONNECTION_SUCCESSCODE.
	 */
	final String HTTP_NO_CONTENT_CODE = "204";
	final String HTTP_NO_CONTENT_MSG = "No Content";
	
	final String HTTP_SUCCESS_CODE = "200";
	final String HTTP_SUCCESS_MSG = "OK";
	
	/**
	 * HTTP_SOAP_ACTION is only a header name, whereas HTTP_URSER_AGENT holds a whole header line,
	 * name, colon and value together, so it cannot be passed where only a header value is
	 * expected.
	 */
	final String HTTP_SOAP_ACTION = "SOAPAction";
	final String HTTP_URSER_AGENT = "User-Agent: TIBCO BusinessConnect";
	
	/**
	 * Exception kind names; the receipt one is stored with the letters exactly as written, and any
	 * comparison against it has to use this constant rather than retyped text.
	 */
	final String EB_GENERAL_EXCEPTION = "generalException";
	final String EB_RECEIPT_EXCEPTION = "receiptExcepiton";
	final String EB_ACCEPTANCE_EXCEPTION = "acceptanceException";
	
	/**
	 * Message type codes 0 to 9 are plain ordinals, not bit flags: EBMS3_MT_NONE is 7 and sits
	 * between the exception and pull codes, so a range test such as "value greater than NONE"
	 * would also catch the two pull types 8 and 9.
	 */
	final int EBMS3_MT_REQUEST = 0;
	final int EBMS3_MT_MSHRECEIPT = 1;
	final int EBMS3_MT_BIZRECEIPT = 2;
	final int EBMS3_MT_RESPONSE = 3;
	final int EBMS3_MT_ERRORLIST = 4;
	final int EBMS3_MT_SOAPFAULT = 5;
	final int EBMS3_MT_EXCEPTION = 6;
	final int EBMS3_MT_NONE = 7;
	final int EBMS3_MT_PULL_REQUEST = 8;
	final int EBMS3_MT_PULL_RESPONSE = 9;
	
	/**
	 * The request-side flow flags are single bits (1, 2, 4, 16, 32, 64) and fit below 128, so they
	 * can be ORed into one status int; for example, request sent plus its MSH receipt received
	 * gives 1 | 2 = 3, and a test for one step is (state & FLAG) != 0. EBMS3_STATUS_NONE, being 0,
	 * has no bit and can only be tested by equality.
	 */
	final int EBMS3_STATUS_NONE = 0;
	final int EBMS3_REQUEST_REQUEST_SENT = 1;
	final int EBMS3_REQUEST_REQUEST_MSHRECEIPT_RECEIVED = 2;
	final int EBMS3_REQUEST_BIZRECEIPT_RECEIVED = 4;
	final int EBMS3_REQUEST_RESPONSE_RECEIVED = 16;
	final int EBMS3_REQUEST_RESPONSE_MSHRECEIPT_SENT = 32;
	final int EBMS3_REQUEST_RESPONSE_BIZRECEIPT_SENT = 64;
	/**
	 * The responder-side flow flags use higher bits (256, 512, 1024, 4096, 8192, 16384), none of
	 * which overlap the request-side values, so one int can carry both sides; 256 | 512 = 768
	 * means the request was received and its MSH receipt sent.
	 */
	final int EBMS3_RESPONSE_REQUEST_RECEIVED = 256;
	final int EBMS3_RESPONSE_REQUEST_MSHRECEIPT_SENT = 512;
	
	final int EBMS3_RESPONSE_BIZRECEIPT_SENT = 1024;
	final int EBMS3_RESPONSE_RESPONSE_SENT = 4096;
	final int EBMS3_RESPONSE_RESPONSE_MSHRECEIPT_RECEIVED = 8192;
	final int EBMS3_RESPONSE_RESPONSE_BIZRECEIPT_RECEIVED = 16384;
	/**
	 * 65535 is 0xFFFF, the low 16 bits, which covers every flow flag above it; state &
	 * EBMS3_FLOW_STATE_MASK keeps just the flow steps, so (1 | 65536) & 65535 yields 1.
	 */
	final int EBMS3_FLOW_STATE_MASK = 65535;
	/**
	 * The event flags from 65536 (bit 16) up to 8388608 (bit 23) lie wholly above the flow mask,
	 * so state & ~EBMS3_FLOW_STATE_MASK isolates them; for example (2 | 262144) & ~65535 yields
	 * 262144, the error-list-arrived bit, without the flow step.
	 */
	final int EBMS3_PERSIST_DURATION_ARRIVED = 65536;
	final int EBMS3_TIME_TO_WAIT_PPRESPONSE_ARRIVED = 131072;
	final int EBMS3_ERRORLIST_ARRIVED = 262144;
	final int EBMS3_ERRORLIST_SEND = 524288;
	final int EBMS3_EXCEPTION_ARRIVED = 1048576;
	final int EBMS3_EXCEPTION_SEND = 2097152;
	final int EBMS3_EXCEPTION_MSHRECEIPT_SEND = 4194304;
	final int EBMS3_EXCEPTION_MSHRECEIPT_RECEIVED = 8388608;
	
	// MPC push pull State
	final int EBMS3_PUSH_PULL_STATE_PUSH = 0x01;
	final int EBMS3_PUSH_PULL_STATE_PUSHED = 0x02;
	final int EBMS3_PUSH_PULL_STATE_PULLING = 0x03; 
	final int EBMS3_PUSH_PULL_STATE_PULLED = 0x04;
	
	
	/**
	 * The trading-partner-level key text equals EBMS3_GRM_PROP_OPERATIONlEVEL_SPEC_ID, so the same
	 * property name is used at partner and operation level and only the node it is read from
	 * decides which setting applies.
	 */
	final String EBMS3_GRM_PROP_TP_SPECIFICATIONID = "specificationID"; //default specificataionID(P-mode) of the TP
	final String EBMS3_GRM_PROP_TP_AGREEMENT_REF_TYPE = "agreementRefType"; //agreementRef  for the P-mode
	
	// ebMS3 SMAL SAML sbr profile support
	final String EBMS3_GRM_PROP_TP_SBR_SAML2_IS_ENABLE = "SMAL.sbrSAML"; //SAML/SBR is supported for ebMS3
	

	/**
	 * Same text as EBMS3_GRM_PROP_OPERATIONlEVEL_SCHEMAlOCATION; the Document-scoped schema keys
	 * further down prefix this same name with "Document.".
	 */
	final String EBMS3_GRM_PROP_VERSION_SCHEMAFILE = "schemaDefinitionReference"; //schema of ebMS3 header which is generated
	
	//Document 
	final String EBMS3_GRM_PROP_VALIDATE_INBOUND = "Document.validateIncomingDocument";
	final String EBMS3_GRM_PROP_VALIDATE_OUTBOUND = "Document.validateOutgoingDocument";
	final String EBMS3_GRM_PROP_ENCRYPT 		= "Document.encryptDocument"; //should the payload be encrypted. boolean
	final String EBMS3_GRM_PROP_COMPRESS      	= "Document.compressDocument";
	final String EBMS3_GRM_PROP_MIMETYPE      	= "Document.mimeType"; //applied to both inbound and outbound
	
	//Roles
	final String EBMS3_GRM_PROP_RR_INITIATINGROLE  		 = "Roles.initiatingRole"; //initiatingRole(from) of ebMS3 messageheader
	final String EBMS3_GRM_PROP_RR_RESPONDINGROLE  		 = "Roles.respondingRole"; //Reponse Role.(To) of ebMS3 message header
	
	//Service Info
	final String EBMS3_GRM_PROP_RR_SERVICE               = "Service Information.service";    //service in ebMS3 header
	final String EBMS3_GRM_PROP_RR_SERVICETYPE           = "Service Information.serviceType"; //service type in ebms3 header
	final String EBMS3_GRM_PROP_RR_SPECIFICATIONID       = "Service Information.specificationID"; //specificationID(P-mode) overriding the default value defined for specific TP
	final String EBMS3_GRM_PROP_RR_AGREEMENT_REF_TYPE    = "Service Information.agreementRefType"; //agreementRef  for the P-Mode
	final String EBMS3_GRM_PROP_RR_PMODE				 = "Service Information.pmode"; //select PMODE type
	
	//Pull Request
	final String EBMS3_GRM_PROP_RR_RESPONSE_ENDPOINTURL  =  "Pull Request.responseEndPointURL"; //EndPoint URL to send PULL response.
	
	//Request
	final String EBMS3_GRM_PROP_REQ_TIMETOPERFORM        = "timeToPerform"; //timetoPerform, the time used by the sender to determine whether to attempt the transmission of the message 
	final String EBMS3_GRM_PROP_REQ_TIMETOLIVE           = "timeToLive"; //timeToLive, the time after which the message is regard to be expired 
	final String EBMS3_GRM_PROP_REQ_ISATOORSBRSAMLSECURITY       = "requireATO/SBRSAMLSecurity"; //security support for request, sign and encrypt
	final String EBMS3_GRM_PROP_REQ_ISNONREPUDIATIONREQUIRED    = "requireNonRepudiationOfRequest"; //is nonRepudiation required for request in single and pull-pull
	final String EBMS3_GRM_PROP_REQ_UserNameTokenAuthen_REQUIRED    = "requireUsernameTokenAuthenOfRequest"; //is username token authentication required for request
	/**
	 * The reply pattern values are expected to be "response" or "callback", which are the texts of
	 * EBMS3_RRP_RESPONSE and EBMS3_RRP_CALLBACK further down.
	 */
	final String EBMS3_GRM_PROP_REPONSE_REPLY_PATTERN    = "responseReplyPattern"; //value should be response or callback
	final String EBMS3_GRM_PROP_REQ_RECEIPT_REPLY_PATTERN  = "receiptReplyPattern"; //receipt reply pattern for request, value should be response or callback
	/**
	 * The three allowed values named in the trailing comment are the texts of EB_DUPELIM_NEVER,
	 * EB_DUPELIM_ALWAYS and EB_DUPELIM_PERMESSAGE.
	 */
	final String EBMS3_GRM_PROP_REQ_DUPLICATEELIMINATION = "eliminateDuplicateMessage"; //dupelimination for requires and poll request when sending.always, never or perMessage
	final String EBMS3_GRM_PROP_REQ_PERSISTDURATION 		= "persistDuration"; //persist duration for all kind of messages. in millisecond
	final String EBMS3_GRM_PROP_REQ_RECEIPT_LABEL_MSHRECEIPT         = "Receipt.mshReceipt";            //mshReceipt element of msh receipt for request sending, it is leaf node of soap body and  handlekey the label of  receipt tree node
	final String EBMS3_GRM_PROP_REQ_SIG_ACKREQUESTED     = "Receipt.mshReceiptRequired";      //AckRequest in MessageHeader of ebMS3 message
	
	/**
	 * The pull timing keys share the "Pull Request." group; the increment and the maximum interval
	 * are both in milliseconds by their own comments, so a computed interval grown by the
	 * increment can be capped by the maximum.
	 */
	final String EBMS3_GRM_PROP_RESP_PULLINTERVAL		 = "Pull Request.pullIntervalIncrement"; //pull interval increment, in millisecond.
	final String EBMS3_GRM_PROP_RESP_MAXPULLINTERVAL	 = "Pull Request.maxPullingInterval"; //mxm pull interval . in millisecond.
	final String EBMS3_GRM_PROP_RESP_PULLTIMES           ="Pull Request.retrytimes"; // pulling times
	final String EBMS3_GRM_PROP_RESP_PULLMPC             ="Pull Request.pullMPC"; //mpc of pull request
	/**
	 * The receipt retry interval and retry count work as a pair: with an interval of 30000 and 3
	 * retries, a sender would wait up to four 30-second periods, the first try plus three retries,
	 * before giving up on the MSH receipt.
	 */
	final String EBMS3_GRM_PROP_REQ_RECEIPT_RETRYINTERVAL   = "Receipt.timeToWaitForMSHReceipt";// retry interval of request sending for ack, in millisecond
	final String EBMS3_GRM_PROP_REQ_RECEIPT_RETRIES         = "Receipt.maximumNumberOfRetries"; //retry times of request sending for ack.
	final String EBMS3_GRM_PROP_REQ_RECEIPT_IS_NR_RECEIPT_REQUIRED = "Receipt.requireNonRepudiationOfMSHReceipt";  //security for response.. nonRepudiation nr receipt. handlekey the label of  request sending
	final String EBMS3_GRM_PROP_REQ_RECEIPT_LABEL_BIZRECEIPT         = "Receipt.bizReceipt";        //bizReceipt element for bizReceipt, leaf node of soap body. handlekey the label of  request sending
	final String EBMS3_GRM_PROP_REQ_RECEIPT_IS_BIZRECEIPT_REQUIRED = "Receipt.requireBizReceipt";  //bizReceipt required

	final String EBMS3_GRM_PROP_REQ_RECEIPT_TIMEOUT_BIZRECEIPT = "Receipt.timeToWaitForBizReceipt";  //timeout value for biz receipt

	/**
	 * The four request Document keys have exactly the same text as the response Document keys
	 * further down, so only the request or response node they are read from tells them apart.
	 */
	final String EBMS3_GRM_PROP_REQ_DOC_BUSINESSDOCUMENTNAME = "Document.businessDocumentName";    //business document name for request sending 
	final String EBMS3_GRM_PROP_REQ_DOC_LABELSCHEMA = "Document.schema";            //schema for request sending
	final String EBMS3_GRM_PROP_REQ_DOC_SCHEMALOCATION = "Document.schemaDefinitionReference"; //schemaLocation for request sending
	final String EBMS3_GRM_PROP_REQ_DOC_ROOTELEMENTNAME = "Document.rootXMLElementName"; //rootElement for request sending.
		
	/**
	 * The bare key and its "Pull Response."-prefixed variant hold separate wait times: one for an
	 * ordinary private-process response and one for results returned to pull consumers.
	 */
	final String EBMS3_GRM_PROP_RESP_MAXPPWAIT  = "maxPrivateProcessResponseWaitTime"; //maxPPResponseWaitTime, used to wait for the response of PP
	final String EBMS3_GRM_PROP_RESP_PULL_MAXPPWAIT        ="Pull Response.maxPrivateProcessResponseWaitTime"; //wait for the response if the result is returned to pull-pull consumers
	
	//Response
	final String EBMS3_GRM_PROP_RESP_TIMETOLIVE           = "timeToLive"; //timeToLive for response
	final String EBMS3_GRM_PROP_RESP_ISNONREPUDIATIONREQUIRED    = "requireNonRepudiationOfResponse";//is nonrepudiation required for response
	final String EBMS3_GRM_PROP_RESP_UserNameTokenAuth_REQUIRED    = "requireUsernameTokenAuthenOfResponse";//is username token  required for response
	
	/**
	 * The pull security keys differ from their single-message counterparts only by the "Pull
	 * Request." or "Pull Response." group prefix, so the request side and the response side of a
	 * pull exchange are configured independently.
	 */
	final String EBMS3_GRM_PROP_REQ_ISNONREPUDIATIONREQUIRED_PULL    = "Pull Request.requireNonRepudiationOfRequest"; //nonRepudiation for pull request
	final String EBMS3_GRM_PROP_REQ_ISATOORSBRSAMLREQUESTREQUIRED_PULL       = "Pull Request.requireATO/SBRSAMLSecurityOfRequest"; //ATO/SBR SAML security for pull request
	final String EBMS3_GRM_PROP_REQ_ISATOORSBRSAMLRESPONSEREQUIRED_PULL       = "Pull Response.requireATO/SBRSAMLSecurityOfResponse"; //ATO/SBR SAML security for pull response
	final String EBMS3_GRM_PROP_REQ_UserNameTokenAuth_REQUIRED_PULL    = "Pull Request.requireUsernameTokenAuthenOfRequest"; //is username token required for pull-pull request
	final String EBMS3_GRM_PROP_RESP_ISNONREPUDIATIONREQUIRED_PULL    = "Pull Response.requireNonRepudiationOfResponse";//is nonrepudiation required for pull resposne  
	final String EBMS3_GRM_PROP_RESP_UserNameTokenAuth_REQUIRED_PULL    = "Pull Response.requireUsernameTokenAuthenOfResponse";//is username token required for pull response
	
	
	
	final String EBMS3_GRM_PROP_RESP_RECEIPT_REPLY_PATTERN = "receiptReplyPattern"; //reply pattern for repsonse or receipt, callback or reponse
	final String EBMS3_GRM_PROP_RESP_DUPLICATEELIMINATION = "eliminateDuplicateMessage"; //dupElimination always, never, or perMessage for receive message
	final String EBMS3_GRM_PROP_RESP_PERSISTDURATION 		= "persistDuration"; //persist duration for message in ebMS3 service
	final String EBMS3_GRM_PROP_RESP_RECEIPT_LABEL_MSHRECEIPT         = "Receipt.mshReceipt";            //mshReceipt element of msh receipt for response sending, it is leaf node of soap body and  handlekey the label of  receipt tree node
	final String EBMS3_GRM_PROP_RESP_SIG_ACKREQUESTED     = "Receipt.mshReceiptRequired";      //AckRequest in MessageHeader of ebMS3 message
	final String EBMS3_GRM_PROP_RESP_RECEIPT_RETRYINTERVAL   = "Receipt.timeToWaitForMSHReceipt";// retry interval of response sending for ack, in millisecond
	final String EBMS3_GRM_PROP_RESP_RECEIPT_RETRIES         = "Receipt.maximumNumberOfRetries"; //retry times of response sending for ack.
	final String EBMS3_GRM_PROP_RESP_RECEIPT_IS_NR_RECEIPT_REQUIRED = "Receipt.requireNonRepudiationOfMSHReceipt";  //security for response.. nonRepudiation nr receipt. handlekey the label of  response sending
	final String EBMS3_GRM_PROP_RESP_RECEIPT_LABEL_BIZRECEIPT         = "Receipt.bizReceipt";        //bizReceipt element for bizReceipt, leaf node of soap body. handlekey the label of  response sending
	final String EBMS3_GRM_PROP_RESP_RECEIPT_IS_BIZRECEIPT_REQUIRED = "Receipt.requireBizReceipt";  //bizReceipt required for response sending	
	final String EBMS3_GRM_PROP_RESP_RECEIPT_TIMEOUT_BIZRECEIPT = "Receipt.timeToWaitForBizReceipt";  //bizReceip timeout value for response sending

	
	final String EBMS3_GRM_PROP_RESP_DOC_BUSINESSDOCUMENTNAME = "Document.businessDocumentName";    //business document name for response sending
	final String EBMS3_GRM_PROP_RESP_DOC_LABELSCHEMA = "Document.schema";            //schema for response sending
	final String EBMS3_GRM_PROP_RESP_DOC_SCHEMALOCATION = "Document.schemaDefinitionReference"; //schemaLocation for response sending
	final String EBMS3_GRM_PROP_RESP_DOC_ROOTELEMENTNAME = "Document.rootXMLElementName"; //rootElement for response sending.
	
	/**
	 * Operation-level keys with the same text as the partner-level keys, letting an operation
	 * setting override the partner default when read from the operation's node.
	 */
	final String EBMS3_GRM_PROP_OPERATIONlEVEL_SPEC_ID    = "specificationID"; //operationLevel Config for specificationID(P-mode) oveeriding the defult
	final String EBMS3_GRM_PROP_OPERATIONlEVEL_SCHEMAlOCATION    = "schemaDefinitionReference";


	/**
	 * The pull request operation ID is a slash-separated four-part path and the service string
	 * carries a "$"-separated version; both are matched as whole strings.
	 */
	final String EBMS3_PULL_REQUEST_OPID  = "tibco.com/EBMS Pull Request/1.0/Pull Request";
	final String EBMS3_PULL_REQUEST_SERVICE     ="urn:tibco.com:ebxml-msg:ebms3:pullrequest$1.0";

	/**
	 * Runtime configuration property names in lower-case dotted form; several are repeated letter
	 * for letter by the PROP_ constants further down (DUNS check, content-type no-wrap, default
	 * sequence expiry, poll override and signature position), so either name reads the same
	 * setting.
	 */
	final String EBMS3_CFG_MAXACKWAIT = "ebxml.dmz.maxAckWait";
	final String EBMS3_CFG_INTERIORWAIT = "ebxml.interiorwait";
	final String EBMS3_CFG_FILEREF_THRESHOLD = "ebxml.fileref.threshold";
	final String EBMS3_CFG_PERSIST_DURATION = "ebms3.persist.duration";
	final String EBMS3_CFG_SEQ_POLLINTERVAL = "ebxml.sequence.pollInterval";
	final String EBMS3_CFG_SEQ_POLLOVERRIDE = "ebxml.sequence.pollOverride";
	final String EBMS3_CFG_SEQ_ITERATEWAIT = "ebxml.sequence.iterateWait";
	final String EBMS3_CFG_SEQ_MSGEXPIRE_DEFAULT = "ebxml.sequence.msgexpire.default";
	final String EBMS3_CFG_SEQ_MSGEXPIRE_ITERATEWAIT = "ebxml.sequence.msgexpire.iterateWait";
	final String EBMS3_CFG_ENENTTIMEOUT = "ebxml.default.eventtimeout";
	final String EBMS3_CFG_DSIG_POSITION = "ebxml.dsig.signatureElement.position";

	final String EBMS3_CFG_MIME_CONTENTTYPE_NOWRAP = "ebxml.mime.contentType.noWrap";
	final String EBMS3_CFG_HTTP_FUZZY = "ebxml.http.fuzzy";
	final String EBMS3_CFG_DUNS_CHECK = "ebxml.duns.check";
	final String EBMS3_CFG_CREDENTIALCHECK_TO = "ebxml.credentialcheck.to";
	final String EBMS3_CFG_CREDENTIALCHECK_FROM = "ebxml.credentialcheck.from";
	final String EBMS3_CFG_RUN_MODE_QA = "ebxml.run.mode.qa";

	/**
	 * Separate waivers for inbound and outbound acknowledgments, so duplicate elimination for acks
	 * can be relaxed on one direction without affecting the other.
	 */
	final String EBMS3_CFG_IB_ACK_DUPELIM_WAIVED = "ebms3.ib.ack.dupElim.waived";
	final String EBMS3_CFG_OB_ACK_DUPELIM_WAIVED = "ebms3.ob.ack.dupElim.waived";

	/**
	 * The file simulation pair works together: the enabled flag turns simulation on and the path
	 * names the file to read.
	 */
	final String EBMS3_CFT_IB_FILE_SIMULATE_ENABLED = "ebms3.ib.filesimulation.enabled";
	final String EBMS3_CFT_IB_FILE_SIMULATE_FILENAME = "ebms3.ib.filesimulation.filepath";
    
	// config for attachments
	final String EBMS3_CFG_ATTACHMENTS_ENC_EXCLUDED = "ebms3.attachments.encryption.excluded";
	final String EBMS3_CFG_ATTACHMENTS_SIG_EXCLUDED = "ebms3.attachments.signature.excluded";

	// config for key exchange algorithm
	final String EBMS3_CFG_ENCRYPTIONINFOSETTING_KEYEXCHANGEALGORITHM = "ebms3.ob.keyExchange.algo";
	
	//config for replace encryption algorithm 
	final String EBMS3_CFG_ENCRYPTIONALGORITHM_REPLACECBCTOGCM = "ebms3.encryptionAlgorithm.replaceAESXXX-cbcWithAESXXX-gcm";
	
	 
	// config for send security information for outbound pull
	final String EBMS3_CFG_QATOOLS_ADDUSERNAMETOKEN4SAMLPULLACTION = "ebms3.qatools.addUsernameTokenForSAMLPullAction";

	/**
	 * Media type strings; EB_GRM_PROP_MIMETYPE_APP_XMLENC is for encrypted XML content, while the
	 * two plain XML types differ only in their top-level type.
	 */
	final String EB_GRM_PROP_MIMETYPE_TEXT_XML = "text/xml";

	final String EB_GRM_PROP_MIMETYPE_APP_XML = "application/xml";
	final String EB_GRM_PROP_MIMETYPE_APP_XMLENC = "application/xenc+xml";
	
	
	/**
	 * Field names of the messages exchanged with the business side; several repeat PP_ and FLD_
	 * names further down letter for letter, such as operationID, messageID and conversationID.
	 */
	final String AE_OPERATIONID = "operationID";
	final String AE_ORGANIZATION = "organization";
	final String AE_BUSINESSPROCESS = "businessProcess";
	final String AE_BUSINESSPROCESSVERSION = "businessProcessVersion";
	final String AE_TRANSACTIONNAME = "transactionName";
	final String AE_CONVERSATIONID = "conversationID";
	final String AE_MESSAGEID = "messageID";
	final String AE_ATTACHMENT = "attachment";

	final String AE_TIMETOLIVE = "timeToLive";

	final String AE_TRACKINGID = "trackingID";

	/**
	 * Same text as EB_PARTPROPERTIES, the header element name, so a field and an element lookup
	 * use one string.
	 */
	final String AE_PARTPROPERTIES = "PartProperties";
	final String AE_SEQUENCED = "sequenced";
	final String AE_HOSTDOMAIN = "hostDomain";
	final String AE_HOSTID = "hostID";

	final String AE_TPNAME = "tpName";
	final String AE_TPDOMAIN = "tpDomain";
	final String AE_REQUEST = "request";
	final String AE_REQUEST_FILE = "requestFile";
	final String AE_DUPELIMINATION = "dupElimination";
	final String AE_ACKREQUESTED = "ackRequested";
	final String AE_ACKSIGNATUREREQUESTED = "ackSignatureRequested";
	final String AE_TO_BE_PULLED = "toBePulled";
	final String AE_MPC = "mpc";
	final String AE_TIMESTAMP = "timestamp";
	/**
	 * The authorization token, user name, password and authentication token fields carry
	 * credentials in message fields; AE_PWD and AN_FTP_PASSWORD share the text "password".
	 */
	final String AE_AUTHORIZATION_TOKEN = "authorizationToken";
	final String AE_USERNAME = "userName";
	final String AE_PWD = "password";
	final String AE_AUTHENTICATION_TOKEN = "authenticationToken";
	/**
	 * This field name starts with capitals, unlike the other camel-case names here, and must be
	 * used exactly as written.
	 */
	final String AE_REFMESSAGEID = "RefToMessageID";
	
	

	final String AE_STATUSCODE = "statusCode";
	final String AE_STATUSMSG = "statusMsg";
	final String AE_BUSINESSDOCUMENTNAME = "businessDocumentName";
	final String AE_RESPONSE = "response";
	final String AE_RESPONSE_FILE = "responseFile";
	final String AE_FROMTP = "fromTP";
	final String AE_FROMROLE = "fromRole";
	final String AE_TOROLE = "toRole";
	final String AE_SERVICE = "service";
	final String AE_SERVICETYPE = "serviceType";
	final String AE_ACTION = "action";
	final String AE_AGREEMENT_REF = "agreementRef";
	
	
	final String AE_SEQUENCENO = "sequenceNo";
	final String AE_OPERATIONTYPE = "operationType";

	/**
	 * Dotted upper-case names for the initiator and responder message flows; ResponderAck has the
	 * same text as RESPONDER_ACK further down.
	 */
	final String InitiatorRequest = "INITIATOR.REQUEST";
	final String InitiatorAck = "INITIATOR.ACK";
	final String InitiatorResponse = "INITIATOR.RESPONSE";

	final String ResponderRequest = "RESPONDER.REQUEST";
	final String ResponderResponse = "RESPONDER.RESPONSE";
	final String ResponderAck = "RESPONDER.ACK";
	final String Advisory = "Advisory";
	/**
	 * These two short names match the class names CLS_RESPONDERACK and the initiator side without
	 * a dot, unlike the dotted forms above.
	 */
	final String ResponderAckName = "ResponderAck";
	final String InitiatorAckName = "InitiatorAck";
	final String AdvisorySignals = "ADVISORY.SIGNALS";
	final String AdvisoryInfo = "ADVISORY.SIGNALS";
	final String AdvisoryError = "ERROR";

	/**
	 * The multipart content type ends with a semicolon so that parameters such as a boundary can
	 * be appended directly after it; EB_OB_SOAP12_CONTEXT_TYPE is the bare SOAP 1.2 type of the
	 * root part.
	 */
	final String EB_OB_MIME_SOAP12_CONTENT_TYPE = "multipart/related; type=\"application/soap+xml\";";
	final String EB_OB_SOAP12_CONTEXT_TYPE = "application/soap+xml";
	
	
	
	/**
	 * DOMAIN_URI is the four-letter string "NULL", not a Java null, so a domain field holding it
	 * is non-null and is recognised only by equals.
	 */
	final String DOMAIN_URI = "NULL";
	final String DOMAIN_DUNS = "DUNS";
	final String STAT_200 = "200";
	final String STAT_OK = "OK";
	/**
	 * EB_VERSION_SUPPORTED has the same text as EB_VERSION_3_0, while EBMS3_DEFAULT_VERSION
	 * further down is "2.0", so the supported protocol version and the default header version
	 * differ.
	 */
	final String EB_VERSION_1_0 = "1.0";
	final String EB_VERSION_1_1 = "1.1";
	final String EB_VERSION_2_0 = "2.0";
	final String EB_VERSION_3_0 = "3.0";
	final String EB_VERSION_SUPPORTED = "3.0";
	final String PROP_BUILD_VER_LOG = "ebXML.version.build.logging";
	final String PROP_BUILD_VER_FULL = "ebXML.version.build.full";	
	
	/**
	 * Quality-of-service names compared as exact strings.
	 */
	final String EB_QOS_ONCEANDONLYONCE = "OnceAndOnlyOnce";
	final String EB_QOS_BESTEFFORT = "BestEffort";
	final String EB_QOS_GUARANTEED = "Guaranteed";
	final String EB_QOS_NOTGUARANTEED = "NotGuaranteed";
	/**
	 * The three role URIs share one base and differ only in the fragment after "#", so the
	 * fragment alone picks receipt, acceptance or exception.
	 */
	final String EB_XLINK_ROLE_RECEIPT_ACK = 
			"http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#ReceiptAcknowledgment";
	final String EB_XLINK_ROLE_ACCEPT_ACK = 
	        "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#AcceptanceAcknowledgment";
	final String EB_XLINK_ROLE_EXCEPTION = 
	        "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#Exception";
    /**
     * Receipt exception kinds split into four reasons, acceptance exception kinds into two;
     * EB_RECEIPT_EXCEPTION and EB_ACCEPTANCE_EXCEPTION above name the outer categories.
     */
    final String EB_RECIEPTEXCEPTION_SYNTAX = "Syntax";
    final String EB_RECIEPTEXCEPTION_AUTHORIZATION = "Authorization";
    final String EB_RECIEPTEXCEPTION_SIGNATURE = "Signature";
    final String EB_RECIEPTEXCEPTION_SEQUENCE = "Sequence";
    final String EB_ACCEPTANCEEXCEPTION_BUSINESS = "Business";
    final String EB_ACCEPTANCEEXCEPTION_PERFORMANCE = "Performance";

	/**
	 * The message, error, delivery, status and ping-pong services are all the same text as
	 * EB_ACK_SERVICE, so the service value alone does not distinguish them and the action has to
	 * be consulted.
	 */
	final String EB_ACK_SERVICE = "urn:oasis:names:tc:ebxml-msg:service";
	final String EB_ACK_ACTION = "Acknowledgment";
	final String EB_MSG_SERVICE = EB_ACK_SERVICE;
	final String EB_ERR_SERVICE = EB_ACK_SERVICE;
	final String EB_DEL_SERVICE = EB_ACK_SERVICE;
	final String EB_STAT_SERVICE = EB_ACK_SERVICE;
	final String EB_PINGPONG_SERVICE = EB_ACK_SERVICE;
    /**
     * Operation IDs for ping and status request use the same slash-separated four-part form as
     * EBMS3_PULL_REQUEST_OPID.
     */
    final String OPID_PING   = "ebxml.org/MessageService/2.0/Ping";
    final String OPID_STATUSREQUEST = "ebxml.org/MessageService/2.0/StatusRequest";

	/**
	 * Action names carried alongside EB_ACK_SERVICE; since the service is shared, these action
	 * strings are what tell an error, status, ping or delivery message apart.
	 */
	final String EB_ERR_ACTION = "MessageError";
	final String EB_EXCEPTION_ACTION = "Exception";
	final String EB_STATUSREQ_ACTION = "StatusRequest";
	final String EB_STATUSRSP_ACTION = "StatusResponse";
	final String EB_PING_ACTION = "Ping";
	final String EB_PONG_ACTION = "Pong";	
	final String EB_DEL_ACTION = "DeliveryReceipt";

	/**
	 * The pull action names contain a space and are the same text as the "Pull Request" and "Pull
	 * Response" group prefixes of the property keys above.
	 */
	final String EB_PULL_REQUEST_ACTION = "Pull Request";
	final String EB_PULL_RESPONSE_ACTION = "Pull Response";
	
	/**
	 * Each acknowledgment kind is paired with a schema file name and a schema type; the type text
	 * "XSD" equals SCHEMA_VALDOCTYPE_XSD, REPO_XSD and DOC_VALIDATE_XSD.
	 */
	final String EB_RECEIPT_ACK_ACTION = "ReceiptAcknowledgment";
	final String EB_ACCEPT_ACK_ACTION = "AcceptanceAcknowledgment";
    final String EB_RECEIPT_ACK_SCHEMA_NAME = "ReceiptAcknowledgment.xsd";
    final String EB_RECEIPT_ACK_SCHEMA_TYPE = "XSD";
    final String EB_ACCEPT_ACK_SCHEMA_NAME = "AcceptanceAcknowledgment.xsd";
    final String EB_ACCEPT_ACK_SCHEMA_TYPE = "XSD";
    final String EB_EXCEPTION_SCHEMA_NAME = "Exception.xsd";
    final String EB_EXCEPTION_SCHEMA_TYPE = "XSD";
    //missingReceipt

	final String EB_ERR_MISSINGRECEIPT_CODE = "EBMS:0301";
	final String EB_ERR_MISSINGRECEIPT_SHORT_DES = "missingReceipt";
	final String EB_ERR_MISSINGRECEIPT_SEVERITY = "failure";
	final String EB_ERR_MISSINGRECEIPT_CATEGORY = "Communication";
	

    //InvalidReceipt

	final String EB_ERR_INVALIDRECEIPT_CODE = "EBMS:0302";
	final String EB_ERR_INVALIDRECEIPT_SHORT_DES = "InvalidReceipt";
	final String EB_ERR_INVALIDRECEIPT_SEVERITY = "failure";
	final String EB_ERR_INVALIDRECEIPT_CATEGORY = "Communication";

    //Decompression-Failure

	final String EB_ERR_DECOMPRESSION_FAILURE_CODE = "EBMS:0303";
	final String EB_ERR_DECOMPRESSION_SHORT_FAILURE_DES = "Decompression-Failure";
	final String EB_ERR_DECOMPRESSION_FAILURE_SEVERITY = "failure";
	final String EB_ERR_DECOMPRESSION_FAILURE_CATEGORY = "Communication";

    //ProcessingModeMismatch

	final String EB_ERR_PROCESSINGMODEMISMATCH_CODE = "EBMS:0010";
    final String EB_ERR_PROCESSINGMODEMISMATCH_SHORT_DES = "ProcessingModeMismatch";
    final String EB_ERR_PROCESSINGMODEMISMATCH_SEVERITY = "failure";
    final String EB_ERR_PROCESSINGMODEMISMATCH_CATEGORY = "Processing";
    
    //ValueNotRecognized

	final String EB_ERR_VALUENOTRECOGNIZED_CODE = "EBMS:0001";
	final String EB_ERR_VALUENOTRECOGNIZED_SHORT_DES = "ValueNotRecognized";
	final String EB_ERR_VALUENOTRECOGNIZED_SEVERITY = "failure";
	final String EB_ERR_VALUENOTRECOGNIZED_CATEGORY = "Content";
	
    
    //FeatureNotSupported

	final String EB_ERR_FEATURENOTSUPPORTED_CODE = "EBMS:0002";
	final String EB_ERR_FEATURENOTSUPPORTED_SHORT_DES = "FeatureNotSupported";
	final String EB_ERR_FEATURENOTSUPPORTED_SEVERITY = "warning";
	final String EB_ERR_FEATURENOTSUPPORTED_CATEGORY = "Content";
	
    //ValueInconsistent

	final String EB_ERR_VALUEINCONSISTENT_CODE = "EBMS:0003";
	final String EB_ERR_VALUEINCONSISTENT_SHORT_DES = "ValueInconsistent";
	final String EB_ERR_VALUEINCONSISTENT_SEVERITY = "failure";
	final String EB_ERR_VALUEINCONSISTENT_CATEGORY = "Content";

	
    //Other

	final String EB_ERR_OTHER_CODE = "EBMS:0004";
	final String EB_ERR_OTHER_SHORT_DES = "Other";
	final String EB_ERR_OTHER_SEVERITY = "failure";
	final String EB_ERR_OTHER_CATEGORY = "Content";
	
    
    //ConnectionFailure

	final String EB_ERR_CONNECTIONFAILURE_CODE = "EBMS:0005";
	final String EB_ERR_CONNECTIONFAILURE_SHORT_DES = "ConnectionFailure";
	final String EB_ERR_CONNECTIONFAILURE_SEVERITY = "failure";
	final String EB_ERR_CONNECTIONFAILURE_CATEGORY = "Communication";


    //EmptyMessagePartitionChannel

	final String EB_ERR_EMPTYMESSAGEPARTITIONCHANNEL_CODE = "EBMS:0006";
	final String EB_ERR_EMPTYMESSAGEPARTITIONCHANNEL_SHORT_DES = "EmptyMessagePartitionChannel";
	final String EB_ERR_EMPTYMESSAGEPARTITIONCHANNEL_SEVERITY = "warning";
	final String EB_ERR_EMPTYMESSAGEPARTITIONCHANNEL_CATEGORY = "Communication";
	

    //MimeInconsistency

	final String EB_ERR_MIMEINCONSISTENCY_CODE = "EBMS:0007";
	final String EB_ERR_MIMEINCONSISTENCY_SHORT_DES = "MimeInconsistency";
	final String EB_ERR_MIMEINCONSISTENCY_SEVERITY = "failure";
	final String EB_ERR_MIMEINCONSISTENCY_CATEGORY = "Unpackaging";
	

    //FeatureNotSupported

	final String EB_ERR_FEATURENOTSUPPORTED2_CODE = "EBMS:0008";
	final String EB_ERR_FEATURENOTSUPPORTED2_SHORT_DES = "FeatureNotSupported";
	final String EB_ERR_FEATURENOTSUPPORTED2_SEVERITY = "failure";
	final String EB_ERR_FEATURENOTSUPPORTED2_CATEGORY = "Unpackaging";
		

    //InvalidHeader

	final String EB_ERR_INVALIDHEADER_CODE = "EBMS:0009";
	final String EB_ERR_INVALIDHEADER_SHORT_DES = "InvalidHeader";
	final String EB_ERR_INVALIDHEADER_SEVERITY = "failure";
	final String EB_ERR_INVALIDHEADER_CATEGORY = "Unpackaging";
			

    //ExternalPayloadError

	final String EB_ERR_EXTERNALPAYLOADERROR_CODE = "EBMS:0011";
	final String EB_ERR_EXTERNALPAYLOADERROR_SHORT_DES = "ExternalPayloadError";
	final String EB_ERR_EXTERNALPAYLOADERROR_SEVERITY = "failure";
	final String EB_ERR_EXTERNALPAYLOADERROR_CATEGORY = "Content";
	

    //FailedAuthentication

	final String EB_ERR_FAILEDAUTHENTICATION_CODE = "EBMS:0101";
	final String EB_ERR_FAILEDAUTHENTICATION_SHORT_DES = "FailedAuthentication";
	final String EB_ERR_FAILEDAUTHENTICATION_SEVERITY = "failure";
	final String EB_ERR_FAILEDAUTHENTICATION_CATEGORY = "Processing";


			
    //FailedDecryption

	final String EB_ERR_FAILEDDECRYPTION_CODE = "EBMS:0102";
	final String EB_ERR_FAILEDDECRYPTION_SHORT_DES = "FailedDecryption";
	final String EB_ERR_FAILEDDECRYPTION_SEVERITY = "failure";
	final String EB_ERR_FAILEDDECRYPTION_CATEGORY = "Processing";
			
    //PolicyNoncompliance

	final String EB_ERR_POLICYNONCOMPLIANCE_CODE = "EBMS:0103";
	final String EB_ERR_POLICYNONCOMPLIANCE_SHORT_DES = "PolicyNoncompliance";
	final String EB_ERR_POLICYNONCOMPLIANCE_SEVERITY = "failure";
	final String EB_ERR_POLICYNONCOMPLIANCE_CATEGORY = "Processing";
			

    //DysfunctionalReliability

	final String EB_ERR_DYSFUNCTIONALRELIABILITY_CODE = "EBMS:0201";
	final String EB_ERR_DYSFUNCTIONALRELIABILITY_SHORT_DES = "DysfunctionalReliability";
	final String EB_ERR_DYSFUNCTIONALRELIABILITY_SEVERITY = "failure";
	final String EB_ERR_DYSFUNCTIONALRELIABILITY_CATEGORY = "Processing";			

    //DeliveryFailure

	final String EB_ERR_DELIVERYFAILURE_CODE = "EBMS:0202";
	final String EB_ERR_DELIVERYFAILURE_SHORT_DES = "DeliveryFailure";
	final String EB_ERR_DELIVERYFAILURE_SEVERITY = "failure";
	final String EB_ERR_DELIVERYFAILURE_CATEGORY = "Communication";			

	/**
	 * A second set of error names apart from the coded ones above; the unrecognized and delivery
	 * texts equal the short descriptions of codes 0001 and 0202, and EB_ERR_EXPIRED_ERROR equals
	 * RM_EXPIRED.
	 */
	final String EB_ERR_UNRECOGNIZED_ERROR = "ValueNotRecognized";
	final String EB_ERR_UNSUPPORTED_ERROR = "NotSupported";
    final String EB_ERR_INCONSISTENT_ERROR = "Inconsistent";
    final String EB_ERR_OTHERXML_ERROR = "OtherXml";
    final String EB_ERR_DELIVERY_ERROR = "DeliveryFailure";
    final String EB_ERR_EXPIRED_ERROR = "TimeToLiveExpired";
    final String EB_ERR_SECURITY_ERROR = "SecurityFailure";     
    final String EB_ERR_UNKNOWN_ERROR = "Unknown";
    final String EB_ERR_MANIFEST_ERROR = "MimeProblem";
    
    // error codes have the form EBMS:XXXX which XXXX is the error code
    // error origin is security, ebMS or reliablity.
    
    final String EBMS3_ERR_CODE_PREFIX = "EBMS:";
    
    /**
     * Error origins name the layer that raised the error.
     */
    final String EBMS3_ERR_ORIGIN_EBMS = "ebMS";
    final String EBMS3_ERR_ORIGIN_RELIABILITY = "reliability";
    final String EBMS3_ERR_ORIGIN_SECURITY = "security";
	
	// error category 
	final String EBMS3_ERR_CATEGORY_CONTENT   = "Content";
	final String EBMS3_ERR_CATEGORY_PACKAGING   = "Packaging";
	final String EBMS3_ERR_CATEGORY_UNPACKAGING = "UnPackaging";
	final String EBMS3_ERR_CATEGORY_COMMUNICATION   = "Communication";
	final String EBMS3_ERR_CATEGORY_INTERNALPROCESS  = "InternalProcess";
	
	
	//severity
	final String EBMS3_ERR_SEVERITY_WARNING = "warning";
	final String EBMS3_ERR_SEVERITY_FAILURE = "failure";
	
	
	
	final String EB_ERR_SEVERITY_WARNING = "warning";
	final String EB_ERR_SEVERITY_ERROR = "error";
	final String EB_ERR_SEVERITY_FAILURE = "failure";

	/**
	 * Code context URN for errors, built on the same base text as EB_ACK_SERVICE with ":errors"
	 * added.
	 */
	final String EB_ERR_CODE_CONTEXT = 
		"urn:oasis:names:tc:ebxml-msg:service:errors";
	
//	message status codes
    final String EB_STATUS_UNAUTHORIZED = "UnAuthorized";
	final String EB_STATUS_NOTRECOGNIZED = "NotRecognized";
	final String EB_STATUS_RECEIVED = "Received";
	final String EB_STATUS_PROCESSED = "Processed";
	final String EB_STATUS_FORWARDED = "Forwarded";
	
	//signature type code
	final String EB_SUT_UNSIGNED    = "Unsigned";
	final String EB_SUT_SIGNED ="Signed";
	final String EB_SUT_NONE = "None";

	/**
	 * Built from Boolean.toString, giving "true" and "false", the same text as TRUE and FALSE
	 * further down; because the initializer calls a method, these are not compile-time constants
	 * and are read at run time instead of being copied into callers.
	 */
	final String EB_ATTR_TRUE = Boolean.TRUE.toString();
	final String EB_ATTR_FALSE = Boolean.FALSE.toString();
	//sequence 
	final String EB_SEQ_RESET = "Reset";
	final String EB_SEQ_CONTINUE = "Continue";
	
	/**
	 * EBMS3_SRM_RESPONSE and EBMS3_SRM_CALLBACK have the same text as EBMS3_RRP_RESPONSE and
	 * EBMS3_RRP_CALLBACK, so either pair can test the reply pattern values read from the
	 * receiptReplyPattern and responseReplyPattern keys.
	 */
	final String EBMS3_SRM_RESPONSE = "response";
	final String EB_SRM_SIGNALSONLY = "signalsOnly";
	final String EB_SRM_RSPONLY = "responseOnly";
	final String EB_SRM_SIGNALSNRSP = "signalsAndResponse";
	final String EBMS3_SRM_CALLBACK = "callback";
	
	final String EBMS3_RRP_RESPONSE = "response";
	final String EBMS3_RRP_CALLBACK = "callback";
	
	/**
	 * The ack-request and duplicate-elimination value sets are the same three strings, "never",
	 * "always" and "perMessage"; with "perMessage" the message's own setting decides, the other
	 * two fix the behaviour for all messages.
	 */
	final String EB_ACKREQ_NEVER = "never";
	final String EB_ACKREQ_ALWAYS = "always";
	final String EB_ACKREQ_PERMESSAGE = "perMessage";
	
	final String EB_DUPELIM_NEVER = "never";
	final String EB_DUPELIM_ALWAYS = "always";
	final String EB_DUPELIM_PERMESSAGE = "perMessage";
	
	//message order status
	final String RM_PERSISTED = "Persisted";
	final String RM_SENT = "Sent";
	final String RM_RECEIVED = "Received";
	final String RM_DELIVERED = "Delivered";
	final String RM_TIMEOUT = "Timeout";
	final String RM_FAILED = "Failed";
	final String RM_FAULT = "Fault";
	final String RM_EXPIRED = "TimeToLiveExpired";

	final String RM_PROCESSED = EB_STATUS_PROCESSED;
	final String RM_FORWARDED = EB_STATUS_FORWARDED;
	
	/**
	 * PP_WAITING has the same text as EB_MESSAGE_ORDER_WAITING_STATUS and PP_SENT the same as
	 * RM_SENT.
	 */
	final String PP_WAITING = "Waiting";
	final String PP_SENT = "Sent";
	
	/**
	 * Names of nodes and attributes in the internal message trees; AN_CDATA is "_CDATA", the same
	 * text as TAG_CDATA and CDATA, and AN_CONVERSATION_ID equals AE_CONVERSATIONID.
	 */
	final String AN_ACCEPTANCE = "acceptance";
	final String AN_ACK_XML = "acknowledgmentXML";
	final String AN_EXCEPTION = "exception";
	final String AN_ACK_HEADERS = "ackHeaders";
	final String AN_ACTION = "action";
	final String AN_ACTIONNAME = "actionName";

	/**
	 * Audit log node name; its four children below use the same host and partner names as
	 * AE_HOSTDOMAIN, AE_HOSTID and AE_TPDOMAIN.
	 */
	final String AN_AL = "auditLog";

	final String AN_AL_HOSTDOMAIN = "hostDomain";
	final String AN_AL_HOSTID = "hostID";
	final String AN_AL_TPDOMAIN = "tpDomain";
	final String AN_AL_TPID = "tpID";



	final String AN_ASYNCREQRSP = "asyncRequestResponse";
	final String AN_CDATA = "_CDATA";
	final String AN_CONTENT = "content";
	final String AN_RAWCONTENT = "rawContent";
	final String AN_CONTENT_ID = "content-id";
	final String AN_CONTENT_TYPE = "content-type";
	/**
	 * The transfer-encoding and disposition names use MIME header capitalisation, unlike
	 * AN_CONTENT_ID and AN_CONTENT_TYPE, which are lower case; lookups that are case-sensitive
	 * need the exact form.
	 */
	final String AN_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	final String AN_CONTENT_DISP = "Content-Disposition";
	final String AN_CONTEXT = "context";
	final String AN_CONVERSATION_ID = "conversationID";

	final String AN_DEFAULT_DOMAIN = "defaultDomain";
	final String AN_DOMAIN = "domain";
	final String AN_DOMAIN_ID = "domainId";

	/**
	 * AN_DOMAIN_HOST and AN_DOMAIN_TP equal AN_AL_HOSTDOMAIN and AN_AL_TPDOMAIN, so host and
	 * partner domains use one node name in both places.
	 */
	final String AN_DOMAIN_HOST = "hostDomain";
	final String AN_DOMAIN_TP = "tpDomain";
	final String AN_EBMS3_MIME = "ebXMLMime";
	final String AN_ERROR = "error";
	final String AN_ERROR_US = "_error";
	final String AN_ERROR_TRACE = "errorTrace";

	final String AN_ID = "id";
	final String AN_INFO_TRACE = "infoTrace";
	final String AN_ISCONFIDENTIAL = "isConfidential";
	final String AN_LOGHANDLE = "logHandle";
	final String AN_MIME_TYPE = "mimeType";
	final String AN_MSG = "message";
	final String AN_MSGHDR = "messageHeader";
	final String AN_MSGORDER = "messageOrder";
	final String AN_MY_NAME = "myName";
	final String AN_MYINFO = "myInfo";
	final String AN_NOTIFY = "notify";
	final String AN_OPID = "operationId";
	final String AN_OPMAP = "operationMap";
	final String AN_OPTYPE = "operationType";
	final String AN_OTHER_HDRS = "other-headers";
	final String AN_OUTBOUNDTRANS = "outboundTransport";

	final String AN_OUTGOING = "outgoing";
	final String AN_PAYLOAD = "payload";
	final String AN_PAYLOADS = "payloads";
	final String AN_PARSE_ERROR = "parseError";
	final String AN_PRODNAME = "productName";
	final String AN_PROTO_VER = "protocolVersion";
	final String AN_PROTO_VERLONG = "protocolVersionLong";
	final String AN_RECEIPT = "receipt";
	final String AN_REQRSP = "requestResponse";
	final String AN_REQUEST = "request";
	final String AN_RESPONSE = "response";
	final String AN_RESPONSE_TYPE = "responseType";
	final String AN_ROLE_FROM = "fromRole";
	final String AN_ROLE_INIT = "initiatingRole";
	final String AN_ROLE_RSP = "respondingRole";
	final String AN_ROLE_TO = "toRole";
	final String AN_RTINFO = "rtInfo";
	final String AN_SCHEMA_URL = "schemaURL";
	final String AN_SEQNO = "seqNo";
	final String AN_SEQUENCE = "sequence";
	final String AN_SERVICE = "service";
	final String AN_SERVICETYPE = "serviceType";
	final String AN_SIGNAL = "signal";
	final String AN_SPEC_LOCATION = "specLocation";
	final String AN_SPEC_VALTYPE = "specValidationType";
	final String AN_SPEC_ELMNAME = "specElementName";
	final String AN_SOAP_ENVELOPE = "soapEnvelope";
	final String AN_SOAP_FAULT = "soapFault";
	final String AN_SOAP_FAULT_ACTOR = "faultactor";
	final String AN_SOAP_FAULT_CODE = "faultcode";
	final String AN_SOAP_FAULT_STRING = "faultstring";
	final String AN_SOAP_FAULT_DETAIL = "faultdetail";
	final String AN_SYNCREQRSP = "syncRequestResponse";
	final String AN_STATUS_CODE = "statusCode";
	final String AN_TP_NAME = "TPName";
	final String AN_TTL = "timeToLive";
	final String AN_TRANSACTIONID = "transactionID";
	final String AN_TRANSTYPE = "transportType";
	final String AN_TRANSPORT_VERSION = "transportVersion";
	final String AN_TRANSPORT = "transport";
	final String AN_TMP = "tmp";
	final String AN_URL = "URL";
	final String AN_VALIDATE_INCOMMING = "validateIncomingDocument";
	final String AN_VALIDATE_OUTGOING = "validateOutGoingDocument";
	final String AN_VERSION = "version";

	/**
	 * Node names for the certificate, chain and private key within configuration trees.
	 */
	final String AN_CFG_CERT = "cert";
	final String AN_CFG_CERT_CHAIN = "certChain";
	final String AN_CFG_PRIVATE_KEY = "privateKey";

	/**
	 * Two naming sets for FTP credentials exist: the generic "username"/"password" pair and the
	 * "ftpUser"/"ftpPassword" pair; each must match the set the stored tree uses.
	 */
	final String AN_FTP_USERNAME = "username";
    final String AN_FTP_PASSWORD = "password";
    final String AN_FTP_USER = "ftpUser";
    final String AN_FTP_PASS_WORD = "ftpPassword";
    final String AN_FTP_HOST = "ftpHost";
    final String AN_FTP_PORT = "ftpPost";
    final String AN_FTP_REQFILEPATH = "reqFilePath";
    final String AN_FTP_RESFILEPATH = "resFilePath";

    /**
     * Email transport node names: the subject and address keys sit under the "Email" node name,
     * which REPO_EMAIL further down shares.
     */
    final String AN_EMAIL = "Email";
    final String AN_EMAIL_SUBJECT = "emailSubject";
    final String AN_EMAIL_ADDRESS = "emailAddress";

	

	/**
	 * Transport message type strings pair a transport with "post" or "ack", for example
	 * "http_post" and "http_ack"; MT_GENERAL_ACK is the bare "ack" suffix on its own.
	 */
	final String MT_HTTP_POST = "http_post";
	final String MT_HTTP_ACK = "http_ack";
	final String MT_SMTP_POST = "smtp_post";
    final String MT_SMTP_ACK = "smtp_ack";	
    final String MT_FTP_ACK = "ftp_ack";
    final String MT_FTP_POST = "ftp_post";
	final String MT_GENERAL_ACK = "ack";


	/**
	 * Transport names are upper case; the matching URL prefixes below are lower case and end with
	 * "://".
	 */
	final String TRN_HTTP = "HTTP";
	final String TRN_HTTPS = "HTTPS";
	final String TRN_EMAIL = "EMAIL";
	final String TRN_FILE = "FILE";
    final String TRN_FTP = "FTP";
	
	final String TRN_FTP_PREFIX = "ftp://";
    final String TRN_FILE_PREFIX = "file://";
	final String TRN_EMAIL_PREFIX = "email://";
	final String TRN_HTTP_PREFIX = "http://";
	final String TRN_HTTPS_PREFIX = "https://";

	/**
	 * Response types combining acknowledgment, error and payload presence; each name states which
	 * of the three are present.
	 */
	final String RT_ACK_ONLY = "ackOnly";
	final String RT_ACK_WITH_ERROR = "ackWithError";
	final String RT_RSP_WITH_ERROR_AND_PAYLOAD = "responseWithErrorAndPayload";
	final String RT_RSP_WITH_ERROR_NO_PAYLOAD = "responseWithErrorNoPayload";
	final String RT_RSP_WITH_PAYLOAD = "responseWithPayload";
	final String RT_RSP_WITH_NO_PAYLOAD = "responseNoPayload";

	// Message Service Response Types
	final String RT_MESSAGE_SERVICE = "MessageService";
	final String RT_PING = "Ping";
	final String RT_PONG = "Pong";
	final String RT_STATUSREQUEST = "StatusRequest";
	final String RT_STATUSRESPONSE = "StatusResponse";
	final String RT_EXCEPTION = "Exception";

	// System Message Types used in Advisories
	final String MSGTYPE_REQUEST = "Request";
	final String MSGTYPE_RESPONSE = "Response";
	final String MSGTYPE_RECEIPT = "Receipt";
	final String MSGTYPE_MSHACK = "MshAck";
	final String MSGTYPE_ERROR = "Error";
	final String MSGTYPE_EXCEPTION = "Exception";



	/**
	 * Audit log field names; AL_OPERATION_ID is the same "operationID" text as AE_OPERATIONID and
	 * PP_OP_ID.
	 */
	final String AL_SERVICE = "service";
	final String AL_ACTION = "action";
	final String AL_DOCUMENT_ID = "documentID";
	final String AL_OPERATION_ID = "operationID";

	/**
	 * Actor names with a capital first letter; INITIATOR_STR and RESPONDER_STR further down are
	 * the lower-case forms, which equals does not match against these.
	 */
	final String ACTOR_INITIATOR = "Initiator";
	final String ACTOR_RESPONDER = "Responder";

	/**
	 * Private-process field names; each has the same text as the AE_ field of the same meaning, so
	 * messages built with either set use identical field names.
	 */
	final String PP_OP_ID = "operationID";
	final String PP_ORGANIZATION         = "organization"; 
	final String PP_BIZ_PROCESS          = "businessProcess";     
	final String PP_BIZ_PROCESS_VER      = "businessProcessVersion";      
	final String PP_TX_NAME              = "transactionName";     
	final String PP_CLOSURE              = "closure"; 
	final String PP_CONVERSATION_ID      = "conversationID"; 
	final String PP_MSG_ID               = "messageID";      
	final String PP_STD_ID               = "standardID";
	final String PP_STATUS_CODE          = "statusCode";     
	final String PP_STATUS_MSG           = "statusMsg";    
	final String PP_TRACKING_ID          = "trackingID";       

	/**
	 * Validation types "NONE", "XSD" and "DTD"; "NONE" is upper case here, while REPO_NONE and
	 * DOC_VALIDATE_NONE are "None".
	 */
	final String SCHEMA_VALDOCTYPE_NONE = "NONE";
	final String SCHEMA_VALDOCTYPE_XSD = "XSD";
	final String SCHEMA_VALDOCTYPE_DTD = "DTD";


	/**
	 * 60*60*1000 = 3,600,000, well within int range; EB_TIMETOLIVE_DEFAULT further down is 60, a
	 * different scale, so the two values are not interchangeable.
	 */
	final int DEFAULT_TIME_TO_LIVE = 60*60*1000;                    /* one hour */
		
	/**
	 * These int fields hold the code points of their characters through widening from char, so
	 * they compare directly with a char or with String.indexOf(int); CH_SPACE is the same value
	 * written in hexadecimal.
	 */
	final int CH_COLON = ':';
	final int CH_DOT = '.';
	final int CH_HASH = '#';
	final int CH_FSLASH = '/';
	final int CH_SPACE = 0x20;
	
	// Some String Constants for XML
	final String STR_LESS_THAN = "<";
	final String STR_GT_THAN = ">";
	final String STR_COLON = ":";
	final String STR_DOLLAR = "$";
	final String STR_DOT = ".";
	final String STR_HASH = "#";
	final String STR_FSLASH = "/";
	final String STR_FSLASH_DBL = "//";
	/**
	 * 0x20 cast to byte and then to char gives the space character, and concatenating it with ""
	 * yields the one-character string " ", the same text as SPACE further down.
	 */
	final String STR_SPACE = "" + ((char)(byte)CH_SPACE);
	final String STR_ZERO = "0";
	final String STR_BLANK = "";
	final String STR_SIMPLE = "simple";
	final String STR_TIBCR = "tibcr";
	final String STR_URN = "urn";
	final String STR_NA = "N/A";
	final String STR_CRLF = "\r\n";
	
	/**
	 * Each of these names has the same text as an EBMS3_CFG_ key above, so either constant reads
	 * the same configuration property.
	 */
	final String PROP_DUNS_CHK = "ebxml.duns.check";
	final String PROP_CTYPE_NOWRAP = "ebxml.mime.contentType.noWrap";
	final String PROP_SEQ_MSGEXP_DEF = "ebxml.sequence.msgexpire.default";
	final String PROP_SEQ_POLLOVERRIDE = "ebxml.sequence.pollOverride";
	final String PROP_SIGNATURE_POS = 
		"ebxml.dsig.signatureElement.position";
	
	/**
	 * Allowed values of the DUNS check setting read through PROP_DUNS_CHK.
	 */
	final String PROP_DUNS_CHK_V_NONE = "none";
	final String PROP_DUNS_CHK_V_DUNS = "duns";
	final String PROP_DUNS_CHK_V_DUNS4 = "duns+4";
	final String PROP_EBMS3_DUMMY = "dummy";


	/**
	 * Message header schema file names per version; the 2.0 name follows a different naming
	 * pattern from the 1.0 and 1.1 names and is also used in REPO_EBXML20_XSD_PATH below.
	 */
	final String SCHEMA_MSGHDR_1_0 = "messageHeader_1_0.xsd";
	final String SCHEMA_MSGHDR_1_1 = "messageHeader_1_1.xsd";
	final String SCHEMA_MSGHDR_2_0 = "msg-header-2_0.xsd";

	/**
	 * Encoding names; the transfer encodings repeat as the S_ constants further down with
	 * identical text.
	 */
	final String ENC_UTF8 = "UTF-8";
	final String ENC_7BIT = "7bit";
	final String ENC_8BIT = "8bit";
	final String ENC_BASE64 = "base64";
	final String ENC_BINARY = "binary";
	final String ENC_QPRINT = "quoted-printable";

	/**
	 * The preamble is assembled in pieces: BASE + "?>" + CRLF gives the default declaration with
	 * no encoding, while PART1 + an encoding name + PART2 gives, for "UTF-8", a declaration with
	 * encoding="UTF-8" followed by " ?>" and CRLF.
	 */
	final String XML_PREAMBLE_BASE = "<?xml version=\"1.0\"";
	final String XML_PREAMBLE_DEFAULT = XML_PREAMBLE_BASE + "?>" + STR_CRLF;
	final String XML_PREAMBLE_ENC_PART1 = XML_PREAMBLE_BASE + " encoding=\"";
	final String XML_PREAMBLE_ENC_PART2 = "\" ?>" + STR_CRLF;
	/**
	 * PART1 + "UTF-8" + "\"?>" gives exactly the same text as XML_HEADER further down, with no
	 * space before "?>" and no trailing line break, unlike the PART2 form.
	 */
	final String XML_PREAMBLE = XML_PREAMBLE_ENC_PART1 + ENC_UTF8 + "\"?>";

	/**
	 * Repository node names for protocol versions and uploaded files, used as path pieces below.
	 */
	final String REPO_EBXML10 = "ebXML10";
	final String REPO_EBXML11 = "ebXML11";	
	final String REPO_EBXML20 = "ebXML20";
	final String REPO_PROTO_VER = "protocolVersion";
	final String REPO_UPLOADEDFILES = "uploadedFiles";
	final String REPO_UPLOADED_PATH = "uploadFilePath";
	final String REPO_EBXML20_XSD_PATH = STR_TIBCR + STR_COLON + STR_FSLASH_DBL + REPO_UPLOADED_PATH + STR_FSLASH +
			REPO_EBXML20 + STR_FSLASH + SCHEMA_MSGHDR_2_0;
	final String REPO_BPSS105_XSD_PATH = STR_TIBCR + STR_COLON + STR_FSLASH_DBL + REPO_UPLOADED_PATH + STR_FSLASH + REPO_EBXML20 + STR_FSLASH 
	+ EB_EXCEPTION_SCHEMA_NAME;
	final String PRD_NAME_BC = "BusinessConnect";
	final String PRD_NAME_BP = "BusinessPartner";
	/**
	 * The header version default "2.0" differs from EB_VERSION_SUPPORTED, which is "3.0".
	 */
	final String EBMS3_DEFAULT_VERSION = "2.0"; //Default ebms3 header version for ebms3.
	
	
	
	/**
	 * Element names of the cXML envelope and its request, response and message types, matched
	 * case-sensitively against parsed element names.
	 */
	final String  ELEM_BCOOKIE = "BuyerCookie";
	final String  ELEM_BROWSERPOST = "BrowserFormPost";
	final String  ELEM_SUPPLIERSETUP = "SupplierSetup";
	final String  ELEM_CREDENTIAL = "Credential";
	final String  ELEM_DIGSIG_TYPE = "type";
	final String  ELEM_DIGSIG_ENC = "encoding";
	final String  ELEM_DIGSIG_TYPE_VAL = "PK7 self-contained";
	final String  ELEM_DIGSIG_ENC_VAL = "Base64";
	final String  ELEM_CXML = "cXML";
	final String  ELEM_DIGITALSIG = "DigitalSignature";
	final String  ELEM_HEADER = "Header";
	final String  ELEM_FORM = "form";
	final String  ELEM_FROM = "From";
	final String  ELEM_IDENTITY = "Identity";
	final String  ELEM_INPUT = "input";
	final String  ELEM_MESSAGE = "Message";
	final String  ELEM_ORDERREQ = "OrderRequest";
	final String  ELEM_ORDERREQHDR = "OrderRequestHeader";
	final String  ELEM_ORDERRSP = "OrderResponse";
	final String  ELEM_PROFREQ = "ProfileRequest";
	final String  ELEM_PROFRSP = "ProfileResponse";
	final String  ELEM_REQUEST = "Request";
	final String  ELEM_RESPONSE = "Response";
	final String  ELEM_SENDER = "Sender";
	final String  ELEM_SHAREDSECRET = "SharedSecret";
	final String  ELEM_STARTPAGE = "StartPage";
	final String  ELEM_STATUS = "Status";
	final String  ELEM_AUTHREQ = "AuthRequest";
	final String  ELEM_AUTHRSP = "AuthResponse";
	final String  ELEM_CATALOGUPLOADREQ = "CatalogUploadRequest";
	final String  ELEM_CONFIRMREQ = "ConfirmationRequest";
	final String  ELEM_COPYREQ = "CopyRequest";
	final String  ELEM_DATAREQ = "DataRequest";
	final String  ELEM_DATARSP = "DataResponse";
	final String  ELEM_INVOICEDETAILREQ = "InvoiceDetailRequest";
	final String  ELEM_MASTERAGREREQ = "MasterAgreementRequest";
	final String  ELEM_PAYPROPOSALREQ = "PaymentProposalRequest";
	final String  ELEM_PAYPROPOSALRSP = "PaymentProposalResponse";
	final String  ELEM_PAYREMITREQ = "PaymentRemittanceRequest";
	final String  ELEM_PAYREMITSTATUSUPDREQ = "PaymentRemittanceStatusUpdateRequest";
	final String  ELEM_SHIPNOTICEREQ = "ShipNoticeRequest";
	final String  ELEM_TIMECARDREQ = "TimeCardRequest";
	final String  ELEM_TIMECARDINFOREQ = "TimeCardInfoRequest";
	final String  ELEM_PROVDSETUPREQ = "ProviderSetupRequest";
	final String  ELEM_PROVDSETUPRSP = "ProviderSetupResponse";
	final String  ELEM_PUNCHREQ = "PunchOutSetupRequest";
	final String  ELEM_PUNCHRSP = "PunchOutSetupResponse";
	final String  ELEM_STATUPDATEREQ = "StatusUpdateRequest";
	final String  ELEM_SUBSCNTREQ = "SubscriptionContentRequest";
	final String  ELEM_SUBSCNTRSP = "SubscriptionContentResponse";
	final String  ELEM_SUBSLISTREQ = "SubscriptionListRequest";
	final String  ELEM_SUBSLISTRSP = "SubscriptionListResponse";
	final String  ELEM_SUPPLIERDATAREQ = "SupplierDataRequest";
	final String  ELEM_SUPPLIERDATARSP = "SupplierDataResponse";
	final String  ELEM_SUPPLIERLISTREQ = "SupplierListRequest";
	final String  ELEM_SUPPLIERLISTRSP = "SupplierListResponse";
	final String  ELEM_GETPENDINGREQ = "GetPendingRequest";
	final String  ELEM_GETPENDINGRSP = "GetPendingResponse";
	final String  ELEM_SUPPLIERCHGMSG = "SupplierChangeMessage";
	final String  ELEM_SUBSCHGMSG = "SubscriptionChangeMessage";
	final String  ELEM_PUNCHORDERMSG = "PunchOutOrderMessage";
	final String  ELEM_RPOVIDERDONEMSG = "ProviderDoneMessage";
	final String  ELEM_DATAAVAILMSG = "DataAvailableMessage";

	/**
	 * ELEM_URL is "URL", the same text as AN_URL; element and node lookups therefore share one
	 * string.
	 */
	final String  ELEM_TO = "To";
	final String  ELEM_TRANS = "Transaction";
	final String  ELEM_URL = "URL";
	final String  ELEM_USERAGENT = "UserAgent";
	final String  ELEM_DEFAULT_RESPONSE = "DefaultResponse";

	/**
	 * Attribute names in cXML elements; ATTR_VERSION and ATTR_TIMESTAMP equal AN_VERSION and
	 * AE_TIMESTAMP.
	 */
	final String  ATTR_VERSION = "version";
	final String  ATTR_XMLLANG = "xml:lang";
	final String  ATTR_PAYLOADID = "payloadID";
	final String  ATTR_TIMESTAMP = "timestamp";
	final String  ATTR_ACTION = "action";
	final String  ATTR_CODE = "code";
	final String  ATTR_DOMAIN = "domain";
	final String  ATTR_EFFDATE = "effectiveDate";
	final String  ATTR_METHOD = "method";
	final String  ATTR_NAME = "name";
	final String  ATTR_ORDERID = "orderID";
	final String  ATTR_ORDERDATE = "orderDate";
	final String  ATTR_REQID = "requisitionID";
	final String  ATTR_REQNAME = "requestName";
	final String  ATTR_SHIPCOMP = "shipComplete";
	final String  ATTR_TEXT = "text";
	final String  ATTR_TYPE = "type";
	final String  ATTR_VALUE = "value";

	/**
	 * Tag names used in internal trees; several equal field names elsewhere, such as TAG_OPID with
	 * AE_OPERATIONID and TAG_STATUSCODE with AE_STATUSCODE.
	 */
	final String  TAG_AUTHMETHOD = "authMethod";
	final String  TAG_BCOOKIE = "buyerCookie";
	final String  TAG_CDATA = "_CDATA";
	final String  TAG_CLOSURE = "closure";
	final String  TAG_CXMLFROM = "cXMLFrom";
	final String  TAG_DSTTP = "destinationTP";
	final String  TAG_DOMAIN = "domain";
	final String  TAG_DOMAIN_IDS = "domainIDs";
	final String  TAG_DIGITALSIG = "digitalSignature";
	final String  TAG_ENVELOPE = "Envelope";
	final String  TAG_FORMPOST = "formPostURL";
	final String  TAG_FROM = "from";
	final String  TAG_HEADER = "Header";
	final String  TAG_ID = "id";
	final String  TAG_ITEM = "item";
	final String  TAG_NAME = "name";
	final String  TAG_NOTIFY = "notify";
	final String  TAG_OPID = "operationID";
	final String  TAG_OPNAME = "operationName";
	final String  TAG_OPTYPE = "operationType";
	final String  TAG_ORDER = "order";
	final String  TAG_RESPONSE = "response";
	final String  TAG_REQUEST = "request";
	final String  TAG_SHAREDSECRET = "sharedSecret";
	final String  TAG_SRCTP = "sourceTP";
	final String  TAG_SRR = "RequestResponse";
	final String  TAG_STATUSBODY = "statusBody";
	final String  TAG_STATUSCODE = "statusCode";
	final String  TAG_STATUSMSG = "statusMsg";
	final String  TAG_STDID = "standardID";
	final String  TAG_TO = "to";
	final String  TAG_TRANSID = "transactionID";
	final String  TAG_TYPE = "type";
	final String  TAG_XMLLANG = "XMLLanguage";

	/**
	 * These CH_ constants are Strings, unlike the int CH_ constants above; CH_SLASH is the string
	 * "/", whereas CH_FSLASH is the int code of the same character.
	 */
	final String CH_AT="@";
	final String CH_DBLQUOTE="\"";
	final String CH_EQUAL="=";
	final String CH_GREATERTHAN=">";
	final String CH_LESSTHAN="<";
	final String CH_MINUS="-";
	final String CH_NEWLINE="\n";
	final String CH_SLASH="/";
	final String  INDENT_SPACES="    ";
	// EnvelopeType constants
	final int  E_UNKNOWN = 0;
	final int  E_PROFREQ = 1;
	final int  E_PROFRSP = 2;
	final int  E_PUNCHREQ = 3;
	final int  E_PUNCHRSP = 4;
	final int  E_PUNCHORDER = 5;
	final int  E_ORDERREQ = 6;
	final int  E_ORDERRSP = 7;
	final int  E_STATUPDATEREQ = 8;
	final int  E_SUPPLIERLISTREQ = 9;
	final int  E_SUPPLIERLISTRSP = 10;
	final int  E_SUPPLIERDATAREQ = 11;
	final int  E_SUPPLIERDATARSP = 12;
	final int  E_SUPPLIERCHGMSG = 13;
	final int  E_SUBSLISTREQ = 14;
	final int  E_SUBSLISTRSP = 15;
	final int  E_SUBSCNTREQ = 16;
	final int  E_SUBSCNTRSP = 17;
	final int  E_SUBSCHGMSG = 18;
	final int  E_GETPENDINGREQ = 19;
	final int  E_GETPENDINGRSP = 20;


	// CXMLMessage RequestType constants
	final int  E_CLASSUNKNOWN=0;
	final int  E_CLASSREQ=10;
	final int  E_CLASSRSP= 11;
	final int  E_CLASSMSG=12;
	/**
	 * In a SimpleDateFormat pattern the quoted 'GMT' is printed literally whatever time zone the
	 * formatter uses, so the formatter must be set to GMT for the printed text to be correct.
	 */
	final String RFC822_DATE_FORMAT = "dd MMM yyyy HH:mm:ss 'GMT'"; 

	// Common String Constants
	final String EBXML = "ebXML";
	final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	final String STARTEBXML = "<ebXML>";
	final String ENDEBXML = "</ebXML>";
	/**
	 * A header whose From, To and Sender each hold a credential with an empty domain attribute and
	 * an empty Identity element, plus an empty UserAgent, ready for values to be filled in.
	 */
	final String HEADER_NULL = 
		"<Header><From><Credential domain=\"\"><Identity/>" +
		"</Credential></From><To><Credential domain=\"\"><Identity/>" +
		"</Credential></To><Sender><Credential domain=\"\">" +
		"<Identity/></Credential><UserAgent/></Sender></Header>";
	/**
	 * TRUE and FALSE equal EB_ATTR_TRUE and EB_ATTR_FALSE, but these are compile-time constants
	 * while those are computed at run time.
	 */
	final String TRUE = "true";
	final String FALSE = "false";
	final String YES = "yes";
	final String NO = "no";
	final String N_A = "N/A";
	final String P12 = "p12";
	final String P7B = "p7b";

	/**
	 * The same transfer encodings as the ENC_ constants, with S_NDEF adding "None" for no
	 * encoding.
	 */
	final String S_NDEF = "None";
	final String S_7BIT = "7bit";
	final String S_8BIT = "8bit";
	final String S_BASE64 = "base64";
	final String S_BINARY = "binary";
	final String S_QPRINT = "quoted-printable";
	
	/**
	 * Full content type value with a quoted charset parameter, used as one string.
	 */
	final String EBMS3_CT = "text/xml; charset=\"UTF-8\"";    
	final String GMT = "GMT";
	final String DUNS = "DUNS";
	/**
	 * The text "<null>", not a Java null, for showing a missing value.
	 */
	final String NULL_STR = "<null>";
	final String UTF_8 = "UTF-8";
	final String UTF_16 = "UTF-16";
	final String BLANK = "";
	final String SLASH = "/";
	final String DOT = ".";
	final String STAR = "*";
	final String PIPE = "|";
	final String SPACE = " ";
	final String COLON = ":";
	final String SEMI = ";";
	final String UNDER = "_";
	final String DASH = "-";
	final String QMARK = "?";
	final String EQUALS = "=";
	final String AND = "&";

	/**
	 * Database product name strings, compared against a product name as text; DB_CLOUDSCAPE
	 * carries a "DBMS:" prefix the other two lack.
	 */
	final String DB_ORACLE = "Oracle";
	final String DB_MSSQLSERVER = "Microsoft SQL Server";
	final String DB_CLOUDSCAPE = "DBMS:cloudscape";

	/**
	 * SYNC_OP and TEST_MODE are both 1 and ASYNC_OP and PROD_MODE both 2, so an int field must be
	 * known to hold one kind or the other; the _STR constants give the display text for each.
	 */
	final int SYNC_OP = 1;
	final int ASYNC_OP = 2;
	final int TEST_MODE = 1;
	final int PROD_MODE = 2;
	final String SYNC_OP_STR = "synchronous";
	final String ASYNC_OP_STR = "asynchronous";
	final String TEST_MODE_STR = "Test";
	final String PROD_MODE_STR = "Production";

	/**
	 * Lower-case scheme prefixes that end with a colon but without "//", unlike the TRN_ prefixes
	 * above.
	 */
	final String HTTP_C_LC = "http:";
	final String HTTPS_C_LC = "https:";
	final String MAILTO_C_LC = "mailto:";

	/**
	 * Upper-case transport names; HTTPS_CA_UC joins HTTPS_UC, "_" and "CA" into "HTTPS_CA".
	 */
	final String HTTP_UC = "HTTP";				
	final String HTTPS_UC = "HTTPS";
	final String HTTPS_CA_UC = HTTPS_UC + UNDER + "CA";
	final String SMTP_UC = "SMTP";
	final String EMAIL_UC = "EMAIL";
	final String MAILTO_UC = "MAILTO";

	/**
	 * CRNL equals STR_CRLF; CR and NL are the int codes of its two characters, 13 and 10.
	 */
	final String CRNL = "\r\n";
	final int CR = 0x0D;
	final int NL = 0x0A;

	/**
	 * DOC_REQUEST and DOC_RESPONSE, 1 and 2, pair with their string forms DOC_REQUEST_STR and
	 * DOC_RESPONSE_STR.
	 */
	final int DOC_REQUEST = 1;
	final int DOC_RESPONSE = 2;
	final String DOC_REQUEST_STR = "Request";
	final String DOC_RESPONSE_STR = "Response";

	// AE constants.
	final String AE_PFMT = "^pfmt^"; // prefix (of various names) 
	final String AE_TYPE = "^type^";
	final String AE_VER = "^ver^";
	final String AE_DATA = "^data^";
	final String AE_IDX = "^idx^";
	final String AE_CLASS = "^class^";
	final String AE_VALUE = "^value^";
	final String AE_PREFIXLIST = "^prefixList^";	
	final String AE_CLSPATH_SCALAR = "/tibco/public/scalar/ae";
	final String AE_DEFAULT = "default";

	// array index range, first and second indirect
	final int IDX_A1=0, IDX_S1=1, IDX_A2=2, IDX_S2=3;

	// Field names
	final String FLD_STANDARDID      = "standardID";
	final String FLD_TXID            = "transactionID";
	final String FLD_CLOSURE         = "closure";
	final String FLD_OPERATIONID     = "operationID";
	final String FLD_OPERATIONNAME   = "operationName";
	final String FLD_OPERATIONTYPE   = "operationType";
	final String FLD_RESTXID		   = "payloadID";
	final String FLD_EXTRAINFO       = "extraInfo";
	final String FLD_REQUEST         = "request";
	final String FLD_BINARY_REQUEST         = "binaryRequest";
	final String FLD_ORGMSG		   = "originalMessage";
	final String FLD_RESENDCOUNT     = "resendCount";
	final String FLD_HOST            = "host";
	final String FLD_TRADINGPARTNER  = "tradingPartner";
	final String FLD_STATUSCODE      = "statusCode";
	final String FLD_MESSAGE         = "message";
	final String FLD_STATUSMSG       = "statusMsg";
	final String FLD_DETAILS         = "details";
	final String FLD_MESSAGESENT     = "messageSent";
	final String FLD_MSG             = "msg";
	final String FLD_FILELOC         = "fileReference";
	final String FLD_ATTACHMENT      = "attachment";
	final String FLD_TPNAME			  = "tpName";
	final String FLD_TPNAMELIST	     = "tpNameList";
	final String FLD_HEADERINFO      = "headerInfo";
	final String FLD_HEADERINFO_XPATH = "xpath";
	final String FLD_HEADERINFO_VALUE = "value";
	final String FLD_RESPONSETYPE    = "responseType";
	final String FLD_EBXMLVERSION    = "ebXMLVersion";
	final String FLD_DUPLICATE 	   = "duplicate";
	final String FLD_RESPONSE        = "response";
	final String FLD_BINARY_RESPONSE        = "binaryResponse";
	final String FLD_HEADER          = "header";
	final String FLD_PAYLOADID       = "payloadID";
	final String FLD_DESTINATIONTP   = "destinationTP";		
	final String FLD_SOURCETP        = "sourceTP";
	final String FLD_FROMTP          = "fromTP";
	final String FLD_POSTURL         = "postURL";
	final String FLD_HOSTID          = "hostId";
	final String FLD_HOSTDOMAIN      = "hostDomain";
	final String FLD_TPDOMAIN        = "tpDomain";
	final String FLD_MARKETPLACE     = "marketplace";

	// Maximum number of scalar fields
	final int FLD_MAX_LENGTH = 1000;		
	
	// Class values
	final String CLS_BINARY = "binary";
	final String CLS_REQUESTFROMPP = "InitiatorRequest";
	final String CLS_REQUESTTOPP = "ResponderRequest";
	final String CLS_RESPONSEFROMPP = "ResponderResponse";
	final String CLS_RESPONSETOPP = "InitiatorResponse";
	final String CLS_PASSTHROUGH = "PassThrough";
	final String CLS_ADVISORYINFO = "AdvisoryInfo";
	final String CLS_ADVISORYERR = "ErrorNotify";
	final String CLS_RESPONDERACK = "ResponderAck";
	final String CLS_ADVISORYINFO_CODE = "statusCode";
	final String CLS_ADVISORYINFO_MSG = "statusMsg";
	final String CLS_ADVISORYINFO_DETAILS = "details";
	final String CLS_ADVISORYINFO_TIMESTAMP = "timeStamp";

	// Trading Partner Info message Data Definition Names.
	final String CLS_ALERTINFO = "AlertInfo";
	final String CLS_ALERTINFO_VERSION = "protocolVersion";
	final String CLS_ALERTINFO_BIZID = "bizID";
	final String CLS_TPINFO = "TPInfo";
	final String CLS_TPINFO_ID = "id";
	final String CLS_TPINFO_DOMAIN = "domain";
	final String CLS_TPINFO_LOCATIONID = "locationID";
	final String CLS_TPINFO_TYPE = "type";
	final String CLS_TPINFO_NAME = "name";
	final String CLS_SEQOFTPINFO = "SeqOfTPInfo";
	final String CLS_SEQOFATTACHMENTINFO = "Attachment";

	// EbXML Elements and Attributes in the Header
	final String EB_ATTACHMENT               = "attachment";
	final String EB_MESSAGEPROPERTIES        = "MessageProperties";
	final String EB_PAYLOADINFO              = "PayloadInfo";
	final String EB_PARTINFO                 = "PartInfo";
	final String EB_PARTPROPERTIES           = "PartProperties";
	final String EB_DESCRIPTION              = "Description";
	final String EB_SCHEMA                   = "Schema";
	final String EB_LOCATION                 = "location";
	final String EB_VERSION                  = "version";
	final String EB_NAMESPACE                = "namespace";
	final String EB_HREF                     = "href";
	final String EB_PROPERTY                 = "Property";
	final String EB_PROPERTY_NAME            = "name";
	final String EB_PROPERTY_VALUE           = "value";
	final String EB_CID                      = "cid:";
	final String EB_HASH                     = "#";
	final String EB_BC_ATTACHMENT            = "bc-attachments";         
	final String CLS_SEQOFHEADERINFO         = "SeqOfHeaderInfo";
	final String CLS_HEADERINFO              = "HeaderInfo";
	
	final String EB_TRADINGPARTNER_NAME            = "name";
	final String EB_TRADINGPARTNER_DOMAIN          = "domain";
	final String EB_TRADINGPARTNER_ID              = "id";
	final String EB_ATTACHMENT_NAME                = "name";
	final String EB_ATTACHMENT_FILE_REFERENCE      = "fileReference";
	final String EB_ATTACHMENT_CONTENTTYPE         = "content-type";
	/**
	 * The CLS_ forms replace the hyphen in "content-type" and "content-id" with a double
	 * underscore, giving names without hyphens for the class definitions.
	 */
	final String CLS_ATTACHMENT_CONTENT__TYPE      = "content__type";
	final String EB_ATTACHMENT_CONTENTID           = "content-id";
	final String CLS_ATTACHMENT_CONTENT__ID        = "content__id";
	final String EB_ATTACHMENT_CONTENT             = "content";
	final String CLS_ATTACHMENT_CONTENTTRANSFERENCODING = "content-transfer-encoding";
	final String REPO_EMAIL = "Email";
	final String REPO_PHONE = "Phone";
	final String REPO_LEGALCONTACT = "LegalContact";
	final String REPO_SUPPORTCENTER = "SupportCenter";

	/**
	 * REPO_URL is REPO_PROTOCOL followed by "///"; the paths built above with STR_TIBCR, STR_COLON
	 * and STR_FSLASH_DBL use only two slashes before "uploadFilePath".
	 */
	final String REPO_PROTOCOL = "tibcr:";
	final String REPO_URL = "tibcr:///";
	final String REPO_ROOT = "/tibco/private/ax";
	final String REPO_ADMIN_USERS = "adminUsers";
	final String REPO_DEPLOYMENTS = "deployments";
	final String REPO_GRAMMAR = "grammar";
	final String REPO_INTERFACES = "interfaces";
	final String REPO_ROLES = "roles";
	final String REPO_SCHEMA = "schema";
	/**
	 * Joins REPO_ROOT, "/", "interfaces", "/" and "ebXML" into one absolute repository path.
	 */
	final String REPO_INTERFACE = REPO_ROOT + STR_FSLASH + 
		REPO_INTERFACES + STR_FSLASH + EBXML;
	final String REPO_OUTBOUND_TRANSPORTS = "outboundTransports";
	final String REPO_LOCATIONIDS = "locationIds";
	final String REPO_STRICT_VALIDATION = "EnableStrictDocumentValidation";
	final String REPO_STRICTHDR_VALIDATION = "EnableStrictHeaderValidation";
	final String REPO_DIGITAL_SIGNATURE = "DigitalSignature";
	final String REPO_CLIENT_AUTHENTICATION = "ClientAuthentication";
	final String REPO_PARTNERCLASSIFICATIONCODE = "PartnerClassificationCode";
	final String REPO_SUPPLYCHAINCODE = "SupplyChainCode";
	final String REPO_FACSIMILENUMBER = "FacsimileNumber";
	final String REPO_SMTP_FROM = "From";
	final String REPO_STRICTDEFAULTIDENTITY = "StrictDefaultIdentity";
	final String REPO_ALL_ROLES = "AllowAllRoles";
	
	/**
	 * Host override switches paired with the overridden values they enable, such as
	 * OverrideHostHTTPRetrySettings with OverriddenHTTPRetryCount and OverriddenHTTPRetryInterval.
	 */
	final String REPO_OVERRIDEHOSTSETTINGS =    "OverrideHostSettings";
	final String REPO_HTTPRETRYCOUNT =          "HTTPRetryCount";
	final String REPO_HTTPRETRYINTERVAL =       "HTTPRetryInterval";
	final String REPO_OVERRIDEHOSTHTTPRETRYSETTINGS = "OverrideHostHTTPRetrySettings";
	final String REPO_OVERRIDDENHTTPRETRYCOUNT =      "OverriddenHTTPRetryCount";
	final String REPO_OVERRIDDENHTTPRETRYINTERVAL =   "OverriddenHTTPRetryInterval";
	final String REPO_OVERRIDEHOSTIDENTITYSETTINGS =  "OverrideHostIdentitySettings";
	final String REPO_OVERRIDEHOSTDOMAINNAME =        "OverrideHostDomainName";
	final String REPO_OVERRIDEHOSTDOMAINIDENTITY =    "OverrideHostDomainIdentity";
	final String REPO_OVERRIDEROLESANDSERVICES =      "OverrideRolesAndServices";
	/**
	 * Change kinds for partner operations, compared as exact lower-case strings.
	 */
	final String BIZOP_NEW = "new";
	final String BIZOP_UPDATE = "update";
	final String BIZOP_REMOVE = "remove";
	
	final String DOC_MSGID = "messageID";
	final String DOC_DTS = "DateTimeStamp";
	final String DMZ_SPECIFICS = "specifics";
	final String DMZ_HEADERFIELDS = "headerfields";
	
	/**
	 * Field names of an inbound message's DMZ section; the protocol, TAW flag and raw request
	 * names are the same texts that end JSLOT_GTPL, JSLOT_GTTW and JSLOT_GTRR below.
	 */
	final String DMZ_INBOUND_PROTOCOL = "protocol";
	final String DMZ_INBOUND_DMZINUSE = "dmzInUse";
	final String DMZ_INBOUND_TAWINUSE = "tawInUse";
	final String DMZ_INBOUND_RAWREQUEST = "rawRequest";
	final String DMZ_INBOUND_CERTCHAIN = "certChain";
	final String DMZ_INBOUND_PEERCERT  = "peerCert";
	
	final String URL_PP = "PP";
	final String URL_ALERT = "ALERT";
	
	/**
	 * Names of the inbound paths: TAW, DMZ and RVLOCAL.
	 */
	final String DMZ_IS_TAW = "TAW";
	final String DMZ_IS_DMZ = "DMZ";
	final String DMZ_IS_RVLOCAL = "RVLOCAL";
	
	/**
	 * Slot names for job data; the globals-based ones below are built with "." between parts.
	 */
	final String JSLOT_DMZREPLY = "dmzReplySubject";
	final String JSLOT_GLOBALS = "globals";
	final String JSLOT_TASKSTATE = "taskState";
	/**
	 * Joins to "globals.taskState"; the slots below follow the same rule, such as
	 * "globals.theRequest" and "globals.httpTimeOut".
	 */
	final String JSLOT_GLOBALS_TASKSTATE = JSLOT_GLOBALS + STR_DOT +JSLOT_TASKSTATE;
	final String JSLOT_GLOBALS_THEREQUEST = JSLOT_GLOBALS + STR_DOT + "theRequest";  
	final String JSLOT_GLOBALS_THERESPONSE = JSLOT_GLOBALS + STR_DOT + "theResponse";
	final String JSLOT_GLOBALS_THEALERT = JSLOT_GLOBALS + STR_DOT + "theAlert";
	final String JSLOT_GLOBALS_THEMESSAGE = JSLOT_GLOBALS + STR_DOT + "theMessage";
	final String JSLOT_HTTPTIMEOUT = JSLOT_GLOBALS + STR_DOT + "httpTimeOut";
	final String JSLOT_HTTPRETRYCOUNT = JSLOT_GLOBALS + STR_DOT + "httpRetryCount";
	final String JSLOT_HTTPRETRYINTERVAL = JSLOT_GLOBALS +STR_DOT + "httpRetryInterval";
	/**
	 * These have no "globals." prefix, giving "theRequest.standardID", "theRequest.closure" and
	 * "theMessage.standardID".
	 */
	final String JSLOT_THEREQUEST_STANDARDID = "theRequest"+STR_DOT+FLD_STANDARDID;
	final String JSLOT_THEREQUEST_CLOSURE = "theRequest"+STR_DOT+FLD_CLOSURE;
	final String JSLOT_THEMESSAGE_STANDARDID = "theMessage"+STR_DOT+FLD_STANDARDID;
	final String JSLOT_NOFTHISDOC = "nofThisDoc";
	final String JSLOT_SOURCEURL = "sourceURL";
	/**
	 * Built on JSLOT_GLOBALS_THEREQUEST, so the resend info is "globals.theRequest.resendInfo" and
	 * its two children add ".resendIdentification" and ".resendCounter".
	 */
	final String JSLOT_GLB_RESENDINFO = JSLOT_GLOBALS_THEREQUEST+STR_DOT+"resendInfo";
	final String JSLOT_GLB_RESENDID = JSLOT_GLB_RESENDINFO+STR_DOT+"resendIdentification";
	final String JSLOT_GLB_RESENDCOUNTER = JSLOT_GLB_RESENDINFO+STR_DOT+"resendCounter";
	/**
	 * "globals.interiorNOF" in full, while JSLOT_INTERIORNOF below is the bare "interiorNOF"
	 * without the globals prefix.
	 */
	final String JSLOT_G_INTERIORNOF = 
		JSLOT_GLOBALS + "." + "interiorNOF";

	final String JSLOT_INTERIORPP = "interiorPP";
	final String JSLOT_INTERIORNOF = "interiorNOF";
	/**
	 * Slots under "db."; JSLOT_ADVSUBJ is built with STR_DOT and gives "db.subject".
	 */
	final String JSLOT_ADVMSG = "db.advMsg";
	final String JSLOT_DBINFO = "db.info";
	final String JSLOT_DBHDLE = "db.hdle";
	final String JSLOT_ADVSUBJ = "db" + STR_DOT + "subject";
	
	final String JSLOT_PPMSG = "pp.msg";
	final String JSLOT_PPNOFTREE = "pp.nofTree";
	
	final String JSLOT_BCREQUEST = "BC.request";
	final String JSLOT_BCRESPONSE = "BC.response";
	
	final String JSLOT_RESPONSEOBJ = "responseObject";
	final String JSLOT_COMMON_CLOSURE = "common.closure";
	final String JSLOT_CONTENTTREE = "contentTree";
	final String JSLOT_OUTPUTDOC = "outputDoc";
	
	final String JSLOT_THERNDOC = "theRNDoc";
	final String JSLOT_THEREQUEST = "theRequest";
	final String JSLOT_THEMESSAGE = "theMessage";
	final String JSLOT_THERESPONSE = "theResponse";
	final String JSLOT_THEALERT = "theAlert";
	final String JSLOT_RNMSG = "rnmsg";

	final String JSLOT_DESC1="desc1";
	final String JSLOT_DESC2="desc2";
	final String JSLOT_ERROR="error";
	final String JSLOT_RETHEADERROOT="retHeaderRoot";
	final String JSLOT_SSLCLIENTCERTCHAIN="sslClientCertChain";
	
	/**
	 * Joins to "globals.theMessage.specifics.headerfields"; the next three give
	 * "globals.theMessage.rawRequest", ".tawInUse" and ".protocol", whose last parts equal the
	 * DMZ_ field names above.
	 */
	final String JSLOT_GTSH = JSLOT_GLOBALS_THEMESSAGE +
	                                                STR_DOT + "specifics" + STR_DOT + "headerfields";
	public final String JSLOT_GTRR = JSLOT_GLOBALS_THEMESSAGE +
                               STR_DOT + "rawRequest";
    public final String JSLOT_GTTW = JSLOT_GLOBALS_THEMESSAGE +
                               STR_DOT + "tawInUse";
    public final String JSLOT_GTPL = JSLOT_GLOBALS_THEMESSAGE +
                               STR_DOT + "protocol";
	/**
	 * Validation style names with a capital first letter; REPO_NONE equals DOC_VALIDATE_NONE and
	 * NONE.
	 */
	final String REPO_NONE = "None";
	final String REPO_DTD = "DTD";
	final String REPO_XSD = "XSD";
	
	final String REPO_RN_ACTION = "action";
	final String REPO_RN_SIGNAL = "signal";
	final String REPO_PRIVATEKEY = "privateKey";
	final String REPO_CREDENTIAL_NAME = "credentialName";
		
	final String BCEBMS3_STR = "BusinessConnect for ebXML";	
	final String INITIATOR_STR = "initiator";
	final String RESPONDER_STR = "responder";	
	/**
	 * Job states in upper case.
	 */
	final String JOB_CANCELED = "CANCELED";
	final String JOB_PENDING = "PENDING";
	final String JOB_COMPLETED = "COMPLETED";
	final String JOB_ERROR = "ERROR";
	final String JOB_EXPIRED = "EXPIRED";
	final String HIBEREXPIRY = "expiry";
	/**
	 * INTERIOR_SUBJECT equals INTERIOR_TKN below, ".interior.", with dots on both ends so it
	 * matches only a whole subject segment.
	 */
	final String INTERIOR_SUBJECT = ".interior.";
	final String REQUESTRESPONSE_STR = "RequestResponse";
	final String NOTIFY_STR = "Notify";
	final String ASYNC_STR = "Async";
	final String SYNC_STR = "Sync";
	final String INTERIOR_STR = "Interior";
	/**
	 * Joined names: "AsyncNotify", "SyncNotify", "AsyncRequestResponse" and "SyncRequestResponse".
	 */
	final String ASYNCNOTIFY = ASYNC_STR + NOTIFY_STR;
	final String SYNCNOTIFY = SYNC_STR + NOTIFY_STR;
	final String ASYNCREQUESTRESPONSE = ASYNC_STR +REQUESTRESPONSE_STR;
	final String SYNCREQUESTRESPONSE = SYNC_STR + REQUESTRESPONSE_STR;

	/**
	 * Task outcome names that steer job handling, such as retries for acks and responses and a
	 * timeout for the private process response.
	 */
	final String TASK_ONETP = "OneTP";
	final String TASK_LISTOFTPS = "ListOfTPs";
	final String TASK_RETRY = "Retry";
	final String TASK_ACK_RETRY = "Ack_Retry";
	final String TASK_RESPONSE_RETRY = "Response_Retry";	
	final String TASK_ABORT = "Abort";
	final String TASK_FILE_FOUND_REQ = "File_Found_Request";	
	final String TASK_FILE_FOUND_RSP = "File_Found_Response";
	final String TASK_FILE_NOT_FOUND = "File_Not_Found";	
	final String TASK_UNSUPPORTED_RESPONSE_TYPE = "UnsupportedResponseType";	
	final String TASK_SECURITY_ERROR = "Security_Error";
	final String TASK_PP_TIMEOUT = "PP_Response_Timeout";
	
	/**
	 * Ten numbered spare field names, "aux1" to "aux10".
	 */
	final String AUX_1 = "aux1";
	final String AUX_2 = "aux2";
	final String AUX_3 = "aux3";
	final String AUX_4 = "aux4";
	final String AUX_5 = "aux5";
	final String AUX_6 = "aux6";
	final String AUX_7 = "aux7";
	final String AUX_8 = "aux8";
	final String AUX_9 = "aux9";
	final String AUX_10 = "aux10";
	final String UNKNOWN = "Unknown";
	
	final String NONE = "None";	
		
	/**
	 * The separator is "|", a regular expression alternation character, so splitting with
	 * String.split needs it quoted, for example with Pattern.quote, or every character becomes its
	 * own field.
	 */
	final String OUTBOUND_TRANSPORT_SEP = "|";
	final String CDATA = "_CDATA";
	/**
	 * STR_DOT + CDATA gives "._CDATA", a suffix for addressing the text child of a dotted node
	 * path.
	 */
	final String DOTCDATA = STR_DOT + CDATA;
	final String EC_SUPPLY_CHAIN_CODE_STR = "Electronic Components";
	final String IT_SUPPLY_CHAIN_CODE_STR = "Information Technology";
	final String SM_SUPPLY_CHAIN_CODE_STR = "Semiconductor Manufacturing";
	
	/**
	 * Response type names in lower case, unlike the capitalised SYNC_STR and ASYNC_STR above.
	 */
	final String INTERIOR_RESPONSE_TYPE_STR = "interior";
	final String SYNC_RESPONSE_TYPE_STR = "sync";
	final String ASYNC_RESPONSE_TYPE_STR = "async";

	final String USER_AGENT_NAME = "Java1.1";
	final String CONTENT_TYPE = "Content-Type";
	
	/**
	 * The upper-case, underscore form of the content type header name, as opposed to
	 * CONTENT_TYPE's "Content-Type".
	 */
	final String CONTENT_TYPE_TAW = "CONTENT_TYPE";
	final String CXML_AGENT = "application/x-cxml-agent";

	final String FORMAT_TASK = "Format";
	final String PARSE_TASK = "Parse";

	/**
	 * Output format names for messages, plus task outcome names.
	 */
	final String RAWRNO = "raw-rno";
	final String RAWRNO_HEADERS = "raw-rno + headers";
	final String PRETTY_PRINT = "pretty-print";
	final String TASK_IGNORE = "Ignore";
	final String TASK_SUCCESS = "Success";
	final String TASK_ERROR = "Error";

	final String ATTRIBUTENODE = "AttributeNode";
	/**
	 * A temporary placeholder text, which must not occur in real content where it is later
	 * replaced.
	 */
	final String XML_PLACEHOLDER = "xxx"; //for temporary placing 

	
	/**
	 * CLUSTER_ZERO is the string "0", equal to STR_ZERO; NOF_TKN is a dotted suffix like
	 * INTERIOR_TKN.
	 */
	final String CLUSTER_ZERO = "0";
	final String INTERIOR_TKN = ".interior.";
	final String NOF_TKN = ".NOF";
	final String OVERRIDE_HOST_DOC_VALIDATION = "OverrideHostDocumentValidation";
	final String OVERRIDE_DOC_VALIDATION = "OverrideDocumentValidation";
	final String DOC_VALIDATE_STYLE = "DocValidationStyle";
	final String DOC_VALIDATE_NONE = "None";
	final String DOC_VALIDATE_DTD ="DTD";
	final String DOC_VALIDATE_XSD ="XSD";
	/**
	 * A fixed XML document whose element holds a dollar-delimited marker; code can detect or
	 * replace the marker instead of carrying parsed content.
	 */
	final String SEND_PARSED_INDICATOR = 
		"<?xml version='1.0' ?>" +
		"<Tag>$PLACE_HOLDER_FOR_PARSED_MESSAGE$</Tag>";				
	
	/**
	 * Property name and its three allowed values for choosing synchronous, asynchronous or both.
	 */
	final String SYNC_OR_ASYNC_TYPE = "syncOrAsync";
	final String ALLOW_SYNC_ONLY = "Allow Sync Only";
	final String ALLOW_BOTH = "Allow Both";
	final String ALLOW_ASYNC_ONLY = "Allow Async Only";
	
	/**
	 * OPERATION_TYPE equals AE_OPERATIONTYPE; the role names are capitalised unlike AN_ROLE_INIT
	 * and AN_ROLE_RSP.
	 */
	final String OPERATION_TYPE = "operationType";
	final String INITIATOR_ROLE = "InitiatorRole";
	final String RESPONDER_ROLE = "ResponderRole";

	/**
	 * Names as used by the GUI; GUI_ROOTXMLElEMENTNAME is "actionDocType", the same as
	 * REPO_NODE_ACTIONDOCTYPE.
	 */
	final String GUI_USERNAME = "userName";
	final String GUI_XMLDOCTYPE = "XMLDocType";
	final String GUI_MAXPRIVATEPROCESSWAIT = "maxPrivateProcessWaitTime";
	final String GUI_ROOTXMLElEMENTNAME = "actionDocType";
	final String GUI_Name = "name";
	
	final String TP_OUTBOUND_STANDARD = "";
	final String TP_OUTBOUND_ADMINISTRATION = "Error";
	
	/**
	 * CONNECTION_SUCCESSCODE and CONNECTION_SUCCESSMSG have the same text as HTTP_SUCCESS_CODE and
	 * HTTP_SUCCESS_MSG; all codes are strings.
	 */
	final String HACK_ATTACHMENT = "____attachment____";
	final String CONNECTION_ACCEPTEDCODE = "201";
	final String CONNECTION_ACCEPTEDMSG = "Accepted";
	final String CONNECTION_SUCCESSCODE = "200";
	final String CONNECTION_SUCCESSMSG = "OK";
	final String CONNECTION_REFUSEDCODE = "300";
	final String ENCRYPTED = "encrypted";

	/**
	 * 60*60*1000*2 = 7,200,000 and 60*60*1000/6 = 600,000; both fit in an int, and the division is
	 * exact.
	 */
	final int TWOHOUR_WAIT = 60*60*1000*2;
	final int TENMINS_WAIT = 60*60*1000/6;	
	
	/**
	 * Configuration key for accepting out-of-band responses.
	 */
	final String CFG_OOB_RESPONSE = "bccxml.accept.outofband.response";
	
	/**
	 * HTTP header names carrying cXML response type and version; CNET_AGENT equals CXML_AGENT.
	 */
	final String RESPONSE_TYPE_IND = "x-CXML-Response-Type";
	
	final String CNET_AGENT = "application/x-cxml-agent";
	final String CXML_VERSION_IND = "x-CXML-Version";
	final String ALL = "all";
	final String ANY = "any";	
	final String FIRST = "first";
	
	/**
	 * Property names; the send-multiple values equal REPO_SENDMULTITO and REPO_SENDMULTIFROM
	 * below, and the punch encoding value equals REPO_PUNCHENC.
	 */
	final String PROP_PUNCH_URL_ENCODE =
         "punchEnc";
    final String PROP_SEND_MULTIPLE_TO =
		"sendMultiTo";
	final String PROP_SEND_MULTIPLE_FROM =
		"sendMultiFrom";
	final String PROP_DOCTYPE_SYSTEMID_PUNCHOUTORDERMSG = "cxml.doctype.systemid.punchoutordermessage";
	
	final String SYSTEM_ID_LONG = "long";
	final String SYSTEM_ID_SHORT = "short";
    
	final String RESPONDER_ACK = "RESPONDER.ACK";
	
	
	final String VERSION = "cXML-Version";
	final String HEADER = "cXML-Header";
	final String CONTENT = "cXML-Content";
	final String MIME_HEADER_CTE = "Content-Transfer-Encoding";
	
	/**
	 * The authentication mode property and its four values; each secret key has creation and
	 * expiry date properties, kept separately for partner and host.
	 */
	final String PROP_TP_AUTHENTICATION = "tpAuthenticationMode";
	final String TP_AUTHENTICATION_NONE = "None";
	final String TP_AUTHENTICATION_SHAREDSECRET = "SharedSecret";
	final String TP_AUTHENTICATION_MAC = "MAC";
	final String TP_AUTHENTICATION_DS = "DigitalSignature";
	final String PROP_TP_SECRETKEY = "tpSecretKey";
	final String PROP_TP_SS_CREATION_DT = "tpSharedSecretCreationDate";
	final String PROP_TP_SS_EXPIRY_DT = "tpSharedSecretExpiryDate";
	final String PROP_HOST_SECRETKEY = "hostSecretKey";
	final String PROP_HOST_SS_CREATION_DT = "hostSharedSecretCreationDate";
	final String PROP_HOST_SS_EXPIRY_DT = "hostSharedSecretExpiryDate";

	/**
	 * Profile response switches, with the direct punchout mode and URL read only when enabled.
	 */
	final String PROP_PROFRESP_ENABLE_ATTS =
		"enableAttachmentInOR";
	final String PROP_PROFRESP_ENABLE_CHANGE =
		"enableChangeInOR";
	final String PROP_PROFRESP_ENABLE_DP =
			"enableDirectPunchout";
    final String PROP_PROFRESP_DP_AUTH_MODE =
			"directPunchoutAuthMode";
	final String PROP_PROFRESP_DP_URL =
			"directPunchoutURL";
	
	/**
	 * Direct punchout modes; DP_AUTH_MODE_CERT contains a space and must be matched exactly.
	 */
	final String DP_AUTH_MODE_NONE = "None";
	final String DP_AUTH_MODE_MAC = "MAC";
	final String DP_AUTH_MODE_CERT = "Digital Certificate";
	
	/**
	 * Repository node names and DTD file names; each dtd node name is paired with its file name
	 * below.
	 */
	final String XML = "xml";
	final String CXML_PART_BOUNDARY = "CXML-part-boundary";
	final String REPO_NODE_ACTIONDOCTYPE = "actionDocType";
	final String REPO_NODE_XMLVALIDATIONTYPE = "XMLValidationType";
	final String REPO_NODE_CXMLDTD = "dtd";
	final String REPO_NODE_FULFILLDTD = "fulfilldtd";
	final String REPO_NODE_CATALOGDTD = "catalogdtd";
	final String REPO_NODE_INVOICEDETAILDTD = "invoicedetaildtd";
	final String REPO_NODE_PAYMENTREMITTANCE_DTD = "paymentremittancedtd";
	final String REPO_TRANS_VALIDATIONDTD = "validationDTD";
	final String REPO_TRANS_ITEM_CXMLDTD = "cXML.dtd";
	final String REPO_TRANS_ITEM_FULFILLDTD = "Fulfill.dtd";
	final String REPO_TRANS_ITEM_CATALOGDTD = "Catalog.dtd";
	final String REPO_TRANS_ITEM_INVOICEDETAILDTD = "InvoiceDetail.dtd";
	final String REPO_TRANS_ITEM_PAYMENTREMITTANCEDTD = 
		"PaymentRemittance.dtd";
	final String REPO_URLHOST = "urlHost";
	final String REPO_DEFAULTVERSION = "defaultVersion";
	final String REPO_NOTIFYRESPONSEURL = "notifyResponseURL";
	final String REPO_SENDMULTIFROM = "sendMultiFrom";
	final String REPO_SENDMULTITO = "sendMultiTo";
	final String REPO_SUPPLIERSETUPURL = "supplierSetupURL";
	final String REPO_PUNCHENC = "punchEnc";
	
	/**
	 * Message order poller node name and statuses; the waiting status equals PP_WAITING.
	 */
	final String POLLER_MESSAGEORDER = "messageOrder";
	final String EB_MESSAGE_ORDER_WAITING_STATUS = "Waiting";
	final String EB_MESSAGE_ORDER_ERROR_STATUS = "Error";
	final String EB_MESSAGE_ORDER_TIMEOUT_STATUS = "Timeout";
	final String EB_MESSAGE_ORDER_EXPIRING_STATUS = "Expiring";
	
	final String EB_GRM_PROP_HOST_EXPIRING_TIME ="expireQueue";
	

	/**
	 * Namespace prefixes; the XPointer expressions below embed NAMESPACE_SOAP_ID,
	 * NAMESPACE_SOAP12_ID, NAMESPACE_EBMS3_ID and NAMESPACE_DSIG_ID, so changing a prefix changes
	 * every expression built from it.
	 */
	final String NAMESPACE_SOAP_ID="SOAP-ENV";
	final String NAMESPACE_SOAP11_ID = "S11";
	final String NAMESPACE_SOAP12_ID = "S12";
	final String NAMESPACE_XS_ID="xs";
	final String NAMESPACE_XSI_ID="xsi";
	final String NAMESPACE_EBMS3_ID="eb";
	final String NAMESPACE_DSIG_ID="ds";
	final String NAMESPACE_XLINK_ID="xlink";
	final String NAMESPACE_XML_ID = "xml";
	final String NAMESPACE_EB_BPSS_ID="bpsrcptack";
	final String NAMESPACE_EB_BPSS_EX_ID="bpex";
	final String NAMESPACE_NAMESPACE_ID = "xmlns";
	
	final String NAMESPACE_WSSE_ID = "wsse";
	final String NAMESPACE_WSU_ID = "wsu";
	
	/**
	 * The ebMS3 namespace URI ends with "/", so EB_DEFAULT_MPC further down can append
	 * "defaultMPC" with no extra separator.
	 */
	final String NAMESPACE_EBMS3_URI="http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";		
	final String SCHEMA_DOCUMENT_LOCATION="http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/core/ebms-header-3_0-200704.xsd";	
	
	final String NAMESPACE_XLINK_URI="http://www.w3.org/1999/xlink";
	final String NAMESPACE_DSIG_URI="http://www.w3.org/2000/09/xmldsig#";
	final String NAMESPACE_XML_URI = "http://www.w3.org/2000/xmlns/";
	final String NAMESPACE_EB_BPSS_URI="http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS";
	final String NAMESPACE_EXCEPTION_URI = "Exception.xsd";	
	/**
	 * The SOAP envelope URI and the SOAP 1.1 envelope URI are the same text; SOAP 1.2 has its own.
	 */
	final String NAMESPACE_SOAP_ENV_URI="http://schemas.xmlsoap.org/soap/envelope/";
	final String NAMESPACE_SOAP11_ENV_URI="http://schemas.xmlsoap.org/soap/envelope/";
	final String NAMESPACE_SOAP12_ENV_URI="http://www.w3.org/2003/05/soap-envelope";
	final String NAMESPACE_XSI_ENV_URI="http://www.w3.org/2001/XMLSchema-instance";
	final String ENV_ATTR_SCHEMA_LOC="schemaLocation";
	final String ENV_ATTR_SCHEMA_LOC_VALUE="http://schemas.xmlsoap.org/soap/envelope/ http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd";
	final String ENV_ATTR_S12_SCHEMA_LOC_VALUE="http://www.w3.org/2003/05/soap-envelope http://www.w3.org/2003/05/soap-envelope/";
	final String EB_ENV_ATTR_SCHEMA_LOC_VALUE="http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/ http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/core/ebms-header-3_0-200704.xsd";
	/**
	 * SOAP 1.1 fault codes written with a fixed "SOAP-ENV:" or "S11:" prefix; the SOAP 1.2 codes
	 * have no prefix and need one added by the caller.
	 */
	final String SOAP_FAULT_CLIENT="SOAP-ENV:Client";
	final String SOAP_FAULT_VERSIONMISMATCH="SOAP-ENV:VersionMismatch";
	final String SOAP_FAULT_MUSTUNDERSTAND="SOAP-ENV:MustUnderstand";
	final String SOAP_FAULT_SERVER="SOAP-ENV:Server";
	
	final String SOAP11_FAULT_CLIENT="S11:Client";
	final String SOAP11_FAULT_VERSIONMISMATCH="S11:VersionMismatch";
	final String SOAP11_FAULT_MUSTUNDERSTAND="S11:MustUnderstand";
	final String SOAP11_FAULT_SERVER="S11:Server";

	final String SOAP12_FAULT_VERSIONMISMATCH="VersionMismatch";
	final String SOAP12_FAULT_MUSTUNDERSTAND="MustUnderstand";
	final String SOAP12_FAULT_DATAENCODINGUNKNOWN="DataEncodingUnknown";
	final String SOAP12_FAULT_SENDER="Sender";
	final String SOAP12_FAULT_RECEIVER ="Receiver";
	
		
	/**
	 * A bare number with no unit shown, at a different scale from DEFAULT_TIME_TO_LIVE.
	 */
	final int EB_TIMETOLIVE_DEFAULT=60;
	/**
	 * Gives "xmlns(SOAP-ENV=" + the envelope URI + ")", which binds the prefix for a following
	 * xpointer() part; "SOAP-ENV" is written literally here and equals NAMESPACE_SOAP_ID, which
	 * the paths below use, so both must stay the same.
	 */
	final String XPTR_NS_SOAP="xmlns(SOAP-ENV="+NAMESPACE_SOAP_ENV_URI+")";
	final String XPTR_NS_EBMS3="xmlns("+NAMESPACE_EBMS3_ID+"="+NAMESPACE_EBMS3_URI+")";
	/**
	 * The envelope, body and header expressions end with "/" and have no closing parenthesis: they
	 * are open prefixes, and the caller must append the next step and ")" to complete them.
	 */
	final String XPTR_ENV = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/";
    final String XPTR_BODY = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Body/";
	final String XPTR_HEADER = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
	        + NAMESPACE_SOAP_ID + ":Header/";
	/**
	 * Also an open prefix, ending inside eb:MessageHeader, for appending a child step and ")".
	 */
	final String XPTR_MSGHEADER = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageHeader/";
	
	/**
	 * Complete expressions ending with ")", usable as they stand, each selecting one named element
	 * under the SOAP 1.1 header.
	 */
	final String XPTR_ACKREQ_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
	        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":AckRequested)";

	final String XPTR_From_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/"
	        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":From)";

	final String XPTR_To_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/"
	        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":To)";

	final String XPTR_Service_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/"
	        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Service)";

	final String XPTR_ACTION_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/"
	        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageHeader/"
	        + NAMESPACE_EBMS3_ID+":Action)";

	final String XPTR_DUPELIM_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/"
	        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageHeader/"
	        + NAMESPACE_EBMS3_ID+":DuplicateElimination)";

	final String XPTR_MANIFEST_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
	        + NAMESPACE_SOAP_ID+":Body/" + NAMESPACE_EBMS3_ID+":Manifest)";

	final String XPTR_MSGORDER_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageOrder)";
	
	final String XPTR_FROMROLE_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":From/"
        + NAMESPACE_EBMS3_ID+":Role)";

	final String XPTR_TOROLE_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":To/"
        + NAMESPACE_EBMS3_ID+":Role)";

	final String XPTR_SYNCREPLY_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":SyncReply)";
	
	
	/**
	 * Joins to
	 * xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:MessageHeader/eb:MessageData/eb:TimeToLive),
	 * a complete path three levels under the header.
	 */
	final String XPTR_TIMETOLIVE_E  =  "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageHeader/"
        + NAMESPACE_EBMS3_ID+":MessageData/" + NAMESPACE_EBMS3_ID+":TimeToLive)"; 

	final String XPTR_REFTOMESSAGEID_E ="xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageHeader/"
        + NAMESPACE_EBMS3_ID+":MessageData/" + NAMESPACE_EBMS3_ID+":RefToMessageId)"; 

	final String XPTR_MESSAGEDATA_E  = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_EBMS3_ID+":MessageHeader/"
        + NAMESPACE_EBMS3_ID+":MessageData)";

	final String XPTR_DS_SIGNATURE_E = "xpointer(//" + NAMESPACE_SOAP_ID + ":Envelope/" 
        + NAMESPACE_SOAP_ID + ":Header/" + NAMESPACE_DSIG_ID+":Signature)";
	
	final String SYNC_RESPONSE_FLAG ="_SYNC_RESPONSE";
	

	
	//for soap 12
	final String XPTR_NS_SOAP12="xmlns("+NAMESPACE_SOAP12_ID+"="+NAMESPACE_SOAP12_ENV_URI+")";
	
	/**
	 * The SOAP 1.2 envelope, body and header expressions are open prefixes like their SOAP 1.1
	 * counterparts, ending with "/".
	 */
	final String XPTR_ENV_S12 = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/"; //for soap 1.2 env
	
	final String XPTR_BODY_S12 = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
        + NAMESPACE_SOAP12_ID + ":Body/"; // for soap 1.2 body
	
	final String XPTR_HEADER_S12 = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/"; // for soap 1.2 header

	/**
	 * The messaging, user message and signal message expressions are also open prefixes, ending
	 * with "/" and no closing parenthesis.
	 */
	final String XPTR_MESSAGING = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/"; // for soap 1.2 messaging element
	
	final String XPTR_USERMESSAGE = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/" + NAMESPACE_EBMS3_ID+":UserMessage/"; // for soap 1.2 usermessage element
	
	final String XPTR_SIGNALMESSAGE = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/" + NAMESPACE_EBMS3_ID+":SignalMessage/"; // for soap 1.2 signalmessage element
		
	/**
	 * Complete expressions under the SOAP 1.2 header, each ending with ")".
	 */
	final String XPTR_PAYLOADINFO = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
	+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":PayloadInfo)"; // for soap 1.2 payloadinfo element
	
	final String XPTR_FROM = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":From)"; // for soap 1.2 from element

	final String XPTR_TO = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":To)"; // for soap 1.2 to element
	
	final String XPTR_FROMROLE = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":From/" + NAMESPACE_EBMS3_ID+":Role)"; // for soap 1.2 From role element

	final String XPTR_TOROLE = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":To/" + NAMESPACE_EBMS3_ID+":Role)"; // for soap 1.2 To role element
	
	
	
	final String XPTR_DS_SIGNATURE = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
        + NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_DSIG_ID+":Signature)"; // sig
    
    /**
     * Open prefix ending inside eb:MessageInfo directly under eb:Messaging.
     */
    final String XPTR_MESSAGEINFO = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/"+ NAMESPACE_EBMS3_ID+":MessageInfo/"; // for soap 1.2 messageinfo element
    
    /**
     * Joins two paths with "|", one under eb:UserMessage and one under eb:SignalMessage, so
     * RefToMessageId is found in either message kind by one expression.
     */
    final String XPTR_REFTOMESSAGEID = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/"+ NAMESPACE_EBMS3_ID+":UserMessage/"
		+ NAMESPACE_EBMS3_ID+ ":MessageInfo/"
		+ NAMESPACE_EBMS3_ID+ ":RefToMessageId | //" + NAMESPACE_SOAP12_ID + ":Envelope/"
		+ NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/" +  
		NAMESPACE_EBMS3_ID+ ":SignalMessage/"
		+ NAMESPACE_EBMS3_ID+ ":MessageInfo/"
		+ NAMESPACE_EBMS3_ID+ ":RefToMessageId)"; // for ebms3 refToMessageId
    
   	/**
   	 * A complete path to the eb:Service element inside the user message's collaboration info.
   	 */
   	final String XPTR_Service = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/"
            + NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":Messaging/"
            + NAMESPACE_EBMS3_ID+":UserMessage/"+ NAMESPACE_EBMS3_ID+":CollaborationInfo/"
            + NAMESPACE_EBMS3_ID+":Service)";  // for service
   	
	/**
	 * These two are suffixes, not full expressions: each has a closing parenthesis but no
	 * "xpointer(" part, so they are complete only when appended to an open prefix.
	 */
	final String XPTR_TIMETOLIVE = "wsr:Request/wsr:TimeToLive)"; //for wsrm time to live
	
	final String XPTR_DUPELIM = "wsr:Request/wsr:DuplicateElimination)"; //for wsrm duplicate elim
	
	final String XPTR_ACKREQ = "xpointer(//" + NAMESPACE_SOAP12_ID + ":Envelope/" 
        + NAMESPACE_SOAP12_ID + ":Header/" + NAMESPACE_EBMS3_ID+":AckRequested)"; //for ebms3 ack requested
	
    /**
     * Operation ID text for when none is known, in angle brackets.
     */
    final String DEFAULT_OP_ID="<Unknown>";
	/**
	 * Messaging type codes 1 and 2.
	 */
	final int MESSAGING_TYPE_USERMESSAGE = 1;
	final int MESSAGING_TYPE_SIGNALMESSAGE = 2;
	final String BODY_CONTENT_ROOT_NAME = "data";
	final String EB_DEFAULT_MPC = NAMESPACE_EBMS3_URI + "defaultMPC";
	
	/**
	 * Keys for SAML settings and the SDK class path; the file names below are fixed names within
	 * the token manager directory.
	 */
	final String EBXML_SBR_SAML_ENABLED = "bc.protocol.ebxml.sbr.samlEnabled";
	final String EBXML_ATO_SBR_CLASSPATH = "ebms3.ato.sbr.sdk.classpath";
	final String EBXML_SAML_AUTO_UPDATE_TOKEN = "SAML.atoSBRAutoUpdateSecurityToken";
	final String EBXML_SAML_PROXY_USED = "SAML.atoSBRProxyUsed";
	final String EBXML_SAML_PROXY_HTTP_ALIAS = "SAML.atoSBRProxyAlias";
	final String EBXML_ATO_SBR_TOKEN_MANAGER_PATH = "SAML.atoSBRTokenManagerFilesLocation";
	final String EBXML_ATO_SBR_TOKEN_MANAGER_STS_FILENAME = "sts.properties";
	final String EBXML_ATO_SBR_TOKEN_MANAGER_SECURTITY_FILENAME = "securitytokenmanager.properties";
	final String EBXML_ATO_SBR_TOKEN_MANAGER_SSL_TRUSTER_FILENAME = "sts.p7b";
	final String EBXML_ATO_SBR_AUS_KEYSTORE_FILENAME = "KeyStore.xml";
	final String EBXML_ATO_SBR_PREFERENCE_FILENAME ="preferences.xml";
	/**
	 * Keys for the key credential alias, keystore password, configuration location and applies-to
	 * value.
	 */
	final String EBXML_ATO_SBR_KEY_CREDENTIAL_ALIAS = "SAML.atoSBRAuxkeyCredentialAlias";
	final String EBXML_ATO_SBR_AUS_KEYSTORE_PASSWORD = "SAML.atoSBRAuxKeystorePassword";
	final String EBXML_ATO_SBR_AUS_KEY_CONFIG_PATH = "SAML.atoSBRConfigFilesLocation";
	final String EBXML_ATO_SBR_APPLIESTO_URL = "SAML.atoSBRAppliesTo";
}
