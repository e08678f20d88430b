/*
 * Exposes parent audit-context operations as public methods that forward straight to the
 * superclass; setTransID stores its argument as the context ID.
 */
package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.fw.db.AuditTransactionContext;

public class EBMS3AuditTransactionContext extends AuditTransactionContext {

	public EBMS3AuditTransactionContext() {
		super();
	}

	public void setTransID(String contextID) {
		super.setContextID(contextID);
	}

	public void changeState() {
		super.changeState();
	}

	public void setNRLogging(boolean nrLogging) {
		super.setNRLogging(nrLogging);
	}

	public boolean getNRLogging() {
		return super.getNRLogging();
	}
}
