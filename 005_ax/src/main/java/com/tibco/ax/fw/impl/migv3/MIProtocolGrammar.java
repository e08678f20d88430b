/*
 * Routes the assoc sections of one standard's protocol grammar. hostProtocolBindingDefs goes to
 * MIHostBindingDefs and transactionTypes goes to MITransactionTypes, each with the standard id in
 * m_id. Log fields, protocol binding defs, node types and protocol settings are recognised and
 * passed over. Every closing element goes to reset_object.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIProtocolGrammar extends MISaxBase {

	public MIProtocolGrammar(String std, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = std;
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("assoc".equals(ln)) {
			if ("auditLogFields".equals(id) || "NRLogFields".equals(id)) {
			} else if ("hostProtocolBindingDefs".equals(id)) {
				new MIHostBindingDefs(m_id, this);
			} else if ("protocolBindingDefs".equals(id)
					|| "nodeTypes".equals(id)) {
			} else if ("transactionTypes".equals(id)) {
				new MITransactionTypes(m_id, this);
			} else if ("protocolSettings".equals(id)) {
			}
		} else if ("string".equals(ln)) {

		}
	}

	protected void endXmle(String ln, String data) {
		reset_object(ln);
	}

	private String m_id;
}
