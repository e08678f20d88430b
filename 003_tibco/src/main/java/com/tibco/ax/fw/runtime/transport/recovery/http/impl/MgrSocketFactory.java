/*
 * Every createSocket overload ignores host, port and local address and returns the one socket
 * given at construction, so an HttpClient using this factory sends its requests over that already
 * connected socket instead of opening a new one.
 */
package com.tibco.ax.fw.runtime.transport.recovery.http.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;

class MgrSocketFactory extends DefaultProtocolSocketFactory {
	/**
	 * Shared by all calls and returned as is, never opened or closed here.
	 */
	private Socket socket;
		
	protected MgrSocketFactory(Socket socket) {
		this.socket = socket;
	}
	
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		return socket;
	}
		
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return socket;
	}

}
