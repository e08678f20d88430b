// Stand-in for the maker's security library factory of trusted certificate lists (com.tibco.security.TrustedCertsFactory).
package com.tibco.security;

import java.io.InputStream;
import java.security.cert.X509Certificate;

public class TrustedCertsFactory {

	public static TrustedCerts createTrustedCerts() throws AXSecurityException {
		return new TrustedCerts();
	}

	public static TrustedCerts createTrustedCerts(Cert[] certs) throws AXSecurityException {
		TrustedCerts tc = new TrustedCerts();
		if (certs != null)
			for (Cert c : certs)
				tc.addCertificate(c);
		return tc;
	}

	public static TrustedCerts createTrustedCerts(X509Certificate[] certs) throws AXSecurityException {
		TrustedCerts tc = new TrustedCerts();
		if (certs != null)
			for (X509Certificate c : certs)
				tc.addCertificate(CertFactory.createCert(c));
		return tc;
	}

	/** Reads a certificate list: "PKCS7" (DER or PEM), or any stream of DER/PEM certificates. */
	public static TrustedCerts createTrustedCerts(InputStream in, String format) throws AXSecurityException {
		return createTrustedCerts(CertFactory.createCerts(in));
	}
}
