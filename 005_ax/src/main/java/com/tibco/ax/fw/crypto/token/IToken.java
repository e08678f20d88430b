package com.tibco.ax.fw.crypto.token;

import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * All policies a token must support
 */

public interface IToken{
	/**
	 * token name
	 * @return the name or null
	 */
	public String getName();
	/**
	 * token description
	 * @return the description or null
	 */
	public String getDescription();
	/**
	 * encryption blob
	 * @return the blob or null
	 */
	public byte[] getBlob();
	/**
	 * get a param by name
	 * @param pn the parameter name
	 * @return param or null
	 */
	public IParam getParam(ParamName pn);
	/**
	 * all params
	 * @return IParams or null
	 */
	public Map<ParamName,IParam> getParams();
	/**
	 * public tcp address
	 * @return the public tcp address
	 */
	public String getPublicBindingAddress();
	/**
	 * system tcp address
	 * @return the system tcp address
	 */
	public String getSystemBindingAddress();
	
	/**
	 * jmx admin port
	 * @return the jmx port or 0
	 * @throws B2BException
	 */
	public int getJmxPort() throws B2BException;
	/**
	 * dttp admin port
	 * @return the dttp port or 0
	 * @throws B2BException
	 */
	public int getDttpPort() throws B2BException;
	/**
	 * tibrv daemon
	 * @return the daemon or empty string
	 * @throws B2BException
	 */
	public String getRvDaemon() throws B2BException;
	/**
	 * tibrv service
	 * @return the service or empty string
	 * @throws B2BException
	 */
	public String getRvService() throws B2BException;
	/**
	 * tibrv network
	 * @return the network or empty string
	 * @throws B2BException
	 */
	public String getRvNetwork() throws B2BException;
	/**
	 * install prefix
	 * @return the prefix or empty string
	 * @throws B2BException
	 */
	public String getInstallPrefix() throws B2BException;
	/**
	 * install base name
	 * @return the base or empty string
	 * @throws B2BException
	 */
	public String getInstallName() throws B2BException;
	/**
	 * token type
	 * @return the token type or empty string
	 * @throws B2BException
	 */
	public String getTokenType() throws B2BException;
	
	/**
	 * validates a single or token set regarding the security policies enforced
	 * @throws B2BException 
	 */
	public void validate() throws B2BException;
	/**
	 * policy parameters
	 * @return a list of policy params
	 */
	public List<IParam> getPolicyParams();
	/**
	 * Policy entries are the ParamNames flagged as policy (hkey, pcrt, ipaddress, hostname,
	 * nic_macaddr and both transport bindings); every other name is config.
	 */
	public boolean hasPolicies();
	public boolean isSecured();
	public String getSecurityVendor();
	
	/**
	 * Takes a DOM root element and an XDesc and returns an Element; any failure is reported as
	 * B2BException.
	 */
	public Element exp(Element root,XDesc desc) throws B2BException;
}
