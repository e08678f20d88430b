package com.tibco.ax.fw.runtime.transport;

/**
 * Read-only view of a client's protocol, host and partner. Each getter returns null until the
 * value is set.
 */
public interface IClientObject {
	/**
     * 
     * @return Will return <code>null</code> if the protocol has not
     *         been set.
     */
    String getProtocol();
    
    /**
     * 
     * @return Will return <code>null</code> if the host has not been
     *         set.
     */
    String getHost();
    
    /**
     * 
     * @return Will return <code>null</code> if the partner has not
     *         been set.
     */
    String getPartner();
}
