package com.tibco.ax.ebms3.security;

/**
 * Thrown by the password callback when a UsernameToken user is unknown (status 1) or does not
 * belong to the trading partner (status 3). It is unchecked, so it passes through the WS-Security
 * processing to the caller of the header processor.
 */
public class EBMS3PWCBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int m_status;

	private String m_statusMessage;

	public EBMS3PWCBException(int status, String statusMessage) {
		super(statusMessage);
		m_status = status;
		m_statusMessage = statusMessage;
	}

	public int getStatus() {
		return m_status;
	}

	public String getStatusMessage() {
		return m_statusMessage;
	}
}
