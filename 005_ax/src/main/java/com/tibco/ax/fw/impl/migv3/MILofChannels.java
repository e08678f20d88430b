/*
 * Turns a channel category into a transport type once, at construction, then creates a channel
 * handler with that type for each assoc element, named by its name attribute; closing elements go
 * to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MILofChannels extends MISaxBase {

	public MILofChannels(String category, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_cat = category;
		iniz();
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		
		if("assoc".equals(ln)) {
			new MIChannelInfo(id, this, m_tt);
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}
	
	/**
	 * Matching is exact and case-sensitive: RVCM gives TIBRV and ftpget gives FTP, while HTTP or
	 * any unlisted category leaves the type null, and that null is then passed to every channel
	 * handler.
	 */
	private void iniz() {
		if("http".equals(m_cat)) {
			m_tt = BCTransportType.HTTP;
		} else
			if("file".equals(m_cat)) {
				m_tt = BCTransportType.FILE;
			} else
				if("ftpget".equals(m_cat)) {
					m_tt = BCTransportType.FTP;
				} else
					if("RVCM".equals(m_cat)) {
						m_tt = BCTransportType.TIBRV;
					} else
						if("https".equals(m_cat)) {
							m_tt = BCTransportType.HTTPS;
						} else
							if("smtp".equals(m_cat)) {
								m_tt = BCTransportType.SMTP;
							} else
								m_tt = null;
	}
	
	private BCTransportType m_tt;
	private String m_cat;
}
