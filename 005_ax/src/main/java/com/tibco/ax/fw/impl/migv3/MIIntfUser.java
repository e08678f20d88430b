/*
 * Records the string entries of an implementers or allowedInvokers association in a name-to-value
 * map; nothing in this class reads the map back.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIIntfUser extends MISaxBase {
	public MIIntfUser(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	protected void startXmle(String ln,Map atts) {
		String id = (String)atts.get("name");
		String v = (String)atts.get("value");
		if ("string".equals(ln)) {
			m_props.put(id,v);
		}
	}
	protected void endXmle(String ln,String data) {
		reset_assoc(ln);
	}
	private Map m_props = new HashMap();
}
