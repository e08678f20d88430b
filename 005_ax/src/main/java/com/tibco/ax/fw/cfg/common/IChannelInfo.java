package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.systems.IProxyInfo;

/**
 * Interface IChannelInfo
 */
public interface IChannelInfo extends IStoreItem {
    
    // ops
    /**
     * Resets this channel info's properties to their defaults.
     */
    public void resetProperties();
    
    // utils
    public String getProtocolPrefix();
    
    /**
     * No null rule is given for the preferred proxy, unlike getPropertyByName, which documents
     * null for a missing property; callers should check the result before use.
     */
    public IProxyInfo getPreferredProxy();

    
    /**
     * Property list that defines the transport's properties
     * @return TransportDefMeta
     */
    public ITransportDefMeta getMeta();    
    
    /**
     * Returns the flow direction of the transport.
     */
    public BCFlowDirection getFlow();

    /**
     * Is this transport enabled?
     * @return the enabled
     */
    public boolean isEnabled();

    /**
     * Is this transport enabled?
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled);
    

    /**
     * Returns the flavor of this transport.
     * @return the transport type
     */
    
    public BCTransportType getFlavor();


    /**
     * Returns the URL
     * @return the URL
     */
    public String getUrl();

    /**
     * 
     * @param url the URL to set
     */
    public void setUrl(String url);

    /**
     * Gets the value of a property accessed by its property name.
     * @param propertyName the name of the property to access
     * @return IPropertyValue the value of the property or NULL to indicate the property does not exist
     */
    public IPropertyValue getPropertyByName(String propertyName);

    /**
     * Sets a property of the Transport by its property name and value
     * @param name String
     * @param value Object
     */
    public void setProperty(String name, Object value);
    
    /**
     * Returns whether or not this transport is routable based on the property set.
     * @param isPrivate whether or not the property set uses private names
     */
    public boolean isRoutable(boolean isPrivate);
    
    
    
    /**
     * @return the list of the routing attribute names for this transport.
     */
    
    public IRADescriptor[] getRoutingAttributeNames();
    
    /**
     * Performs a deep copy of this transport object.
     * @return Object the deep-copied other
     */
    public Object copy();
}
