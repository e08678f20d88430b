package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.uac.IUser;

/**
 * HTTP Transport
 */
public interface IHttpTransport extends IChannelInfo {
	
    /**
     * Return the routing attribute key for message size
     *  
     */
    public static final String ROUTING_MSG_SIZE = "public.routing.http.msg.size";
    
    /**
     * Return the routing attribute key for whether it's about a large message
     *  
     */
    public static final String ROUTING_MSG_ISLARGE = "public.routing.http.msg.islarge";
    
    
   
    /**
     * Return the routing attribute key for whether it is a secure http
     *  
     */
    public static final String ROUTING_ISSECURE = "public.routing.http.issecure";
    
    /**
     * Return the routing attribute key for whether it is client http basic authentication
     *  
     */
    public static final String ROUTING_ISCLIENTAUTH = "public.routing.http.isclientauth";
    
    
    
    /**
     * Return the routing attribute key for host
     *  
     */
    public static final String ROUTING_HTTP_HOST = "public.routing.http.header.host";
    
    /**
     * Return the routing attribute key for http version
     *  
     */
    public static final String ROUTING_HTTP_VERSION = "public.routing.http.version";
    
    /**
     * Return the routing attribute key for request URI 
     *  
     */
    public static final String ROUTING_REQUESTURI = "public.routing.http.requestUri";


    /**
     * Return the routing attribute key for request query
     *  
     */
    public static final String ROUTING_QUERY = "public.routing.http.query";

    
        
    
    /**
     * Gets the host.
     * 
     * @return the host
     */
    public String getHost();
    
    /**
     * Sets the host.
     * 
     * @param host the host
     */
    public void setHost(String host);
            
    /**
     * Sets the port
     * @param port the port
     */
    public void setPort(String port);
    
    /**
     * Gets the port
     * @return String the port
     */
    public String getPort();
    
    /**
     * Outgoing HTTP user name as a string
     * 
     * @param username
     */
    public void setUsername(String username);
    
    /**
     * Get outgoing HTTP user name
     * 
     * @return username
     */
	
	public String getUsername();
	
	/**
     * Outgoing HTTP user password as a string
     * 
     * @param password
     */
    public void setPassword(String password);
    
    /**
     * Get outgoing HTTP user password as a string
     * 
     * @return password
     */
    public String getPassword();
	
	/**
	 * Gets the flag indicating if to use http basic authentication
	* @return boolean the flag indicating if to use http basic authentication
	*/         
	public boolean getUserHttpBasicAuthentication();
	
    
	/**
	 * Sets the flag indicating if to use http basic authentication
	 * @param isHttpBasicAuth the flag indicating if to use http basic authentication
	 */    
	public void setUserHttpBasicAuthentication ( final boolean isHttpBasicAuth) ;
	
	
	/**
	 * Gets the realm for outbound HTTP basic authentication
	 * @return String the realm for outbound HTTP basic authentication
	 */
	public String getRealm();

  
	
	/**
	 * Sets the realm for outbound HTTP basic authentication 
	 * @param realm the realm for outbound HTTP basic authentication 
	 */
	public void setRealm( String realm);
	
	/**
	 * Gets valid credential to be used for authenticating inbound HTTP basic authentication
	 * @return IUser the valid ICredential to be used for authenticating inbound HTTP basic authentication
	 */
	public IUser getTrustedUser();

    /**
     * Sets the valid credential to be used for authenticating inbound HTTP basic authentication
     * @param trustedCreds the valid credential to be used for authenticating inbound HTTP basic authentication
     */
    public void setTrustedUser(final IUser trustedCreds);

    /**
     * Set socket timeout.
     * 
     * @param timeout socket timeout
     */
    public void setSocketTimeout(int timeout);
    
    /**
     * Get socket timeout.
     * 
     * @return socket timeout
     */
    public int getSocketTimeout();

    /** 
     * Set the retry count.
     * 
     * @param ct the retry count
     */
    public void setRetryCount(int ct);
    
    /**
     * Get the retry count.
     * 
     * @return the retry count
     */
    public int getRetryCount();
    
    /**
     * Set the retry interval.
     * 
     * @param interval the retry interval
     */
    public void setRetryInterval(int interval);
    
    /**
     * Get the retry interval.
     * 
     * @return retry interval
     */
    public int getRetryInterval();
    
    /**
     * Is inbound message need http basic authentication since this setting would only matter
     * when http transport used for 'receiving' messages
     * @param b the inbound message need http basic authentication
     */
    public void setInboundMessageNeedHTTPBasicAuthentication ( final boolean b ) ;
    
    /**
     * Is inbound message need http basic authentication since this setting would only matter
     * when http transport used for 'receiving' messages
     * @return boolean the inbound message need http basic authentication 
     */
    public boolean isInboundMessageNeedHTTPBasicAuthentication ( ) ;    
}
