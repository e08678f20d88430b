// Stand-in for the maker's security library certificate factory (com.tibco.security.CertFactory), over the JCA X.509 CertificateFactory.
package com.tibco.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertFactory {

	static CertificateFactory x509() throws AXSecurityException {
		try {
			return CertificateFactory.getInstance("X.509");
		}
		catch (CertificateException e) {
			throw new AXSecurityException(e);
		}
	}

	/** Reads one certificate, DER or PEM. */
	public static Cert createCert(InputStream in) throws AXSecurityException, IOException {
		try {
			return new Cert((X509Certificate) x509().generateCertificate(in));
		}
		catch (CertificateException e) {
			throw new AXSecurityException(e);
		}
	}

	public static Cert createCert(X509Certificate cert) throws AXSecurityException {
		if (cert == null)
			throw new AXSecurityException("null certificate");
		return new Cert(cert);
	}

	/** Accepts a Cert, an X509Certificate or other JCA certificate, or the encoded bytes. */
	public static Cert createCert(Object o) throws AXSecurityException {
		if (o instanceof Cert)
			return (Cert) o;
		if (o instanceof X509Certificate)
			return createCert((X509Certificate) o);
		try {
			if (o instanceof Certificate)
				return createCert(new ByteArrayInputStream(((Certificate) o).getEncoded()));
			if (o instanceof byte[])
				return createCert(new ByteArrayInputStream((byte[]) o));
			if (o instanceof InputStream)
				return createCert((InputStream) o);
		}
		catch (CertificateException e) {
			throw new AXSecurityException(e);
		}
		catch (IOException e) {
			throw new AXSecurityException(e);
		}
		throw new AXSecurityException("Not a certificate: " + (o == null ? "null" : o.getClass().getName()));
	}

	/** Reads every certificate in the stream: DER, PEM (one or more) or a PKCS#7 certificate bag. */
	static Cert[] createCerts(InputStream in) throws AXSecurityException {
		try {
			java.util.Collection<? extends Certificate> cs = x509().generateCertificates(in);
			Cert[] out = new Cert[cs.size()];
			int i = 0;
			for (Certificate c : cs)
				out[i++] = new Cert((X509Certificate) c);
			return out;
		}
		catch (CertificateException e) {
			throw new AXSecurityException(e);
		}
	}
}
