/*
 * Handles a protocols element by creating a V3RemotePartnerProtocol for each RemotePartnerProtocol
 * child. Control returns at the closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3ProtocolsGroup extends V3HandlerBase
{
	public V3ProtocolsGroup(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}
	
	protected void startXmle(String ln, Map attributes) 
	{
		if ("RemotePartnerProtocol".equals(ln))
		{
			new V3RemotePartnerProtocol(this, attributes);
		}
	}
	
	protected void endXmle(String ln) 
	{
		if ("protocols".equals(ln))
		{
			resetDocumentHandler();
		}
	}
}
