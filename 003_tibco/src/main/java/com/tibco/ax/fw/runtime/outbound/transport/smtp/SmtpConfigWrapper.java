/*
 * Holds the SMTP settings an outbound transport needs: host, optional credentials, a secure mode
 * and the server certificate used to verify the connection. The proxy-based constructors copy
 * these from an IProxyInfo and resolve the certificate by name from the runtime keystore.
 * SmtpTransport then reads the secure mode and certificate and asks createSession for a mail
 * session. That session is built once and cached, so server and credentials must be set before the
 * first createSession call.
 */
package com.tibco.ax.fw.runtime.outbound.transport.smtp;

import com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.B2BRuntimeException;

import java.util.Iterator;
import java.util.Map;

import javax.mail.Session;

public class SmtpConfigWrapper extends TransportConfigWrapper {
	private String mServer;
	private String mUser;
	private String mPassword;
	/**
	 * Filled by createSession or injected via setSession; later changes to server, user or
	 * password do not affect a session already stored here.
	 */
	private Session mSession;
	/**
	 * Stays null when no certificate name is configured or none matches; SmtpTransport rejects
	 * every secure mode without it.
	 */
	private ICertificate mCert;
	private BCSmtpsSecureConstant mSecureMode;
	
	public ICertificate getCert() {
		return mCert;
	}
	
	public BCSmtpsSecureConstant getSecureMode() {
		return mSecureMode;
	}
	
	/**
	 * Builds the session on the first call from mServer, mUser and mPassword and returns that same
	 * instance afterwards. A null or empty server fails fast, and a null result from
	 * SmtpTransport.createSession becomes an error instead of being returned.
	 */
	public Session createSession() {
		if(mSession != null) 
			return mSession;
		
		if(mServer == null || "".equals(mServer))
			throw new B2BRuntimeException("Missing host configuration in SMTP Proxy settings.");
		
		mSession = SmtpTransport.createSession(mServer, mUser, mPassword);
		if(mSession == null)
			throw new B2BRuntimeException("No SMTP session could be created.");
		
		return mSession;
	}
	
	public Session getSession() {
		return mSession;
	}

	public SmtpConfigWrapper() 
	{
		super(null, BCTransportType.SMTP);
	}
	
	public SmtpConfigWrapper(String url) 
	{
		super(url, BCTransportType.SMTP);
	}

	public SmtpConfigWrapper(String url, IProxyInfo pi) 
	{
		super(url, BCTransportType.SMTP);
		
		if(pi != null) {
			mServer = pi.getHost();
			mUser = pi.getUsername();
			mPassword = pi.getPasswordAsString();
			mSecureMode = pi.getSecureMode();
		
			String certName = pi.getCertName();
			// The certificate is taken from the credentials owned by the JMS transport of the
			// server's intercomponent settings; keys are compared by exact, case-sensitive match
			// and the first match wins.
			if(certName != null){
				// look for certificate in the server keystore
				IInterCommInfo interComm = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getIntercomponentsInfo();
			 	IJmsTransport transport = (IJmsTransport) interComm
				.getBmhOutToPrivProc(BCTransportType.JMS);
			 	IKeyStore ks = RuntimeBootstrap.sGetInstance().getConfigHandle().getKeyStore();
				Map map = ks.getCredentialsByOwner(transport);
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.equals(certName)) {
						// Certificate found
						this.mCert = (ICertificate) map.get(key);
						break;
					}
				}	
			}						
		}
	}
	
	public SmtpConfigWrapper(MessageContext msgContext, ISmtpTransport trInfo) 
	{
		super(msgContext, trInfo);
	
		// Same copy and certificate lookup as the URL-and-proxy constructor, but using the
		// transport's preferred proxy; with no proxy every SMTP field stays null.
		IProxyInfo pi = trInfo.getPreferredProxy();
		
		if(pi != null) {
			mServer = pi.getHost();
			mUser = pi.getUsername();
			mPassword = pi.getPasswordAsString();
			mSecureMode = pi.getSecureMode();
		
			String certName = pi.getCertName();
			if(certName != null){
				// look for certificate in the server keystore
				IInterCommInfo interComm = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getIntercomponentsInfo();
			 	IJmsTransport transport = (IJmsTransport) interComm
				.getBmhOutToPrivProc(BCTransportType.JMS);
			 	IKeyStore ks = RuntimeBootstrap.sGetInstance().getConfigHandle().getKeyStore();
				Map map = ks.getCredentialsByOwner(transport);
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.equals(certName)) {
						// Certificate found
						this.mCert = (ICertificate) map.get(key);
						break;
					}
				}	
			}						
		}
	}
	
	public void setSession(Session s) {
		mSession = s;
	}
	public void setServer(String value) { 	mServer = value; }
	public String getServer() { return mServer; }
	public void setUser(String value) { 	mUser = value; }
	public String getUser() { return mUser; }
	public void setPassword(String value) { 	mPassword = value; }
	public String getPassword() { return mPassword; }
}
