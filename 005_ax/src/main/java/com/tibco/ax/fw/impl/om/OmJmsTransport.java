package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

/**
 * JMS transport settings for a channel, kept as named properties through asString, asBool, asInt
 * and setProperty.
 */
public class OmJmsTransport extends OmChannelInfo implements IJmsTransport {

    public static final String CID = BCTransportType.JMS.toString();
    
    /**
     * ctor for creating default object
     */
    public OmJmsTransport() {
        super(CID);
    }
        
    /**
     * ctor for loading existing object from store 
     * @param parent reference to parent
     * @param alias alias for the object
     * 
     */
    public OmJmsTransport(OmStoreItem parent, String alias) {
        super(parent, alias, CID);
    }
    
    /**
     * @return the type
     * @see BCTransport#getFlavor()
     */
    public BCTransportType getFlavor() {
        return BCTransportType.JMS; 
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.cfg.common.BCTransport#isRoutable(boolean)
     */
    public boolean isRoutable(boolean forPublic) {
        // Routable only when the route is not for public use.
        return !forPublic;
    }
    
    /**
     * This transport defines no routing attributes, so callers receive null rather than an empty
     * array.
     */
    public IRADescriptor[] getRoutingAttributeNames() {
        return null;
    }
    
    /**
     * @return the value for ContextFactory
     * @see IJmsTransport#getJndiContextFactory()
     */
    public String getJndiContextFactory() {
        return asString("jndiContextFactory");
    }
    
    /**
     * @param fact the value for jndiContextFactory
     * @see IJmsTransport#setJndiContextFactory(java.lang.String)
     */
    public void setJndiContextFactory(String fact) {
        setProperty("jndiContextFactory", fact);
    }
    
    
    /**
     * @return the value for QueueConnectionFactory
     * @see IJmsTransport#getQueueConnFactory()
     */
    public String getQueueConnFactory() {
        return asString("queueConnFactory");
    }
    
    /**
     * @param conn new connection factory name
     * @see IJmsTransport#setQueueConnFactory(java.lang.String)
     */
    public void setQueueConnFactory(String conn) {
        setProperty("queueConnFactory", conn);
    }
    
    /**
     * @return the value for TopicConnectionFactory
     * @see IJmsTransport#getTopicConnFactory()
     */
    public String getTopicConnFactory() {
        return asString("topicConnFactory");
    }

    /**
     * @param conn new connection factory name
     * @see IJmsTransport#setTopicConnFactory(java.lang.String)
     */
    public void setTopicConnFactory(String conn) {
        setProperty("topicConnFactory", conn);
    }

    /**
     * @return the JNDI name for the JMS queue / topic name
     * @see IJmsTransport#getJndiName()
     */
    public String getJndiName() {
        return asString("jndiName");
    }
    
    /**
     * @param name the value for JndiName
     * @see IJmsTransport#setJndiName(java.lang.String)
     */
    public void setJndiName(String name) {
        setProperty("jndiName", name);
    }
    
    /**
     * @return the user name for connecting to the JMS server
     * @see IJmsTransport#getJmsUsername()
     */
    public String getJmsUsername() {
        return asString("jmsUserName");
    }
    
    /**
     * @param user the user name for connecting to the JMS server
     * @see IJmsTransport#setJmsUsername(java.lang.String)
     */
    public void setJmsUsername(String user) {
        setProperty("jmsUserName", user);
    }
    
    /**
     * @return the cleartext JMS password
     * @see IJmsTransport#getJmsPassword()
     */
    public String getJmsPassword() {
        // Any failure while reading the password is rethrown as BCSecurityException. No throws
        // clause is declared, so callers see it as unchecked.
        try {
            return asString("jmsPassword");
        } catch (Exception e) {
            throw new BCSecurityException(e);
        }
    }
    
    /**
     * @param pwd the JMS password
     * @see IJmsTransport#setJmsPassword(java.lang.String)
     */
    public void setJmsPassword(String pwd) {
        // Failures while storing the password are wrapped the same way as on read.
        try {
            setProperty("jmsPassword", pwd);
        } catch (Exception e) {
            throw new BCSecurityException(e);
        }
    }
    
    /**
     * @return the cleartext JNDI password
     * @see IJmsTransport#getJndiPassword()
     */
    public String getJndiPassword() {
        try {
            return asString("jndiPassword");
        } catch (Exception e) {
            throw new BCSecurityException(e);
        }
    }
    
    /**
     * @param pwd the JNDI password
     * @see IJmsTransport#setJndiPassword(java.lang.String)
     */
    public void setJndiPassword(String pwd) {
        try {
            setProperty("jndiPassword", pwd);
        } catch (Exception e) {
            throw new BCSecurityException(e);
        }
    }
    
    /**
     * @return the url
     * @see IJmsTransport#getJndiContextUrl()
     */
    public String getJndiContextUrl()  {
        return asString("jndiContextURL");
    }    
    
    /**
     * @param url the value for jmsContextUrl
     * @see IJmsTransport#setJndiContextUrl(java.lang.String)
     */
    public void setJndiContextUrl(String url) {
        setProperty("jndiContextURL", url);
    }
    
    /**
     * @return flag to indicate if ssl is to be used.
     * @see IJmsTransport#isUseSSL()
     */
    public boolean isUseSSL() {
        return asBool("useSSL");
    }

    /**
     * @param use flag to set
     * @see IJmsTransport#setUseSSL(boolean)
     */
    public void setUseSSL(boolean use) {
        setProperty("useSSL", use);
    }


    /**
     * @return is tracing enabled
     * @see IJmsTransport#isTrace()
     */
    public boolean isTrace() {
        return asBool("useTrace");
    }

    /**
     * @param trace flag to set
     * @see IJmsTransport#setTrace(boolean)
     */
    public void setTrace(boolean trace) {
        setProperty("useTrace", trace);
    }
    
    /**
     * @return is debug log enabled
     * @see IJmsTransport#isDebug()
     */
    public boolean isDebug() {
        return asBool("useDebug");
    }

    /**
     * @param debug flag to set
     * @see IJmsTransport#setDebug(boolean)
     */
    public void setDebug(boolean debug) {
        setProperty("useDebug", debug);
    }

    /**
     * @return the value of verify host flag
     * @see IJmsTransport#isVerifyHost()
     */
    public boolean isVerifyHost() {
        return asBool("verifyHost");
    }

    /**
     * @param verify  flag to set
     * @see IJmsTransport#setVerifyHost(boolean)
     */
    public void setVerifyHost(boolean verify) {
        setProperty("verifyHost", verify);
    }

    /**
     * @return the name of the expected host
     * @see IJmsTransport#getExpectedHost()
     */
    public String getExpectedHost() {
        return asString("expectedHost");
    }

    /**
     * @param expectedHost the name of the expected host
     * @see IJmsTransport#setExpectedHost(java.lang.String)
     */
    public void setExpectedHost(String expectedHost) {
        setProperty("expectedHost", expectedHost);
    }

    /**
     * @return the value for if only to allow strong ciphers
     * @see IJmsTransport#isStrongCiphersOnly()
     */    
    public boolean isStrongCiphersOnly() {
        return asBool("strongCipherOnly");
    }

    /**
     * @param strongOnly the value of the flag
     * @see IJmsTransport#setStrongCiphersOnly(boolean)
     */
    public void setStrongCiphersOnly(boolean strongOnly) {
        setProperty("strongCipherOnly", strongOnly);
    }

    /**
     * @return the remote server certificate
     * @see IJmsTransport#getRemoteServerIdentity()
     */    
    public ICertificateCredential getRemoteServerIdentity() {
        return (ICertificateCredential)getCert();
    }
    
    /**
     * @param cred the certificate for the remote server
     * @see IJmsTransport#setRemoteServerIdentity(com.tibco.ax.fw.cfg.keys.ICertificateCredential)
     */    
    public void setRemoteServerIdentity(ICertificateCredential cred) {
        // The credential must be an OmKeyStoreItem, or the cast throws ClassCastException. It is
        // recorded twice, as the certificate link and as a named property. A null passes the cast.
        setCert((OmKeyStoreItem)cred);
        setProperty("SSLServerCredentialName", cred);
    }

    /**
     * @return the client (own) identity 
     * @see IJmsTransport#getAuthenticationIdentity()
     */    
    public IPrivateKeyCredential getAuthenticationIdentity() {
        return (IPrivateKeyCredential)getKey();
    }
    
    /**
     * @param cred the client (own) identity 
     * @see IJmsTransport#setAuthenticationIdentity(com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential)
     */    
    public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
        // Same rule as setRemoteServerIdentity: the credential must be an OmKeyStoreItem, and it
        // is stored both as the key link and as a property.
        setKey((OmKeyStoreItem)cred);
        setProperty("authenticationCredentialName", cred);
    }

    /**
     * @param pwd the client (own) password
     * @see IJmsTransport#setIdentityPassword(java.lang.String)
     */    
    public void setIdentityPassword(String pwd) {
        setProperty("identityPassword", pwd);
    }

    /**
     * @return the client (own) password
     * @see IJmsTransport#getIdentityPassword()
     */    
    public String getIdentityPassword() {
        return asString("identityPassword");
    }

    /**
     * @return the reconnect flag
     * @see IJmsTransport#isReconnectEnabled()
     */    
    public boolean isReconnectEnabled() {
        return asBool("reconnectEnabled");
    }
    
    /**
     * @param reconnect the reconnect flag
     * @see IJmsTransport#setReconnectEnanbled(boolean)
     */    
    public void setReconnectEnanbled(boolean reconnect) {
        // The method name is part of IJmsTransport, so renaming it means changing the interface
        // too.
        setProperty("reconnectEnabled", reconnect);
    }

    public int getReconnectMaxDuration() {
        return asInt("reconnectDuration");
    }

    public void setReconnectMaxDuration(int maxDuration) {
        setProperty("reconnectDuration", maxDuration);
    }

    /**
     * @param store
     * @see OmChannelInfo#preSave(com.tibco.ax.fw.store.SOStore)
     */
    public void preSave(SOStore store) {
        // Validation runs before super.preSave, so a rejected configuration is never passed on for
        // saving.
        String contextFactory = getJndiContextFactory();
        boolean ssl = isUseSSL();
        
        //SSL is only allowed with the TIBCO EMS provider
        if (!"com.tibco.tibjms.naming.TibjmsInitialContextFactory".equals(contextFactory) && ssl)
            throw new BCRuntimeException("Secure JMS transport can only be used with the TIBCO EMS provider");
        
        super.preSave(store);
    }
    
    /**
     * @see OmChannelInfo#exp(org.w3c.dom.Element, com.tibco.ax.fw.impl.xi.ngix.XDesc)
     */
    public Element exp(Element element, XDesc descr) throws B2BException {
 
        Element rootElem = getExportRoot(element, "JmsTransport");
        
        rootElem.setAttribute("queueConnFactory", getQueueConnFactory());
        rootElem.setAttribute("jndiContextFactory", getJndiContextFactory());
        rootElem.setAttribute("topicConnFactory", getTopicConnFactory());
        rootElem.setAttribute("jndiName", getJndiName());     
        rootElem.setAttribute("jmsUserName", getJmsUsername());
        rootElem.setAttribute("jndiContextURL", getJndiContextUrl());
        // Both passwords are read as cleartext and written through encodeClearText, so the export
        // carries the encoded form.
        rootElem.setAttribute("jndiPassword", MiscUtil.encodeClearText(getJndiPassword()));
        rootElem.setAttribute("jmsPassword", MiscUtil.encodeClearText(getJmsPassword()));
        // The reconnect duration is written as a decimal string, for example 30 becomes "30".
        rootElem.setAttribute("reconnectDuration", Integer.toString(getReconnectMaxDuration()));
        
        // Booleans are written as the literal strings "true" and "false".
        rootElem.setAttribute("useSSL", isUseSSL() ? "true" : "false");
        rootElem.setAttribute("verifyHost", isVerifyHost() ? "true" : "false");
        ICertificateCredential cred = getRemoteServerIdentity();
        // The credential name is written only when a server certificate is set. Otherwise the
        // attribute is absent.
        if (null != cred) {
        	rootElem.setAttribute("SSLServerCredentialName",cred.getName());
        }
        rootElem.setAttribute("expectedHost", getExpectedHost());
        rootElem.setAttribute("strongCipherOnly", isStrongCiphersOnly() ? "true" : "false");
        rootElem.setAttribute("useTrace", isTrace() ? "true" : "false");
       
        // Common attributes are added before the element is attached to the parent.
        defaultExport(rootElem, descr);
        // With a null parent, the element is returned detached and the caller must attach it.
        if (element != null)
            element.appendChild(rootElem);
        
        return rootElem;
    }
}
