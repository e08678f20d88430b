// Stand-in for the maker's security library certificate (com.tibco.security.Cert), wrapping a JCA X509Certificate.
package com.tibco.security;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class Cert implements Serializable {

	private static final long serialVersionUID = 1L;

	private final X509Certificate mCert;

	Cert(X509Certificate cert) {
		mCert = cert;
	}

	public X509Certificate getCertificate() throws AXSecurityException {
		return mCert;
	}

	X509Certificate x509() {
		return mCert;
	}

	public byte[] getEncoded() throws AXSecurityException {
		try {
			return mCert.getEncoded();
		}
		catch (CertificateEncodingException e) {
			throw new AXSecurityException(e);
		}
	}

	/** SHA-1 digest of the encoded certificate. */
	public byte[] getFingerprint() throws AXSecurityException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(getEncoded());
		}
		catch (java.security.NoSuchAlgorithmException e) {
			throw new AXSecurityException(e);
		}
	}

	public DN getSubjectDN() {
		return new DN(mCert.getSubjectX500Principal());
	}

	public DN getIssuerDN() {
		return new DN(mCert.getIssuerX500Principal());
	}

	/** Value of the first attribute of the given type (CN, O, OU, ST, C, ...) in the subject, or null. */
	public String getRDNFromSubject(String type) throws AXSecurityException {
		try {
			LdapName ln = new LdapName(mCert.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC2253));
			java.util.List<Rdn> rdns = ln.getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--) {
				if (rdns.get(i).getType().equalsIgnoreCase(type))
					return String.valueOf(rdns.get(i).getValue());
			}
		}
		catch (InvalidNameException e) {
			// no such attribute then
		}
		return null;
	}

	boolean isSelfIssued() {
		return mCert.getSubjectX500Principal().equals(mCert.getIssuerX500Principal());
	}

	public boolean equals(Object o) {
		if (!(o instanceof Cert))
			return false;
		try {
			return Arrays.equals(mCert.getEncoded(), ((Cert) o).mCert.getEncoded());
		}
		catch (CertificateEncodingException e) {
			return false;
		}
	}

	public int hashCode() {
		return mCert.hashCode();
	}

	public String toString() {
		return mCert.getSubjectX500Principal().getName();
	}
}
