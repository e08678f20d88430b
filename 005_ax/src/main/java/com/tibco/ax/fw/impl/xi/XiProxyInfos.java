/*
 * Reads a ProxyInfos section into a server info. Every ProxyInfo start element adds one proxy
 * entry to the IServerInfo given at construction and copies its host, port, user name and password
 * attributes onto it. The closing ProxyInfos element calls resetDocumentHandler. The base class
 * receives a fresh empty map, not the atts passed to the constructor.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * XiProxyInfos.java
 *  
 */
public class XiProxyInfos extends OmSaxHandler {
	/** Creates new XiProxyInfos.
	 * @param si
	 * @param back
	 * @param atts */
	public XiProxyInfos(IServerInfo si, XmlHandlerBase back, Map atts) {
		super(back, new HashMap());
		m_si = si;
	}
	public String toXml() {
		return "";
	}
	public String toStore() {
		return "";
	}
	protected void starte(String uri, String local, String qName, Map atts) throws SAXException {
		if("ProxyInfo".equals(local)) {
			// Attributes missing from the element come back from the map as null and are passed
			// unchanged to the setters; port stays a string, and _type is mapped through
			// BCProxyType.fromString before the entry is added.
			String _id = (String)atts.get("_id");
			String h   = (String)atts.get("host");
			String p   = (String)atts.get("port");
			String u   = (String)atts.get("username");
			String w   = (String)atts.get("password");
			String t   = (String)atts.get("_type");
			IProxyInfo pi = m_si.addProxyInfo(_id, BCProxyType.fromString(t));
			pi.setHost(h);
			pi.setPort(p);
			pi.setUsername(u);
			pi.setPassword(w);
		}
	}
	protected void ende(String uri, String local, String qName, String curBuf) throws SAXException {
		if("ProxyInfo".equals(local)) {
			// nothing to do
		}
		else if("ProxyInfos".equals(local)) {
			resetDocumentHandler();
		}
	}
	private IServerInfo m_si;
}
