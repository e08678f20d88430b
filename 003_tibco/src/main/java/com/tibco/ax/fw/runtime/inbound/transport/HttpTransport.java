package com.tibco.ax.fw.runtime.inbound.transport;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Header class for an incoming asynchronous message over HTTP
 *
 */
public interface HttpTransport extends GatewayTransport, Serializable {

    /**
     * Implicitly public static final. Implementing classes need their own value. Peer certificates
     * are typed Object, so callers must cast them. Headers come back as a raw HashMap.
     */
    long serialVersionUID = 4851967292690861791L;

	/**
	 * return the port of the transport
	 * 
	 * @return the port
	 */
	public int getPort();
	/**
	 * Get the http version
	 * @return http version in string.
	 */
	public String getHTTPVersion();
	/**
	 * Get http request uri
	 * @return http request uri
	 */
	public String getRequestURI();	
	/**
	 * Get http message header
	 * @param name
	 * @return header value
	 */
	public String getHeader(String name);
	/**
	 * Get http headers
	 * @return headers
	 */
	public HashMap getHeaders();
	/**
	 * Return SSL peer certificate
	 * @return SSL peer certificate
	 */
	public Object getPeerCert();
	/**
	 * Return SSL peer certificate chain
	 * @return peer certs
	 */
	public Object[] getPeerCertChain();
	/**
	 * Return business protocol
	 * @return business protocol
	 */
	public String inferBusinessProtocol();
    /**
     * Return true if this https has client auth in phase 2, false if not.
     */
    public boolean isClientAuthDeferred();
}
