package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * EBICS Transport
 */
public interface IEbicsTransport extends IChannelInfo {
    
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
     * Returns the current host identity, which is a IPrivateKeyCredential
     * @return the current host identity
     */
    public IPrivateKeyCredential getHostIdentity();
    
    /**
     * Sets the host identity
     * @param hostIdentity the new host identity
     */
    public void setHostIdentity(IPrivateKeyCredential hostIdentity);
    
    
    /**
     * Gets the URL of the remote EBICS server
     * @return the URL of the remote EBICS server
     */
    public String getURL();
    
    /**
     * Sets the URL of the remote EBICS server
     * @param url  the URL of the remote EBICS server
     */
    public void setURL(String url);
    
    /**
     * Sets the socket timeout
     * @param socketTimeout the socket timeout value
     */
    public void setScoketTimeout(int socketTimeout);
    
    /**
     * Gets the socket timeout
     * @return the socket timeout value
     */
    public int getSocketTimeout();
}
