/*
 * Callback that sends an HTTP status and headers back to a peer.
 */
package com.tibco.ax.fw.runtime.transport.recovery.http;

import java.io.IOException;
import java.util.Map;

public interface IResponder {
	public void sendAdvisory(int code, String msg, Map headers)
			throws IOException;
}
