/*
 * Creates a certificate handler for each object element, giving it the element's name and the
 * group passed in, with this handler as the one to return to; every closing element is handed to
 * reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MILofCerts extends MISaxBase {

	public MILofCerts(String group, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = group;
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		
		if("object".equals(ln)) {
			new MICert(id, m_id, this);
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		reset_dir(ln);
	}

	private String m_id;
}
