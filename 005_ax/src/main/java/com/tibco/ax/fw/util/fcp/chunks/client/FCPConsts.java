/*
 * Holds the command words, the range keyword and the 4,096-byte block size that the socket
 * client's wire protocol shares.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

public interface FCPConsts {

	public static final String GET_COMMAND = "FCP_GET";
	
	public static final String LEN_COMMAND = "FCP_LENGTH";
	
	public static final String DEL_COMMAND = "FCP_DEL";
	
	public static final String BYE_COMMAND = "FCP_BYE";
	
	public static final String CHK_COMMAND = "FCP_CHK";
	
	public static final String FCP_RANGE = "Range";
		
	/**
	 * The largest single read in the transfer loop.
	 */
	public static final int BLOCK_SIZE = (1024 * 4);
	
}
