package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

/**
 * Beyond the repeated identity accessors, adds dataset allocation settings keyed by the
 * CFI_TRANSPORT_ZOS_* constants. AllocPrimary, AllocSecondary, LRECL and BlockSize come back as
 * int, the rest as String. The primary allocation is documented as positive and the secondary as
 * any integer. AllocType may be "UNKNOWN" besides "TRACKS", "CYLINDERS" and "BLOCKS", so callers
 * must handle that case.
 */
public interface ICfiZOSTransport extends ICfiTransport {	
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
     * @return the method of allocation which can be "TRACKS", "CYLINDERS", "BLOCKS" or "UNKNOWN"
     */
    public String getAllocType();
    
    /**
     * @return the primary allocation value, a positive integer
     */
    public int getAllocPrimary();
    
    /**
     * @return the secondary allocation value, an integer
     */
    public int getAllocSecondary();
    
    /**
     * @return the record format which can be "F", "FA", "FB", "FBA", "FBM", "FM", "U", "V", "VA", "VB", "VBA", "VBM" or "VBS"
     */
    public String getRECFM();
    
    /**
     * @return the logical record length, an integer, in bytes
     */
    public int getLRECL();
    
    /**
     * @return the block size, an integer, in bytes
     */
    public int getBlockSize();
    
    /**
     * @return the unit name 
     */
    public String getUnit();
    
    /**
     * @return the volume name
     */
    public String getVolume();
    
    /**
     * @return the SMS Storage Class for the managed dataset
     */
    public String getStorageClass();
    
    /**
     * @return the SMS Data Class for a zOS managed dataset 
     */
    public String getDataClass();
    
    /**
     * @return the SMS Management Class for a zOS managed dataset
     */
    public String getMGTClass();
}
