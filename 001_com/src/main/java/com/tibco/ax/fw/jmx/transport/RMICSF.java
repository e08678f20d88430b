package com.tibco.ax.fw.jmx.transport;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.jmx.MgmtException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client socket factory of the secure JMX connector. The client side one is built from the
 * server's certificate chain (trusted) and the client's key (presented when the server asks for
 * it). The server side one travels to the client inside the connector stubs and there uses the
 * SSL setup of the client side one made last in that JVM.
 */
public class RMICSF implements RMIClientSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;

	private static transient SSLSocketFactory sClientFactory;

	private final String host;
	private final int port;
	private int timeout = 0;

	private transient SSLSocketFactory factory;

	/**
	 * Server side: host and port that the connector is bound to (host null for any).
	 */
	public RMICSF(String host, int port, SSLSocketFactory factory) {
		this.host = host;
		this.port = port;
		this.factory = factory;
	}

	/**
	 * Client side.
	 * @param trusted the server's certificate chain
	 * @param key the client's key
	 * @param vendor the JSSE provider, null for the default one
	 */
	public RMICSF(X509Certificate[] trusted, IPrivateKeyCredential key, String vendor) throws MgmtException {
		this(null, 0, null);
		try {
			SSLContext ctx = vendor == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", vendor);
			KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
			ts.load(null, null);
			for (int i = 0; trusted != null && i < trusted.length; i++) {
				ts.setCertificateEntry("trusted" + i, trusted[i]);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			KeyManagerFactory kmf = null;
			if (key != null) {
				String pwd = key.getPasswordAsString();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(new ByteArrayInputStream(key.export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, pwd)),
						pwd.toCharArray());
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pwd.toCharArray());
			}
			ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			factory = ctx.getSocketFactory();
			synchronized (RMICSF.class) {
				sClientFactory = factory;
			}
		} catch (Exception e) {
			throw new MgmtException("Cannot set up the JMX client SSL: " + e.getMessage(), e);
		}
	}

	/**
	 * @param timeout connect and read timeout in milliseconds, 0 for none
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Socket createSocket(String host, int port) throws IOException {
		SSLSocketFactory f = factory;
		if (f == null) {
			synchronized (RMICSF.class) {
				f = sClientFactory;
			}
		}
		if (f == null) {
			f = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		Socket s = f.createSocket();
		s.setSoTimeout(timeout);
		s.connect(new InetSocketAddress(host, port), timeout);
		return s;
	}

	public boolean equals(Object o) {
		return o instanceof RMICSF && ((RMICSF) o).port == port
				&& (host == null ? ((RMICSF) o).host == null : host.equals(((RMICSF) o).host));
	}

	public int hashCode() {
		return port + (host == null ? 0 : host.hashCode());
	}
}
