/*
 * Adds nothing to XmlHandlerBase beyond passing backToHandler to its constructor.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

public class V3Credential extends XmlHandlerBase {
	//
	// constructor
	//
	public V3Credential(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}  
}
