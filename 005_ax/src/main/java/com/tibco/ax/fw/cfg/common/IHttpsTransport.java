package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * HTTPS Transport
 */
public interface IHttpsTransport extends IHttpTransport {
    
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
     * returns the key used to authenticate to the client.
     * @return the key used to authenticate to the client.
     */
    public IPrivateKeyCredential getHostIdentity();
    
    /**
     * Sets the key used to authenticate to the client.
     * @param hostIdentity the key used to authenticate to the client.
     */
    public void setHostIdentity(IPrivateKeyCredential hostIdentity);
    
    /**
     * Gets the required client authentication property
     * @return boolean value that indicates whether client authentication is required
     */
    public boolean getRequiredClientAuthentication();
    
    /** 
     * Is session cache disabled.
     *
     */
    public boolean isSessionCacheDisabled();

    /**
     * Set session cache disabled.
     * 
     * @param disabled session cache disabled
     */
    public void setSessionCacheDisabled(boolean disabled);

    
    /**
     * Sets the grade of the ciphers 
     * @param cipherGrade the cipher grade 
     */
    public void setCipherGrade(BCHttpsCiphersConstant cipherGrade);
    
    /**
     * Gets the grade of the ciphers 
     * @see BCHttpsCiphersConstant
     * @return the cipher grade 
     */
    public BCHttpsCiphersConstant getCipherGrade();
    

    /** 
     * Can use TLS.
     * 
     * @return can use TLS
     */
    public boolean canUseTLS();
    
    /**
     * Set use TLS.
     * 
     * @param useTLS
     */
    public void setUseTLS(boolean useTLS);
    
    /** 
     * Can use SSL.
     * 
     * @return can use SSL
     */
    public boolean canUseSSL();
    
    /**
     * Set use SSL.
     * 
     * @param useSSL
     */
    public void setUseSSL(boolean useSSL);

    /**
     * Set tls version.
     * 
     * @param version the version
     */
    public void setTLSVersion(BCHttpsTLSVersionConstant version);
    
    /**
     * Get tls version.
     * 
     * @return the version
     */
    public BCHttpsTLSVersionConstant getTLSVersion();
}
