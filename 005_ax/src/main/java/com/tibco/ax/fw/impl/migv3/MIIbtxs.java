/*
 * Starts a new MIIbtx, keyed by its name, for each assoc child and calls reset_assoc on every end
 * tag.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIIbtxs extends MISaxBase {
	public MIIbtxs(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("assoc".equals(ln)) {
			new MIIbtx(id,this);
		}
	}
	
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}
}
