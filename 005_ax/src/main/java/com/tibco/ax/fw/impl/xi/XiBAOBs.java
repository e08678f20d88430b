/*
 * Handles an Operations element by creating an XiBAOB for each Operation child with the same
 * store, participants and binding view, and ends at the closing Operations tag.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiBAOBs extends OmSaxHandler {
	private IPProfileStore	m_pstore;
	private IParticipant	m_me;
	private IParticipant	m_cp;
	private IProtocolBindingView	m_bv;
	public XiBAOBs(IPProfileStore store, IParticipant me, IParticipant cp, 
           IProtocolBindingView bv, XmlHandlerBase backToHandler, Map atts) {
	       super(backToHandler, atts);
	       m_pstore	= store;
	       m_me	= me;
	       m_cp	= cp;
	       m_bv	= bv;
	}
	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	    throws SAXException {
		// The participant order set by the parent handler is passed on unchanged.
		if ("Operation".equals(ln)) new XiBAOB(m_pstore, m_me, m_cp, 
		    m_bv, this, atts);
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	    throws SAXException {
		if ("Operations".equals(ln)) resetDocumentHandler();
	}
	@Override
	public String toStore() { return null; }
	@Override
	public String toXml() { return null; }
}
