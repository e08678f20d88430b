/*
 * Reads a system configuration XML document into an ISystemStore. A read call stores the target
 * store, resets the counter m_cnt and parses the stream. starte then uses m_cnt as a small state
 * machine: it waits for the BC root, then for the first Installation element, which creates the
 * server info. After that it hands each known section element to a dedicated handler built with
 * that server info and this reader as back handler. IO failures from the URL and File overloads
 * are rethrown as BCImportExportException.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.cfg.util.ISystemReader;
import com.tibco.ax.fw.impl.om.OmSaxHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * XiSystemReader.java
 *  
 */
public class XiSystemReader extends OmSaxHandler implements ISystemReader, BCConstants {
	/* (non-Javadoc)
	* @see com.tibco.ax.fw.cfg.util.ISystemReader#read(com.tibco.ax.fw.cfg.systems.ISystemStore, java.net.URL) */
	public void read(ISystemStore ss, URL url) {
		try {
			read(ss, url.openStream());
		}
		catch(IOException ioe) {
			throw new BCImportExportException(ioe);
		}
	}
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.util.ISystemReader#read(com.tibco.ax.fw.cfg.systems.ISystemStore, java.io.File) */
	public void read(ISystemStore ss, File fp) {
		try {
			read(ss, new FileInputStream(fp));
		}
		catch(IOException ioe) {
			throw new BCImportExportException(ioe);
		}
	}
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.cfg.util.ISystemReader#read(com.tibco.ax.fw.cfg.systems.ISystemStore, java.io.InputStream) */
	public void read(ISystemStore ss, InputStream inp)  {
		// Resetting m_cnt to -1 lets one reader be used for another stream, and m_ss must be set
		// before parse because readOneInstallation adds the server info to it.
		m_ss = ss;
		m_cnt = -1;
		parse(inp);
	}
	protected void starte(String uri, String local, String qName, Map atts) throws SAXException {
		// Trace: the BC element moves m_cnt from -1 to 0, and the Installation element creates
		// m_si and moves it to 1. From then on every element is checked against the section names,
		// so m_si always exists before a section handler gets it. Elements before BC, anything
		// before Installation, and a second Installation match no branch and are ignored.
		if(m_cnt < 0) {
			if("BC".equals(local)) {
				m_cnt++;
			}
		}
		else if(m_cnt == 0) {
			if("Installation".equals(local)) {
				readOneInstallation(atts);
				m_cnt++;
			}
		}
		else {
			if("Properties".equals(local)) {
				new XiBCProperties(m_si, this, atts);
			}
			if("ProxyInfos".equals(local)) {
				new XiProxyInfos(m_si, this, atts);
			}
			if("JdbcInfos".equals(local)) {
				new XiJdbcInfos(m_si, this, atts);
			}
			if("MonitoringAndLog".equals(local)) {
				new XiMonAndLog(m_si, this, atts);
			}
			if("DmzInfo".equals(local)) {
				new XiDmzInfo(m_si, this, atts);
			}
			if("InterCommInfo".equals(local)) {
				new XiInterCommInfo(m_si,this, atts);
			}
		}
	}
	protected void ende(String uri, String local, String qName, String curBuf) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.impl.om.OmSaxHandler#toXml() */
	public String toXml() {
		return "";
	}
	public String toStore() {
		return "";
	}

	//----------------------------------------------------
	// NON PUBLIC
	//----------------------------------------------------
	private void readOneInstallation(Map atts) {
		String oid  = (String)atts.get("_id");
		String pref = (String)atts.get("prefix");
		String type = (String)atts.get("_type");

		m_si = m_ss.addServerInfo(oid);
		m_si.setPrefix(pref);
		m_si.setSystemFlavor(BCPlatformType.fromString(type));
	}
	private int         m_cnt = -1;
	private ISystemStore m_ss;
	private IServerInfo m_si;
}
