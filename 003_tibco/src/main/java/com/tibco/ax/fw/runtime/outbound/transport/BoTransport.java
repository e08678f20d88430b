package com.tibco.ax.fw.runtime.outbound.transport;

import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.runtime.transport.Transport;

import java.io.Serializable;

/**
 * Transport for the BoBridgeService
 * 
 * 
 */
public interface BoTransport 
extends Transport, Serializable {


	/**
	 * Java serialization reads serialVersionUID only from the class itself, so implementing
	 * classes still need to declare their own.
	 */
	public static final long serialVersionUID = -7049794315537844985L;

	/**
	 * @return true if this outbound request is in the request/response mode
	 */
	public boolean isRequest();
	
	/**
	 * @return the transaction unique identifier
	 */
	public String getTransactionID();
	
	public String inferBusinessProtocol()
	throws BoTransportException;

	/**
	 * @return The saved resend data for use with the transport; it is removed
	 * so as not to occupy excess memory
	 */
	public Object removeRawResendData();

	
}
