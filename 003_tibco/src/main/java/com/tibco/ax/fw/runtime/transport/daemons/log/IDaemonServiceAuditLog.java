/*
 * Audit log for one daemon session, exposing its id and calls that record status, state and
 * description, with or without a message context.
 */
package com.tibco.ax.fw.runtime.transport.daemons.log;

import com.tibco.ax.fw.runtime.impl.MessageContext;

public interface IDaemonServiceAuditLog {
	
	void log(MessageContext msg, String status);
	
	void log(MessageContext msg, String status, String state, String desc); 

	void log(String status, String state, String desc);

	String getAuditLogId();

}
