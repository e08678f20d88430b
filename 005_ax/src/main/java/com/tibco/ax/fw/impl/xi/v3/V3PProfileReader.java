/*
 * Top-level handler for a BC element. It passes RemotePartner and UploadedFile children to their
 * own handlers, which are given the repository taken from the store, and returns control at the BC
 * closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3PProfileReader extends V3HandlerBase
{
	public V3PProfileReader(IStore s, XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		mRepo = s.getRepository();
	}
	
	protected void startXmle(String ln, Map attributes) 
	{
		if ("RemotePartner".equals(ln))
		{
			new V3RemotePartner(this, attributes);
		}
		else if ("UploadedFile".equals(ln))
			new V3UploadedFile(this, attributes);
	}

	public void 
		endXmle(String ln) 
	{
		if ("BC".equals(ln))
		{
			resetDocumentHandler();
		}
	}
}
