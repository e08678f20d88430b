/*
 * Models a shared-secret credential whose secret is the inherited password value. setms and clrms
 * rewrite the stored password either as a keyed Crypto.rename result or as encoded clear text, and
 * store it through setPasswordAsIs. setShadow records the shadow credential's id and timestamp
 * next to the superclass shadow state. exp writes the stored password value to the export element
 * as-is.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.ISharedSecretCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;

import java.util.Date;

import org.w3c.dom.Element;

public class OmSharedSecretCredential extends OmCredential implements
		ISharedSecretCredential {

	public static final String CID = "SCRED";

	public OmSharedSecretCredential() {
		super(CID);
	}

	public OmSharedSecretCredential(OmStoreItem store, String name) {
		super(store, name, CID);
	}

	public String getSecretAsString() {
		return getPasswordAsString();
	}

	public void setSecret(String s) {
		setPassword(s);
	}

	public BCCredentialType getFlavor() {
		return BCCredentialType.SHAREDSECRET;
	}

	public void setShadow(IKeyStoreItem cred, Date getby) {
		setShadow(cred, getby, false);
	}

	public void setShadow(IKeyStoreItem cred, Date getby, boolean nolapse) {
		getby = getby == null ? null : getby;
		super.setShadow(cred, getby, nolapse);
		// cred must not be null, because its oid is read right after the superclass call.
		setValue("shdwid", cred.getOidAsString());
		// The time is saved as epoch milliseconds in text, and only when a date is given.
		if (getby != null)
			setValue("shdwtime", String.valueOf(getby.getTime()));
	}

	protected void setms(byte[] aek) throws AXSecurityException {
		String ctext = Crypto.rename(getSecretAsString().toCharArray(),
				2, aek);
		// The result is stored without further transformation, so getSecretAsString must be called
		// before the value is replaced.
		setPasswordAsIs(ctext);
	}

	protected void clrms() throws AXSecurityException {
		String ctext = MiscUtil.encodeClearText(getSecretAsString());
		setPasswordAsIs(ctext);
	}

	// /////////////////////////////////////////////////////////////////////////
	// export
	// /////////////////////////////////////////////////////////////////////////

	public Element exp(Element anchor, XDesc desc) throws B2BException {
		Element e = getExportRoot(anchor, "SharedSecretCredential");
		// Exports the raw stored password value in whatever form setms or clrms last left it.
		e.setAttribute("secret", (String) getValue("password"));
		defaultExport(e, desc);
		// The element is returned in every case but is attached only when an anchor exists.
		if (anchor != null)
			anchor.appendChild(e);
		return e;
	}
}
