/*
 * Starts an MIObtx handler for each assoc element, named by its name attribute and returning to
 * this handler; every closing element goes to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIObtxs extends MISaxBase {

	public MIObtxs(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		
		if("assoc".equals(ln)) {
			new MIObtx(id, this);
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}

}
