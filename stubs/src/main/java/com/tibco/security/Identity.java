// Stand-in for the maker's security library identity (com.tibco.security.Identity): one private key with its certificate chain, read from and written to PKCS#12.
package com.tibco.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;

public class Identity {

	private static final String ALIAS = "identity";

	private PrivateKey mKey;
	private Cert[] mChain;
	private char[] mPassword;
	private String mAlias = ALIAS;

	Identity() {
	}

	public void init(PK key, char[] password, Cert[] chain, String type) throws AXSecurityException {
		if (key == null || chain == null || chain.length == 0)
			throw new AXSecurityException("An identity needs a key and a certificate chain");
		init(key.getPrivateKey(), password, chain, ALIAS);
	}

	void init(PrivateKey key, char[] password, Cert[] chain, String alias) {
		mKey = key;
		mPassword = password == null ? null : password.clone();
		mChain = CertUtilsSort.leafFirst(chain);
		mAlias = alias == null ? ALIAS : alias;
	}

	public char[] getPassword() {
		return mPassword == null ? null : mPassword.clone();
	}

	public Enumeration getAliases() throws AXSecurityException {
		return Collections.enumeration(mKey == null ? Collections.<String>emptyList() : Collections.singletonList(mAlias));
	}

	public Certificate[] getCertChain(String alias) throws AXSecurityException {
		if (!mAlias.equals(alias) || mChain == null)
			return null;
		Certificate[] out = new Certificate[mChain.length];
		for (int i = 0; i < mChain.length; i++)
			out[i] = mChain[i].x509();
		return out;
	}

	public Certificate getCertificate(String alias) throws AXSecurityException {
		return (!mAlias.equals(alias) || mChain == null) ? null : mChain[0].x509();
	}

	public Cert[] getSigningCertChain() throws AXSecurityException {
		return chain().clone();
	}

	public Cert[] getEncryptionCertChain() throws AXSecurityException {
		return chain().clone();
	}

	public Cert getSigningCertificate() throws AXSecurityException {
		return chain()[0];
	}

	public Cert getEncryptionCertificate() throws AXSecurityException {
		return chain()[0];
	}

	public PK getSigningKey() throws AXSecurityException {
		chain();
		return new PK(mKey);
	}

	public PK getEncryptionKey() throws AXSecurityException {
		chain();
		return new PK(mKey);
	}

	private Cert[] chain() throws AXSecurityException {
		if (mKey == null || mChain == null)
			throw new AXSecurityException("The identity is not initialised");
		return mChain;
	}

	public byte[] export(int format, char[] password) throws AXSecurityException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		export(bos, format, password);
		return bos.toByteArray();
	}

	/**
	 * Formats: 1 DER certificate, 2 PEM certificate, 3 PKCS#7 with the certificate,
	 * 4 PKCS#7 with the chain, 5 PKCS#12 with the certificate, 6 PKCS#12 with the chain.
	 */
	public void export(OutputStream out, int format, char[] password) throws AXSecurityException {
		Cert[] chain = chain();
		try {
			switch (format) {
			case 1:
				out.write(chain[0].getEncoded());
				break;
			case 2:
				out.write(CertUtils.derToPem(chain[0].getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----"));
				break;
			case 3:
				out.write(TrustedCerts.toPKCS7(new Cert[] { chain[0] }));
				break;
			case 4:
				out.write(TrustedCerts.toPKCS7(chain));
				break;
			case 5:
			case 6:
				if (password == null)
					throw new AXSecurityException("A password is needed for PKCS#12");
				Cert[] c = format == 5 ? new Cert[] { chain[0] } : chain;
				Certificate[] xs = new Certificate[c.length];
				for (int i = 0; i < c.length; i++)
					xs[i] = c[i].x509();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
				ks.setKeyEntry(mAlias, mKey, password, xs);
				ks.store(out, password);
				break;
			default:
				throw new AXSecurityException("Unknown export format: " + format);
			}
			out.flush();
		}
		catch (AXSecurityException e) {
			throw e;
		}
		catch (IOException e) {
			throw new AXSecurityException(e);
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot export the identity: " + e.getMessage(), e);
		}
	}

	/** Sorting that tolerates a chain it cannot order. */
	static class CertUtilsSort {
		static Cert[] leafFirst(Cert[] chain) {
			try {
				Cert[] s = CertUtils.sortIncompleteCertChain(chain);
				return s.length == chain.length ? s : chain.clone();
			}
			catch (AXSecurityException e) {
				return chain.clone();
			}
		}
	}
}
