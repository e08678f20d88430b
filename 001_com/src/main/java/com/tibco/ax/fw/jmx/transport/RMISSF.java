package com.tibco.ax.fw.jmx.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Hands the registry and the connector the SSL server socket made by JmxSocketFactory.
 */
class RMISSF implements RMIServerSocketFactory {
	transient ServerSocket ss;
	RMISSF(ServerSocket s) {
		ss = s;
	}
	public ServerSocket createServerSocket(int port) throws IOException {
		return ss;
	}
}
