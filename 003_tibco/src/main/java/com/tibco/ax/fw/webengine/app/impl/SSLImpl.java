/*
 * Acts as a Tomcat SSL implementation that hands out either the Entrust or the common server
 * socket factory, chosen by whether the default SSL factory reports Entrust, and routes per-socket
 * SSL details through that factory. getServerSocketFactory must be called before
 * getSSLSupport(Socket) and getSSLUtil, since it sets the impl and jsse fields they read. Loading
 * the class also moves the SunJCE provider to the front of the security provider order.
 */
package com.tibco.ax.fw.webengine.app.impl;

import com.tibco.ax.fw.crypto.Utils;

import java.net.Socket;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.SSLSupport;
import org.apache.tomcat.util.net.SSLUtil;
import org.apache.tomcat.util.net.ServerSocketFactory;
import org.apache.tomcat.util.net.jsse.JSSEImplementation;
import org.apache.tomcat.util.net.jsse.JSSESocketFactory;

/**
 * This ssl implementation is a wrapper on Bc supported Impls (JSSE and Entrust)
 */
public class SSLImpl extends JSSEImplementation {

    public SSLImpl() {
    }

    /**
     * @see org.apache.tomcat.util.net.SSLImplementation#getImplementationName()
     */
    public String getImplementationName() {
        return "SSLImpl";
    }

    private JSSESocketFactory jsse = null;
    private CommonSSFImpl impl;

    /**
     * @see org.apache.tomcat.util.net.SSLImplementation#getServerSocketFactory
     */
    public ServerSocketFactory getServerSocketFactory(AbstractEndpoint endpoint) {
        try {
          // Each call replaces both fields, so later support and util calls follow the most recent
          // endpoint; any failure becomes an unchecked RuntimeException.
          impl = Utils.getSSLFactory(null).isEntrust()?new EntrustSSFImpl(endpoint):new CommonSSFImpl(endpoint);
          jsse = new JSSESocketFactory(endpoint);
          return impl;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    }

    /**
     * @see org.apache.tomcat.util.net.SSLImplementation#getSSLSupport(Socket)
     */
    public SSLSupport getSSLSupport(Socket sock) {
          SSLSupport ssl = null;
          try {
            ssl = impl.createSSLSupport(sock);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          // The JSSE session fallback casts to SSLSocket, so in that case the socket must be one.
          if (ssl == null){
              return createSSLSupport(((SSLSocket)sock).getSession());
          }
          return ssl;

    }

    /**
     * @see org.apache.tomcat.util.net.SSLImplementation#getSSLSupport(SSLSession)
     */
    public SSLSupport getSSLSupport(SSLSession sess) {
      return createSSLSupport(sess);
    }

    protected SSLSupport createSSLSupport(SSLSession sess){
        return super.getSSLSupport(sess);
    }

    /**
     * @see org.apache.tomcat.util.net.SSLImplementation#getSSLUtil(AbstractEndpoint)
     */
    public SSLUtil getSSLUtil(AbstractEndpoint ep) {
        // Returns the factory built in getServerSocketFactory, not one for ep, and is null before
        // that call.
        return jsse;
    }

    /**
     * moves the SunJCE provider, if installed, to the first position of the provider lineup.
     */
    private static void adjustProviderLineup() {
        try {
            Provider p = Security.getProvider("SunJCE");
            if (p != null) {
                Security.removeProvider("SunJCE");
                // Position 1 is the highest priority. The provider is removed first because
                // insertProviderAt does nothing for a provider that is already installed. Any
                // exception during the move is swallowed.
                Security.insertProviderAt(p, 1);
            }
        } catch (Exception e) {

        }
    }

    static {
        adjustProviderLineup();
    }

}
