package com.tibco.plugin.ax.client;

import java.util.List;

/**
 * Describes one operation of a protocol, obtained through BCProtocolInfo.getOperationInfo.
 * BCClient.main treats null and empty parameter arrays alike and prints the timeout as
 * milliseconds.
 */
public interface BCOperationInfo
{
    /** Gets the operation ID of the current operation.
     * @return operation ID as String
     */
	String getOperationID();
	
	/** Query what trading partners can serve requests sent to this operation.  
	 * @return List of names of trading partners that serve this operation as String
	 */
	List getServingTPNames();

	/** Query whether this operation is a Notify operation.
	 * @return true if this is a Notify operation.
	 */
	boolean isNotify();

	/** Retrieves the response timeout interval of this operation, in msec.
	 * @return the timeout interval, in msec.
	 */
	int getResponseTimeout();

	/** Gets the input parameters information for this operation.
	 * @return BCParamInfo[] array of parameters of input message
  	 * @exception exceptions encountered while parsing the XML of installation node. 
	 */
	BCParamInfo[] getInputParamInfos() throws Exception;
	
	/** Gets the output parameters information for this operation.
	 * @return BCParamInfo[] array of parameters of output message.
  	 * @exception exceptions encountered while parsing the XML of installation node. 
	 */
	BCParamInfo[] getOutputParamInfos() throws Exception;
}
