/*
 * SAX sub-handler that fills a server's inter-component info. The constructor copies the
 * deployment flavor and private-process transport type from the opening element's attributes. Each
 * Transport element then updates the existing channel info named by its _id. The closing
 * InterCommInfo element calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCDeploymentModel;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmInterCommInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class XiInterCommInfo extends OmSaxHandler {
	private OmInterCommInfo m_ici;
	private IServerInfo m_si;

	public XiInterCommInfo(IServerInfo si, XmlHandlerBase back, Map atts) {
		// The superclass gets an empty map; the opening element's attributes are read only by
		// iniz.
		super(back, new HashMap());
		iniz(si, atts);
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		if ("Transport".equals(ln)) {
			// _id and _type are removed so that only the remaining attributes reach OmUtil.setCI;
			// the removal changes the map passed in.
			String _id = (String) atts.remove("_id");
			OmChannelInfo ci = (OmChannelInfo) m_ici.getTransportByName(_id);
			atts.remove("_type");
			OmUtil.setCI(ci, atts);
		}
	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		// Closing Transport elements need no work; only the end of InterCommInfo hands control
		// back.
		if (!"Transport".equals(ln)) {
			if ("InterCommInfo".equals(ln)) {
				resetDocumentHandler();
			}
		}
	}

	public String toXml() {
		return "";
	}

	public String toStore() {
		return "";
	}

	private void iniz(IServerInfo si, Map atts) {
		m_ici = (OmInterCommInfo) si.getIntercomponentsInfo();
		m_si = si;
		// _type sets the deployment model and ppType the transport type; each is converted by its
		// enum's fromString.
		String s = (String) atts.get("_type");
		m_ici.setDeploymentFlavor(BCDeploymentModel.fromString(s));
		s = (String) atts
				.get("ppType");
		m_ici.setPrivProcType(BCTransportType.fromString(s));
	}
}
