/*
 * Creates an MIRoleBinding for each assoc element and records it in m_rbs under the element's
 * name, which is also the role name. A repeated name replaces the earlier map entry.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIRoleBindings extends MISaxBase {

	public MIRoleBindings(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("assoc".equals(ln)) {
			m_rb = new MIRoleBinding(id, this);
			m_rbs.put(id, m_rb);
		}
	}

	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}

	public Map m_rbs = new HashMap();
	/**
	 * Holds the most recently created binding.
	 */
	private MIRoleBinding m_rb;
}
