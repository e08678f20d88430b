/*
 * Read-only view of a parsed token: its name, description and raw blob, its parameters keyed by
 * ParamName, and typed accessors for ports, bindings, install and RV settings; Utils.readGsToken
 * builds one from a blob.
 */
package com.tibco.ax.fw.crypto.token;

import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public interface IToken {
	public String getName();

	public String getDescription();

	public byte[] getBlob();

	/**
	 * ParamName does not override equals or hashCode, so keys must be the shared constants, which
	 * readResolve also returns after deserialization.
	 */
	public IParam getParam(ParamName name);

	public Map<ParamName, IParam> getParams();

	public String getPublicBindingAddress();

	public String getSystemBindingAddress();

	public int getJmxPort() throws B2BException;

	public int getDttpPort() throws B2BException;

	public Map getJMSProps() throws B2BException;

	public String getInstallPrefix() throws B2BException;

	public String getInstallName() throws B2BException;

	public String getTokenType() throws B2BException;

	public void validate() throws B2BException;

	public List<IParam> getPolicyParams();

	public boolean hasPolicies();

	public boolean isSecured();

	public String getSecurityVendor();

	public Element exp(final Element tknNode, final XDesc xDesc)
			throws B2BException;

	public String getRvDaemon() throws B2BException;

	public String getRvService() throws B2BException;

	public String getRvNetwork() throws B2BException;
}
