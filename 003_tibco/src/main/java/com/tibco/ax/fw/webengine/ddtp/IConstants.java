package com.tibco.ax.fw.webengine.ddtp;

/**
 * 
 * This class implements interface constants
 */

public interface IConstants {
	/**
	 * The name of DDTP operation
	 */
	static final String HDR_DDTP_OPNAME="op";
	/**
	 * The DDTP get file operation
	 */
	static final String OP_DDTP_GETFILE="gf";
	/**
	 * The DDTP put file operation
	 */
	static final String OP_DDTP_PUTFILE="pf";
	/**
	 * The definition of a DDTP-CA transfer mode
	 */	
	static final String DDTP_SENDER_SVC_HTTPSCA="https";
	/**
	 * The definition of a DDTP-S transfer mode
	 */	
	static final String DDTP_SENDER_SVC_HTTPS="https";
	/**
	 * The definition of a DDTP transfer mode
	 */	
	static final String DDTP_SENDER_SVC_HTTP="http"; 
	/**
	 * The definition of a DDTP stub URI
	 */	
	static final String DDTP_SENDER_SVC_URI="/ddtp/";			
}
