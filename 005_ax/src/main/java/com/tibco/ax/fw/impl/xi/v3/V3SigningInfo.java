package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

/**
 * Handler for signing info elements.
 * 
 */
public class V3SigningInfo extends XmlHandlerBase {
	/**
	 * Construct a signing info handler with the specified backedToHandler. No
	 * properties are expected.
	 * 
	 */
	public V3SigningInfo(XmlHandlerBase backToHandler) {
		// Adds nothing beyond the base handler; it only passes the back-handler on.
		super(backToHandler);
	}
}
