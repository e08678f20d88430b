/*
 * Handles an actions element by creating an action handler, sharing the same operation binding,
 * for each OverridingAction child. Control returns at the closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3OverriddingActionsGroup extends V3HandlerBase
{
	public V3OverriddingActionsGroup(
			OmOperationBinding ob, XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		mOB = ob;
	}
	
	protected void startXmle(String ln, Map attributes) 
	{
		if ("OverridingAction".equals(ln)) new V3OverriddingAction(mOB, this, attributes);
	}

	protected void endXmle(String ln) 
	{
		if ("actions".equals(ln)) resetDocumentHandler();
	}
	
	protected OmOperationBinding mOB;
}
