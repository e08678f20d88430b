/*
 * Configuration object for an AS2 transport over HTTP. It extends OmHttpTransport with AS2
 * addressing (from and to), a MIME subject, a receipt URL, receipt options, and signing,
 * encryption and compression flags. Each value is a named string property, read through asString,
 * asBool or asLong and written through setProperty. exp writes the inherited HTTP settings and
 * these AS2 settings as attributes of an AS2HttpTransport XML element. Subclasses pass their own
 * class id through the protected constructors, as OmAS2HttpsTransport does.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCAS2Constant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import org.w3c.dom.Element;

public class OmAS2HttpTransport extends OmHttpTransport
	implements IAS2HttpTransport {

	/**
	 * Default class id, the string form of AS2_HTTP. Subclasses replace it through the protected
	 * constructors.
	 */
	public static final String CID =
		BCTransportType.AS2_HTTP.toString();

	public OmAS2HttpTransport() {
		this(CID);
	}

	public OmAS2HttpTransport(OmStoreItem storeItem, String alias) {
		this(storeItem, alias, CID);
	}

	/**
	 * These constructors let a subclass keep the AS2 HTTP behaviour while registering under a
	 * different class id.
	 */
	protected OmAS2HttpTransport(String cid) {
		super(cid);
	}

	protected OmAS2HttpTransport(
		OmStoreItem storeItem,
		String alias,
		String cid) {
		super(storeItem, alias, cid);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.AS2_HTTP;
	}

	/**
	 * Adds the two AS2 routing names, for the from and to identifiers, to the names inherited from
	 * the HTTP transport before merging the two descriptor lists.
	 */
	public IRADescriptor[] getRoutingAttributeNames() {
		IRADescriptor[] inherited = super.getRoutingAttributeNames();
		String[] atts =
			{
				"public.routing.http.msg.as2from",
				"public.routing.http.msg.as2to",
		};
		IRADescriptor[] own = buildDescriptors(BCTransportType.AS2_HTTP, atts);
		return mergeAtts(inherited, own);
	}

	public String getReturnReceiptUrl() {
		return asString("httpReturnReceiptURL");
	}

	public void setReturnReceiptUrl(String url) {
		setProperty("httpReturnReceiptURL", url);
	}

	public String getAS2From() {
		return asString("httpAs2From");
	}

	public void setAS2From(String from) {
		setProperty("httpAs2From", from);
	}

	public String getAS2To() {
		return asString("httpAs2To");
	}

	public void setAS2To(String to) {
		setProperty("httpAs2To", to);
	}

	public String getMimeSubject() {
		return asString("httpMimeSubject");
	}

	public void setMimeSubject(String subject) {
		setProperty("httpMimeSubject", subject);
	}

	/**
	 * The non-repudiation flag is read from httpIsNRRequired, the same name exp uses for the
	 * attribute.
	 */
	public boolean getNRR() {
		return asBool("httpIsNRRequired");
	}

	public void setNRR(boolean nrr) {
		// Booleans are stored as the text "true" or "false", which asBool reads back.
		setProperty(
			"httpIsNRRequired",
			Boolean.toString(nrr));
	}

	public boolean getSign() {
		return asBool("httpCanSign");
	}

	public void setSign(boolean sign) {
		setProperty(
			"httpCanSign",
			Boolean.toString(sign));
	}

	public boolean getEncrypt() {
		return asBool("httpCanEncrypt");
	}

	public void setEncrypt(boolean enc) {
		setProperty(
			"httpCanEncrypt",
			Boolean.toString(enc));
	}

	public boolean getCompress() {
		return asBool("httpCanCompress");
	}

	public void setCompress(boolean compress) {
			setProperty(
			"httpCanCompress",
			Boolean.toString(compress));
	}

	/**
	 * Compression choice and receipt request are both kept as the text of a BCAS2Constant and
	 * rebuilt with fromString when read.
	 */
	public BCAS2Constant getCompressionChoice() {
		return BCAS2Constant.fromString(
			asString("httpCompressionChoice"));
	}

	public void setCompressionChoice(BCAS2Constant choice) {
		setProperty(
			"httpCompressionChoice",
			MiscUtil.nullToBlank(choice));
	}

	public BCAS2Constant getRequestReceipt() {
		return BCAS2Constant.fromString(
			asString("httpRequestReceipt"));
	}

	public void setRequestReceipt(BCAS2Constant receipt) {
		setProperty(
			"httpRequestReceipt",
			MiscUtil.nullToBlank(receipt));
	}

	/**
	 * The timeout is kept as decimal text; for example setReceiptTimeout(300) stores "300" and
	 * asLong turns it back into 300.
	 */
	public long getReceiptTimeout() {
		return asLong("httpReceiptTimeout");
	}

	public void setReceiptTimeout(long timeout) {
		setProperty(
			"httpReceiptTimeout",
			Long.toString(timeout));
	}

	/**
	 * Builds an AS2HttpTransport root from the HTTP connection settings followed by the AS2
	 * settings. It then applies defaultExport, appends the root to the parent when one is given,
	 * and returns it either way.
	 */
	public Element exp(Element element, XDesc desc) throws B2BException {
		Element rootElem = getExportRoot(element, "AS2HttpTransport");
		rootElem.setAttribute("host", getHost());
		rootElem.setAttribute("port", getPort());
		rootElem.setAttribute("username", getUsername());
		// The password is written through MiscUtil.encodeClearText rather than as the raw stored
		// text.
		rootElem.setAttribute(
			"password",
			MiscUtil.encodeClearText(getPassword()));
		rootElem.setAttribute(
			"useHTTPBasicAuthentication",
			getUserHttpBasicAuthentication() ? "true" : "false");
		rootElem.setAttribute("realm", getRealm());

		// The authuser attribute is written only when a trusted user is set, using that user's
		// display name; with no trusted user the attribute is left out.
		IUser user = getTrustedUser();
		if (user != null)
			rootElem.setAttribute("authuser", user.getDisplayName());

		rootElem.setAttribute(
			"retryCount",
			Long.toString(getRetryCount()));
		rootElem.setAttribute(
			"retryInterval",
			Long.toString(getRetryInterval()));
		rootElem.setAttribute(
			"socketTimeout",
			Long.toString(getSocketTimeout()));
		// From here on, the AS2 attribute names match the property keys the getters read, so the
		// exported XML uses the same names as the stored configuration.
		rootElem.setAttribute(
			"httpAs2From",
			getAS2From());
		rootElem.setAttribute("httpAs2To", getAS2To());
		rootElem.setAttribute(
			"httpCanEncrypt",
			getEncrypt() ? "true" : "false");
		rootElem.setAttribute(
			"httpIsNRRequired",
			getNRR() ? "true" : "false");
		rootElem.setAttribute(
			"httpReceiptTimeout",
			Long.toString(getReceiptTimeout()));
		rootElem.setAttribute(
			"httpMimeSubject",
			getMimeSubject());
		rootElem.setAttribute(
			"httpCanSign",
			getSign() ? "true" : "false");
		rootElem.setAttribute(
			"httpRequestReceipt",
			getRequestReceipt().toString());
		rootElem.setAttribute(
			"httpReturnReceiptURL",
			getReturnReceiptUrl());
		rootElem.setAttribute(
			"httpCompressionChoice",
			getCompressionChoice().toString());
		rootElem.setAttribute(
			"httpCanCompress",
			getCompress() ? "true" : "false");

		// defaultExport runs after every transport attribute has been set on the root.
		defaultExport(rootElem, desc);

		if (element != null)
			element.appendChild(rootElem);

		return rootElem;
	}

}
