package com.tibco.ax.fw.runtime.outbound.transport;

import java.io.Serializable;

/**
 * JMS transport
 * 
 * 
 */

public interface JMSTransport 
extends BoTransport, Serializable {

	/**
	 * Interface constant. Implementing classes need their own serialVersionUID for serialization.
	 */
	public static final long serialVersionUID = 147794265690217081L;
	
	public void validate();

	
	/**
	 * @return The JMS correlation ID
	 */
	public String getCorrelationID();
}
