/*
 * Collects the string values of one proxy assoc, except assocType, into m_props. When the assoc
 * closes, it adds a proxy entry to the server info. The proxy type follows the assoc name
 * (httpProxy, ftpProxy or smtpServer); any other name leaves it null.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIProxyInfo extends MISaxBase {

	public MIProxyInfo(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");
		if ("string".equals(ln) && !"assocType".equals(id)) {
			m_props.put(id, v);
		}
	}

	protected void endXmle(String ln, String data) {
		if ("assoc".equals(ln)) {
			realize();
			// realize runs before reset_assoc, so the proxy is stored while m_props still holds
			// the collected values.
			reset_assoc(ln);
		}
	}

	private void realize() {
		BCProxyType p = null;
		if ("httpProxy".equals(m_id))
			p = BCProxyType.HTTP;

		if ("ftpProxy".equals(m_id))
			p = BCProxyType.FTP;

		if ("smtpServer".equals(m_id))
			p = BCProxyType.SMTP;

		IServerInfo si = repo().getSystemStore().getServerInfo();
		String host = (String) m_props.get("proxyHost");
		// With an empty or absent proxyHost nothing is added, and port, username and password are
		// ignored.
		if (StringUtils.isNotEmpty(host)) {
			IProxyInfo pi = si.addProxyInfo(m_id, p);
			pi.setHost(host);
			String port = (String) m_props.get("proxyPort");
			String uid = (String) m_props.get("proxyUsername");
			String pwd = (String) m_props.get("proxyPassword");

			pi.setPort(port);
			pi.setUsername(uid);

			MIWriteToReport.printHeading2(m_id);
			MIWriteToReport.printHeading2ln("Proxy Info, " + m_id);
			MIWriteToReport.printHeading2ln("ProxyHost, " + host);
			MIWriteToReport.printHeading2ln("ProxyPort, " + port);
			MIWriteToReport.printHeading2ln("ProxyUsername, " + uid);

			// The password is decoded only after the report lines are written, and it never
			// appears in the report.
			pwd = MiscUtil.decodeSecret(pwd);
			pi.setPassword(pwd);
		}
	}

	private Map m_props = new HashMap();
	private String m_id;
}
