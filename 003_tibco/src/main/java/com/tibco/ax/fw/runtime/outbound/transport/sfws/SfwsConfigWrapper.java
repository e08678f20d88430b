/*
 * Gathers what the inbox transport needs: mail subject, sender address, gateway visibility,
 * whether notification email is sent, notify and response timeouts, and SMTP host and credentials
 * kept in an SmtpConfigWrapper. The channel constructor reads these from the message, the channel
 * and server properties. The URL-only constructor sets just the mail notifier and leaves
 * everything else at its field default. createSession builds one JavaMail session and caches it,
 * and the server, user and password accessors all pass through to the mail notifier.
 */
package com.tibco.ax.fw.runtime.outbound.transport.sfws;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IInboxTransport;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpTransport;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.util.B2BRuntimeException;

import javax.mail.Session;

import org.apache.commons.lang.StringUtils;

public class SfwsConfigWrapper extends TransportConfigWrapper
{
	protected transient SmtpConfigWrapper mMailNotifier;
	/**
	 * Cached by createSession; setSession can replace it, and createSession then returns the
	 * replacement unchanged.
	 */
	protected transient javax.mail.Session mSession;
    private String mFromAddress;
	private String mSubject;
	private String mGSType;
	/**
	 * Both timeouts are in milliseconds once the channel constructor has run; the URL-only
	 * constructor leaves them null.
	 */
	private Long mNotifyTimeout;
	private Long mResponseTimeout;
	/**
	 * Starts true, so email stays on unless a server property is present and overrides it.
	 */
	private boolean mSendEmail = true;
	
	private static final String INBOX_FIELD = "bc.inbox.subject";
	private static final String INBOX_NOTIFY_TIMEOUT_FIELD = "bc.inbox.notify.payload.Timeout";
	private static final String INBOX_RESPONSE_TIMEOUT_FIELD = "bc.inbox.response.payload.Timeout";
	private static final String INBOX_SEND_EMAIL_FIELD = "bc.inbox.sendEmail";

	public SfwsConfigWrapper(MessageContext msgContext, IChannelInfo trInfo)
	{
		super(msgContext, trInfo);
		mMailNotifier = new SmtpConfigWrapper(trInfo.getUrl());		

    	IProxyInfo pi = trInfo.getPreferredProxy();
		mSubject = msgContext.getBusinessMsg().getMessage().getSubject();
		IServerProperties props = trInfo.getItemStore().getRepository().getSystemStore().getServerInfo().getBcProperties(); 
		
		// Subject precedence: the business message's own subject, then the inbox channel's
		// subject, then the server-wide property; each later source is tried only if the earlier
		// one gave null or an empty string.
		if (mSubject==null) {
			if (trInfo instanceof IInboxTransport) {
				mSubject = ((IInboxTransport) trInfo).getSubject();
			}
			if(mSubject==null|| StringUtils.isEmpty(mSubject)) {
					if (props!=null) {
						mSubject = (String) props.getPropertyValue(INBOX_FIELD);
					}				
			}
			
		}
		Object prop = props != null ? props.getPropertyValue(INBOX_SEND_EMAIL_FIELD) : null;
		if( prop != null) {
			mSendEmail = (Boolean)prop;
		}
		prop = props != null ? props.getPropertyValue(INBOX_NOTIFY_TIMEOUT_FIELD) : null;
		if (prop != null) {
            // The property holds minutes, e.g. 30 becomes 30 * 60 * 1000 = 1,800,000 ms; the long
            // literal keeps the product in long arithmetic.
            mNotifyTimeout = new Long(((Integer) prop).intValue() * 60 * 1000L);
		}
		else  mNotifyTimeout = new Long(60*60*24*1000L);
		prop = props != null ? props.getPropertyValue(INBOX_RESPONSE_TIMEOUT_FIELD) : null;
		if(prop != null) mResponseTimeout = new Long(((Integer) prop).intValue() * 60 * 1000L);
		else  mResponseTimeout = new Long(60*60*24*1000L);
		if (trInfo instanceof IInboxTransport)
			mGSType = ((IInboxTransport) trInfo).getGatewayVisibility();
		
		// Preferred-proxy host and credentials override whatever SmtpConfigWrapper parsed from the
		// channel URL.
		if (pi != null) {
			mMailNotifier.setServer(pi.getHost());
			mMailNotifier.setUser(pi.getUsername());
			mMailNotifier.setPassword(pi.getPasswordAsString());
		}
		IParticipant host = msgContext.getFromParticipant();
		if (host != null) {			
			IEnabledProtocol ep = host.getEnabledProtocolByName(msgContext.getProtocolName());
			String[] emails = ep.getInboundEmailMonikers();
			// Only the first inbound email moniker is used as the sender; with none, the from
			// address stays null.
			if(emails != null && emails.length>0) mFromAddress = emails[0];			
		}

	}
	
	public SfwsConfigWrapper(String url) {
		super(url, BCTransportType.INBOX);
		mMailNotifier = new SmtpConfigWrapper(url);
		
	}
	
	public SmtpConfigWrapper getMailConfigWrapper() {
		return mMailNotifier;
	}
    public String getFromAddress() {
    	return mFromAddress;
    }

	public String getSubject()
	{
		return mSubject;
	}
	
	public String getGSType()
	{
		return mGSType;
	}
	
	/**
	 * Returns null without caching when email sending is turned off and no session was set.
	 * Otherwise it requires a non-empty server and throws B2BRuntimeException if it is missing or
	 * if SmtpTransport returns no session.
	 */
	public javax.mail.Session createSession()
	{
		if (mSession != null)
			return mSession;
		
		if(bSendEmail()) {
			//create default session
			if ((mMailNotifier.getServer() == null) || "".equals(mMailNotifier.getServer()))
				throw new B2BRuntimeException("Missing host configuration in SMTP Proxy settings.");

			mSession = SmtpTransport.createSession(mMailNotifier.getServer(), mMailNotifier.getUser(), mMailNotifier.getPassword());
			if (mSession == null)
				throw new B2BRuntimeException("No SMTP session could be created.");
		}
	
		return mSession;
	}

	public javax.mail.Session getSession()
	{
		return mSession;
	}

	public void setSession(javax.mail.Session s)
	{
		mSession = s;
	}
	public void setServer(String server) {
		mMailNotifier.setServer(server);
	}
	public String getServer() {
		return mMailNotifier.getServer();
	}
	public void setUser(String user) {
		mMailNotifier.setUser(user);
	}
	public String getUser() {
		return mMailNotifier.getUser();
	}
	public void setPassword(String pw) {
		mMailNotifier.setPassword(pw);
	}
	public String getPassword()
	{
		return mMailNotifier.getPassword();
	}
	public boolean bSendEmail() {
		return mSendEmail;
	}
	public Long getNotifyTimeout() {
		return mNotifyTimeout;
	}
	public Long getResponseTimeout() {
		return mResponseTimeout;
	}

}
