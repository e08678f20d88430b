package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.runtime.RuntimeError;

/**
 * An error that is answered with a SOAP 1.2 fault: the code (Sender or Receiver), the reason,
 * the node and role URIs and the detail text.
 */
public class S12Error extends RuntimeError {

	private static final long serialVersionUID = 1L;

	private String m_code;
	private String m_reason;
	private String m_node;
	private String m_role;
	private String m_detail;

	public S12Error(String errorCode, String[] params) {
		super(errorCode, params);
	}

	public S12Error(String errorCode, String message) {
		super(errorCode, message);
	}

	/**
	 * A SOAP fault is a message-level error, the same type as a validation error.
	 */
	public int getErrorType() {
		return 0;
	}

	public String getCode() {
		return m_code;
	}

	public void setCode(String code) {
		m_code = code;
	}

	public String getReason() {
		return m_reason;
	}

	public void setReason(String reason) {
		m_reason = reason;
	}

	public String getNode() {
		return m_node;
	}

	public void setNode(String node) {
		m_node = node;
	}

	public String getRole() {
		return m_role;
	}

	public void setRole(String role) {
		m_role = role;
	}

	public String getDetail() {
		return m_detail;
	}

	public void setDetail(String detail) {
		m_detail = detail;
	}
}
