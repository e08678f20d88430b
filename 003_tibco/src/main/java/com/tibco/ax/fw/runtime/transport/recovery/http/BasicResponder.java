/*
 * Sends a bare HTTP/1.0 status response on one output stream, carrying the recovery id and offset
 * that a caller passes in a header map.
 */
package com.tibco.ax.fw.runtime.transport.recovery.http;

import com.tibco.ax.fw.runtime.transport.recovery.IConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class BasicResponder implements IResponder, IConstants {
	private OutputStream os;

	public BasicResponder(OutputStream os) {
		this.os = os;
	}

	/**
	 * Writes an HTTP/1.0 status line with the recovery id and offset headers.
	 *
	 * @see com.tibco.ax.fw.runtime.transport.recovery.http.IResponder#sendAdvisory(int,
	 *      java.lang.String, java.util.Map)
	 */
	@Override
	public void sendAdvisory(int code, String msg, Map headers)
			throws IOException {
		// A responder built with a null stream fails here with an IOException instead of a
		// NullPointerException.
		if (os == null)
			throw new IOException("No responder output stream");
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.0 ").append(code).append(" ").append(msg)
				.append("\r\n");
		// A missing map key appends the text "null" as the header value.
		sb.append("RecoveryID").append(": ")
				.append(headers.get("RecoveryID")).append("\r\n");
		// The extra CRLF ends the header block, so no body follows.
		sb.append("Offset").append(": ")
				.append(headers.get("Offset")).append("\r\n\r\n");
		os.write(sb.toString().getBytes("ASCII"));
		os.flush();
	}
}
