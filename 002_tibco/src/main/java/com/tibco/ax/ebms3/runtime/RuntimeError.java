package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.ebms3.util.EBMS3Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This class is an abstraction for an error that may occur in the B2B runtime.
 * Contains two attributes: <li>errorMsg (message) <li>errorCode (the internal
 * error code)
 * 
 */
public abstract class RuntimeError implements Serializable {
	private String m_errorCode;

	private int m_severity;

	private String m_message;

	/**
	 * ctor
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            the message associated with the constructor
	 */
	public RuntimeError(String errorCode, String message) {
		// Stores the code mapped through EBMS3Util, not the raw argument, while the message is
		// kept as given.
		m_errorCode = EBMS3Util.getErrorCode(errorCode);
		m_message = message;
	}

	public RuntimeError(String errorCode, String[] params) {
		m_errorCode = EBMS3Util.getErrorCode(errorCode);
		// The description is looked up with the raw code, not the mapped one.
		m_message = EBMS3Util.getErrorDescription(errorCode, params);
	}

	/**
	 * ctor
	 * 
	 * @param errorCode
	 *            the error code
	 */
	public RuntimeError(String errorCode) {
		m_errorCode = EBMS3Util.getErrorCode(errorCode);
		m_message = EBMS3Util.getErrorDescription(errorCode, null);
	}

	/**
	 * return the error code
	 * 
	 * @return - the error Code
	 */
	public String getErrorCode() {
		return m_errorCode;
	}

	/**
	 * return the message of this error
	 * 
	 * @return - the message
	 */
	public String getErrorMsg() {
		try {
			// Decoded on every read, so "+" becomes a space and "%xx" sequences are replaced;
			// "a+b%20c" reads as "a b c". UTF-8 is always available in Java, so the fallback is
			// not expected to run.
			return URLDecoder.decode(m_message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return m_message;
		}
	}

	/**
	 * @param msg
	 *            the message to set
	 */
	public void setErrorMsg(String msg) {
		this.m_message = msg;
	}

	/**
	 * return the severity of the error should be one of: <li>FALLTAL <li>ERROR
	 * <li>WARNING
	 * 
	 * @return - the severity.
	 */
	public abstract int getErrorType();

	/**
	 * Stores the code as given, bypassing the mapping the constructors apply.
	 */
	public void setM_errorCode(String m_errorCode) {
		this.m_errorCode = m_errorCode;
	}
}
