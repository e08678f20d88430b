package com.tibco.ax.fw.cfg.common;

/**
 * Adds inbound (IB) and outbound (OB) settings on top of IAS2HttpsTransport. The inbound
 * authentication mode is a free String with no allowed values listed here. The encryption-only,
 * recovery, compression and encryption settings are booleans read through get-prefixed getters.
 */
public interface IMFTExternalTransport extends IAS2HttpsTransport {

    /**
     * Set inbound authentication mode.
     *
     * @param mode inbound authentication mode
     */
    public void setIBAuthMode(String mode);

    /**
     * Get inbound authentication mode.
     *
     * @return inbound authentication mode
     */
    public String getIBAuthMode();
    
    /**
     * Set inbound encryption only.
     *
     * @param encrOnly inbound encryption only property
     */
    public void setIBEncrOnly(boolean encrOnly);
    
    /**
     * Get inbound encryption only.
     *
     * @return inbound encryption only property
     */
    public boolean getIBEncrOnly();
    
    /**
     * Set allow recovery.
     *
     * @param allowRecovery allowRecovery property
     */
    public void setOBAllowRecovery(boolean allowRecovery);
    
    /**
     * Get allow recovery.
     *
     * @return allow recovery property
     */
    public boolean getOBAllowRecovery();
    
    /**
     * Set outbound compression.
     *
     * @param compress outbound compression
     */
    public void setOBCompression(boolean compress);
    
    /**
     * Get outbound compression.
     * 
     * @return  outbound compression
     */
    public boolean getOBCompression();
    
    /**
     * Set outbound encryption.
     *
     * @param encrypt outbound encryption
     */
    public void setOBEncryption(boolean encrypt);
    
    /**
     * Get outbound encryption.
     * 
     * @return boolean outbound encryption
     */
    public boolean getOBEncryption();    
}
