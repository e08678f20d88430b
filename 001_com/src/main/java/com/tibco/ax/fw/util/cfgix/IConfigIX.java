/*
 * Constants shared by the package import code: labels for the two content types, integer
 * package-type codes, attribute and element names read from package XML, directory and file names,
 * component section names, and lists of database table names. Source implements this interface and
 * reads several of these names directly.
 */
package com.tibco.ax.fw.util.cfgix;

/**
 * Every field here is implicitly public, static and final, so the entries without modifiers are
 * constants just like the ones that spell the modifiers out.
 */
public interface IConfigIX {

			String CONTENT_TYPE_BINARY = "DMZ Export Data";
			String CONTENT_TYPE_COMPONENT = "Component Export Data";
			
			/**
			 * Package-type codes: 0 means unknown, and each kind (binary, component, NG) then
			 * takes a consecutive pair, the odd value without a password and the even value with
			 * one.
			 */
			int PACKAGE_TYPE_UNKNOWN = 0;
			int PACKAGE_BINARY_NO_PASSWORD = 1;
			int PACKAGE_BINARY_PASSWORD = 2;
			int PACKAGE_COMPONENT_NO_PASSWORD = 3;
			int PACKAGE_COMPONENT_PASSWORD = 4;
			int PACKAGE_NG_NO_PASSWORD = 5;
			int PACKAGE_NG_PASSWORD = 6;

			/**
			 * SYSTEM_TAG_NAME and COMPONENT_TAG_NAME hold the same string, so the two cannot be
			 * told apart by value.
			 */
			public final static String SYSTEM_TAG_NAME = "name";
			public final static String SYSTEM_TAG_VERSION = "version";
			public final static String SYSTEM_TAG_CREATED = "created";
			public final static String SYSTEM_TAG_DURATION = "took";
			public final static String SYSTEM_TAG_CREATEDBY = "by";
			public final static String SYSTEM_TAG_LENGTH = "length";

			/**
			 * Source asks for FILESROOTELEM once as the root of a refs file and then reads
			 * FILEROOTELEM elements one after another.
			 */
			public final static String FILESROOTELEM = "Files";
			public final static String FILEROOTELEM = "File";

			public final static String REFDIR = "refs";
			/**
			 * Source filters refs files with its own literal pattern "files\..+\.xml", so changing
			 * FILES or FILESEXT does not change which files it picks up.
			 */
			public final static String FILES = "files";
			public final static String FILESEXT = "xml";
			
			/**
			 * In Source an empty value marks the uploaded file as a reference with no content, and
			 * a non-empty value names a content file in the same directory.
			 */
			public final static String IX_TAG_EXTERN = "extern";

			public final static String COMPONENT_SYSTEM = "Sys";
			public final static String COMPONENT_SYSTEM_GRMS = "Grms";
			public final static String COMPONENT_SYSTEM_GRM = "Grm";
			public final static String COMPONENT_SYSTEM_COMPS = "Comps";
			public final static String COMPONENT_SYSTEM_COMP = "Comp";
			public final static String COMPONENT_SYSTEM_SUBCOMP = "Subcomp";
			public final static String COMPONENT_TAG_NAME = "name";
			public final static String COMPONENT_TAG_SIZE = "size";
			public final static String COMPONENT_TAG_TOTAL = "total";

			public final static String COMPONENT_SYSTEM_FILE = "sys.xml";

			public final static String COMPONENT_INSTALL = "Servers";
			public final static String COMPONENT_INTERFACE = "Interfaces";
			public final static String COMPONENT_PROFILE = "Profiles";
			public final static String COMPONENT_UAC = "UACs";
			public final static String COMPONENT_JASPER_REPORT = "JasperReports";

			/**
			 * Only the array reference is final; its elements are one shared instance seen by
			 * every implementing class.
			 */
			public final static String[] CFGTABLES = { "BC_MIGRATIONINFO",
					"BC_ITEMCONSTRAINT", "BC_EMAILMONIKER", "BC_CHANNELINFO",
					"BC_UPLOADEDFILE", "BC_SEQNO", "BC_SMARTROUTERBASE",
					"BC_SMARTROUTERITEM", "BC_KEYSTOREITEM", "BC_INSTALL_INFO",
					"BC_SERVER_INFO", "BC_PROXYINFO", "BC_JDBCINFO",
					"BC_DMZINFO", "BC_ICINFO", "BC_MONANDLOG", "BC_DBMAP",
					"BC_DOMAINTYPE", "BC_PCCODE", "BC_SCCODE",
					"BC_PARTICIPANT", "BC_LOCATION", "BC_DOMAINID",
					"BC_BIZAGREEMENT", "BC_CONTACT", "BC_SECURITYINFO",
					"BC_DOCEXCHANGE", "BC_RB", "BC_PB", "BC_PBV", "BC_OPB",
					"BC_PROTOCOL", "BC_PLUGIN_INFO", "BC_GRAMMAR",
					"BC_GMAUX_INFO", "BC_ROLE", "BC_INTFCOMPONENT",
					"BC_ALERT_INFO" };

			/**
			 * Every name here also appears in CFGTABLES, in a different order.
			 */
			public final static String[] DMZTABLES = { "BC_CHANNELINFO",
					"BC_SEQNO", "BC_KEYSTOREITEM", "BC_INSTALL_INFO",
					"BC_SERVER_INFO", "BC_PROXYINFO", "BC_JDBCINFO",
					"BC_DMZINFO", "BC_ICINFO", "BC_MONANDLOG", "BC_DBMAP",
					"BC_DOMAINTYPE", "BC_PCCODE", "BC_SCCODE",
					"BC_PLUGIN_INFO", "BC_GRAMMAR", "BC_GMAUX_INFO", "BC_ROLE",
					"BC_SMARTROUTERBASE", "BC_SMARTROUTERITEM" };

			/**
			 * The same twenty names as DMZTABLES in the same order, then three more taken from
			 * CFGTABLES.
			 */
			public final static String[] GATEWAYDMZTABLES = { "BC_CHANNELINFO",
					"BC_SEQNO", "BC_KEYSTOREITEM", "BC_INSTALL_INFO",
					"BC_SERVER_INFO", "BC_PROXYINFO", "BC_JDBCINFO",
					"BC_DMZINFO", "BC_ICINFO", "BC_MONANDLOG", "BC_DBMAP",
					"BC_DOMAINTYPE", "BC_PCCODE", "BC_SCCODE",
					"BC_PLUGIN_INFO", "BC_GRAMMAR", "BC_GMAUX_INFO", "BC_ROLE",
					"BC_SMARTROUTERBASE", "BC_SMARTROUTERITEM",
					"BC_PARTICIPANT", "BC_DOMAINID", "BC_PROTOCOL" };

			/**
			 * No name here occurs in CFGTABLES, and not all of them start with BC_ (DB_LOCK,
			 * BCQUEUE_BIN_TABLE).
			 */
			public final static String[] RTMTABLES = { "BC_POLLER_INFO",
					"BC_RESEND_BIN", "BC_MESSAGES_BIN", "BC_ALERT",
					"BC_MESSAGES", "BC_AUDIT_IDS", "BC_DUP", "DB_LOCK",
					"BC_MDN", "BC_HIBERNATION_BIN", "BC_HIBERNATION",
					"BC_HIBERNATION_IDS", "BC_LOGQUERYBIN", "BC_LOGVIEWQUERY",
					"BC_LOGQUERY_IDS", "BC_NR_BIN", "BC_NR_BIN_SIGNATURE",
					"BC_NR_BIN_VALICERT", "BC_NR_BIN_SIGCRED",
					"BC_NR_BIN_EDCRED", "BC_NR_MESSAGES", "BC_NR_IDS",
					"BC_TRANSACTIONS", "BCQUEUE_BIN_TABLE", "BC_QUEUE",
					"BC_QUEUE_IDS", "BC_SCHEDULED_TASK" };

	}
