/*
 * Starts an MIIBChannelType parser, named by the name attribute, for each assoc element, and
 * passes every closing element to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIChannelGroups extends MISaxBase {

	public MIChannelGroups(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);
		if (ASSOC.equals(ln)) {
			new MIIBChannelType(id, this);
		}
	}

	protected void endXmle(String ln, String cdata) {
		reset_assoc(ln);
	}

}
