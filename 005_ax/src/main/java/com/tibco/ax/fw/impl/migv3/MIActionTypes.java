/*
 * Tracks the nesting depth of assoc elements during parsing and calls reset_assoc once the assoc
 * it started in closes.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIActionTypes extends MISaxBase {

	public MIActionTypes(String id, String tx, XmlHandlerBase backToHandler) {
		super(backToHandler);
		this.m_id = id;
		this.m_tx = tx;
		this.m_cnt = 1;
	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);
		if (ASSOC.equals(ln)) {
			this.m_cnt++;
		}
	}

	protected void endXmle(String ln, String cdata) {
		if (ASSOC.equals(ln)) {
			// Depth starts at 1, so a nested assoc goes to 2 and back to 1, and only the outer end
			// reaches 0.
			if (--this.m_cnt == 0)
				reset_assoc(ln);
		}
	}

	private String m_id;
	private String m_tx;
	private int m_cnt;

}
