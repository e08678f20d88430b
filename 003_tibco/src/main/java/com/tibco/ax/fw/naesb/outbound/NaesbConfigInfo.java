package com.tibco.ax.fw.naesb.outbound;

import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;

/**
 * <code> NaesbConfigInfo </code> - Outbound configuration info for the NAESB message.
 *
 */
public class NaesbConfigInfo extends MIMEConfigInfo {

    String mNaesbVersion;
    boolean receiptSignatureRequired;
    /**
     * Filled only after packaging, from the length of the built multipart form. Until then it
     * stays 0.
     */
    long mContentLength;

    /**
     * Constructor
     */
    public NaesbConfigInfo () {
        super();
        // Called from the constructor, so an override of _initNaesbVersion runs before the
        // subclass's own field initializers.
        _initNaesbVersion();
    }

    /**
     * Initializes NAESB version.
     */
    protected void _initNaesbVersion () {
        // Default version for every new instance. setNaesbVersion replaces it, and the value is
        // sent as the "version" form field.
        mNaesbVersion = "2.0";
    }

    /**
     * Gets NAESB version.
     *
     * @return      returns the  NAESB version mNaesb_Version.
     */
    public String getNaesbVersion() {
        return mNaesbVersion;
    }

    /**
     * Sets NAESB version.
     * @param       mNaesb_Version  The  NAESB version as String.
     */
    public void setNaesbVersion(String mNaesb_Version) {
        mNaesbVersion = mNaesb_Version;
    }

    /**
     * @return Returns the receiptSignatureRequired.
     */
    public boolean isReceiptSignatureRequired() {
        return receiptSignatureRequired;
    }

    /**
     * @param receiptSignatureRequired The receiptSignatureRequired to set.
     */
    public void setReceiptSignatureRequired(boolean receiptSignatureRequired) {
        this.receiptSignatureRequired = receiptSignatureRequired;
    }

    /**
     * @param lval The mContentLength value to set
    */
    public void setContentLength(long lval) {
        mContentLength = lval;
    }

    public long getContentLength() {
        return mContentLength;
    }

    /**
     * For transports like HTTP, VAN transport that deal with URLs as destination
     * addresses, the habit is to prepend 'address type'.  This is to remove
     * such prefixes
     */
    public String getURL(String val) {
        String url = super.getURL(null); // extract url w/o prefix
        if (url.startsWith("mailto:"))  // mailto prefix
            url = url.substring(7);
        return url;
    }
}
