/*
 * Applies Property values found under a Properties element to a binding view. Section elements
 * choose the target fragment: host properties, partner properties, or the scheduled-transmissions
 * info's fragment. Each following Property is written by _id into whichever fragment was chosen
 * last. At the closing Properties tag, any scheduled-transmissions info that was seen is resynced
 * from the current fragment.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiBAProps extends OmSaxHandler {
	private OmProtocolBindingView	m_bv;
	private IPProfileStore		m_pstore;
	private OmXmlFrag		m_frag;
	private OmSchdTransmissionsInfo	m_si;
	public XiBAProps(IPProfileStore store, IParticipant me, 
	       IProtocolBindingView bv, XmlHandlerBase backToHandler, Map atts) {
	       super(backToHandler, atts);
	       m_pstore		= store;
	       // The cast requires an OmProtocolBindingView, and any other implementation throws
	       // ClassCastException.
	       m_bv		= (OmProtocolBindingView)bv;
	}
	@Override
	protected void starte(String uri, String ln, String qn, Map atts)
	   throws SAXException {
            if ("hostProtocolBindingDefs".equals(ln)) {
                m_frag = m_bv.getHostPropertiesFrag();
            } else if ("protocolBindingDefs".equals(ln)) {
                m_frag = m_bv.getPartnerPropertiesFrag();
            } else if ("scheduledTransmissions".equals(ln)) {
		OmSchdTransmissionsInfo f = (OmSchdTransmissionsInfo)
		    m_bv.getSchdTransmissionsInfo();
		m_si = f;
		// With no scheduled-transmissions info, m_frag keeps the fragment chosen before.
		if (f != null) m_frag = f.getFrag();
	    } else if ("Property".equals(ln)) {
		String value = (String)atts.get("value");
		String xptr = (String)atts.get("_xptr");
		String id = (String)atts.get("_id");
		// m_frag starts out null, so a section element has to come before the first Property.
		OmPropertyValue vv = 
		    (OmPropertyValue)m_frag.getValueByName(id);
		if (vv != null) {
			vv.setValueFromXml(value, xptr);
		}
	    }
	}
	@Override
	protected void ende(String uri, String ln, String qn, String data)
	   throws SAXException {
		if ("Properties".equals(ln)) { 
			// m_frag is whichever fragment was chosen last, which may not be the
			// scheduled-transmissions one.
			if (m_si != null) m_si.resync(m_frag);
			resetDocumentHandler();
		}
	}
	@Override
	public String toXml() { return null; }
	@Override
	public String toStore() { return null; }
}
