/*
 * Handles one Agreement element. It locks the counterParty profile, looked up by name, for
 * editing. It then reuses the business agreement between the local participant and that party, or
 * creates one. Validity is set from isValid, validStart and validEnd only on a newly created
 * agreement. Each Binding child is handed to an XiBABinding with this agreement, and when no
 * counterparty is obtained every child is ignored.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

class XiAgmt extends OmSaxHandler {
	private IPProfileStore	m_pstore;
	private IBizAgreement	m_ba;
	private IParticipant	m_me;
	private IParticipant	m_cp;
	private boolean		m_skip;
	public XiAgmt(IPProfileStore store, IParticipant me, 
	       XmlHandlerBase backToHandler, Map atts) {
	       super(backToHandler, MiscUtil.nullEmptyMap());
	       String cp = (String)atts.get("counterParty");
	       String v = (String)atts.get("isValid");
	       String vs = (String)atts.get("validStart");
	       String ve = (String)atts.get("validEnd");

	       m_pstore	= store;
	       m_me	= me;
	       m_cp	= (IParticipant)
		  store.lockForEdit(store.getProfileByName(cp));
	       // A null counterparty sets m_skip, which leaves m_ba null and makes starte ignore every
	       // child.
	       if (m_cp == null) {
		     m_skip = true;
	       } else {
		     m_ba = store.getBizAgreementCatalog().
			getAgreementByParticipants(m_me, m_cp);
		     // An agreement that already exists keeps its validity settings, whatever the XML
		     // says.
		     if (m_ba == null) {
		         m_ba =
			    store.getBizAgreementCatalog().addAgreement(m_me, m_cp);
		         m_ba.setValid("true".equals(v));
		         if (StringUtils.isNotEmpty(vs)) {
			    // The dates are epoch milliseconds written as decimal text, so "86400000" is one
			    // day after the epoch. Text that is not numeric makes the constructor throw
			    // NumberFormatException.
			    m_ba.setValidStart(new Date(Long.parseLong(vs)));
		         }
		         if (StringUtils.isNotEmpty(ve)) {
			    m_ba.setValidEnd(new Date(Long.parseLong(ve)));
		         }
		     }
	       }
	}
	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	   throws SAXException {
		if (m_skip) return;
		if ("Bindings".equals(ln))	 {}
		if ("Binding".equals(ln))	 {
			// The new handler is not kept. It is given this handler as the one to return to.
			new XiBABinding(m_pstore, m_me, m_cp, m_ba, this, atts);
		}
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	   throws SAXException {
		// This check runs even when m_skip is set, so a skipped agreement still ends here.
		if ("Agreement".equals(ln)) resetDocumentHandler();
	}
	@Override
	public String toXml() { return null; }
	@Override
	public String toStore() { return null; }
}
