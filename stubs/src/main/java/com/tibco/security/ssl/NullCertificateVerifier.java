// Stand-in for the maker's SSL library accept-all peer check (com.tibco.security.ssl.NullCertificateVerifier).
package com.tibco.security.ssl;

import com.tibco.security.Cert;

public class NullCertificateVerifier implements CertificateVerifier {

	public Cert[] authenticateClient(Cert[] certs) {
		return certs;
	}

	public Cert[] authenticateServer(Cert[] certs) {
		return certs;
	}
}
