package com.tibco.ax.fw.cfg.common;

/**
 * FTP Transport
 */
public interface IFtpTransport extends IChannelInfo, IFtpFlavorTransport, IPgpEnabledTransport {
	
    /**
     * Return the routing attribute key for message size
     *  
     */
    public static final String ROUTING_MSG_SIZE = "public.routing.ftp.message.size";
    
 
    /**
     * Return the routing attribute key for whether it's about a large message
     *  
     */
    public static final String ROUTING_MSG_ISLARGE = "public.routing.ftp.message.islarge";

    /**
     * Return the routing attribute key for message filename
     *  
     */
    public static final String ROUTING_MSG_FILENAME = "public.routing.ftp.message.filename";
    
    /**
     * Return the routing attribute key for message sender TP
     *  
     */
    public static final String ROUTING_MSG_SENDERTP = "public.routing.ftp.message.sendertp";
    
    /**
     * Return the routing attribute key for message receiver TP
     *  
     */
    public static final String ROUTING_MSG_RECEIVERTP = "public.routing.ftp.message.receivertp";    
    
   
    /**
     * Return the routing attribute key for whether it is a secure ftp 
     *  
     */
    public static final String ROUTING_ISSECURE = "public.routing.ftp.issecure";
 
    
    /**
     * Return the routing attribute key for protocol
     *  
     */
    public static final String ROUTING_PROTOCOL = "public.routing.ftp.protocol";
    
    
    /**
     * Returns whether this ftp is configured for GET
     * @return boolean the configured flag
     */
    public boolean isConfiguredForGET();
   
    
    /**
     * Returns whether this ftp is configured for PUT
     * @return boolean the configured flag
     */
    public boolean isConfiguredForPUT();
    
    
    /**
     * Returns the user name 
     * @return String the user name 
     */
    public String getUsername();
    
    /**
     * Sets user name 
     * @param username the user name 
     */
    public void setUsername(String username);
    
    /**
     * Returns the password 
     * @return String the password
     */
    public String getPassword();
    
    /**
     * Sets password
     * @param password the password 
     */
    public void setPassword(String password);
    

    /**
     * Gets the identifer for the scripts file to use
     * @return the identifer for the scripts file 
     */
    public IUploadedFile getScriptsFile();
    
    /**
     * Sets the identifer for the scripts file to use
     * @param scriptsFile the identifer for the scripts file 
     */
    public void setScriptsFile(IUploadedFile scriptsFile);
    
    
    /**
     * Gets the ftp transfer mode
     * @return transferMode BCFtpConstant the ftp transfer mode
     */
    public BCFtpConstant getTransferMode();
    
    /**
     * Sets the ftp transfer mode
     * @param transferMode BCFtpConstant the ftp transfer mode
     */
    public void setTransferMode(BCFtpConstant transferMode);
        
    /**
     * Sets the start time
     * @param startTime the start time
     */
    public void setStartTime(int startTime);
    
    /**
     * Gets the start time
     * @return int the start time
     */
    public int getStartTime();
    
    /**
     * Sets the end time
     * @param endTime the end time
     */
    public void setEndTime(int endTime);
    
    /**
     * Gets the end time
     * @return int the end time
     */
    public int getEndTime();
    
    
    /**
     * Sets the polling interval
     * @param pollingInterval the polling interval
     */
    public void setPollingInterval(long pollingInterval);
    
    /**
     * Gets the polling interval
     * @return long the polling interval
     */
    public long getPollingInterval();
    
    
    /** 
     * Sets the number of retries.
     * @param retryCount the number of retries
     */
    public void setRetryCount(int retryCount);
    
    /**
     * Gets the number of retries.
     * @return int the number of retries
     */
    public int getRetryCount();
    
    /**
     * Sets the retry interval 
     * @param retryInterval the retry interval
     */
    public void setRetryInterval(int retryInterval);
    
    /**
     * Gets the retry interval
     * @return int the retry interval
     */
    public int getRetryInterval();        
}
