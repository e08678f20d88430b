// Stand-in for the maker's security library identity factory (com.tibco.security.IdentityFactory): reads PKCS#12 (and JKS/JCEKS) key stores.
package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class IdentityFactory {

	public static Identity createIdentity() {
		return new Identity();
	}

	/** Reads the first key entry of a key store of the given type ("PKCS12", "JKS", "JCEKS"). */
	public static Identity createIdentity(InputStream in, String type, char[] password) throws AXSecurityException, IOException {
		String t = type == null ? "PKCS12" : type.toUpperCase();
		if (!"PKCS12".equals(t) && !"JKS".equals(t) && !"JCEKS".equals(t))
			throw new AXSecurityException("Unsupported key store type: " + type);
		try {
			KeyStore ks = KeyStore.getInstance(t);
			ks.load(in, password);
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (!ks.isKeyEntry(alias))
					continue;
				Key k = ks.getKey(alias, password);
				Certificate[] chain = ks.getCertificateChain(alias);
				if (!(k instanceof PrivateKey) || chain == null || chain.length == 0)
					continue;
				Cert[] certs = new Cert[chain.length];
				for (int i = 0; i < chain.length; i++)
					certs[i] = CertFactory.createCert((X509Certificate) chain[i]);
				Identity id = new Identity();
				id.init((PrivateKey) k, password, certs, alias);
				return id;
			}
			throw new AXSecurityException("No private key found in the " + type + " data");
		}
		catch (AXSecurityException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot read the " + type + " data: " + e.getMessage(), e);
		}
	}
}
