package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Checks recovery data in and out for one transfer, and completes or fails it.
 */
public interface IRecoveryMgr {

	/**
	 * Checkout a recovery (sending side).
	 *
	 * @param params The list of parameters and their value.
	 * @return The recovery info or NULL if none was found.
	 */
	public IRecoveryInfo checkout(ParamSet params);

	/**
	 * Checks-in a recovery (receiving side).
	 *
	 * @param params The list of parameters and their value.
	 * @return The recovery info or NULL if none was found.
	 */
	public IRecoveryInfo checkin(ParamSet params);

	/**
	 * Updates a recovery.
	 *
	 * @param position The position reached
	 * @param isEnd True, if the end was reached
	 * @param integrityInfo The integrity information, if any
	 */
	public void update(long position, boolean isEnd, IntegrityInfo integrityInfo);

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
