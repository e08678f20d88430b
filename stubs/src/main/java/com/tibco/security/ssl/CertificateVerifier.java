// Stand-in for the maker's SSL library peer certificate check (com.tibco.security.ssl.CertificateVerifier).
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

public interface CertificateVerifier {

	/** Checks the chain a client presents; returns the accepted chain. */
	Cert[] authenticateClient(Cert[] certs) throws AXSecurityException;

	/** Checks the chain a server presents; returns the accepted chain. */
	Cert[] authenticateServer(Cert[] certs) throws AXSecurityException;
}
