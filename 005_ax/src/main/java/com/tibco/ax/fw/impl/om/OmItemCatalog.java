package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IItemCatalog;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.uac.BCUACAction;
import com.tibco.ax.fw.cfg.uac.BCUACException;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.db.UACPermissionUtil;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * OmItemCatalog: base implementation of a context item catalog on an SOStore
 * that provides lookup, add and remove operations for one context item type.
 */
public class OmItemCatalog implements IItemCatalog {
    /**
     * m_itemType: Instance type for catalog
     */
    protected MUserDefined m_itemType;

    /**
     * m_store: instance repository for catalog
     */
    protected SOStore m_store;

    /**
     * protected OmItemCatalog()
     *
     * @param store SOStore
     * @param qMoniker String
     */
    protected OmItemCatalog(SOStore store, String qMoniker) {
        m_itemType = MModel.dft().getTypeByName(qMoniker);
        m_store = store;
        iniz();
    }

    /**
     * iniz()
     * Initialization hook; does nothing.
     */
    private void iniz() {
    }

    public void resetItems() {
    }

    /**
     * getAll()
     *
     * @return Map
     */
    public Map getAll() {
        // Rebuilds the map from the store on every call, so removing an entry from the returned
        // map does not change the store.
        return sync();
    }

    /**
     * getItemByName
     *
     * @param alias String
     * @return OmStoreItem
     */
    public OmStoreItem getItemByName(String alias) {
        if (StringUtils.isEmpty(alias)) {
            return null;
        }

        MProperty ownerOidProp = m_itemType.getPropertyByName("ownerOid");
        MProperty nidProp = m_itemType.getPropertyByName("nid");
        QSelect s = sos().createQuery();
        QSelector q = s.and();
        OmServerInfo anc = (OmServerInfo) sos().getStoreAnchor();
        // Lookup by name is scoped to items owned by the store anchor. Without an anchor, it
        // matches owner "".
        q.add(ownerOidProp, (anc == null ? "" : anc.getOid()));
        q.add(nidProp, alias);
        return (OmStoreItem) sos().findObjectBy(m_itemType, s);
    }

    /**
     * getItemByOid()
     *
     * @param oid String
     * @return OmStoreItem
     */
    public OmStoreItem getItemByOid(String oid) {
        // Unlike getItemByName, this lookup is not restricted to the anchor's items.
        if (StringUtils.isEmpty(oid)) {
            return null;
        }
        MProperty oidProp = m_itemType.getPropertyByName("oid");
        QSelect s = sos().createQuery();
        QSelector q = s.and();
        q.add(oidProp, oid);
        return (OmStoreItem) sos().findObjectBy(m_itemType, s);
    }

    public OmStoreItem getItemByXXX (String prop, Object val) {
        MProperty property = m_itemType.getPropertyByName (prop);
        QSelect s = sos().createQuery();
        QSelector q = s.and();
        q.add (property, val);
        return (OmStoreItem) sos().findObjectBy (m_itemType, s);
    }

    /**
     * removeItemByName()
     *
     * @param alias String
     */
    public void removeItemByName(String alias) {
        if (StringUtils.isNotEmpty(alias) ) {
            // The name match is case-insensitive because getAll uses a no-case map.
            lockForDelete((IContextItem) getAll().remove(alias));
        }
    }

    /**
     * addItem() 
     * @param alias String
     * @param subclazz String
     * @return OmStoreItem
     */
    public OmStoreItem addItem(String alias, String subclazz) {
        return (addOneItem(alias, subclazz));
    }
    
    /**
     * addItem()
     *
     * @param alias String
     * @return OmStoreItem
     */
    public OmStoreItem addItem(String alias) {
        return (addOneItem(alias, null/*sub-class*/));
    }

    /**
     * addOneItem()
     *
     * @param alias String
     * @param subclazz String
     * @return OmStoreItem
     */
    protected OmStoreItem addOneItem(String alias, String subclazz) {
        if (alias != null) {
            alias = alias.trim();
        }

        // Only a non-empty, non-anonymous alias is checked against existing names. An empty alias
        // becomes "Unnamed", and an anonymous one gets a generated alias.
        if (StringUtils.isEmpty(alias)) {
            alias = "Unnamed";
        } else if (MUtil.isAnon(alias)) {
            alias = MUtil.anonAlias(m_itemType);
        } else if (getItemByName(alias) != null) {
            throw new BCNameUsedException(alias);
        }
        MTypeFactory fac = MModel.dft();
        SOStore store = m_store;
        OmServerInfo anc = (OmServerInfo) store.getStoreAnchor();
        MUserDefined ud = m_itemType;

        // Create instance with/without a sub-class
        OmContextItem si = (OmContextItem) fac.createInstance(ud, subclazz);
        // createInstance may return null, and that null is passed on to lockForEdit.
        if (si != null) {
            si.setParent(anc);
            si.setName(alias);
            si.onCreate();
        }
        return ((OmContextItem) lockForEdit(si));
    }

    /**
     * lockForEdit()
     *
     * @param context IContextItem
     * @return IContextItem
     */
    public IContextItem lockForEdit(IContextItem context) {
        OmContextItem o = (OmContextItem) context;
        if (o != null) {
            BCUACTargetType ttype = BCUACTargetType.fromString(((OmContextItem) context).getType().getName());
            
            // Permission is checked before checkout, so a denied item is never checked out. A new
            // item needs create rights and gets a "create" log entry. An existing item needs
            // update rights and gets no log entry.
            if (o.isNew()) {
                //it is creating
                boolean can = UACPermissionUtil.uacCanCreate(getRepository(), ttype);
                if (!can) {
                    throw  new BCUACException((MDynaObj) context, BCUACAction.CREATE);
                } else {
                    // append UAC log before check out
                    sos().ss().getUACLogger().appendLogForContextItem(o, "create");
                }
            } else {
                //it is update
                boolean can = UACPermissionUtil.uacCanUpdate(context.getOidAsString(), getRepository(), ttype);
                if (!can) {
                    throw  new BCUACException((MDynaObj) context, BCUACAction.UPDATE);
                }
            }
        }

        IContextItem res = (IContextItem) sos().checkout((MDynaObj) context);
        
        // UAC is told about a created item only after checkout has succeeded.
        if (o != null && o.isNew()) {
            UACPermissionUtil.postCreatedItem(getRepository(), o);
        }

        return res;
    }

    /**
     * lockForDelete()
     *
     * @param context IContextItem
     */
    public void lockForDelete(IContextItem context) {
        //delete related node in UAC
        OmContextItem item = (OmContextItem) context;
        
        if (item != null) {
            BCUACTargetType ttype = BCUACTargetType.fromString(item.getType().getName());
            boolean can = UACPermissionUtil.uacCanDelete(item.getOidAsString(), getRepository(), ttype);
            if (!can) {
                throw  new BCUACException(item, BCUACAction.DELETE);
            }
        }

        // append UAC log before delete
        sos().ss().getUACLogger().appendLogForContextItem(item, "delete");

        sos().delete((MDynaObj) context);

        UACPermissionUtil.postDeletedItem(getRepository(), item);

    }
    
    /**
     * getRepository()
     * Repository of the store, as passed to UACPermissionUtil.
     *
     * return IRepository
     */
    public IRepository getRepository() {
        return (IRepository) sos().ss();
    }

    /**
     * sync()
     * Loads the items owned by the store anchor and returns them in a
     * case-insensitive map keyed by item name.
     *
     * @return Map catalog of objects by name
     */
    protected Map sync() {
        List oids = getItemOids();
        Map map = MiscUtil.newNocaseMap();
        // Runs one store lookup per OID. Names that differ only in case collapse to one entry, and
        // the later item wins.
        for (Object o : oids) {
            OmStoreItem item = getItemByOid((String) o);
            if (item != null) {
                map.put (item.getName(), item);
            }
        }
        return  map;
    }

    /**
     * getItems()
     *
     * @return Map
     */
    protected Map getItems() {
        return  getItemsByOwner(null);
    }

    /**
     * getItemsByOwner()
     *
     * @param ownerOid String
     * @return Map
     */
    protected Map getItemsByOwner(String ownerOid) {
        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        OmServerInfo anc = (OmServerInfo) sos().getStoreAnchor();
        MUserDefined ud = m_itemType;
        // A null owner means the store anchor, and unlike getItemByName this path requires the
        // anchor to exist.
        String ooid = ownerOid == null ? anc.getValueAsString("oid") : ownerOid;
        sel.add(ud.getPropertyByName ("ownerOid"), ooid);
        return  sos().findObjectsBy (ud, qry);
    }

    /**
     * getItemOids()
     *
     * @return OIDList
     */
    public OIDList getItemOids() {
        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        OmServerInfo anc = (OmServerInfo) sos().getStoreAnchor();
        MUserDefined ud = m_itemType;
        sel.add(ud.getPropertyByName ("ownerOid"), anc.getValueAsString ("oid"));
        return  sos().listStoreOIDs(ud, qry);
    }

    /**
     * getItemNids()
     *
     * @return OIDNameMap
     */
    public OIDNameMap getItemNids() {
        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        OmServerInfo anc = (OmServerInfo) sos().getStoreAnchor();
        MUserDefined ud = m_itemType;
        sel.add(ud.getPropertyByName ("ownerOid"), anc.getValueAsString("oid"));
        return  sos().mapStoreOIDNames(ud, qry);
    }

    /**
     * getBy()
     *
     * @param prop String
     * @param val Object
     * @return OmStoreItem
     */
    protected OmStoreItem getBy(String prop, Object val) {
        // Linear scan over a freshly synced map, which returns the first match in map order.
        // ObjectUtils.equals is null-safe, so a null val matches items whose property is null.
        Iterator it = getAll().values().iterator();
        while (it.hasNext()) {
            OmStoreItem si = (OmStoreItem) it.next();
            Object att = si.getValue(prop);
            if (ObjectUtils.equals(att, val)) {
                return  si;
            }
        }
        return  null;
    }

    /**
     * Accessor method for Type returned by catalog
     * @return MUserDefined
     */
    public MUserDefined getItemType() {
        return  m_itemType;
    }

    /**
     * Accessor method for Store
     * @return SOStore
     */
    protected SOStore sos() {
        return  m_store;
    }

    /**
     * StAX import; does nothing for this catalog.
     */
    public void imp (XMLStreamReader reader, IDesc descr) throws B2BException
    {
    	return;
    }
}
