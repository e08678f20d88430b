// Stand-in for the maker's SSL library peer identity check (com.tibco.security.ssl.HostNameVerifier).
package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

public interface HostNameVerifier {

	/** Checks the peer's chain against the expected certificate and host name; throws when they do not match. */
	void verify(Cert[] chain, Cert cert, String hostname) throws AXSecurityException;
}
