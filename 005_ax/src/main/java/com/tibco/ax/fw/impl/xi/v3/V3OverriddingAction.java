/*
 * Handles one OverridingAction element. On construction it copies the element's attributes into
 * the operation binding's overriding-action info, chosen by the element's name. Child elements are
 * ignored, and control returns at the closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3OverriddingAction extends V3HandlerBase
{
	public V3OverriddingAction(
			OmOperationBinding ob, XmlHandlerBase backToHandler, Map attributes)
	{
		super(backToHandler);
		init(ob, attributes);
	}
	
	protected void startXmle(String localName, Map attributes) 
	{}

	protected void endXmle(String ln) 
	{
		if ("OverridingAction".equals(ln)) resetDocumentHandler();
	}

	protected void init(OmOperationBinding ob, Map atts) 
	{
		// With a null binding, nothing is copied.
		if (ob != null)
		{
			ob.getContainer().getItemStore().getRepository();
			
			V3Util.maybeCopyProps(this, atts, ob.getOverridingActionInfo(getName(atts)));
		}
	}
}
