/*
 * Configures an AS2 transport over HTTP on top of the HTTP transport, adding AS2 sender and
 * receiver ids, receipt, signing, encryption and compression settings. Each setting is a named
 * property read through the inherited asString, asBool or asLong and written through setProperty.
 * getSignScheme and getRSAEncryptionScheme return defaults when their property has no length. exp
 * copies the inherited HTTP settings and these AS2 settings into an AS2HttpTransport XML element
 * and then passes it to defaultExport. The protected constructors let a subclass reuse all of this
 * under its own type id.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCAS2Constant;
import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import org.w3c.dom.Element;

public class OmAS2HttpTransport extends OmHttpTransport implements IAS2HttpTransport {

    /**
     * Text form of AS2_HTTP, used as the type id by the two public constructors.
     */
    public static final String CID = BCTransportType.AS2_HTTP.toString();

    public OmAS2HttpTransport() {
        this(CID);
    }

    public OmAS2HttpTransport(OmStoreItem p, String alias) {
        this(p, alias, CID);
    }

    /**
     * Subclasses call this and the next constructor with their own cid, so they share every
     * property key and accessor defined here but register under a different type id.
     */
    protected OmAS2HttpTransport(String cid) {
        super(cid);
    }

    protected OmAS2HttpTransport(OmStoreItem p, String alias, String cid) {
        super(p, alias, cid);
    }

    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.AS2_HTTP;
    }

    @Override
    public IRADescriptor[] getRoutingAttributeNames() {
        IRADescriptor[] l1 = super.getRoutingAttributeNames();
        // These two AS2 header names are turned into AS2_HTTP descriptors and merged with the
        // inherited HTTP routing attributes.
        String[] atts = new String[] { "public.routing.http.msg.as2from", "public.routing.http.msg.as2to" };
        IRADescriptor[] l2 = buildDescriptors(BCTransportType.AS2_HTTP, atts);
        return mergeAtts(l1, l2);
    }

    @Override
    public String getReturnReceiptUrl() {
        return asString("httpReturnReceiptURL");
    }

    @Override
    public void setReturnReceiptUrl(String url) {
        setProperty("httpReturnReceiptURL", url);
    }

    @Override
    public String getAS2From() {
        return asString("httpAs2From");
    }

    @Override
    public void setAS2From(String from) {
        setProperty("httpAs2From", from);
    }

    @Override
    public String getAS2To() {
        return asString("httpAs2To");
    }

    @Override
    public void setAS2To(String to) {
        setProperty("httpAs2To", to);
    }

    @Override
    public String getMimeSubject() {
        return asString("httpMimeSubject");
    }

    @Override
    public void setMimeSubject(String s) {
        setProperty("httpMimeSubject", s);
    }

    @Override
    public boolean getNRR() {
        return asBool("httpIsNRRequired");
    }

    @Override
    public void setNRR(boolean nr) {
        setProperty("httpIsNRRequired", Boolean.toString(nr));
    }

    @Override
    public boolean getSign() {
        return asBool("httpCanSign");
    }

    @Override
    public void setSign(boolean sign) {
        setProperty("httpCanSign", Boolean.toString(sign));
    }

    @Override
    public BCConstants.SignScheme getSignScheme() {

        // With no stored value the scheme falls back to RSA. Otherwise hyphens are removed before
        // the enum lookup, so a stored "X-Y" is looked up as XY. Stored "RSA" yields
        // SignScheme.RSA. Enum valueOf throws IllegalArgumentException when no constant has that
        // name.
        String s = asString("signChoice");
        if (!StringUtil.noLength(s))
            return BCConstants.SignScheme.valueOf(s.replace("-",""));
        return BCConstants.SignScheme.RSA;
    }

    @Override
    public void setSignScheme(String signScheme) {
        // The value is upper-cased before it is stored, so "rsa" reads back as SignScheme.RSA.
        // signScheme must be non-null, or toUpperCase throws NullPointerException.
        setProperty("signChoice", signScheme.toUpperCase());
    }

    @Override
    public String getRSAEncryptionScheme() {
        // Returns the stored scheme text unchanged. When the property has no length it returns
        // "RSA-PKCS1-v1_5" instead; that default is not written back to the property.
        String s = asString("rsaEncryptionChoice");
        if (!StringUtil.noLength(s))
            return s;
        return "RSA-PKCS1-v1_5";
    }

    @Override
    public void setRSAEncryptionScheme(String encryptionScheme) {
        setProperty("rsaEncryptionChoice", encryptionScheme);
    }

    @Override
    public boolean getEncrypt() {
        return asBool("httpCanEncrypt");
    }

    @Override
    public void setEncrypt(boolean enc) {
        setProperty("httpCanEncrypt", Boolean.toString(enc));
    }

    @Override
    public boolean getCompress() {
        return asBool("httpCanCompress");
    }

    @Override
    public void setCompress(boolean cmp) {
        setProperty("httpCanCompress", Boolean.toString(cmp));
    }

    @Override
    public BCAS2Constant getCompressionChoice() {
        // Compression and receipt choices are stored as text via MiscUtil.nullToBlank and
        // converted back with BCAS2Constant.fromString on every read.
        return BCAS2Constant.fromString(asString("httpCompressionChoice"));
    }

    @Override
    public void setCompressionChoice(BCAS2Constant c) {
        setProperty("httpCompressionChoice", MiscUtil.nullToBlank(c));
    }

    @Override
    public BCAS2Constant getRequestReceipt() {
        return BCAS2Constant.fromString(asString("httpRequestReceipt"));
    }

    @Override
    public void setRequestReceipt(BCAS2Constant r) {
        setProperty("httpRequestReceipt", MiscUtil.nullToBlank(r));
    }

    @Override
    public long getReceiptTimeout() {
        return asLong("httpReceiptTimeout");
    }

    @Override
    public void setReceiptTimeout(long timeout) {
        setProperty("httpReceiptTimeout", Long.toString(timeout));
    }

    @Override
    public Element exp(Element element, XDesc desc) throws B2BException {

        // The exported attribute names for the AS2 settings, such as httpAs2From and
        // httpCanCompress, are the same keys the accessors use, so the export mirrors the stored
        // properties.
        Element rootElem = getExportRoot(element, "AS2HttpTransport");
        rootElem.setAttribute("host", getHost());
        rootElem.setAttribute("port", getPort());
        rootElem.setAttribute("username", getUsername());
        rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
        rootElem.setAttribute("useHTTPBasicAuthentication", getUserHttpBasicAuthentication() ? "true" : "false");
        rootElem.setAttribute("realm", getRealm());
        IUser u = getTrustedUser();
        // authuser is written only when a trusted user is set; otherwise the attribute is left out
        // entirely rather than written blank.
        if (u != null)
            rootElem.setAttribute("authuser", u.getDisplayName());
        rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
        rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
        rootElem.setAttribute("socketTimeout", Long.toString(getSocketTimeout()));
        rootElem.setAttribute("httpAs2From", getAS2From());
        rootElem.setAttribute("httpAs2To", getAS2To());
        rootElem.setAttribute("httpCanEncrypt", getEncrypt() ? "true" : "false");
        rootElem.setAttribute("httpIsNRRequired", getNRR() ? "true" : "false");
        rootElem.setAttribute("httpReceiptTimeout", Long.toString(getReceiptTimeout()));
        rootElem.setAttribute("httpMimeSubject", getMimeSubject());
        rootElem.setAttribute("httpCanSign", getSign() ? "true" : "false");
        // name() writes the enum constant name, so a stored value that contained hyphens is
        // exported without them.
        rootElem.setAttribute("signChoice", getSignScheme().name());
        rootElem.setAttribute("rsaEncryptionChoice", getRSAEncryptionScheme());
        rootElem.setAttribute("httpRequestReceipt", getRequestReceipt().toString());
        rootElem.setAttribute("httpReturnReceiptURL", getReturnReceiptUrl());
        rootElem.setAttribute("httpCompressionChoice", getCompressionChoice().toString());
        rootElem.setAttribute("httpCanCompress", getCompress() ? "true" : "false");
        rootElem.setAttribute("HTTP10Compatible", isHTTP10Compatible() ? "true" : "false");
        defaultExport(rootElem, desc);
        // The root is appended only to a non-null parent; it is returned in either case.
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }

}
