// Stand-in for the maker's security library chain checker (com.tibco.security.CertChainVerifier): completes chains from trusted certificates and checks signatures and validity.
package com.tibco.security;

import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.tibco.security.ocsp.OCSPProvider;

public class CertChainVerifier {

	public static void verify(PrintStream ps, Cert[] chain, OCSPProvider ocsp) throws AXSecurityException {
		verify(ps, chain, ocsp, false);
	}

	/** Checks that each certificate is signed by the next, that the last is a self-signed root, and the dates. */
	public static void verify(PrintStream ps, Cert[] chain, OCSPProvider ocsp, boolean outOfValidityOK) throws AXSecurityException {
		if (chain == null || chain.length == 0)
			throw new AXSecurityException("Empty certificate chain");
		if (!chain[chain.length - 1].isSelfIssued())
			throw new AXSecurityException("CA or intermediate certificate with DN=" + chain[chain.length - 1].getIssuerDN() + " not found");
		verifyLinks(ps, chain, outOfValidityOK);
		if (ocsp != null)
			ocsp.doOCSPValidation(ps, chain);
	}

	public static Cert[] completeAndVerifyChain(PrintStream ps, Cert[] chain, TrustedCerts roots, String validators,
			boolean partialOK, OCSPProvider ocsp) throws AXSecurityException {
		return completeAndVerifyChain(ps, chain, roots, validators, partialOK, ocsp, false);
	}

	/**
	 * Sorts the chain leaf first and completes it from the roots. A complete chain is verified whole;
	 * an incomplete one is verified as far as it goes and returned when partialOK, else refused.
	 */
	public static Cert[] completeAndVerifyChain(PrintStream ps, Cert[] chain, TrustedCerts roots, String validators,
			boolean partialOK, OCSPProvider ocsp, boolean ignoreValidity) throws AXSecurityException {
		Cert[] full = complete(chain, roots, partialOK);
		if (full[full.length - 1].isSelfIssued())
			verify(ps, full, ocsp, ignoreValidity);
		else
			verifyLinks(ps, full, ignoreValidity);
		return full;
	}

	public static Cert[] validateAndCompleteChain(PrintStream ps, Cert[] chain, TrustedCerts trusted, String validators,
			boolean partialOK, OCSPProvider ocsp) throws AXSecurityException {
		return validateAndCompleteChain(ps, chain, trusted, validators, partialOK, ocsp, false);
	}

	/** As completeAndVerifyChain, and the chain must also reach a certificate of the trusted list. */
	public static Cert[] validateAndCompleteChain(PrintStream ps, Cert[] chain, TrustedCerts trusted, String validators,
			boolean partialOK, OCSPProvider ocsp, boolean ignoreValidity) throws AXSecurityException {
		if (trusted == null)
			throw new AXSecurityException("No trusted certificates");
		Cert[] tcs = trusted.getCertificateList();
		if (chain != null && chain.length > 0) {
			// a chain that already holds a trusted certificate is trusted there, and completed above it as far as the list goes
			Cert[] sorted = CertUtils.sortIncompleteCertChain(chain);
			for (int k = 0; k < sorted.length; k++)
				for (Cert t : tcs)
					if (t.equals(sorted[k])) {
						Cert[] up = CertUtils.completeChain(sorted[k], trusted, true);
						Cert[] head = new Cert[k + up.length];
						System.arraycopy(sorted, 0, head, 0, k);
						System.arraycopy(up, 0, head, k, up.length);
						verifyLinks(ps, head, ignoreValidity);
						if (ocsp != null)
							ocsp.doOCSPValidation(ps, head);
						return head;
					}
		}
		Cert[] full = completeAndVerifyChain(ps, chain, trusted, validators, partialOK, ocsp, ignoreValidity);
		for (Cert c : full)
			for (Cert t : tcs)
				if (t.equals(c))
					return full;
		throw new AXSecurityException("Untrusted certificate chain for " + full[0].getSubjectDN());
	}

	private static Cert[] complete(Cert[] chain, TrustedCerts roots, boolean partialOK) throws AXSecurityException {
		if (chain == null || chain.length == 0)
			throw new AXSecurityException("Empty certificate chain");
		Cert[] sorted = CertUtils.sortIncompleteCertChain(chain);
		Cert top = sorted[sorted.length - 1];
		Cert[] up = CertUtils.completeChain(top, roots, partialOK);
		List<Cert> l = new ArrayList<Cert>();
		for (int i = 0; i < sorted.length - 1; i++)
			l.add(sorted[i]);
		for (Cert c : up)
			l.add(c);
		return l.toArray(new Cert[l.size()]);
	}

	private static void verifyLinks(PrintStream ps, Cert[] chain, boolean outOfValidityOK) throws AXSecurityException {
		for (int i = 0; i < chain.length; i++) {
			X509Certificate x = chain[i].x509();
			X509Certificate issuer = (i + 1 < chain.length) ? chain[i + 1].x509() : x;
			if (i + 1 == chain.length && !chain[i].isSelfIssued())
				issuer = null;
			try {
				if (!outOfValidityOK)
					x.checkValidity();
				if (issuer != null) {
					if (!x.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
						throw new AXSecurityException("Certificate " + chain[i].getSubjectDN() + " is not issued by " + chain[i + 1].getSubjectDN());
					x.verify(issuer.getPublicKey());
				}
				if (ps != null)
					ps.println("verified: " + chain[i].getSubjectDN());
			}
			catch (AXSecurityException e) {
				throw e;
			}
			catch (Exception e) {
				throw new AXSecurityException("Certificate " + chain[i].getSubjectDN() + ": " + e.getMessage(), e);
			}
		}
	}
}
