/*
 * Configures an AS1 email transport as a subclass of the SMTP transport whose flavor is fixed to
 * AS1_EMAIL, and adds compression settings kept as string properties. Values are read and written
 * through inherited property helpers, so each getter returns whatever a setter or loaded
 * configuration last stored. exp writes the whole configuration, inherited SMTP values included,
 * as attributes of an AS1EmailTransport XML element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCAS1Constant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS1Transport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

public class OmAS1Transport extends OmSmtpTransport implements IAS1Transport {

    /**
     * Type id that both constructors pass to the superclass; it is the text form of AS1_EMAIL, the
     * same constant getFlavor returns.
     */
    public static final String CID = BCTransportType.AS1_EMAIL.toString();

    public OmAS1Transport() {
        super(CID);
    }

    public OmAS1Transport(OmStoreItem p, String alias) {
        super(p, alias, CID);
    }

    @Override
    public BCTransportType getFlavor() {
        return BCTransportType.AS1_EMAIL;
    }

    @Override
    public IRADescriptor[] getRoutingAttributeNames() {
        // AS1 adds no routing attribute names of its own: atts is empty, so the result is the
        // inherited descriptors merged with whatever buildDescriptors yields for no names.
        IRADescriptor[] l1 = super.getRoutingAttributeNames();
        String[] atts = new String[] {};
        IRADescriptor[] l2 = buildDescriptors(BCTransportType.AS1_EMAIL, atts);
        return mergeAtts(l1, l2);
    }

    @Override
    public boolean canCompress() {
        return asBool("SmtpCanCompress");
    }

    @Override
    public void setCompress(boolean b) {
        setProperty("SmtpCanCompress", Boolean.toString(b));
    }

    @Override
    public BCAS1Constant getCompressionChoice() {
        return BCAS1Constant.fromString(asString("SmtpCompressionChoice"));
    }

    @Override
    public void setCompressionChoice(BCAS1Constant s) {
        // Stored as text through MiscUtil.nullToBlank; getCompressionChoice turns that text back
        // into a constant with BCAS1Constant.fromString.
        setProperty("SmtpCompressionChoice", MiscUtil.nullToBlank(s));
    }

    @Override
    public Element exp(Element element, XDesc desc) throws B2BException {
        // Several attribute names here, such as SmtpCanCompress and SmtpCompressionChoice, are the
        // same keys the accessors use for their properties, so renaming a key also changes the
        // exported format.
        Element rootElem = getExportRoot(element, "AS1EmailTransport");
        rootElem.setAttribute("username", getUsername());
        rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));
        rootElem.setAttribute("smtpPopServer", getPop3());
        rootElem.setAttribute("pollingIntervalForSmtp", Long.toString(getPollingInterval()));
        rootElem.setAttribute("SmtpRequestReceipt", getRequestReceipt().toString());
        rootElem.setAttribute("smtpIsNRRequired", getNRRequired() ? "true" : "false");
        rootElem.setAttribute("SmtpSubject", getSubject());
        rootElem.setAttribute("SmtpCanEncrypt", getEncrypt() ? "true" : "false");
        rootElem.setAttribute("SmtpCanSendAttachment", getSendAttachment() ? "true" : "false");
        rootElem.setAttribute("SmtpReceiptTimeout", Long.toString(getReceiptTimeout()));
        rootElem.setAttribute("SmtpCanUseFilenameAsSubject", getUseFilenameAsSubject() ? "true" : "false");
        rootElem.setAttribute("SmtpCanSign", getSign() ? "true" : "false");
        rootElem.setAttribute("signChoice", getSignScheme().name());
        rootElem.setAttribute("rsaEncryptionChoice", getRSAEncryptionScheme());
        rootElem.setAttribute("SmtpCanBase64Encode", getBase64Encode() ? "true" : "false");
        rootElem.setAttribute("SmtpCanCompress", canCompress() ? "true" : "false");
        rootElem.setAttribute("SmtpCompressionChoice", getCompressionChoice().toString());
        defaultExport(rootElem, desc);
        // A detached root is still returned when no parent is given; only a non-null parent gets
        // the root appended.
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }

}
