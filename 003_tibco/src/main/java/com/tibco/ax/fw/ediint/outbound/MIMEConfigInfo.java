/*
 * Holds the settings of one MIME exchange as plain mutable fields, which the packaging code reads
 * through the IMIMEConfig methods: flags for signing, encryption, compression and receipts,
 * algorithm names, addresses, and transport and credential strings. The constructor gives defaults
 * only to the sign, encrypt and compress flags, the receipt request, the content type and the two
 * algorithm names. Every other field starts at the Java default of null, false or 0. Most flags
 * use an overloaded pair of methods with one name: the no-argument form reads the flag and the
 * one-argument form writes it. getURL is the only accessor with logic of its own.
 */
package com.tibco.ax.fw.ediint.outbound;

import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;

/**
 * Settings of one outbound or inbound MIME exchange.
 */
public class MIMEConfigInfo implements IMIMEConfig
{
    /**
     * Either absolute, meaning it contains a colon, or relative; getURL joins a relative value to
     * a caller-supplied prefix.
     */
    protected String mURL;
    protected boolean mSign;
    protected boolean mEncrypt;
    protected boolean mCompress;
    protected boolean mNRofReceipt;
    protected boolean mNRofRequest;
    protected boolean mBase64;
    protected boolean mAttachMessage;
    protected boolean mGzip;
    protected boolean mUseFilenameAsSubject;
    /**
     * OBMimeMessage.packageMessage compresses after signing when this value contains "after" in
     * any case. When it is null or anything else, it compresses before signing.
     */
    protected String mCompressionOrder;
    /**
     * createPayloadPart uses application/octet-stream when this is null, which is the same value
     * the constructor sets.
     */
    protected String mContentType;
    /**
     * Passed to SMIMEUtil.createBodyPart as the name of the main payload part. Attachment parts
     * take their own names.
     */
    protected String mContentDispFilename;
    /**
     * Passed with the SMTP user name and password to MimeEncoder.sEncode by
     * OBMimeMessage.encodeMessage.
     */
    protected String mEmailServerName;
    protected String mEncryptionAlgorithm;
    protected String mMessageDigestAlgorithm;
    /**
     * setReceiptHeaders also uses this as the Disposition-Notification-To value, writing the
     * literal "unknown" when it is null.
     */
    protected String mFromAddress;
    protected String mToAddress;
    /**
     * The default "None" makes setReceiptHeaders add no receipt headers. Otherwise "Signed"
     * without "Unsigned" adds signed-receipt options, and an "Async" prefix allows
     * Receipt-Delivery-Option.
     */
    protected String mReceiptRequest;
    /**
     * Sent as Receipt-Delivery-Option only when setReceiptHeaders is called with async true and
     * the receipt request starts with "Async".
     */
    protected String mReceiptRequestUrl;
    protected int mReceiptTimeout;
    /**
     * setMessageHeaders copies this to the Subject header only when it is not null.
     */
    protected String mSubject;
    protected String mProtocol;
    protected String mSMTPUserName;
    protected String mSMTPUserPassword;
    protected boolean mNeedBasicAuthHeader;
    protected String mBasicAuthName;
    protected String mBasicAuthPassword;
    protected String mProxyHost;
    protected String mProxyPort;
    protected String mProxyUser;
    protected String mProxyPassword;

    /**
     * The three false assignments match Java's default. The receipt request, content type and
     * algorithm names are the defaults that matter.
     */
    public MIMEConfigInfo()
    {
        mSign = false;
        mEncrypt = false;
        mCompress = false;
        mReceiptRequest = "None";
        mContentType = "application/octet-stream";
        // The same name serves SMIMEUtil.computeMIC, SMIMEUtil.sign and the signed-receipt micalg
        // option, so the MIC and the signature use one digest.
        mMessageDigestAlgorithm = "SHA1";
        // Handed as is to SMIMEUtil.encrypt when encryption is on and a partner certificate is
        // given.
        mEncryptionAlgorithm = "3DES";
    }

    public String getURL(String prefix)
    {
        if (prefix == null || mURL == null || mURL.indexOf(":") >= 0) {
            return mURL;
        }
        return prefix + mURL;
    }

    public void setURL(String url)
    {
        mURL = url;
    }

    public boolean signMessage()
    {
        return mSign;
    }

    public void signMessage(boolean val)
    {
        mSign = val;
    }

    public boolean encryptMessage()
    {
        return mEncrypt;
    }

    public void encryptMessage(boolean val)
    {
        mEncrypt = val;
    }

    public boolean compressMessage()
    {
        return mCompress;
    }

    public void compressMessage(boolean val)
    {
        mCompress = val;
    }

    public boolean NRofReceipt()
    {
        return mNRofReceipt;
    }

    public void NRofReceipt(boolean val)
    {
        mNRofReceipt = val;
    }

    public boolean NRofRequest()
    {
        return mNRofRequest;
    }

    public void NRofRequest(boolean val)
    {
        mNRofRequest = val;
    }

    /**
     * OBMimeMessage.encodingFor consults this only when isEmail is true. It then forces base64
     * instead of the encoding detected from the data.
     */
    public boolean base64Encode()
    {
        return mBase64;
    }

    public void base64Encode(boolean val)
    {
        mBase64 = val;
    }

    public boolean attachMessage()
    {
        return mAttachMessage;
    }

    public void attachMessage(boolean val)
    {
        mAttachMessage = val;
    }

    public boolean isGzip()
    {
        return mGzip;
    }

    /**
     * The setter shares the name isGzip with the getter. OBMimeMessage.isGzip delegates to the
     * getter.
     */
    public void isGzip(boolean val)
    {
        mGzip = val;
    }

    public boolean useFilenameAsSubject()
    {
        return mUseFilenameAsSubject;
    }

    public void setUseFilenameAsSubject(boolean val)
    {
        mUseFilenameAsSubject = val;
    }

    public String getCompressionOrder()
    {
        return mCompressionOrder;
    }

    public void setCompressionOrder(String val)
    {
        mCompressionOrder = val;
    }

    public String getContentType()
    {
        return mContentType;
    }

    public void setContentType(String val)
    {
        mContentType = val;
    }

    public String getContentDispFilename()
    {
        return mContentDispFilename;
    }

    public void setContentDispFilename(String val)
    {
        mContentDispFilename = val;
    }

    public String getEmailServerName()
    {
        return mEmailServerName;
    }

    public void setEmailServerName(String val)
    {
        mEmailServerName = val;
    }

    public String getEncryptionAlgorithm()
    {
        return mEncryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String val)
    {
        mEncryptionAlgorithm = val;
    }

    public String getMessageDigestAlgorithm()
    {
        return mMessageDigestAlgorithm;
    }

    public void setMessageDigestAlgorithm(String val)
    {
        mMessageDigestAlgorithm = val;
    }

    public String getFromAddress()
    {
        return mFromAddress;
    }

    public void setFromAddress(String val)
    {
        mFromAddress = val;
    }

    public String getToAddress()
    {
        return mToAddress;
    }

    public void setToAddress(String val)
    {
        mToAddress = val;
    }

    public String getReceiptRequest()
    {
        return mReceiptRequest;
    }

    public void setReceiptRequest(String val)
    {
        mReceiptRequest = val;
    }

    public String getReceiptRequestUrl()
    {
        return mReceiptRequestUrl;
    }

    public void setReceiptRequestUrl(String val)
    {
        mReceiptRequestUrl = val;
    }

    public int getReceiptTimeout()
    {
        return mReceiptTimeout;
    }

    public void setReceiptTimeout(int val)
    {
        mReceiptTimeout = val;
    }

    public String getSubject()
    {
        return mSubject;
    }

    public void setSubject(String val)
    {
        mSubject = val;
    }

    public String getProtocol()
    {
        return mProtocol;
    }

    public void setProtocol(String val)
    {
        mProtocol = val;
    }

    public String getSMTPUserName()
    {
        return mSMTPUserName;
    }

    public void setSMTPUserName(String val)
    {
        mSMTPUserName = val;
    }

    public String getSMTPUserPassword()
    {
        return mSMTPUserPassword;
    }

    public void setSMTPUserPassword(String val)
    {
        mSMTPUserPassword = val;
    }

    public boolean needBasicAuthHeader()
    {
        return mNeedBasicAuthHeader;
    }

    public void setNeedBasicAuthHeader(boolean val)
    {
        mNeedBasicAuthHeader = val;
    }

    public String getBasicAuthName()
    {
        return mBasicAuthName;
    }

    public void setBasicAuthName(String val)
    {
        mBasicAuthName = val;
    }

    public String getBasicAuthPassword()
    {
        return mBasicAuthPassword;
    }

    public void setBasicAuthPassword(String val)
    {
        mBasicAuthPassword = val;
    }

    public String getProxyHost()
    {
        return mProxyHost;
    }

    public String getProxyPort()
    {
        return mProxyPort;
    }

    public String getProxyUser()
    {
        return mProxyUser;
    }

    public String getProxyPassword()
    {
        return mProxyPassword;
    }

}
