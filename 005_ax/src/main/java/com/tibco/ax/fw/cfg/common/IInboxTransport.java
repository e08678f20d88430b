package com.tibco.ax.fw.cfg.common;

/**
 * Inbox Transport
 */
public interface IInboxTransport extends IChannelInfo {

 
	/** 
	 * Return the Inbox subject
	 * 
	 */
	public String getSubject();
	
    /**
     * Set the Inbox subject
     */
    public void setSubject(String subject);
    
 
	/** 
	 * Return the Inbox gateway visibility
	 * 
	 */
	public String getGatewayVisibility();
	
    /**
     * Set the Inbox gateway visibility
     */
    public void setGatewayVisibility(String property);

}
