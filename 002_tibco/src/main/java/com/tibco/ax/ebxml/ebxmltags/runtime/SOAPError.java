package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.runtime.RuntimeError;

/**
 * An error that is answered with a SOAP 1.1 fault: the fault code and string, the actor and the
 * detail text.
 */
public class SOAPError extends RuntimeError {

	private static final long serialVersionUID = 1L;

	private String m_faultcode;
	private String m_faultstring;
	private String m_actor;
	private String m_details;

	public SOAPError(String errorCode, String[] params) {
		super(errorCode, params);
	}

	public SOAPError(String errorCode, String message) {
		super(errorCode, message);
	}

	/**
	 * A SOAP fault is a message-level error, the same type as a validation error.
	 */
	public int getErrorType() {
		return 0;
	}

	public String getFaultcode() {
		return m_faultcode;
	}

	public void setFaultcode(String faultcode) {
		m_faultcode = faultcode;
	}

	public String getFaultstring() {
		return m_faultstring;
	}

	public void setFaultstring(String faultstring) {
		m_faultstring = faultstring;
	}

	public String getActor() {
		return m_actor;
	}

	public String getDetails() {
		return m_details;
	}
}
