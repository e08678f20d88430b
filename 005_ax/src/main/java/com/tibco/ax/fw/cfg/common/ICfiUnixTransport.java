package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * Re-declares the four identity accessors of ICfiTransport with identical signatures, so they add
 * no new contract. getPermissions is the only new member and corresponds to the
 * "UnixFilePermissions" key.
 */
public interface ICfiUnixTransport extends ICfiTransport {	    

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
     * Returns unix file permissions 
     * @return unix file permissions 
     */
    public String getPermissions();     
}
