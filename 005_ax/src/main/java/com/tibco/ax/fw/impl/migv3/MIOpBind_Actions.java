/*
 * Builds the ordered list of actions under one operation binding: each assoc element starts an
 * MIOpBind_Action named by its name attribute. acts() returns that same list object, which
 * MIOpBind.realize walks in order.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MIOpBind_Actions extends MISaxBase
{
	public MIOpBind_Actions(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		if ("assoc".equals(ln)) {
			m_acts.add(new MIOpBind_Action(id, this));
		}
	}

	protected void endXmle(String ln, String data)
	{
		reset_assoc(ln);
	}

	public List acts()
	{
		return m_acts;
	}
	
	private List m_acts = new ArrayList();
}
