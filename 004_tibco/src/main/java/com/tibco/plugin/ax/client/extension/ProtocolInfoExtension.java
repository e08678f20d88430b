/*
 * Declares lookups for operation IDs, either all of them or split by whether the host serves or
 * can invoke them, plus info for one operation.
 */
package com.tibco.plugin.ax.client.extension;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;

import java.util.List;

public interface ProtocolInfoExtension
{
	List getOperationIDs() throws Exception;

	List getOperationIDsHostServe() throws Exception;

	List getOperationIDsHostCanInvoke() throws Exception;

	IOperationInfo getOperationInfo(String operation) throws Exception;
}
