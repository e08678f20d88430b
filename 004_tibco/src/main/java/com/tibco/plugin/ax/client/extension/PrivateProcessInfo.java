package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;

import java.util.Map;

/**
 * An interface to represent attributes of a private process. Classes
 * implementing this interface must be thread safe.
 */

public interface PrivateProcessInfo {

	/**
	 * In DefaultPrivateProcessInfo, each AE class name getter returns null when its message is not
	 * defined in the grammar.
	 */
	public String getInitiatorRequestAEClassName();

	public String getInitiatorResponseAEClassName();

	public String getInitiatorAckAEClassName();

	public String getResponderRequestAEClassName();

	public String getResponderResponseAEClassName();

	public String getResponderAckAEClassName();

	public String getAdvisoryAEClassName();

	public IPrivProcMessageInfo getInitiatorRequestMessageInfo();

	public IPrivProcMessageInfo getInitiatorResponseMessageInfo();

	public IPrivProcMessageInfo getResponderRequestMessageInfo();

	public IPrivProcMessageInfo getResponderResponseMessageInfo();

	/**
	 * Holds the baseline messages, as opposed to the additional ones below.
	 */
	public Map getBaseMessageInfos();

	/**
	 * Gets the additional message infos.
	 * 
	 * @return Map
	 */
	public Map getAdditionalMessageInfos();
}
