/*
 * Gathers the action associations of an operation's actions element into a list, one
 * MIIntfInfoAction per assoc. realize later walks the list in parse order.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MIIntfInfoActions extends MISaxBase {

	public MIIntfInfoActions(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	protected void startXmle(String ln,Map atts) {
		String id = (String)atts.get("name");
		if ("assoc".equals(ln)) {
			// The assoc's name attribute becomes the action id, which is later used to look up the
			// action by type.
			m_acts.add(new MIIntfInfoAction(id,this));
		}
	}
	protected void endXmle(String ln,String data) {
		reset_assoc(ln);
	}

	public List acts() {
		return m_acts;
	}
	private List m_acts = new ArrayList();
}
