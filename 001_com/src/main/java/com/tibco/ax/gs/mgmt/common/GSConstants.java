/*
 * Shared constants for gateway server management: default ports, property keys grouped by
 * configuration tab, component type names, the runtime-table columns that hold each type's alert,
 * bit positions for per-type state, and heartbeat timing. InstanceIterator uses the type names as
 * the keys of the alert map it builds from the AUX7 to AUX12 columns.
 */
package com.tibco.ax.gs.mgmt.common;

public class GSConstants 
{
	// GS management and data ports
	public static final String DEF_MGMT_PORT = "11000";
	public static final String DEF_DATA_PORT = "12000";
	
	// GS management group property names
	// ************* AUTH TAB ***************
	public static final String GRM_P_SECURE_PORT = "Ports.securePort";
	public static final String GRM_P_SECURE_CA_PORT = "Ports.secureCaPort";
	public static final String GRM_P_PLAIN_PORT = "Ports.plainPort";
	public static final String GRM_P_ENABLE_SSL = "Ports.EnableSSL";
	
	// ************* FAULT TOLERATANCE TAB ***************
	public static final String GRM_P_FT_ENABLED = "Fault Tolerance.ftEnable";
	public static final String GRM_P_FT_ACTIVECOUNT = "Fault Tolerance.ftActiveCount";
	public static final String GRM_P_GS_FT_RV_NETWORK = "Fault Tolerance.ftRvNetwork";
	public static final String GRM_P_GS_FT_RV_SERVICE = "Fault Tolerance.ftRvService";
	public static final String GRM_P_GS_FT_RV_DAEMON = "Fault Tolerance.ftRvDaemon";
	public static final String GRM_P_GS_FT_ACTIVATION_INTERVAL = "Fault Tolerance.ftActivation";
	public static final String GRM_P_GS_FT_HEARTBEAT_INTERVAL = "Fault Tolerance.ftHeartbeat";
	
	// ************* IP FILTER TAB ***************
	public static final String GRM_P_IPFILTER_ALLOWEDLIST = "allowedList";
	public static final String GRM_P_IPFILTER_DISALLOWEDLIST = "disallowedList";
	
	// ************ HOST TAB ***************
	public static final String GRM_P_PRIMARY_TRANSPORT = "_primaryTransport";
	public static final String GRM_P_PRIMARY_KEY = "Ports.privateKey";
	
	public static final String GRM_P_SSHDSA_PK = "Transport.sshDSAPrivateKey";
	public static final String GRM_P_SSHRSA_PK = "Transport.sshRSAPrivateKey";
	
	public static final String GRM_P_DEFAULT_HOST = "Host.defaultHost";
	
	// GS group details
	public static final String GS_SECURE_TRANSPORT = "gs-secure-transport";
	public static final String GS_PLAIN_TRANSPORT = "gs-plain-transport";
	public static final String PROP_GS_GROUP = "gsGroup";
	public static final String PROP_GS_GROUP_DESC = "Gateway Server Group";
	
	// PX group property names
	public static final String GRM_FILE_TO_MONITOR = "Poller.fileToMonitor";
	public static final String GRM_POLLING_INTERVAL = "Poller.pollingInterval";
	public static final String GRM_DELETE_FILES_AFTER_PROCESSING = "Poller.deleteFilesAfterProcessing";
	public static final String GRM_ERROR_DIRECTORY = "Poller.errorDirectory";
	public static final String GRM_MAXIMUM_JOBS = "Poller.maximumJobs";
	public static final String GRM_DMZMSH_RV_TIMEOUT = "Advanced.dmzMshRvTimeout";
	public static final String GRM_HTTPS_CIPHER_STRENGTH = "Advanced.cipherStrength";
	public static final String GRM_DDTP_THRESHOLD = "Advanced.ddtpThreshold";
	
	/**
	 * These strings are also the keys of the alert map that InstanceIterator fills, so renaming
	 * one changes how stored alerts are found.
	 */
	public static final String TYPE_PX = "PX";
	public static final String TYPE_HTTP = "HTTP";
	public static final String TYPE_FTPS = "FTPS";
	public static final String TYPE_SFTP = "SFTP";
	public static final String TYPE_FILE = "FILE";
	public static final String TYPE_PSR = "PSR";
	public static final String TYPE_TCM = "TCM";
	public static final String TYPE_GS = "GatewayServer";
	public static final String TYPE_UNKNOWN = "Unknown";
	
	public static final String GS_FTPS_GRM_NAME = "GatewayServerFTPS";
	
	// GS columns defs for auxiliary data
	public static final String TYPE_GS_ALERT_AUXCOL = "AUX7";
	public static final String TYPE_PX_ALERT_AUXCOL = "AUX8";
	public static final String TYPE_HTTP_ALERT_AUXCOL = "AUX9";
	public static final String TYPE_FTPS_ALERT_AUXCOL = "AUX10";
	public static final String TYPE_SFTP_ALERT_AUXCOL = "AUX11";
	public static final String TYPE_FILE_ALERT_AUXCOL = "AUX12";
	public static final String TYPE_TCM_ALERT_AUXCOL = "AUX13";

	/**
	 * There are seven distinct positions, 0 to 6, one per type; used as a shift, FTPS at 2 gives 1
	 * << 2 = 4 and TCM at 6 gives 64.
	 */
	public static final int STATE_HTTP_BITPOS = 0;
	public static final int STATE_PX_BITPOS = 1;
	public static final int STATE_FTPS_BITPOS = 2;
	public static final int STATE_SFTP_BITPOS = 3;
	public static final int STATE_FILE_BITPOS = 4;
	public static final int STATE_PSR_BITPOS = 5;
	public static final int STATE_TCM_BITPOS = 6;
	
	// monitoring related constants
	public static final int HEARTBEAT_INTERVAL_SECS = 60;
	public static final int HEARTBEAT_LOSS_COUNT = 3;

}
