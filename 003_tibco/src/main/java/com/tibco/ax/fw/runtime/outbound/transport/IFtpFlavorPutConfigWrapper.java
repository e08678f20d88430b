/*
 * Declares the settings a put operation carries: remote and gateway source file names, root
 * directory, client object, host, partner, operation and transaction IDs, and a retry limit.
 */
package com.tibco.ax.fw.runtime.outbound.transport;

import com.tibco.ax.fw.runtime.transport.IClientObject;

public interface IFtpFlavorPutConfigWrapper {
	public void setRemoteFileName(String remoteFileName);
	public String getRemoteFileName();
	public void setGatewaySrcFileName(String gatewaySrcFileName);
	public String getGatewaySrcFileName();
	public void setGatewaySrcFilePath(String gatewaySrcFilePath);
	public String getRootDir();
	public void setRootDir(String rootDir);
	public String getGatewaySrcFilePath();
	public void setClientObject(IClientObject clientObject);
	public IClientObject getClientObject();
	/**
	 * Has no matching setter, so the implementing class fixes the protocol name.
	 */
	public String getProtocolName();
	public void setHostName(String hostName);
	public String getHostName() ;
	public void setPartnerName(String partnerName);
	public String getPartnerName() ;
	public void setOpID(String opID) ;
	public String getOpID() ;
	public void setTID(String tID) ;
	public String getTID() ;
	public void setMaxRetry(int maxRetry) ;
	public int getMaxRetry() ;	
}
