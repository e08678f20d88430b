/*
 * Builds a map from entry id to a new MIObdx handler for each assoc element, the id being the name
 * attribute passed through decodeForDot; closings go to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIObdxs extends MISaxBase {

	public MIObdxs(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		if("assoc".equals(ln)) {
			m_dx = new MIObdx(decodeForDot(id), this);
			// A repeated id replaces the earlier handler in m_dxs, and m_dx only keeps the most
			// recent one.
			m_dxs.put(m_dx.m_id, m_dx);
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}
	
	public Map m_dxs = new HashMap();
	private MIObdx m_dx;

}
