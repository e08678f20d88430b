/*
 * Carries the inputs of one inbound recovery HTTP request: id, method, command, headers, request
 * stream, responder and temporary directory. The constructor takes them all at once and getters
 * expose them unchanged.
 */
package com.tibco.ax.fw.runtime.transport.recovery.http;

import com.tibco.ax.fw.runtime.transport.recovery.ParamSet;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class HttpInboundParamSet extends ParamSet {
	private String method;
	private String cmd;
	private Map headers;
	private OutputStream os;
	private IResponder responder;
	private InputStream is;
	private String id;
	private File tempDir;

	public HttpInboundParamSet(String id, String method, String cmd,
			Map headers, IResponder responder, InputStream is, String tempDir) {
		this.method = method;
		this.cmd = cmd;
		this.headers = headers;
		this.responder = responder;
		this.is = is;
		this.id = id;
		// The directory is only wrapped as a File; it is not created or checked here, and a null
		// path throws a NullPointerException.
		this.tempDir = new File(tempDir);
	}

	public String getMethod() {
		return method;
	}

	public String getCmd() {
		return cmd;
	}

	public Map getHeaders() {
		return headers;
	}

	public OutputStream getOs() {
		return os;
	}

	public InputStream getIs() {
		return is;
	}

	public String getId() {
		return id;
	}

	public File getTempDir() {
		return tempDir;
	}

	public IResponder getResponder() {
		return responder;
	}
}
