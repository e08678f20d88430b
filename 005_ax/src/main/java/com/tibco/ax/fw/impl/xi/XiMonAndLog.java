/*
 * Reads a MonitoringAndLog section into the server info's monitoring-and-log settings. The
 * constructor sets the logWithMsg flag from the opening tag. Each DBMapping element then adds a
 * mapping from its _id to a JDBC entry looked up by name on the same server info. The closing
 * MonitoringAndLog tag calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class XiMonAndLog extends OmSaxHandler {

	private IServerInfo				m_si;
	private IMonitoringAndLog		m_mal;

	public XiMonAndLog(IServerInfo si, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, new HashMap());
		m_si = si;
		m_mal = m_si.getMonAndLog();
		// The flag is true only for the exact string "true"; a missing attribute or "TRUE" gives
		// false.
		m_mal.setLogWithMsg("true".equals(atts.get("logWithMsg")));
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		String _id, jdbc;
		IJdbcInfo jdbcInfo;

		if ("DBMapping".equals(ln)) {
			_id = (String) atts.get("_id");
			jdbc = (String) atts.get("jdbc");
			// With no jdbc attribute the mapping is still added, with a null IJdbcInfo and no
			// lookup.
			jdbcInfo = (jdbc == null) ? null : m_si.getJdbcInfoByName(jdbc);
			m_mal.addDBMap(_id, jdbcInfo);
		}

	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		if ("DBMapping".equals(ln))
			return;
		else if ("MonitoringAndLog".equals(ln))
			resetDocumentHandler();
	}

	public String toXml() {
		return "";
	}

	public String toStore() {
		return "";
	}

}
