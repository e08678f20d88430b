/*
 * Wraps a username and password credential for the key store. It turns the pair into a
 * SharedSecret, reports the password flavor and records shadow details. It also re-encodes the
 * stored password under a key or back to encoded clear text, and exports itself to an XML element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPasswordCredential;
import com.tibco.ax.fw.crypto.SharedSecret;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;

import java.util.Date;

import org.w3c.dom.Element;

public class OmPasswordCredential extends OmCredential implements IPasswordCredential
{
	public static final String CID = "PCRED";

	public OmPasswordCredential()
	{
		super(CID);
	}
	public OmPasswordCredential(OmStoreItem parent, String alias)
	{
		super(parent, alias, CID);
	}
	public SharedSecret getSharedSecret(String sreason)
	{
		SharedSecret retval;
		try
		{
			// Any failure while building the secret, including a null password, surfaces as an
			// unchecked BCSecurityException.
			retval = new SharedSecret(getUsername(), getPasswordAsString().toCharArray(), sreason);
		}
		catch (Exception e)
		{
			throw new BCSecurityException(e);
		}
		return retval;
	}
	public BCCredentialType getFlavor()
	{
		return BCCredentialType.PASSWORD;
	}
	public void setShadow(IKeyStoreItem cred, Date getby)
	{
		setShadow(cred, getby, false);
	}
	public void setShadow(IKeyStoreItem cred, Date getby, boolean ignoreTime)
	{
		getby = getby == null ? null : getby;
		super.setShadow(cred, getby, ignoreTime);
		// The shadow time and the shadow's oid are written only when a date is given; with a null
		// date, only the superclass handling runs.
		if (getby != null)
		{
			setValue("shdwtime", new Long(getby.getTime()));
			setValue("shdwid", cred.getOidAsString());
		}
	}

	@Override
	protected void setms(byte[] key) throws AXSecurityException
	{
		// Replaces the stored password with the form Crypto.rename produces under the given key,
		// written through setPasswordAsIs rather than setPassword.
		String encpwd = Crypto.rename(getPasswordAsString().toCharArray(), 2, key);
		setPasswordAsIs(encpwd);
	}
	@Override
	protected void clrms() throws AXSecurityException
	{
		setPasswordAsIs(MiscUtil.encodeClearText(getPasswordAsString()));
	}
	public Element exp(Element element, XDesc descr) throws B2BException
	{
		Element rootElem = getExportRoot(element, "PasswordCredential");
		rootElem.setAttribute("username", getUsername());
		// The password attribute takes getPassword(), the stored form, not the
		// getPasswordAsString() value.
		rootElem.setAttribute("password", getPassword());
		defaultExport(rootElem, descr);
		//add this to parent element
		if (element != null)
			element.appendChild(rootElem);
		return rootElem;
	}
}
