/*
 * Within a domains element, each DomainID element names a domain type and an id. The domain type
 * is found in the catalog or added to it, and the id is added to the current partner profile
 * unless it is already there. Control returns on the domains closing tag.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IDomainTypeCatalog;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3DomainsGroup extends V3HandlerBase {
	//
	// constructor
	//
	public V3DomainsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	} 
	
	protected void startXmle(String ln, Map atts){
		if(DOMAINID.equals(ln)){
			String dom = get(atts, DOMAIN);
			String did = get(atts, ID);
			String id = get(atts, _ID);
			//get domain type
			IDomainTypeCatalog dtc = getRepo().getPProfileStore().getDomainTypeCatalog();
			IDomainType dot = dtc.getDomainTypeByName(dom);
			// An unknown domain type name is added, so every DomainID always has a type to attach
			// to.
			if(dot == null){
				dot = dtc.addDomainType(dom);
			}
			//add id
			if(getProfile().getDomainIdByName(dom, did) == null){
				// An id already on the profile for this domain and value is left as it is, so
				// repeated elements add nothing.
				OmDomainId domid = (OmDomainId)getProfile().addDomainId(dot, did);
				// Stores the _id attribute value under the key nid on the new domain id.
				domid.setValue("nid", id);
			}
		}
	}
	
	protected void endXmle(String ln){
		if(DOMAINS.equals(ln))
			resetDocumentHandler();
	}
}
