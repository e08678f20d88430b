/*
 * Reads the JdbcInfo entries of a configuration document and registers each one on the server info
 * given to the constructor. For each JdbcInfo start tag, starte creates an entry named by the _id
 * attribute and copies the driver, URL, user name and password attributes onto it. An attribute
 * missing from the element reaches its setter as null. Parsing of the section ends at the closing
 * JdbcInfos tag, which calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class XiJdbcInfos extends OmSaxHandler {

	private IServerInfo	m_si;

	public XiJdbcInfos(IServerInfo si, XmlHandlerBase backToHandler, Map atts) {
		// The superclass receives a fresh empty map, not the atts argument.
		super(backToHandler, new HashMap());
		m_si = si;
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		String _id, username, password, jdbcDriver, jdbcUrl;
		IJdbcInfo jdbcInfo;

		if ("JdbcInfo".equals(ln)) {
			_id = (String) atts.get("_id");
			jdbcDriver = (String) atts.get("jdbcDriver");
			jdbcUrl = (String) atts.get("jdbcUrl");
			username = (String) atts.get("username");
			password = (String) atts.get("password");
			// Every later setter works on the object returned here, so the _id must be read first.
			jdbcInfo = m_si.addJdbcInfo(_id);
			jdbcInfo.setJdbcDriver(jdbcDriver);
			jdbcInfo.setJdbcUrl(jdbcUrl);
			jdbcInfo.setUsername(username);
			jdbcInfo.setPassword(password);
		}
	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {

		if ("JdbcInfo".equals(ln))
			;
		else if ("JdbcInfos".equals(ln))
			resetDocumentHandler();

	}

	public String toXml() {
		return "";
	}

	public String toStore() {
		return "";
	}

}
