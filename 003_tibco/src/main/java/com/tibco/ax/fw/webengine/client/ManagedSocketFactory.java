/*
 * Supplies sockets to the HTTP client's connection layer, either handing back one preset socket or
 * connecting a socket and optionally passing it through an Initiator. getSocket is the shared
 * path: both connectSocket overloads and the layered createSocket in the subclass end there.
 * DefaultInitor is the stock Initiator; it builds an SSL client from the session cache, wraps the
 * connected socket, restricts its protocols and then, unless told not to, runs the handshake. The
 * preset socket, initiator and timeout are fixed at construction.
 */
package com.tibco.ax.fw.webengine.client;

import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.util.transport.JsseSessionCache;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.ssl.SSLClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.params.HttpParams;

/**
 *  Customize socket factory for HTTP to support the use of managed connections
 */
public class ManagedSocketFactory extends PlainSocketFactory {
	/**
	 * Establishes the ssl connection.
	 */
	static public class DefaultInitor implements Initiator {
		private HttpsConfigWrapper wrapper;
		private JsseSessionCache sessionCache;
		private URL url;
		private boolean noHandshake;
		private boolean wrapSocket;
		private BCTrace trace;
		
		/**
		 * The shorter constructors default to running the handshake and to wrapSocket being true.
		 */
		public DefaultInitor(HttpsConfigWrapper wrapper, JsseSessionCache cache, URL url, BCTrace trace) {
			this(wrapper, cache, url, false, trace);
		}

		public DefaultInitor(HttpsConfigWrapper wrapper, JsseSessionCache cache, URL url, boolean noStartHs, BCTrace trace) {
			this(wrapper, cache, url, noStartHs, true, trace);
		}
		
		public DefaultInitor(HttpsConfigWrapper wrapper, JsseSessionCache cache, URL url, boolean noStartHs, boolean wrapSock, BCTrace trace) {
			this.wrapper = wrapper;
			this.sessionCache = cache;
			this.url = url;
			this.noHandshake = noStartHs;
			this.wrapSocket = wrapSock;
			this.trace = trace;
		}

		@Override
		public Socket init(Socket sock) throws Exception {
			// An unset wrapper fails before any socket is touched.
			if (wrapper == null)  
				throw new ClientException("No secure wrapper");
			HttpsConfigWrapper secwrapper = wrapper;
			JsseSessionCache.CacheWrapper cw;
			// With a remote server identity the cache key uses it; otherwise it is built from the
			// remote server's certificate and id.
			if (secwrapper.getRemoteServerIdentity() != null)
				cw = new JsseSessionCache.CacheWrapper(
	 					secwrapper.getAuthenticationIdentity(),
	 					secwrapper.getRemoteServerIdentity(),
	 					secwrapper.getTrustedCerts(),
	 					secwrapper.isHighSecPref(),
	 					secwrapper.getCipherGrade());
			else
				cw = new JsseSessionCache.CacheWrapper(
	 					secwrapper.getAuthenticationIdentity(),
	 					secwrapper.getRemoteServerIdentityCert(),
	 					secwrapper.getRemoteServerIdentityId(),
	 					secwrapper.getTrustedCerts(),
	 					secwrapper.isHighSecPref(),
	 					secwrapper.getCipherGrade());
			cw.setPreferredCipherSuite(secwrapper.getPreferredCipherSuites());
	 		// The session cache supplies the SSL client for this key and URL, so connections with
	 		// the same settings can share it.
	 		SSLClient client = sessionCache.getSSLClient(cw, url, trace);

	 		// With no socket passed in, a plain socket is opened to the URL's host and port.
	 		sock = (sock != null) ? sock: new Socket(url.getHost(), url.getPort());
	 		Socket s = client.createSocket(sock);
	 		
	 		// The check runs after wrapping, so the wrapped socket is already created when it
	 		// throws.
	 		if (!secwrapper.canUseSslv3() && !secwrapper.canUseTls()) throw new IOException("No ssl/tls protocols enabled");
	 		
	 		
            int tlsVersion = secwrapper.getTLSVersion();
            // For an SSLSocket the enabled list is built by name; for example, SSLv3 and TLS both
            // allowed with version 771 gives SSLv3 and TLSv1.2, and a version other than 769, 770
            // or 771 adds no TLS entry.
            if (s instanceof SSLSocket) {
            	List<String> prots = new Vector<String>();
            	if (secwrapper.canUseSslv3())
            		prots.add("SSLv3"); 
            	if (secwrapper.canUseTls()) 
            	{
            		// protocol version codes: 769 = TLS 1.0, 770 = TLS 1.1, 771 = TLS 1.2
            		if (tlsVersion == 769)
            			prots.add("TLSv1");
            		else if (tlsVersion == 770)
            			prots.add("TLSv1.1");
            		else if (tlsVersion == 771)
            			prots.add("TLSv1.2");            		 

            	}
            	((SSLSocket)s).setEnabledProtocols(prots.toArray(new String[0]));
            }
            else {
	            
	            // 768 is the SSL 3.0 protocol version code
	            int lowerVersion = (secwrapper.canUseSslv3()) ? 768: tlsVersion;
	    		// Otherwise the client gets a version range; SSLv3 off, TLS on and 771 gives 771
	    		// to 771, while SSLv3 on and TLS off gives 768 to 768.
	    		int higherVersion = (secwrapper.canUseTls()) ? tlsVersion: 768;
	    		
	    		client.setAllowedProtocolVersions(lowerVersion, higherVersion);
            }
    		// When noHandshake is set the caller must start the handshake itself.
    		if (!noHandshake) {
		        client.doHandshake(s, false);
	        }
	        return s;		
        }	
	}

	/**
	 * Initiates ssl connection.
	 *  
	 */
	public static interface Initiator {
		/**
		 * Receives a connected socket and returns the socket to use in its place.
		 */
		public Socket init(Socket sock) throws Exception;
	}
	
	/**
	 * Preset socket that, with no initiator, every getSocket call returns unchanged.
	 */
	protected Socket socket;
	protected Initiator initor;
	
	/**
	 * A negative value leaves the socket's read timeout unchanged; otherwise it becomes SO_TIMEOUT
	 * in milliseconds.
	 */
	private long timeout = -1;
	public ManagedSocketFactory(Socket socket, long timeout) {
		this(socket, timeout, null);
	}
	
	public ManagedSocketFactory(Socket socket, long timeout, Initiator i) {
		this.socket = socket;
		this.initor = i;
		this.timeout = timeout;
	}
	
	@Override
	public Socket createSocket(HttpParams params) {
		return deferSocket();
	}

	@Override
	public Socket createSocket() {
		return deferSocket();
	}
	
	/**
	 * A preset socket is returned as is, whether or not an initiator exists.
	 */
	protected Socket deferSocket() {
		if (socket != null) {
			return socket;
		} else {
			return new Socket();
		}
	}
	
	/**
	 * The local address and params are ignored; only the remote address reaches getSocket.
	 */
	public Socket connectSocket(final Socket sock,
			final InetSocketAddress remoteAddress,
			final InetSocketAddress localAddress, final HttpParams params)
			throws IOException, ConnectTimeoutException {
		return getSocket(sock, remoteAddress);
	}
	
	@Deprecated
	public Socket connectSocket(final Socket sock, final String host, final int port, final InetAddress localAddress, final int localPort, final HttpParams params) 
		throws IOException, UnknownHostException, ConnectTimeoutException {
		
		return getSocket(sock, new InetSocketAddress(host, port));
	}

	
	/**
	 * The passed socket is ignored when a preset socket and no initiator exist.
	 */
	protected Socket getSocket(final Socket sock, final InetSocketAddress addr) throws IOException {
		if ((socket!= null) && (initor == null)) {
			return socket;
		}
		
		try {
			if (timeout >= 0) {
				sock.setSoTimeout((int) timeout);
			}
			 // Connect is skipped for a socket that is already connected, and it uses no connect
			 // timeout.
			 if (!sock.isConnected()) {
				 sock.connect(addr);
			 }
			 
			 if (initor != null) {
				 Socket s = initor.init(sock);
				 return s;
			 } else {
				 return sock;
			 }
		} catch (IOException e) {
			// IOExceptions pass through unchanged; anything else from the initiator is wrapped, so
			// callers only see IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}		
	}
}
