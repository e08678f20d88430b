package com.tibco.ax.fw.crypto;

/**
 * This is a wrapper interface for returning encoded data to the caller.
 */
public interface IMacEnabled {

    /**
     * Returns the encoded data.
     * 
     * @return a byte array representing the encoded data.
     */
    public byte[] getEncoded();
}
