package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.plugin.ax.client.BCParamInfo;

/**
 * An interface for classes that can expose metadata for operation grammars
 * contined in protocol grammars. Implementations of this interface must be
 * thread safe
 */

public interface OperationInfoExtension {

	/**
	 * Returns the operation id. It is unique across all operation grammars and
	 * also across versions of protocol grammars.
	 * 
	 * @return String operation id
	 */
	public String getOperationId(IOperationInfo op);

	/**
	 * Gets The opeartion's input param infos
	 * 
	 * @return array of BCParamInfo
	 * @throws Exception
	 */
	public BCParamInfo[] getInputParamInfos(IOperationInfo op) throws Exception;

	/**
	 * Gets operation's output params infos
	 * 
	 * @return array of BCParamInfo
	 * @throws Exception
	 */
	public BCParamInfo[] getOutputParamInfos(IOperationInfo op)
			throws Exception;

	/**
	 * Returns true of notification (one way) operations
	 * @return true for notify (one way) operations, false otherwise.
	 */
	public boolean isNotify(IOperationInfo op);

	/**
	 * Gets the response timeout of the operation
	 * @return response timeout, 0 for no timeout or no response
	 */
	public int getResponseTimeout(IOperationInfo op);
}
