/*
 * Carries what a JMX client needs to connect: host, port, user and password, optional key
 * credentials, an optional crypto vendor and a connection timeout; MMHelper.getJmxClientConnection
 * reads all of these.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * JMX Client Configuration
 */
public class ClientCfg {
	private String host;
	private int port;
	/**
	 * Slot 0 holds the user and slot 1 the password; getPwdCreds hands out this same array, which
	 * becomes the JMX credentials.
	 */
	private String[] pwdCreds = new String[2]; 
	private IPrivateKeyCredential[] keys;
	private String cryptoVendor = null;
	private int connTimeout = 0;
	
	public ClientCfg(String host, int port, String user, String pwd, IPrivateKeyCredential[] gsCreds) {
		this(host, port, user, pwd, gsCreds, null);
	}
	
	public ClientCfg(String host, int port, String user, String pwd, IPrivateKeyCredential[] gsCreds, String cryptoVendor) {
		this.host = host;
		this.port = port;
		pwdCreds[0] = user;
		pwdCreds[1] = pwd;
		this.keys = gsCreds;
		this.cryptoVendor = cryptoVendor;
	}

	public String[] getPwdCreds() {
		return pwdCreds;
	}

	public IPrivateKeyCredential[] getKeys() {
		return keys;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getConnectionTimeout() {
		return connTimeout;
	}

	public void setConnectionTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public String getCryproVendor() {
		return cryptoVendor;
	}
	
}
