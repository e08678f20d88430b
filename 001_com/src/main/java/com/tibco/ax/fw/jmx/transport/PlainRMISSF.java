/*
 * Server socket factory that returns one socket opened in advance, whatever port is requested.
 */
package com.tibco.ax.fw.jmx.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

class PlainRMISSF implements RMIServerSocketFactory {
	transient ServerSocket ss;
	PlainRMISSF(ServerSocket s) {
		ss = s;
	}
	public ServerSocket createServerSocket(int port) throws IOException {
		return ss;
	}
}
