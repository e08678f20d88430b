/*
 * Holds the JMX server settings: port, bind address, a server key or raw key bytes, trusted client
 * certificates, domain, a user-to-password map and the client authentication switches. Every
 * constructor ends in the four-argument one, which seeds the map with user jmxadmin and a random
 * UUID password. The token constructors then add the HOSTKEY bytes and may take the port from the
 * token. secure becomes true once a key or key bytes are present.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * JMX Server Configuration
 */
public class Config {
	private transient volatile byte[] p12;
	private transient volatile IPrivateKeyCredential key;
	private X509Certificate[] trusted;
	private int port;
	private InetAddress bind;
	private boolean secure = false;
	private String domain;
	private Map<String,String> userMap = new HashMap<String,String>();
	private boolean pwdClientAuth = false;
	private boolean sslClientAuth = true;
	
	public Config() throws MgmtException {
		// Defaults to port 11000 with no key, trust or bind address, so isSecure() is false.
		this(11000);
	}
	
	public Config(IPrivateKeyCredential key, X509Certificate[] trustedClient) throws MgmtException {
		this(key, trustedClient, -1, null);
	}
	
	public Config(IToken tkn) throws MgmtException {
		this(tkn, -1, null);
	}
	
	public Config(int port) throws MgmtException {
		this(null, null, port, null);
	}
	
	public Config(int port, InetAddress bind) throws MgmtException {
		this(null, null, port, bind);
	}
	
	public Config(IToken tkn, int port, InetAddress bind) throws MgmtException {
		this(null, (tkn.getParam(ParamName.PEERCRT) == null)? null : (X509Certificate[])tkn.getParam(ParamName.PEERCRT).getValue(), port, bind);
		// secure is still false here because the key passed on was null, so it ends up true
		// exactly when HOSTKEY bytes exist.
		p12 = (tkn.getParam(ParamName.HOSTKEY) == null)? null : (byte[])tkn.getParam(ParamName.HOSTKEY).getValue();
		secure = secure || p12 != null; 
		try {
			// A port below 1, such as the -1 passed by Config(IToken), is replaced by the token's
			// JMX port; if that lookup throws, the port stays as given.
			if (port < 1) this.port = tkn.getJmxPort(); 
		} catch (Exception e) {
		}
	}
	
	public Config(IPrivateKeyCredential key, X509Certificate[] trustedClient, int port, InetAddress bind) throws MgmtException {
		this.key = key;
		this.trusted = trustedClient;
		this.port = port;
		this.bind = bind;
		this.secure = secure || key != null;
		userMap.put("jmxadmin",UUID.randomUUID().toString());	//default jmx user
	}

	public IPrivateKeyCredential getKey() throws MgmtException {
		return key;
	}

	public byte[] getPrivateKey() throws MgmtException {
		return p12;
	}
	
	public X509Certificate[] getTrusted() throws MgmtException {
		// Throws instead of returning null when no trusted certificates were given.
		if (trusted == null) {
			throw new MgmtException("No client trust specified");
		}
		return this.trusted;
	}

	public int getPort() {
		return port;
	}

	public InetAddress getBind() throws UnknownHostException {
		return bind;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Map<String,String> getUserMap() {
		return userMap;
	}

	/**
	 * Replaces the whole map, including the default jmxadmin entry.
	 */
	public void setUserMap(Map<String,String> userMap) {
		this.userMap = userMap;
	}

	public boolean isPwdClientAuth() {
		return pwdClientAuth;
	}

	public void setPwdClientAuth(boolean pwdClientAuth) {
		this.pwdClientAuth = pwdClientAuth;
	}

	public boolean isSslClientAuth() {
		return sslClientAuth;
	}

	public void setSslClientAuth(boolean sslClientAuth) {
		this.sslClientAuth = sslClientAuth;
	}
}
