/*
 * Presents a ManagedSocketFactory as a javax.net.ssl SSLSocketFactory, so code that expects the
 * standard factory gets its sockets from the managed one.
 */
package com.tibco.ax.fw.webengine.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Bridge the javax and HTTP socket factories for supporting managed connections
 */
public class ManagedSSLFactory extends SSLSocketFactory {

	private ManagedSocketFactory delegate;

	public ManagedSSLFactory(ManagedSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Cipher suite lists come from the JVM's default SSL factory, not from the delegate.
		return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns whatever the delegate's deferSocket gives: its preset socket or a new
		// unconnected one.
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// No address is passed on, so the socket must already be connected unless the delegate
		// holds a preset socket and no initiator; host, port and autoClose are ignored.
		return delegate.getSocket(socket, null);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		// Host and port are dropped here and in the overloads below; this call does not connect
		// the returned socket.
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket();
	}

}
