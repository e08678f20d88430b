package com.tibco.ax.fw.runtime.transport;

/**
 * Setter side of IClientObject. Until these are called, the matching getters return null.
 */
public interface IClientObjectImpl extends IClientObject {
	/**
     * Sets the name of the protocol that this client is associated with.
     * 
     * @param protocol
     *            the public protocol name
     */
    void setProtocol(String protocol);

    /**
     * Sets the host name for those clients that have one.
     * 
     * @param host
     *            representing the host name.
     */
    void setHost(String host);

    /**
     * Partner this object associated with.
     * @param partner
     */
    void setPartner(String partner);
}
