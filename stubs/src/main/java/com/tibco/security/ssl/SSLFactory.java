// Stand-in for the maker's SSL library factory (com.tibco.security.ssl.SSLFactory): SSL clients and servers over JSSE, the peer checked by the program's CertificateVerifier.
package com.tibco.security.ssl;

import java.io.PrintStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.TIBCOSecurity;

public class SSLFactory {

	private static SSLFactory sInstance;

	private SSLFactory() {
	}

	public static synchronized void init(String vendor) throws AXSecurityException {
		TIBCOSecurity.init(vendor);
		sInstance = new SSLFactory();
	}

	public static synchronized SSLFactory getInstance() throws AXSecurityException {
		if (sInstance == null)
			init(TIBCOSecurity.getVendor());
		return sInstance;
	}

	/** A client presenting id (none when null), checking servers with verifier, limited to the cipher codes when given. */
	public SSLClient createSSLClient(Identity id, CertificateVerifier verifier, int[] ciphers, PrintStream trace) throws AXSecurityException {
		return new SSLClient(context(id, verifier, trace), ciphers, trace);
	}

	/** A server presenting id, asking for client certificates when clientAuth and checking them with verifier. */
	public SSLServer createSSLServer(Identity id, CertificateVerifier verifier, boolean clientAuth, int[] ciphers, PrintStream trace)
			throws AXSecurityException {
		if (id == null)
			throw new AXSecurityException("An SSL server needs an identity");
		return new SSLServer(context(id, verifier, trace), clientAuth, ciphers, trace);
	}

	static SSLContext context(Identity id, final CertificateVerifier verifier, final PrintStream trace) throws AXSecurityException {
		try {
			KeyManager[] kms = null;
			if (id != null) {
				char[] pw = "changeit".toCharArray();
				Cert[] chain = id.getSigningCertChain();
				X509Certificate[] xs = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++)
					xs[i] = chain[i].getCertificate();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
				ks.setKeyEntry("identity", id.getSigningKey().getPrivateKey(), pw, xs);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pw);
				kms = kmf.getKeyManagers();
			}
			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					check(chain, true);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					check(chain, false);
				}

				private void check(X509Certificate[] chain, boolean client) throws CertificateException {
					if (verifier == null)
						throw new CertificateException("No certificate verifier");
					try {
						Cert[] cs = new Cert[chain.length];
						for (int i = 0; i < chain.length; i++)
							cs[i] = CertFactory.createCert(chain[i]);
						Cert[] ok = client ? verifier.authenticateClient(cs) : verifier.authenticateServer(cs);
						if (ok == null)
							throw new CertificateException("Peer certificate refused");
						if (trace != null)
							trace.println("SSL peer accepted: " + cs[0].getSubjectDN());
					}
					catch (AXSecurityException e) {
						if (trace != null)
							trace.println("SSL peer refused: " + e.getMessage());
						throw new CertificateException(e.getMessage(), e);
					}
				}

				public X509Certificate[] getAcceptedIssuers() {
					List<X509Certificate> l = new ArrayList<X509Certificate>();
					try {
						if (verifier instanceof DefaultCertificateVerifier && ((DefaultCertificateVerifier) verifier).getTrustedCerts() != null)
							for (Cert c : ((DefaultCertificateVerifier) verifier).getTrustedCerts().getCertificateList())
								l.add(c.getCertificate());
					}
					catch (AXSecurityException e) {
						// no issuers to name then
					}
					return l.toArray(new X509Certificate[l.size()]);
				}
			};
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kms, new TrustManager[] { tm }, new SecureRandom());
			return ctx;
		}
		catch (AXSecurityException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot set up SSL: " + e.getMessage(), e);
		}
	}

	/** The supported suites of the strengths the codes stand for; null codes give null (the defaults). */
	static String[] suites(String[] supported, int[] codes, int minStrength, int maxStrength) {
		List<Integer> wanted = new ArrayList<Integer>();
		if (codes != null)
			for (int c : codes)
				wanted.add(SSLConstants.strengthOfCode(c));
		List<String> out = new ArrayList<String>();
		for (String s : supported) {
			int st = SSLConstants.strength(s);
			if (s.contains("_anon_") || s.contains("SCSV"))
				continue;
			if ((codes == null || wanted.contains(st)) && st >= minStrength && st <= maxStrength)
				out.add(s);
		}
		return out.toArray(new String[out.size()]);
	}

	/** Protocol names of the versions lo..hi (768 SSLv3, 769 TLSv1, 770 TLSv1.1, 771 TLSv1.2, 772 TLSv1.3). */
	static String[] protocols(String[] supported, int lo, int hi) {
		String[] names = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
		List<String> out = new ArrayList<String>();
		for (int v = lo; v <= hi; v++) {
			if (v < 768 || v > 772)
				continue;
			for (String s : supported)
				if (s.equals(names[v - 768]))
					out.add(s);
		}
		return out.toArray(new String[out.size()]);
	}
}
