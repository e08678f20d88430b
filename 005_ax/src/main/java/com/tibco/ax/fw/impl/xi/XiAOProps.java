/*
 * Handles an ActionOverrides element. On construction it finds the operation's action whose code
 * is the element's _id and takes that action type's overriding property map from the operation
 * binding. Each Property child then writes its value and _xptr into the matching property value.
 * At its own closing tag the handler ends, and its toStore and toXml give null.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.opns.IActionInfo;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiAOProps extends OmSaxHandler {
	private IPProfileStore	m_pstore;
	private IParticipant	m_me;
	private Map m_props;
	private IOperationBinding	m_ob;

	public XiAOProps(IPProfileStore store, IParticipant me, 
	    IOperationBinding ob, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore	= store;
		m_me		= me;
		m_ob		= ob;
		// iniz reads m_ob, so it has to run after the fields are assigned.
		iniz(atts);
	}

	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	   throws SAXException {
		if ("Property".equals(ln)) {
			OmPropertyValue vv = (OmPropertyValue)
			   m_props.get((String)atts.get("_id"));
			if (vv != null) {
			    vv.setValueFromXml(atts.get("value"), 
			        atts.get("_xptr"));
			}
		}
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	   throws SAXException {
		// The scope of this handler ends at the closing tag of the element it was created for.
		if ("ActionOverrides".equals(ln)) resetDocumentHandler();
	}
	@Override
	public String toStore() { return null; }
	@Override
	public String toXml() { return null; }

	private void iniz(Map atts) {
	    IOperationInfo oi = m_ob.getOperation();
	    IActionInfo ai = oi.getActionByCode((String)atts.get("_id"));
	    String n = ai.getActionTypeName();
	    m_props = m_ob.getOverridingActionInfo(n);
	}
}
