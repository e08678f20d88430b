/*
 * Handles one channel type element: a channels assoc hands off to MILofChannels with this type's
 * id, and a sharedParams assoc is passed over.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIIBChannelType extends MISaxBase {
	private String m_id;
	private boolean m_skip;
	public MIIBChannelType(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}
	

	
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("assoc".equals(ln)) {
			if ("channels".equals(id))
				new MILofChannels(m_id, this);
			else if ("sharedParams".equals(id))
				m_skip = true;
		}
	}
	
	protected void endXmle(String ln, String data) {
		if ("assoc".equals(ln)) { 
			// The flag set by a sharedParams start makes the next assoc end only clear it rather
			// than call reset_assoc.
			if (m_skip) {
				m_skip =false;
			} else 
				reset_assoc(ln);
		}
	}
}
