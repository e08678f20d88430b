package com.tibco.ax.fw.runtime.impl;

/**
 * <code>RuntimeConstants</code> interface specifies constants defining the
 * runtime. Runtime uses these constants when performing runtime
 * operations and when creating/updating/analyzing/searching execution
 * data.
 */
// CS:OFF
public interface RuntimeConstants {

	/**
	 * Result codes are kept as strings, not ints. "300" is the default for the synchronous error
	 * path and is distinct from the general "500".
	 */
	public static final String DEFAULT_SUCCESS_CODE = "200";
	public static final String DEFAULT_SYNC_ERROR_CODE = "300";
	public static final String DEFAULT_ERROR_CODE = "500";
	public static final  String DEFAULT_SUCCESS_MSG = "OK";
	public static final  String DEFAULT_ERROR_MSG = "Internal System Error";
	public static final  String DEFAULT_ERROR_OPID = "Error";
	
	/**
	 * Ends in a dot, so it reads as a key prefix to which a further name is appended, not as a
	 * complete property key.
	 */
	public static final String EXTENSION_PROPERTY = "gateway.runtime.extension.class.";
	
	/** FESI script handler implementation class name **/
	public static final String FESI_SCRIPT_IMPL_CLASSNAME = "com.tibco.ax.fw.runtime.util.FesiScriptHandler";

	/**
	 * FESI_SCRIPT_IMPL_CLASSNAME is held as a string rather than a class literal, so this
	 * interface compiles and loads whether or not that class is present. This text covers the case
	 * where it is not.
	 */
	public static final String NO_FESI_LIBRARY_ERROR = "FESI Script Library is not installed.";
	
	/** INBOUND message direction */
	public static final int MSG_DIRECTION_IB		= 0x01;
	/** OUTBOUND message direction */
	public static final int MSG_DIRECTION_OB		= 0x02;

    /**
     * Text forms of the direction flags: "Inbound" goes with MSG_DIRECTION_IB (0x01) and
     * "Outbound" with MSG_DIRECTION_OB (0x02).
     */
    public static final String MSG_DIRECTION_STR_IB    = "Inbound";
	public static final String MSG_DIRECTION_STR_OB    = "Outbound";

	/** Hibernate processing hint */
	public static final int HINT_HYBERNATE = 0x01;
	/** SynchronousAcknowledgement processing hint */
	public static final int HINT_SYNC_ACK  = 0x02;
	/** AsynchronousAcknowledgement processing hint */
	public static final int HINT_ASYNC_ACK = 0x04;
	/** Continue processing hint */
	public static final int HINT_CONTINUE  = 0x08;
	/** Checkpoint processing hint */
	public static final int HINT_CHKPT     = 0x10;
	/** Loop back processing hint */
	public static final int HINT_LOOP      = 0x20;
	/** End processing hint */
	public static final int HINT_END       = 0x40;
	/** Error processing hint */
	public static final int HINT_ERROR     = 0x80;
	/** Synchronous Transport invocation processing hint */
	public static final int HINT_SYNC_TR   = 0x100;
	/** Separate thread should be used for processing of the messages processing hint */
	public static final int HINT_SEPARATE_THREAD = 0x200;
	/** Route the messages processing hint */
	public static final int HINT_ROUTE     = 0x400;

	/** HTTP transport type */
	public static final String TR_TYPE_HTTP = "HTTP";
	/** HTTPS transport type */
	public static final String TR_TYPE_HTTPS = "HTTPS";
	/** HTTPSCA transport type */
	public static final String TR_TYPE_HTTPS_CA = "HTTPSCA";
	/** EMAIL transport type */
	public static final String TR_TYPE_EMAIL = "EMAIL";
	/** FTP Get transport type */
	public static final String TR_TYPE_FTP_GET = "FTPGET";
	/** SFTP Daemon transport type */
	public static final String TR_TYPE_SFTPD = "SFTPD";
	/** FTPS Daemon transport type */
	public static final String TR_TYPE_FTPD = "FTPD";
	/** FILE transport type */
	public static final String TR_TYPE_FILE = "FILE";
	/** SFWS transport type */
	public static final String TR_TYPE_SFWS = "SFWS";
	/** RVCM transport type */
	public static final String TR_TYPE_RVCM = "RV";
	/** JMS transport type */
	public static final String TR_TYPE_JMS = "JMS";
	/** PX transport type */
	public static final String TR_TYPE_PX = "PX";
	/** TCM transport type */
	public static final String TR_TYPE_TCM = "TCM";
	
	/** Host header for HTTP/S based transports */
	public static final String HTTP_HOSTHEADER = "Host";

	/** RVCM transport indicator in destination URI */
	public static final String BO_COMM_TR_RV = "RV";
	/** JMS transport indicated in destination URI */
	public static final String BO_COMM_TR_JMS = "JMS";
	/** FILEtransport indicated in destination URI */
	public static final String BO_COMM_TR_FILE = "FILE";
	/** SOAPJMS transport indicated in destination URI */
    public static final String BO_COMM_TR_SOAPJMS = "SOAPJMS-";

    /** Default smart ID for JMS transport */
	public static final String BO_COMM_TR_JMS_DEF_SMARTID = "smartID";
	/** Default operation ID for JMS transport */
	public static final String BO_COMM_TR_JMS_DEF_OPID = "operationID";

	/** Default correlation hint for the JMS transport */
	public static final String BO_COMM_TR_JMS_DEF_CORRELATIONID = "global";
	
	/** Quality of service for JMS transport is TOPIC */
	public static final String QOS_TOPIC = "Topic";

	/** Quality of service for JMS transport is QUEUE */
	public static final String QOS_QUEUE = "Queue";
	
	// Error codes
	/** Hibernate failure in the outbound op tree */	
	public static final String ERRCODE_OB_HIBERNATE_FAILED = "OB-HIBER";
	/** Resurrect failure in the outbound op tree */	
	public static final String ERRCODE_OB_RESSURECT_FAILED = "OB-RESURRECT";
	/** Hibernate update failure in the outbound op tree */
    public static final String ERRCODE_OB_HIBERUPDATE_FAILED = "OB-HIBER-UPDATE";
    /** Hibernate remove failure in the outbound op tree */
    public static final String ERRCODE_OB_HIBERREMOVE_FAILED = "OB-HIBER-REMOVE";
    	
	/** Error code indicating data mapping operation. It is usually set by the operation
	 * preprocessor when it fails to find data mapping to change metadata */
	public static final String OPINVOKE_DATAMAPPING_ERRORCODE = "DATAMAPPING_ERRORCODE";
	/** Error message indicating data mapping operation. It is usually set by the operation
	 * preprocessor when it fails to find data mapping to change metadata */
	public static final String OPINVOKE_DATAMAPPING_ERRORMSG = "DATAMAPPING_ERRORMSG";

	/** AS1 transport type */
	public static final String MS_TYPE_AS1 = "AS1";

	
	/// HTTP destination data mapping ids 
	/** AS2_HTTP transport type */
	public static final String MS_TYPE_AS2_HTTP = "AS2_HTTP";
	/** AS2_HTTPS transport type */
	public static final String MS_TYPE_AS2_HTTPS = "AS2_HTTPS";
	/** AS2_HTTPSCA transport type */
	public static final String MS_TYPE_AS2_HTTPSCA = "AS2_HTTPSCA";
	/** ebXML-MS transport type */
	public static final String MS_TYPE_EBXML = "ebXML-MS";
	/** HTTP transport type */
	public static final String MS_TYPE_HTTP = "HTTP";
	/** HTTPS transport type */
	public static final String MS_TYPE_HTTPS = "HTTPS";
	/** HTTPSCA transport type */
	public static final String MS_TYPE_HTTPSCA = "HTTPSCA";

	/// non HTTP destination data mapping ids
	/** FILE transport type */
	public static final String MS_TYPE_FILE = "FILE";
	/** FTP transport type */
	public static final String MS_TYPE_FTP = "FTP";
	/** SFWS transport type */
	public static final String MS_TYPE_SFWS = "SFWS";
	/** SFWS_FROM_POLLER transport type */
	public static final String MS_TYPE_SFWS_FROM_POLLER = "SFWS_POLLED";
	/** FTPS transport type */
	public static final String MS_TYPE_FTPS = "FTPS";
	/** SSHFTP transport type */
	public static final String MS_TYPE_SSHFTP = "SSHFTP";
	/** SFTPD transport type */
	public static final String MS_TYPE_SFTPD = "SFTPD";
	/** FTPD transport type */
	public static final String MS_TYPE_FTPD = "FTPD";
	/** EMAIL transport type */
	public static final String MS_TYPE_EMAIL = "EMAIL";
	/** EMAIL_ATTACHMENT transport type */
	public static final String MS_TYPE_EMAIL_ATTACHMENT = "EMAIL_ATTACHMENT";
	/** PX transport type */
	public static final String MS_TYPE_PX = "PX";
	/** TCM transport type */
	public static final String MS_TYPE_TCM = "TCM";

	/** gatewayProperties/server/isDMZ */
	public static final String PROP_ISDMZ = "gatewayProperties/server/isDMZ";
	/** gatewayProperties/server/isMSH */
	public static final String PROP_ISMSH = "gatewayProperties/server/isMSH";
	/** gatewayProperties/server/isBMH */
	public static final String PROP_ISBMH = "gatewayProperties/server/isBMH";

	/** gatewayProperties/isDMZDecoupled */
	public static final String PROP_ISDMZ_DECOUPLED = "gatewayProperties/isDMZDecoupled";
	/** gatewayProperties/isBMHDecoupled */
	public static final String PROP_ISBMH_DECOUPLED = "gatewayProperties/isBMHDecoupled";
	
	/** Server prefix **/
	public static final String PROP_SERVER_PREFIX = "gatewayProperties/server/prefix";
	
	/** Server installationName **/
	public static final String PROP_SERVER_NAME = "gatewayProperties/server/installationName";
	
	/** Server DMZ MSH hostPort **/
	public static final String PROP_SERVER_DMZ_FCP_HOSTPORT = "gatewayProperties/server/fcpHostPort";

	/** BC Server level shared directory */
	public static final String PROP_SERVER_SHARED_DIR = "gatewayProperties/server/bc.shared.dir";

	/** BC Server level local/tmp folder name */
	public static final String PROP_SERVER_LOCAL_TMP = "gatewayProperties/server/bc.local.tmp";

	/** Gateway Large File Location*/
	public static final String PROP_SERVER_LARGE_DIR = "gatewayProperties/transports/public/largeFileLocation";
	
	/** Engine directory */
	public static final String PROP_SERVER_ENGINE_DIR = "Engine.Dir";

	/** Intercomponent transport relay-ssuffix */
	public static final String PROP_MSHBMH_RELAY_SUFFIX = "gatewayProperties/transports/Intercomponent/bmh/relay-ssuffix";
	/** Intercomponent transport userexit-ssuffix */
	public static final String PROP_MSHBMH_USEREXIT_SUFFIX = "gatewayProperties/transports/Intercomponent/bmh/userexit-ssuffix";
	/** Intercomponent transport miscmsg-ssuffix */
	public static final String PROP_MSHBMH_MISCMSG_SUFFIX = "gatewayProperties/transports/Intercomponent/bmh/miscmsg-ssuffix";
	/** Intercomponent transport alerter-ssuffix */
	public static final String PROP_MSHBMH_HALERT_SUFFIX = "gatewayProperties/transports/Intercomponent/bmh/alerter-ssuffix";
	/** Intercomponent transport resend-ssuffix */
	public static final String PROP_MSHBMH_RESEND_SUFFIX = "gatewayProperties/transports/Intercomponent/bmh/resend-ssuffix";
	/** Intercomponent transport message-ssuffix - DMZMSH */
	public static final String PROP_DMZMSH_MSG_SUFFIX = "gatewayProperties/transports/Intercomponent/dmzmsh/message-ssuffix";

	
	/** Intercomponent transport message-ssuffix */
	public static final String PROP_MSHBMH_MSG_SUFFIX = "gatewayProperties/transports/Intercomponent/mshbmh/ibmessage-ssuffix";
	/** Intercomponent transport message-ssuffix */
	public static final String PROP_BMHMSH_MSG_SUFFIX = "gatewayProperties/transports/Intercomponent/mshbmh/obmessage-ssuffix";
	/** Synchronous Ack message mapper wait duration */
	public static final String PROP_MSHBMH_WAIT_DURATION = "gatewayProperties/transports/Intercomponent/mshbmh/waitDuration";

	/** Short ack wait duration - MSH-DMZ **/
	public static final String PROP_DMZMSH_SHORT_ACK_WAIT_DURATION = "gatewayProperties/transports/Intercomponent/dmzmsh/shortAckWait";

	/** FTP startup delay **/
	public static final String PROP_FTP_STARTUP_DELAY = "gatewayProperties/transports/public/FTP/delayStartup";
	
	/** Intercomponent network name */
	public static final String MSH_NETWORK = "gatewayProperties/transports/Intercomponent/msh/network";
	/** Intercomponent service name */
	public static final String MSH_SERVICE = "gatewayProperties/transports/Intercomponent/msh/service";
	/** Intercomponent daemon name */
	public static final String MSH_DAEMON = "gatewayProperties/transports/Intercomponent/msh/daemon";

	/** Intercomponent network name */
	public static final String BMH_NETWORK = "gatewayProperties/transports/Intercomponent/bmh/network";
	/** Intercomponent service name */
	public static final String BMH_SERVICE = "gatewayProperties/transports/Intercomponent/bmh/service";
	/** Intercomponent daemon name */
	public static final String BMH_DAEMON = "gatewayProperties/transports/Intercomponent/bmh/daemon";
	
	/** Intercomponent network name */
    public static final String DMZ_NETWORK = "gatewayProperties/transports/Intercomponent/dmz/network";
    /** Intercomponent service name */
    public static final String DMZ_SERVICE = "gatewayProperties/transports/Intercomponent/dmz/service";
    /** Intercomponent daemon name */
    public static final String DMZ_DAEMON = "gatewayProperties/transports/Intercomponent/dmz/daemon";
    
	/** backoffice/RVCMQ/network name */
	public static final String PP_RVCMQ_NETWORK = "gatewayProperties/transports/backoffice/RVCMQ/network";
	/** backoffice/RVCMQ/service name */
	public static final String PP_RVCMQ_SERVICE = "gatewayProperties/transports/backoffice/RVCMQ/service";
	/** backoffice/RVCMQ/daemon name */
	public static final String PP_RVCMQ_DAEMON = "gatewayProperties/transports/backoffice/RVCMQ/daemon";

	
	/** Default driver */
	public static final String PROP_CONFIGSTORE_PROP_DBDRIVER = "bc.repo.db.driver";
	/** Default DB URL */
	public static final String PROP_CONFIGSTORE_PROP_DBURL = "bc.repo.db.url";
	/** Default DB user */
	public static final String PROP_CONFIGSTORE_PROP_DBUSER = "bc.repo.db.user";
	/** Default DB password */
	public static final String PROP_CONFIGSTORE_PROP_DBPSWD = "bc.repo.db.password";
	/** Default DB vendor */
	public static final String PROP_CONFIGSTORE_PROP_DBVENDOR = "bc.repo.db.vendor";
	/** Default extension implemented */
	public static final String PROP_CONFIGSTORE_PROP_DBEXT = "bc.repo.impl.om.extension";

	/**
	 * Unlike the bc.repo.* keys around it, this engine-name key has no gatewayProperties/server/
	 * counterpart.
	 */
	public static final String PROP_ENGINE_NAME = "bc.enginename";
	/** Jurisdiction enforcement flag */
	public static final String PROP_CONFIGSTORE_PROP_JURISDICTION = "bc.jurisdiction.enforce";
	/** Default driver */
	public static final String PROP_SERVER_DBDRIVER = "gatewayProperties/server/bc.repo.db.driver";
	/** Default DB URL */
	public static final String PROP_SERVER_DBURL = "gatewayProperties/server/bc.repo.db.url";
	/** Default DB user */
	public static final String PROP_SERVER_DBUSER = "gatewayProperties/server/bc.repo.db.user";
	/** Default DB password */
	public static final String PROP_SERVER_DBPSWD = "gatewayProperties/server/bc.repo.db.password";
	/** Default DB vendor */
	public static final String PROP_SERVER_DBVENDOR = "gatewayProperties/server/bc.repo.db.vendor";
	/** Default extension implemented */
	public static final String PROP_SERVER_DBEXT = "gatewayProperties/server/bc.repo.impl.om.extension";
	/** Jurisdiction enforcement flag */
	public static final String PROP_SERVER_JURISDICTION = "gatewayProperties/server/bc.jurisdiction.enforce";
	  
	/** User hook class's name */
	public static final String PROP_USER_HOOK_CLASSNAME = "bc.user.hook.classname";
	
	/** Bootstrap store database config file name */
	public static final String PROP_CONFIGSTORE_FILENAME = "BC.properties";

	/** Backoffice FILE transport root folder */
	public static final String PROP_BO_TR_FILE_ROOT = "gatewayProperties/transports/backoffice/FILE/baseDirectory";

	/** Skip content storage if the total message destination size is greater than the threshold */
	public static final String PROP_PUBLIC_TR_THRESHOLD_SIZE = "gatewayProperties/transports/public/skipContentThreshold";

	/** Gateway FILE transport root folder */
	public static final String PROP_PUBLIC_TR_FILE_ROOT = "gatewayProperties/transports/public/FILE/baseDirectory";

	/** Gateway FILE transport error folder */
	public static final String PROP_PUBLIC_TR_FILE_ERROR_ROOT = "gatewayProperties/transports/public/FILE/errorDirectory";

	/** max threads to be used to invoke the runtime */
	public static final String PROP_SERVICE_THREADPOOL_MAX_THREADS = "gateway.service.threadpool.maxthreads";
	
	/** Interior Web Engine Secure port property */
	public static final String PROP_INTERIOR_WEB_ENGINE_SECURE_PORT = "tibco.env.InteriorWebEngineSecurePort";
	/** Interior Web Engine Plain port property */
	public static final String PROP_INTERIOR_WEB_ENGINE_PLAIN_PORT = "tibco.env.InteriorWebEnginePlainPort";
	/** Interior Web Engine Host property */
	public static final String PROP_INTERIOR_WEB_ENGINE_HOST = "tibco.env.InteriorWebEngineHost";
	/**
	 * Port value 0 marks a listener as disabled. Every plain-port default below is set to it, so
	 * by default only the secure ports carry a real number.
	 */
	public static final int DEFAULT_WEB_ENGINE_DISABLE_PORT = 0;

	/** Interior Web Engine Secure port for Shared Server */
	public static final int DEFAULT_SS_INTERIOR_WEB_ENGINE_SECURE_PORT = 6703;
	/** Interior Web Engine Plain port for Shared Server */
	public static final int DEFAULT_SS_INTERIOR_WEB_ENGINE_PLAIN_PORT = DEFAULT_WEB_ENGINE_DISABLE_PORT;
	/** Interior Web Engine Secure port for Interior Server */
	public static final int DEFAULT_IS_INTERIOR_WEB_ENGINE_SECURE_PORT = 6708;
	/** Interior Web Engine Plain port for Interior Server */
	public static final int DEFAULT_IS_INTERIOR_WEB_ENGINE_PLAIN_PORT = DEFAULT_WEB_ENGINE_DISABLE_PORT;

	/** ITB Secure port property */
	public static final int DEFAULT_ITB_SECURE_BIND_PORT = DEFAULT_SS_INTERIOR_WEB_ENGINE_SECURE_PORT;
	/** ITB Plain port property */
	public static final int DEFAULT_ITB_PLAIN_BIND_PORT = DEFAULT_WEB_ENGINE_DISABLE_PORT;

	/**
	 * The DMZTB secure default has its own number, 6711. The ITB secure default reuses the Shared
	 * Server secure port 6703, so changing DEFAULT_SS_INTERIOR_WEB_ENGINE_SECURE_PORT moves the
	 * ITB default with it.
	 */
	public static final int DEFAULT_DMZTB_SECURE_BIND_PORT = 6711;
	/** DMZTB Plain port property */
	public static final int DEFAULT_DMZTB_PLAIN_BIND_PORT = DEFAULT_WEB_ENGINE_DISABLE_PORT;

	/** Default max threads */
	public static final int DEFAULT__MAX_THREADS = 5;

	// Delimiters
    /** / notation */
    public static final String NOTATION_DIR_DELIM = "/";
    /** - notation */
    public static final String NOTATION_FILE_DELIM = "-";
    /** . notation */
    public static final String NOTATION_DOT = ".";
    /** * notation */
    public static final String NOTATION_WILDCARD = "*";
    /** Space notation */
    public static final String NOTATION_SPACE = " ";
    /** Colon notation */
    public static final String NOTATION_COLON = ":";
    /**
     * Comparing with equals against this constant matches only a zero-length string, never null.
     */
    public static final String NOTATION_EMPTYSTRING = "";
    /** Ampersand notation */
    public static final String NOTATION_AMPERSAND = "&";
    /** Equals Operator notation */
    public static final String NOTATION_EQUALS = "=";
    /** Underscore notation */
    public static final String NOTATION_UNDER_SCORE = "_";
    /** dash notation */
    public static final String NOTATION_DASH = "-";

    /** comma notation */
    public static final String NOTATION_COMMA = ",";

	/** abstract Mimetype binary notation */
	public static final int CAQH_MIME = 0;
	
	/** abstract SOAP notation */
	public static final int CAQH_SOAP = 1;

    /**
     * Operation ids for the processor steps. The literal spellings, such as "hybernateProcessor"
     * and "createSyncReply", are the ids themselves. Renaming a constant leaves the id unchanged,
     * while editing a value changes it.
     */
    public static final String OP_ID_PREPROCESSOR = "preProcessor";
    public static final String OP_ID_PROCESSOR = "processor";
	public static final String OP_ID_POSTPROCESSOR = "postProcessor";
	public static final String OP_ID_HYBPROCESSOR = "hybernateProcessor";
	public static final String OP_ID_ERRORPROCESSOR = "errorProcessor";
	public static final String OP_ID_SYNCREPLYPROCESSOR = "createSyncReply";
	public static final String OP_ID_DMZCONFPROCESSOR = "dmzConfProcessor";
	public static final String OP_ID_CLEANUP = "cleanup";
	
	// Server error identifiers
	public static final String SERROR_DMZ_FORWARDTOMSH = "ERR_DMZ_FORWARDING_TO_MSH";
	/**
	 * Counterpart of SERROR_DMZ_FORWARDTOMSH, covering the reply coming back from the MSH rather
	 * than the forward to it.
	 */
	public static final String SERROR_DMZ_REPLYFROMMSH = "ERR_DMZ_REPLY_FROM_MSH";

	/**
	 * Error ids for the inbound MSH side of the exchange with the DMZ: the reply sent to it and
	 * the confirmation received from it.
	 */
	public static final String SERROR_IBMSH_REPLYTODMZ = "ERR_IBMSH_REPLY_TO_DMZ";
	public static final String SERROR_IBMSH_CONFFROMDMZ = "ERR_IBMSH_CONF_FROM_DMZ";
	
	/**
	 * Split at the synchronous reply, so the id records whether a failure came before or after
	 * that reply.
	 */
	public static final String SERROR_IBMSH_BEFORE_SYNCREPLY = "ERR_IBMSH_BEFORE_SYNCREPLY"; 
	public static final String SERROR_IBMSH_AFTER_SYNCREPLY = "ERR_IBMSH_AFTER_SYNCREPLY";
	
	/** UTF-8 encoding */
	public static final String ENCODING_UTF_8 = "UTF-8";
	/** binary encoding */
	public static final String ENCODING_BINARY = "binary";
	/** default encoding */
	public static final String DEFAULT_ENCODING = ENCODING_UTF_8;
	/** Default URL encoding */
	public static final String DEFAULT_URL_ENCODING = ENCODING_UTF_8;
	/** dmzmsh-msg mapping id pattern */
	public static final String MAPID_DMZMSH_MSG = "dmzmsh-msg-reply-";
	/** dmzmsh-reply-conf mapping id pattern */
	public static final String MAPID_DMZMSH_REPLY = "dmzmsh-reply-conf-";
    
	/** Resend engine - resendIType - request being sent to bo */
	public static final String RESEND_ITYPE_REQ_TO_BO = "reqToBO";
	/** Resend engine - resendIType - response to be sent to bo */
	public static final String RESEND_ITYPE_RES_TO_BO = "resToBO";
	/** Resend engine - resendIType - request from bo */
	public static final String RESEND_ITYPE_REQ_FROM_BO = "reqFromBO";
	/** Resend engine - resendIType - response from bo */
	public static final String RESEND_ITYPE_RES_FROM_BO = "resFromBO";
	
	/** ItypeAdvisory **/
	public static final String ITYPE_ADVISORY = "ErrorNotify";

    /** Content type for text messages */
    public static final String CONTENT_TYPE_TEXT_PLAIN =  "text/plain";
    /** Content type for text xml messages */
    public static final String CONTENT_TYPE_TEXT_XML = "text/xml";
    /** Content type for binary messages */
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";

    /** Application XML content type */
    public static final String CONTENT_TYPE_APP_XML = "application/xml";
    
    /** Default content type */
    public static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_BINARY;
    
    // MO audit STATE names
    public static final String AUDIT_STATE_FTP_GET = "FTP_GET";
    /**
     * Inbound audit state names, in the order their names describe: received, acknowledged,
     * unpacked, validated, sent on. The values drop the LAF_ and AUDIT_STATE_ parts of the
     * constant names.
     */
    public static final String AUDIT_STATE_LAF_RECEIVED_FROM_TP = "RECEIVED_FROM_TP";
    public static final String AUDIT_STATE_LAF_ACK_TO_TP = "ACK_TO_TP";
    public static final String AUDIT_STATE_LAF_UNPACKAGE_MSG = "UNPACKAGE_MSG";
    public static final String AUDIT_STATE_LAF_VALIDATE_IBMSG = "VALIDATE_MSG";
    public static final String AUDIT_STATE_LAF_SEND_TO_PP = "SEND_TO_PP";

    /**
     * Outbound audit state names in the same manner; VALIDATE_MSG is shared with the inbound list
     * above.
     */
    public static final String AUDIT_STATE_LAF_RECEIVED_FROM_PP = "RECEIVED_FROM_PP";
    /**
     * Shares the value "VALIDATE_MSG" with AUDIT_STATE_LAF_VALIDATE_IBMSG, so a stored state
     * string alone does not tell inbound validation from outbound validation.
     */
    public static final String AUDIT_STATE_LAF_VALIDATE_OBMSG = "VALIDATE_MSG";
    public static final String AUDIT_STATE_LAF_PACKAGE_MSG = "PACKAGE_MSG";
    public static final String AUDIT_STATE_LAF_MSG_SEND_TO_TP = "SEND_TO_TP";
    public static final String AUDIT_STATE_LAF_MSG_ACK_TO_PP = "ACK_TO_PP";
    public static final String AUDIT_STATE_LAF_FETCHMSG_FROM_DMZ = "FETCHMSG_FROM_DMZ";
    /**
     * The value is spelled "CANCELED" and equals AUDIT_STATUS_CANCELED, so the same string serves
     * both as a state name and as a status value.
     */
    public static final String AUDIT_STATE_LAF_CANCELLED = "CANCELED";

    /**
     * Audit status values, kept apart from the state names above even where a value coincides.
     */
    public static final String AUDIT_STATUS_PENDING = "PENDING";
    /**
     * The stored value is "COMPLETED", not "END"; comparisons see the value, never the field name.
     */
    public static final String AUDIT_STATUS_END = "COMPLETED";
    public static final String AUDIT_STATUS_ERROR = "ERROR";
    public static final String AUDIT_STATUS_CANCELED = "CANCELED";
    public static final String AUDIT_STATUS_SUCCESS = "SUCCESS";
    /**
     * A status of its own; under string equality it does not match plain "ERROR".
     */
    public static final String AUDIT_STATUS_ERROR_SECURITY = "ERROR_SECURITY";

    /**
     * Each value equals its DEFAULT_AE_ATTR_ counterpart but is written as a separate literal, so
     * editing one does not change the other.
     */
    public static final String LAF_AE_ATTR_HOST= "host";
    public static final String LAF_AE_ATTR_TPNAME = "tpName";
    public static final String LAF_AE_ATTR_OPID = "operationID";
    public static final String LAF_AE_ATTR_CLOSURE = "closure";
    public static final String LAF_AE_ATTR_STATUSCODE = "statusCode";
    public static final String LAF_AE_ATTR_STATUSMSG= "statusMsg";
    public static final String LAF_AE_ATTR_DETAILS = "details";
    
    
    /**
     * Same value as DEFAULT_AE_ATTR_MSGDIRECTION, held as a separate literal.
     */
    public static final String LAF_AE_ATTR_MSGDIRECTION= "msgDirection";
    
    public static final String DEFAULT_AE_ATTR_HOST= "host";
    public static final String DEFAULT_AE_ATTR_TPNAME = "tpName";

    public static final String DEFAULT_AE_ATTR_FROMTP = "fromTp";
    public static final String DEFAULT_AE_ATTR_TOTP = "toTp";
    public static final String DEFAULT_AE_ATTR_OPID = "operationID";
    public static final String DEFAULT_AE_ATTR_TRANSID = "transactionID";
    public static final String DEFAULT_AE_ATTR_MSGDIRECTION= "msgDirection";
    public static final String DEFAULT_AE_ATTR_STATUSCODE = "statusCode";
    public static final String DEFAULT_AE_ATTR_STATUSMSG= "statusMsg";
    public static final String DEFAULT_AE_ATTR_CLOSURE = "closure";
    /**
     * Two distinct attribute names for the request body, one for plain content and one for binary
     * content.
     */
    public static final String DEFAULT_AE_ATTR_PREQUEST = "plainRequest";
    public static final String DEFAULT_AE_ATTR_BREQUEST = "binaryRequest";
   
    /**
     * Lower-case MIME header names, matching the lower-case form used by
     * BW_HTTP_HEADER_CONTENT_TYPE.
     */
    public static final String DEFAULT_AE_ATTR_CTYPE = "content-type";
    public static final String DEFAULT_AE_ATTR_CDISP = "content-disposition";
    
    public static final String DEFAULT_AE_ATTR_INPUTFILE = "inputFile";
    public static final String DEFAULT_AE_ATTR_ISBINARY_FILE = "isBinaryFile";

    
    
    /**
     * Date-time pattern in SimpleDateFormat letter syntax: 24-hour clock, three-digit
     * milliseconds, and a fixed width of 23 characters. Output holds only digits, dashes and one
     * underscore, with no colon, slash or space. Its fields run from largest to smallest and are
     * zero-padded, so for four-digit years formatted values sort as plain text in time order.
     */
    public static final String SDF = "yyyy-MM-dd_HH-mm-ss-SSS";

    /**
     * HTTP header names are case-insensitive, so these lower-case forms equal "Content-Type" or
     * "AS2-To" only under a case-insensitive comparison, not under String.equals.
     */
    public static final String BW_HTTP_HEADER_CONTENT_TYPE= "content-type";
    public static final String BW_HTTP_HEADER_AS2_TO= "as2-to";
    public static final String BW_HTTP_HEADER_AS2_FROM= "as2-from";
    
    public static final String ITYPE_INITIATOR_REQUEST = "InitiatorRequest";
    public static final String ITYPE_INITIATOR_RESPONSE= "InitiatorResponse";
    public static final String ITYPE_RESPONDER_REQUEST= "ResponderRequest";
    

    /**
     * Names of the properties that hold the XSD and the document validation switch.
     */
    public static final String DEFAULT_GRM_PROP_XSD= "XSD";
    public static final String DEFAULT_GRM_PROP_DOC_VALIDATION = "XMLDocumentValidation";
    
    public static final String AESEQUENCEGN= "sequenceGN";
    
    /**
     * Same values as CONTENT_TYPE_TEXT_XML, CONTENT_TYPE_BINARY and ENCODING_BINARY, but written
     * as separate literals, so a change to one set does not carry over to the other.
     */
    public static final String DEFAULT_TEXT_CT = "text/xml";
    public static final String DEFAULT_BINARY_CT = "application/octet-stream";
    public static final String DEFAULT_ENCODING_BINARY = "binary";
    /**
     * Same values as DEFAULT_AE_ATTR_FROMTP, DEFAULT_AE_ATTR_TOTP and DEFAULT_AE_ATTR_OPID, held
     * as separate literals.
     */
    public static final String DEFAULT_HTTPHDR_ATTR_FROMTP= "fromTp";
    public static final String DEFAULT_HTTPHDR_ATTR_TOTP= "toTp";
    public static final String DEFAULT_HTTPHDR_ATTR_OPID= "operationID";
    public static final String DEFAULT_HTTPHDR_ATTR_SUBJECT= "subject";
    /**
     * Default operation id in slash-separated form, with a version segment in the middle.
     */
    public static final String DEFAULT_OP_ID = "BC/1.0/Notify";
    
    /**
     * Value for an interactive business protocol that is not yet resolved. The constants after it
     * name one value for each of the SFTP, FTPS, PX and TCM servers.
     */
    public static final String INTERACTIVE_BP_UNRESOLVED = "PROTOCOL_TBD";
	public static final String INTERACTIVE_BP_SSHD = "GatewayServerSFTP";
    public static final String INTERACTIVE_BP_FTPD = "GatewayServerFTPS";
    public static final String INTERACTIVE_BP_PX = "GatewayServerPX";
    public static final String INTERACTIVE_BP_TCM = "GatewayServerTCM";
    
    /**
     * Keys for SSHD request fields. The SSHD_OP_* constants further down are operation names, not
     * keys.
     */
    public static final String SSHD_MODE = "mode";
    public static final String SSHD_USER = "user";
    public static final String SSHD_PWD = "password";
    public static final String SSHD_PID = "pid";
    public static final String SSHD_TXNID = "tnxid";
    public static final String SSHD_FILENAME = "file";
    public static final String SSHD_REMOTEADDR = "remoteaddr";
    public static final String SSHD_COOKIE = "cookie";
    public static final String SSHD_CURRENTDIR = "currdir";
    /**
     * Operation names carried in an SSHD request: authentication, path resolution, stat, file and
     * directory fetch, upload and removal.
     */
    public static final String SSHD_OP_AUTH = "auth";
    public static final String SSHD_OP_REALPATH = "realpath";
    public static final String SSHD_OP_STAT = "stat";
    public static final String SSHD_OP_GET = "get";
    public static final String SSHD_OP_GETDIR = "getdir";
    public static final String SSHD_OP_PUT = "put";
    public static final String SSHD_OP_REMOVE = "remove";

    /**
     * CAQH envelope field names; the values are case-sensitive element names.
     */
    public static final String CAQH_SENDERID = "SenderID";
    public static final String CAQH_RECEIVERID = "ReceiverID";
    public static final String CAQH_TIMESTAMP = "TimeStamp";
    public static final String CAQH_USERNAME = "UserName";
    /**
     * Differs from CAQH_USERNAME only in the case of the n, so the two are different names under
     * String.equals.
     */
    public static final String CAQH_SEC_USERNAME = "Username";
    public static final String CAQH_PASSWORD = "Password";
    public static final String CAQH_PAYLOADID = "PayloadID";
    public static final String CAQH_PAYLOADTYPE = "PayloadType";
    public static final String CAQH_PAYLOADLEN = "PayloadLength";
    public static final String CAQH_PROCESSMODE = "ProcessingMode";
    public static final String CAQH_COREVERSION = "CORERuleVersion";
    public static final String CAQH_CHECKSUM = "CheckSum";
    public static final String CAQH_ERRORCODE = "ErrorCode";
    public static final String CAQH_ERRORMSG = "ErrorMessage";
    public static final String CAQH_PAYLOAD = "Payload";
    public static final String CAQH_REQ = "Request";
    public static final String CAQH_RESP = "Response";
    public static final String CAQH_SENDACK = "SendAck";
    public static final String CAQH_COREERROR = "CoreEnvelopeError";

    /**
     * CAQH tag values, separate from the field names above.
     */
    public static final String CAQH_SUBMIT_TAG = "SUBMIT";
    public static final String CAQH_REQ_TAG = "REQ";
    public static final String CAQH_RESP_TAG = "RESP";
    public static final String CAQH_ACK_TAG = "ACK";
    public static final String CAQH_RCPT_TAG = "RCPT";
    public static final String CAQH_RETRIEVE_TAG = "RETRIEVE";
    public static final String CAQH_ACKSUBMIT_TAG = "ACKSUBMIT";
    public static final String CAQH_ACKRESP_TAG = "ACKRESP";
    public static final String CAQH_NOBATCH_TAG = "NOBATCH";
    public static final String CAQH_GENACKREQ_TAG = "GENACKREQ";
    public static final String CAQH_GENACKRESP_TAG = "GENACKRESP";
    public static final String CAQH_NOACKRESP_TAG = "NOACKRESP";
    public static final String CAQH_CURRENT_TAG = "CURRENT";
    public static final String CAQH_NEXT_TAG = "NEXT";

}
//CS:ON
