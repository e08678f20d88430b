/*
 * SAX sub-handler that turns each DomainId element into a domain id on the participant it was
 * given, creating the domain type in the store's catalog when the name is unknown. On the closing
 * DomainIds element it calls resetDocumentHandler; the backToHandler passed to the superclass
 * constructor is the handler parsing returns to.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public class XiDomainIds extends OmSaxHandler {
	private IPProfileStore m_pstore;
	private IParticipant m_me;

	public XiDomainIds(IPProfileStore store, IParticipant me,
			XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_me = me;
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		if ("DomainId".equals(ln)) {
			domid(atts);
		}
	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		if ("DomainIds".equals(ln)) {
			resetDocumentHandler();
		}
	}

	public String toXml() {
		return null;
	}

	public String toStore() {
		return null;
	}

	/**
	 * Reads the domain, domId and _id attributes. A domain type added just now skips the
	 * participant lookup, so did stays null and a new id is always added. An id already on the
	 * participant is left as is, so a repeated element does not create a duplicate.
	 */
	private void domid(Map atts) {
		String domain = (String) atts
				.get("domain");
		String domid = (String) atts
				.get("domId");
		String id = (String) atts.get("_id");

		IDomainType dt = m_pstore.getDomainTypeCatalog().getDomainTypeByName(
				domain);
		IDomainId did = null;
		if (dt == null) {
			dt = m_pstore.getDomainTypeCatalog().addDomainType(domain);
		} else {
			did = m_me.getDomainIdByName(domain, domid);
		}
		if (did == null) {
			did = m_me.addDomainId(dt, domid);
			// The new id is renamed to the _id attribute, so its name comes from the XML rather
			// than from domId.
			did.rename(id);
		}
	}
}
