/*
 * Reads the Transports section of an operation binding. For each element it looks up a transport
 * named by _id among the counterparty's enabled protocol for the operation's grammar. It then
 * assigns that transport as the binding's primary, backup or error transport, depending on the
 * element name.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiOBTxs extends OmSaxHandler {

	private IPProfileStore	m_pstore;
	private IParticipant	m_cp;
	private IOperationBinding	m_ob;
	
	public XiOBTxs(IPProfileStore store, IParticipant cp, IOperationBinding ob, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_cp = cp;
		m_ob = ob;
	}

	protected void starte(String uri, String ln, String qn, Map atts) throws SAXException {
		String id = (String)atts.get("_id");
		// This lookup runs for every start element in the section, whatever its name. The
		// grammar's name selects the counterparty's enabled protocol.
		IProtocolGrammar grammar = m_ob.getOperation().getGrammar();
		String grammarName = grammar.getName();
		IEnabledProtocol enabledProtocol = m_cp.getEnabledProtocolByName(grammarName);
		IChannelInfo channelInfo = enabledProtocol.getTransportByName(id);
		// An _id with no matching transport leaves the binding's transports unchanged. The three
		// name checks are independent, but any one name matches at most one of them.
		if (channelInfo != null) {
			if ("Primary".equals(ln)) 
				m_ob.setPrimaryTransport(channelInfo);
			if ("Backup".equals(ln))
				m_ob.setBackupTransport(channelInfo);
			if ("Error".equals(ln))
				m_ob.setErrorTransport(channelInfo);
		}
	}

	protected void ende(String uri, String ln, String qn, String data) throws SAXException {
		if ("Transports".equals(ln))
			resetDocumentHandler();
	}

	
	public String toStore() {
		return null;
	}

	public String toXml() {
		return null;
	}

}
