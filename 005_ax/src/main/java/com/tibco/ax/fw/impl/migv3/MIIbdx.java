/*
 * Holds the name passed in, plus a signing info and an encryption info handler made from the assoc
 * children with those names. Each is built with this handler as its backToHandler argument and
 * kept in a public field for the caller.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIIbdx extends MISaxBase {
	public MIIbdx(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}
	
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("string".equals(ln)) {
		} else if ("assoc".equals(ln)) {
			if ("signingInfo".equals(id)) {
				m_si = new MISigningInfo(this);
			} else if ("encryptionInfo".equals(id)) {
				m_ei = new MIEncryptionInfo(this);
			}
		}
	}
	
	protected void endXmle(String ln, String data) {
		// reset_assoc is called for every end tag, not only for assoc ends.
		reset_assoc(ln);
	}
	
	public MIEncryptionInfo m_ei;
	public MISigningInfo	m_si;
	public String	m_id;
}
