package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Reads one Protocol element of a participant. The constructor, through iniz, resolves the grammar
 * named by _id and gets or adds the matching enabled protocol. It then sets that protocol's
 * classification codes, default domain ids, description and email monikers. Child sections
 * Properties, RoleBindings and Transports are handed to their own handlers, each built with this
 * object as backToHandler. When iniz marks the element for skipping, every child element is
 * ignored. Parsing of the element ends at the closing Protocol tag.
 */
class XiProtocol extends OmSaxHandler {

	private IPProfileStore		m_pstore;
	private IParticipant		m_me, m_cp;
	private IEnabledProtocol	m_ep;
	/**
	 * Set only by iniz; when true, starte ignores every child element of this protocol.
	 */
	private boolean				m_skip;

	public XiProtocol(IPProfileStore store, IParticipant me,
			XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_me = me;

		iniz(atts);
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		if (m_skip)
			return;

		// The checks are separate ifs, but a single element name matches at most one.
		if ("Properties".equals(ln))
			new XiProps(m_pstore, m_ep, this, atts);

		if ("RoleBindings".equals(ln))
			new XiRbs(m_pstore, m_ep, this, atts);

		if ("Transports".equals(ln))
			new XiTxs(m_pstore, m_me, m_cp, m_ep, this, atts);
	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		if ("Protocol".equals(ln))
			resetDocumentHandler();
	}

	public String toXml() {
		return null;
	}

	public String toStore() {
		return null;
	}

	private void iniz(Map atts) {
		String id = (String) atts.get("_id");
		IProtocolGrammar grammar = m_pstore.getRepository().getOperationStore()
				.getGrammarByName(id);

		// unknown grammar: ignore the whole protocol element
		if (grammar == null) {
			m_skip = true;
			return;
		}

		// An enabled protocol that already exists is skipped when the participant is persistent.
		// Otherwise it is reused, and its attributes are overwritten below.
		if ((m_ep = m_me.getEnabledProtocolByName(id)) != null) {
			if (m_me.isPersistent()) {
				m_skip = true;
				return;
			}
		} else
			m_ep = m_me.addEnabledProtocol(grammar);

		OmParticipant omParticipant = (OmParticipant) m_me;
		String desc = (String) atts.get("description");
		String as2Id = (String) atts.get("_as2Id");
		String domainId = (String) atts.get("_domId");
		String email = (String) atts.get("_emailMonikers");
		String partnerCodeName = (String) atts.get("_pcc");
		String supplyCodeName = (String) atts.get("_scc");
		// A code name missing from the catalog is added first. For example, a _pcc not yet known
		// creates a new partner code, which is then assigned.
		if (StringUtils.isNotEmpty(partnerCodeName)) {
			IPartnerCCode partnerCode = m_pstore.getPartnerCCodeCatalog()
					.getPartnerClassificationCodeByName(partnerCodeName);
			if (partnerCode == null)
				partnerCode = m_pstore.getPartnerCCodeCatalog()
						.addPartnerClassificationCode(partnerCodeName);
			m_ep.setPartnerClassificationCode(partnerCode);
		}
		if (StringUtils.isNotEmpty(supplyCodeName)) {
			ISupplyCCode supplyCode = m_pstore.getSupplyCCodeCatalog()
					.getSupplyChainCodeByName(supplyCodeName);
			if (supplyCode == null)
				supplyCode = m_pstore.getSupplyCCodeCatalog()
						.addSupplyChainCode(supplyCodeName);
			m_ep.setSupplyChainCode(supplyCode);
		}
		// Domain ids are looked up by name on the participant, through its OmParticipant type.
		if (StringUtils.isNotEmpty(as2Id))
			m_ep.setDefaultAS2DomainId(omParticipant.getDomainIdByName(as2Id));
		if (StringUtils.isNotEmpty(domainId))
			m_ep.setDefaultDomainId(omParticipant.getDomainIdByName(domainId));
		// The description and email monikers are set on every pass and become null when their
		// attributes are missing. The protocol is always marked active.
		m_ep.setDescription(desc);
		m_ep.setInboundEmailMonikers(email);
		m_ep.setActive(true);
	}
}
