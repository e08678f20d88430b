package com.tibco.ax.fw.runtime.auth;

import java.util.List;

/**
 * Result of an authentication against one authentication source: whether the user was
 * authenticated, the access rights granted per protocol, and which source answered.
 */
public interface IAuthResult {

	public boolean authenticated();

	/**
	 * @param protocol business protocol name
	 * @return the rights enabled for the protocol; empty when there are none
	 */
	public List<String> getRightsEnabled(String protocol);

	/**
	 * @return the index of the answering source in the server's authentication source list
	 */
	public int getAuthSourceIndex();

	public void setAuthSourceIndex(int index);
}
