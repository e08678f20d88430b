package com.tibco.ax.fw.runtime.transport;

import java.util.HashMap;

/**
 * An instance of this class is returned by transport layer to a protocol layer
 * to communicate a reply (normally at the given QOS) to a request previously made.
 */
public class ReplyMsgData {
	
	/**
	 * Data structure the final response data are hold
	 */ 
	protected HashMap mFinalResponseData = null;
	/**
	 * Reply's status code
	 */
	private String mStatusCode;
	 /**
	  * Reply's status msg
	  */
	private String mStatusMsg;
	/**
	 * Ctor
	 * @param code reply status's code
	 * @param statusMsg reply's status msg
	 * @param responseData response data in internal format
	 */
	public ReplyMsgData(String code, String statusMsg, HashMap responseData) {
		// No setters: status and data are fixed once constructed.
		mStatusCode = code;
		mStatusMsg = statusMsg;
		// The map is stored as given, not copied, and may be null.
		mFinalResponseData = responseData;
	}
	/**
	 * Gets the status code of the reply
	 * @return String containing the status code of the reply
	 */
	public String getStatusCode() {
		return mStatusCode;
	}
	/**
	 * Gets the status message of the reply
	 * @return String containing the status message of the reply
	 */
	public String getStatusMsg() {
		return mStatusMsg;
	}
	/**
	 * Gets the final response data in internal format
	 * @return HashMap containing the final response data in internal format
	 */
	public HashMap getResponseData(){
		// The same map instance passed to the constructor, possibly null.
		return mFinalResponseData;
	}
}
