package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.fw.db.AuditTransactionContext;

/**
 * Gives the base audit context a transaction-id setter. The overrides below only delegate to the
 * superclass, so their behaviour is the base class's.
 */
public class EBXMLAuditTransactionContext extends AuditTransactionContext{

	/**
	 * set the Audit Transaction context's transaction id
	 * 
	 * @param contextID
	 *            transaction id
	 */
	public void setTransID(String contextID) {
		// The transaction id is stored as the context id. Setting either one replaces the other.
		super.setContextID(contextID);
	}
	
	/**
	 * Changes the state of this context.
	 */
	@Override
	public void changeState() {
		super.changeState();
	}

	/**
	 * Set the non-repudiation of receipt logging flag.
	 * 
	 * @param aNRLogging
	 *            the non-repudiation of receipt logging flag
	 */
	@Override
	public void setNRLogging(boolean aNRLogging) {
		super.setNRLogging(aNRLogging);
	}

	/**
	 * Get the non-repudiation of receipt logging flag.
	 * 
	 * @return the non-repudiation of receipt logging flag
	 */
	@Override
	public boolean getNRLogging() {
		return super.getNRLogging();
	}
}
