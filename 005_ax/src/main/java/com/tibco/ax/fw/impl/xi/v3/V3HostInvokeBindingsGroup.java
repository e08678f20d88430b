/*
 * Within the host-invoke bindings group, each TPOperationBinding element is handed to a new
 * V3TPOperationBinding with this handler as parent, its attributes and the value 1. Control
 * returns on the group's closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3HostInvokeBindingsGroup extends V3HandlerBase {
	//
	// constructor
	//
	public V3HostInvokeBindingsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map atts){
		if(OPBIND.equals(ln)){
			//flow control
			new V3TPOperationBinding(this, atts, 1);
		}
	}

	protected void endXmle(String ln){
		if(HOSTINVOKE.equals(ln))
			resetDocumentHandler();
	}
}
