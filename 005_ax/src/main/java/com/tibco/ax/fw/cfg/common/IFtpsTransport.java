package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * FTPS Transport
 */
public interface IFtpsTransport extends IFtpTransport{
    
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
     * Sets the ftps secure mode
     * @param ftpsSecureMode BCFtpsConstant the ftps secure mode
     */
    public void setSecureMode(BCFtpsConstant ftpsSecureMode);
    
    /**
     * Gets the ftps secure mode
     * @return ftpsSecureMode BCFtpsConstant the ftps secure mode
     */
    public BCFtpsConstant getSecureMode();
}
