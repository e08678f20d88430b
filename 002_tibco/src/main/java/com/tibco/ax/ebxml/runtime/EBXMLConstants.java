/*
 * Gathers in one place the fixed names and codes that an ebXML messaging runtime exchanges between
 * its parts: configuration property keys, repository node names and paths, XML element, attribute
 * and namespace names, message-type and status codes, and XPointer expressions into the SOAP
 * envelope. Java makes every field of an interface implicitly public, static and final, so code
 * reaches the values by implementing the interface, by static import or by qualified name. Apart
 * from the two booleans rendered with Boolean.toString(), each value is a compile-time constant,
 * and Java copies such constants into the classes that use them, so changing a value means
 * recompiling every user. Many values are built by joining other constants, so editing a base
 * piece also changes every value built from it. Several distinct names also hold identical
 * strings, so two of them can meet in a comparison even though they sit in different groups.
 */
package com.tibco.ax.ebxml.runtime;

public interface EBXMLConstants
{
	//Constant for tibcr standard name
	String STD_EBXML = "ebXML";
	
	//Constant for ebxml related properties
	String EBXML_ENCRYPT_METHOD = "encryptMethod";
	
	/**
	 * The two operation-type values; AN_NOTIFY, TAG_NOTIFY and AN_REQRSP hold the same strings, so
	 * a value read through one name compares equal to the other.
	 */
	String EBXML_HEADER_OPERATION_TYPE_NOTIFY = "notify";
	String EBXML_HEADER_OPERATION_TYPE_REQRES = "requestResponse";
	
	/**
	 * Plain markers for the two sides of an exchange; nothing in these constants ties them to the
	 * actor or role strings further down.
	 */
	String LOCAL = "local";
	String REMOTE = "remote";
	/**
	 * HTTP status code and reason phrase kept as strings rather than ints, so they are compared or
	 * written as text; STAT_200, STAT_OK and CONNECTION_SUCCESSCODE/MSG repeat the success pair.
	 */
	String HTTP_NO_CONTENT_CODE ="204";
	String HTTP_NO_CONTENT_MSG  ="No Content";
	String HTTP_SUCCESS_CODE    ="200";
	String HTTP_SUCCESS_MSG     ="OK";
	String HTTP_SOAP_ACTION     ="SOAPAction";
	/**
	 * Holds the header name, the colon and the value in one string, so it fits where a whole
	 * header line is written; passing it as the value of a header already named User-Agent would
	 * repeat the name.
	 */
	String HTTP_URSER_AGENT     ="User-Agent: TIBCO BusinessConnect";
	/**
	 * Keys naming the three exception kinds; the receipt and acceptance kinds line up with the
	 * EB_RECIEPTEXCEPTION_* and EB_ACCEPTANCEEXCEPTION_* values below.
	 */
	String EB_GENERAL_EXCEPTION = "generalException";
	String EB_RECEIPT_EXCEPTION = "receiptExcepiton";
	String EB_ACCEPTANCE_EXCEPTION = "acceptanceException";

	// Message type
	int EB_MT_REQUEST			= 0;
	/**
	 * Message-type codes run 0 to 7 without gaps, starting from EB_MT_REQUEST at 0, which keeps
	 * them usable as switch labels or array indexes; EB_MT_NONE at 7 is the highest.
	 */
	int EB_MT_MSHACK			= 1;
	int EB_MT_RECEIPT			= 2;
	int EB_MT_RESPONSE			= 3;
	int EB_MT_ERRORLIST			= 4;
	int EB_MT_SOAPFAULT			= 5;
	int EB_MT_EXCEPTION			= 6;
	/**
	 * EB_MT_NONE is 7, not 0, so a zero-initialised int field reads as EB_MT_REQUEST, not as "no
	 * type".
	 */
	int EB_MT_NONE			    = 7;
	
	// MessageFlow Status
	int EB_STATUS_NONE		                                    = 0;
	/**
	 * Each flow status from here to 32768 is a distinct power of two, one bit per step, so a
	 * status int records several steps at once with bitwise OR; for example REQUEST_SENT |
	 * REQUEST_MSHACK_RECEIVED gives 1 | 2 = 3, and (status & 2) != 0 tests the second step.
	 * EB_STATUS_NONE at 0 means no bit set.
	 */
	int EB_REQUEST_REQUEST_SENT			                        = 1;
	int EB_REQUEST_REQUEST_MSHACK_RECEIVED                      = 2;
	int EB_REQUEST_RECEIPTACK_RECEIVED                          = 4;
	int EB_REQUEST_RECEIPTACK_MSHACK_SENT                       = 8;
	int EB_REQUEST_RESPONSE_RECEIVED                            = 16;
	int EB_REQUEST_RESPONSE_MSHACK_SENT                         = 32;
	int EB_REQUEST_RESPONSE_RECEIPTACK_SENT                     = 64;
	int EB_REQUEST_RESPONSE_RECEIPTACK_MSHACK_RECEIVED          = 128;
	/**
	 * The responder-side steps continue the same bit sequence at 256 and up, so initiator and
	 * responder steps never share a bit and can sit in one int.
	 */
	int EB_RESPONSE_REQUEST_RECEIVED                            = 256;
	int EB_RESPONSE_REQUEST_MSHACK_SENT                         = 512;
	int EB_RESPONSE_RECEIPTACK_SENT                             = 1024;
	int EB_RESPONSE_RECEIPTACK_MSHACK_RECEIVED                  = 2048;
	int EB_RESPONSE_RESPONSE_SENT                               = 4096;
	int EB_RESPONSE_RESPONSE_MSHACK_RECEIVED                    = 8192;
	int EB_RESPONSE_RESPONSE_RECEIPTACK_RECEIVED                = 16384;
	int EB_RESPONSE_RESPONSE_RECEIPTACK_MSHACK_SENT             = 32768;
	/**
	 * 65535 is the low sixteen bits set, exactly the sixteen step flags from 1 to 32768; status &
	 * EB_FLOW_STATE_MASK keeps the steps and drops the event bits above. Example: 65536 | 4 =
	 * 65540, and 65540 & 65535 = 4.
	 */
	int EB_FLOW_STATE_MASK                                      = 65535;
	/**
	 * The event flags start at bit 16 (65536) and go up to bit 23 (8388608), all outside
	 * EB_FLOW_STATE_MASK, so they can be set next to any flow state without changing the masked
	 * value. Test one with (status & flag) != 0.
	 */
	int EB_PERSIST_DURATION_ARRIVED                             = 65536;
	int EB_TIME_TO_WAIT_PPRESPONSE_ARRIVED                      = 131072;
	int EB_ERRORLIST_ARRIVED                                    = 262144;
	int EB_ERRORLIST_SEND                                       = 524288;
	int EB_EXCEPTION_ARRIVED			                        = 1048576;
	int EB_EXCEPTION_SEND			                            = 2097152;
	int EB_EXCEPTION_MSHACK_SEND			                    = 4194304;
	/**
	 * The highest flag, 8388608, is bit 23, so bits 24 to 31 of the int are still free for more
	 * flags; bit 31 would make the int negative.
	 */
	int EB_EXCEPTION_MSHACK_RECEIVED			                = 8388608;
	
	/*
	 * the following constants are used for Protocol Resource Manager 
	 * They are related to indication in the gui repository and do not need to match
	 * the values used in runtime configuration repository
	 */
	String EB_GRM_PROP_TP_SPECIFICATIONID = "specificationID";
	/**
	 * Dotted prefixes such as Document., Roles. and Signal. group related keys; each key is
	 * compared as a whole string, so it must match the stored name character for character, spaces
	 * included.
	 */
	String EB_GRM_PROP_VERSION_SCHEMAFILE = "schemaDefinitionReference";
	String EB_GRM_PROP_VALIDATE_INBOUND = "Document.validateIncomingDocument";
	String EB_GRM_PROP_VALIDATE_OUTBOUND = "Document.validateOutgoingDocument";
	String EB_GRM_PROP_ENCRYPT = "Document.encryptDocument";
	String EB_GRM_PROP_MIMETYPE = "Document.mimeType";
	String EB_GRM_PROP_RR_INITIATINGROLE = "Roles.initiatingRole";
	String EB_GRM_PROP_RR_RESPONDINGROLE = "Roles.respondingRole";
	/**
	 * These two service keys hold the same strings as EB_SERVICE_ARG and EB_SERVICE_TYPE_ARG
	 * further down, so either pair reads the same property.
	 */
	String EB_GRM_PROP_RR_SERVICE = "Service Infomation.service";
	String EB_GRM_PROP_RR_SERVICETYPE = "Service Infomation.serviceType";
	/**
	 * The request keys from here and the response keys from EB_GRM_PROP_RESP_TIMETOLIVE on share
	 * identical strings (timeToLive, synchronousReplyMode, persistDuration, every Signal. and
	 * Document. key), so a key alone does not tell request from response settings; only the
	 * constant's name does.
	 */
	String EB_GRM_PROP_REQ_TIMETOPERFORM = "timeToPerform";
	String EB_GRM_PROP_REQ_TIMETOLIVE = "timeToLive";
	String EB_GRM_PROP_REQ_ISNONREPUDIATIONREQUIRED = "requireNonRepudiationOfRequest";
	String EB_GRM_PROP_REQ_SYNCREPLYMODE = "synchronousReplyMode";		
	String EB_GRM_PROP_REQ_DUPLICATEELIMINATION = "eliminateDuplicateMessage";	
	String EB_GRM_PROP_REQ_PERSISTDURATION = "persistDuration";	
	String EB_GRM_PROP_REQ_SIG_LABELMSHACK = "Signal.mshAcknowledgement";	
	String EB_GRM_PROP_REQ_SIG_ACKREQUESTED = "Signal.ackRequested";
	String EB_GRM_PROP_REQ_SIG_RETRYINTERVAL = "Signal.timeToWaitForMSHAcknowledgement";
	String EB_GRM_PROP_REQ_SIG_RETRIES = "Signal.maximumNumberOfRetries";
	String EB_GRM_PROP_REQ_SIG_ISNONREPUDIATIONACKREQUIRED = "Signal.requireNonRepudiationOfMSHAcknowledgement";
	String EB_GRM_PROP_REQ_SIG_LABELRECEIPTACK = "Signal.receiptAcknowledgement";
	String EB_GRM_PROP_REQ_SIG_ISRECEIPTACKREQUIRED = "Signal.requireReceiptAcknowledgementSignal";
	String EB_GRM_PROP_REQ_SIG_TIMETOACKRECEIPT = "Signal.timeToWaitForReceiptAcknowledgementSignal";
	String EB_GRM_PROP_REQ_SIG_ISNONREPUDIATIONRECEIPTREQUIRED = "Signal.requireNonRepudiationOfReceipt";
	String EB_GRM_PROP_REQ_DOC_BUSINESSDOCUMENTNAME = "Document.businessDocumentName";	
	String EB_GRM_PROP_REQ_DOC_LABELSCHEMA = "Document.schema";	
	String EB_GRM_PROP_REQ_DOC_SCHEMALOCATION = "Document.schemaDefinitionReference";	
	String EB_GRM_PROP_REQ_DOC_ROOTELEMENTNAME = "Document.rootXMLElementName";

	/**
	 * The private-process wait key exists only on the response side; the other response keys
	 * mirror the request ones above.
	 */
	String EB_GRM_PROP_RESP_MAXPPWAIT = "maxPrivateProcessResponseWaitTime";
	/**
	 * Same string as EB_GRM_PROP_REQ_TIMETOLIVE, AE_TIMETOLIVE and AN_TTL.
	 */
	String EB_GRM_PROP_RESP_TIMETOLIVE = "timeToLive";
	String EB_GRM_PROP_RESP_ISNONREPUDIATIONREQUIRED = "requireNonRepudiationOfResponse";
	String EB_GRM_PROP_RESP_SYNCREPLYMODE = "synchronousReplyMode";		
	String EB_GRM_PROP_RESP_DUPLICATEELIMINATION = "eliminateDuplicateMessage";	
	String EB_GRM_PROP_RESP_PERSISTDURATION = "persistDuration";	
	String EB_GRM_PROP_RESP_SIG_LABELMSHACK = "Signal.mshAcknowledgement";	
	String EB_GRM_PROP_RESP_SIG_ACKREQUESTED = "Signal.ackRequested";
	String EB_GRM_PROP_RESP_SIG_RETRYINTERVAL = "Signal.timeToWaitForMSHAcknowledgement";
	String EB_GRM_PROP_RESP_SIG_RETRIES = "Signal.maximumNumberOfRetries";
	String EB_GRM_PROP_RESP_SIG_ISNONREPUDIATIONACKREQUIRED = "Signal.requireNonRepudiationOfMSHAcknowledgement";
	String EB_GRM_PROP_RESP_SIG_LABELRECEIPTACK = "Signal.receiptAcknowledgement";
	String EB_GRM_PROP_RESP_SIG_ISRECEIPTACKREQUIRED = "Signal.requireReceiptAcknowledgementSignal";
	String EB_GRM_PROP_RESP_SIG_TIMETOACKRECEIPT = "Signal.timeToWaitForReceiptAcknowledgementSignal";
	String EB_GRM_PROP_RESP_SIG_ISNONREPUDIATIONRECEIPTREQUIRED = "Signal.requireNonRepudiationOfReceipt";
	String EB_GRM_PROP_RESP_DOC_BUSINESSDOCUMENTNAME = "Document.businessDocumentName";	
	String EB_GRM_PROP_RESP_DOC_LABELSCHEMA = "Document.schema";	
	String EB_GRM_PROP_RESP_DOC_SCHEMALOCATION = "Document.schemaDefinitionReference";	
	String EB_GRM_PROP_RESP_DOC_ROOTELEMENTNAME = "Document.rootXMLElementName";
	
	/*
	 * default value . the values should match the values specified in the gui repository
	 */
	String EB_GRM_PROP_OPERATIONlEVEL_SPEC_ID    = "specificationID";
	/**
	 * These operation-level defaults equal EB_GRM_PROP_TP_SPECIFICATIONID and
	 * EB_GRM_PROP_VERSION_SCHEMAFILE, so both names reach the same property.
	 */
	String EB_GRM_PROP_OPERATIONlEVEL_SCHEMAlOCATION = "schemaDefinitionReference";

	/*
	 * the following constants are used for BC configuration
	 * They are related to indication in the gui repository and do not need to match
	 * the values used in runtime configuration repository
	 */
	// Max time to wait for the ack
	String EB_CFG_MAXACKWAIT = "ebxml.dmz.maxAckWait";
	// Wait Interval between retries
	String EB_CFG_INTERIORWAIT = "ebxml.interiorwait";
	// Duration between sequence polling
	String EB_CFG_SEQ_POLLINTERVAL = "ebxml.sequence.pollInterval";
	// Override the sequence poll behavior when BC starts
	String EB_CFG_SEQ_POLLOVERRIDE = "ebxml.sequence.pollOverride";
	// Set the time to wait for the global variable to update
	// this value can sometimes be needed to be expanded for large document processing
	String EB_CFG_SEQ_ITERATEWAIT = "ebxml.sequence.iterateWait";

	// The default message expire time for the sequencing
	String EB_CFG_SEQ_MSGEXPIRE_DEFAULT = "ebxml.sequence.msgexpire.default";
	
	// Maximum time to wait for the message order to kick in when a message is recieved out of sequence.
	String EB_CFG_SEQ_MSGEXPIRE_ITERATEWAIT = "ebxml.sequence.msgexpire.iterateWait";
	
	// Default timeout for an unspecified event
	String EB_CFG_ENENTTIMEOUT = "ebxml.default.eventtimeout";
	
	// Default location of the siganture element in the header according to the spec.
	String EB_CFG_DSIG_POSITION = "ebxml.dsig.signatureElement.position";
	
	/**
	 * Unique parameter to disable machine name in mime content name, if 'Dup'ing content wrongly fails format lints etc..
	 * else partner sides need to 'dup' this as BC will accept both
	 */
	String EB_CFG_MIME_CONTENTTYPE_NOWRAP = "ebxml.mime.contentType.noWrap";

    /**
	 * Unique parameter added so that BCs can skip the content length header during http receive.
	 * Its thought that testing partners may not be 100 percent http compliant
	 */
    String EB_CFG_HTTP_FUZZY = "ebxml.http.fuzzy";

    /**
	 * Unique parameter to disable partner overlap in Tp's across multiple partners, 
	 * i.e. multiple tp can be assigned with same duns.
	 */
    String EB_CFG_DUNS_CHECK = "ebxml.duns.check";

	/**
	 * Like the other EB_CFG_* keys this is a dotted property name with the ebxml. prefix; the
	 * constant fixes only the key, while the meaning and default of its value live with the code
	 * that reads it.
	 */
	String EB_CFG_CREDENTIALCHECK_TO = "ebxml.credentialcheck.to";

	/**
	 * Counterpart key of the credential check above, for the from side.
	 */
	String EB_CFG_CREDENTIALCHECK_FROM = "ebxml.credentialcheck.from";

	/**
	 * Property key only; no default value for the QA run mode is kept here.
	 */
	String EB_CFG_RUN_MODE_QA = "ebxml.run.mode.qa";

	/**
	 * No duplicate elimination on acknowledgement(signal) messages. 
	 * This is needed because of CPA checks preclude very reasoned behavior when CPA is multiple.
	 */ 
    String EB_CFG_IB_ACK_DUPELIM_WAIVED = "ebxml.ib.ack.dupElim.waived";
    /**
     * Outbound counterpart of the inbound waiver key above; the two are read separately, so each
     * direction needs its own setting.
     */
    String EB_CFG_OB_ACK_DUPELIM_WAIVED = "ebxml.ob.ack.dupElim.waived";
    
    //  Emergency setting for partners using old service types in sendMessage
    String EB_CFT_IB_SERVICE_TYPE_CHECKED_RELAXED = "ebxml.ib.servicetype.check.relaxed";
    
    /**
     * Property key with the ebxml.ob. prefix used for outbound settings; its name starts EB_CFT_
     * like the relaxed service-type key above, not EB_CFG_.
     */
    String EB_CFT_OB_REFERENCE_ROLE_POPULATE = "ebxml.ob.reference.role.populate";
    
	/**
	 * This is enabled by BPM Java code and it is used to let sending eBXML know 
	 * the payload of request/reply is binary (non-XML), and it will be processed differently
	 */
	String EB_CFG_BC_BINARY_ENABLED = "bc.protocol.ebxml.binaryEnabled";

	// the following constants are used for Protocol Resource Manager for Schema Package.
	String EB_GRM_PROP_MIMETYPE_TEXT_XML = "text/xml";
	/**
	 * Three accepted document MIME types; the last is the registered media type for XML-encrypted
	 * content, distinct from the two plain XML types.
	 */
	String EB_GRM_PROP_MIMETYPE_APP_XML = "application/xml";
	String EB_GRM_PROP_MIMETYPE_APP_XMLENC = "application/xenc+xml";
	
	// the following constants match the values used in GUI configuration repository
	String EB_GRM_PROP_ENCRYPT_NONE = "NONE";
	/**
	 * Upper-case encryption method names; comparisons with String.equals are case-sensitive, so
	 * NONE here does not equal the mixed-case None used elsewhere, such as REPO_NONE.
	 */
	String EB_GRM_PROP_ENCRYPT_SMIME = "SMIME";
	String EB_GRM_PROP_ENCRYPT_XMLENCRYPTION = "XMLEncryption";


	// keys used by DMZ 
	// the att 'key' is used on the start process call
	// these values may be deprecated at some point
	
	String AE_OPERATIONID = "operationID";
	/**
	 * Many AE_ keys share their strings with the PP_ keys further down (operationID, organization,
	 * businessProcess, conversationID, messageID, statusCode, trackingID), so a map filled through
	 * one set can be read through the other; changing only one set breaks that.
	 */
	String AE_ORGANIZATION = "organization";
	String AE_BUSINESSPROCESS = "businessProcess";
	String AE_BUSINESSPROCESSVERSION = "businessProcessVersion";
	String AE_TRANSACTIONNAME = "transactionName";
	String AE_CONVERSATIONID = "conversationID";
	String AE_MESSAGEID = "messageID";
	String AE_ATTACHMENT = "attachment";
	String AE_TIMETOLIVE = "timeToLive";
	String AE_TRACKINGID = "trackingID";
	String AE_SEQUENCED = "sequenced";
	String AE_HOSTDOMAIN = "hostDomain";
	String AE_HOSTID = "hostID";
	String AE_TPNAME = "tpName";
	String AE_TPDOMAIN = "tpDomain";
	String AE_REQUEST = "request";
	String AE_DUPELIMINATION = "dupElimination";
	String AE_ACKREQUESTED = "ackRequested";
	String AE_ACKSIGNATUREREQUESTED = "ackSignatureRequested";
	String AE_STATUSCODE = "statusCode";
	String AE_STATUSMSG = "statusMsg";
	String AE_BUSINESSDOCUMENTNAME = "businessDocumentName";
	String AE_RESPONSE = "response";
	String AE_FROMTP = "fromTP";
	String AE_FROMROLE = "fromRole";
	String AE_TOROLE = "toRole";
	String AE_SERVICE = "service";
	String AE_SERVICETYPE = "serviceType";
	String AE_ACTION = "action";
	String AE_CPAID = "cpaID";
	String AE_SEQUENCENO = "sequenceNo";
	String AE_OPERATIONTYPE = "operationType";
	
	
	// actor Ids when performed via PEP 
	String InitiatorRequest = "INITIATOR.REQUEST";
	/**
	 * Actor ids follow the pattern SIDE.KIND in upper case; the CLS_ class names below
	 * (InitiatorRequest, ResponderRequest and so on) carry the same pairs in camel case without
	 * the dot.
	 */
	String InitiatorAck = "INITIATOR.ACK";
	
	/**
	 * RESPONDER_ACK near the end of the constants holds the same string as ResponderAck here.
	 */
	String InitiatorResponse = "INITIATOR.RESPONSE";
	String ResponderRequest = "RESPONDER.REQUEST";
	String ResponderResponse = "RESPONDER.RESPONSE";
	String ResponderAck = "RESPONDER.ACK";	
	
	/**
	 * AdvisorySignals and AdvisoryInfo below hold the same string, so a value comparison cannot
	 * tell them apart; ResponderAckName equals CLS_RESPONDERACK.
	 */
	String Advisory = "Advisory" ;
	String ResponderAckName = "ResponderAck";
	String InitiatorAckName = "InitiatorAck";
	String AdvisorySignals = "ADVISORY.SIGNALS";
	/**
	 * Equal in value to AdvisorySignals above.
	 */
	String AdvisoryInfo = "ADVISORY.SIGNALS";
	String AdvisoryError = "ERROR";
	
	// misc constants
	String EB_OB_MIME_SOAP_CONTEXT_TYPE = "multipart/related; type=\"text/xml\";";
	String EB_OB_SOAP_CONTEXT_TYPE = "text/xml";
	

	/**
	 * Party-id domain types; DUNS has the same string in DUNS further down.
	 */
	String DOMAIN_URI = "URI";
	String DOMAIN_DUNS = "DUNS";
	
	/**
	 * Same strings as HTTP_SUCCESS_CODE and HTTP_SUCCESS_MSG.
	 */
	String STAT_200    = "200";
	String STAT_OK     = "OK";
	
	/**
	 * Protocol version strings compared as text, so "2.0" and "2" are different values.
	 */
	String EB_VERSION_1_0 = "1.0";
	String EB_VERSION_1_1 = "1.1";
	String EB_VERSION_2_0 = "2.0";
	/**
	 * Both EB_VERSION_SUPPORTED and EBXML_DEFAULT_VERSION are defined as EB_VERSION_2_0, so
	 * changing that one constant moves both.
	 */
	String EB_VERSION_SUPPORTED = EB_VERSION_2_0;
	
	// hard coded resource name for messages
	String RESOURCE_MSH_MSGS = "com.tibco.ax.ebxml.resource.MSHMessages";
	
	// property for logging
	String  PROP_BUILD_VER_LOG = "ebXML.version.build.logging";
	/**
	 * Keys for build version properties; the logging form and the full form are read separately.
	 */
	String  PROP_BUILD_VER_FULL = "ebXML.version.build.full";
		
	/****** RUNTIME CONFIG CONSTANTS *******/
	/**
	 * EBXML QOS for the partners.
	 */
	String EB_QOS_ONCEANDONLYONCE 					= "OnceAndOnlyOnce";
	/**
	 * QoS values compared as exact strings, so the spelling and case must match the stored
	 * configuration.
	 */
	String EB_QOS_BESTEFFORT	  					= "BestEffort";
	String EB_QOS_GUARANTEED      					= "Guaranteed";
	String EB_QOS_NOTGUARANTEED						= "NotGuaranteed";
	
	
	/**
	 * EBXML Signals
	 */
	String EB_XLINK_ROLE_RECEIPT_ACK				= "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#ReceiptAcknowledgment";
	/**
	 * The three xlink role values are NAMESPACE_EB_BPSS_URI followed by # and a signal name, and
	 * those names equal EB_RECEIPT_ACK_ACTION, EB_ACCEPT_ACK_ACTION and EB_EXCEPTION_ACTION; the
	 * text after # selects the signal.
	 */
	String EB_XLINK_ROLE_ACCEPT_ACK					= "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#AcceptanceAcknowledgment";
	String EB_XLINK_ROLE_EXCEPTION					= "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#Exception";
	/**
	 * Receipt exception types; each value is a single capitalised word compared as an exact
	 * string.
	 */
	String EB_RECIEPTEXCEPTION_SYNTAX                            	= "Syntax";
	String EB_RECIEPTEXCEPTION_AUTHORIZATION                     	= "Authorization";
	String EB_RECIEPTEXCEPTION_SIGNATURE                         	= "Signature";
	String EB_RECIEPTEXCEPTION_SEQUENCE                          	= "Sequence";
	
	/**
	 * Acceptance exception types, the counterpart set to the receipt exception types above.
	 */
	String  EB_ACCEPTANCEEXCEPTION_BUSINESS                      	= "Business";
	String  EB_ACCEPTANCEEXCEPTION_PERFORMANCE                   	= "Performance";
	
	/**
	 * EBXML Defaults
	 */
	String EB_SERVICE_ARG								= "Service Infomation.service";
	/**
	 * Same strings as EB_GRM_PROP_RR_SERVICE and EB_GRM_PROP_RR_SERVICETYPE.
	 */
	String EB_SERVICE_TYPE_ARG							= "Service Infomation.serviceType";
	
	/**
	 * The ack, message, error, delivery, status and ping services all hold one identical URN, so a
	 * service comparison alone cannot tell these messages apart; the action constants below are
	 * what distinguishes them.
	 */
	String EB_ACK_SERVICE								= "urn:oasis:names:tc:ebxml-msg:service";
	String EB_ACK_ACTION								="Acknowledgment";
	String EB_MSG_SERVICE								="urn:oasis:names:tc:ebxml-msg:service";
	String EB_ERR_SERVICE								="urn:oasis:names:tc:ebxml-msg:service";
	String EB_DEL_SERVICE								="urn:oasis:names:tc:ebxml-msg:service";
	String EB_STAT_SERVICE								="urn:oasis:names:tc:ebxml-msg:service";
	String EB_PINGPONG_SERVICE							="urn:oasis:names:tc:ebxml-msg:service";
	/**
	 * Operation ids shaped as a path whose last segment equals EB_PING_ACTION or
	 * EB_STATUSREQ_ACTION.
	 */
	String OPID_PING										="ebxml.org/MessageService/2.0/Ping";
	String OPID_STATUSREQUEST					="ebxml.org/MessageService/2.0/StatusRequest";
	
	/**
	 * ACTIONS
	 */

	String EB_ERR_ACTION								= "MessageError";	
	/**
	 * Action names; EB_PING_ACTION and EB_STATUSREQ_ACTION repeat RT_PING and RT_STATUSREQUEST,
	 * and the receipt and acceptance actions repeat the fragments of the xlink roles above.
	 */
	String EB_EXCEPTION_ACTION                          = "Exception";
	String EB_STATUSREQ_ACTION							= "StatusRequest";
	String EB_STATUSRSP_ACTION							= "StatusResponse";
	String EB_PING_ACTION								= "Ping";
	String EB_PONG_ACTION								= "Pong";
	String EB_DEL_ACTION								= "DeliveryReceipt";	
	String EB_RECEIPT_ACK_ACTION   						= "ReceiptAcknowledgment";
	String EB_ACCEPT_ACK_ACTION							= "AcceptanceAcknowledgment";

	
	/**
	 * Schema file name and schema type pairs for the three signal documents;
	 * EB_EXCEPTION_SCHEMA_NAME also equals NAMESPACE_EXCEPTION_URI and forms the last segment of
	 * REPO_BPSS105_XSD_PATH.
	 */
	String EB_RECEIPT_ACK_SCHEMA_NAME					= "ReceiptAcknowledgment.xsd";
	String EB_RECEIPT_ACK_SCHEMA_TYPE					= "XSD";
	String EB_ACCEPT_ACK_SCHEMA_NAME					= "AcceptanceAcknowledgment.xsd";
	String EB_ACCEPT_ACK_SCHEMA_TYPE					= "XSD";
	String EB_EXCEPTION_SCHEMA_NAME                     = "Exception.xsd";
	String EB_EXCEPTION_SCHEMA_TYPE                     = "XSD";

	/**
	 * Error code values written into error lists; each is compared as an exact string.
	 */
	String EB_ERR_UNRECOGNIZED_ERROR					= "ValueNotRecognized";
	String EB_ERR_UNSUPPORTED_ERROR						= "NotSupported";
	String EB_ERR_INCONSISTENT_ERROR					= "Inconsistent";
	String EB_ERR_OTHERXML_ERROR						= "OtherXml";
	String EB_ERR_DELIVERY_ERROR						= "DeliveryFailure";
	String EB_ERR_EXPIRED_ERROR							= "TimeToLiveExpired";
	String EB_ERR_SECURITY_ERROR						= "SecurityFailure";
	String EB_ERR_UNKNOWN_ERROR                         = "Unknown";
	String EB_ERR_MANIFEST_ERROR                        = "MimeProblem";
	
	/**
	 * The two severity levels paired with the error codes above.
	 */
	String EB_ERR_SEVERITY_WARNING						= "Warning";
	String EB_ERR_SEVERITY_ERROR						= "Error";
	/**
	 * The error code context is the shared service URN above with :errors appended.
	 */
	String EB_ERR_CODE_CONTEXT							= "urn:oasis:names:tc:ebxml-msg:service:errors";
	
	/**
	 * Status values; EB_STATUS_RECEIVED and EB_STATUS_PROCESSED equal RM_RECEIVED and
	 * RM_PROCESSED, so these status and registry values compare equal.
	 */
	String EB_STATUS_UNAUTHORIZED						= "UnAuthorized";
	String EB_STATUS_NOTRECOGNIZED						= "NotRecognized";
	String EB_STATUS_RECEIVED							= "Received";
	String EB_STATUS_PROCESSED							= "Processed";
	String EB_STATUS_FORWARDED							= "Forwarded";
	/**
	 * Signature-type values; EB_SUT_NONE matches NONE and S_NDEF further down.
	 */
	String EB_SUT_UNSIGNED								= "Unsigned";
	String EB_SUT_SIGNED								= "Signed";
	String EB_SUT_NONE                                  = "None";
	
	/**
	 * These two are set from Boolean.toString(), not from literals, so they are not compile-time
	 * constants: they cannot serve as switch case labels and are read at run time rather than
	 * copied into callers. Their values equal TRUE and FALSE further down.
	 */
	String EB_ATTR_TRUE						    		= Boolean.TRUE.toString();
	String EB_ATTR_FALSE						    	= Boolean.FALSE.toString();
	/**
	 * Sequence status values for the two message-order states.
	 */
	String EB_SEQ_RESET									= "Reset";
	String EB_SEQ_CONTINUE								= "Continue";
	// for SyncReplyMode
	String EB_SRM_MSHSIGNALSONLY						= "mshSignalsOnly";
	/**
	 * The SyncReply modes; the names differ from their values (EB_SRM_SIGNALSNRSP holds
	 * signalsAndResponse), so compare against the constant, not a value guessed from its name.
	 */
	String EB_SRM_SIGNALSONLY							= "signalsOnly";
	String EB_SRM_RSPONLY								= "responseOnly";
	String EB_SRM_SIGNALSNRSP							= "signalsAndResponse";
	String EB_SRM_NONE									= "none";
	// for AckRequested attribute
	String EB_ACKREQ_NEVER								= "never";		
	/**
	 * Each of the three attribute groups (ack requested, signed ack requested, duplicate
	 * elimination) holds the same three strings, so a value from one group compares equal to the
	 * same value in the others.
	 */
	String EB_ACKREQ_ALWAYS								= "always";		
	String EB_ACKREQ_PERMESSAGE							= "perMessage";	
	
	// for SignAckRequested attribute
	String EB_SIGNACK_NEVER								= "never";		
	/**
	 * Same values as the ack-requested group above.
	 */
	String EB_SIGNACK_ALWAYS 							= "always";		
	String EB_SIGNACK_PERMESSAGE 						= "perMessage";	
	
	/**
	 * Same never/always/perMessage values again, for duplicate elimination.
	 */
	String EB_DUPELIM_NEVER								= "never";		
	String EB_DUPELIM_ALWAYS 							= "always";		
	String EB_DUPELIM_PERMESSAGE 						= "perMessage";	
	
	
	/*
	 * Registry Status
	 */
	String RM_PERSISTED									= "Persisted";
	/**
	 * Registry states; RM_EXPIRED holds the same string as EB_ERR_EXPIRED_ERROR, and RM_SENT
	 * equals PP_SENT.
	 */
	String RM_SENT             							= "Sent";
	String RM_RECEIVED     								= "Received";
	String RM_DELIVERED 								= "Delivered";
	String RM_TIMEOUT									= "Timeout";
	String RM_FAILED									= "Failed";
	String RM_FAULT										= "Fault";
	/**
	 * Written as TimeToLiveExpired, not Expired, so it equals the error code for an expired
	 * message rather than JOB_EXPIRED.
	 */
	String RM_EXPIRED									= "TimeToLiveExpired";
	String RM_PROCESSED                                 = "Processed";
	String RM_FORWARDED                                 = "Forwarded";
	
	/**
	 * PP_WAITING also equals EB_MESSAGE_ORDER_WAITING_STATUS.
	 */
	String PP_WAITING									= "Waiting";
	String PP_SENT										= "Sent";

	/*
	 * BC specific ------DO NOT MOVE--------
	 */
	String AN_ACCEPTANCE                       = "acceptance";
	/**
	 * AN_ node names are matched as exact strings, and they mix lower case, camel case and
	 * capitalised header forms, so copy each value exactly rather than normalising case.
	 */
	String AN_ACK_XML                          = "acknowledgmentXML";
	String AN_EXCEPTION                        = "exception";
	String AN_ACK_HEADERS                      = "ackHeaders";
	String AN_ACTION                           = "action";
	String AN_ACTIONNAME                       = "actionName";	
	String AN_AL                               = "auditLog";
	String AN_AL_HOSTDOMAIN                    = "hostDomain";
	String AN_AL_HOSTID                        = "hostID";
	String AN_AL_TPDOMAIN                      = "tpDomain";
	String AN_AL_TPID                          = "tpID";
	String AN_ASYNCREQRSP                      = "asyncRequestResponse";
	/**
	 * Same value as TAG_CDATA and CDATA further down.
	 */
	String AN_CDATA                            = "_CDATA";
	String AN_CONTENT                          = "content";
	String AN_RAWCONTENT                       = "rawContent";
	String AN_CONTENT_ID                       = "content-id";
	/**
	 * Lower-case header forms for content-type and content-id, but the transfer-encoding and
	 * disposition names below keep capitalised words, so an exact String.equals match must use
	 * each form as written.
	 */
	String AN_CONTENT_TYPE                     = "content-type";
	String AN_CONTENT_TRANSFER_ENCODING        = "Content-Transfer-Encoding";
	String AN_CONTENT_DISP                     = "Content-Disposition";
	String AN_CONTEXT                          = "context";
	String AN_CONVERSATION_ID                  = "conversationID";
	String AN_DEFAULT_DOMAIN                   = "defaultDomain";
	String AN_DOMAIN                           = "domain";
	/**
	 * AN_DOMAIN_HOST and AN_AL_HOSTDOMAIN hold the same string, as do AN_DOMAIN_TP and
	 * AN_AL_TPDOMAIN.
	 */
	String AN_DOMAIN_ID                           = "domainId";
	String AN_DOMAIN_HOST                      = "hostDomain";
	String AN_DOMAIN_TP                        = "tpDomain";
	String AN_EBXML_MIME                       = "ebXMLMime";
	String AN_ERROR                            = "error";
	/**
	 * Differs from AN_ERROR only by the leading underscore, so the two name different nodes.
	 */
	String AN_ERROR_US                         = "_error";
	String AN_ERROR_TRACE                      = "errorTrace";
	String AN_ID                               = "id";
	String AN_INFO_TRACE                       = "infoTrace";
	String AN_ISCONFIDENTIAL                   = "isConfidential";
	String AN_LOGHANDLE                        = "logHandle";
	String AN_MIME_TYPE                        = "mimeType";
	String AN_MSG                              = "message";
	String AN_MSGHDR                           = "messageHeader";
	String AN_MSGORDER                         = "messageOrder";
	String AN_MY_NAME                          = "myName";
	String AN_MYINFO                           = "myInfo";
	String AN_NOTIFY                           = "notify";
	String AN_OPID                             = "operationId";
	String AN_OPMAP                            = "operationMap";
	String AN_OPTYPE                           = "operationType";
	String AN_OTHER_HDRS                       = "other-headers";
	String AN_OUTBOUNDTRANS                    = "outboundTransport";
	String AN_OUTGOING                         = "outgoing";
	String AN_PAYLOAD                          = "payload";
	String AN_PAYLOADS                         = "payloads";
	String AN_PARSE_ERROR                      = "parseError";
	String AN_PRODNAME                         = "productName";
	String AN_PROTO_VER                        = "protocolVersion";
	String AN_PROTO_VERLONG                    = "protocolVersionLong";
	String AN_RECEIPT                          = "receipt";
	String AN_REQRSP                           = "requestResponse";
	String AN_REQUEST                          = "request";
	String AN_RESPONSE                         = "response";
	String AN_RESPONSE_TYPE                    = "responseType";
        /**
         * Role node names; AN_ROLE_FROM and AN_ROLE_TO equal AE_FROMROLE and AE_TOROLE.
         */
        String AN_ROLE_FROM                        = "fromRole";
	String AN_ROLE_INIT                        = "initiatingRole";
	String AN_ROLE_RSP                         = "respondingRole";
	String AN_ROLE_TO                          = "toRole";
	String AN_RTINFO                           = "rtInfo";
	String AN_SCHEMA_URL                       = "schemaURL";
	String AN_SEQNO                            = "seqNo";
	String AN_SEQUENCE                         = "sequence";
	String AN_SERVICE                          = "service";
	String AN_SERVICETYPE                      = "serviceType";
	String AN_SIGNAL                           = "signal";
	String AN_SPEC_LOCATION                    = "specLocation";
	String AN_SPEC_VALTYPE                     = "specValidationType";
	String AN_SPEC_ELMNAME                     = "specElementName";
	String AN_SOAP_ENVELOPE                    = "soapEnvelope";
	String AN_SOAP_FAULT                       = "soapFault";
	String AN_SOAP_FAULT_ACTOR                 = "faultactor";
	String AN_SOAP_FAULT_CODE                  = "faultcode";
	String AN_SOAP_FAULT_STRING                = "faultstring";
	String AN_SOAP_FAULT_DETAIL                = "faultdetail";
	String AN_SYNCREQRSP                       = "syncRequestResponse";
	String AN_STATUS_CODE                      = "statusCode";
	String AN_TP_NAME                          = "TPName";
	String AN_TTL                              = "timeToLive";
	String AN_TRANSACTIONID                    = "transactionID";
	String AN_TRANSTYPE                        = "transportType";
	String AN_TRANSPORT_VERSION                = "transportVersion";
	String AN_TRANSPORT                        = "transport";
	String AN_TMP                              = "tmp";
	String AN_URL                              = "URL";
	String AN_VALIDATE_INCOMMING               = "validateIncomingDocument";
	String AN_VALIDATE_OUTGOING                = "validateOutGoingDocument";
	String AN_VERSION                          = "version";
	// cert & Privatekey node
	String AN_CFG_CERT                         = "cert";
	/**
	 * Names of the certificate, certificate-chain and private-key nodes; DMZ_INBOUND_CERTCHAIN and
	 * REPO_PRIVATEKEY hold the same strings.
	 */
	String AN_CFG_CERT_CHAIN                   = "certChain";
	String AN_CFG_PRIVATE_KEY                  = "privateKey";
	/**
	 * Two naming schemes for the file-transfer credentials: plain username and password, and the
	 * ftp-prefixed forms below.
	 */
	String AN_FTP_USERNAME = "username";
	String AN_FTP_PASSWORD = "password";
	String AN_FTP_USER = "ftpUser";
	String AN_FTP_PASS_WORD = "ftpPassword";
	String AN_FTP_HOST = "ftpHost";
	String AN_FTP_PORT = "ftpPost";
	String AN_FTP_REQFILEPATH = "reqFilePath";
	String AN_FTP_RESFILEPATH = "resFilePath";
	String AN_EMAIL = "Email";
	String AN_EMAIL_SUBJECT = "emailSubject";
	String AN_EMAIL_ADDRESS = "emailAddress";
	
	// Async response types
	String MT_HTTP_POST                        = "http_post";
	/**
	 * Async response types are built as transport_kind, with post or ack after the underscore;
	 * MT_GENERAL_ACK carries no transport part.
	 */
	String MT_HTTP_ACK                         = "http_ack";
	String MT_SMTP_POST                        = "smtp_post";
	String MT_SMTP_ACK                         = "smtp_ack";
	String MT_FTP_ACK                          = "ftp_ack";
	String MT_FTP_POST                         = "ftp_post";
	String MT_GENERAL_ACK                      = "ack";
	
	// transport types
	String TRN_HTTP                            = "HTTP";
	/**
	 * Upper-case transport type names, compared as exact strings against the stored transport
	 * type.
	 */
	String TRN_HTTPS                           = "HTTPS";
	String TRN_EMAIL                           = "EMAIL";
	String TRN_FILE                            = "FILE";
	String TRN_FTP                             = "FTP";
	String TRN_FTP_PREFIX                             = "ftp://";
	String TRN_FILE_PREFIX                             = "file://";
	String TRN_EMAIL_PREFIX                             = "email://";
	String TRN_HTTP_PREFIX                             = "http://";
	String TRN_HTTPS_PREFIX                             = "https://";
	
	// Response types
	String RT_ACK_ONLY                         = "ackOnly";
	/**
	 * Response types; they record whether an ack or response came with an error and whether it
	 * carried a payload.
	 */
	String RT_ACK_WITH_ERROR                   = "ackWithError";
	String RT_RSP_WITH_ERROR_AND_PAYLOAD       = "responseWithErrorAndPayload";
	String RT_RSP_WITH_ERROR_NO_PAYLOAD        = "responseWithErrorNoPayload";
	String RT_RSP_WITH_PAYLOAD                 = "responseWithPayload";
	String RT_RSP_WITH_NO_PAYLOAD              = "responseNoPayload";

	
	// Request passthrough message Types
	String RT_MESSAGE_SERVICE                  = "MessageService";
	/**
	 * RT_PING, RT_PONG and the status request/response values equal the matching action names
	 * above.
	 */
	String RT_PING                             = "Ping";
	String RT_PONG                             = "Pong";
	String RT_STATUSREQUEST                    = "StatusRequest";
	String RT_STATUSRESPONSE                   = "StatusResponse";
	
	// Request passthrough message types
	String RT_EXCEPTION                        = "Exception";
	
	// Request passthrough message types
	String MSGTYPE_REQUEST                     = "Request";
	/**
	 * Capitalised message-type names; MSGTYPE_EXCEPTION shares its value with RT_EXCEPTION and
	 * EB_EXCEPTION_ACTION.
	 */
	String MSGTYPE_RESPONSE                    = "Response";
	String MSGTYPE_RECEIPT                     = "Receipt";
	String MSGTYPE_MSHACK                      = "MshAck";
	String MSGTYPE_ERROR                       = "Error";
	String MSGTYPE_EXCEPTION                   = "Exception";
	
	/**
	 * Audit log keys; AL_OPERATION_ID equals AE_OPERATIONID and PP_OP_ID.
	 */
	String AL_SERVICE                              = "service";
	String AL_ACTION                               = "action";
	String AL_DOCUMENT_ID                          = "documentID";
	String AL_OPERATION_ID                         = "operationID";

	/**
	 * Capitalised actor names, unlike INITIATOR_STR and RESPONDER_STR, which are lower case.
	 */
	String ACTOR_INITIATOR                         = "Initiator";
	String ACTOR_RESPONDER                         = "Responder";
	
	/**
	 * PP_ keys share their strings with the AE_ keys above and the FLD_ log fields below
	 * (operationID, conversationID, statusCode, standardID, closure), so the same key can move
	 * between the process map and the log row.
	 */
	String PP_OP_ID                                  = "operationID";
	String PP_ORGANIZATION                           = "organization";
	String PP_BIZ_PROCESS                            = "businessProcess";
	String PP_BIZ_PROCESS_VER                        = "businessProcessVersion";
	String PP_TX_NAME                                = "transactionName";
	String PP_CLOSURE                                = "closure";
	String PP_CONVERSATION_ID                        = "conversationID";
	String PP_MSG_ID                                 = "messageID";
	String PP_STD_ID                                 = "standardID";
	String PP_STATUS_CODE                            = "statusCode";
	String PP_STATUS_MSG                             = "statusMsg";
	String PP_TRACKING_ID                            = "trackingID";

	/***** END BC ******/	
	/** to be moved to common constants **/
	String SCHEMA_VALDOCTYPE_NONE = "NONE";
	/**
	 * Same words as DOC_VALIDATE_DTD and DOC_VALIDATE_XSD, but SCHEMA_VALDOCTYPE_NONE is upper
	 * case while DOC_VALIDATE_NONE and REPO_NONE read None, so String.equals between them fails
	 * and only equalsIgnoreCase matches.
	 */
	String SCHEMA_VALDOCTYPE_XSD = "XSD";
	String SCHEMA_VALDOCTYPE_DTD = "DTD";

	/**
	 * 3600000 = 60 × 60 × 1000. EB_TIMETOLIVE_DEFAULT further down is 60 with no unit stated
	 * there, so the two are not interchangeable without checking the code that reads each.
	 */
	int DEFAULT_TIME_TO_LIVE = 3600000; //1 hour in milli-secs
	
	/** CHAR CONSTANTS  **/
	int   CH_COLON                               = ':';
	/**
	 * These char constants are ints, so they fit String.indexOf(int) and comparisons with a char
	 * read from a string; for example "urn:x".indexOf(CH_COLON) returns 3. The CH_ names further
	 * down are Strings instead.
	 */
	int   CH_DOT                                 = '.';
	int   CH_HASH                                = '#';
	int   CH_FSLASH                              = '/';
	int   CH_SPACE                               = ' ';
	
	/** STRING CONSTANTS **/
	String STR_LESS_THAN                     	 = "<";
	/**
	 * One-character String forms for concatenation and String-based searches, parallel to the int
	 * char constants above.
	 */
	String STR_GT_THAN                     	 	 = ">";
	String STR_COLON                             = ":";
	String STR_DOLLAR                            = "$";
	String STR_DOT                               = ".";
	String STR_HASH                              = "#";
	String STR_FSLASH                            = "/";
	String STR_FSLASH_DBL                        = "//";
	String STR_SPACE                             = " ";
	String STR_ZERO                              = "0";
	String STR_BLANK                            = "";
	String STR_SIMPLE                           = "simple";
	String STR_TIBCR                           = "tibcr";
	String STR_URN								= "urn";
	String STR_NA                              = "N/A";
	/**
	 * Carriage return plus line feed, the line ending used in the XML preamble constants below;
	 * CRNL holds the same two characters.
	 */
	String STR_CRLF                            = "\r\n";
	
	/** PROPERTY CONSTANTS **/
	String PROP_DUNS_CHK                    = "ebxml.duns.check";
	/**
	 * The PROP_ keys repeat the strings of EB_CFG_MIME_CONTENTTYPE_NOWRAP, EB_CFG_DUNS_CHECK,
	 * EB_CFG_SEQ_MSGEXPIRE_DEFAULT, EB_CFG_SEQ_POLLOVERRIDE and EB_CFG_DSIG_POSITION, so both
	 * names read the same property, but they are separate literals and must be changed together.
	 */
	String PROP_CTYPE_NOWRAP                = "ebxml.mime.contentType.noWrap";
	String PROP_SEQ_MSGEXP_DEF              = "ebxml.sequence.msgexpire.default";
	String PROP_SEQ_POLLOVERRIDE            = "ebxml.sequence.pollOverride";
	String PROP_SIGNATURE_POS               = "ebxml.dsig.signatureElement.position";
	
	/**
	 * Accepted values of the DUNS check property; duns+4 contains a plus sign, which is compared
	 * literally.
	 */
	String PROP_DUNS_CHK_V_NONE              = "none";
	String PROP_DUNS_CHK_V_DUNS              = "duns";
	String PROP_DUNS_CHK_V_DUNS4             = "duns+4";
	String PROP_EBXML_DUMMY                  = "dummy";
	
	/**
	 * Message header schema file names per protocol version; the 2.0 name also forms the last
	 * segment of REPO_EBXML20_XSD_PATH.
	 */
	String SCHEMA_MSGHDR_1_0 					= "messageHeader_1_0.xsd";
	String SCHEMA_MSGHDR_1_1 					= "messageHeader_1_1.xsd";
	String SCHEMA_MSGHDR_2_0 					= "msg-header-2_0.xsd";
	
	//encoding Related
	String ENC_UTF8                             = "UTF-8";
	/**
	 * Content-Transfer-Encoding values; the S_ constants further down hold the same five strings.
	 */
	String ENC_7BIT                             = "7bit";
	String ENC_8BIT                             = "8bit";
	String ENC_BASE64                           = "base64";
	String ENC_BINARY                           = "binary";
	String ENC_QPRINT                           = "quoted-printable";
	
	
	//XML specific
	String XML_PREAMBLE_BASE					= "<?xml version=\"1.0\"";
	/**
	 * XML_PREAMBLE_BASE is a prefix of each double-quoted preamble here, so a startsWith test
	 * detects all of them; SEND_PARSED_INDICATOR writes version='1.0' with single quotes and so
	 * does not start with it.
	 */
	String XML_PREAMBLE_DEFAULT                 = "<?xml version=\"1.0\"?>\r\n";
	/**
	 * Join PART1, an encoding name and PART2 to build a preamble: PART1 + "UTF-8" + PART2 gives
	 * <?xml version="1.0" encoding="UTF-8" ?> followed by CRLF.
	 */
	String XML_PREAMBLE_ENC_PART1               = "<?xml version=\"1.0\" encoding=\"";
	String XML_PREAMBLE_ENC_PART2               = "\" ?>\r\n";
	/**
	 * Same string as XML_HEADER; unlike the built form above it has no space before ?> and no
	 * trailing CRLF, so comparing the two as strings fails.
	 */
	String XML_PREAMBLE                         = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	// Repository node and constants used by Eb PIP as well as for parsing
	// We may consider to move some constants used by pip.impl back to the constant file
	String REPO_EBXML10 = "ebXML10";
	String REPO_EBXML11 = "ebXML11";
	String REPO_EBXML20 = "ebXML20";
	String REPO_PROTO_VER = "protocolVersion";
	String REPO_UPLOADEDFILES = "uploadedFiles";
	String REPO_UPLOADED_PATH = "uploadFilePath";  // XML node name in imported repo on BC Cloud envirionment 
	String REPO_EBXML20_XSD_PATH = "tibcr://" + REPO_UPLOADED_PATH + "/" + REPO_EBXML20 + "/" + SCHEMA_MSGHDR_2_0;
	/**
	 * Same folder as the path above, but ending in EB_EXCEPTION_SCHEMA_NAME.
	 */
	String REPO_BPSS105_XSD_PATH = "tibcr://" + REPO_UPLOADED_PATH + "/" + REPO_EBXML20 + "/" + EB_EXCEPTION_SCHEMA_NAME;
	
	// Names the product may call itself by
	String PRD_NAME_BC = "BusinessConnect";
	String PRD_NAME_BP = "BusinessPartner";
	
	/**
	 * Aliases EB_VERSION_2_0, exactly as EB_VERSION_SUPPORTED does.
	 */
	String EBXML_DEFAULT_VERSION = EB_VERSION_2_0;
	
	/*
	 * The following cXML is from cXML 1.2 DTD
	 *
	 * CAUTION: Keep this section in sync with the 1.2 DTD
	 */

	String ELEM_BCOOKIE = "BuyerCookie";
	/**
	 * Element names are case-sensitive XML names and must match the DTD spelling exactly.
	 */
	String ELEM_BROWSERPOST = "BrowserFormPost";
	String ELEM_SUPPLIERSETUP = "SupplierSetup";
	String ELEM_CREDENTIAL = "Credential";
	String ELEM_DIGSIG_TYPE = "type";
	String ELEM_DIGSIG_ENC = "encoding";
	/**
	 * Fixed values written into the type and encoding attributes named by ELEM_DIGSIG_TYPE and
	 * ELEM_DIGSIG_ENC.
	 */
	String ELEM_DIGSIG_TYPE_VAL = "PK7 self-contained";
	String ELEM_DIGSIG_ENC_VAL = "Base64";
	String ELEM_CXML = "cXML";
	String ELEM_DIGITALSIG = "DigitalSignature";
	String ELEM_HEADER = "Header";
	String ELEM_FORM = "form";
	String ELEM_FROM = "From";
	String ELEM_IDENTITY = "Identity";
	String ELEM_INPUT = "input";
	String ELEM_MESSAGE = "Message";
	String ELEM_ORDERREQ = "OrderRequest";
	String ELEM_ORDERREQHDR = "OrderRequestHeader";
	String ELEM_ORDERRSP = "OrderResponse";
	String ELEM_PROFREQ = "ProfileRequest";
	String ELEM_PROFRSP = "ProfileResponse";
	String ELEM_REQUEST = "Request";
	String ELEM_RESPONSE = "Response";
	String ELEM_SENDER = "Sender";
	String ELEM_SHAREDSECRET = "SharedSecret";
	String ELEM_STARTPAGE = "StartPage";
	String ELEM_STATUS = "Status";
	
	//cXML 1.2 new
	
	String ELEM_AUTHREQ = "AuthRequest";
	/**
	 * The request, response and message element names here and below use the REQ, RSP and MSG
	 * suffixes that the E_ codes further down follow.
	 */
	String ELEM_AUTHRSP = "AuthResponse";
	String ELEM_CATALOGUPLOADREQ = "CatalogUploadRequest";
	String ELEM_CONFIRMREQ = "ConfirmationRequest";
	String ELEM_COPYREQ = "CopyRequest";
	String ELEM_DATAREQ = "DataRequest";
	String ELEM_DATARSP = "DataResponse";
	String ELEM_INVOICEDETAILREQ = "InvoiceDetailRequest";
	String ELEM_MASTERAGREREQ = "MasterAgreementRequest";
	String ELEM_PAYPROPOSALREQ = "PaymentProposalRequest";
	String ELEM_PAYPROPOSALRSP = "PaymentProposalResponse";
	String ELEM_PAYREMITREQ = "PaymentRemittanceRequest";
	String ELEM_PAYREMITSTATUSUPDREQ = "PaymentRemittanceStatusUpdateRequest";
	String ELEM_SHIPNOTICEREQ = "ShipNoticeRequest";
	String ELEM_TIMECARDREQ = "TimeCardRequest";
	String ELEM_TIMECARDINFOREQ = "TimeCardInfoRequest";
	String ELEM_PROVDSETUPREQ = "ProviderSetupRequest";
	String ELEM_PROVDSETUPRSP = "ProviderSetupResponse";
	String ELEM_PUNCHREQ = "PunchOutSetupRequest";
	String ELEM_PUNCHRSP = "PunchOutSetupResponse";
	String ELEM_STATUPDATEREQ = "StatusUpdateRequest";
	String ELEM_SUBSCNTREQ = "SubscriptionContentRequest";
	String ELEM_SUBSCNTRSP = "SubscriptionContentResponse";
	String ELEM_SUBSLISTREQ = "SubscriptionListRequest";
	String ELEM_SUBSLISTRSP = "SubscriptionListResponse";
	String ELEM_SUPPLIERDATAREQ = "SupplierDataRequest";
	String ELEM_SUPPLIERDATARSP = "SupplierDataResponse";
	String ELEM_SUPPLIERLISTREQ = "SupplierListRequest";
	String ELEM_SUPPLIERLISTRSP = "SupplierListResponse";
	String ELEM_GETPENDINGREQ = "GetPendingRequest";
	String ELEM_GETPENDINGRSP = "GetPendingResponse";
	String ELEM_SUPPLIERCHGMSG = "SupplierChangeMessage";
	String ELEM_SUBSCHGMSG = "SubscriptionChangeMessage";
	String ELEM_PUNCHORDERMSG = "PunchOutOrderMessage";
	String ELEM_RPOVIDERDONEMSG = "ProviderDoneMessage";
	String ELEM_DATAAVAILMSG = "DataAvailableMessage";
	
	/**
	 * More element names; ELEM_URL shares its value with AN_URL.
	 */
	String ELEM_TO = "To";
	String ELEM_TRANS = "Transaction";
	String ELEM_URL = "URL";
	String ELEM_USERAGENT = "UserAgent";
	String ELEM_DEFAULT_RESPONSE = "DefaultResponse";
	
	/**
	 * Attribute names; ATTR_XMLLANG carries the xml: prefix, which is bound to the XML namespace
	 * by definition and needs no declaration.
	 */
	String ATTR_VERSION = "version";
	String ATTR_XMLLANG = "xml:lang";
	String ATTR_PAYLOADID = "payloadID";
	String ATTR_TIMESTAMP = "timestamp";
	String ATTR_ACTION = "action";
	String ATTR_CODE = "code";
	String ATTR_DOMAIN = "domain";
	String ATTR_EFFDATE = "effectiveDate";
	String ATTR_METHOD = "method";
	String ATTR_NAME = "name";
	String ATTR_ORDERID = "orderID";
	String ATTR_ORDERDATE = "orderDate";
	String ATTR_REQID = "requisitionID";
	String ATTR_REQNAME = "requestName";
	String ATTR_SHIPCOMP = "shipComplete";
	String ATTR_TEXT = "text";
	String ATTR_TYPE = "type";
	String ATTR_VALUE = "value";

	/**
	 * Lower-camel tag names for the internal tree; several equal other groups' values (TAG_CDATA
	 * with AN_CDATA, TAG_OPID with AE_OPERATIONID).
	 */
	String TAG_AUTHMETHOD = "authMethod";
	String TAG_BCOOKIE = "buyerCookie";
	String TAG_CDATA = "_CDATA";
	String TAG_CLOSURE = "closure";
	String TAG_CXMLFROM = "cXMLFrom";
	String TAG_DSTTP = "destinationTP";
	String TAG_DOMAIN = "domain";
	String TAG_DOMAIN_IDS = "domainIDs";
	String TAG_DIGITALSIG = "digitalSignature";
	String TAG_ENVELOPE = "Envelope";
	String TAG_FORMPOST = "formPostURL";
	String TAG_FROM = "from";
	String TAG_HEADER = "Header";
	String TAG_ID = "id";
	String TAG_ITEM = "item";
	String TAG_NAME = "name";
	String TAG_NOTIFY = "notify";
	String TAG_OPID = "operationID";
	String TAG_OPNAME = "operationName";
	String TAG_OPTYPE = "operationType";
	String TAG_ORDER = "order";
	String TAG_RESPONSE = "response";
	String TAG_REQUEST = "request";
	String TAG_SHAREDSECRET = "sharedSecret";
	String TAG_SRCTP = "sourceTP";
	String TAG_SRR = "RequestResponse";
	String TAG_STATUSBODY = "statusBody";
	String TAG_STATUSCODE = "statusCode";
	String TAG_STATUSMSG = "statusMsg";
	String TAG_STDID = "standardID";
	String TAG_TO = "to";
	String TAG_TRANSID = "transactionID";
	String TAG_TYPE = "type";
	String TAG_XMLLANG = "XMLLanguage";
	
	/**
	 * Unlike the int CH_ constants above, these are Strings, so use them with concatenation and
	 * String-based methods, not where a char is expected.
	 */
	String CH_AT = "@";
	String CH_DBLQUOTE = "\"";
	String CH_EQUAL = "=";
	String CH_GREATERTHAN = ">";
	String CH_LESSTHAN = "<";
	String CH_MINUS = "-";
	String CH_NEWLINE = "\n";
	String CH_SLASH = "/";
	
	/**
	 * Four spaces per indent level.
	 */
	String INDENT_SPACES = "    ";
	
	/**
	 * Document codes run 0 to 20 without gaps, starting from E_UNKNOWN at 0, so a zero-initialised
	 * int field reads as unknown.
	 */
	int 	E_UNKNOWN            = 0;
	int 	E_PROFREQ            = 1;
	int 	E_PROFRSP            = 2;
	int 	E_PUNCHREQ           = 3;
	int 	E_PUNCHRSP           = 4;
	int 	E_PUNCHORDER         = 5;
	int 	E_ORDERREQ           = 6;
	int 	E_ORDERRSP           = 7;
	int 	E_STATUPDATEREQ      = 8;
	int 	E_SUPPLIERLISTREQ    = 9;
	int 	E_SUPPLIERLISTRSP    = 10;
	int 	E_SUPPLIERDATAREQ    = 11;
	int 	E_SUPPLIERDATARSP    = 12;
	int 	E_SUPPLIERCHGMSG     = 13;
	int 	E_SUBSLISTREQ        = 14;
	int 	E_SUBSLISTRSP        = 15;
	int 	E_SUBSCNTREQ         = 16;
	int 	E_SUBSCNTRSP         = 17;
	int 	E_SUBSCHGMSG         = 18;
	int 	E_GETPENDINGREQ      = 19;
	int 	E_GETPENDINGRSP      = 20;
	
	// These are mapped to the RN values
	int		E_CLASSUNKNOWN 			= 0;
	/**
	 * Class codes 10, 11 and 12 stay apart from the 0–20 document codes above, except that
	 * E_CLASSUNKNOWN shares 0 with E_UNKNOWN, so an int of 0 alone does not say which group it
	 * came from.
	 */
	int		E_CLASSREQ		 		= 10;
	int		E_CLASSRSP		 		= 11;
	int		E_CLASSMSG		 		= 12;
	
	/**
	 * The quoted 'GMT' in this SimpleDateFormat pattern is printed as literal text and does not
	 * set the zone; the formatter's time zone must also be set to GMT for the label to be true.
	 */
	String RFC822_DATE_FORMAT       = "dd MMM yyyy HH:mm:ss 'GMT'";
	
	String EBXML 			= "ebXML";
	/**
	 * Same string as XML_PREAMBLE; STARTEBXML and ENDEBXML wrap a document in an ebXML root
	 * element named by EBXML.
	 */
	String XML_HEADER 		= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	String STARTEBXML 		= "<ebXML>";
	String ENDEBXML 		= "</ebXML>";
	/**
	 * An empty header skeleton: From, To and Sender each carry a Credential with an empty domain
	 * attribute and an empty Identity, and Sender also has an empty UserAgent.
	 */
	String HEADER_NULL		= "<Header><From><Credential domain=\"\"><Identity/></Credential></From>"+
							  "<To><Credential domain=\"\"><Identity/></Credential></To>"+
							  "<Sender><Credential domain=\"\"><Identity/></Credential><UserAgent/></Sender></Header>";
	/**
	 * Lower-case boolean and yes/no strings; TRUE and FALSE equal EB_ATTR_TRUE and EB_ATTR_FALSE.
	 */
	String TRUE = "true";
    String FALSE = "false";
    String YES = "yes";
    String NO = "no";
    String N_A = "N/A";
    String P12 = "p12";
	String P7B = "p7b";
	String S_NDEF = "None";
	/**
	 * Same five encoding strings as the ENC_ constants above; S_NDEF holds None.
	 */
	String S_7BIT = "7bit";
	String S_8BIT = "8bit";
	String S_BASE64 = "base64";
	String S_BINARY = "binary";
	String S_QPRINT = "quoted-printable";
	
	/**
	 * Full Content-Type value with the charset in quotes; EB_OB_SOAP_CONTEXT_TYPE is the same type
	 * without the charset.
	 */
	String EBXML_CT = "text/xml; charset=\"UTF-8\"";
	
	String GMT = "GMT";
	
	/**
	 * UTF_8 equals ENC_UTF8, and several one-character constants here repeat STR_ values (SLASH,
	 * DOT, COLON, SPACE).
	 */
	String DUNS            = "DUNS";
	String NULL_STR        = "<null>";
	String UTF_8           = "UTF-8";
	String UTF_16          = "UTF-16";
	String BLANK           = "";
	String SLASH	       = "/";
	String DOT             = ".";
	String STAR	       = "*";
	String PIPE	       = "|";
	String SPACE	       = " ";
	String COLON	       = ":";
	String SEMI	       = ";";
	String UNDER           = "_";
	String DASH	           = "-";
	String QMARK	       = "?";
	String EQUALS	       = "=";
	String AND		       = "&";
	/**
	 * Names compared against the database product name reported by a connection; they must match
	 * that text exactly, including spaces and the DBMS: prefix on the last.
	 */
	String DB_ORACLE                = "Oracle";
	String DB_MSSQLSERVER           = "Microsoft SQL Server";
	String DB_CLOUDSCAPE            = "DBMS:cloudscape";
	
	/**
	 * SYNC_OP and TEST_MODE are both 1, and ASYNC_OP and PROD_MODE both 2, so the int alone does
	 * not tell an operation kind from a mode.
	 */
	int SYNC_OP = 1;
	int ASYNC_OP = 2;
	int TEST_MODE = 1;
	int PROD_MODE = 2;
	
	/**
	 * String forms of the int codes above: SYNC_OP 1 pairs with sync, TEST_MODE 1 with Test.
	 */
	String SYNC_OP_STR = "sync";
	String ASYNC_OP_STR = "async";
	String TEST_MODE_STR = "Test";
	String PROD_MODE_STR = "Production";
	
	/**
	 * Lower-case scheme prefixes that end in a colon, for startsWith checks on URLs.
	 */
	String HTTP_C_LC = "http:";
	String HTTPS_C_LC = "https:";
	String MAILTO_C_LC = "mailto:";
	
	/**
	 * Upper-case transport names without the colon, for comparing against stored transport types.
	 */
	String HTTP_UC = "HTTP";
	String HTTPS_UC = "HTTPS";
	String HTTPS_CA_UC = "HTTPS_CA";
	String SMTP_UC = "SMTP";
	String EMAIL_UC = "EMAIL";
	String MAILTO_UC = "MAILTO";
	
	/**
	 * CRNL equals STR_CRLF; CR and NL are the int code points 13 and 10 of its two characters.
	 */
	String CRNL = "\r\n";
	
	/**
	 * Ints, so they compare directly against a byte or char read from a stream.
	 */
	int CR = 13;
	int NL = 10;

	/**
	 * Document direction codes with string forms Request and Response, which equal MSGTYPE_REQUEST
	 * and MSGTYPE_RESPONSE.
	 */
	int DOC_REQUEST = 1;
	int DOC_RESPONSE = 2;

	String DOC_REQUEST_STR  = "Request";
	String DOC_RESPONSE_STR = "Response";	
	
	// New EBXML specific constants
	// tokens for addEntry variables.
	String AE_PFMT = "^pfmt^";
	/**
	 * Each token is wrapped in carets, so replacing it in a template does not also hit an ordinary
	 * word such as type or data.
	 */
	String AE_TYPE = "^type^";	
	String AE_VER = "^ver^";	
	String AE_DATA = "^data^";	
	String AE_IDX = "^idx^";	
	String AE_CLASS = "^class^";	
	String AE_VALUE = "^value^";	
	String AE_PREFIXLIST = "^prefixList^";	
	
	/**
	 * AE_DEFAULT holds the plain word default.
	 */
	String AE_CLSPATH_SCALAR = "/tibco/public/scalar/ae";
	String AE_DEFAULT        = "default";

	// Index elements for rows.
	int IDX_A1 = 0;
	/**
	 * Row indexes 0 to 3 alternate A and S entries: A1 at 0, S1 at 1, A2 at 2, S2 at 3.
	 */
	int IDX_S1 = 1;
	int IDX_A2 = 2;
	int IDX_S2 = 3;	
	
	/** LOGGING CONSTANTS **/

	// These are the table item names.  Note that each one must match a column name in the specified table.
	String FLD_STANDARDID                    = "standardID";
	/**
	 * FLD_TXID equals TAG_TRANSID and AN_TRANSACTIONID, so the log column name is the same string
	 * the message tree uses.
	 */
	String FLD_TXID                          = "transactionID";	
	String FLD_CLOSURE                       = "closure";
	String FLD_OPERATIONID                   = "operationID";
	String FLD_OPERATIONNAME                 = "operationName";
	String FLD_OPERATIONTYPE                 = "operationType";
	/**
	 * FLD_RESTXID and FLD_PAYLOADID both hold payloadID, so both refer to the same log column.
	 */
	String FLD_RESTXID                 		 = "payloadID";
	String FLD_EXTRAINFO                     = "extraInfo";
	String FLD_REQUEST                       = "request";
	String FLD_BINARY_REQUEST                = "binaryRequest";
	String FLD_ORGMSG                        = "originalMessage";
	String FLD_RESENDCOUNT                   = "resendCount"; // resend count field is reused for cXML duplicate count
	String FLD_HOST                          = "host";
	String FLD_TRADINGPARTNER                = "tradingPartner";
	String FLD_STATUSCODE                    = "statusCode";
	String FLD_MESSAGE                       = "message";
	String FLD_STATUSMSG                     = "statusMsg";
	String FLD_DETAILS                       = "details";
	String FLD_MESSAGESENT                   = "messageSent";
	String FLD_MSG                      	 = "msg"; // EXCEPTION in GPC log table
	String FLD_FILELOC                   	 = "fileReference"; // EXCEPTION in GPC log table
	String FLD_ATTACHMENT                    = "attachment";
	String FLD_TPNAME                    	 = "tpName";
	String FLD_TPNAMELIST                   = "tpNameList";
	String FLD_HEADERINFO                    = "headerInfo";
	String FLD_HEADERINFO_XPATH              = "xpath";
	String FLD_HEADERINFO_VALUE              = "value";
	String FLD_RESPONSETYPE                  = "responseType"; // responseType field is reused for cXML protocol
	String FLD_EBXMLVERSION                  = "ebXMLVersion";
	String FLD_DUPLICATE                     = "duplicate";
	String FLD_RESPONSE                      = "response";
	String FLD_BINARY_RESPONSE               = "binaryResponse";
	String FLD_HEADER                        = "header";// EXCEPTION in GPC log table
	/**
	 * Shares its value with FLD_RESTXID above.
	 */
	String FLD_PAYLOADID                     = "payloadID"; // payloadID field is reused for cXML payloadID
	String FLD_DESTINATIONTP                 = "destinationTP"; //cXML and Exception
	String FLD_SOURCETP                      = "sourceTP"; //cXML and Exception
	String FLD_FROMTP                    	 = "fromTP";
	String FLD_POSTURL                    	 = "postURL";
	String FLD_HOSTID                   	 = "hostId";
	String FLD_HOSTDOMAIN                    = "hostDomain";
	String FLD_TPDOMAIN                 	 = "tpDomain";
	String FLD_MARKETPLACE			      	 = "marketplace";
	
	// The maximum length of these values in the database.  If this changes, modify the database script as well.
	int    FLD_MAX_LENGTH                    = 1000;	
	// Below are the row Keys for the GPC logging.
	// The column value for each table row is identified by the row Key.
	
	//New EBXML row keys to be used in the log should always start with the 'FLD' prefix
	//and the rest of the name should match the MTT tree label as well as other useages of
	// the name whereever possible.  Columns for a various log table can be accessed by specifying.
	//only the appropriate FLD that the column pertains to.

	// IMPORTANT: Each row FLD must exist in GPC.logTable or an exception could be throw in other VMs
	// This is especially important when it comes to the addEntry calls, the logTable
	// row must already exisit. else the VM jams.

	// Because the running builds share the database we need to make sure the new fields exist.
	// in the Hybrid versions of the product.
	String CLS_BINARY            = "binary";
	
	/**
	 * Each class name joins a side and a kind in camel case, matching the upper-case actor ids
	 * above (InitiatorRequest against INITIATOR.REQUEST).
	 */
	String CLS_REQUESTFROMPP     = "InitiatorRequest";  
	
	String CLS_REQUESTTOPP       = "ResponderRequest";

	String CLS_RESPONSEFROMPP    = "ResponderResponse";
	
	String CLS_RESPONSETOPP      = "InitiatorResponse";
	
	String CLS_PASSTHROUGH       = "PassThrough";

	/*  Interior Use Only */
	String CLS_ADVISORYINFO					= "AdvisoryInfo";  	String CLS_ADVISORYERR					= "ErrorNotify";
	/**
	 * Same string as ResponderAckName.
	 */
	String CLS_RESPONDERACK					= "ResponderAck";  
	
	/**
	 * Member names of the advisory info class; code, msg and details equal FLD_STATUSCODE,
	 * FLD_STATUSMSG and FLD_DETAILS.
	 */
	String CLS_ADVISORYINFO_CODE				= "statusCode";
	String CLS_ADVISORYINFO_MSG					= "statusMsg";
	String CLS_ADVISORYINFO_DETAILS				= "details";
	String CLS_ADVISORYINFO_TIMESTAMP			= "timeStamp";

	/**
	 * Class name followed by its member names.
	 */
	String		CLS_ALERTINFO				= "AlertInfo";  

	String CLS_ALERTINFO_VERSION   			 = "protocolVersion";
	String CLS_ALERTINFO_BIZID				= "bizID";

	/**
	 * TP info class and member names; CLS_SEQOFTPINFO names the sequence type that holds them.
	 */
	String CLS_TPINFO						= "TPInfo";
	String CLS_TPINFO_ID					= "id";
	String CLS_TPINFO_DOMAIN			 	= "domain";
	String CLS_TPINFO_LOCATIONID			= "locationID";
	String CLS_TPINFO_TYPE				 	= "type";
	String CLS_TPINFO_NAME					= "name";
	String CLS_SEQOFTPINFO					= "SeqOfTPInfo";
	String CLS_SEQOFATTACHMENTINFO			= "Attachment";
	String EB_ATTACHMENT            		= "attachment";
	/**
	 * Built as bc- + attachment + s, giving bc-attachments.
	 */
	String EB_BC_ATTACHMENT 				= "bc-" + EB_ATTACHMENT + "s";

	String CLS_SEQOFHEADERINFO				= "SeqOfHeaderInfo";
	String CLS_HEADERINFO					= "HeaderInfo";
	
	String EB_TRADINGPARTNER_NAME           = "name";
	String EB_TRADINGPARTNER_DOMAIN         = "domain";
	String EB_TRADINGPARTNER_ID             = "id";

	String EB_ATTACHMENT_NAME               = "name";
	String EB_ATTACHMENT_FILE_REFERENCE     = "fileReference";
	String EB_ATTACHMENT_CONTENTTYPE        = "content-type";
	/**
	 * Built as content + _ + _ + type, giving content__type: the hyphen of
	 * EB_ATTACHMENT_CONTENTTYPE replaced by two underscores.
	 */
	String CLS_ATTACHMENT_CONTENT__TYPE		= "content" + UNDER + UNDER + "type";
	String EB_ATTACHMENT_CONTENTID          = "content-id";
	/**
	 * Same construction: content__id in place of content-id.
	 */
	String CLS_ATTACHMENT_CONTENT__ID		= "content" + UNDER + UNDER + "id";
	String EB_ATTACHMENT_CONTENT            = "content";
	String CLS_ATTACHMENT_CONTENTTRANSFERENCODING	= "content-transfer-encoding";

	String REPO_EMAIL	 = "Email";
	String REPO_PHONE 	 = "Phone";
	String REPO_LEGALCONTACT = "LegalContact";
	String REPO_SUPPORTCENTER = "SupportCenter";
	
	// BC specific repository items needed by runtime libs. Move these to constants later.
	// PROTOCOL STUFF
	String REPO_PROTOCOL = "tibcr:";
	// Root
	String REPO_URL = REPO_PROTOCOL + "///";
	String REPO_ROOT = "/tibco/private/ax";
	// Folders
	String REPO_ADMIN_USERS = "adminUsers";
	String REPO_DEPLOYMENTS = "deployments";
	String REPO_GRAMMAR = "grammar";
	String REPO_INTERFACES = "interfaces";
	String REPO_ROLES = "roles";
	String REPO_SCHEMA = "schema";
	// Interfaces BC eBXML
	String REPO_INTERFACE = REPO_ROOT + SLASH + REPO_INTERFACES + SLASH + STD_EBXML;
	String REPO_PIP_ACTIONS = "actions";
	
	//Passthru Admin
	String REPO_ACTION_REQUEST = "request";
	String REPO_ACTION_RESPONSE = "response";
	String REPO_ACTION_NOTIFY = "notify";
	
	/**
	 * Repository attribute names; capitalised ones such as EnableStrictDocumentValidation must be
	 * matched with that exact case.
	 */
	String REPO_OUTBOUND_TRANSPORTS = "outboundTransports";
	String REPO_LOCATIONIDS = "locationIds";
	String REPO_STRICT_VALIDATION = "EnableStrictDocumentValidation";
	String REPO_STRICTHDR_VALIDATION = "EnableStrictHeaderValidation";
	String REPO_DIGITAL_SIGNATURE = "DigitalSignature";
	String REPO_CLIENT_AUTHENTICATION = "ClientAuthentication";
	String REPO_PARTNERCLASSIFICATIONCODE = "PartnerClassificationCode";
	String REPO_SUPPLYCHAINCODE = "SupplyChainCode";
	String REPO_FACSIMILENUMBER = "FacsimileNumber";
	String REPO_SMTP_FROM = "From";
	
	/* Host attributes */
	// Max PP Wait variable is a operation setting
	String REPO_STRICTDEFAULTIDENTITY       = "StrictDefaultIdentity";
	/**
	 * Names of host attributes; the case of each must match the stored name.
	 */
	String REPO_ALL_ROLES               	= "AllowAllRoles";
	String REPO_OVERRIDEHOSTSETTINGS        = "OverrideHostSettings";
	
	/**
	 * Host-level retry settings; the Overridden names below hold per-partner values, and
	 * REPO_OVERRIDEHOSTHTTPRETRYSETTINGS is the switch between the two sets.
	 */
	String REPO_HTTPRETRYCOUNT              = "HTTPRetryCount";
	String REPO_HTTPRETRYINTERVAL           = "HTTPRetryInterval";

	/**
	 * Same pattern as the retry settings: one override switch plus the values it enables.
	 */
	String REPO_OVERRIDEHOSTHTTPRETRYSETTINGS = "OverrideHostHTTPRetrySettings";
	String REPO_OVERRIDDENHTTPRETRYCOUNT    = "OverriddenHTTPRetryCount";
	String REPO_OVERRIDDENHTTPRETRYINTERVAL = "OverriddenHTTPRetryInterval";

	String REPO_OVERRIDEHOSTIDENTITYSETTINGS = "OverrideHostIdentitySettings";
	String REPO_OVERRIDEHOSTDOMAINNAME       = "OverrideHostDomainName";
	String REPO_OVERRIDEHOSTDOMAINIDENTITY   = "OverrideHostDomainIdentity";

	String REPO_OVERRIDEROLESANDSERVICES     = "OverrideRolesAndServices";
	
	/**
	 * Lower-case operation verbs compared as exact strings.
	 */
	String BIZOP_NEW                         = "new";
	String BIZOP_UPDATE					       = "update";
	String BIZOP_REMOVE						  = "remove";
	
	//Constants used by DMZ to post Internal messages to the process.    
	String  DOC_MSGID                        = "messageID";
	String  DOC_DTS                          = "DateTimeStamp";

	// Key for the Doc Validation Enum
	String DMZ_SPECIFICS                     = "specifics";
	/**
	 * The inbound keys name fields of the message; the literal JSLOT_GT paths further down spell
	 * out globals.theMessage. followed by these names.
	 */
	String DMZ_HEADERFIELDS                  = "headerfields";
	String DMZ_INBOUND_PROTOCOL              = "protocol";
	String DMZ_INBOUND_DMZINUSE              = "dmzInUse";
	String DMZ_INBOUND_TAWINUSE              = "tawInUse";
	String DMZ_INBOUND_RAWREQUEST            = "rawRequest";
	String DMZ_INBOUND_CERTCHAIN             = "certChain";
	String DMZ_INBOUND_PEERCERT              = "peerCert";
	
	// URL types
	String URL_PP                            = "PP"; // Constant from the original BC engine	
	/**
	 * Upper-case URL type codes for the private-process and alert targets.
	 */
	String URL_ALERT                         = "ALERT"; // Constant from the original BC engine	

	/**
	 * Upper-case codes for where inbound traffic entered.
	 */
	String DMZ_IS_TAW                        = "TAW"; // Constant from the original BC engine	
	String DMZ_IS_DMZ                        = "DMZ"; // Constant from the original BC engine;
	String DMZ_IS_RVLOCAL                    = "RVLOCAL";// Constant from the original BC engine	
	
	/** JavaSlot Constants**/
	String JSLOT_DMZREPLY                   = "dmzReplySubject";
	/**
	 * JSLOT_GLOBALS is the first segment of the dotted globals paths below.
	 */
	String JSLOT_GLOBALS                   = "globals";
	String JSLOT_TASKSTATE                   = "taskState";
	
	/**
	 * Each path is JSLOT_GLOBALS + "." + a name, for example globals.taskState; renaming
	 * JSLOT_GLOBALS changes every one of them.
	 */
	String JSLOT_GLOBALS_TASKSTATE           = JSLOT_GLOBALS + DOT + JSLOT_TASKSTATE;
	String JSLOT_GLOBALS_THEREQUEST          = JSLOT_GLOBALS + DOT + "theRequest";
	String JSLOT_GLOBALS_THERESPONSE         = JSLOT_GLOBALS + DOT + "theResponse";
	String JSLOT_GLOBALS_THEALERT            = JSLOT_GLOBALS + DOT + "theAlert";
	String JSLOT_GLOBALS_THEMESSAGE          = JSLOT_GLOBALS + DOT + "theMessage";
	String JSLOT_HTTPTIMEOUT                 = JSLOT_GLOBALS + DOT + "httpTimeOut";
	String JSLOT_HTTPRETRYCOUNT              = JSLOT_GLOBALS + DOT + "httpRetryCount";
	String JSLOT_HTTPRETRYINTERVAL           = JSLOT_GLOBALS + DOT + "httpRetryInterval";
	/**
	 * Built from theRequest or theMessage plus a FLD_ column name, so renaming FLD_STANDARDID or
	 * FLD_CLOSURE changes these paths too.
	 */
	String JSLOT_THEREQUEST_STANDARDID       = "theRequest" + DOT + FLD_STANDARDID;
	String JSLOT_THEREQUEST_CLOSURE       	 = "theRequest" + DOT + FLD_CLOSURE;
	String JSLOT_THEMESSAGE_STANDARDID       = "theMessage" + DOT + FLD_STANDARDID;
	String JSLOT_NOFTHISDOC                  = "nofThisDoc";
	String JSLOT_SOURCEURL                   = "sourceURL";

	/**
	 * Nested path: globals.theRequest.resendInfo, with the id and counter one level further down
	 * in the next two constants.
	 */
	String JSLOT_GLB_RESENDINFO            = JSLOT_GLOBALS + DOT + "theRequest" + DOT + "resendInfo";
    String JSLOT_GLB_RESENDID              = JSLOT_GLOBALS + DOT + "theRequest" + DOT + "resendInfo" + DOT + "resendIdentification";
    String JSLOT_GLB_RESENDCOUNTER         = JSLOT_GLOBALS + DOT + "theRequest" + DOT + "resendInfo" + DOT + "resendCounter";
	/**
	 * Written out literally although it equals JSLOT_GLOBALS + DOT + JSLOT_INTERIORNOF, so
	 * renaming either piece does not update it.
	 */
	String JSLOT_G_INTERIORNOF               = "globals.interiorNOF";
	String JSLOT_INTERIORPP                  = "interiorPP";
	String JSLOT_INTERIORNOF                 = "interiorNOF";
	/**
	 * Two-level dotted names grouped by their first segment (db., pp., BC.).
	 */
	String JSLOT_ADVMSG                      = "db.advMsg";
	String JSLOT_DBINFO                      = "db.info";
	String JSLOT_DBHDLE                      = "db.hdle";	
	String JSLOT_ADVSUBJ                     = "db.subject";
	String JSLOT_PPMSG                       = "pp.msg";
	String JSLOT_PPNOFTREE                   = "pp.nofTree";
	String JSLOT_BCREQUEST                   = "BC.request";
	String JSLOT_BCRESPONSE                  = "BC.response";
	/* BCXML Specific */
	String JSLOT_RESPONSEOBJ                 = "responseObject";
	/* ***************** */
	
	/* Common to multiple formats */
	String JSLOT_COMMON_CLOSURE              = "common" + DOT + "closure";  // this path needs to match in cXML format code.
	/* ***************** */
			
	// ------ these constants are used to define local jslot variables only---------
	String JSLOT_CONTENTTREE                 = "contentTree";
	/**
	 * Names for local slot variables only; JSLOT_THEREQUEST and the others here repeat the second
	 * segment of the globals paths above.
	 */
	String JSLOT_OUTPUTDOC                   = "outputDoc";
	String JSLOT_THERNDOC                    = "theRNDoc";
	/**
	 * Same text as the segment inside JSLOT_GLOBALS_THEREQUEST, but that path is built from its
	 * own literal, not from this constant.
	 */
	String JSLOT_THEREQUEST                  = "theRequest";
	String JSLOT_THEMESSAGE                  = "theMessage";
	String JSLOT_THERESPONSE                 = "theResponse";
	String JSLOT_THEALERT                  	 = "theAlert";

	/**
	 * Slot names for message text, two descriptions, an error and a header root.
	 */
	String JSLOT_RNMSG                       = "rnmsg";
	String JSLOT_DESC1                       = "desc1";
	String JSLOT_DESC2                       = "desc2";
	String JSLOT_ERROR                       = "error";
	String JSLOT_RETHEADERROOT               = "retHeaderRoot";
    String JSLOT_SSLCLIENTCERTCHAIN          = "sslClientCertChain";

    /* Relative referenceds from the parent paths for later usage in @DESC tree */ 
	String JSLOT_GTSH                        = "globals.theMessage.specifics.headerfields";
	/**
	 * Literal paths that equal JSLOT_GLOBALS, JSLOT_THEMESSAGE and the DMZ_ key names joined by
	 * dots, but they are not built from those constants, so a rename does not reach them.
	 */
	String JSLOT_GTRR                        = "globals.theMessage.rawRequest";
	String JSLOT_GTTW                        = "globals.theMessage.tawInUse";
	String JSLOT_GTPL                        = "globals.theMessage.protocol";

    // Legacy
    String REPO_NONE = "None";
    /**
     * REPO_DTD and REPO_XSD match DOC_VALIDATE_DTD and DOC_VALIDATE_XSD; REPO_NONE reads None, not
     * the NONE of SCHEMA_VALDOCTYPE_NONE.
     */
    String REPO_DTD = "DTD";
    String REPO_XSD = "XSD";
    String REPO_RN_ACTION = "action";
    String REPO_RN_SIGNAL = "signal";

    // PIP Specific 
    String REPO_PRIVATEKEY = "privateKey";
    /**
     * Same value as AN_CFG_PRIVATE_KEY for the private key node.
     */
    String REPO_CREDENTIAL_NAME = "credentialName";

	/* Utilities */
	String BCEBXML_STR			= "BusinessConnect for ebXML";
	/**
	 * Lower-case role words, unlike ACTOR_INITIATOR and ACTOR_RESPONDER, which are capitalised.
	 */
	String INITIATOR_STR			= "initiator";
	String RESPONDER_STR			= "responder";
	/**
	 * Upper-case job states compared as exact strings; JOB_EXPIRED differs from RM_EXPIRED.
	 */
	String JOB_CANCELED			    = "CANCELED";	     
	String JOB_PENDING				= "PENDING";
	String JOB_COMPLETED			= "COMPLETED";
	String JOB_ERROR				= "ERROR";
	String JOB_EXPIRED				= "EXPIRED";
	String HIBEREXPIRY				= "expiry";
	
	/* Utilities / Admin concept lists */
	String INTERIOR_SUBJECT	= ".interior.";
	/**
	 * The combined names are written out although they equal joins of the parts: ASYNC_STR +
	 * NOTIFY_STR gives AsyncNotify, SYNC_STR + REQUESTRESPONSE_STR gives SyncRequestResponse.
	 */
	String REQUESTRESPONSE_STR   = "RequestResponse";
	String NOTIFY_STR					 = "Notify";
	String ASYNC_STR 						 = "Async";
	String SYNC_STR 					   = "Sync";
	String INTERIOR_STR 					  = "Interior";
	/**
	 * Changing ASYNC_STR, SYNC_STR, NOTIFY_STR or REQUESTRESPONSE_STR does not update these four
	 * literals.
	 */
	String ASYNCNOTIFY				 = "AsyncNotify";
	String SYNCNOTIFY 					 = "SyncNotify";
	String ASYNCREQUESTRESPONSE  = "AsyncRequestResponse";
	String SYNCREQUESTRESPONSE 	 		  = "SyncRequestResponse";
	/* ****** */
	
	/* Modes that are assigned to State Task rows */
	String TASK_ONETP                   = "OneTP";
	/**
	 * Mode names stored in task rows; each is compared as written, underscores included.
	 */
	String TASK_LISTOFTPS               = "ListOfTPs";
	String TASK_RETRY                   = "Retry";
	String TASK_ACK_RETRY               = "Ack_Retry";
	String TASK_RESPONSE_RETRY          = "Response_Retry";
	String TASK_ABORT                   = "Abort";
	String TASK_FILE_FOUND_REQ          = "File_Found_Request";
	String TASK_FILE_FOUND_RSP          = "File_Found_Response";
	String TASK_FILE_NOT_FOUND          = "File_Not_Found";
	String TASK_UNSUPPORTED_RESPONSE_TYPE = "UnsupportedResponseType";
	String TASK_SECURITY_ERROR          = "Security_Error";
	String TASK_PP_TIMEOUT	            = "PP_Response_Timeout";

	/* ***************************** */

	/* HTTP request related  */
	String AUX_1                        = "aux1";
	/**
	 * Ten generic field names numbered aux1 to aux10 with no gaps.
	 */
	String AUX_2                        = "aux2";
	String AUX_3                        = "aux3";
	String AUX_4                        = "aux4";
	String AUX_5                        = "aux5";
	String AUX_6                        = "aux6";
	String AUX_7                        = "aux7";
	String AUX_8                        = "aux8";
	String AUX_9                        = "aux9";
	String AUX_10                       = "aux10";
	
	/**
	 * UNKNOWN shares its value with EB_ERR_UNKNOWN_ERROR, and NONE with REPO_NONE and EB_SUT_NONE.
	 */
	String UNKNOWN                         = "Unknown";
	String NONE                         = "None";
	
	/**
	 * String.split treats its argument as a regular expression, where | means alternation, so
	 * splitting on this separator needs Pattern.quote or an escaped form; a plain indexOf search
	 * takes it literally.
	 */
	String OUTBOUND_TRANSPORT_SEP       = "|";
	
	// this is used to define constant for <node>_CDATA.value string items.  
	String CDATA                        = TAG_CDATA;
	/**
	 * DOTCDATA is "." + "_CDATA", so "content" + DOTCDATA gives content._CDATA.
	 */
	String DOTCDATA                     = DOT + TAG_CDATA;
	/* ***************************** */

	/* Java slot constants */

	String EC_SUPPLY_CHAIN_CODE_STR						= "Electronic Components";
	/**
	 * Supply chain code display strings compared as exact text, spaces included.
	 */
	String IT_SUPPLY_CHAIN_CODE_STR						= "Information Technology";
	String SM_SUPPLY_CHAIN_CODE_STR						= "Semiconductor Manufacturing";
		
	String INTERIOR_RESPONSE_TYPE_STR                        = "interior";
	/**
	 * SYNC_RESPONSE_TYPE_STR and ASYNC_RESPONSE_TYPE_STR equal SYNC_OP_STR and ASYNC_OP_STR.
	 */
	String SYNC_RESPONSE_TYPE_STR                            = "sync";
	String ASYNC_RESPONSE_TYPE_STR                           = "async";

	String USER_AGENT_NAME           = "Java1.1";
	/**
	 * The same header in two spellings: the standard Content-Type form and an upper-case form with
	 * an underscore.
	 */
	String CONTENT_TYPE              = "Content-Type";
	String CONTENT_TYPE_TAW          = "CONTENT_TYPE";

	
	/**
	 * Same value as CNET_AGENT further down.
	 */
	String CXML_AGENT                = "application/x-cxml-agent";
	
	// ShouldBe removed
	String FORMAT_TASK = "Format";
	/**
	 * Task and output-style names; RAWRNO_HEADERS contains spaces and a plus sign that are
	 * compared literally.
	 */
	String PARSE_TASK = "Parse";
	String RAWRNO = "raw-rno";
	String RAWRNO_HEADERS = "raw-rno + headers";
	String PRETTY_PRINT = "pretty-print";
	
	/* Tasks Constants */
	String TASK_IGNORE	 				 = "Ignore";
	/**
	 * TASK_ERROR equals EB_MESSAGE_ORDER_ERROR_STATUS and MSGTYPE_ERROR.
	 */
	String TASK_SUCCESS	 				 = "Success";
	String TASK_ERROR	 				 = "Error";

	
	/**
	 * XML_PLACEHOLDER is the text xxx, used as a filler element or attribute name.
	 */
	String ATTRIBUTENODE = "AttributeNode";
	String XML_PLACEHOLDER = "xxx";

	/**
	 * Cluster id as the string "0", not an int.
	 */
	String CLUSTER_ZERO 		 = "0";

	/* * Admin Constants */

	String INTERIOR_TKN = ".interior.";

	/**
	 * Suffix starting with a dot, for a subject such as x.NOF; INTERIOR_SUBJECT and INTERIOR_TKN
	 * carry dots on both sides, so "a.interior.b".contains(".interior.") is true while
	 * "a.interiorx" does not match.
	 */
	String NOF_TKN = ".NOF";

	
	// Outbound Transports
	String OVERRIDE_HOST_DOC_VALIDATION      = "OverrideHostDocumentValidation";
	/**
	 * Doc validation style values are capitalised (None, DTD, XSD), matching the REPO_ forms
	 * rather than SCHEMA_VALDOCTYPE_NONE.
	 */
	String OVERRIDE_DOC_VALIDATION           = "OverrideDocumentValidation";
	String DOC_VALIDATE_STYLE                = "DocValidationStyle";
	String DOC_VALIDATE_NONE                 = "None";
	String DOC_VALIDATE_DTD                  = "DTD";
	String DOC_VALIDATE_XSD                  = "XSD";

	/**
	 * The placeholder is wrapped in dollar signs inside a Tag element, so a replace of that exact
	 * token inserts the parsed message without touching other text; the preamble uses single
	 * quotes.
	 */
	String SEND_PARSED_INDICATOR = "<?xml version='1.0' ?><Tag>" +
							"$PLACE_HOLDER_FOR_PARSED_MESSAGE$</Tag>";

	/**
	 * Display values for the sync-or-async choice; each is compared as a whole phrase, spaces
	 * included.
	 */
	String SYNC_OR_ASYNC_TYPE 		=	"syncOrAsync";
	String ALLOW_SYNC_ONLY 			=	"Allow Sync Only";
	String ALLOW_BOTH 			=	"Allow Both";
	String ALLOW_ASYNC_ONLY 			=	"Allow Async Only";
	String OPERATION_TYPE =		"operationType"	;
	/**
	 * Capitalised role attribute names, distinct from the lower-case initiatingRole and
	 * respondingRole node names.
	 */
	String INITIATOR_ROLE =		"InitiatorRole";	
	String RESPONDER_ROLE         =		"ResponderRole";
	String GUI_USERNAME	  =	"userName";
	String GUI_XMLDOCTYPE		  =	"XMLDocType";
	String GUI_MAXPRIVATEPROCESSWAIT	  =	"maxPrivateProcessWaitTime";
	String GUI_ROOTXMLElEMENTNAME					="actionDocType";
	
	String GUI_Name ="name";
	String TP_OUTBOUND_STANDARD = "";
	String TP_OUTBOUND_ADMINISTRATION = "Error";
	String HACK_ATTACHMENT = "____attachment____";
	/**
	 * Status codes and phrases as strings; CONNECTION_SUCCESSCODE and MSG equal HTTP_SUCCESS_CODE
	 * and MSG.
	 */
	String CONNECTION_ACCEPTEDCODE = "201";
	String CONNECTION_ACCEPTEDMSG = "Accepted";
	/**
	 * CONNECTION_REFUSEDCODE is a 3xx code held as text; it has no paired message constant.
	 */
	String CONNECTION_SUCCESSCODE = "200";
	String CONNECTION_SUCCESSMSG = "OK";
	String CONNECTION_REFUSEDCODE = "300";
	String ENCRYPTED = "encrypted";

	/**
	 * 7200000 is 2 × 3600000, twice DEFAULT_TIME_TO_LIVE, when read in the same milliseconds.
	 */
	int TWOHOUR_WAIT      = 7200000;
	/**
	 * 600000 is 3600000 / 6, one sixth of DEFAULT_TIME_TO_LIVE in the same unit.
	 */
	int TENMINS_WAIT      = 600000;

	String CFG_OOB_RESPONSE = "bccxml.accept.outofband.response";
	/**
	 * Custom header names start with x-CXML-; header lookups must match the reader's case rules.
	 */
	String RESPONSE_TYPE_IND = "x-CXML-Response-Type";
	String CNET_AGENT = "application/x-cxml-agent";
	String CXML_VERSION_IND = "x-CXML-Version";
	String ALL = "all";

	/**
	 * ALL, ANY and FIRST are lower-case selector words compared as exact strings.
	 */
	String ANY = "any";
	String FIRST = "first";
	/**
	 * PROP_PUNCH_URL_ENCODE, PROP_SEND_MULTIPLE_TO and PROP_SEND_MULTIPLE_FROM hold the same
	 * strings as REPO_PUNCHENC, REPO_SENDMULTITO and REPO_SENDMULTIFROM.
	 */
	String PROP_PUNCH_URL_ENCODE = "punchEnc";
	String PROP_SEND_MULTIPLE_TO = "sendMultiTo";
	String PROP_SEND_MULTIPLE_FROM = "sendMultiFrom";
	String PROP_DOCTYPE_SYSTEMID_PUNCHOUTORDERMSG = "cxml.doctype.systemid.punchoutordermessage";
	/**
	 * Allowed values of the system-id property above: long or short.
	 */
	String SYSTEM_ID_LONG = "long";
	String SYSTEM_ID_SHORT = "short";
	String RESPONDER_ACK         ="RESPONDER.ACK";
	String VERSION                ="cXML-Version";
	String HEADER                 ="cXML-Header";
	String CONTENT                ="cXML-Content";
	String MIME_HEADER_CTE        ="Content-Transfer-Encoding";
	/**
	 * The authentication mode property and its four values; TP_AUTHENTICATION_DS equals
	 * REPO_DIGITAL_SIGNATURE and ELEM_DIGITALSIG.
	 */
	String PROP_TP_AUTHENTICATION = "tpAuthenticationMode";
	String TP_AUTHENTICATION_NONE = "None";
	String TP_AUTHENTICATION_SHAREDSECRET = "SharedSecret";
	String TP_AUTHENTICATION_MAC = "MAC";
	String TP_AUTHENTICATION_DS = "DigitalSignature";
	/**
	 * Secret key and its creation and expiry dates, kept as one set for the partner and one for
	 * the host.
	 */
	String PROP_TP_SECRETKEY = "tpSecretKey";
	String PROP_TP_SS_CREATION_DT = "tpSharedSecretCreationDate";
	String PROP_TP_SS_EXPIRY_DT = "tpSharedSecretExpiryDate";
	String PROP_HOST_SECRETKEY = "hostSecretKey";
	String PROP_HOST_SS_CREATION_DT = "hostSharedSecretCreationDate";
	String PROP_HOST_SS_EXPIRY_DT = "hostSharedSecretExpiryDate";
	/**
	 * Property keys for profile response options; the direct punchout mode takes the DP_AUTH_MODE_
	 * values below.
	 */
	String PROP_PROFRESP_ENABLE_ATTS = "enableAttachmentInOR";
	String PROP_PROFRESP_ENABLE_CHANGE = "enableChangeInOR";
	String PROP_PROFRESP_ENABLE_DP = "enableDirectPunchout";
	String PROP_PROFRESP_DP_AUTH_MODE = "directPunchoutAuthMode";
	String PROP_PROFRESP_DP_URL = "directPunchoutURL";
	/**
	 * DP_AUTH_MODE_CERT contains a space, which is part of the compared value.
	 */
	String DP_AUTH_MODE_NONE = "None";
	String DP_AUTH_MODE_MAC = "MAC";
	String DP_AUTH_MODE_CERT = "Digital Certificate";
	String XML  =                "xml";
	String CXML_PART_BOUNDARY  = "CXML-part-boundary";
	/**
	 * Repository node names for the DTD kinds; each dtd node pairs with one REPO_TRANS_ITEM file
	 * name below.
	 */
	String REPO_NODE_ACTIONDOCTYPE = "actionDocType";
	String REPO_NODE_XMLVALIDATIONTYPE = "XMLValidationType";
	String REPO_NODE_CXMLDTD = "dtd";
	String REPO_NODE_FULFILLDTD = "fulfilldtd";
	String REPO_NODE_CATALOGDTD = "catalogdtd";
	String REPO_NODE_INVOICEDETAILDTD = "invoicedetaildtd";
	String REPO_NODE_PAYMENTREMITTANCE_DTD = "paymentremittancedtd";

	//repository Related

	String REPO_TRANS_VALIDATIONDTD = "validationDTD";
	/**
	 * DTD file names, case as written, for the nodes above.
	 */
	String REPO_TRANS_ITEM_CXMLDTD = "cXML.dtd";
	String REPO_TRANS_ITEM_FULFILLDTD = "Fulfill.dtd";
	String REPO_TRANS_ITEM_CATALOGDTD = "Catalog.dtd";
	String REPO_TRANS_ITEM_INVOICEDETAILDTD = "InvoiceDetail.dtd";
	String REPO_TRANS_ITEM_PAYMENTREMITTANCEDTD = "PaymentRemittance.dtd";
	/**
	 * REPO_SENDMULTIFROM, REPO_SENDMULTITO and REPO_PUNCHENC hold the same strings as the PROP_
	 * keys above.
	 */
	String REPO_URLHOST = "urlHost";
	String REPO_DEFAULTVERSION = "defaultVersion";
	String REPO_NOTIFYRESPONSEURL = "notifyResponseURL";
	String REPO_SENDMULTIFROM = "sendMultiFrom";
	String REPO_SENDMULTITO = "sendMultiTo";
	String REPO_SUPPLIERSETUPURL = "supplierSetupURL";
	String REPO_PUNCHENC = "punchEnc";
  

	/**
	 * Same value as AN_MSGORDER.
	 */
	String POLLER_MESSAGEORDER = "messageOrder";
	
	/**
	 * Message order states; Waiting equals PP_WAITING and Error equals TASK_ERROR.
	 */
	String EB_MESSAGE_ORDER_WAITING_STATUS = "Waiting";
	String EB_MESSAGE_ORDER_ERROR_STATUS = "Error";
	String EB_MESSAGE_ORDER_TIMEOUT_STATUS = "Timeout";
	String EB_MESSAGE_ORDER_EXPIRING_STATUS = "Expiring";

	/**
	 * Host property key for the expiring-message queue.
	 */
	String EB_GRM_PROP_HOST_EXPIRING_TIME = "expireQueue";
	
	/**
	 * EBXML Related Constants
	 */
	String NAMESPACE_SOAP_ID	= "SOAP-ENV";
	/**
	 * Prefixes used in qualified names and in the XPointer strings below; each must be bound to
	 * its URI in the document being searched or built.
	 */
	String NAMESPACE_XSI_ID		= "xsi";
	String NAMESPACE_EBXML_ID	= "eb";
	String NAMESPACE_DSIG_ID	= "ds";
	String NAMESPACE_XLINK_ID	= "xlink";
	String NAMESPACE_XML_ID     = "xml";
	String NAMESPACE_EB_BPSS_ID = "bpsrcptack";
	String NAMESPACE_EB_BPSS_EX_ID = "bpex";
	/**
	 * In DOM, attributes named xmlns or xmlns:prefix belong to the xmlns namespace held in
	 * NAMESPACE_XML_URI, so setAttributeNS with this prefix must pass that URI.
	 */
	String NAMESPACE_NAMESPACE_ID		= "xmlns";
	/**
	 * Namespace URIs are compared as exact strings, so any change of case or of a single character
	 * breaks matching.
	 */
	String NAMESPACE_EBXML_URI 	= "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
	String NAMESPACE_XLINK_URI 	= "http://www.w3.org/1999/xlink";
	String NAMESPACE_DSIG_URI  	= "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * This is the namespace for xmlns attributes, not the one bound to the xml prefix, even though
	 * the constant's name says XML.
	 */
	String NAMESPACE_XML_URI    = "http://www.w3.org/2000/xmlns/";
	String NAMESPACE_EB_BPSS_URI = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS";
	String NAMESPACE_EXCEPTION_URI = "Exception.xsd";
	String NAMESPACE_SOAP_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";
	
	/**
	 * A schemaLocation value is a list of namespace and location pairs separated by whitespace;
	 * the two values below each put one space between the namespace and the location.
	 */
	String ENV_ATTR_SCHEMA_LOC = "schemaLocation";
	/**
	 * Pairs NAMESPACE_SOAP_ENV_URI with the envelope schema location.
	 */
	String ENV_ATTR_SCHEMA_LOC_VALUE = NAMESPACE_SOAP_ENV_URI + " " + "http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd";
	String EB_ENV_ATTR_SCHEMA_LOC_VALUE = NAMESPACE_EBXML_URI+ " " + "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
	/**
	 * Qualified fault codes built from the SOAP-ENV prefix; they resolve only where that prefix is
	 * bound to NAMESPACE_SOAP_ENV_URI.
	 */
	String SOAP_FAULT_CLIENT = NAMESPACE_SOAP_ID + ":Client";
	String SOAP_FAULT_VERSIONMISMATCH	      = NAMESPACE_SOAP_ID + ":VersionMismatch";
	String SOAP_FAULT_MUSTUNDERSTAND      = NAMESPACE_SOAP_ID + ":MustUnderstand";
	String SOAP_FAULT_SERVER	      = NAMESPACE_SOAP_ID + ":Server";
	
	/**
	 * The unit of 60 is not stated here; check its reader before comparing it with
	 * DEFAULT_TIME_TO_LIVE.
	 */
	int EB_TIMETOLIVE_DEFAULT = 60;

	/**
	 * An XPointer xmlns() part binds a prefix for the xpointer() expression that follows; this one
	 * is a literal, while the ebXML one below is built from NAMESPACE_EBXML_ID and
	 * NAMESPACE_EBXML_URI.
	 */
	String XPTR_NS_SOAP                     = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)";
	/**
	 * Gives xmlns(eb=…) using the message header URI, matching the eb prefix used in the paths
	 * below.
	 */
	String XPTR_NS_EBXML        = "xmlns(" + NAMESPACE_EBXML_ID + "=" + NAMESPACE_EBXML_URI + ")"; 
	
	/**
	 * XPTR_ENV opens xpointer( and stops at Envelope/ with no closing parenthesis; the body,
	 * header and message header prefixes below extend it, and each _E constant adds an element
	 * name plus the closing parenthesis.
	 */
	String XPTR_ENV             = "xpointer(//"+ NAMESPACE_SOAP_ID + STR_COLON +  "Envelope/";
	/**
	 * XPTR_ENV + SOAP-ENV:Body/.
	 */
	String XPTR_BODY            = XPTR_ENV + NAMESPACE_SOAP_ID + STR_COLON +  "Body/";
	String XPTR_HEADER          = XPTR_ENV + NAMESPACE_SOAP_ID + STR_COLON +  "Header/";
	/**
	 * XPTR_HEADER + eb:MessageHeader/, the base for the elements inside the message header.
	 */
	String XPTR_MSGHEADER       = XPTR_HEADER + NAMESPACE_EBXML_ID + STR_COLON +  "MessageHeader/";
	
	/**
	 * Example: XPTR_ACKREQ_E expands to
	 * xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/eb:AckRequested), reaching a direct child of
	 * the SOAP Header, while the From, To and Service paths go one level deeper through
	 * MessageHeader.
	 */
	String XPTR_ACKREQ_E		= XPTR_HEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "AckRequested)";
	String XPTR_From_E			= XPTR_MSGHEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "From)";
	String XPTR_To_E			= XPTR_MSGHEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "To)";
	String XPTR_Service_E		= XPTR_MSGHEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "Service)";
	String XPTR_ACTION_E		= XPTR_MSGHEADER + NAMESPACE_EBXML_ID + STR_COLON +  "Action)";
	String XPTR_DUPELIM_E		= XPTR_MSGHEADER + NAMESPACE_EBXML_ID + STR_COLON +  "DuplicateElimination)";
	String XPTR_MANIFEST_E		= XPTR_BODY + NAMESPACE_EBXML_ID + STR_COLON +  "Manifest)";
	String XPTR_MSGORDER_E		= XPTR_HEADER + NAMESPACE_EBXML_ID + STR_COLON +  "MessageOrder)";
	/**
	 * Role sits under From or To, so these add one more eb: step before the closing parenthesis.
	 */
	String XPTR_FROMROLE_E		= XPTR_MSGHEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "From/" + NAMESPACE_EBXML_ID + STR_COLON +  "Role)";
	String XPTR_TOROLE_E			= XPTR_MSGHEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "To/" + NAMESPACE_EBXML_ID + STR_COLON +  "Role)";
	String XPTR_SYNCREPLY_E			= XPTR_HEADER +  NAMESPACE_EBXML_ID + STR_COLON +  "SyncReply)";
	String XPTR_TIMETOLIVE_E		= XPTR_MSGHEADER + NAMESPACE_EBXML_ID + STR_COLON + "MessageData/" + NAMESPACE_EBXML_ID + STR_COLON + "TimeToLive)";
	String XPTR_REFTOMESSAGEID_E	= XPTR_MSGHEADER + NAMESPACE_EBXML_ID + STR_COLON + "MessageData/" + NAMESPACE_EBXML_ID + STR_COLON + "RefToMessageId)";
	String XPTR_MESSAGEDATA_E       = XPTR_MSGHEADER + NAMESPACE_EBXML_ID + STR_COLON + "MessageData)";
	/**
	 * Uses the ds prefix, so an xmlns() part binding ds to NAMESPACE_DSIG_URI must come first.
	 */
	String XPTR_DS_SIGNATURE_E      = XPTR_HEADER + NAMESPACE_DSIG_ID + STR_COLON + "Signature)";
	
	/**
	 * We use this Flag to be indicate the thread which is used to send sync response. 
	 */
	String              SYNC_RESPONSE_FLAG  = "_SYNC_RESPONSE";

	// EBXML Default
	String DEFAULT_OP_ID = "<Unknown>";
	
	//Default : When set to true, sync reply is sent
	String  EB_CFG_SYNCREPLY_CHECK_RELAXED = "ebxml.syncresponse.syncreply.check.relaxed";
}
