/*
 * Starts one MIProxyInfo per assoc element, passing the element's name as the proxy id, and calls
 * reset_assoc for every closing element.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIProxyInfos extends MISaxBase {

	public MIProxyInfos(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("assoc".equals(ln)) {
			new MIProxyInfo(id, this);
		}
	}

	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}
}
