package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * JMS Transport
 */
public interface IJmsTransport extends IChannelInfo {
    
    /**
     * Get JNDI initial context factory.
     * 
     * @return context factory
     */
    public String getJndiContextFactory();
    
    /**
     * Set JNDI initial context factory.
     * 
     * @param contextFactory context factory
     */
    public void setJndiContextFactory(String contextFactory);
    
    /**
     * Get JNDI queue connection factory.
     * 
     * @return queue connection factory
     */
    public String getQueueConnFactory();
    
    /**
     * Set JNDI queue connection factory.
     * 
     * @param queueConnFactory queue conn factory
     */
    public void setQueueConnFactory(String queueConnFactory);
    
    /**
     * Get JNDI topic connection factory.
     * 
     * @return topic conn factory
     */
    public String getTopicConnFactory();
    
    /**
     * Set JNDI topic connection factory.
     * 
     * @param topicConnFactory topic conn factory
     */
    public void setTopicConnFactory(String topicConnFactory);
    
    /**
     * Get JNDI name.
     * 
     * @return JNDI name
     */
    public String getJndiName();
    
    /**
     * Set JNDI name.
     * 
     * @param jndiName JNDI name
     */
    public void setJndiName(String jndiName);
    
    /**
     * Get JMS username.
     * 
     * @return JMS username
     */
    public String getJmsUsername();
    
    /**
     * Set JMS username.
     * 
     * @param jmsUsername JMS username
     */
    public void setJmsUsername(String jmsUsername);
    
    /**
     * Get JMS password.
     * 
     * @return JMS password
     */
    public String getJmsPassword();
    
    /**
     * Set JMS password.
     * 
     * @param jmsPassword JMS password
     */
    public void setJmsPassword(String jmsPassword);
    
    /**
     * Get JNDI password.
     * 
     * @return JNDI password
     */
    public String getJndiPassword();
    
    /**
     * Set JNDI password.
     * 
     * @param jndiPassword JNDI password
     */
    public void setJndiPassword(String jndiPassword);
    
    /**
     * Get JNDI context URL.
     * 
     * @return JNDI context URL
     */
    public String getJndiContextUrl();
    
    /**
     * Set JNDI context URL.
     * 
     * @param jndiContextUrl JNDI context URL
     */
    public void setJndiContextUrl(String jndiContextUrl);
    
    /**
     * Is use ssl.
     * 
     * @return is use ssl
     */
    public boolean isUseSSL();
    
    /**
     * Set use ssl.
     * 
     * @param useSSL
     */
    public void setUseSSL(boolean useSSL);
    
    /**
     * Is trace.
     * 
     * @return is trace
     */
    public boolean isTrace();
    
    /**
     * Set trace.
     * 
     * @param trace
     */
    public void setTrace(boolean trace);
    
    /**
     * Is debug.
     * 
     * @return is debug
     */
    public boolean isDebug();
    
    /**
     * Set debug.
     * 
     * @param debug
     */
    public void setDebug(boolean debug);
    
    /**
     * Is verify host.
     * 
     * @return is verify host
     */
    public boolean isVerifyHost();
    
    /**
     * Set verify host.
     * 
     * @param verifyHost
     */
    public void setVerifyHost(boolean verifyHost);
    
    /**
     * Get expected host.
     * 
     * @return expected host
     */
    public String getExpectedHost();
    
    /**
     * Set expected host.
     * 
     * @param expectedHost the expected host
     */
    public void setExpectedHost(String expectedHost);
    
    /**
     * Is using strong ciphers only.
     * 
     * @return using strong ciphers only
     */
    public boolean isStrongCiphersOnly();
    
    /**
     * Set strong ciphers only.
     * 
     * @param strongCipherOnly use strong ciphers only
     */
    public void setStrongCiphersOnly(boolean strongCipherOnly);    
    
    /**
     * Returns the remote Server Identity
     * @return the remote Server Identity, which is an ICertificateCredential
     */
    public ICertificateCredential getRemoteServerIdentity();
    
    /**
     * Set the remote Server Identity
     * @param remoteServerIdentity the ICertificateCredential 
     */
    public void setRemoteServerIdentity(ICertificateCredential remoteServerIdentity);
    
    /**
     * Returns the user identity to authenticate with remote server
     * @return the user identity to authenticate with remote server 
     */
    public IPrivateKeyCredential getAuthenticationIdentity();
    
    /**
     * Set the user identity to authenticate with remote server
     * @param authenticationIdentity the system identity
     */
    public void setAuthenticationIdentity(IPrivateKeyCredential authenticationIdentity);
    
    
    /**
     * Set the password used to access the client identity key.
     * @param password the client identity key password.
     */
    public void setIdentityPassword(String password);

    /**
     * Returns the user's password needed to access the client key pair.
     * @return the user's password needed to access the client key pair.
     */
    public String getIdentityPassword();
    
    
    /**
     * Is this JMS configured for Reconnect 
     * @return value of reconnectEnabled
     */
    public boolean isReconnectEnabled();
    
    /**
     * Indicates whether to enable JMS reconnect or not
     * @param reconnectEnabled the value to set the property
     */
    public void setReconnectEnanbled(boolean reconnectEnabled);
    
    /**
     * Gets the maximum duration of time for the JMS Client to try to reconnect
     * @return reconnectMaxDuration the max duration
     */
    public int getReconnectMaxDuration();
    
    /**
     * Sets the maximum duration of time for the JMS Client to try to reconnect
     * @param connectMaxDuration the max duration
     */
    public void setReconnectMaxDuration(int connectMaxDuration);
    
}
