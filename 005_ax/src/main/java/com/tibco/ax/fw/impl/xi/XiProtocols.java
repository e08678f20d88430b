/*
 * Reads a Protocols element of a participant profile document as a nested SAX handler. Each
 * Protocol start element constructs an XiProtocol handler with the profile store, the participant
 * and this handler as its back handler. The closing Protocols element calls resetDocumentHandler,
 * which ends this handler's part. Both serialization methods return null, so this class only
 * reads.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * XiProtocols.java
 *  
 */
public class XiProtocols extends OmSaxHandler {
	/** Creates new XiProtocols.
	 * @param store
	 * @param me
	 * @param backToHandler
	 * @param atts */
	public XiProtocols(IPProfileStore store, IParticipant me,
			XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_me = me;
	}

	protected void starte(String uri, String local, String qName, Map atts) throws SAXException {
		if("Protocol".equals(local)) {
			// The new handler is not kept in a field; it is only built with this object as its
			// back handler, and every other element name is ignored here.
			new XiProtocol(m_pstore, m_me,this,  atts);
		}
	}
	
	protected void ende(String uri, String local, String qName, String curBuf) throws SAXException {
		if("Protocols".equals(local)) {
			resetDocumentHandler();
		}
	}
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.impl.om.OmSaxHandler#toXml() */
	public String toXml() {
		return null;
	}
	
	public String toStore() {
		return null;
	}

	//-----------------------------------------------------------------
	// NON PUBLIC
	//-----------------------------------------------------------------
	private IPProfileStore m_pstore;
	private IParticipant m_me;
	private IParticipant m_cp;
	

}
