/*
 * Runtime error describing a failed ebXML message check, holding the error code, severity,
 * location and description values that go into an ebXML error report. Both full constructors store
 * those fields and then overwrite the inherited error text with a multi-line summary built by
 * buildErrorMessage. The single-argument constructor sets none of them. needSyncReply is separate
 * state that callers set after construction.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.ebxml.util.EBXMLUtil;

import org.apache.commons.lang.StringUtils;

public class EBXMLMessageValidationError extends RuntimeError {

	private static final long serialVersionUID = -4397447626512420049L;
	
	private String m_MessageErrorCode;
	private String m_severity;
	private String m_location;
	private String m_descriptionValues;
	
	// whether the error has to be returned in a synchronous reply, regardless of the SyncReply setting
	private boolean needSyncReply ;
	
	public boolean isNeedSyncReply() {
		return needSyncReply;
	}

	public void setNeedSyncReply(boolean needSyncReply) {
		this.needSyncReply = needSyncReply;
	}

	public String getMessageErrorCode() {
		return m_MessageErrorCode;
	}

	public void setMessageErrorCode(String code) {
		m_MessageErrorCode = code;
	}

	public String getSeverity() {
		return m_severity;
	}
	
	public void setSeverity(String severity) {
		m_severity = severity;
	}
	
	public String getLocation() {
		return m_location;
	}
	
	public void setLocation(String location) {
		m_location = location;
	}
	
	public String getDescriptionValues() {
		return m_descriptionValues;
	}
	
	public void setDescriptionValues(String values) {
		m_descriptionValues = values;
	}

	public EBXMLMessageValidationError(String errorCode,String[] params,
			String messageErrorCode, String severity, String location, String descriptionValues) {
		super(errorCode,params);
		m_MessageErrorCode = messageErrorCode;
		m_severity = severity;
		m_location = location;
		// A blank descriptionValues falls back to the text getErrorMsg returns at this point,
		// before buildErrorMessage replaces it, so the field keeps the plain error text rather
		// than the summary.
		if (StringUtils.isBlank(descriptionValues))
			m_descriptionValues = getErrorMsg();
		else
			m_descriptionValues = descriptionValues;
		// The raw descriptionValues argument is passed, not the field, so the Details line appears
		// only when the caller supplied non-blank values.
		buildErrorMessage(errorCode, params, messageErrorCode, severity, location, descriptionValues);
	}
	
	public EBXMLMessageValidationError(String errorCode,String message, 
			String messageErrorCode, String severity, String location, String descriptionValues) {
		super(errorCode,message);
		m_MessageErrorCode = messageErrorCode;
		m_severity = severity;
		m_location = location;
		if (StringUtils.isBlank(descriptionValues))
			m_descriptionValues = getErrorMsg();
		else
			m_descriptionValues = descriptionValues;
		// The message is wrapped as the only parameter for the description lookup in
		// buildErrorMessage.
		buildErrorMessage(errorCode, new String[]{message}, messageErrorCode, severity, location, descriptionValues);
	}
	
	public EBXMLMessageValidationError(String errorCode) {
		// Leaves code, severity, location and description values null, builds no summary and keeps
		// the superclass error text.
		super(errorCode);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.ebxml.runtime.RuntimeError#getErrorType()
	 */
	@Override
	public int getErrorType() {
		return 0;
	}
	private void buildErrorMessage(String message,String[] params,
			String messageErrorCode, String severity, String location, String descriptionValues) {
		// For code Inconsistent, severity Error, a blank location and blank details, the result is
		// the looked-up description followed by Code, Severity and Context lines, with no Location
		// or Details line.
		StringBuffer buffer = new StringBuffer();
		buffer.append(EBXMLUtil.getErrorDescription(message, params));
		buffer.append("\n");
		buffer.append("Code: " + messageErrorCode);
		buffer.append("\n");
		buffer.append("Severity: " + severity);
		buffer.append("\n");
		buffer.append("Context: urn:oasis:names:tc:ebxml-msg:service:errors");
		if (StringUtils.isNotBlank(location)) {
			buffer.append("\n");
			buffer.append("Location: " + location);
		}
		if (StringUtils.isNotBlank(descriptionValues)) {
			buffer.append("\n");
			buffer.append("Details: " + descriptionValues);
		}
		// Replaces the error text set by the superclass constructor, so later getErrorMsg calls
		// return this summary.
		this.setErrorMsg(buffer.toString());
	}
}
