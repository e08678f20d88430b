/*
 * Creates an MIProtocol handler for each assoc element and keeps it in the public m_pcs map under
 * its name. The name tibXML is rewritten to EZComm first, so both the map key and the handler use
 * EZComm.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIProtocols extends MISaxBase {

	public MIProtocols(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("tibXML".equals(id))
			id = "EZComm";

		if ("assoc".equals(ln)) {
			m_pcs.put(id, new MIProtocol(id, this));
		}
	}

	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}

	public Map m_pcs = new HashMap();
}
