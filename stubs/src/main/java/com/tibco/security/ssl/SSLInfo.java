// Stand-in for the maker's SSL library connection details (com.tibco.security.ssl.SSLInfo).
package com.tibco.security.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class SSLInfo {

	private final SSLSession mSession;

	SSLInfo(SSLSession session) {
		mSession = session;
	}

	/** The code (as in SSLConstants) of the suite in use. */
	public int getCipherSuite() {
		return SSLConstants.getSuiteCode(mSession.getCipherSuite());
	}

	/** The peer's X509Certificate chain, or null when the peer sent none. */
	public X509Certificate[] getPeerCertificateChain() {
		try {
			Certificate[] cs = mSession.getPeerCertificates();
			X509Certificate[] out = new X509Certificate[cs.length];
			for (int i = 0; i < cs.length; i++)
				out[i] = (X509Certificate) cs[i];
			return out;
		}
		catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}
}
