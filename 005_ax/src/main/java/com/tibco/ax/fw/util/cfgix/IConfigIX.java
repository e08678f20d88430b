/*
 * Constants shared by the package import and export code: content type labels, integer package
 * type codes, tag and element names used in package XML, file naming parts and lists of database
 * table names. Source implements this interface to use the names directly, for example
 * FILESROOTELEM, FILEROOTELEM and IX_TAG_EXTERN when reading reference files.
 */
package com.tibco.ax.fw.util.cfgix;

public interface IConfigIX {
	/**
	 * Two content type labels; the package codes below pair each kind of package with a password
	 * and a no-password variant.
	 */
	public static final String CONTENT_TYPE_BINARY = "DMZ Export Data";

	public static final String CONTENT_TYPE_COMPONENT = "Component Export Data";

	/**
	 * Zero marks a package whose type was not recognised; codes 1 to 6 cover binary, component and
	 * NG packages, and the even code of each pair is the password-protected form.
	 */
	public static final int PACKAGE_TYPE_UNKNOWN = 0;

	public static final int PACKAGE_BINARY_NO_PASSWORD = 1;

	public static final int PACKAGE_BINARY_PASSWORD = 2;

	public static final int PACKAGE_COMPONENT_NO_PASSWORD = 3;

	public static final int PACKAGE_COMPONENT_PASSWORD = 4;

	public static final int PACKAGE_NG_NO_PASSWORD = 5;

	public static final int PACKAGE_NG_PASSWORD = 6;

	/**
	 * Attribute names for package metadata such as name, version, creator, creation time, duration
	 * and length.
	 */
	public static final String SYSTEM_TAG_NAME = "name";

	public static final String SYSTEM_TAG_VERSION = "version";

	public static final String SYSTEM_TAG_CREATED = "created";

	public static final String SYSTEM_TAG_DURATION = "took";

	public static final String SYSTEM_TAG_CREATEDBY = "by";

	public static final String SYSTEM_TAG_LENGTH = "length";

	/**
	 * Source.processRefs reads a Files root element, using its _id and total attributes, and then
	 * reads each File child element in turn.
	 */
	public static final String FILESROOTELEM = "Files";

	public static final String FILEROOTELEM = "File";

	public static final String REFDIR = "refs";

	public static final String FILES = "files";

	public static final String FILESEXT = "xml";

	/**
	 * When this attribute of a File element is blank, the uploaded file is stored as a reference;
	 * otherwise it names the extracted content file.
	 */
	public static final String IX_TAG_EXTERN = "extern";

	/**
	 * Element names for the component system description kept in sys.xml.
	 */
	public static final String COMPONENT_SYSTEM = "Sys";

	public static final String COMPONENT_SYSTEM_GRMS = "Grms";

	public static final String COMPONENT_SYSTEM_GRM = "Grm";

	public static final String COMPONENT_SYSTEM_COMPS = "Comps";

	public static final String COMPONENT_SYSTEM_COMP = "Comp";

	public static final String COMPONENT_SYSTEM_SUBCOMP = "Subcomp";

	public static final String COMPONENT_TAG_NAME = "name";

	public static final String COMPONENT_TAG_SIZE = "size";

	public static final String COMPONENT_TAG_TOTAL = "total";

	public static final String COMPONENT_SYSTEM_FILE = "sys.xml";

	public static final String COMPONENT_INSTALL = "Servers";

	public static final String COMPONENT_INTERFACE = "Interfaces";

	public static final String COMPONENT_PROFILE = "Profiles";

	public static final String COMPONENT_UAC = "UACs";

	/**
	 * DMZTABLES and GATEWAYDMZTABLES are subsets of this list; the gateway list is DMZTABLES plus
	 * BC_PARTICIPANT, BC_DOMAINID and BC_PROTOCOL, in the same order.
	 */
	public static final String[] CFGTABLES = { "BC_MIGRATIONINFO",
			"BC_ITEMCONSTRAINT", "BC_EMAILMONIKER", "BC_CHANNELINFO",
			"BC_UPLOADEDFILE", "BC_SEQNO", "BC_SMARTROUTERBASE",
			"BC_SMARTROUTERITEM", "BC_KEYSTOREITEM", "BC_INSTALL_INFO",
			"BC_SERVER_INFO", "BC_PROXYINFO", "BC_JDBCINFO", "BC_DMZINFO",
			"BC_ICINFO", "BC_MONANDLOG", "BC_DBMAP", "BC_DOMAINTYPE",
			"BC_PCCODE", "BC_SCCODE", "BC_PARTICIPANT", "BC_LOCATION",
			"BC_DOMAINID", "BC_BIZAGREEMENT", "BC_CONTACT",
			"BC_SECURITYINFO", "BC_DOCEXCHANGE", "BC_RB", "BC_PB", "BC_PBV",
			"BC_OPB",

			"BC_PROTOCOL", "BC_PLUGIN_INFO", "BC_GRAMMAR", "BC_GMAUX_INFO",
			"BC_ROLE", "BC_INTFCOMPONENT", "BC_ALERT_INFO"

	};

	public static final String[] DMZTABLES = { "BC_CHANNELINFO", "BC_SEQNO",
			"BC_KEYSTOREITEM", "BC_INSTALL_INFO", "BC_SERVER_INFO",
			"BC_PROXYINFO", "BC_JDBCINFO", "BC_DMZINFO", "BC_ICINFO",
			"BC_MONANDLOG", "BC_DBMAP", "BC_DOMAINTYPE", "BC_PCCODE",
			"BC_SCCODE",

			"BC_PLUGIN_INFO", "BC_GRAMMAR", "BC_GMAUX_INFO", "BC_ROLE",

			"BC_SMARTROUTERBASE", "BC_SMARTROUTERITEM" };

	public static final String[] GATEWAYDMZTABLES = { "BC_CHANNELINFO",
			"BC_SEQNO", "BC_KEYSTOREITEM", "BC_INSTALL_INFO",
			"BC_SERVER_INFO", "BC_PROXYINFO", "BC_JDBCINFO", "BC_DMZINFO",
			"BC_ICINFO", "BC_MONANDLOG", "BC_DBMAP", "BC_DOMAINTYPE",
			"BC_PCCODE", "BC_SCCODE",

			"BC_PLUGIN_INFO", "BC_GRAMMAR", "BC_GMAUX_INFO", "BC_ROLE",

			"BC_SMARTROUTERBASE", "BC_SMARTROUTERITEM",

			"BC_PARTICIPANT", "BC_DOMAINID", "BC_PROTOCOL" };

	/**
	 * Shares no table name with the three lists above.
	 */
	public static final String[] RTMTABLES = { "BC_POLLER_INFO",
			"BC_RESEND_BIN", "BC_MESSAGES_BIN", "BC_ALERT", "BC_MESSAGES",
			"BC_AUDIT_IDS", "BC_DUP", "DB_LOCK", "BC_MDN",
			"BC_HIBERNATION_BIN", "BC_HIBERNATION", "BC_HIBERNATION_IDS",
			"BC_LOGQUERYBIN", "BC_LOGVIEWQUERY", "BC_LOGQUERY_IDS",
			"BC_NR_BIN", "BC_NR_BIN_SIGNATURE", "BC_NR_BIN_VALICERT",
			"BC_NR_BIN_SIGCRED", "BC_NR_BIN_EDCRED", "BC_NR_MESSAGES",
			"BC_NR_IDS", "BC_TRANSACTIONS", "BCQUEUE_BIN_TABLE", "BC_QUEUE",
			"BC_QUEUE_IDS", "BC_SCHEDULED_TASK" };
}
