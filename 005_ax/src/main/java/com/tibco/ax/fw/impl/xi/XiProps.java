package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Reads the Properties section of an enabled protocol into its property fragments. A section
 * element chooses the fragment that later Property elements update. hostProtocolBindingDefs
 * selects the host properties, protocolBindingDefs the partner properties, and
 * scheduledTransmissions the scheduled-transmissions fragment. A Property element seen before any
 * of these, while m_frag is still null, is ignored. Parsing of the section ends at the closing
 * Properties tag.
 */
class XiProps extends OmSaxHandler {

	private OmEnabledProtocol	m_ep;
	private IPProfileStore		m_pstore;
	/**
	 * The fragment chosen by the latest section element; Property elements update only this one.
	 */
	private OmXmlFrag			m_frag;

	public XiProps(IPProfileStore store, IEnabledProtocol ep,
			XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_ep = (OmEnabledProtocol) ep;
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {

		if ("hostProtocolBindingDefs".equals(ln))
			m_frag = m_ep.getHostPropertiesFrag();
		else if ("protocolBindingDefs".equals(ln))
			m_frag = m_ep.getPartnerPropertiesFrag();
		else if ("scheduledTransmissions".equals(ln)) {
			OmSchdTransmissionsInfo schdInfo = (OmSchdTransmissionsInfo) m_ep
					.getSchdTransmissionsInfo();
			// Without scheduled-transmissions info, the Property elements of this section are skipped.
			m_frag = schdInfo != null ? schdInfo.getFrag() : null;
		} else if ("Property".equals(ln) && m_frag != null) {
			// The _id selects a value within the current fragment by name. An unknown name is
			// skipped, and the raw value and _xptr attributes are passed on as they are.
			OmPropertyValue pv = (OmPropertyValue) m_frag
					.getValueByName((String) atts.get("_id"));
			if (pv != null)
				pv.setValueFromXml(atts.get("value"), atts.get("_xptr"));
		}

	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		if ("Properties".equals(ln))
			resetDocumentHandler();

	}

	public String toXml() {
		return null;
	}

	public String toStore() {
		return null;
	}

}
