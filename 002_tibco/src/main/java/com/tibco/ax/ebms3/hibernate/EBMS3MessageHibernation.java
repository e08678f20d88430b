/*
 * A TransactionContext that carries an ebMS3 payload with its own hibernation and transaction IDs,
 * and both constructors set the protocol name "ebMS3".
 */
package com.tibco.ax.ebms3.hibernate;

import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.UUIDHexGenerator;

public class EBMS3MessageHibernation extends TransactionContext {
	private static final long serialVersionUID = 2629781306717311540L;
	protected String hibernationID;
	protected String transactionID;
	protected Object packageMessage;

	/**
	 * Constructor for the EBMS3MessageHibernation object
	 */
	public EBMS3MessageHibernation(String hibernationID, String transactionID, Object packageMessage) {
		this.hibernationID = hibernationID;
		this.transactionID = transactionID;
		this.packageMessage = packageMessage;
		setProtocolName("ebMS3");
	}

	public EBMS3MessageHibernation(String transactionID, Object packageMessage) {
		// The hibernation ID starts as null and is then replaced by a newly generated UUID, so
		// callers never pass one.
		this(null, transactionID, packageMessage);
		hibernationID = UUIDHexGenerator.newUUID();
	}

	public String getHibernationID() {
		return hibernationID;
	}
	
	public void setHibernationID(String hibernationID) {
		this.hibernationID = hibernationID;
	}

	/**
	 * @return the packageMessage
	 */
	public Object getPackageMessage() {
		return packageMessage;
	}

	/**
	 * @param packageMessage the packageMessage to set
	 */
	public void setPackageMessage(Object packageMessage) {
		this.packageMessage = packageMessage;
	}
	
	/**
	 * @return the transactionID
	 */
	@Override
	public String getTransactionID() {
		// Served from this class's own field, not from storage in TransactionContext.
		return transactionID;
	}

	/**
	 * @param transactionID the transactionID to set
	 */
	@Override
	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}
}
