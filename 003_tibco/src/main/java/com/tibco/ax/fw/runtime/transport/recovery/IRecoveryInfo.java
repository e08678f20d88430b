package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * The recovery state of one message: its marks, its descriptor and payload.
 */
public interface IRecoveryInfo {

	/**
	 * Set the transaction id.
	 */
	public void setTransactionId(String transactionId);

	/**
	 * Returns the transaction id.
	 */
	public String getTransactionId();
}
