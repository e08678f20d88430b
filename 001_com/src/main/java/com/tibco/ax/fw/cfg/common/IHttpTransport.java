package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.uac.IUser;

public interface IHttpTransport extends IChannelInfo
{
	/**
	 * Message Property: Keys of user defined properties for HTTP transport
	 */
	public static final String ROUTING_MSG_SIZE = "public.routing.http.msg.size"; //for http //$NON-NLS-1$
	/**
	 * HTTP keys spell the size and large-message keys with msg, while FTP, SSHFTP and SMTP use
	 * message. A lookup built with the other spelling matches nothing.
	 */
	public static final String ROUTING_MSG_ISLARGE = "public.routing.http.msg.islarge"; //for http //$NON-NLS-1$
	public static final String ROUTING_HTTP_HOST = "public.routing.http.header.host"; //for http //$NON-NLS-1$
	public static final String ROUTING_HTTP_VERSION = "public.routing.http.version"; //for http //$NON-NLS-1$
	public static final String ROUTING_ISSECURE = "public.routing.http.issecure"; //for http //$NON-NLS-1$
	public static final String ROUTING_ISCLIENTAUTH = "public.routing.http.isclientauth"; //for http //$NON-NLS-1$
	public static final String ROUTING_REQUESTURI = "public.routing.http.requestUri"; //for http //$NON-NLS-1$
	public static final String ROUTING_QUERY = "public.routing.http.query"; //for http //$NON-NLS-1$

	public String getHost();

	public void setHost(String host);

	/**
	 * The port is kept as a String, not an int, so parsing and range checks are left to whoever
	 * reads it.
	 */
	public String getPort();

	public void setPort(String port);

	public String getUsername();

	public void setUsername(String username);
	
	public String getPassword();

	public void setPassword(String password);

	/**
	 * The getter prefix is User while the setter parameter is useHttpBasicAuthentication. This
	 * flag is separate from the inbound requirement set by
	 * setInboundMessageNeedHTTPBasicAuthentication.
	 */
	public boolean getUserHttpBasicAuthentication();

	public void setUserHttpBasicAuthentication(boolean useHttpBasicAuthentication);

	public String getRealm();

	public void setRealm(String realm);

	public IUser getTrustedUser();
	
	public void setTrustedUser(IUser trustedUser);
	
	/**
	 * The socket timeout and retry interval are int, while the FTP and SMTP polling intervals are
	 * long.
	 */
	public void setSocketTimeout(int socketTimeout);
	
	public int getSocketTimeout();
	
	public void setRetryCount(int retryCount);
	
	public int getRetryCount();
		
	public void setRetryInterval(int retryInterval);
	
	public int getRetryInterval();
	
	public boolean isHTTP10Compatible();

	public void setHTTP10Compatible(boolean rt);
	
	/**
	 * Set whether the inbound message requires HTTP Basic Authetication
	 * @param needHTTPBasicAuthentication
	 */
	public void setInboundMessageNeedHTTPBasicAuthentication(boolean needHTTPBasicAuthentication);
	
	/**
	 * Get whether the inbound message requires HTTP Basic Authentication
	 */
	public boolean isInboundMessageNeedHTTPBasicAuthentication();
}
