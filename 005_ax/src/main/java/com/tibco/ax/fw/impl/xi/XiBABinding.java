/*
 * Handles a Binding element inside an agreement. It finds the protocol grammar named by _id and
 * then reuses or adds the agreement's binding for that grammar. The binding's allow-all-operations
 * and NR flags are set from _allOps and _nrOps. Each BindingView child goes to an XiBV, with the
 * participant order chosen from the view's _id. When no binding is obtained, every child is
 * skipped.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiBABinding extends OmSaxHandler {
	private IPProfileStore	m_pstore;
	private IBizAgreement	m_ba;
	private IProtocolBinding m_bd;
	private IParticipant	m_me;
	private IParticipant	m_cp;
	private IProtocolGrammar	m_gm;
	private boolean		m_skip;
	public XiBABinding(IPProfileStore store, IParticipant me, IParticipant cp, 
	    IBizAgreement ba, XmlHandlerBase backToHandler, Map atts) {
	       super(backToHandler, atts);

	       m_pstore	= store;
	       m_me	= me;
	       m_cp	= cp;
	       m_ba	= ba;
	       m_gm	= store.getRepository().getOperationStore().
		    getGrammarByName((String)atts.get("_id"));
	       if (m_gm != null) {
		    // The binding is looked up by the grammar's own name, not by the raw _id text.
		    m_bd = m_ba.getBindingByName(m_gm.getName());
		    if (m_bd == null) {
			m_bd = m_ba.addBinding(m_gm);
		    }
	       }
	       // This happens when no grammar had that name or addBinding gave null.
	       if (m_bd == null) {
		   m_skip = true;
	       } else {
		   iniz(atts);
	       }
	}
	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	   throws SAXException {
		if (m_skip) return;
		if ("BindingView".equals(ln)) {
		    String id = (String)atts.get("_id");
		    // the view's own side is the participant named by the id
		    if (m_me.getName().equalsIgnoreCase(id)) {
			// For example, with a local participant named "Hub", an _id of "HUB" matches and the
			// local participant goes first. Any other id swaps the two.
			new XiBV(m_pstore, m_me, m_cp, m_bd, this, atts);
		    } else {
			new XiBV(m_pstore, m_cp, m_me, m_bd, this, atts);
		    }
		}
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	   throws SAXException {
		if ("Binding".equals(ln)) resetDocumentHandler();
	}
	@Override
	public String toXml() { return null; }
	@Override
	public String toStore() { return null; }

	private void iniz(Map atts) {
	       String allowOps = (String)atts.get("_allOps");
	       String nrOps = (String)atts.get("_nrOps");
	       // Only the exact text "true" turns a flag on. A missing attribute or "TRUE" gives
	       // false.
	       m_bd.setAllowAllOps("true".equals(allowOps));
	       m_bd.setNREnabled("true".equals(nrOps));
	}
}
