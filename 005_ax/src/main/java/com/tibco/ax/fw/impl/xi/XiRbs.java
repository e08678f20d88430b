/*
 * Reads a RoleBindings section into one enabled protocol. Each RoleBinding element names a role by
 * its _id attribute. That role is looked up in the profile store's role catalog and bound to the
 * protocol. The closing RoleBindings element calls resetDocumentHandler. As in the other section
 * readers here, toXml and toStore return null.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * XiRbs.java
 *  
 */
class XiRbs extends OmSaxHandler {
	/** Creates new XiRbs.
	 * @param store
	 * @param ep
	 * @param backToHandler
	 * @param atts */
	public XiRbs(IPProfileStore store, IEnabledProtocol ep,
			XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		m_pstore = store;
		m_ep = ep;
	}
	
	protected void starte(String uri, String local, String qName, Map atts) throws SAXException {
		if("RoleBinding".equals(local)) {
			// bind the named role, creating it in the catalog if unknown
			String id = (String)atts.get("_id");
			IRole r = m_pstore.getRoleCatalog().getRoleByName(id);
			// A null lookup means the name is not in the catalog, so the role is added before
			// binding, and the binding uses whatever addRole returns; a name already present is
			// bound to the existing role without a second addRole call.
			if(r == null) {
				r = m_pstore.getRoleCatalog().addRole(id);
			}
			m_ep.addRoleBinding(r);
		}
	}
	
	protected void ende(String uri, String local, String qName, String curBuf) throws SAXException {
		if("RoleBindings".equals(local)) {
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
	private IEnabledProtocol m_ep;
}
