/*
 * Runtime error that also carries the reason, exception type and exception message used to build
 * an ebXML exception signal; packageReceiptException reads its reason and message. When the given
 * exception message is blank, both full constructors fall back to the superclass's getErrorMsg().
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.runtime.RuntimeError;

import org.apache.commons.lang.StringUtils;

public class EBXMLBusinesssError extends RuntimeError {

	private static final long serialVersionUID = 4178141805188982118L;
	private String m_reason;
	private String m_exceptionType;
	private String m_exceptionMessage;

	public EBXMLBusinesssError(String errorCode, String[] params,
			String reason, String exceptionType, String exceptionMessage) {
		super(errorCode, params);
		m_reason = reason;
		m_exceptionType = exceptionType;
		// Blank here means null, empty or whitespace only; getErrorMsg is read after the super
		// constructor has run.
		if (StringUtils.isBlank(exceptionMessage))
			m_exceptionMessage = this.getErrorMsg();
		else
			m_exceptionMessage = exceptionMessage;
	}

	public EBXMLBusinesssError(String errorCode, String message,
			String reason, String exceptionType, String exceptionMessage) {
		super(errorCode, message);
		m_reason = reason;
		m_exceptionType = exceptionType;
		if (StringUtils.isBlank(exceptionMessage))
			m_exceptionMessage = this.getErrorMsg();
		else
			m_exceptionMessage = exceptionMessage;
	}

	/**
	 * Leaves reason, exception type and exception message null; set them through the setters if
	 * this error will reach packageReceiptException.
	 */
	public EBXMLBusinesssError(String errorCode) {
		super(errorCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.ax.ebxml.runtime.RuntimeError#getErrorType()
	 */
	public int getErrorType() {
		// Returns the fixed value 3 for every instance, whatever the constructor arguments.
		return 3;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return m_reason;
	}

	/**
	 * @param reason
	 *            the reason to set
	 */
	public void setReason(String reason) {
		m_reason = reason;
	}

	/**
	 * @return the exceptionType
	 */
	public String getExceptionType() {
		return m_exceptionType;
	}

	/**
	 * @param exceptionType
	 *            the exceptionType to set
	 */
	public void setExceptionType(String exceptionType) {
		m_exceptionType = exceptionType;
	}

	/**
	 * @return the exceptionMessage
	 */
	public String getExceptionMessage() {
		return m_exceptionMessage;
	}

	/**
	 * @param exceptionMessage
	 *            the exceptionMessage to set
	 */
	public void setExceptionMessage(String exceptionMessage) {
		m_exceptionMessage = exceptionMessage;
	}

}
