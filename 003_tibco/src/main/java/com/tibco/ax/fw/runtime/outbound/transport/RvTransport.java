/*
 * Adds validate to BoTransport and brings AESchemaConstants into scope for implementing classes.
 */
package com.tibco.ax.fw.runtime.outbound.transport;

import com.tibco.ax.fw.util.aemeta.AESchemaConstants;

import java.io.Serializable;

/**
 * RV transport
 * 
 *
 */
public interface RvTransport 
extends BoTransport, Serializable, AESchemaConstants {

	public static final long serialVersionUID = 5512725531619598798L;
	
	
	/**
	 * Validates the outbound request
	 */
	public void validate();

}
