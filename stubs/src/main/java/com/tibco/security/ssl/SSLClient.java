// Stand-in for the maker's SSL library client (com.tibco.security.ssl.SSLClient), over a JSSE SSLContext.
package com.tibco.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SSLClient {

	private final SSLContext mContext;
	private final int[] mCiphers;
	private final PrintStream mTrace;
	private int mMinStrength = 0;
	private int mMaxStrength = Integer.MAX_VALUE;
	private int mLowVersion = -1;
	private int mHighVersion = -1;
	private int mSessionLife = -1;

	SSLClient(SSLContext ctx, int[] ciphers, PrintStream trace) {
		mContext = ctx;
		mCiphers = ciphers;
		mTrace = trace;
	}

	public Socket createSocket(String host, int port) throws IOException {
		SSLSocket s = (SSLSocket) mContext.getSocketFactory().createSocket(host, port);
		configure(s);
		return s;
	}

	/** Layers SSL over a connected socket. */
	public Socket createSocket(Socket plain) throws IOException {
		SSLSocket s = (SSLSocket) mContext.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostName(), plain.getPort(), true);
		configure(s);
		return s;
	}

	/** Applies the current protocol and cipher settings and runs the handshake; renegotiate drops the session first. */
	public void doHandshake(Socket socket, boolean renegotiate) throws IOException {
		SSLSocket s = (SSLSocket) socket;
		configure(s);
		if (renegotiate)
			s.getSession().invalidate();
		s.startHandshake();
		if (mTrace != null)
			mTrace.println("SSL handshake done: " + s.getSession().getProtocol() + " " + s.getSession().getCipherSuite());
		if (mSessionLife == 0)
			s.getSession().invalidate();
	}

	/** Allows protocol versions lo..hi: 768 SSLv3, 769 TLSv1, 770 TLSv1.1, 771 TLSv1.2. */
	public void setAllowedProtocolVersions(int lo, int hi) {
		mLowVersion = lo;
		mHighVersion = hi;
	}

	/** Grade 1 drops export and null suites, 2 those under 128 bits, 3 those of 128 bits and under, 4 those under 256 bits. */
	public void setDisabledCiphers(int grade) {
		mMaxStrength = Integer.MAX_VALUE;
		switch (grade) {
		case 1:
			mMinStrength = 56;
			break;
		case 2:
			mMinStrength = 128;
			break;
		case 3:
			mMinStrength = 129;
			break;
		case 4:
			mMinStrength = 256;
			break;
		default:
			mMinStrength = 0;
		}
	}

	/** Seconds a session may be resumed; 0 resumes none. */
	public void setMaxSessionCachedLife(int seconds) {
		mSessionLife = seconds;
		if (seconds > 0)
			mContext.getClientSessionContext().setSessionTimeout(seconds);
	}

	private void configure(SSLSocket s) throws IOException {
		if (mCiphers != null || mMinStrength > 0) {
			String[] suites = SSLFactory.suites(s.getSupportedCipherSuites(), mCiphers, mMinStrength, mMaxStrength);
			if (suites.length == 0)
				throw new IOException("No enabled cipher suites");
			s.setEnabledCipherSuites(suites);
		}
		if (mLowVersion > 0) {
			String[] ps = SSLFactory.protocols(s.getSupportedProtocols(), mLowVersion, mHighVersion);
			if (ps.length == 0)
				throw new IOException("No supported protocol between versions " + mLowVersion + " and " + mHighVersion);
			s.setEnabledProtocols(ps);
		}
	}
}
