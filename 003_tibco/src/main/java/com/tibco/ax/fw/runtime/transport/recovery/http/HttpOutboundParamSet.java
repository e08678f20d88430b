/*
 * Bundles what one outbound recovery HTTP send needs: the open socket, prebuilt header bytes, the
 * request body and the transport configuration.
 */
package com.tibco.ax.fw.runtime.transport.recovery.http;

import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.transport.recovery.ParamSet;

import java.net.Socket;

public class HttpOutboundParamSet extends ParamSet {
	private Socket sock;
	/**
	 * Headers are stored as encoded bytes ready for writing, not as a map.
	 */
	private byte[] headers;
	private Object postData;
	private TransportConfigWrapper tw;
	private String targetApp;

	public HttpOutboundParamSet(Socket sock, byte[] headers, Object postData,
			TransportConfigWrapper tw) {
		// The four-argument form leaves the target application null.
		this(sock, headers, postData, tw, null);
	}

	public HttpOutboundParamSet(Socket sock, byte[] headers, Object postData,
			TransportConfigWrapper tw, String targetApp) {
		this.sock = sock;
		this.headers = headers;
		this.postData = postData;
		this.tw = tw;
		this.targetApp = targetApp;
	}

	public Socket getSocket() {
		return sock;
	}

	public byte[] getHeaders() {
		return headers;
	}

	public Object getPostData() {
		return postData;
	}

	public TransportConfigWrapper getWrapper() {
		return tw;
	}

	public String getTargetApp() {
		return targetApp;
	}
}
