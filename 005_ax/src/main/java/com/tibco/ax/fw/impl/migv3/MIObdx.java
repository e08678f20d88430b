/*
 * Records, for one named entry, the signing and encryption info handlers started by nested assoc
 * elements named signingInfo and encryptionInfo. These are kept in public fields together with the
 * entry id. String elements are skipped and closings go to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIObdx extends MISaxBase {

	public MIObdx(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		if("string".equals(ln)) {
			return;
		}
		// A repeated signingInfo or encryptionInfo assoc replaces the handler kept before.
		if("assoc".equals(ln)) {
				if("signingInfo".equals(id)) {
					m_si = new MISigningInfo(this);
				} else
					if("encryptionInfo".equals(id)) {
						m_ei = new MIEncryptionInfo(this);
					}
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		reset_assoc(ln);
	}
	
	public MIEncryptionInfo m_ei;
	public MISigningInfo m_si;
	public String m_id;
}
