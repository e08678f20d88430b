// Stand-in for the maker's security library certificate helpers (com.tibco.security.CertUtils).
package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class CertUtils {

	/** Export formats: 2 is PEM, 3 and 4 are PKCS#7, every other code is DER. */
	private static final int FORMAT_PEM = 2;

	public static X509Certificate[] convertCertificateList(Cert[] certs) throws AXSecurityException {
		if (certs == null)
			return null;
		X509Certificate[] out = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++)
			out[i] = certs[i].x509();
		return out;
	}

	public static Cert[] convertCertificateList(X509Certificate[] certs) throws AXSecurityException {
		if (certs == null)
			return null;
		Cert[] out = new Cert[certs.length];
		for (int i = 0; i < certs.length; i++)
			out[i] = CertFactory.createCert(certs[i]);
		return out;
	}

	public static byte[] derToPem(byte[] der, String begin, String end) {
		StringBuilder sb = new StringBuilder(begin).append("\r\n");
		String b64 = java.util.Base64.getEncoder().encodeToString(der);
		for (int i = 0; i < b64.length(); i += 64)
			sb.append(b64, i, Math.min(b64.length(), i + 64)).append("\r\n");
		sb.append(end).append("\r\n");
		try {
			return sb.toString().getBytes("US-ASCII");
		}
		catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Cert[] streamToCerts(InputStream in) throws AXSecurityException {
		return CertFactory.createCerts(in);
	}

	public static void export(Cert c, OutputStream out, int format) throws AXSecurityException {
		try {
			if (format == FORMAT_PEM)
				out.write(derToPem(c.getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----"));
			else if (format == 3 || format == 4)
				out.write(TrustedCerts.toPKCS7(new Cert[] { c }));
			else
				out.write(c.getEncoded());
		}
		catch (IOException e) {
			throw new AXSecurityException(e);
		}
	}

	public static Properties getCertificateProperties(Cert c) throws AXSecurityException {
		X509Certificate x = c.x509();
		Properties p = new Properties();
		p.setProperty("Serial number", x.getSerialNumber().toString(16));
		p.setProperty("Subject", c.getSubjectDN().getName());
		p.setProperty("Issuer", c.getIssuerDN().getName());
		p.setProperty("Valid from", String.valueOf(x.getNotBefore()));
		p.setProperty("Valid to", String.valueOf(x.getNotAfter()));
		return p;
	}

	public static void reverseCertChain(Cert[] chain) {
		for (int i = 0, j = chain.length - 1; i < j; i++, j--) {
			Cert t = chain[i];
			chain[i] = chain[j];
			chain[j] = t;
		}
	}

	/** Orders a full chain leaf first; every certificate must belong to it. */
	public static Cert[] sortCerts(Cert[] certs) throws AXSecurityException {
		Cert[] sorted = sortIncompleteCertChain(certs);
		if (sorted.length != certs.length)
			throw new AXSecurityException("The certificates do not form a single chain");
		return sorted;
	}

	/** Orders certificates leaf first, following issuers as far as they are present. */
	public static Cert[] sortIncompleteCertChain(Cert[] certs) throws AXSecurityException {
		if (certs == null || certs.length == 0)
			return certs;
		List<Cert> pool = new ArrayList<Cert>(Arrays.asList(certs));
		Cert leaf = null;
		for (Cert c : pool) {
			boolean issuesOther = false;
			for (Cert o : pool)
				if (o != c && !o.isSelfIssued() && issuedBy(o, c))
					issuesOther = true;
			if (!issuesOther) {
				leaf = c;
				break;
			}
		}
		if (leaf == null)
			leaf = pool.get(0);
		List<Cert> chain = new ArrayList<Cert>();
		chain.add(leaf);
		pool.remove(leaf);
		Cert cur = leaf;
		while (!cur.isSelfIssued()) {
			Cert next = null;
			for (Cert o : pool)
				if (issuedBy(cur, o)) {
					next = o;
					break;
				}
			if (next == null)
				break;
			chain.add(next);
			pool.remove(next);
			cur = next;
		}
		return chain.toArray(new Cert[chain.size()]);
	}

	/** The given certificate followed by its issuers from the trusted list, up to a self-issued root. */
	public static Cert[] completeChain(Cert c, TrustedCerts tc, boolean partialOK) throws AXSecurityException {
		List<Cert> chain = new ArrayList<Cert>();
		chain.add(c);
		Cert cur = c;
		while (!cur.isSelfIssued()) {
			Cert next = findIssuer(cur, tc);
			if (next == null || chain.contains(next)) {
				if (partialOK)
					break;
				throw new AXSecurityException("CA or intermediate certificate with DN=" + cur.getIssuerDN() + " not found");
			}
			chain.add(next);
			cur = next;
		}
		return chain.toArray(new Cert[chain.size()]);
	}

	static Cert findIssuer(Cert c, TrustedCerts tc) {
		if (tc == null)
			return null;
		for (Cert o : tc.getCertificateList())
			if (issuedBy(c, o))
				return o;
		return null;
	}

	/** True when issuer's subject names c's issuer and issuer's key verifies c's signature. */
	static boolean issuedBy(Cert c, Cert issuer) {
		X509Certificate x = c.x509();
		X509Certificate i = issuer.x509();
		if (!x.getIssuerX500Principal().equals(i.getSubjectX500Principal()))
			return false;
		try {
			x.verify(i.getPublicKey());
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
