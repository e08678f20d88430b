// Stand-in for the maker's SSL library peer certificate check with host check (com.tibco.security.ssl.ExtendedCertificateVerifier).
package com.tibco.security.ssl;

import java.io.PrintStream;

import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

public class ExtendedCertificateVerifier extends DefaultCertificateVerifier {

	public ExtendedCertificateVerifier(PrintStream trace, TrustedCerts trusted, HostNameVerifier hv) {
		super(trace, trusted, hv);
	}

	/** After the chain check, the server's chain is also handed to hv with the expected certificate and host name. */
	public void setHostNameVerifier(HostNameVerifier hv, Cert expected, String hostName) {
		mHostNameVerifier = hv;
		mExpected = expected;
		mHostName = hostName;
	}
}
