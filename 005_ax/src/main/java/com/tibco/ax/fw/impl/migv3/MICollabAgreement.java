/*
 * Element handler that ignores each element's start and, at each element's end, passes its name to
 * reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MICollabAgreement extends MISaxBase {

	public MICollabAgreement(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map attributes) {
	}

	protected void endXmle(String ln, String cdata) {
		reset_assoc(ln);
	}

}
