/*
 * Starts an MIStdInterfaces for each dir child, passing the dir's name, and calls reset_dir on
 * every end tag.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIInterfaces extends MISaxBase {
	public MIInterfaces(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("dir".equals(ln)) {
			new MIStdInterfaces(id, this);
		}
	}

	
	protected void endXmle(String ln, String data) {
		reset_dir(ln);
	}
}
