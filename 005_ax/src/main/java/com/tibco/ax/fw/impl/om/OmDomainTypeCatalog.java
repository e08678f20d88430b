package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IDomainTypeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;

/**
 * <p>Implementation of {@link IDomainTypeCatalog}. The class implements both the API specified in
 * the interface and the required framework APIs for persistence.
 * 
 *
 */
public class OmDomainTypeCatalog extends OmItemCatalog implements IDomainTypeCatalog {
    /** 
     * Adds a domain type to the catalog under the given alias.
     * @param alias the domain name
     * @return the newly added domain
     */
    public IDomainType addDomainType(String alias) {
    	// The cast relies on this catalog being built over OmDomainType.MONIKER.
    	OmDomainType dom = (OmDomainType)this.addItem(alias);
    	return dom;
    }

    public IDomainType getDomainTypeByName(String alias) {
        return (IDomainType)this.getItemByName(alias);
    }

    public void removeDomainTypeByName(String alias) {
        this.removeItemByName(alias);
    }
    
    public void removeDomainType(IDomainType dom) {
        if (dom != null) {
            // A null type is ignored, and removal goes by name.
            removeDomainTypeByName(dom.getName());
        }
    }

	/** 
	 * Gets read-only collection of domain types in the catalog.
	 * @return a Map of IDomainType instances
	 */
    public Map getDomainTypes() {
        return UnmodifiableMap.decorate(this.getAll());
    }
    
    /**
     * Constructor.
     * @param store the catalog store
     */
    public OmDomainTypeCatalog(SOStore store) {
        super(store, OmDomainType.MONIKER);
    }
    
    /**
     * Imports either catalog entries (type 1) or the importing participant's domain ids (type 2).
     */
    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        // Type 1 reads a DomainCatalog of Entry elements into this catalog. Type 2 reads DomainId
        // elements into the importing participant. Any other type reads nothing.
        if (descr.getType() == IDesc.TYPE_INSTALL) {
            // This positions the reader on the DomainCatalog root before its Entry children are
            // read.
            Utils.getImportRoot(reader, "DomainCatalog");
            Element impElem;
            while ((impElem = Utils.getImportRoot(reader, "Entry", true)) != null) {
                String id = impElem.getAttribute("_id");
                String desc = impElem.getAttribute("description");
                
                try {
                    // A failure on one entry is ignored, and the loop goes on with the next.
                    IDomainType dt = this.addDomainType(id);
                    if (desc != null) {
                        dt.setDescription(desc);
                    }
                } catch (Exception x) {
                }
            }
            return;
        }
        if (descr.getType() != IDesc.TYPE_PROFILE) return;
        IParticipant party = descr.getImporter();
        Element impElem;
        while ((impElem = Utils.getImportRoot(reader, "DomainId", true)) != null) {
            String id = impElem.getAttribute("_id");
            String domain = impElem.getAttribute("domain");
            String domid = impElem.getAttribute("domId");
            if (domain == null || domain.length() == 0) return;
            IDomainType dt = getDomainTypeByName(domain);
            IDomainId did = null;
            // An unknown domain is created on the fly. A brand-new type cannot have existing ids,
            // so the lookup is skipped.
            if (dt == null) {
                dt = this.addDomainType(domain);
            } else {
                // If the participant already has an id with this domain and value, it is kept and
                // nothing is added.
                did = party.getDomainIdByName(domain, domid);
            }
            if (did == null) {
                try {
                    did = party.addDomainId(dt, domid);
                    // If the add succeeds but the rename fails, the id stays under its default
                    // name; the exception is ignored.
                    did.rename(id);
                } catch (Exception x) {
                }
            }
        }
    }


    /** The unique id of this store item */
    public static final String CID = "DomainTypeCatalog";
  }
