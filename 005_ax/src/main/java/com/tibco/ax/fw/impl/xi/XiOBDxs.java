package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Reads the DocExchanges section of an operation binding and sets the encryption and signing
 * credentials and algorithms of its inbound or outbound document exchange. An element carrying a
 * direction attribute selects the exchange and the direction. Later EncryptionInfo and SigningInfo
 * elements configure that exchange, so this order of elements is required. The credential owner
 * depends on the direction and on whether the local participant's flavor is HOST. Parsing of the
 * section ends at the closing DocExchanges tag.
 */
class XiOBDxs extends OmSaxHandler {

	private IPProfileStore	m_pstore;
	private IParticipant	m_me;
	private IParticipant	m_cp;
	private IOperationBinding m_ob;
	private IDocExchange	m_dx;
	/**
	 * Direction from the latest element with a direction attribute; a positive value means
	 * outbound, and zero or a negative value means inbound.
	 */
	private int				m_dir;

	public XiOBDxs(IPProfileStore store, IParticipant me, IParticipant cp,
			IOperationBinding ob, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_me = me;
		m_cp = cp;
		m_ob = ob;
	}

	protected void starte(String uri, String ln, String qn, Map atts)
			throws SAXException {
		String direction = (String) atts.get("direction");
		String name = (String) atts.get("_id");
		String algorithm;
		ICredential credential = null;
		// Any element with a non-empty direction attribute takes this branch, whatever its name. A
		// non-numeric value makes parseInt throw NumberFormatException.
		if (StringUtils.isNotEmpty(direction)) {
			m_dir = Integer.parseInt(direction);
			if (m_dir > 0)
				m_dx = m_ob.getOutboundDocExchange();
			else
				m_dx = m_ob.getInboundDocExchange();
		} else if ("EncryptionInfo".equals(ln)) {
			name = (String) atts.get("credential");
			algorithm = (String) atts.get("algorithm");
			IEncryptionInfo encryptionInfo = m_dx.getEncrypter();
			// Example for encryption: direction "1" with a HOST local participant takes the
			// counterparty's credential, while direction "0" takes the local one. A non-HOST
			// participant reverses both cases.
			if (StringUtils.isNotEmpty(name))
				if (m_dir > 0) {
					if (BCParticipantCategory.HOST == m_me.getFlavor())
						credential = m_cp.getCredentialByName(name);
					else
						credential = m_me.getCredentialByName(name);
				} else {
					if (BCParticipantCategory.HOST == m_me.getFlavor())
						credential = m_me.getCredentialByName(name);
					else
						credential = m_cp.getCredentialByName(name);
				}

			// This call runs even when no credential name is given, so the encrypter then receives
			// null. The algorithm is changed only when one is present.
			encryptionInfo.setCredential(credential);
			if (StringUtils.isNotEmpty(algorithm))
				encryptionInfo.setAlgorithm(BCEncryptionAlgo
						.fromString(algorithm));
		} else if ("SigningInfo".equals(ln)) {
			name = (String) atts.get("credential");
			algorithm = (String) atts.get("algorithm");
			ISigningInfo signingInfo = m_dx.getSigner();
			// Signing mirrors encryption: direction "1" with a HOST local participant takes its
			// own credential, and direction "0" takes the counterparty's. A non-HOST participant
			// again reverses both.
			if (StringUtils.isNotEmpty(name))
				if (m_dir > 0) {
					if (BCParticipantCategory.HOST == m_me.getFlavor())
						credential = m_me.getCredentialByName(name);
					else
						credential = m_cp.getCredentialByName(name);
				} else {
					if (BCParticipantCategory.HOST == m_me.getFlavor())
						credential = m_cp.getCredentialByName(name);
					else
						credential = m_me.getCredentialByName(name);
				}
			signingInfo.setCredential(credential);
			if (StringUtils.isNotEmpty(algorithm))
				signingInfo
						.setAlgorithm(BCSigningAlgo.fromString(algorithm));
		}
	}

	protected void ende(String uri, String ln, String qn, String data)
			throws SAXException {
		if ("DocExchanges".equals(ln))
			resetDocumentHandler();
	}

	public String toStore() {
		return null;
	}

	public String toXml() {
		return null;
	}

}
