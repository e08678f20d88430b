package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.runtime.impl.MessageData;

import java.io.Serializable;

/**
 * Generic interface for transports
 * 
 */
public interface Transport extends Serializable {
	/**
	 * Transports extend Serializable, so every implementation's state must be serializable as
	 * well.
	 */
	public final static long serialVersionUID = -3676582008804221333L;

	/**
	 * Get the message data
	 * @return Message object
	 */
	public MessageData getMessage();

	/**
	 * Get the business protocol in use
	 * @return Protocol name
	 */
	public String getBusinessProtocol();

	/**
	 * Is this a legacy transport?
	 * @return true if this is a legacy transport
	 */
	public boolean isLegacy();

	/**
	 * Get the type of transport
	 * @return Transport type
	 */
	public String getType();

	/**
	 * Get transport identifier
	 * @return String transport identifier
	 */
	public String getID();

	/**
	 * Get transport job identifier
	 * @return String job identifier
	 */
	public String getJobID();

	/**
	 * Get string representation of transport can be used as a prefix for error output relating to the transport.
	 * @return String representation
	 */
	@Override
	public String toString();

	/**
	 * Cleanup
	 */
	public void cleanup();

	/**
	 * Cleanup the transport
	 * @param keepLog
	 */
	public void cleanup(boolean keepLog);	
}
