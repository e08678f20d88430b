package com.tibco.ax.fw.runtime.transport.recovery.http.impl;

import java.net.Socket;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;

class ConnMgr extends SimpleHttpConnectionManager {
	private HttpConnection conn;

	/**
	 * The constructor.
	 *
	 * @param sock
	 *            socket
	 */
	protected ConnMgr(Socket sock) {
		// Port 80 is only the protocol default; the connection itself uses the address and port of
		// sock.
		Protocol p = new Protocol("http", new MgrSocketFactory(sock), 80);
		this.conn = new HttpConnection(sock.getInetAddress().getHostAddress(),
				sock.getPort(), p);
	}

	/**
	 * The method getConnection returns http connection.
	 *
	 * @param hostConfiguration
	 * @return instance of HttpConnection
	 */
	public HttpConnection getConnection(HostConfiguration hostConfiguration) {
		// The host configuration is ignored; every caller gets the same connection over the one
		// socket.
		return conn;
	}

	/**
	 * @param hostConfiguration
	 *            hostConfiguration
	 * @param timeout
	 *            timeout
	 * @return HttpConnection instance
	 */
	public HttpConnection getConnectionWithTimeout(
			HostConfiguration hostConfiguration, long timeout) {
		return conn;
	}

	/**
	 * @param idletime
	 *            idletime
	 */
	public void closeIdleConnections(long idletime) {
		// Empty method
	}

	/**
	 * @return HttpConnectionManagerParams instance
	 */
	public HttpConnectionManagerParams getParams() {
		// A new instance each call, so settings made on the result are not kept.
		return new HttpConnectionManagerParams();
	}

	/**
	 * @param params
	 *            params
	 */
	public void setParams(HttpConnectionManagerParams params) {
		// Empty method
	}
}
