/*
 * Configuration object for an AS1 email transport: it builds on OmSmtpTransport, reports AS1_EMAIL
 * as its flavor and adds compression settings. Every setting lives as a named string property,
 * read with asBool or asString and written with setProperty. exp copies the current values into an
 * AS1EmailTransport XML element. The compression properties are stored under the same names they
 * are exported with, so the stored keys and the XML attributes line up.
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
	 * Class id handed to the superclass constructors; it is the string form of the AS1_EMAIL
	 * transport type, the same value getFlavor returns.
	 */
	public static final String CID =
		BCTransportType.AS1_EMAIL.toString();

	public OmAS1Transport() {
		super(CID);
	}

	public OmAS1Transport(OmStoreItem storeItem, String alias) {
		super(storeItem, alias, CID);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.AS1_EMAIL;
	}

	/**
	 * The local attribute list is empty, so the merged result holds only the descriptors inherited
	 * from the SMTP transport plus whatever buildDescriptors yields for no names.
	 */
	public IRADescriptor[] getRoutingAttributeNames() {
		IRADescriptor[] inherited = super.getRoutingAttributeNames();
		String[] atts =
			{
		};
		IRADescriptor[] own = buildDescriptors(BCTransportType.AS1_EMAIL, atts);
		return mergeAtts(inherited, own);
	}

	public boolean canCompress() {
		// The flag is kept as the text of Boolean.toString, so a property holding "true" reads
		// back as true.
		return asBool("SmtpCanCompress");
	}

	public void setCompress(boolean compress) {
		setProperty(
			"SmtpCanCompress",
			Boolean.toString(compress));
	}

	/**
	 * The stored text is turned back into a constant by BCAS1Constant.fromString, the reverse of
	 * the toString used when exporting.
	 */
	public BCAS1Constant getCompressionChoice() {
		return BCAS1Constant.fromString(
			asString("SmtpCompressionChoice"));
	}

	public void setCompressionChoice(BCAS1Constant choice) {
			setProperty(
				"SmtpCompressionChoice",
				MiscUtil.nullToBlank(choice));
	}

	/**
	 * Fills a new AS1EmailTransport root with the SMTP and compression settings, then applies
	 * defaultExport. The root is attached to the parent only when a parent is given; otherwise the
	 * caller gets back a detached element.
	 */
	public Element exp(Element element, XDesc desc) throws B2BException {
		Element rootElem = getExportRoot(element, "AS1EmailTransport");
		rootElem.setAttribute("username", getUsername());
		// The password is exported through MiscUtil.encodeClearText rather than as the raw stored
		// text.
		rootElem.setAttribute(
			"password",
			MiscUtil.encodeClearText(getPassword()));
		rootElem.setAttribute("smtpPopServer", getPop3());
		rootElem.setAttribute(
			"pollingIntervalForSmtp",
			Long.toString(getPollingInterval()));
		// The receipt-request setting comes from the inherited getter and is exported as its
		// toString form.
		rootElem.setAttribute(
			"SmtpRequestReceipt",
			getRequestReceipt().toString());
		rootElem.setAttribute(
			"smtpIsNRRequired",
			getNRRequired() ? "true" : "false");
		rootElem.setAttribute("SmtpSubject", getSubject());
		rootElem.setAttribute(
			"SmtpCanEncrypt",
			getEncrypt() ? "true" : "false");
		rootElem.setAttribute(
			"SmtpCanSendAttachment",
			getSendAttachment() ? "true" : "false");
		rootElem.setAttribute(
			"SmtpReceiptTimeout",
			Long.toString(getReceiptTimeout()));
		rootElem.setAttribute(
			"SmtpCanUseFilenameAsSubject",
			getUseFilenameAsSubject() ? "true" : "false");
		rootElem.setAttribute("SmtpCanSign", getSign() ? "true" : "false");
		rootElem.setAttribute(
			"SmtpCanBase64Encode",
			getBase64Encode() ? "true" : "false");
		rootElem.setAttribute(
			"SmtpCanCompress",
			canCompress() ? "true" : "false");
		rootElem.setAttribute(
			"SmtpCompressionChoice",
			getCompressionChoice().toString());

		// defaultExport runs after the transport-specific attributes, so everything it writes
		// lands on the same root element.
		defaultExport(rootElem, desc);

		if (element != null)
			element.appendChild(rootElem);

		return rootElem;
	}

}
