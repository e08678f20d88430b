/*
 * Handler that only links back to its parent handler.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

public class V3OutboundTransport extends XmlHandlerBase
{
	public V3OutboundTransport(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}
}
