package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

/**
 * Public interface for outbound message service handlers in the runtime.
 */
public interface OBMSH extends Serializable, RuntimeConstants {

	/**
	 *  Serial Version UID.
	 */
	public static final long serialVersionUID = -6871218550110952364L;
	
	
	/**
	 * Packages the outbound message.
	 * 
	 * @param execStateID  Unique identifier
	 * @param prevHints Hints passed by the caller
	 * @param trace Trace for logging
	 * @return Status code of the handler
	 * 
	 * @throws ServiceException  If an error occurs.
	 */
	public int packageMsg(String execStateID, int prevHints, BCTrace trace)
			throws ServiceException;

	/**
	 * Processes the synchronous message response.
	 * 
	 * @param execStateID  Unique identifier
	 * @param prevHints Hints passed by the caller
	 * @param trace Trace for logging
	 * @return Status code of the handler
	 * 
	 * @throws ServiceException  If an error occurs.
	 */
	public int handleSyncResponse(String execStateID, int prevHints,
			BCTrace trace) throws ServiceException;

	/**
	 * Fetches channel information and creates a transport configuration wrapper for it.
	 * 
	 * @param execStateID  Unique identifier
	 * @param trace Trace for logging 
	 * @return A channel configuration wrapper instance
	 */
	public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID, BCTrace trace);

}
