package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Reads one participant profile into the profile store. A Participant element finds or creates the
 * profile and sets m_me. Each later section element builds a dedicated handler, constructed with
 * this reader as its backToHandler, and most of these handlers receive m_me. The Participant
 * element therefore has to come before those sections. The class does nothing on end tags.
 */
public class XiPProfileReader extends OmSaxHandler {

	private IPProfileStore	m_pstore;
	private IParticipant	m_me;

	public XiPProfileReader(IPProfileStore store, XmlHandlerBase backHandler) {
		super(backHandler, new HashMap());
		m_pstore = store;
	}

	public String toXml() {
		return null;
	}

	public String toStore() {
		return null;
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {

		if ("Participant".equals(ln)) {
			String desc = (String) atts.get("description");
			String id = (String) atts.get("_id");
			String type = (String) atts.get("_type");
			String active = (String) atts.get("isActive");
			String httpProxy = (String) atts.get("_httpProxy");
			String smtpProxy = (String) atts.get("_smtpProxy");
			// When no profile has this _id, a new one is created, as a partner or as a host
			// according to _type. Its description, active flag and proxies are then set. An
			// existing profile is only locked for edit, and the attributes read above are not
			// applied to it.
			if ((m_me = m_pstore.getProfileByName(id)) == null) {
				m_me = BCParticipantCategory.isPartner(type) ? m_pstore
						.addPartnerProfile(id) : m_pstore.addHostProfile(id);
				m_me.setDescription(desc);
				// Active only for the exact string "true"; a missing isActive gives false.
				m_me.setActive("true".equals(active));
				IServerInfo serverInfo = m_pstore.getRepository()
						.getSystemStore().getServerInfo();
				// Proxy names are resolved against the server info of the repository's system
				// store. Empty names leave the preferred proxy unset.
				if (StringUtils.isNotEmpty(httpProxy))
					m_me.setPreferredHttpProxy(serverInfo
							.getProxyInfoByName(httpProxy));
				if (StringUtils.isNotEmpty(smtpProxy))
					m_me.setPreferredSmtpProxy(serverInfo
							.getProxyInfoByName(smtpProxy));
			} else
				m_me = (IParticipant) m_pstore.lockForEdit(m_me);
		} else if ("FileResources".equals(ln))
			new XiFileRes(m_pstore.getRepository().getCommonStore(), this, atts);
		else if ("CounterPartyResources".equals(ln))
			new XiCounterPartyRes(m_pstore, m_me, this, atts);
		else if ("Credentials".equals(ln))
			new XiCredentials(m_me, this, atts);
		else if ("DomainIds".equals(ln))
			new XiDomainIds(m_pstore, m_me, this, atts);
		else if ("Locations".equals(ln))
			new XiBizLocations(m_me, this, atts);
		else if ("Protocols".equals(ln))
			new XiProtocols(m_pstore, m_me, this, atts);
		else if ("Agreements".equals(ln))
			new XiAgreements(m_pstore, m_me, this, atts);
	}

	/**
	 * No end tag is handled here, so this handler never calls resetDocumentHandler itself.
	 */
	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
	}

}
