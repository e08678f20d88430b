package com.tibco.ax.fw.cfg.common;

public interface IPollerConfig {
    /**
     * Poller types use distinct bits (1, 2, 4 and 8), so they can be OR-ed together, e.g. EMAIL |
     * FTP = 5. A new type would take 16.
     */
    public static final int POLLER_EMAIL = 1;
    public static final int POLLER_FILE = 2;
    public static final int POLLER_FTP = 4;
    public static final int POLLER_DB = 8;

    /**
     * Method getName
     * 
     * @return String
     */
    public String getName();

    /**
     * Method isEnabled
     * 
     * @return boolean
     */
    public boolean isEnabled();


    /**
     * Method getPollingInterval
     * 
     * @return int
     */
    public int getPollingInterval();
    
    /**
     * Method getLocations
     * 
     * @return BCComponentTier[]
     */
    public BCComponentTier[] getLocations();
    
    
    /**
     * Returns the poller type.
     */
    public int getPollerType();
    
    
    public Class getImplementationClazz();
    
    
    public boolean isGroup();
    
    
    /**
     * Method toDetailedString
     * 
     * @return String
     */
    public String toDetailedString();
    
   
    
}
