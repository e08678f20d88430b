package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * 
 * This interface defines JDBC configuration
 * 
 * It has Name JDBC driver and other JDBC connection parameters
 */

public interface IJdbcInfo extends IStoreItem {
    
    /**
     * This method returns server information from context.
     * 
     * @return current server info for this configuration
     */
    public IServerInfo getServerInfo();
    
    public String getJdbcDriver();
    
    public void setJdbcDriver(String driver);
    
    public String getJdbcUrl();
    
    public void setJdbcUrl(String url);
    
    public String getUsername();
    
    public void setUsername(String username);
    
    /**
     * The password is read back as a plain String, the same form that setPassword takes.
     */
    public String getPasswordAsString();
    
    public void setPassword(String password);
    
    /**
     * This interface enforces no range on the maximum number of connections.
     */
    public void setMaxConnections(int maxconn);
    
    public int getMaxConnections();    
}
