package com.tibco.ax.fw.runtime.transport.recovery.http.impl;

import com.tibco.ax.fw.runtime.transport.recovery.RecoveryException;
import com.tibco.ax.fw.runtime.transport.recovery.http.IHttpRecoveryInfo;
import com.tibco.ax.fw.runtime.transport.recovery.impl.RecoveryInfoImpl;

public class HttpRecoveryInfoImpl extends RecoveryInfoImpl implements
		IHttpRecoveryInfo {
	/**
	 * The constructor.
	 *
	 * @param id
	 *            recovery label
	 * @param origId
	 *            original recovery label
	 */
	public HttpRecoveryInfoImpl(String id, String origId) {
		super(id, origId);
	}

	/**
	 * The constructor.
	 *
	 * @param id
	 *            recovery label
	 * @param origId
	 *            original recovery label
	 * @param persistent
	 *            true/false
	 */
	public HttpRecoveryInfoImpl(String id, String origId, boolean persistent) {
		super(id, origId, persistent);
	}

	/**
	 * Appends a recovery id header to the descriptor's header block.
	 *
	 * @param id
	 *            recovery label
	 */
	public void addRecoveryHeader(String id) {
		try {
			// The descriptor must be a byte array of header text.
			String h = new String((byte[]) getDescriptor(), "ASCII");
			// trim drops the trailing blank line, which is then restored after the new header. For
			// example, "GET / HTTP/1.0\r\n\r\n" with id "a1" becomes "GET /
			// HTTP/1.0\r\nRecoveryID: a1\r\n\r\n". Each call adds another header.
			h = h.trim() + "\r\n" + "RecoveryID" + ": " + id + "\r\n\r\n";
			setDescriptor(h.getBytes("ASCII"));
		} catch (Exception ex) {
			throw new RecoveryException(
					"Unable to add recovery header to descriptor", ex);
		}
	}
}
