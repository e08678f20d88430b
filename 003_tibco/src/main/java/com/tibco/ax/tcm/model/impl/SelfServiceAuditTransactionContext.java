package com.tibco.ax.tcm.model.impl;

import com.tibco.ax.fw.db.AuditTransactionContext;

/**
 * Audit session of a partner's log-in to the hosted services; its context id is the session id.
 */
public class SelfServiceAuditTransactionContext extends AuditTransactionContext {

	public void setContextID(String contextID) {
		super.setContextID(contextID);
	}
}
