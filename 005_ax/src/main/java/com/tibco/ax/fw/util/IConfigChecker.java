/*
 * Declares a set of void check methods, one per kind of configuration object, covering inbound and
 * outbound transports, proxies, credentials, domain identities, enabled protocols, operations,
 * property values and business agreements. Nearly every method takes the object to examine plus a
 * caller-supplied List<String> named errors. Since no method returns a value, any findings reach
 * the caller only through that list, an exception or other side effects.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.common.IAS1Transport;
import com.tibco.ax.fw.cfg.common.IAS2HttpTransport;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;

import java.util.List;

public interface IConfigChecker {
	public void checkInboundFileTransport(IFileTransport fr,
			List<String> errors);

	public void checkInboundFtpTransport(IFtpTransport ftp, List<String> errors);

	/**
	 * Unlike the other inbound checks, this one also takes an int transportType.
	 */
	public void checkInboundEmailTransport(ISmtpTransport sr,
			List<String> errors, int transportType);

	public void checkInboundHttpTransport(IHttpTransport httpr,
			List<String> errors);

	public void checkInboundHttpsTransport(IHttpsTransport httpsh,
			List<String> errors);

	public void checkBindingViewTransport(IProtocolBindingView binding,
			List<String> errors);

	/**
	 * Takes a name, a domain, a dn string and a protocol grammar together, rather than a single
	 * configuration object.
	 */
	public void checkDomainIdentity(String tbName, IDomainType domain,
			String dn, IProtocolGrammar grammar, List<String> errors);

	public void checkCredential(ICredential secCredential, List<String> errors);

	/**
	 * Checks one named field value on its own, without a configuration object.
	 */
	public void checkOneField(String fieldName, String fieldValue,
			List<String> errors);

	public void checkOutboundTransport(IChannelInfo transportObj,
			List<String> errors);

	public void checkProxyInfo(IProxyInfo proxy, List<String> errors);

	public void checkHTTPProxy(IProxyInfo proxy, List<String> errors);

	public void checkSocks5Proxy(IProxyInfo proxy, List<String> errors);

	public void checkSocks4Proxy(IProxyInfo proxy, List<String> errors);

	public void checkSmtpProxy(IProxyInfo proxy, List<String> errors);

	public void checkFTPProxy(IProxyInfo proxy, List<String> errors);

	public void checkAS2Transport(IAS2HttpTransport as2, List<String> errors);

	/**
	 * The parameter is named as2 although its type is IAS1Transport.
	 */
	public void checkAS1Transport(IAS1Transport as2, List<String> errors);

	public void checkJMSTransport(IJmsTransport jms, List<String> errors);

	public void checkTransportBasic(IChannelInfo transportObj,
			List<String> errors);

	/**
	 * The only method with no errors list and no arguments, so nothing it finds can be added to a
	 * caller's list.
	 */
	public void checkCredAlerterSettings();

	public void checkEnabledProtocol(IEnabledProtocol protocol,
			List<String> errors);

	public void checkActions(IOperationInfo action, List<String> errors);

	/**
	 * Takes a property definition with its value, plus a direction string.
	 */
	public void checkValue(IPropertyDefinition prop, IPropertyValue val,
			List<String> errors, String direction);

	public void checkBizAgreement(IBizAgreement ba, List<String> errors);

}
