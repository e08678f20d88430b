// Stand-in for the maker's SSL library server (com.tibco.security.ssl.SSLServer), over a JSSE SSLContext.
package com.tibco.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.tibco.security.AXSecurityException;

public class SSLServer {

	private final SSLContext mContext;
	private final boolean mClientAuth;
	private final int[] mCiphers;
	private final PrintStream mTrace;

	SSLServer(SSLContext ctx, boolean clientAuth, int[] ciphers, PrintStream trace) {
		mContext = ctx;
		mClientAuth = clientAuth;
		mCiphers = ciphers;
		mTrace = trace;
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return configure((SSLServerSocket) mContext.getServerSocketFactory().createServerSocket(port));
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
		return configure((SSLServerSocket) mContext.getServerSocketFactory().createServerSocket(port, backlog, address));
	}

	public Socket accept(ServerSocket ss) throws IOException, AXSecurityException {
		return ss.accept();
	}

	/** Runs the handshake of an accepted socket, checking the client's chain when client authentication is on. */
	public void postAccept(Socket s) throws IOException {
		SSLSocket ssl = (SSLSocket) s;
		ssl.startHandshake();
		if (mTrace != null)
			mTrace.println("SSL connection accepted: " + ssl.getSession().getProtocol() + " " + ssl.getSession().getCipherSuite());
	}

	public SSLInfo getSSLInfo(Socket s) throws AXSecurityException {
		if (!(s instanceof SSLSocket))
			throw new AXSecurityException("Not an SSL socket");
		return new SSLInfo(((SSLSocket) s).getSession());
	}

	private ServerSocket configure(SSLServerSocket ss) throws IOException {
		ss.setNeedClientAuth(mClientAuth);
		if (mCiphers != null) {
			String[] suites = SSLFactory.suites(ss.getSupportedCipherSuites(), mCiphers, 0, Integer.MAX_VALUE);
			if (suites.length == 0)
				throw new IOException("No enabled cipher suites");
			ss.setEnabledCipherSuites(suites);
		}
		return ss;
	}
}
