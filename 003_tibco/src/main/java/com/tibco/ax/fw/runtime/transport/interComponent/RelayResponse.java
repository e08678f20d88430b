package com.tibco.ax.fw.runtime.transport.interComponent;

import com.tibco.ax.fw.runtime.util.RuntimeUtils;

import java.io.Serializable;

/**
 * A class defining a Relay Response. 
 */
@SuppressWarnings("serial")
public class RelayResponse implements Serializable {
	
	/**
	 * Fixed so that bytes serialized by one build of this class can still be read by another;
	 * changing it makes existing serialized responses unreadable.
	 */
	static final long serialVersionUID = 3413346794091855242L;
	
	/**
	 * Store the status returned from the relayed Relay Request
	 */
	private String mStatusCode;
	
	/**
	 * Store the status message returned from the relayed Relay Request
	 */
	private String mStatusMsg;
	
	/**
	 * The actual payload from the Relay Response
	 */
	private byte[] mResponseData; 

	/**
     * Constructor for use when response data is returned from the relayed Relay Request
     */
	public RelayResponse(String statusCode, String statusMsg, byte[] response) {
		mStatusCode = statusCode;
		mStatusMsg = statusMsg;
		// The caller's array is stored as is, not copied, so later changes to it show in this
		// response.
		mResponseData  = response;
	}
	
	/**
     * Constructor for use when no response data is returned from the relayed Relay Request
     */
	public RelayResponse(String statusCode, String statusMsg) {
		// mResponseData stays null here, so getRawResponseData returns null and
		// getResponseDataObject returns null without deserializing anything.
		mStatusCode = statusCode;
		mStatusMsg = statusMsg;
	}
	
	/**
	 * Get the status code returned from the relayed Relay Request
	 * @return the status code
	 */
	public String getStatusCode() {
		return mStatusCode;
	}
	
	/**
	 * Get the status message returned from the relayed Relay Request
	 * @return the status message
	 */
	public String getStatusMsg() {
		return mStatusMsg;
	}
	
	/**
	 * Get the response data resulting from the relayed Relay Request 
	 * @return the deserialized response data, or null if there is none
	 * @throws InterComponentException if the response data cannot be deserialized
	 */
	public Object getResponseDataObject() throws InterComponentException {
		Object o = null;
		if (mResponseData != null) {
			try {
				// Any failure while rebuilding the object, checked or unchecked, is wrapped so
				// callers only handle InterComponentException.
				o = RuntimeUtils.sGetObjectFromBytes(mResponseData);
			} catch (Exception ex) {
				throw new InterComponentException("Error retrieving relay response data", ex);
			}
		}
		return o;
	}

	/**
	 * Get the raw response data resulting from the relayed Relay Request 
	 * @return the raw response bytes, or null if there are none
	 */
	public byte[] getRawResponseData() {
		// Returns the stored array itself; changes made by the caller alter this response.
		return mResponseData;
	}
}
