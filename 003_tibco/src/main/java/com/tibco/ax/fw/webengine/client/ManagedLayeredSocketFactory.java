/*
 * Layered variant of ManagedSocketFactory that the client calls to put a socket over an existing
 * connection, routing it through the shared getSocket path.
 */
package com.tibco.ax.fw.webengine.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.scheme.LayeredSocketFactory;

/**
 * Customize the HTTP layered socket factory to support managed connections
 */
@SuppressWarnings("deprecation")
public class ManagedLayeredSocketFactory extends ManagedSocketFactory implements LayeredSocketFactory {

	public ManagedLayeredSocketFactory(Socket socket, long timeout) {
		super(socket, timeout);
	}

	public ManagedLayeredSocketFactory(Socket socket, long timeout, ManagedSocketFactory.Initiator i) {
		super(socket, timeout, i);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException,
			UnknownHostException {
		// The given socket goes to getSocket, which connects it to host:port if it is not yet
		// connected and runs the initiator; autoClose is ignored.
		return getSocket(socket, new InetSocketAddress(host, port));
	}
	
	/**
	 * A preset socket is reused only when there is no initiator; with an initiator, each call gets
	 * a new unconnected socket for getSocket to connect and wrap.
	 */
	protected Socket deferSocket() {
		if ((socket != null) && (initor == null)) {
			return socket;
		} else {
			return new Socket();
		}
	}
}
