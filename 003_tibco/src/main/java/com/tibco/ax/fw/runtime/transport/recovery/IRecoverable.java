package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Implemented by the parties of a recoverable transfer: the sending transports and the receiving
 * listeners. A recovery manager is opened for them through {@link MgrFactory#getInstance}.
 */
public interface IRecoverable {

	/**
	 * @return True, if the transfer may be recovered
	 */
	public boolean isRecoverable();

	/**
	 * @return The identifier of the message being transferred, or null if none
	 */
	public RecoveryIdentifier getRecoveryID();

	/**
	 * @return The advisory recorded with the next producer event, or null
	 */
	public String getAdvisory();

	public void setAdvisory(String adv);

	public void clearAdvisory();
}
