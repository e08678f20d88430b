/*
 * Holds only string constants and declares no methods, so it has no state and needs no call order;
 * interface fields are implicitly public, static and final. Most values are dotted property keys
 * under the bc. prefix, grouped by area: installation, the pp and DMZ daemons, HTTP and HTTPS
 * servers, email, file polling, FTP get, trustAct and PX. Around these sit fixed subject strings
 * paired with their _KEY properties, bare section names, slash-separated partition paths,
 * camel-case proxy keys, logging and JDBC switches, and encryption scheme names.
 */
package com.tibco.plugin.ax.client.extension;

public interface PropertiesManager
{
	/**
	 * Like most keys in this interface, these start with bc. and use dots between segments.
	 */
	static final String SUBJECT_PREFIX = "bc.prefix";

	static final String GENERAL_DESCRIPTION = "bc.generalDescription";

	static final String INSTALLATION_NAME = "bc.installationName";

	static final String PROPERTY_DIRECTORY = "bc.propertyDir";

	//****************************************************************************************

	static final String PP_COLOCATED_KEY = "bc.isPPColocated";

	/**
	 * The four bc.pp.rvdaemon keys hold service, network, host and port for one daemon connection;
	 * the DMZ and PX groups below repeat this shape under their own prefixes.
	 */
	static final String BC_PP_SERVICE_KEY = "bc.pp.rvdaemon.service";

	static final String BC_PP_NETWORK_KEY = "bc.pp.rvdaemon.network";

	static final String BC_PP_DAEMONHOST_KEY = "bc.pp.rvdaemon.host";

	static final String BC_PP_DAEMONPORT_KEY = "bc.pp.rvdaemon.port";

	/**
	 * The initiator and responder listener keys differ only in their middle segment, and both are
	 * plain strings, so the compiler cannot catch one used in place of the other.
	 */
	static final String BC_PP_INITIATOR_LISTENER_KEY = "bc.pp.initiator.listeners";

	static final String BC_PP_RESPONDER_LISTENER_KEY = "bc.pp.responder.listeners";

	//****************************************************************************************
	//DMZ

	// Whether the DMZ component is in use
	static final String DMZCOMPONENTSTATUS = "bc.dmz.inUse";

	/**
	 * SERVICE and NETWORK have generic names but map to bc.dmz.rvdaemon.* keys, the same family as
	 * DMZ_DAEMONPORT and DMZ_DAEMONHOST.
	 */
	static final String SERVICE = "bc.dmz.rvdaemon.service";

	/**
	 * Keys containing dmzrvdaemon form a second DMZ daemon set, separate from the
	 * bc.dmz.rvdaemon.* set; the two sets differ by one segment, so they are easy to confuse.
	 */
	static final String DMZ_NETWORK = "bc.dmz.dmzrvdaemon.network";

	static final String DMZ_DMZ_DAEMONPORT = "bc.dmz.dmzrvdaemon.port";

	static final String DMZ_DMZ_DAEMONHOST = "bc.dmz.dmzrvdaemon.host";

	static final String NETWORK = "bc.dmz.rvdaemon.network";

	static final String DMZ_DAEMONPORT = "bc.dmz.rvdaemon.port";

	static final String DMZ_DAEMONHOST = "bc.dmz.rvdaemon.host";

	/**
	 * The https-ca keys match the bc.https keys below one for one and differ only in their second
	 * segment.
	 */
	static final String HTTPSPORT_CA = "bc.https-ca.serverPort";

	static final String JSSEPROVIDER_CA = "bc.https-ca.jsseProvider";

	static final String HTTPSPWD_CA = "bc.https-ca.password";

	static final String HTTPSCERTIFICATELOCATION_CA = "bc.https-ca.certificate.location";

	static final String HTTPSCERTIFICATETYPE_CA = "bc.https-ca.certificate.type";

	//****************************************************************************************
	//HttpsServer

	// HTTPS listen port
	static final String HTTPSPORT = "bc.https.serverPort";

	static final String JSSEPROVIDER = "bc.https.jsseProvider";

	static final String HTTPSPWD = "bc.https.password";

	static final String HTTPSCERTIFICATELOCATION = "bc.https.certificate.location";

	static final String HTTPSCERTIFICATETYPE = "bc.https.certificate.type";

	// HTTP listen port
	static final String HTTPPORT = "bc.http.serverPort";

	//****************************************************************************************
	// Used to store the POP server - Inbound
	static final String POPSERVER = "bc.email.host";

	// Used to store the SMTP server - Outbound
	static final String SMTPSERVER_OUTBOUND = "bc.email.host.outbound";

	// Used to store the user name
	static final String USERNAME = "bc.email.userName";

	// Used to store the password information
	static final String PASSWORD = "bc.email.password";

	// Used to store a polling interval for smtp connector
	static final String POLLINGINTERVALFORSMTP = "bc.email.pollingInterval";

	//****************************************************************************************
	//filePoller
	static final String FILETOMONITORFORFILE = "bc.file.fileName";

	/**
	 * Polling intervals exist for the email, file and trustAct groups, each under its own prefix,
	 * so each group has a value of its own.
	 */
	static final String POLLINGINTERVALFORFILE = "bc.file.pollingInterval";

	// This flag is used to determine whether to delete local files
	static final String DELETEFILEFLAGFORFILEPOLLER = "bc.file.deleteLocalFiles";

	//****************************************************************************************

	static final String SAVELOCATIONFORFTPGET = "bc.ftpget.saveLocation";

	//****************************************************************************************
	//TrustAct

	static final String TRUSTACTENABLED = "bc.trustAct.enabled";

	static final String TRUSTACTLINKHOST = "bc.trustAct.host";

	static final String TRUSTACTLINKPORT = "bc.trustAct.port";

	static final String POLLINGINTERVALFORTRUSTACT = "bc.trustAct.pollingInterval";

	//****************************************************************************************
	//Section headers in the property file
	static final String HTTPS = "https";

	/**
	 * These section names are bare lowercase words, not dotted bc. keys.
	 */
	static final String HTTP = "http";

	static final String SMTP = "smtp";

	static final String FILE = "file";

	/**
	 * The value is the same dot that separates the segments of the bc.* keys.
	 */
	static final String SECTION_SEPRATOR = ".";

	//PP subjects
	static final String INITIATE_REQUEST_KEY = "bc.requestFromPPSubject";

	/**
	 * Subject constants come in pairs: the _KEY constant names a bc.* property, and the constant
	 * without that suffix holds an uppercase dotted string, here INITIATOR.REQUEST.
	 */
	static final String INITIATE_REQUEST = "INITIATOR.REQUEST";

	static final String RESPOND_RESPONSE_KEY = "bc.responseFromPPSubject";

	static final String RESPOND_RESPONSE = "RESPONDER.RESPONSE";

	static final String RESPOND_REQUEST_KEY = "bc.requestToPPSubject";

	static final String RESPOND_REQUEST = "RESPONDER.REQUEST";

	static final String INITIATE_RESPONSE_KEY = "bc.responseToPPSubject";

	static final String INITIATE_RESPONSE = "INITIATOR.RESPONSE";

	static final String RESPOND_ACK_KEY = "bc.ackToPPSubject";

	static final String RESPOND_ACK = "RESPONDER.ACK";

	/**
	 * ERROR and RESPONSE have no paired _KEY constant, and ERROR_NOTIFY_KEY has no paired value
	 * constant.
	 */
	static final String ERROR = "ERROR";

	static final String RESPONSE = "RESPONSE";

	static final String ERROR_NOTIFY_KEY = "bc.errorNotifySubject";

	//Interior tasks
	static final String DMZ_TO_INTERIOR = "DMZTOINTERIOR";

	/**
	 * Interior task values are single uppercase words with no dot, unlike the PP subject values
	 * above.
	 */
	static final String DMZ_TO_INTERIOR_KEY = "bc.dmzToInteriorSubject";

	static final String INTERIOR_TO_DMZ = "INTERIORTODMZ";

	static final String INTERIOR_TO_DMZ_KEY = "bc.interiorToDmzSubject";

	static final String ALERT_TO_INTERIOR = "ALERTTOINTERIOR";

	static final String ALERT_TO_INTERIOR_KEY = "bc.alertToInteriorSubject";

	/**
	 * This constant's name does not match its key text, which is bc.responseForwardingSubject, so
	 * search for the key text when tracing where it is used.
	 */
	static final String INTERIOR_TO_INTERIOR_KEY = "bc.responseForwardingSubject";

	static final String FIXED = "FIXED";

	static final String INTERACTIONWITHPP = "interactionWithPP";

	/**
	 * This is the only value here written in angle brackets.
	 */
	static final String STANDARD_ID = "<standardID>";

	//****************************************************************************************
	//PX hub URL property key
	static final String PX_HUB_URL_KEY = "bc.px.hubURL";

	//PX proxy URL property key
	static final String PX_PROXY_URL_KEY = "bc.px.proxyURL";

	//PX JDBC user name property key
	static final String PX_JDBCUSERNAME_KEY = "bc.px.JDBCUserName";

	//PX JDBC password property key
	static final String PX_JDBCPASSWORD_KEY = "bc.px.JDBCPassword";

	//PX JDBC driver property key
	static final String PX_JDBCDRIVER_KEY = "bc.px.JDBCDriver";

	//PX JDBC URL property key
	static final String PX_JDBCURL_KEY = "bc.px.JDBCURL";

	/**For email notifier**/
	static final String PX_EMAIL_ENABLED = "bc.px.smtp";

	/**
	 * The enable key bc.px.smtp is also the leading part of the Server, From and Subject keys, so
	 * a prefix match on it also matches those three.
	 */
	static final String PX_EMAIL_SMTP_SERVER = "bc.px.smtp.Server";

	static final String PX_EMAIL_SMTP_FROM = "bc.px.smtp.From";

	static final String PX_EMAIL_SMTP_SUBJECT = "bc.px.smtp.Subject";

	// PX service property key
	static final String PX_SERVICE_KEY = "bc.px.service";

	// PX network property key
	static final String PX_NETWORK_KEY = "bc.px.network";

	// PX daemon port property key
	static final String PX_DAEMONPORT = "bc.px.rvdaemon.port";

	// PX daemon host property key
	static final String PX_DAEMONHOST = "bc.px.rvdaemon.host";

	/**
	 * PX_SUBJECT_KEY names a property, while PX_REQUEST is a fixed dotted string starting with PX.
	 */
	static final String PX_SUBJECT_KEY = "bc.px.subject";

	static final String PX_REQUEST = "PX.ClientRequestToPX";

	/**PX webapp network property**/
	static final String PX_WEBAPP_NETWORK_KEY = "bc.px.webapp.network";

	/**PX webapp daemon port property**/
	static final String PX_WEBAPP_DAEMONPORT = "bc.px.webapp.rvdaemon.port";

	/**PX webapp daemon host property**/
	static final String PX_WEBAPP_DAEMONHOST = "bc.px.webapp.rvdaemon.host";

	//PX HTTPS server host property key
	static final String PX_HTTPS_SERVER_HOST = "bc.px.https.serverHost";

	//****************************************************************************************

	static final String CONFIG_PRIMARY_PARTITIONS = "Config.Primary.Partitions";

	/**
	 * CONFIG_PRIMARY_PARTITIONS uses capitalized segments and has no bc. prefix, unlike the key
	 * declared after it.
	 */
	static final String CONFIG_PARTITIONS_SUB_0_KEY = "bc.Partition.sub0";

	/**
	 * Partition values are slash-separated paths; most start with BC, while the FTPGet dispatcher
	 * and loop paths start with BCTools.
	 */
	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE = "BC";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_EMAIL = "BC/Email";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_FILE = "BC/File";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_HTTP = "BC/Http";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_HTTPS = "BC/Https";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_HTTPSCA = "BC/Https-ca";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_FTPGET = "BC/FTPGet/Start-RVCMQ";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_FTPGET_DISPATCH = "BCTools/FTPGet/Dispatcher";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_FTPGET_TP_LOOP = "BCTools/FTPGet/Loop";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_STARTUP_DMZ_PING = "BC/StartupPing/DmzPing";

	static final String CONFIG_PRIMARY_PARTITIONS_CONSTANT_VALUE_STARTUP_PING = "BC/StartupPing/Ping";

	//****************************************************************************************

	//Proxy config
	static final String HTTP_PROXY = "httpProxy";

	/**
	 * Proxy keys are camel-case with no dots or bc. prefix; the HTTP and SOCKS5 sets each have a
	 * host, port, user, password, auth method and encrypted-password flag.
	 */
	static final String HTTP_PROXY_HOST = "httpProxyHost";

	static final String HTTP_PROXY_PORT = "httpProxyPort";

	static final String HTTP_PROXY_USERNAME = "httpProxyUser";

	static final String HTTP_PROXY_PASSWORD = "httpProxyPassword";

	static final String HTTP_PROXY_AUTH_METHOD = "httpProxyAuthMethod";

	static final String HTTP_PROXY_ISPASSWORDENCRYPTED = "httpProxyIsPwdEncrypted";

	/**
	 * The SOCKS4 pair has only host and port, with no user, password or auth method keys.
	 */
	static final String SOCKS4_PROXY_HOST = "socksProxyHost";

	static final String SOCKS4_PROXY_PORT = "socksProxyPort";

	static final String SOCKS5_PROXY_HOST = "socks5ProxyHost";

	static final String SOCKS5_PROXY_PORT = "socks5ProxyPort";

	static final String SOCKS5_PROXY_USERNAME = "socks5ProxyUser";

	static final String SOCKS5_PROXY_PASSWORD = "socks5ProxyPassword";

	static final String SOCKS5_PROXY_AUTH_METHOD = "socks5ProxyAuthMethod";

	static final String SOCKS5_PROXY_ISPASSWORDENCRYPTED = "socks5ProxyIsPwdEncrypted";

	/**
	 * Audit and nr logging have LoggingEnabled flags and system has a JDBCEnabled flag; each of
	 * the three also has its own driver and URL key.
	 */
	static final String MESSAGE_IN_LOG_ENTRY = "bc.includeMessageInLogEntry";

	static final String AUDIT_LOGGING_ENABLED = "bc.auditLoggingEnabled";

	static final String NR_LOGGING_ENABLED = "bc.nrLoggingEnabled";

	static final String SYSTEM_JDBC_ENABLED = "bc.systemJDBCEnabled";

	static final String SYSTEM_JDBC_DRIVER = "bc.system.JDBCDriver";

	static final String SYSTEM_JDBC_URL = "bc.system.JDBCURL";

	static final String AUDIT_JDBC_DRIVER = "bc.audit.JDBCDriver";

	static final String AUDIT_JDBC_URL = "bc.audit.JDBCURL";

	static final String NR_JDBC_DRIVER = "bc.nr.JDBCDriver";

	static final String NR_JDBC_URL = "bc.nr.JDBCURL";

	//encryption/decryption
	static final String USER = "User";

	/**
	 * This marker uses double underscores and has no dots, which sets it apart from the property
	 * keys.
	 */
	static final String PWD_ELEMENT_MARKER = "__pwd__";

	//encryption schemes
	static final String IM_ENCRYPT_SCHEME = "im";

	/**
	 * The two encryption scheme names are short lowercase words, not property keys.
	 */
	static final String BC_ENCRYPT_SCHEME = "bc";
}
