// Stand-in for the maker's SSL library default peer identity check (com.tibco.security.ssl.DefaultHostNameVerifier).
package com.tibco.security.ssl;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

public class DefaultHostNameVerifier implements HostNameVerifier {

	/**
	 * The peer's leaf certificate must be the expected one when one is given, and, when a host name is
	 * given, must name that host in a DNS/IP subject alternative name or, lacking those, its CN.
	 */
	public void verify(Cert[] chain, Cert cert, String hostname) throws AXSecurityException {
		if (chain == null || chain.length == 0)
			throw new AXSecurityException("No peer certificate");
		if (cert != null && !cert.equals(chain[0]))
			throw new AXSecurityException("The peer certificate " + chain[0].getSubjectDN() + " is not the expected " + cert.getSubjectDN());
		if (hostname == null || hostname.length() == 0)
			return;
		X509Certificate x = chain[0].getCertificate();
		boolean hadNames = false;
		try {
			Collection<List<?>> alt = x.getSubjectAlternativeNames();
			if (alt != null)
				for (List<?> n : alt) {
					int type = (Integer) n.get(0);
					if (type == 2 || type == 7) {
						hadNames = true;
						if (matches(String.valueOf(n.get(1)), hostname))
							return;
					}
				}
		}
		catch (java.security.cert.CertificateParsingException e) {
			throw new AXSecurityException(e);
		}
		String cn = chain[0].getRDNFromSubject("CN");
		if (!hadNames && cn != null && matches(cn, hostname))
			return;
		throw new AXSecurityException("The peer certificate " + chain[0].getSubjectDN() + " does not name host " + hostname);
	}

	private static boolean matches(String pattern, String host) {
		String p = pattern.toLowerCase();
		String h = host.toLowerCase();
		if (p.startsWith("*.")) {
			int dot = h.indexOf('.');
			return dot > 0 && h.substring(dot).equals(p.substring(1));
		}
		return p.equals(h);
	}
}
