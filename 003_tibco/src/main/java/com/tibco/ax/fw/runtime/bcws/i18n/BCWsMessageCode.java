/*
 * Holds string constants used as message codes, each of the form "BCWS-" plus a six-digit number
 * whose hundreds block sets its kind, going by the constant names: 1919xx info, 1929xx warning,
 * 1931xx config, 1932xx transport, 1933xx routing, 1934xx parsing or packaging, 1935xx security,
 * 1936xx processing.
 */
package com.tibco.ax.fw.runtime.bcws.i18n;

import com.tibco.ax.fw.util.msgs.IMsgCodes;

/**
 * This class contains the Error codes of BCWS 
 */
public class BCWsMessageCode implements IMsgCodes {
	
	/**
	 * Unlike every other constant here, this value has no "BCWS-" prefix or number.
	 */
	public static final String BCWS_ERROR_COMP = "BCWSError";
	
	public static final String BCWS_INFO_GENERAL_ADVISORY = "BCWS-191997";
	public static final String BCWS_INFO_TRANS_SUCCESS_ADVISORY = "BCWS-191998";
	public static final String BCWS_INFO_LOGGING_GENERAL = "BCWS-191999";
	
	public static final String BCWS_WARNING_GENERAL = "BCWS-192999";
	
	public static final String BCWS_ERROR_CONFIG_GENERAL = "BCWS-193100";
	
	public static final String BCWS_ERROR_TRANSPORT_GENERAL = "BCWS-193200";
	
	public static final String BCWS_ERROR_ROUTING_GENERAL = "BCWS-193300";
	
	/**
	 * Each block opens with a general code ending in 00, and finer codes share its leading digits,
	 * e.g. 193410 and 193420 sit under 193400.
	 */
	public static final String BCWS_ERROR_PARSING_PACKAGING_GENERAL = "BCWS-193400";
	public static final String BCWS_ERROR_PARSING_SOAP_INVALID_MESSAGE = "BCWS-193410";
	public static final String BCWS_ERROR_PACKAGING_SOAP_FAILED_CREATING_MESSAGE = "BCWS-193420";

	/**
	 * Security codes run in sequence from 193501 to 193507 under the general 193500.
	 */
	public static final String BCWS_ERROR_SECURITY_GENERAL = "BCWS-193500";
	public static final String BCWS_ERROR_SECURITY_USERNAME_MISMATCH = "BCWS-193501";
    public static final String BCWS_ERROR_SECURITY_PASSWORD_ISNULL = "BCWS-193502";   
    public static final String BCWS_ERROR_SECURITY_USER_NOTEXIST = "BCWS-193503";
    public static final String BCWS_ERROR_SECURITY_HTTP_USERTOKEN_NOTEXIST = "BCWS-193504"; 
    public static final String BCWS_ERROR_SECURITY_INVALID_PASSWORD = "BCWS-193505";
	public static final String BCWS_ERROR_SECURITY_USERTOKEN_EXPIRED = "BCWS-193506";
	public static final String BCWS_ERROR_SECURITY_CREATETIMESTAMP_NOTEXIST = "BCWS-193507";

	public static final String BCWS_ERROR_PROCESSING_GENERAL = "BCWS-193600";
	public static final String BCWS_ERROR_PROCESSING_CREATION_REPO_FAILED = "BCWS-193610";
	
	
	
	
	public static final String BCWS_ERROR_PROCESSING_OPERATION_NOTEXIST = "BCWS-193612";
	
	public static final String BCWS_ERROR_PROCESSING_TP_NOTEXIST = "BCWS-193613";
	
	public static final String BCWS_ERROR_PROCESSING_TP_NOTACTIVE = "BCWS-193614";
	
    /**
     * These SOAP codes have different values from the parsing-block pair 193410 and 193420, so a
     * caller picks the block by stage.
     */
    public static final String BCWS_ERROR_PROCESSING_SOAP_INVALID_INCOMING_MESSAGE = "BCWS-193631";
	public static final String BCWS_ERROR_PROCESSING_SOAP_FAILED_CREATING_MESSAGE = "BCWS-193632";

}
