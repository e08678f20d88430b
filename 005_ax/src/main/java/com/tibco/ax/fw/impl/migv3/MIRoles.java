/*
 * Starts an MILofRolesFragment for each object element, passing its name, and sends every closing
 * element to reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIRoles extends MISaxBase {

	public MIRoles(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("object".equals(ln)) {
			new MILofRolesFragment(id, this);
		}
	}

	protected void endXmle(String ln, String data) {
		reset_dir(ln);
	}
}
