package com.tibco.ax.fw.runtime.transport.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Proxy settings are read from system properties once, when this class is loaded; the static
 * fields do not change afterwards.
 */
public abstract class Proxy {
    static final boolean DEBUG = false;
    private static Proxy httpProxy;
    private static Proxy socks4Proxy;
    private static Proxy socks5Proxy;
    private static Proxy ftpProxy;
    private static Proxy ftpGateway;
    private static Proxy defaultProxy;

    static {
		// First gather proxy definitions
        httpProxy = null;
        socks4Proxy = null;
        socks5Proxy = null;
        ftpProxy = null;
        ftpGateway = null;
        defaultProxy = null;
        
    	// The fields were just set to null, so every gather call below always runs. Each returns
    	// null when its host property is absent or its settings fail.
    	if (httpProxy == null) {
    		httpProxy = HTTPProxy.gatherDefaultProxyInfo();
    	}
    	if (socks4Proxy == null) {
    		socks4Proxy = SOCKS4Proxy.gatherDefaultProxyInfo();
    	}
    	if (socks5Proxy == null) {
    		socks5Proxy = SOCKS5Proxy.gatherDefaultProxyInfo();
    	}
    	// The first non-null of httpProxy, socks5Proxy and socks4Proxy becomes the default; the
    	// FTP proxy and gateway never do.
    	if (defaultProxy == null) {
       		// if defined, take http, else take SOCKS5, else take SOCKS4
    		defaultProxy = httpProxy;
    	}
    	if (defaultProxy == null) {
    		defaultProxy = socks5Proxy;
    	}
    	if (defaultProxy == null) {
    		defaultProxy = socks4Proxy;
    	}
    	if (ftpProxy == null) {
    		ftpProxy = FTPProxy.gatherDefaultProxyInfo();
    	}
    	if (ftpGateway == null) {
    		ftpGateway = FTPGateway.gatherDefaultProxyInfo();
    	}
    }

    // Instance data and code
    private String host;
    private InetAddress address;
    private int port;

    protected Proxy(String host, int port) throws UnknownHostException {
    	this.host = host;
    	// The host is resolved here; an unknown host throws UnknownHostException, which each
    	// gatherDefaultProxyInfo catches and turns into null.
    	this.address = InetAddress.getByName(host);
    	this.port = port;
    }

    protected Proxy(InetAddress address, int port) throws UnknownHostException {
        this.host = address.getHostName();
        this.address = address;
        this.port = port;
    }

    public static Proxy getHttpProxy() {
        return httpProxy;
    }

    public static Proxy getSocks4Proxy() {
        return socks4Proxy;
    }

    public static Proxy getSocks5Proxy() {
        return socks5Proxy;
    }

    public static Proxy getFtpProxy() {
        return ftpProxy;
    }

    public static Proxy getFtpGateway() {
        return ftpGateway;
    }

    public static Proxy getDefaultProxy() {
        return defaultProxy;
    }

    public String getHost() {
        return host;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
    
    /** 
     * Read default Proxy setting.
     * This method is for internal use.
     * @return The Proxy object if a Proxy setting is defined; or null otherwise 
     */
    protected static Proxy gatherDefaultProxyInfo() {
    	// Static methods are hidden, not overridden, so each subclass defines its own and the
    	// static block calls each one by class name.
    	return null;
    }
    
    /**
     * Create a connection for this proxy
     * @param sock The Socket to be used to create the connection
     * @param address The dest IP V4 address
     * @param port The dest port number
     * @throws IOException Connection failed
     */
    protected abstract void connect(Socket sock, InetAddress address, int port) throws IOException;
    /**
     * Create a connection for this proxy
     * @param sock The Socket to be used to create the connection
     * @param host The dest host name
     * @param port The dest port number
     * @throws IOException Connection failed
     */
    protected abstract void connect(Socket sock, String host, int port) throws IOException;

    /**
     * Internal utility
     * @param portStr The port number string, for instance, "8732"
     * @return The port number (java int type), for instance, 8732.
     * If portStr is not understandable, default port number (8080) is returned.
     */
	public static int parsePortNumber(String portStr) {
    	int p = -1;
    	try {
    		// A null or non-numeric string throws and is caught. " 8732 " gives 8732, while "abc"
    		// or "-1" give 8080. No upper bound is checked, so "70000" is returned as is.
    		p = (new Integer(portStr.trim())).intValue();
    	} catch (Exception ex) {
    		// port number not properly defined
    	}
        return p < 0 ? 8080 : p;
	}
	
}
