package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Checks recovery data in and out for one transfer, and completes or fails it.
 */
public interface IRecoveryMgr {

	/**
	 * Checks-in a recovery (receiving side).
	 *
	 * @param params The list of parameters and their value.
	 * @return The recovery info or NULL if none was found.
	 */
	public IRecoveryInfo checkin(ParamSet params);

	/**
	 * Completes the recovery and removes its data.
	 */
	public void complete();

	/**
	 * Fails the recovery; its data stays for a later attempt.
	 */
	public void fail();

	/**
	 * @return The name of the agent the recovery records belong to
	 */
	public String getAgentName();
}
