// Stand-in for the maker's SSL library default peer certificate check (com.tibco.security.ssl.DefaultCertificateVerifier): the chain must complete to a trusted certificate.
package com.tibco.security.ssl;

import java.io.PrintStream;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.TrustedCerts;

public class DefaultCertificateVerifier implements CertificateVerifier {

	protected final TrustedCerts mTrusted;
	protected HostNameVerifier mHostNameVerifier;
	protected Cert mExpected;
	protected String mHostName;
	protected final PrintStream mTrace;

	public DefaultCertificateVerifier(TrustedCerts trusted, HostNameVerifier hv) {
		this(null, trusted, hv);
	}

	public DefaultCertificateVerifier(PrintStream trace, TrustedCerts trusted, HostNameVerifier hv) {
		mTrace = trace;
		mTrusted = trusted;
		mHostNameVerifier = hv;
	}

	public Cert[] authenticateClient(Cert[] certs) throws AXSecurityException {
		return CertChainVerifier.validateAndCompleteChain(mTrace, certs, mTrusted, null, false, null);
	}

	public Cert[] authenticateServer(Cert[] certs) throws AXSecurityException {
		Cert[] chain = CertChainVerifier.validateAndCompleteChain(mTrace, certs, mTrusted, null, false, null);
		if (mHostNameVerifier != null)
			mHostNameVerifier.verify(certs, mExpected, mHostName);
		return chain;
	}

	public void setHostNameVerifier(HostNameVerifier hv, Cert expected, String hostName) {
		mHostNameVerifier = hv;
		mExpected = expected;
		mHostName = hostName;
	}

	TrustedCerts getTrustedCerts() {
		return mTrusted;
	}
}
