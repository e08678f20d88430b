/*
 * Defines message and partner-info states twice, as String constants and as the enums ISFMsgStatus
 * and ISFTPInfoStatus; ISFMessage and ISFMsgTPInfo extend this interface to inherit both.
 */
package com.tibco.ax.fw.db;

/**
 * Specifies the message status constants
 *
 */
public interface ISFMsgStatusConstants {

	/**
	 * Message states
	 */
	public static final String PENDING			= "PENDING";
	public static final String UNINIT			= "UNINITIALIZED";
	public static final String COMPLETED		= "COMPLETED";
	public static final String INPROGRESS		= "INPROGRESS";
	public static final String ALERTED_TO_TP	= "ALERTED_TO_TP";	
	public static final String ALERTED_TO_PP	= "ALERTED_TO_PP";
	public static final String EXPIRED			= "EXPIRED";
	/**
	 * Two stored strings differ from their enum names, DWN_LIMIT_RCHD against DWN_LIMIT_REACHED
	 * and MSG_DOWNLOADED against MSG_DOWNLOAD, so Enum.valueOf on those strings throws
	 * IllegalArgumentException.
	 */
	public static final String DWN_LIMIT_REACHED = "DWN_LIMIT_RCHD";
	public static final String MSG_DOWNLOAD		= "MSG_DOWNLOADED";
	
	/**
	 * Message States
	 */
	public enum ISFMsgStatus { UNINITIALIZED, PENDING, COMPLETED, INPROGRESS, EXPIRED };

	/**
	 * ISFTPInfo states
	 */
	public enum ISFTPInfoStatus { UNINITIALIZED, PENDING, COMPLETED, INPROGRESS, ALERTED_TO_TP, 
									ALERTED_TO_PP, EXPIRED, DWN_LIMIT_REACHED, MSG_DOWNLOAD };
}
