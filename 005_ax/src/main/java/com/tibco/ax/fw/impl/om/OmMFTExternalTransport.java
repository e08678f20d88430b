/*
 * Extends the AS2 HTTPS transport: it reports MFT_EXTERNAL as both its type id and its flavor, and
 * adds inbound and outbound options stored as string properties. Boolean options are written
 * through Boolean.toString as "true" or "false" and read back with asBool. The inbound
 * authentication mode is stored as whatever text it is given.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IMFTExternalTransport;

public class OmMFTExternalTransport extends OmAS2HttpsTransport 
implements IMFTExternalTransport {

    /**
     * Both constructors pass this id, so the stored type matches what getFlavor reports.
     */
    public final static String CID = BCTransportType.MFT_EXTERNAL.toString();

    public OmMFTExternalTransport() {
        super(CID);
    }

    public OmMFTExternalTransport(OmStoreItem parent, String alias) {
        super(parent, alias, CID);
    }

    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.MFT_EXTERNAL;
    }
    
    public void setIBAuthMode(String mode) {
        // The mode string is stored without validation and read back unchanged by getIBAuthMode.
        setProperty("inboundAuthenticationMode", mode);
    }
    
    public String getIBAuthMode(){
        return asString("inboundAuthenticationMode");
    }
    
    public void setIBEncrOnly(boolean encrOnly) {
        setProperty("inboundEncryptedOnly", Boolean.toString(encrOnly));
    }
    
    public boolean getIBEncrOnly(){
        return asBool("inboundEncryptedOnly");
    }
    
    public void setOBAllowRecovery(boolean allowRecovery) {
        setProperty("outboundAllowRecovery", Boolean.toString(allowRecovery));
    }
    
    public boolean getOBAllowRecovery(){
        return asBool("outboundAllowRecovery");
    }
    
    public void setOBCompression(boolean compress) {
        setProperty("outboundCompression", Boolean.toString(compress));
    }
    
    public boolean getOBCompression(){
        return asBool("outboundCompression");
    }
    
    public void setOBEncryption(boolean encrypt) {
        setProperty("outboundEncryption", Boolean.toString(encrypt));
    }
    
    public boolean getOBEncryption(){
        return asBool("outboundEncryption");
    }
}
