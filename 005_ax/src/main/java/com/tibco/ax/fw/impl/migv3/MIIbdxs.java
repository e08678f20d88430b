/*
 * Builds one MIIbdx for each assoc child and indexes it in m_dxs by its decoded name.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIIbdxs extends MISaxBase {
	public MIIbdxs(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("assoc".equals(ln)) {
			// The name goes through decodeForDot before it becomes both the MIIbdx id and the map
			// key; a repeated name replaces the earlier entry.
			m_dx = new MIIbdx(id = MISaxBase.decodeForDot(id),this);
			m_dxs.put(m_dx.m_id, m_dx);
		}	}
	
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}
    
    public Map m_dxs = new HashMap();
    /**
     * Refers only to the most recently created MIIbdx.
     */
    private MIIbdx m_dx;	
}
