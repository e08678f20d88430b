/*
 * Collects the inbox transport settings for one message from its context and channel info:
 * subject, sender address, gateway visibility type, whether email is sent, and two timeouts in
 * milliseconds. The subject is taken from the business message first, then from the inbox
 * transport, then from the server properties. The flag and the timeouts come from the server
 * properties, and each timeout defaults to 24 hours. The URL constructor sets none of these
 * fields, so they stay null and mSendEmail stays true.
 */
package com.tibco.ax.ebms3.runtime.pullmsgsfws;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IInboxTransport;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;

import javax.mail.Session;

import org.apache.commons.lang.StringUtils;

public class SfwsConfigWrapper extends TransportConfigWrapper {

	/**
	 * Transient, so it is left out of serialization; only setSession assigns it.
	 */
	protected transient Session mSession;
	private String mFromAddress;
	private String mSubject;
	private String mGSType; // Gateway Server type

	/**
	 * Stays true unless the server property bc.inbox.sendEmail is present, and that property must
	 * hold a Boolean for the cast below to work.
	 */
	private boolean mSendEmail = true;

	// Message notification and response Timeout
	private Integer mNotifyTimeout;
	private Integer mResponseTimeout;

	private static final String INBOX_FIELD = "bc.inbox.subject"; //$NON-NLS-1$

	private static final String INBOX_NOTIFY_TIMEOUT_FIELD = "bc.inbox.notify.payload.Timeout"; //$NON-NLS-1$

	private static final String INBOX_RESPONSE_TIMEOUT_FIELD = "bc.inbox.response.payload.Timeout"; // $NON-NLS-1$

	private static final String INBOX_SEND_EMAIL_FIELD = "bc.inbox.sendEmail"; //$NON-NLS-1$

	public SfwsConfigWrapper(MessageContext msgContext, IChannelInfo trInfo) {
		super(msgContext, trInfo);

		trInfo.getPreferredProxy();

		mSubject = msgContext.getBusinessMsg().getMessage().getSubject();
		IServerProperties props = trInfo.getItemStore().getRepository()
				.getSystemStore().getServerInfo().getBcProperties();

		// The fallbacks apply only when the business message has no subject; the transport subject
		// is used next, and the server property is used if that is null or empty.
		if (mSubject == null) {
			if (trInfo instanceof IInboxTransport)
				mSubject = ((IInboxTransport) trInfo).getSubject();

			// If subject is not set in TP, get it from the server properties
			if ((mSubject == null || StringUtils.isEmpty(mSubject)) && props != null)
				mSubject = (String) props.getPropertyValue(INBOX_FIELD);
		}

		Object prop = props != null ? props.getPropertyValue(INBOX_SEND_EMAIL_FIELD) : null;
		if (prop != null)
			mSendEmail = ((Boolean) prop).booleanValue();

		// Get the notification timeout period
		prop = props != null ? props.getPropertyValue(INBOX_NOTIFY_TIMEOUT_FIELD) : null;
		// The property is read in minutes and converted to milliseconds, for example 30 gives 30 *
		// 60 * 1000 = 1,800,000; values above 35,791 minutes exceed the int range and wrap.
		if (prop != null)
			mNotifyTimeout = new Integer(((Integer) prop).intValue() * 60 * 1000);
		else
			// Default: 24 hours
			mNotifyTimeout = new Integer(24 * 60 * 60 * 1000);

		// Get the response timeout period
		prop = props != null ? props.getPropertyValue(INBOX_RESPONSE_TIMEOUT_FIELD) : null;
		if (prop != null)
			mResponseTimeout = new Integer(((Integer) prop).intValue() * 60 * 1000);
		else
			// Default: 24 hours
			mResponseTimeout = new Integer(24 * 60 * 60 * 1000);

		if (trInfo instanceof IInboxTransport) {
			mGSType = ((IInboxTransport) trInfo).getGatewayVisibility();
		}
		// The sender address is the first inbound email moniker of the sending participant's
		// enabled protocol, and it stays null when that list is null or empty.
		IParticipant host = msgContext.getFromParticipant();
		if (host != null) {
			IEnabledProtocol ep = host.getEnabledProtocolByName(msgContext
					.getProtocolName());
			String[] emails = ep.getInboundEmailMonikers();
			if (emails != null && emails.length > 0)
				mFromAddress = emails[0];
		}
	}

	public SfwsConfigWrapper(String url) {
		super(url, BCTransportType.INBOX);
	}

	public String getFromAddress() {
		return mFromAddress;
	}
	
	public String getSubject() {
		return mSubject;
	}
	
	public String getGSType() {
		return mGSType;
	}

	public Session createSession() {
		if (mSession != null)
			return mSession;
		return mSession;
	}

	public Session getSession() {
		return mSession;
	}

	public void setSession(Session s) {
		mSession = s;
	}

	public boolean bSendEmail() {
		return mSendEmail;
	}

	public Integer getNotifyTimeout() {
		return mNotifyTimeout;
	}

	public Integer getResponseTimeout() {
		return mResponseTimeout;
	}
}
