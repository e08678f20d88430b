// Stand-in for the maker's security library trusted certificate list (com.tibco.security.TrustedCerts).
package com.tibco.security;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrustedCerts {

	private final List<Cert> mCerts = new ArrayList<Cert>();

	TrustedCerts() {
	}

	/** Adds the certificates to the list. */
	public synchronized void init(Cert[] certs) {
		if (certs != null)
			for (Cert c : certs)
				addCertificate(c);
	}

	public synchronized void addCertificate(Cert c) {
		if (c != null && !mCerts.contains(c))
			mCerts.add(c);
	}

	public synchronized void removeCertificate(Cert c) {
		mCerts.remove(c);
	}

	public synchronized Cert[] getCertificateList() {
		return mCerts.toArray(new Cert[mCerts.size()]);
	}

	/** The first certificate whose subject is the given name, or null. */
	public synchronized Cert getUserCertificate(String subjectDN) {
		Iterator it = getCertificates(subjectDN);
		return it == null ? null : (Cert) it.next();
	}

	/** All certificates whose subject is the given name; null when there is none. */
	public synchronized Iterator getCertificates(String subjectDN) {
		List<Cert> l = new ArrayList<Cert>();
		if (subjectDN != null) {
			DN dn = new DN(subjectDN);
			for (Cert c : mCerts)
				if (c.getSubjectDN().equals(dn))
					l.add(c);
		}
		return l.isEmpty() ? null : l.iterator();
	}

	/** Writes the list; "PKCS7" gives a degenerate PKCS#7 SignedData holding the certificates. */
	public void write(OutputStream out, String format) throws AXSecurityException, IOException {
		if (!"PKCS7".equalsIgnoreCase(format))
			throw new AXSecurityException("Unsupported format: " + format);
		out.write(toPKCS7(getCertificateList()));
		out.flush();
	}

	static byte[] toPKCS7(Cert[] certs) throws AXSecurityException {
		List<X509Certificate> l = new ArrayList<X509Certificate>();
		for (Cert c : certs)
			l.add(c.x509());
		try {
			return CertFactory.x509().generateCertPath(l).getEncoded("PKCS7");
		}
		catch (CertificateException e) {
			throw new AXSecurityException(e);
		}
	}
}
