/*
 * Holds the fixed strings shared by code that builds a report of a gateway deployment and reads
 * its settings; the interface has no methods and no state. The values come in a few kinds. Some
 * are human-readable section headings and field labels. Some are repository paths of process and
 * service-agent resources, most paired with the name of a starter activity. Others are
 * slash-separated global variable paths under gatewayProperties, dotted property names starting
 * with bc, Engine or Bus, and string defaults for fault-tolerance settings. No call order applies;
 * a class can implement the interface or qualify each name.
 */
package com.tibco.ax.fw.util.deployreport;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written here add
 * nothing. Each String literal is a compile-time constant that Java copies into every class using
 * it. After changing a value, those classes must be rebuilt as well, or they keep the old text.
 */
public interface DeployReportConstants {
	/**
	 * The APP_ARCHIVE heading is followed by field labels sharing its prefix. That grouping exists
	 * only in the names; nothing in the code links a heading to its fields.
	 */
	static final String APP_ARCHIVE = "Application Archive";
	static final String APP_ARCHIVE_PACKAGE_NAME = "Package Name";
	static final String APP_ARCHIVE_PACKAGE_VERSION = "Package Version";
	static final String APP_ARCHIVE_PACKAGE_DESCRIPTION = "Package Description";
	static final String APP_ARCHIVE_PACKAGE_CREATDATE = "Package Creation Date";
	static final String APP_ARCHIVE_PACKAGE_OWNER = "Package Owner";
	static final String APP_PARAMS = "Application Parameters";
	/**
	 * The value "Name" is also the value of PUBLIC_ROUTING_CLUSTER_NAME. Code that tells labels
	 * apart by text alone cannot tell which group such a label came from.
	 */
	static final String APP_PARAMS_NAME = "Name";
	static final String APP_PARAMS_DEPLOY_NAME = "Deployment Name";
	static final String APP_PARAMS_DESCRIPTION = "Description";
	static final String APP_PARAMS_CONTACT = "Contact";
	static final String APP_MODE="Application Mode";
	static final String DOMAIN_NAME="Doamin Name";
	/**
	 * The DMZ and Interior subgroups below use the same four label texts: "Service", "Network",
	 * "Daemon Host" and "Daemon Port". Only the constant names keep the two sets apart.
	 */
	static final String INTER_COMP_SETTING = "InterComponent Communication Settings";
	static final String INTER_COMP_DMZ = "DMZ Settings";
	static final String INTER_COMP_DMZ_SERVICE = "Service";
	static final String INTER_COMP_DMZ_NETWORK = "Network";
	static final String INTER_COMP_DMZ_DAEMONHOST = "Daemon Host";
	static final String INTER_COMP_DMZ_DAEMONPORT = "Daemon Port";
    static final String INTER_COMP_INTERIOR = "Interior Settings";
    static final String INTER_COMP_INTERIOR_SERVICE = "Service";
	static final String INTER_COMP_INTERIOR_NETWORK = "Network";
	static final String INTER_COMP_INTERIOR_DAEMONHOST = "Daemon Host";
	static final String INTER_COMP_INTERIOR_DAEMONPORT = "Daemon Port";
	/**
	 * INTER_ADVANCE_DMZ and INTER_ADVANCE_INTERIOR hold the same text as INTER_COMP_DMZ and
	 * INTER_COMP_INTERIOR. A heading string matches under both the communication section and the
	 * advanced section.
	 */
	static final String INTER_ADVANCE_SETTING = "Interior Advance Settings";
	static final String INTER_ADVANCE_DMZ = "DMZ Settings";
	/**
	 * This label contains two commas. Splitting it on DELIMITER_COMMA gives three pieces: "Large
	 * File Location (for HTTP", "HTTPS" and "HTTPSCA Transports)".
	 */
	static final String INTER_ADVANCE_DMZ_LARGEFILE = "Large File Location (for HTTP,HTTPS,HTTPSCA Transports)";
	static final String INTER_ADVANCE_DMZ_FILECOPYSERVER = "File Copy Server Host:Port";
	static final String INTER_ADVANCE_INTERIOR = "Interior Settings";
	static final String INTER_ADVANCE_INTERIOR_SHAREDIR = "Shared Temporary Directory";
	static final String INTER_ADVANCE_INTERIOR_TEMPDIR = "Local Temporary Directory";
	//public transports
	static final String PUBLIC_TRANSPORT_PARAM = "Public Transport Parameters";
	/**
	 * The three transport labels match the file names of the HTTP, HTTPS and HTTPSCA process paths
	 * further down, such as Gateway/DMZ/From-Partners/HTTP/HTTPSCA.process.
	 */
	static final String PUBLIC_TRANSPORT_HTTPCA = "HTTPSCA";
	static final String PUBLIC_TRANSPORT_HTTPS = "HTTPS";
	static final String PUBLIC_TRANSPORT_HTTP = "HTTP";
	static final String PUBLIC_TRANSPORT_EMAIL = "Email(POPS)";
	static final String PUBLIC_TRANSPORT_EMAIL_SERVER = "POP3 Server";
	/**
	 * This label and PUBLIC_TRANSPORT_FILE_POLLINGINTERVAL differ only in the case of "seconds".
	 * equals treats them as different strings, while equalsIgnoreCase treats them as the same.
	 */
	static final String PUBLIC_TRANSPORT_EMAIL_POLLINGINTERVAL = "Polling Interval(seconds)";
	static final String PUBLIC_TRANSPORT_FILE = "File";
	static final String PUBLIC_TRANSPORT_FILE_ENABLEPOLLER = "Enable File Poller";
	static final String PUBLIC_TRANSPORT_FILE_MONITOR = "File to Monitor";
	static final String PUBLIC_TRANSPORT_FILE_POLLINGINTERVAL = "Polling Interval(Seconds)";
	static final String PUBLIC_TRANSPORT_FILE_DELETE = "Delete Files after Processing";
	static final String PUBLIC_TRANSPORT_FILE_DIRTOERROR = "Directory to Place Error Files";
	static final String PUBLIC_TRANSPORT_FILE_SERVICE = "Service";
	static final String PUBLIC_TRANSPORT_FILE_NETWORK = "Network";
	static final String PUBLIC_TRANSPORT_FILE_DAEMON = "Daemon";
	static final String PUBLIC_TRANSPORT_FILE_ACTIVEINTERVAL = "Activation Interval(Seconds)";
	static final String PUBLIC_TRANSPORT_FILE_HEARTBEAT = "Heartbeat Interval(Seconds)";
	static final String PUBLIC_TRANSPORT_FTP = "FTP";
	static final String PUBLIC_TRANSPORT_FTPS = "FTPS";
	static final String PUBLIC_TRANSPORT_SSHFTP = "SSHFTP";
	/**
	 * "Enabled" is also the value of PUBLIC_ROUTING_CLUSTER_ENABLE. The same text serves as the
	 * enable label for a transport and for a routing cluster.
	 */
	static final String PUBLIC_TRANSPORT_ENABLE = "Enabled";
	static final String PUBLIC_TRANSPORT_PORT = "Port";
	
	/**
	 * These labels nest three deep: the Public Smart Routing heading, then Clusters, then each
	 * Cluster, which carries name, transport, rule, enable flag, fault tolerance group and service
	 * instance fields.
	 */
	static final String PUBLIC_ROUTING = "Public Smart Routing";
	static final String PUBLIC_ROUTING_CLUSTERS = "Clusters";
	static final String PUBLIC_ROUTING_CLUSTER = "Cluster";
	static final String PUBLIC_ROUTING_CLUSTER_NAME = "Name";
	static final String PUBLIC_ROUTING_CLUSTER_PUBTRANSPORT = "Public Transport";
	static final String PUBLIC_ROUTING_CLUSTER_RULE = "Rule";
	static final String PUBLIC_ROUTING_CLUSTER_ENABLE = "Enabled";
	static final String PUBLIC_ROUTING_CLUSTER_FTGROUP = "Fault tolerance group";
	static final String PUBLIC_ROUTING_CLUSTER_SERVICEINSTANCE = "Service Instances";
	
	/**
	 * PP_PPRV and PP_PPRV_RV both hold "RV". The RV subgroup heading therefore reads the same as
	 * the group it sits in.
	 */
	static final String PP_DISPNAME = "Private Process";
	static final String PP_JMS = "JMS";
	static final String PP_JMS_URL = "JNDI Context URL";
	static final String PP_PPRV = "RV";
	static final String PP_PPRV_RV = "RV";
	static final String PP_PPRV_RV_SERVICE = "Service";
	static final String PP_PPRV_RV_NETWORK = "Network";
	static final String PP_PPRV_RV_DAEMONHOST = "Daemon Host";
	static final String PP_PPRV_RV_DAEMONPORT = "Daemon Port";
	static final String PP_PPRV_RVCM = "RVCM";
	static final String PP_PPRV_RVCM_PREFIX = "CM Application Name Prefix";
	static final String PP_PPRV_RVCM_LEDGERFILE = "Ledger File Location";
	static final String PP_PPRV_RVCM_POSTFIX = "CM Ledger File Name Postfix";
	static final String PP_PPRV_RVCM_LISTENERS = "Initiator/Reponder Listeners";
	static final String PP_PPRV_RVCMQ = "RVCMQ";
	static final String PP_PPRV_RVCMQ_NAME = "CMQ Name";
	static final String PP_OUTBOUND_FILEPOLLER = "OutBound File Pooler";
	static final String PP_OUTBOUND_FILEPOLLER_MONITOR = "Directory to Monitor";
	/**
	 * This text equals PUBLIC_TRANSPORT_FILE_DIRTOERROR, so the outbound poller and the public
	 * file transport show the same error-directory label.
	 */
	static final String PP_OUTBOUND_FILEPOLLER_ERRORDIR = "Directory to Place Error Files";
	
	/**
	 * The service labels nest the Bindings, then each Binding, then its Java settings. The heap
	 * and stack labels carry their unit, MB, inside the text itself.
	 */
	static final String SERVICE_DISPNAME = "Service";
	static final String SERVICE_BWNAME = "BW Name";
	static final String SERVICE_CHECKPOINTREPO = "Checkpoint Data Repository";
	static final String SERVICE_BINDINGS = "Bindings";
	static final String SERVICE_BINDING = "Binding";
	static final String SERVICE_BINDING_NAME = "Binding Name";
	static final String SERVICE_BINDING_MACHINE = "Machine";
	static final String SERVICE_BINDING_JAVA = "Java";
	static final String SERVICE_BINDING_JAVA_PRECALSSPATH = "Prepend to Classpath";
	static final String SERVICE_BINDING_JAVA_APPENDCALSSPATH = "Append to Classpath";
	static final String SERVICE_BINDING_JAVA_INIHEAPSIZE = "Initial Heap Size(MB)";
	static final String SERVICE_BINDING_JAVA_MAXHEAPSIZE = "Maximum Heap Size(MB)";
	static final String SERVICE_BINDING_JAVA_STACKSIZE = "Java Thread Stack Size(MB)";
    
	/**
	 * "Machine" and "Network" here equal SERVICE_BINDING_MACHINE and the network labels of other
	 * groups. The SERVICE_FTGROUP prefix of the constant name is what marks them as
	 * fault-tolerance group fields.
	 */
	static final String SERVICE_FTGROUPS = "FT Groups";
	static final String SERVICE_FTGROUP = "Group";
	static final String SERVICE_FTGROUP_NAME = "Group Name";
	static final String SERVICE_FTGROUP_MACHINE = "Machine";
	static final String SERVICE_FTGROUP_SERVICES = "Services";
    static final String SERVICE_FTGROUP_NETWORK = "Network";
	static final String SERVICE_FTGROUP_DAEMONHOST = "Daemon Host";
	static final String SERVICE_FTGROUP_DAEMONPORT = "Daemon Port";	
	
	/**
	 * From here on, a resource path usually comes with an _STARTER constant that names an activity
	 * inside that process. Several starters share "Receiver" or "Rendezvous Subscriber", so a
	 * starter name only identifies something together with its path.
	 */
	static final String EMAIL = "Gateway/MSH/From-Partners/Email/Receiver.process";
	static final String EMAIL_STARTER = "Receive Mail";
	static final String HTTP = "Gateway/DMZ/From-Partners/HTTP/HTTP.process";
	static final String HTTP_STARTER = "Receiver";
	static final String FTP_GET = "Gateway/MSH/From-Partners/FTP-Get/Process Definition.process";
	static final String FTP_GET_STARTER = "Rendezvous Subscriber";
	/**
	 * The .serviceagent paths, here and at BC_BOOTSTRAP_AGENT, have no _STARTER partner, unlike
	 * the .process paths around them.
	 */
	static final String GLOBALINSTANCE = "Gateway/Shared/Java Global Instance.serviceagent";
	static final String  JMS_RESPONSE = "Gateway/BMH/Outbound/From-Back-Office/JMS/Response Receiver.process";
	static final String JMS_RESPONSE_STARTER = "Receiver";
	static final String JMS_REQUEST = "Gateway/BMH/Outbound/From-Back-Office/JMS/Request Receiver.process";
	static final String JMS_REQUEST_STARTER = "Receiver";
	static final String TIBRV_REQUEST = "Gateway/BMH/Outbound/From-Back-Office/RV/Receive Request.process";
	static final String TIBRV_REQUEST_STARTER = "Rendezvous Subscriber";
	static final String TIBRV_RESPONSE = "Gateway/BMH/Outbound/From-Back-Office/RV/Receive Response.process";
	static final String TIBRV_RESPONSE_STARTER = "Rendezvous Subscriber";
	static final String FILE = "Gateway/DMZ/From-Partners/FILE/Receiver.process";
	static final String FILE_STARTER = "Receiver";
    static final String HTTPS = "Gateway/DMZ/From-Partners/HTTP/HTTPS.process";
	static final String HTTPS_STARTER = "Receiver";
    static final String HTTPSCA = "Gateway/DMZ/From-Partners/HTTP/HTTPSCA.process";
	static final String HTTPSCA_STARTER = "Receiver";
	static final String BC_BOOTSTRAP_AGENT = "Gateway/Shared/BCBootstrap.serviceagent";
	static final String INBOUND_PROCESSSTARTERQUEUENAME = "Rendezvous Distributed Queue Subscriber";
	/**
	 * The bc. keys can be built from this prefix. For example, BASE_PREFIX + DELIMITER_DOT +
	 * "http.isEnabled" gives "bc.http.isEnabled", the value of FLD_HTTP.
	 */
	static final String BASE_PREFIX = "bc";
	/**
	 * Six of these keys reappear under other names further down: FLD_HTTP, FLD_HTTPS, FLD_HTTPSCA,
	 * FLD_FTP_GET, FLD_FILE and FLD_EMAIL equal the matching PUBLIC_*_ISENABLED values. FLD_JMS
	 * and FLD_TIBRV have no twin here. Editing one copy does not change its twin.
	 */
	static final String FLD_HTTP = "bc.http.isEnabled"; 
	static final String FLD_HTTPS = "bc.https.isEnabled";
	static final String FLD_HTTPSCA = "bc.httpsca.isEnabled";
	static final String FLD_FTP_GET = "bc.ftp.isEnabled";
	static final String FLD_FILE = "bc.file.isEnabled";
	static final String FLD_EMAIL = "bc.smtp.isEnabled";
	static final String FLD_JMS = "bc.jms.isEnabled";
	static final String FLD_TIBRV = "bc.tibrv.isEnabled";
	/**
	 * The e-mail transport has two enable keys: this slash-separated global variable path and the
	 * dotted bc.smtp.isEnabled in FLD_EMAIL and PUBLIC_EMAIL_ISENABLED.
	 */
	static final String EMAIL_ISENABLED = "gatewayProperties/transports/public/EMAIL/isEnabled"; 
    static final String SKIP_CONTENT_THRESHHOLD = "gatewayProperties/transports/public/skipContentThreshold";
    static final String BC_LOCAL_TMP = "gatewayProperties/server/bc.local.tmp";
    /**
     * The three .par names and the .sar name are plain file names with extensions, not repository
     * paths like the .process values above.
     */
    static final String SINGLE_SERVER_PAR = "Single Server.par";
    static final String DMZ_SERVER_PAR = "DMZ Server.par";
    static final String INTERIOR_SERVER_PAR = "Interior Server.par";
    static final String SHARED_ARCHIVE_SAR = "Shared Archive.sar";
	/**
	 * The name list is split on OBFP_NAMELIST_DELIM. With String.split, "A;B;C" gives three names,
	 * and "A;B;" gives two, because trailing empty strings are dropped.
	 */
	static final String OBFP_NAMELIST = "gatewayProperties/transports/backoffice/FILE/OBFPNameList";
    static final String OBFP_STARTER = "Receiver";
    static final String OBFP_NAMELIST_DELIM =";"; 
	//bmh
	static final String BMH_SERVICE = "gatewayProperties/transports/Intercomponent/bmh/service";
	static final String BMH_NETWORK = "gatewayProperties/transports/Intercomponent/bmh/network";
	static final String BMH_DAEMON_PORT = "gatewayProperties/transports/Intercomponent/bmh/daemon";
	/**
	 * In the BMH group, service, network and daemon port are gatewayProperties paths, but the
	 * daemon host is a dotted bc key. The DMZ, MSH and private-process RVCMQ groups below follow
	 * the same split.
	 */
	static final String BMH_DAEMON_HOST = "bc.bmh.daemon.host";
	//msh
	static final String MSH_SERVICE = "gatewayProperties/transports/Intercomponent/msh/service";
	//dmz
	static final String DMZ_NETWORK = "gatewayProperties/transports/Intercomponent/dmz/network";
	static final String DMZ_DAEMON_PORT = "gatewayProperties/transports/Intercomponent/dmz/daemon";
	static final String DMZ_DAEMON_HOST = "bc.dmz.daemon.host";
	static final String DMZ_SERVICE = "gatewayProperties/transports/Intercomponent/dmz/service";
	//msh-bmh
	static final String MSH_BMH_SERVICE = "gatewayProperties/transports/Intercomponent/mshbmh/service";
	//msh
	static final String MSH_NETWORK = "gatewayProperties/transports/Intercomponent/msh/network";
	static final String MSH_DAEMON_PORT = "gatewayProperties/transports/Intercomponent/msh/daemon";
	static final String MSH_DAEMON_HOST = "bc.msh.daemon.host";
	//private process(rvcm/rvcmq/jms)
	static final String PP_RVCMQ_NETWORK = "gatewayProperties/transports/backoffice/RVCMQ/network";
	/**
	 * The RVCMQ group also carries a queue name and three scheduler settings (weight, heartbeat
	 * and activation), each nested one level under scheduler.
	 */
	static final String PP_RVCMQ_DAMEON_PORT = "gatewayProperties/transports/backoffice/RVCMQ/daemon";
	static final String PP_RVCMQ_SERVICE = "gatewayProperties/transports/backoffice/RVCMQ/service";
	static final String PP_RVCMQ_DAEMON_HOST = "bc.pp.daemon.host";
	static final String PP_RVCMQ_CMQNAME = "gatewayProperties/transports/backoffice/RVCMQ/pp-cmqName";
	static final String PP_RVCMQ_SCHEDULER_WEIGHT = "gatewayProperties/transports/backoffice/RVCMQ/scheduler/weight";
	static final String PP_RVCMQ_SCHEDULER_HEARTBEAT = "gatewayProperties/transports/backoffice/RVCMQ/scheduler/heartbeat";
	static final String PP_RVCMQ_SCHEDULER_ACTIVATION = "gatewayProperties/transports/backoffice/RVCMQ/scheduler/activation";
	
	/**
	 * All the RVCM settings use dotted bc.pp.rvcm keys, unlike the RVCMQ settings above, which use
	 * gatewayProperties paths.
	 */
	static final String PP_RVCM_CMNAME = "bc.pp.rvcm.cmname";
	static final String PP_RVCM_INITLISTENERS = "bc.pp.rvcm.initListeners";
	static final String PP_RVCM_RESPLISTENERS = "bc.pp.rvcm.respListeners";
	static final String PP_RVCM_LEDGERFILENAME = "bc.pp.rvcm.ledgerFileName";
	static final String PP_RVCM_LEDGERFILELOCATION = "bc.pp.rvcm.ledgerFileLocation";
	
	/**
	 * These nine constants hold the key paths of the JMS settings, not the settings themselves.
	 * Each path ends with the setting name, such as queueConnectionFactory or jmsClientID.
	 */
	static final String JMS_QUEUE_CONN_FACTORY = "gatewayProperties/transports/backoffice/JMS/queueConnectionFactory";
	static final String JMS_CONTEXT_FACTORY = "gatewayProperties/transports/backoffice/JMS/jndiContextFactory";
	static final String JMS_TOPICCONN_FACTORY = "gatewayProperties/transports/backoffice/JMS/topicConnectionFactory";
	static final String JMS_JNDINAME = "gatewayProperties/transports/backoffice/JMS/jndiUserName";
	static final String JMS_CLIENTID = "gatewayProperties/transports/backoffice/JMS/jmsClientID";
	static final String JMS_USERNAME = "gatewayProperties/transports/backoffice/JMS/jmsUserName";
	static final String JMS_CONTEXT_URL = "gatewayProperties/transports/backoffice/JMS/jndiContextURL";
	static final String JMS_JNDI_PASSWORD = "gatewayProperties/transports/backoffice/JMS/jndiUserPassword";
	static final String JMS_USERPASSWORD = "gatewayProperties/transports/backoffice/JMS/jmsUserPassword";
	//outbound
	static final String OUTBOUND_FILE_PROCESS = "Gateway/BMH/Outbound/From-Back-Office/FILE/FPReceiver.process";
	static final String OUTBOUND_FILE_PROCESS_STARTER = "Receiver";
	static final String OUTBOUND_FILE_ISENABLED = "bc.outboud.file.enabled";

	//http node
	static final String PUBLIC_HTTP_ISENABLED = "bc.http.isEnabled"; 
	/**
	 * Each public transport group that follows pairs a dotted enable key with gatewayProperties
	 * paths for its other settings.
	 */
	static final String PUBLIC_HTTP_PORT = "gatewayProperties/transports/public/HTTP/port";
	//https node
	static final String PUBLIC_HTTPS_ISENABLED = "bc.https.isEnabled"; 
	/**
	 * PUBLIC_HTTPS_PASSWORD and PUBLIC_HTTPS_KEY hold the same paths as HTTPS_PASSWORD and
	 * HTTPS_URL further down.
	 */
	static final String PUBLIC_HTTPS_PORT = "gatewayProperties/transports/public/HTTPS/port";
	static final String PUBLIC_HTTPS_PASSWORD = "gatewayProperties/server/https-sslCertPassword";
	static final String PUBLIC_HTTPS_KEY = "gatewayProperties/server/https-sslCertURL";
	//cipher grade
	static final String PUBLIC_HTTPS_CIPHER_GRADE = "bw.plugin.security.strongcipher.minstrength";
	//htttpsca node
	static final String PUBLIC_HTTPSCA_ISENABLED = "bc.httpsca.isEnabled"; 
	/**
	 * The HTTPSCA password and key paths likewise equal HTTPSCA_PASSWORD and HTTPSCA_URL further
	 * down.
	 */
	static final String PUBLIC_HTTPSCA_PORT = "gatewayProperties/transports/public/HTTPSCA/port";
	static final String PUBLIC_HTTPSCA_PASSWORD = "gatewayProperties/server/httpsca-sslCertPassword";
	static final String PUBLIC_HTTPSCA_KEY = "gatewayProperties/server/httpsca-sslCertURL";
	//email node
	static final String PUBLIC_EMAIL_ISENABLED = "bc.smtp.isEnabled"; 
	/**
	 * Host, user name, password and polling interval all sit under the EMAIL node. So do the retry
	 * and acknowledgement keys near the end of the interface.
	 */
	static final String PUBLIC_EMAIL_HOST = "gatewayProperties/transports/public/EMAIL/host";
	static final String PUBLIC_EMAIL_USERNAME = "gatewayProperties/transports/public/EMAIL/userName";
	static final String PUBLIC_EMAIL_PASSWORD = "gatewayProperties/transports/public/EMAIL/password";
	static final String PUBLIC_EMAIL_POLLINGINTERVAL = "gatewayProperties/transports/public/EMAIL/pollingInterval";
	//file node
	static final String PUBLIC_FILE_ISENABLED_GV = "gatewayProperties/transports/public/FILE/inEnabled";
	static final String PUBLIC_FILE_ISENABLED = "bc.file.isEnabled";
	static final String PUBLIC_FILE_BASEDIRECTORY = "gatewayProperties/transports/public/FILE/baseDirectory"; 
	static final String PUBLIC_FILE_POLLINGINTERVAL = "gatewayProperties/transports/public/FILE/pollingInterval";
	/**
	 * Unlike its neighbours, this value has no gatewayProperties prefix and no dots; it is a bare
	 * setting name.
	 */
	static final String PUBLIC_FILE_DELETEFILES = "deleteFiles";
	static final String PUBLIC_FILE_ERROR_DIRECTORY = "gatewayProperties/transports/public/FILE/errorDirectory";
	/**
	 * The seven RvFT/DMZ leaves (service, network, daemon, activationInterval, groupName,
	 * heartbeatInterval and weight) are the same seven found under RvFT/MSH in the MSH_FT_POLLERS
	 * keys.
	 */
	static final String PUBLIC_FILE_FT_SERVICE = "gatewayProperties/server/RvFT/DMZ/service";
	static final String PUBLIC_FILE_FT_NETWORK = "gatewayProperties/server/RvFT/DMZ/network";
	static final String PUBLIC_FILE_FT_DAEMON = "gatewayProperties/server/RvFT/DMZ/daemon";
	static final String PUBLIC_FILE_FT_ACTIVATION = "gatewayProperties/server/RvFT/DMZ/activationInterval";
	static final String PUBLIC_FILE_FT_GROUPNAME = "gatewayProperties/server/RvFT/DMZ/groupName";
	static final String PUBLIC_FILE_FT_HEARTBEAT = "gatewayProperties/server/RvFT/DMZ/heartbeatInterval";
	static final String PUBLIC_FILE_FT_WEIGHT = "gatewayProperties/server/RvFT/DMZ/weight";
	//ftp node
	static final String PUBLIC_FPT_ISENABLED = "bc.ftp.isEnabled";
	static final String PUBLIC_FTP_SAVELOCATION = "bc.ftp.saveLocation";
	//ftps node
	static final String PUBLIC_FPTS_ISENABLED = "bc.ftps.isEnabled";
	static final String PUBLIC_FTPS_SAVELOCATION = "bc.ftps.saveLocation";
	//sshftp node
	static final String PUBLIC_SSHFTP_ISENABLED = "bc.ftpssh.isEnabled";
	//advanced
	static final String ADVANCED_LARGEFILE_EMAIL = "gatewayProperties/transports/public/EMAIL/largeFileLocation";
	static final String ADVANCED_LARGEFILE_HTTP = "gatewayProperties/transports/public/largeFileLocation";
	static final String ADVANCED_SHARED_DIR = "gatewayProperties/server/bc.shared.dir";
	static final String ADVANCED_DMZ_INTERIOR_TIMEOUT = "gatewayProperties/transports/Intercomponent/dmzmsh/waitDuration";
	static final String ADVANCED_FCP_HOSTPORT = "gatewayProperties/server/fcpHostPort";
	/**
	 * The three host paths follow the same public/<transport>/host pattern as the port paths
	 * defined earlier.
	 */
	static final String HTTP_HOST = "gatewayProperties/transports/public/HTTP/host";
	static final String HTTPS_HOST = "gatewayProperties/transports/public/HTTPS/host";
	static final String HTTPSCA_HOST = "gatewayProperties/transports/public/HTTPSCA/host";
	//https key
	static final String HTTPS_PASSWORD = "gatewayProperties/server/https-sslCertPassword";
	static final String HTTPS_URL = "gatewayProperties/server/https-sslCertURL";
	//httpsca key
	static final String HTTPSCA_PASSWORD = "gatewayProperties/server/httpsca-sslCertPassword";
	static final String HTTPSCA_URL = "gatewayProperties/server/httpsca-sslCertURL";
	/**
	 * The two older certificate paths lack the https- prefix that HTTPS_PASSWORD and HTTPS_URL
	 * carry.
	 */
	static final String HTTPS_OLD_PASSWORD = "gatewayProperties/server/sslCertPassword";
	static final String HTTPS_OLD_URL = "gatewayProperties/server/sslCertURL";
	/**
	 * PUBLIC and PRIVATE are plain lower-case words, not paths or dotted keys.
	 */
	static final String PUBLIC = "public";
	static final String PRIVATE = "private";
    /**
     * isMSH, isBMH and isDMZ sit under gatewayProperties/server, while the two Decoupled flags sit
     * directly under gatewayProperties.
     */
    static final String isMSH = "gatewayProperties/server/isMSH";
    static final String isBMH = "gatewayProperties/server/isBMH";
    static final String isDMZDecoupled = "gatewayProperties/isDMZDecoupled";
    static final String isBMHDecoupled = "gatewayProperties/isBMHDecoupled";
    static final String isDMZ = "gatewayProperties/server/isDMZ";
    static final String DELETE_EMAIL = "gatewayProperties/transports/public/EMAIL/deleteEmail";
    /**
     * The trailing slash lets a machine name be appended directly. For example, MACHINE_PREFIX +
     * "m1" gives "gatewayProperties/server/machine/m1".
     */
    static final String MACHINE_PREFIX = "gatewayProperties/server/machine/";
    static final String NODE_MSH = "MSH";
    static final String NODE_BMH = "BMH";
    static final String NODE_DMZ = "DMZ";
    /**
     * The combined node names are plain concatenations of the single names: NODE_DMZ + NODE_MSH
     * gives "DMZMSH", NODE_MSH + NODE_BMH gives "MSHBMH", and all three in order give the value of
     * NODE_DMZMNSHBMH.
     */
    static final String NODE_DMZMSH = "DMZMSH";
    static final String NODE_MSHBMH = "MSHBMH";
    static final String NODE_DMZMNSHBMH = "DMZMSHBMH";
    /**
     * This key sits under deployment rather than gatewayProperties.
     */
    static final String SAVED_CONFIG = "deployment/savedOnce";
	// fault tolerance
    static final String ENGINE_FT_ACTIVATION_DELAY = "Engine.FT.ActivationDelay";
    static final String ENGINE_FT_ACTIVATION_DELAY_DEF_VALUE = "10000";
    static final String ENGINE_FT_SUBJECT = "Engine.FT.Subject";
    static final String ENGINE_FT_ACTIVATION_INTERVAL = "Engine.FT.ActivationInterval";
    static final String ENGINE_FT_ACTIVATION_INTERVAL_DEF_VALUE = "15000";
    static final String ENGINE_FT_HEARTBEAT_INTERVAL = "Engine.FT.HeartbeatInterval";
    static final String ENGINE_FT_HEARTBEAT_INTERVAL_DEF_VALUE = "5000";
    static final String ENGINE_FT_GROUPNAME = "Engine.FT.GroupName";
    static final String ENGINE_FT_WEIGHT = "Engine.FT.Weight";
    static final String ENGINE_FT_USEFT = "Engine.FT.UseFT";
    /**
     * The primary and backup weights are also Strings. Parsed, they give 500 and 100.
     */
    static final String ENGINE_FT_PRIMARY_BACKUP = "bc.engine.ft.primary.backup";
    static final String ENGINE_FT_PRIMARY = "Primary";
    static final String ENGINE_FT_BACKUP = "Backup";
    static final String ENGINE_FT_PRIMARY_WEIGHT = "500";
    static final String ENGINE_FT_BACKUP_WEIGHT = "100";
    
    /**
     * The service, daemon-port and daemon defaults all contain the same digits "7505"; the daemon
     * default adds a "tcp:" prefix. Editing one of the three does not change the others.
     */
    static final String ENGINE_FT_SERVICE = "Bus.FtDefault.Service";
    static final String ENGINE_FT_SERVICE_DEF_VALUE = "7505";
    static final String ENGINE_FT_NETWORK = "Bus.FtDefault.Network";
    static final String ENGINE_FT_DAEMON_HOST = "Bus.FtDefault.Daemon";
    static final String ENGINE_FT_DAEMON_DEF_VALUE = "tcp:7505";
    static final String ENGINE_FT_DAEMON_PORT = "Bus.FtDefault.Port";
    static final String ENGINE_FT_DAEMON_PORT_DEF_VALUE = "7505";
    /**
     * Unlike the Engine.FT names above it, this key starts with the bc prefix.
     */
    static final String ENGINE_FT_SERVICE_INSTANCE_NAME = "bc.Engine.FT.serviceName";
    

    /**
     * CHECKPOINT_DATASOURCE is a bare name, while the six settings after it are gatewayProperties
     * paths under server/checkpoint.
     */
    static final String CHECKPOINT_DATASOURCE = "checkpointDB";
    static final String CHECKPOINT_DRIVER = "gatewayProperties/server/checkpoint/driver";
    static final String CHECKPOINT_URL = "gatewayProperties/server/checkpoint/url";
    static final String CHECKPOINT_USER = "gatewayProperties/server/checkpoint/user";
    static final String CHECKPOINT_PASSWORD = "gatewayProperties/server/checkpoint/password";
    static final String CHECKPOINT_MAXCONNECTIONS = "gatewayProperties/server/checkpoint/maxConnections";
    static final String CHECKPOINT_LOGINTIMEOUT = "gatewayProperties/server/checkpoint/loginTimeout";
    
    /**
     * These seven keys mirror the RvFT/DMZ set. The enabled flag in MSH_FT_POLLERS_ENABLED sits
     * one level up, under RvFT, and not under MSH.
     */
    static final String MSH_FT_POLLERS_ACTIVATION_INTERVAL = "gatewayProperties/server/RvFT/MSH/activationInterval";
    static final String MSH_FT_POLLERS_DAEMON = "gatewayProperties/server/RvFT/MSH/daemon";
    static final String MSH_FT_POLLERS_GROUPNAME = "gatewayProperties/server/RvFT/MSH/groupName";
    static final String MSH_FT_POLLERS_HEARTBEAT_INTERVAL = "gatewayProperties/server/RvFT/MSH/heartbeatInterval";
    static final String MSH_FT_POLLERS_NETWORK = "gatewayProperties/server/RvFT/MSH/network";
    static final String MSH_FT_POLLERS_SERVICE = "gatewayProperties/server/RvFT/MSH/service";
    static final String MSH_FT_POLLERS_WEIGHT = "gatewayProperties/server/RvFT/MSH/weight";
    static final String MSH_FT_POLLERS_ENABLED = "gatewayProperties/server/RvFT/enabled";
    
    /**
     * The interior scheduler leaves are named sheartbeat and sactivation, unlike the
     * scheduler/heartbeat and scheduler/activation leaves of the RVCMQ group.
     */
    static final String INTERIOR_QUEUE_NAME = "gatewayProperties/transports/Intercomponent/msh/dmzmsh-msg-cmqName";
    static final String INTERIOR_SCHEDULER_HEARTBEAT = "gatewayProperties/transports/Intercomponent/msh/sheartbeat";
    static final String INTERIOR_SCHEDULER_ACTIVATION = "gatewayProperties/transports/Intercomponent/msh/sactivation";
    
    static final String BC_JURISDICTION_ENFORCE = "gatewayProperties/server/bc.jurisdiction.enforce";
    
    /**
     * These three e-mail settings use the same EMAIL node as the host and password keys above.
     */
    static final String PUBLIC_EMAIL_RETRY_NUMBER = "gatewayProperties/transports/public/EMAIL/retryNum";
    static final String PUBLIC_EMAIL_ACK_WAIT = "gatewayProperties/transports/public/EMAIL/ackWait";
    static final String PUBLIC_EMAIL_RETRY_INTERVAL = "gatewayProperties/transports/public/EMAIL/retryInterval";
    
    /**
     * This is the second waitDuration key; the other is ADVANCED_DMZ_INTERIOR_TIMEOUT under
     * dmzmsh.
     */
    static final String MSH_BMH_WAIT_DURATION = "gatewayProperties/transports/Intercomponent/mshbmh/waitDuration";
    
    /**
     * Each GV constant is the plain property name with a public-transport prefix.
     * "gatewayProperties/transports/public/" + PUBLIC_HTTPS_CIPHER_GRADE gives this value, and the
     * same prefix + JMS_STARTUP_CONSTANT gives JMS_STARTUP_GV_CONSTANT.
     */
    static final String CIPHER_GRADE_GV_CONSTANT = "gatewayProperties/transports/public/bw.plugin.security.strongcipher.minstrength";
    static final String JMS_STARTUP_GV_CONSTANT = "gatewayProperties/transports/public/bw.plugin.jms.recoverOnStartupError";
    static final String JMS_STARTUP_CONSTANT = "bw.plugin.jms.recoverOnStartupError";
    
    /**
     * BC_FTGROUPNAME is a group name value, while BC_FT_GROUPDEF is a dotted key.
     */
    static final String BC_FTGROUPNAME = "BCFTGROUP";
    static final String BC_FT_GROUPDEF = "bc.ft.group.name";

    static final String BC_PROTOCOL_LIST = "gatewayProperties/server/protocolList";
    
    /**
     * These three are bare setting names with no path or prefix.
     */
    static final String PROCESS_ACTIVATIONLIMIT = "ActivationLimit";
    static final String PROCESS_ENABLEONSTARTUP = "EnableOnStartUp";
    static final String PROCESS_MAXJOBS = "MaxJobs";
    
    /**
     * String.split takes a regular expression, and "." matches any character. So
     * "a.b".split(DELIMITER_DOT) returns an empty array; pass Pattern.quote(DELIMITER_DOT) to
     * split on the dot itself.
     */
    static final String DELIMITER_DOT = ".";
    static final String DELIMITER_COMMA = ",";
   
    /**
     * BW_CHECKPOINT_DB starts with a slash, unlike the Gateway/... resource paths above. Joining
     * or comparing the two forms needs that leading slash handled.
     */
    static final String BW_CHECKPOINT_TABNAME = "Advanced";
    static final String BW_CHECKPOINT_LOCAL = "Local File";
    static final String BW_CHECKPOINT_DB =  "/Gateway/Shared/Engine/CheckpointDatabase";
    
    
}
