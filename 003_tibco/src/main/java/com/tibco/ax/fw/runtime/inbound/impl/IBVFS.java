package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Interface that provides added hooks needed to support virtual file channels.
 * 
 */
public interface IBVFS {

	/**
	 * Handles a virtual folder event.
	 * 
	 * @return IBMSHService
	 */
    IBMSHService handleEvent(IBMSHService service, BcEvent event, BCTrace trace);

	/**
	 * Handles the audit log of a virtual folder event.
	 * 
	 */
    void handleAuditLog(IBMSHService service, BcEvent event, BCTrace trace);
}
