/*
 * Handles a bindingsLocalTPAsServer element by creating a V3TPOperationBinding, with third
 * argument -1, for each TPOperationBinding child. Control returns at the closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3PartnerInvokeBindingsGroup extends V3HandlerBase 
{
	public V3PartnerInvokeBindingsGroup(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map attributes) 
	{
		if ("TPOperationBinding".equals(ln)) new V3TPOperationBinding(this, attributes, -1);
	}

	protected void endXmle(String ln) 
	{
		if ("bindingsLocalTPAsServer".equals(ln)) 
		{
			resetDocumentHandler();
		}
	}
}
