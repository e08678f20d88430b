package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPseudoStoreItemList;
import com.tibco.ax.fw.cfg.pprofiles.IDomainIdCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;

/**
 * <p>Implementation of {@link IDomainIdCatalog}. The class implements both the API specified in
 * the interface and the required framework APIs for persistence.
 * 
 *
 */
public class OmDomainIdCatalog extends OmItemCatalog implements IDomainIdCatalog {

    public OmDomainIdCatalog(SOStore store) {
        super(store, OmDomainId.getGlobalMoniker());
    }
    
	/** 
	 * Gets read-only collection of domain ids.
	 * @return a <code>Map</code> of domain ids
	 */
    public Map getDomainIds() {
    	// Callers cannot change the catalog through the returned map.
    	return UnmodifiableMap.decorate(this.getAll());
    }

	/** 
	 * Gets read-only collection of domain ids for a given <code>IParticipant</code>
	 * @param p the <code>IParticipant</code> for which to obtain the collection
	 * @return a <code>Map</code> of domain ids
	 */
    public Map getDomainIds(IParticipant p) {
        // Only ids whose owner is the participant's OID are returned, and p must not be null.
        return UnmodifiableMap.decorate(this.getItemsByOwner(p.getOidAsString()));
    }

    /**
     * Lists domain ids whose canonicalized identity matches the filter; '*' acts as a wildcard
     * at the start and/or end of the filter.
     */
    public IPseudoStoreItemList getDomainIdsForPAList(String filter) {
    	MUserDefined ud = getItemType();
    	MProperty canonicalizedProp = ud.getPropertyByName(OmDomainId.CANONIZED_ID);
    	QSelect qry = sos().createQuery();
    	// A null, empty or lone "*" filter adds no condition, so every domain id is listed.
    	if (StringUtils.isNotEmpty(filter) && !StringUtils.equals(filter, "*")) {
    		// Each '*' becomes '%'. For example, "*acme*" becomes "%acme%", which is stripped to
    		// "acme" with order 1 (contains). "acme*" gives "acme" with order 10, and "*acme"
    		// gives "acme" with order 11. A '*' in the middle stays in the value as '%', with
    		// order 1.
    		filter = StringUtils.replaceChars(filter, '*', '%');
    		// 1: contains, 11: ends with, 10: begins with
    		int order = 1;
    		if (filter.startsWith("%") && filter.endsWith("%")) {
    			order = 1;
    			filter = StringUtils.removeStart(filter, "%");
    			filter = StringUtils.removeEnd(filter, "%");
    		} else if (filter.startsWith("%")) {
    			filter = StringUtils.removeStart(filter, "%");
    			order = 11;
    		} else if (filter.endsWith("%")) {
    			filter = StringUtils.removeEnd(filter, "%");
    			order = 10;
    		}
    		QSelector select = qry.and();
    		select.add(canonicalizedProp, filter, order);
    	} 
    	List objects = sos().listStoreObjects(ud, qry);
    	ListIterator liter = objects.listIterator();
    	List<OmPseudoStoreItem> omPseudoList = new ArrayList<OmPseudoStoreItem>();
    	OIDList oids = new OIDList();
    	while (liter.hasNext()) {
    		// The query runs over this catalog's item type, so each result is cast to OmDomainId.
    		OmDomainId o = (OmDomainId)liter.next();
    		Map<String, String> m = new HashMap<String, String>();
    		// Only the canonicalized identity is carried in the pseudo item's map. It already
    		// falls back to the raw identity.
    		m.put(OmDomainId.CANONIZED_ID, o.getCanonicalizedIdentity());
    		OmPseudoStoreItem opseudo = new OmPseudoStoreItem(o.getOid(), o.getOwnerOid(), o.getName(), o.getDisplayName(), m);
    		omPseudoList.add(opseudo);
    		// The oid list is built in the same order as the pseudo items.
    		oids.add(o.getOid());
    	}
    	OmPseudoStoreItemList ompList = new OmPseudoStoreItemList(omPseudoList, oids);
    	return ompList;
    }

    /** The unique id of this store item */
    public static final String CID = "DomainIdCatalog";

}
