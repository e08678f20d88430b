package com.tibco.ax.fw.cfg.common;

/**
 * File Protocol Access
 */
public interface IFileTransport extends IChannelInfo {
    
    
    /**
     * Return the routing attribute key for message size
     *   
     */
    public static final String ROUTING_MSG_SIZE = "public.routing.file.message.size";
    
    /**
     * Return the routing attribute key for message filename
     *  
     */
    public static final String ROUTING_MSG_FILENAME = "public.routing.file.message.filename";

    /**
     * Return the routing attribute key for whether it's about a large message
     *  
     */
    public static final String ROUTING_MSG_ISLARGE = "public.routing.file.message.islarge";


    /**
     * Return the routing attribute key for protocol
     *  
     */
    public static final String ROUTING_PROTOCOL = "public.routing.file.protocol";
    
    
    /**
     * Gets the directory to monitor
     * @return String directory to monitor
     */
    public String getDirToMonitor();
    
    /**
     * Sets the directory to monitor
     * @param dirToMonitor String directory to monitor
     */
    public void setDirToMonitor(String dirToMonitor);
    
    /**
     * Gets the polling interval
     * @return long polling interval
     */    
    public long getPollingInterval();
    
    /**
     * Sets the polling interval
     * @param pollingInterval long polling interval
     */
    public void setPollingInterval(long pollingInterval);

    
    /**
     * Get the flag indicating whether the file should be deleted after done processing
     * @return boolean flag indicating whether the file should be deleted after done processing
     */
    public boolean getDeleteFileFlag() ;
    
    /**
     * Sets the flag indicating whether the file should be deleted after done processing
     * @param flg boolean flag indicating whether the file should be deleted after done processing
     */
    public void setDeleteFlag( boolean flg);
    
    /**
     * Gets the inclusion/exclusion i/o mask option
     * @return BCIOMaskOption inclusion/exclusion option
     */
    public BCIOMaskOption getMaskOption();
    
    /**
     * Sets the inclusion/exclusion i/o mask option
     * @param maskOption BCIOMaskOption inclusion/exclusion option
     */
    public void setMaskOption(BCIOMaskOption maskOption);
    
    /**
     * Gets the identifer for the scripts file to use
     * @return IUploadedFile the identifer for the scripts file 
     */
    public IUploadedFile getScriptsFile() ;
    
    /**
     * Sets the identifer for the scripts file to use
     * @param scriptsFile the identifer for the scripts file 
     */
    public void setScriptsFile(IUploadedFile scriptsFile) ;
    
    /**
     * Gets the mask list separated by commas.
     * @return String the mask list
     */
    
    public String getFileMaskProperties();
    
    /**
     * Sets the mask list separated by commas.
     * @param fileMaskProperties the mask list 
     */
    
    public void setFileMaskProperties(String fileMaskProperties);
    
    
    /**
     * Sets where to move the files that could not be successfully processed. 
     * @param errDir processing failure destination direction
     */
    public void setErrorDir(String errDir);

    
    /**
     * Gets where to move the files that could not be successfully processed.
     * @return processing failure destination directory
     */
    public String getErrorDir();
    
    /**
     * Set if file activity should ignore files in dir when activity starts.
     * @param ignore true if files should be ignored
     */
    public void setIgnoreCurrentFiles(boolean ignore);
    
    /**
     * Get if the file activity should ignore files in dir when activity starts.
     * @return should files be ignored.
     */
    public boolean getIgnoreCurrentFiles();
}
