/*
 * Handles one Operation element in a binding view. It resolves the operation at the _id path in
 * the binding's grammar, adds it to the view as an operation to invoke, and sets four override
 * flags from attributes. Transports, DocExchanges, OperationOverrides and ActionOverrides children
 * go to their own handlers with the new operation binding. If the path does not resolve, all
 * children are ignored.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiBAOB extends OmSaxHandler {
	private IPProfileStore	m_pstore;
	private IParticipant	m_me;
	private IParticipant	m_cp;
	private IProtocolBindingView	m_bv;
	private IOperationBinding	m_ob;
	public XiBAOB(IPProfileStore store, IParticipant me, IParticipant cp, 
           IProtocolBindingView bv, XmlHandlerBase backToHandler, Map atts) {
	    super(backToHandler, atts);
	    m_pstore	= store;
	    m_me	= me;
	    m_cp	= cp;
	    m_bv	= bv;
	    // iniz uses m_bv, so the fields have to be assigned first.
	    iniz(atts);
	}
	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	    throws SAXException {
		// m_ob is null only when iniz found nothing at the _id path.
		if (m_ob == null) return;
		if ("Transports".equals(ln))  {
		    // The transports handler gets the counterparty and not the local participant.
		    new XiOBTxs(m_pstore, m_cp, m_ob, this, atts);
		}
		if ("DocExchanges".equals(ln))  {
		    new XiOBDxs(m_pstore, m_me, m_cp, m_ob, this, atts);
		}
		if ("OperationOverrides".equals(ln))  {
		    new XiOOProps(m_pstore, m_me, m_ob, this, atts);
		}
		if ("actions".equals(ln))     {}
		if ("ActionOverrides".equals(ln))  {
		    new XiAOProps(m_pstore, m_me, m_ob, this, atts);
		}
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	    throws SAXException {
		if ("Operation".equals(ln)) resetDocumentHandler();
	}
	@Override
	public String toStore() { return null; }
	@Override
	public String toXml() { return null; }

	private void iniz(Map atts) {
		// Each flag is true only for the exact text "true", and a missing attribute gives false.
		boolean oo = "true".equals((String)atts.get("operationInfoOverride"));
		boolean ao = "true".equals((String)atts.get("actionInfoOverride"));
		boolean to = "true".equals((String)atts.get("TransportOverrides"));
		boolean xo = "true".equals((String)atts.get("DocSecurityOverrides"));
		String id = (String)atts.get("_id");
		IProtocolGrammar pg = m_bv.getBinding().getGrammar();
		// The cast assumes the component at the path is an operation, and any other kind throws
		// ClassCastException.
		IOperationInfo oi = (IOperationInfo)
		    pg.getInterfaceComponentByPath(id);
		if (oi == null) return;
		m_ob = m_bv.addOperationToInvoke(oi);
		m_ob.setOperationInfoOverridden(oo);
		m_ob.setActionsOverridden(ao);
		m_ob.setTransportOverridden(to);
		m_ob.setDocExOverridden(xo);
	}
}
