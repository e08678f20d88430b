/*
 * Declares PGP settings as getter and setter pairs that a transport mixes in, as IFtpTransport
 * does alongside IChannelInfo.
 */
package com.tibco.ax.fw.cfg.common;

/**
 * Interface IPgpEnabledTransport
 * 
 * 
 */
public interface IPgpEnabledTransport {

    public boolean getPgpSign() ;
    public void setPgpSign(boolean sign);
    
    public boolean getPgpEnc() ;
    public void setPgpEnc(boolean enc) ;
    
    public boolean getPgpCompress() ;
    public void setPgpCompress(boolean compress) ;
    
    /**
     * The compression algorithm is a plain String, and no allowed names are declared here.
     */
    public String getPgpCompressionAlgo() ;
    public void setPgpCompressionAlgo(String compressAlgo) ;
    
    public boolean getPgpAsciiArmor() ;
    public void setPgpAsciiArmor(boolean asciiArmor) ;
    
    public boolean isRequirePgpProcessing() ;
    public void setRequirePgpProcessing(boolean requirePgpProcessing);
    
    public String getPgpInboundPolicy();
    public void setPgpInboundPolicy(String inboundPolicy);
}
