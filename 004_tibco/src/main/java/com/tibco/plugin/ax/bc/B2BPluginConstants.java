/*
 * Declares, in one interface, the shared string keys, element names, small int codes and default
 * values that the plugin's code names instead of repeating literals. Every field is implicitly
 * public, static and final, and because the interface extends the product-name interface,
 * implementers also see its two name constants. Most entries are plain strings. The int groups are
 * small enumerations whose values overlap from group to group, so an int alone does not say which
 * group it came from. Several constants hold the same text under different names.
 */
package com.tibco.plugin.ax.bc;

/**
 * Extending the product-name interface puts PRODUCTNAME and ABBREV_PRODUCTNAME in scope for every
 * implementer without a second implements clause.
 */
public interface B2BPluginConstants extends B2BPluginProductBase
{
	public static final String ANY_OPERATION = "*";
	public static final String SCHEMA_EXIST_REFD = "sch_ex_refd";
	public static final String OP_CONFIGED_NOT_EXIST = "op_cfg_not_ex";
	public static final String SCHEMA_EXIST_NOT_REFD = "sch_ex_not_refd";
    /**
     * Both are lower case, matching what Boolean.toString returns, and Boolean.parseBoolean
     * accepts them in any case.
     */
    public static final String S_TRUE = "true";
    public static final String S_FALSE = "false";

    public static final int UI_VALUE = 1;
    public static final int RS_VALUE = 2;

    /**
     * BODY_PARSED is 0, the default of an int field, so a body mode that is never assigned reads
     * as parsed rather than raw.
     */
    public static final int BODY_PARSED = 0;
    public static final int BODY_RAW = 1;

    /**
     * HINT_NONE is -1 rather than 0, so an int left at its default does not read as no hint; no
     * hint here uses 0 or 1.
     */
    public static final int HINT_NONE = -1;
    public static final int HINT_ASYNCOUTPUT = 2;

    // Transport kinds.
    public static final int UNKNOWN_TRANSPORT = 0;
    /**
     * UNKNOWN_TRANSPORT takes 0, the default of an int field, so a transport kind that is never
     * set reads as unknown; the known kinds run from 1 to 3.
     */
    public static final int RV_TRANSPORT = 1;
    public static final int JMS_TRANSPORT = 2;
    public static final int FILE_TRANSPORT = 3;

	public static final String CFG_VIEW = "Configuration";

	/**
	 * Holds the same text as FLD_TRANSACTIONID, so the two match in string comparisons, but
	 * editing one does not change the other.
	 */
	public static final String REQUEST_TRANSACTIONID = "transactionID";
	public static final String KEY_MAXRESPONSEWAIT = "MaximumResponseWait";

	public static final String KEY_INITIATORREQUEST = "BCInitiatorRequest";
	public static final String KEY_INITIATORRESPONSE = "BCInitiatorResponse";
	public static final String KEY_RESPONDERREQUEST = "BCResponderRequest";
	public static final String KEY_RESPONDERRESPONSE = "BCResponderResponse";
	public static final String KEY_MISCMSG = "BCMiscMsg";
	public static final String ELM_B2BCLOSURE = "B2BClosure";
	public static final String ELM_SYSTEMCLOSURE = "systemClosure";
    public static final String ELM_USERCLOSURE = "userClosure";

    // XML related constants.
    public static final String KEY_ENDOFXMLTAG = "?>";
    public static final String MY_IDENTITY = "identity";

    //=========
    // Common part.
    public static final int DEFAULT_DISPCOUNT = 4;
    /**
     * KEY_INPUT to KEY_NOOP use 1 to 3 and leave 0 unassigned, so an unset int matches none of
     * them.
     */
    public static final int KEY_INPUT = 1;
    public static final int KEY_OUTPUT = 2;
    public static final int KEY_NOOP = 3;
	/**
	 * This group and the FILTER_ALLOPS group below both use 1 to 3, so FILTER_NONE equals
	 * FILTER_ALLOPS and FILTER_MISC equals FILTER_2WOPS as ints; keep each value with its own
	 * group.
	 */
	public static final int FILTER_NONE = 1;
	public static final int FILTER_MISC = 2;
	public static final int FILTER_STDM = 3;

	public static final int FILTER_ALLOPS = 1;
	public static final int FILTER_2WOPS = 2;
	public static final int FILTER_1WOPS = 3;

	public static final String JMS_TEST = "jmstest";
	/**
	 * JMSCorrelationID and JMSType are the names of standard JMS message header fields.
	 */
	public static final String JMS_GLOBAL_FLD = "JMSCorrelationID";
	public static final String JMS_PROTO_FLD = "JMSType";	
	public static final String JMS_GLOBAL_SELECTOR = "global";
	public static final String JMS_NONE_SELECTOR = "none";
	/**
	 * Same text as FLD_OPERATIONID further down.
	 */
	public static final String JMS_OPID = "operationID";
	public static final String JMS_SMARTID = "smartID";
	public static final String ELM_CONFIG = "config";
	public static final String ELM_PROTOCOL = "protocol";
	public static final String ELM_NAME = "name";
	public static final String ELM_SUBJECT = "subject";
	public static final String ELM_MESSAGEIDFLD = "messageIDFld";
	public static final String ELM_OPERATIONIDFLD = "operationIDFld";
	public static final String ELM_PROTOCOLIDFLD = "protocolIDFld";
	public static final String ELM_PAYLOADFLD = "payLoadFld";
	
	public static final String ELM_AECLASSNAME= "aeClassName";	
	public static final String ELM_ISFROMBC= "isFromBC";
	
	public static final String KEY_DOCTYPE = "#$$PLACEHOLDER$$#";
	public static final String KEY_REQUESTCONTEXT = "requestContextHolder";
	
	public static final String PLUGIN_NAMESPACE = "http://www.tibco.com/namespaces/tnt/plugins/ax/bc/sample/";
	public static final String SID_B2BSCHEMA = "b2bschema";
	public static final String XSD_B2BSCHEMA = "resources/b2bschema.xsd";
	
	public static final String ELM_OPLIST = "opInfoList";
	public static final String FLD_REVISION_NO = "revisionNo";
	public static final String ELM_SCHEMALIST = "schemaList";
	public static final String ELM_AESCHEMADETAILS = "aeSchemaDetails";
	public static final String ELM_ROOTELEMENTNAME = "rootElementName";
	public static final String ELM_ISMISCMSG = "isMiscMsg";
    public static final String ELM_STRINGDATA = "stringData";
    public static final String ELM_CHOICE = "^choice";
	/**
	 * Both markers begin with '<', a character no XML name can contain, so neither can equal an
	 * element name taken from an XML document.
	 */
	public static final String FILTER_ALL = "<!!FILTERALL!!>";
	public static final String FILTERKEY_ALL = "<!!KEYALL!!>";
	
	/* B2BSchema definition */
	public static final String ELM_B2BSERVERINFO = "B2BServerInfo"; 
    public static final String ELM_SENDREQUESTCONFIG = "SendRequestConfig";
    public static final String ELM_ASYNCOUTPUT = "SendRequestOutput";
	public static final String ELM_B2BRECEIVERESPONSECONFIG = "ReceiveResponseConfig";
    public static final String ELM_SENDRESPONSECONFIG = "SendResponseConfig";
    public static final String ELM_SENDMISCMSGCONFIG = "SendMiscMsgConfig";
    public static final String ELM_SENDMISCMSGINPUT = "SendMiscMsgInput";
    public static final String ELM_RECEIVEMISCMSGCONFIG = "ReceiveMiscMsgConfig";
    public static final String ELM_RECEIVEMISCMSGOUTPUT = "ReceiveMiscMsgOutput";
    public static final String ELM_B2BRECEIVEREQUESTCONFIG = "ReceiveRequestConfig";
    
    public static final String ELM_PROTOCOLINFO = "protocolInfo";
	public static final String FLD_OPERATION_NAME = "operationName";
	public static final String FLD_PARSE_PAYLOAD = "parsePayload";
	public static final String FLD_ASYNCREQUEST = "asyncRequest";
	public static final String FLD_GENERATETRANID = "generateTranID";
	public static final String FLD_REQUEST_NAME = "requestName";
	public static final String FLD_MISCMSG_NAME = "miscMsgName";
	public static final String FLD_CONTENT = "content";
	
	public static final String FLD_EVENT_SMARTID_ENABLE = "eventSmartidOK";
	public static final String FLD_EVENT_SMARTID_SHARED = "eventSmartidShared";
	public static final String FLD_EVENT_SMARTID = "eventSmartid";
	public static final String FLD_CONN_SMARTID_ENABLE = "connSmartidOK";
	public static final String FLD_CONN_SMARTID = "connSmartid";
	public static final String FLD_TIDSUPPORTED = "supports_tid";
	
	public static final String ELM_INITIATORREQUEST = "initiatorRequest";
	/**
	 * ELM_AESCHEMALIST below holds this same text, so the two names are interchangeable in
	 * lookups.
	 */
	public static final String ELM_AEINFOLIST = "aeInfoList";
	public static final String ELM_BASE_TYPE = "baseType";
	public static final String KEY_BASE_INITREQ = "INITREQ";
	public static final String KEY_BASE_INITRESP = "INITRESP";
	public static final String KEY_BASE_RESPREQ = "RESPREQ";
	public static final String KEY_BASE_RESPRESP = "RESPRESP";
	public static final String ELM_INITIATORRESPONSE = "initiatorResponse";
	public static final String ELM_RESPONDERREQUEST = "responderRequest";
	public static final String ELM_RESPONDERRESPONSE = "responderResponse";
	public static final String ELM_MISCMESSAGELIST = "miscMessageList";
	public static final String ELM_SCHEMANAME = "schemaName";
	public static final String ELM_SCHEMANAMESPACE = "schemaNamespace";
	public static final String ELM_PARSESCHEMA = "parseSchema";
	public static final String ELM_RESPONSEWAITTIME = "responseWaitTime";
	
	public static final String ELM_ISNOTIFY = "isNotify";
	public static final String ELM_INPUTSCHEMALIST = "inputSchemaList";
	public static final String ELM_OUTPUTSCHEMALIST = "outputSchemaList";
	/**
	 * Same text as FLD_CONTENT above.
	 */
	public static final String ELM_CONTENT = "content";
	public static final String ELM_VALIDATIONTYPE = "validationType";
	public static final String ELM_AESCHEMALIST = "aeInfoList";
	public static final String ELM_ISCOMPRESSED = "isCompressed";
	public static final String ELM_CLOSUREFLD = "closureFld";
	
	public static final String NULL_NAMESPACE_IND = "__NULL__";
	public static final String CHOICE_CUSTOM_REQUEST = "-- <Custom Request> --";
	public static final String TYPE_REQUEST = "request";
	public static final String TYPE_RESPONSE = "response";
	public static final String TYPE_REQUESTRESPONSE = "requestResponse";
	public static final String TYPE_ALL = "AllTypes";
	public static final String TYPE_NOTIFY = "notify";
	public static final String FLD_BODY = "body";
    /**
     * Same text as ELM_STRINGDATA, so a lookup by either name finds the same element.
     */
    public static final String ELM_BODYDETAILS = "stringData";
	public static final String FLD_HEADER = "header";
	public static final String VIEW_BC = "bc";
	public static final String VIEW_DISCOVERY = "discovery";
	/**
	 * These three action values hold the same text as TYPE_REQUEST, TYPE_RESPONSE and TYPE_NOTIFY,
	 * and the first two also match FLD_REQUEST and FLD_RESPONSE.
	 */
	public static final String ACTION_REQUESTRESPONSE_INPUT = "request";
	public static final String ACTION_REQUESTRESPONSE_OUTPUT = "response";
	public static final String ACTION_NOTIFY_INPUT = "notify";
/*
1.	Reliable Messaging Layer: "Reliable"
2.      Certified Messaging Layer: "Certified"
3.      Distributed Queue: "Distributed-Queue"
*/
	public static final String FLD_QOS_RV = "Reliable";
	public static final String FLD_QOS_CM = "Certified";
	public static final String FLD_QOS_DQ = "Distributed-Queue";
/*
	Default distributed queue settings: worker weight, worker tasks, scheduler weight,
	scheduler heartbeat, scheduler activation and worker complete time.
*/
	public static final Integer DEFAULT_WWEIGHT = new Integer(10);
	/**
	 * Each default is a separate boxed Integer built with new, so compare it with equals or
	 * intValue; == against another Integer of equal value, such as one from Integer.valueOf, is
	 * false. Each default shares its suffix with a bc_dq field key further down; for example,
	 * WWEIGHT pairs with FLD_BC_WWEIGHT.
	 */
	public static final Integer DEFAULT_WTASKS = new Integer(1);	
	public static final Integer DEFAULT_SWEIGHT = new Integer(10);
	public static final Integer DEFAULT_SHEARTBEAT = new Integer(5);
	public static final Integer DEFAULT_SACTIVATION = new Integer(15);
	public static final Integer DEFAULT_WCOMPLETETIME = new Integer(0);

	/**
	 * FLD_DATA and FLD_PREFIXLIST hold the same text as AE_DATA and AE_PREFIXLIST below.
	 */
	public static final String FLD_DATA = "^data^";
	public static final String FLD_PREFIXLIST = "^prefixList^";
	public static final String FLD_BCSERVERNAME = "bcservername";
	public static final String FLD_IMPORTEDPROTOCOL = "imported_protocol";
	public static final String FLD_PPTRANSPORT = "pptransport";
	public static final String FLD_UPDATEPPCFG = "updateppcfg";
	public static final String FLD_SELECTOPS = "selectops";
	public static final String FLD_INSTALLEDOPS = "installedops";
	public static final String FLD_NOTANSPORT = "notransport";
	
	
	/* Discovery Data Source fields */
	public static final String FLD_JDBC_URL = "discovery_jdbcUrlName";
	/**
	 * The data-source keys all share the discovery_ prefix, which sets them apart from the
	 * transport option keys below.
	 */
	public static final String FLD_JDBC_DRIVER = "discovery_jdbcDriverName";
	public static final String FLD_DB_TYPE = "discovery_jdbcDbType";
	public static final String FLD_DB_USER = "discovery_user";
	public static final String FLD_DB_PASSWORD = "discovery_password";
	
	/**
	 * Each example is display text that begins with "Example: " and has angle-bracketed slots, not
	 * a working setting; the password example is only a row of asterisks.
	 */
	public static final String DEFAULT_EXAMPLE_JDBC_URL = "Example: jdbc:weblogic:mssqlserver4:<database name>@<hostname>:<port>";
	public static final String DEFAULT_EXAMPLE_JDBC_DRIVER = "Example: weblogic.jdbc.mssqlserver4.Driver";
	public static final String DEFAULT_EXAMPLE_DB_USER = "Example: username";
	public static final String DEFAULT_EXAMPLE_DB_PASSWORD = "********";
	
	// Transport option fields.
	public static final String FLD_TPCM = "community_mgmt";
	/**
	 * Keys for the RV side start with bc_, while the JMS counterparts for installation name and
	 * prefix start with bcjms_.
	 */
	public static final String FLD_BC_INSTALLNAME = "bc_installationName";
	public static final String FLD_BCJMS_INSTALLNAME = "bcjms_installationName";
	public static final String FLD_BC_QOS = "bc_useReliableMessaging";
	public static final String FLD_BC_PROTOCOL = "bc_protocol";
	public static final String FLD_BC_USENEWAPI = "useNewApi";
	public static final String FLD_BC_PREFIX = "bc_prefix";
	public static final String FLD_BCJMS_PREFIX = "bcjms_prefix";
	public static final String FLD_BC_SERVICE = "bc_service";
	public static final String FLD_BC_NETWORK = "bc_network";
	public static final String FLD_BC_DAEMON = "bc_daemon";
	public static final String FLD_BC_DISPCOUNT = "bc_dispCount";
	public static final String FLD_BC_CMNAME = "bc_cmName";
	public static final String FLD_BC_CMAUTOCONFIRM = "bc_cmAutoConfirm";
	public static final String FLD_BC_LEDGERFILE = "bc_ledgerFileName";
	public static final String FLD_BC_BCCMNAME = "bc_anticipatedCmName";
	public static final String FLD_BC_IMMEMLEDGER = "bc_useProcessBasedLedger";
	public static final String FLD_BC_DQNAME = "bc_dqName";
	/**
	 * Six of these bc_dq keys match the DEFAULT_ values above by suffix; FLD_BC_SHOWDQSETTINGS has
	 * no default there.
	 */
	public static final String FLD_BC_WWEIGHT = "bc_dqWorkerWeight";
	public static final String FLD_BC_WTASKS = "bc_dqWorkerTasks"; 
	public static final String FLD_BC_SWEIGHT = "bc_dqSchedulerWeight";
	public static final String FLD_BC_SHEARTBEAT = "bc_dqSchedulerHeartbeat";
	public static final String FLD_BC_SACTIVATION = "bc_dqSchedulerActivation";
	public static final String FLD_BC_WCOMPLETETIME = "bc_dqWorkerCompleteTime";
	public static final String FLD_BC_SHOWDQSETTINGS = "bc_dqShowCmqSettings";

	public static final String FLD_JMS_USER = "jmsUserName";
	public static final String FLD_JMS_PASSWORD = "jmsPassword";
	public static final String FLD_JMS_CLIENTID = "clientID";
	public static final String FLD_JMS_PROVIDER_URL = "providerURL";
	public static final String FLD_JMSAUTOCONFIRM = "jmsautoconfirm";
	public static final String FLD_JMSAUTOCREATEDEST = "jmsautocreatedest";	
	public static final String FLD_JMS_SSL = "SSL";
	public static final String FLD_JMS_SECURE = "jmsIsSecure";
	public static final String FLD_JMS_SERVERCRED = "jmsServerCred";
	public static final String FLD_JMS_CLIENTKEY = "jmsClientKey";
	public static final String FLD_JMS_CLIENTKEYPWD = "jmsClientKeyPwd";
	public static final String FLD_JMS_ISSTRONG = "jmsIsStrong";
	public static final String FLD_JMS_ISVERIFY = "jmsIsVerify";
	public static final String FLD_JMS_EXPHOSTNAME = "jmsExpHostName";
	public static final String FLD_JMS_USETRACE = "jmsUseTrace";
	public static final String FLD_JMS_USEDEBUG = "jmsUseDebug";
	/**
	 * Unlike the camel-case keys around them, these two use dotted, property-style names.
	 */
	public static final String FLD_JMS_USERNAME_PROP = "jms.username";
	public static final String FLD_JMS_USERPWD_PROP = "jms.userpwd";
	public static final String FLD_JMS_USEJNDI = "useJNDI";
	public static final String FLD_JMS_JNDICONTEXTFACTORY = "jndiContextFactory";
	public static final String FLD_JMS_JNDICONTEXTURL = "jndiContextURL";
	public static final String FLD_JMS_JNDIUSERNAME = "jndiUserName";
	public static final String FLD_JMS_JNDIPASSWORD = "jndiPassword";
	public static final String FLD_JMS_JNDICFSSLPASSWORD = "cfSSLPassword";
	public static final String FLD_JMS_JNDITOPICCF = "topicCF";
	public static final String FLD_JMS_JNDIQUEUECF = "queueCF";
	public static final String FLD_JMS_SOURCENAME = "sourceName";

	public static final String FLD_JMS_RESENDLASTONRECOVERY = "resendlastonrecovery";
	public static final String FLD_JMS_ATTEMPTRECONNECT = "attemptreconnect";
	public static final String FLD_JMS_ATTEMPTRECONNECTDURATION = "attemptreconnectduration";
	
	//	FOR FILE
	public static final String FLD_INFILE_DIRECTORY = "infileDir";
	public static final String FLD_OUTFILE_DIRECTORY = "outfileDir";
	public static final String FLD_FILEPOLLING_INT = "filepollingInt";

	public static final String BUTTON_LIST_PROTOCOLS = "listProtocolsButton";
	public static final String BUTTON_IMPORT_PROTOCOL = "importProtocolButton";
	
	public static final String FLD_NAME = "name";
	public static final String FLD_TYPE = "type";
	public static final String FLD_INVOCATIONTYPE = "invocationType";
	public static final String FLD_INPUTDOCTYPE = "inputDocType";
	public static final String FLD_OUTPUTDOCTYPE = "outputDocType";
	public static final String FLD_INPUTXSD = "inputXSD";
	public static final String FLD_OUTPUTXSD = "outputXSD";
	public static final String FLD_RESPONSEWAITTIME = "responseWaitTime";
	public static final String FLD_XMLDOCTYPE = "XMLDocType";
	public static final String FLD_XSD = "XSD";
	
	public static final String FLD_TRANSACTIONID = "transactionID";
	/**
	 * The double angle brackets keep this key distinct from the plain FLD_TRANSACTIONID text.
	 */
	public static final String FLD_CLOSURETRANSACTIONID = "<<closureTransactionID>>";
	public static final String FLD_REQUESTID = "requestID";
	public static final String FLD_OPERATIONID = "operationID";
	public static final String FLD_STANDARDID = "standardID";
	public static final String FLD_REQUEST = "request";
	public static final String FLD_RESPONSE = "response";
	
	public static final String FLD_REDISCOVER = "rediscover.button";
	
	public static final String FLD_SHARED_B2BCONFIG = "sharedB2BConfig";
		
	public static final int JMS_RECECONNECT_INTV = 30;
	
	/**
	 * Every error key shares one dotted prefix followed by a source, type or msg segment, so that
	 * segment tells the groups apart.
	 */
	public static final String ERROR_SRC_TRANSPORT = "com.tibco.plugin.ax.bc.error.source.transport";
	public static final String ERROR_SRC_PROTOCOLHELPER = "com.tibco.plugin.ax.bc.error.source.protocolhelper";
	public static final String ERROR_SRC_OLDPROJECT = "com.tibco.plugin.ax.bc.error.source.oldProject";
	
	public static final String ERROR_TYPE_XDATA2AEMSG = "com.tibco.plugin.ax.bc.error.type.xdata2aemsg";
	public static final String ERROR_TYPE_AEMSG2XDATA = "com.tibco.plugin.ax.bc.error.type.aemsg2xdata";
	public static final String ERROR_TYPE_RVCB = "com.tibco.plugin.ax.bc.error.type.rvcb";
	public static final String ERROR_TYPE_RVCB_RESP_REQ = "com.tibco.plugin.ax.bc.error.type.rvcb.responder.request";
	public static final String ERROR_TYPE_RVCB_INI_REPLY = "com.tibco.plugin.ax.bc.error.type.rvcb.initiator.reply";
	
	public static final String ERROR_MSG_ANTICIPATION = "com.tibco.plugin.ax.bc.error.msg.anticipation";
	public static final String ERROR_MSG_EMPTYOPLIST = "com.tibco.plugin.ax.bc.error.msg.emptyOpList";
	/* Prefixes used to build aeSchema locations and namespaces */
	public static final String PREFIX_LOCATION_SID = "http://www.tibco.com/bw/ax/bc/";
	/**
	 * PREFIX_LOCATION_SID ends with a slash and this prefix does not, so appending a name needs a
	 * separator only here; PREFIX_LOCATION_SID + "x" and AEOP_NAMESPACE_PREFIX + "/x" give the
	 * same text.
	 */
	public static final String AEOP_NAMESPACE_PREFIX = "http://www.tibco.com/bw/ax/bc";
	/**
	 * Ends with a slash, so an identifier can be appended to it directly.
	 */
	public static final String AESCHEMA_GUID = "http://www.tibco.com/bw/ax/bc/ae/schema/guid/";
	
	public static final String NS_PREFIX = "ns0";
	
	public static final String ELM_ES_RESPREQ = "ResponderRequestOutput";
	public static final String ELM_ES_INITRSP = "ReceiveResponseOutput";
	public static final String ELM_AC_INITREQ = "SendRequestInput";
	public static final String ELM_AC_RESPRSP = "SendResponseInput";

	public static final String AEDIR = "aeDir";
	public static final String AELOCAL = "aeLocal";
	public static final String DECLAEDIR = "declAEDir";
	public static final String DECLAETYPE = "declAEType";

    public static final String AESEQUENCEGN = "sequenceGN";
	public static final String AETYPE = "type";
    public static final String QoSTYPE = "QoS";

    /**
     * Queue and topic are the two JMS destination kinds; JMSRELIABLE is a third value in the same
     * group.
     */
    public static final String JMSMode = "JMSMode";
    public static final String JMSQUEUE = "queue";
    public static final String JMSTOPIC = "topic";
    public static final String JMSRELIABLE = "reliable";

	public static final String YES = "yes";
	/**
	 * These keys are wrapped in carets on both sides, unlike the plain AE_DEFAULT and AE_BINARY
	 * values and the slash-separated AE_SCALAR path further down.
	 */
	public static final String AE_CLASS = "^class^";
	public static final String AE_DATA = "^data^";
	public static final String AE_IDX = "^idx^";
	public static final String AE_PREFIXLIST = "^prefixList^";
	public static final String AE_PFMT = "^pfmt^";
	public static final String AE_TYPE = "^type^";
	public static final String AE_VER = "^ver^";
	public static final String AE_VALUE = "^value^";
	public static final String AE_DEFAULT = "default";
	public static final String AE_SCALAR = "/tibco/public/scalar/ae";
	public static final String AE_BINARY = "binary";
	

	public static final String ROOT_BC_FOLDER = "BCSchemas";

	public static final String ROOT_BC_CREDFOLDER = "BCCredentials";
	public static final String ROOT_BC_TRUSTEDFOLDER = "TrustedCerts";
	public static final String ROOT_BC_IDFOLDER = "ClientIdentity";
    public static final String BCPLUGIN_MSG = "BCPLUGIN";
	
	/**
	 * Both names are written in the dotted form of this interface's own package, followed by a
	 * simple name.
	 */
	public static final String BCP_RESOURCE_BUNDLE =
			"com.tibco.plugin.ax.bc.Resources";
	public static final String BCP_MESSAGE_PACKAGE =
			"com.tibco.plugin.ax.bc.MessageCode";
	
	/** Basic activity fields. */
	public static final String[] m_activityBasicFields = new String[]
	{
		FLD_OPERATION_NAME,
		FLD_SHARED_B2BCONFIG
	};
}
