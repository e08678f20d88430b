/*
 * Sends the inbound message service's audit-log hooks to the activity logger held by its message
 * context. The context must be an InteractiveIBMessageContext, or the cast throws
 * ClassCastException.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.util.BCTrace;

public class InteractiveIBMSHService extends IBMSHService {

	private static final long serialVersionUID = -6443269204277308598L;

	public InteractiveIBMSHService(IBMessageContext mcx, BCTrace trace) {
		super(mcx, trace);
	}

	@Override
	protected void auditLog(String op, String status, String details,
			Object banInfo, BCTrace trace) {
		InteractiveIBMessageContext mcx = (InteractiveIBMessageContext) this.getMessageContext();
		mcx.getLogger().log(mcx, status, op, details);
	}

	/**
	 * Works like auditLog but the status is always ERROR. Neither method uses banInfo or trace.
	 */
	@Override
	protected void auditLogForError(String op, String details, Object banInfo,
			BCTrace trace) {
		InteractiveIBMessageContext mcx = (InteractiveIBMessageContext) this.getMessageContext();
		mcx.getLogger().log(mcx, "ERROR", op, details);
	}

}
