/*
 * Builds one domain identifier from an assoc's domain and ID strings. When the assoc closes,
 * realize() finds or creates the domain type. It then adds the identifier to pp() unless one with
 * that type name and value already exists, and reports it.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IDomainTypeCatalog;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Iterator;
import java.util.Map;

/**
 * Class Name:    MIDomainID
 */
public class MIDomainID extends MISaxBase{

    /**
     * guid is used only as the description of a newly added domain id.
     */
    public MIDomainID (String guid, XmlHandlerBase backToHandler) {
        super (backToHandler);
        m_id = guid;
    }

    protected void startXmle (String ln, Map atts) {

        String id = (String)atts.get("name");
        String value = (String)atts.get("value");

        if ("string".equals(ln)){
            if ("domain".equals(id)){
                m_dom = value;
            }
            else if ("ID".equals(id)){
                m_domid = value;
            }
        }
    }

    protected void endXmle(String ln, String data) {
        if ("assoc".equals(ln)){
            realize();
            reset_assoc(ln);
        }
    }


    private void realize(){

        IDomainTypeCatalog cat = repo().getPProfileStore().getDomainTypeCatalog();
        // The lookup order is exact name, then a case-insensitive scan, then a new type; e.g.
        // domain "duns" reuses an existing "DUNS" type rather than adding a second one.
        IDomainType domainType = cat.getDomainTypeByName(m_dom);
        if (domainType == null){
            domainType = try2(cat);
        }
        if (domainType == null){
            domainType = cat.addDomainType(m_dom);
        }
        IDomainId did = pp().getDomainIdByName(domainType.getName(), m_domid);
        // An existing identifier is left as it is, description included.
        if (did == null){
            did = pp().addDomainId(domainType, m_domid);
            did.setDescription(m_id);
        }

        MIWriteToReport.printHeading0ln(m_dom, m_domid);

    }

    private IDomainType try2(IDomainTypeCatalog cat){

        Iterator it = cat.getDomainTypes().values().iterator();
        while (it.hasNext()){
            IDomainType domainType = (IDomainType) it.next();
            if (domainType.getName().toLowerCase().equals(m_dom.toLowerCase())){
                return domainType;
            }
        }
        return null;
    }

    private String m_domid;
    private String m_dom;
    private String m_id;

}
