/*
 * Handles an Agreements element by creating an XiAgmt for each Agreement child, passing the store
 * and the local participant through unchanged, and ends at the closing Agreements tag.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public class XiAgreements extends OmSaxHandler {
	private IPProfileStore	m_pstore;
	private IParticipant	m_me;
	public XiAgreements(IPProfileStore store, IParticipant me, 
	       XmlHandlerBase backToHandler, Map atts) {
	       super(backToHandler, atts);
	       m_pstore	= store;
	       m_me	= me;
	}
	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	   throws SAXException {
		// The Agreement attributes are passed whole. XiAgmt reads counterParty and the validity
		// fields from them.
		if ("Agreement".equals(ln)) new XiAgmt(m_pstore, m_me, this, atts);
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	   throws SAXException {
		if ("Agreements".equals(ln)) resetDocumentHandler();
	}
	@Override
	public String toXml() { return null; }
	@Override
	public String toStore() { return null; }
}
