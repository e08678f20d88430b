// Stand-in for the maker's security library OCSP checker (com.tibco.security.ocsp.OCSPProvider), over the JDK's PKIX revocation checker.
package com.tibco.security.ocsp;

import java.io.PrintStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

public class OCSPProvider {

	/** Asks the responders named in the certificates whether any certificate of the chain (leaf first, root last) is revoked. */
	public void doOCSPValidation(PrintStream ps, Cert[] chain) throws AXSecurityException {
		if (chain == null || chain.length < 2)
			return;
		try {
			List<X509Certificate> path = new ArrayList<X509Certificate>();
			for (int i = 0; i < chain.length - 1; i++)
				path.add(chain[i].getCertificate());
			CertPathValidator v = CertPathValidator.getInstance("PKIX");
			PKIXRevocationChecker rc = (PKIXRevocationChecker) v.getRevocationChecker();
			rc.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
			PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(chain[chain.length - 1].getCertificate(), null)));
			params.addCertPathChecker(rc);
			CertPath cp = java.security.cert.CertificateFactory.getInstance("X.509").generateCertPath(path);
			v.validate(cp, params);
			if (ps != null)
				ps.println("OCSP: chain of " + chain[0].getSubjectDN() + " not revoked");
		}
		catch (Exception e) {
			throw new AXSecurityException("OCSP validation failed: " + e.getMessage(), e);
		}
	}
}
