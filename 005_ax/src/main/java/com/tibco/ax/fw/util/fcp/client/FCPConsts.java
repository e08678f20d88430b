/*
 * Protocol constants shared by the client code: command words, hint flag bits and the transfer
 * buffer size.
 */
package com.tibco.ax.fw.util.fcp.client;

public interface FCPConsts {
  public static final String GET_COMMAND = "FCP_GET";
  public static final String PUTSTEAM_COMMAND  = "FCP_PUTSTEAM";  
  public static final String DEL_COMMAND = "FCP_DEL";
  public static final String BYE_COMMAND = "FCP_BYE";

  public static final String TUNNEL_PFX     = "dmztunnel://";
  /**
   * Bits tested against the hint int that follows the length in the newer response header.
   */
  public static final int MASK_TUNNELED   = 1;
  public static final int MASK_COMPRESSED = 2;
  // Size of the buffer used in data transfer operations.
  public static final int BLOCK_SIZE = 4096; 
}
