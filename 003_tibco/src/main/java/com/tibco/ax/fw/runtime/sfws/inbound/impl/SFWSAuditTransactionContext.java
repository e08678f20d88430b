/*
 * Holds an audit transaction context for the store-and-forward service. It can take over all
 * fields of another context, storing the caller's user name in AUX1 and the operation ID in AUX2.
 */
package com.tibco.ax.fw.runtime.sfws.inbound.impl;

import com.tibco.ax.fw.db.AuditTransactionContext;

public class SFWSAuditTransactionContext extends AuditTransactionContext {
	public SFWSAuditTransactionContext() {
		super();
	}

	public SFWSAuditTransactionContext(String transactionID) {
		super(transactionID);
	}
	
	/**
	 * Copies field by field onto this instance and returns this, so it can be chained after the
	 * constructor. AUX1 and AUX2 are overwritten, not copied, so copyFrom's own AUX1 and AUX2 are
	 * dropped. A null copyFrom throws NullPointerException.
	 */
	public SFWSAuditTransactionContext cloneFrom(AuditTransactionContext copyFrom, String userName) {

		setNoWaitLog(copyFrom.isNoWaitLog());
		setState(copyFrom.getState());
		setAUX1(userName);
		setAUX2(copyFrom.getOperationID());
		setAUX3(copyFrom.getAUX3());
		setAUX4(copyFrom.getAUX4());
		setAUX5(copyFrom.getAUX5());
		setAUX6(copyFrom.getAUX6());
		setAUX7(copyFrom.getAUX7());
		setAUX8(copyFrom.getAUX8());
		setAUX9(copyFrom.getAUX9());
		setHostDomain(copyFrom.getHostDomain());
		setHostID(copyFrom.getHostID());
		setHostInitiates(copyFrom.getHostInitiates());
		setHostName(copyFrom.getHostName());
		setTPDomain(copyFrom.getTPDomain());
		setTPID(copyFrom.getTPID());
		setTPName(copyFrom.getTPName());
		setTransactionID(copyFrom.getTransactionID());
		setProtocolName(copyFrom.getProtocolName());
		setProtocolVersion(copyFrom.getProtocolVersion());
		setOperationID(copyFrom.getOperationID());		
		setUsageMode(copyFrom.getUsageMode());
		setInstallationName(copyFrom.getInstallationName());		
		return this;
	}		
	
	/**
	 * Writes the inherited mState directly; this public setter is what lets cloneFrom carry the
	 * state across.
	 */
	public void setState(int state) {
		mState = state;
	}
}
