/*
 * Builds TLS server sockets for the JMX endpoint. createSocket makes a TLS context from key
 * managers loaded from a PKCS12 keystore and from a trust manager built here, then listens on the
 * given port, backlog and interface. The keystore comes from the configured key credential when
 * there is one, otherwise from the raw private-key bytes in the configuration. The keystore
 * password follows the same choice.
 */
package com.tibco.ax.fw.jmx.transport;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.jmx.Config;
import com.tibco.ax.fw.jmx.MgmtException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Responsible for delegating to the correct JSSE instance
 */
public class JmxSocketFactory {
	
	/**
	 * Keystore password used when no key credential is configured.
	 */
	private final String _tpwd = "_tokenpwd";
	private Config cfg;
	private IPrivateKeyCredential key;
	private X509Certificate[] trusted;

	public JmxSocketFactory(Config cfg) throws MgmtException {
		this.key = cfg.getKey();
		this.trusted = cfg.getTrusted();
		this.cfg = cfg;
	}

	public ServerSocket createSocket(final int port, 
									final int backlog, 
									final InetAddress ifAddress) 
									throws java.io.IOException {

		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null random source makes the context use its default SecureRandom.
			ctx.init(getKeyManagers(), getTrustManagers(), null);
			return ctx.getServerSocketFactory().createServerSocket(
										port,
										backlog, 
										ifAddress);
			
		} catch (Exception e) {
			// Any setup failure, such as an unreadable keystore or an unknown algorithm, reaches
			// the caller as an IOException that wraps the cause.
			throw new IOException(e);
		}
	}
	
	protected String getKeystorePassword() {
		return key != null ? key.getPasswordAsString() : _tpwd;
	}
	
	protected KeyStore getKeystore() throws IOException {

		try {
			
			KeyStore ks = KeyStore.getInstance("PKCS12");
			
			if (key == null)
				ks.load(new ByteArrayInputStream(cfg.getPrivateKey()), _tpwd.toCharArray());
			else 
				ks.load(
						new ByteArrayInputStream(key.export(
								BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, 
								cfg.getKey().getPasswordAsString())),
						getKeystorePassword().toCharArray());
			
			return ks;
			
		} catch (Exception e) {
			throw new IOException("Cannot create keystore: " + e.getMessage());
		}		
	}

	protected KeyManager[] getKeyManagers() throws Exception {
        KeyManagerFactory keyManagerFactory =
            KeyManagerFactory.getInstance(
            				KeyManagerFactory.getDefaultAlgorithm());
        
        // The same password has to unlock both the keystore and the private key inside it.
        keyManagerFactory.init(getKeystore(), getKeystorePassword().toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

	protected TrustManager[] getTrustManagers() throws Exception {
		
		return new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) 
							throws CertificateException {
	
				// With client authentication off, any client certificate chain is accepted.
				if (!cfg.isSslClientAuth())
					return;
				
				// Exactly one trusted certificate must be configured, and it must equal the first
				// certificate of the client chain; the rest of the chain is not examined.
				if (trusted == null || 
						trusted.length != 1 || 
						!trusted[0].equals(x509Certificates[0])) {
					throw new CertificateException("Untrusted client detected");
				}
			}

			public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) 
							throws CertificateException {
	
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] { };
			}
		} };
		
	}
}
