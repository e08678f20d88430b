/*
 * Describes one MIME exchange as paired accessors: packaging flags, receipt and non-repudiation
 * requests, content type and disposition filename, algorithms, addresses, SMTP, basic-auth and
 * proxy credentials, and the endpoint URL. The boolean flags mostly share one name for both sides,
 * so the no-argument form reads and the one-argument form writes. Most other settings use get and
 * set prefixes.
 */
package com.tibco.ax.fw.ediint.cfg;

/**
 * Settings of one MIME exchange (HTTP, e-mail): packaging, security, receipt and transport
 * settings. The same name serves as getter and, with an argument, as setter for the flags.
 */
public interface IMIMEConfig
{
    /**
     * @param prefix    Scheme put before a URL that has none, such as "http://"; null gives
     *                  the URL as set.
     */
    public String getURL(String prefix);
    /**
     * Takes the URL as given; getURL may put a scheme before it when it is read back.
     */
    public void setURL(String url);

    public boolean signMessage();
    public void signMessage(boolean val);
    public boolean encryptMessage();
    public void encryptMessage(boolean val);
    public boolean compressMessage();
    public void compressMessage(boolean val);
    public boolean NRofReceipt();
    public void NRofReceipt(boolean val);
    public boolean NRofRequest();
    public void NRofRequest(boolean val);
    public boolean base64Encode();
    public void base64Encode(boolean val);
    public boolean attachMessage();
    public void attachMessage(boolean val);
    public boolean isGzip();
    public void isGzip(boolean val);
    /**
     * This flag breaks the same-name pattern: it reads with a plain name and writes with a set
     * prefix.
     */
    public boolean useFilenameAsSubject();
    public void setUseFilenameAsSubject(boolean val);
    public String getCompressionOrder();
    public void setCompressionOrder(String val);
    public String getContentType();
    public void setContentType(String val);
    public String getContentDispFilename();
    public void setContentDispFilename(String val);
    public String getEmailServerName();
    public void setEmailServerName(String val);
    public String getEncryptionAlgorithm();
    public void setEncryptionAlgorithm(String val);
    public String getMessageDigestAlgorithm();
    public void setMessageDigestAlgorithm(String val);
    public String getFromAddress();
    public void setFromAddress(String val);
    public String getToAddress();
    public void setToAddress(String val);
    public String getReceiptRequest();
    public void setReceiptRequest(String val);
    public String getReceiptRequestUrl();
    public void setReceiptRequestUrl(String val);
    public int getReceiptTimeout();
    public void setReceiptTimeout(int val);
    public String getSubject();
    public void setSubject(String val);
    public String getProtocol();
    public void setProtocol(String val);
    public String getSMTPUserName();
    public void setSMTPUserName(String val);
    public String getSMTPUserPassword();
    public void setSMTPUserPassword(String val);
    /**
     * Like useFilenameAsSubject, it reads with a plain name and writes with a set prefix; the name
     * and password below go with it.
     */
    public boolean needBasicAuthHeader();
    public void setNeedBasicAuthHeader(boolean val);
    public String getBasicAuthName();
    public void setBasicAuthName(String val);
    public String getBasicAuthPassword();
    public void setBasicAuthPassword(String val);
    /**
     * Proxy settings have getters only, and the port is a String, unlike the int receipt timeout.
     */
    public String getProxyHost();
    public String getProxyPort();
    public String getProxyUser();
    public String getProxyPassword();
}
