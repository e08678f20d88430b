/*
 * Reads the OperationOverrides section of an operation binding. For each Property element it
 * updates the matching property value in the binding's overriding operation info. Parsing of the
 * section ends at the closing OperationOverrides tag.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiOOProps extends OmSaxHandler {
	
	private IPProfileStore	m_pstore;
	private IParticipant	m_me;
	private IOperationBinding	m_ob;
	
	public XiOOProps(IPProfileStore store, IParticipant me, IOperationBinding ob, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_me = me;
		m_ob = ob;
	}

	protected void starte(String uri, String ln, String qn, Map atts) throws SAXException {		
		if ("Property".equals(ln)) {
			// The _id selects an entry in the overriding operation info, and that entry is cast to
			// OmPropertyValue. An id with no entry is skipped without error. The raw value and
			// _xptr attributes are handed over as they are.
			OmPropertyValue pv = (OmPropertyValue)m_ob.getOverridingOperationInfo().get((String)atts.get("_id"));
			if (pv != null)
				pv.setValueFromXml(atts.get("value"), atts.get("_xptr"));
		}
	}

	protected void ende(String uri, String ln, String qn, String data) throws SAXException {
		if ("OperationOverrides".equals(ln))
			resetDocumentHandler();
	}

	
	public String toStore() {
		return null;
	}

	public String toXml() {
		return null;
	}

}
