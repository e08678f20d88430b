/*
 * Caches configuration store items in a registry that iniz creates. Each item is cached under its
 * oid and under a dotted "type.ownerOid.NAME" key with the name upper-cased; domain ids also get a
 * "type.domainTypeOid.identity" key. getOne looks in the cache first and falls back to loading
 * through sos() and caching the result, while getMany and getManyWithAll always load from the
 * store and cache every item they get back. Lock and unlock events add or evict single items.
 * refresh either evicts the listed oids along with the objects that hang off them, or flushes
 * everything. m_cacheRegistry is assigned only in iniz, and every cache wrapper dereferences it.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizAgreementCatalog;
import com.tibco.ax.fw.impl.om.OmBizLocation;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

public class DbItemsMap extends DbCacheMap {
    /**
     * Every get, put, remove and clear goes through this registry, passing the store session from
     * sos().ss().
     */
    private CfgCacheRegistry m_cacheRegistry;

    public DbItemsMap(DbStore store) {
        super(store);
    }

    @Override
    public OmStoreItem getOne(MUserDefined ud, QSelect c) {
        // With empty criteria the method returns null without any cache lookup or store query.
        OmStoreItem ret = null;
        if (c.size() == 0)
            return ret;

        QSelector sel = c.first();
        String tn = ud.getName();
        String ooid = (String) sel.getValue("ownerOid");
        // The name is blanked if null and upper-cased so the key matches the one add builds, which
        // makes name lookups case-insensitive.
        String nid = MiscUtil.nullToBlank((String) sel.getValue("nid"));
        nid = nid.toUpperCase();
        String oid = (String) sel.getValue("oid");

        // Two selectors mean a lookup by owner and name; for example, type "Participant", owner
        // "A1" and name "acme" give the key "Participant.A1.ACME".
        if (sel.size() == 2) {
            if (ooid != null && nid != null) {
                String key = join(tn, ooid, nid);
                ret = getOCache(key);
                if (ret != null) {
                    String n = ret.getName();
                    if (!n.equalsIgnoreCase(nid)) {
                        // cached item was renamed: re-key it under its current name and reload
                        removeOCache(key);
                        n = n.toUpperCase();
                        key = join(tn, ooid, n);
                        putOCache(key, ret);
                        // Clearing ret makes the code below reload the item from the store instead
                        // of returning the renamed cached copy.
                        ret = null;
                    }
                }
            }
        } else if ((sel.size() == 1) && (oid != null)) {
            // A single oid selector reads the oid key directly, without checking that the cached
            // item has the requested type.
            ret = getOCache(oid);
        }

        if (ret == null) {
            // Only the domain-id key is tried here; for other types this returns null.
            ret = getOneBasedOnType(ud, c);
        }

        // The hit or miss is recorded before any store load, so it reflects the cache alone.
        traceCacheHitMiss(ud, c, (ret != null));

        // A cached item that reports isDead is reloaded as well, and add then overwrites its cache
        // entries with the fresh copy.
        if (ret == null || ret.isDead() == true) {
            ret = (OmStoreItem) sos().listStoreObject(ud, c);
            ret = (OmStoreItem) sos().onLoad(ret, c);
            add(ret);
        }

        return ret;
    }

    @Override
    public Map getMany(MUserDefined ud, QSelect c) {
        // The cache is never read here; every call queries the store and refreshes the cache with
        // the results.
        List lst = sos().listStoreObjects(ud, c);
        Map ret = MiscUtil.newNocaseMap();

        lst = (List) sos().onLoad(lst, c);

        for (int j = 0; j < lst.size(); j++) {
            OmStoreItem i = (OmStoreItem) lst.get(j);
            add(i);
            // The result is keyed by item name, so if two items share a name the later one in the
            // list wins.
            ret.put(i.getName(), i);
        }
        return ret;
    }

    @Override
    public Map getManyWithAll(MUserDefined ud, QSelect c) {
        List lst = sos().listStoreObjects(ud, c);
        Map ret = MiscUtil.newNocaseMap();

        lst = (List) sos().onLoad(lst, c);

        for (int j = 0; j < lst.size(); j++) {
            OmStoreItem i = (OmStoreItem) lst.get(j);
            add(i);
            // Unlike getMany, the result is keyed by oid, so items that share a name are all kept.
            ret.put(i.getOid(), i);
        }
        return ret;
    }

    @Override
    public void onLoad(OmStoreItem i) {
        add(i);
    }

    @Override
    public void onUnLock(OmStoreItem item) {
        if (item == null) {
            return;
        }

        // Persisted items stay cached on unlock; only items that were never persisted are evicted.
        if (item.isPersistent() == false)
            del(item);
    }

    @Override
    public void onLock(OmStoreItem item) {
        if (item == null) {
            return;
        }

        // Items marked for deletion are evicted on lock, and any other item is re-cached so the
        // cache holds the locked copy.
        if (item.markedDelete() == true) {
            del(item);
        } else {
            add(item);
        }
    }

    private void removeFromCache(OmStoreItem item) {
        del(item);
    }

    /**
     * Evicts a participant together with its enabled protocols, their transports, its locations
     * and their contacts.
     */
    private void removeParticipantFromCache(OmParticipant item) {
        if (sos().debugCache())
            TracerFactory.dft().debug("CacheMap: Removing participant: oid=" + item.getOid());

        removeFromCache(item);

        Map ep = item.getEnabledProtocols(true, false);

        for (Object o : ep.values()) {
            if (sos().debugCache())
                TracerFactory.dft().debug("CacheMap: +++ Removing enabled protocol: oid=" + ((OmStoreItem) o).getOid());

            removeFromCache((OmStoreItem) o);

            // For participants of HOST flavor, the transports of their enabled protocols are left
            // in the cache.
            if (!item.getFlavor().equals(BCParticipantCategory.HOST)) {
                Map transport = ((OmEnabledProtocol) o).getTransports();

                for (Object t : transport.values()) {
                    if (sos().debugCache())
                        TracerFactory.dft().debug("CacheMap:       +++ Removing channel: oid=" + ((OmStoreItem) t).getOid());

                    removeFromCache((OmStoreItem) t);
                }
            }
        }

        Map loc = item.getLocations(false);

        for (Object l : loc.values()) {
            if (sos().debugCache())
                TracerFactory.dft().debug("CacheMap: +++ Removing Bizlocations: oid=" + ((OmStoreItem) l).getOid());

            removeFromCache((OmStoreItem) l);

            Map contacts = ((OmBizLocation) l).getContacts(false);

            for (Object c : contacts.values()) {
                if (sos().debugCache())
                    TracerFactory.dft().debug("CacheMap: +++ Removing BizContacts: oid=" + ((OmStoreItem) c).getOid());

                removeFromCache((OmStoreItem) c);
            }
        }

    }

    /**
     * For each binding, this evicts both companies, the binding itself and up to two of the
     * binding's views, along with each view's inbound transports, codes, document exchanges and
     * operations.
     */
    private void removeBizAgreementFromCache(OmBizAgreement item) {
        if (sos().debugCache())
            TracerFactory.dft().debug("CacheMap: Removing bizagreement: oid=" + item.getOid());

        removeFromCache(item);

        Map bindings = item.getBindings(false);

        for (Object o : bindings.values()) {
            // The companies are fetched inside the binding loop, so an agreement with no bindings
            // leaves its participants cached, and with several bindings they are evicted once per
            // binding.
            IParticipant a = item.getCompanyA(false);
            IParticipant b = item.getCompanyB(false);

            if (a != null && sos().debugCache())
                TracerFactory.dft().debug("CacheMap: +++ Removing Participant: oid=" + ((OmStoreItem) a).getOid());

            // del returns at once on null, so a missing company A is passed through harmlessly.
            removeFromCache((OmStoreItem) a);

            if (b != null) {
                if (sos().debugCache())
                    TracerFactory.dft().debug("CacheMap: +++ Removing Participant: oid=" + ((OmStoreItem) b).getOid());

                removeFromCache((OmStoreItem) b);
            }

            if (sos().debugCache())
                TracerFactory.dft().debug("CacheMap: +++ Removing bindings: oid=" + ((OmStoreItem) o).getOid());

            removeFromCache((OmStoreItem) o);

            IProtocolBindingView[] pbvs = ((OmProtocolBinding) o).getViews(false);

            // Only the first two views are handled; for example, an array of length 1 leaves pbvs2
            // null and skips its block.
            IProtocolBindingView pbvs1 = (pbvs != null) && (pbvs.length > 0) ? pbvs[0] : null;
            IProtocolBindingView pbvs2 = (pbvs != null) && (pbvs.length > 1) ? pbvs[1] : null;

            if (pbvs1 != null) {
                if (sos().debugCache())
                    TracerFactory.dft().debug("CacheMap:       +++ Removing channel: oid=" + ((OmStoreItem) pbvs1).getOid());

                Map channel = ((OmProtocolBindingView) pbvs1).getInboundTransports(false);

                for (Object t : channel.values()) {
                    IChannelInfo c = (IChannelInfo) t;
                    removeFromCache((OmStoreItem) c);
                }

                if (((OmProtocolBindingView) pbvs1).getSupplyChainCode(false) != null)
                    removeFromCache((OmStoreItem) ((OmProtocolBindingView) pbvs1).getSupplyChainCode(false));

                if (((OmProtocolBindingView) pbvs1).getPartnerClassificationCode(false) != null)
                    removeFromCache((OmStoreItem) ((OmProtocolBindingView) pbvs1).getPartnerClassificationCode(false));

                if (((OmProtocolBindingView) pbvs1).getOutboundDocExchange() != null)
                    removeFromCache((OmStoreItem) pbvs1.getOutboundDocExchange());

                if (((OmProtocolBindingView) pbvs1).getInboundDocExchange() != null)
                    removeFromCache((OmStoreItem) pbvs1.getInboundDocExchange());

                Map opBinding = ((OmProtocolBindingView) pbvs1).getAllOperations(false);

                for (Object opB : opBinding.values()) {
                    IOperationBinding iopb = (IOperationBinding) opB;
                    removeFromCache((OmStoreItem) iopb);
                }
                // The view itself is evicted last, after everything reached through it.
                removeFromCache((OmStoreItem) pbvs1);
            }

            if (pbvs2 != null) {
                if (sos().debugCache())
                    TracerFactory.dft().debug("CacheMap:       +++ Removing channel: oid=" + ((OmStoreItem) pbvs2).getOid());

                Map channel = pbvs2.getInboundTransports();

                for (Object t : channel.values()) {
                    IChannelInfo c = (IChannelInfo) t;
                    removeFromCache((OmStoreItem) c);
                }

                Map opBinding = ((OmProtocolBindingView) pbvs2).getAllOperations(false);

                for (Object opB : opBinding.values()) {
                    IOperationBinding iopb = (IOperationBinding) opB;
                    removeFromCache((OmStoreItem) iopb);
                }

                if (((OmProtocolBindingView) pbvs2).getSupplyChainCode(false) != null)
                    removeFromCache((OmStoreItem) ((OmProtocolBindingView) pbvs2).getSupplyChainCode(false));

                if (((OmProtocolBindingView) pbvs2).getPartnerClassificationCode(false) != null)
                    removeFromCache((OmStoreItem) ((OmProtocolBindingView) pbvs2).getPartnerClassificationCode(false));

                if (((OmProtocolBindingView) pbvs2).getOutboundDocExchange() != null)
                    removeFromCache((OmStoreItem) pbvs2.getOutboundDocExchange());
                
                if(((OmProtocolBindingView) pbvs2).getInboundDocExchange() != null)
                    removeFromCache((OmStoreItem) pbvs2.getInboundDocExchange());
                removeFromCache((OmStoreItem) pbvs2);
            }
        }
    }

    private void removeKeyStoreItemFromCache(OmKeyStoreItem item) {
        if (sos().debugCache())
            TracerFactory.dft().debug("CacheMap: Removing keystore item: oid=" + item.getOid());

        removeFromCache(item);
    }

    private void _refresh(ConcurrentMap<String, Object> oids) {
        // copy the keys first, since entries are removed from the map while iterating
        List<String> list = new ArrayList<String>();

        for (String oid : oids.keySet()) {
            list.add(oid);
        }

        for (String oid : list) {
            // An oid that is not in the cache is skipped, but it is still removed from the map
            // below.
            OmStoreItem item = getOCache(oid);

            if (item != null) {
                if (item instanceof OmParticipant) {
                    removeParticipantFromCache((OmParticipant) item);

                    // The agreement catalog is fetched from the store property
                    // "BizAgreementCatalog", and the cast fails if that property holds another
                    // type.
                    OmBizAgreementCatalog cat = (OmBizAgreementCatalog) sos()
                            .getProperty("BizAgreementCatalog");

                    // When a participant is evicted, every agreement the catalog lists with it is
                    // evicted too, because those agreements hold references to the participant.
                    Map bas = cat.getAgreementsWith((OmParticipant) item);

                    if (bas != null && bas.size() > 0) {
                        Iterator it = bas.values().iterator();

                        while (it.hasNext())
                            removeBizAgreementFromCache((OmBizAgreement) it.next());
                    }
                } else if (item instanceof OmKeyStoreItem)
                    removeKeyStoreItemFromCache((OmKeyStoreItem) item);
                else if (item instanceof OmBizAgreement)
                    removeBizAgreementFromCache((OmBizAgreement) item);
                else if (item instanceof OmEnabledProtocol) {
                    if (sos().debugCache())
                        TracerFactory.dft().debug("CacheMap: +++ Removing enabled protocol: oid=" + item.getOid());

                    removeFromCache((OmEnabledProtocol) item);
                }
            }

            // Each processed oid is removed from the caller's map, so when the method returns
            // normally the map is empty.
            oids.remove(oid);
        }

        // After the per-item evictions, the global-moniker partition and the other-moniker
        // partition are cleared in full.
        clearOCacheByPartition(OmDomainId.getGlobalMoniker());
        clearOCacheByPartition(CfgCacheFactory.getOtherMoniker());
    }

    @Override
    public void refresh() {
        // With null oids this always falls through to flush, clearing the whole cache.
        refresh(null);
    }

    @Override
    public void refresh(ConcurrentMap<String, Object> oids) {
        // A null or empty map means a full flush; only a non-empty map gets the selective
        // eviction.
        if (oids != null && oids.size() > 0) {
            _refresh(oids);
        } else {
            flush();
        }
    }

    @Override
    public void flush() {
        clearOCacheAll();
    }

    @Override
    public boolean isSysObjs(MUserDefined ud) {
        return false;
    }

    private void add(OmStoreItem item) {
        if (item == null) {
            return;
        }

        MUserDefined ud = item.getType();
        String tn = ud.getName();
        String ooid = item.getOwnerOid();
        String nid = MiscUtil.nullToBlank(item.getName());
        nid = nid.toUpperCase();
        String oid = item.getOid();

        // For example, type "Participant", owner "O1", name "acme" and oid "X9" give the keys
        // "Participant.O1.ACME" and "X9".
        putOCache(join(tn, ooid, nid), item);
        putOCache(oid, item);

        addBasedOnType(ud, item);
    }

    /**
     * The keys must be built exactly as add builds them; because del uses the current name, an
     * item renamed since caching leaves its old name key behind, which getOne handles when it next
     * sees that key.
     */
    private void del(OmStoreItem item) {
        if (item == null) {
            return;
        }

        MUserDefined ud = item.getType();
        String tn = ud.getName();
        String ooid = item.getOwnerOid();
        String nid = MiscUtil.nullToBlank(item.getName());
        nid = nid.toUpperCase();
        String oid = item.getOid();

        removeOCache(join(tn, ooid, nid));
        removeOCache(oid);

        delBasedOnType(ud, item);
    }

    private void addBasedOnType(MUserDefined ud, OmStoreItem item) {
        String tn = ud.getName();

        if (item instanceof OmDomainId) {
            OmDomainId domid = (OmDomainId) item;
            String domTypeOid = domid.getDomainType().getOidAsString();
            String identity = domid.getCanonicalizedIdentity();
            // Domain ids get an extra key from their domain type oid and canonicalized identity,
            // which getOneBasedOnType rebuilds from the "domOid" and "canonicalizedIdentity"
            // selectors.
            putOCache(join(tn, domTypeOid, identity), item);
        }
    }

    private void delBasedOnType(MUserDefined ud, OmStoreItem item) {
        String tn = ud.getName();

        if (item instanceof OmDomainId) {
            OmDomainId domid = (OmDomainId) item;
            String domTypeOid = domid.getDomainType().getOidAsString();
            String identity = domid.getCanonicalizedIdentity();
            removeOCache(join(tn, domTypeOid, identity));
        }
    }

    private OmStoreItem getOneBasedOnType(MUserDefined ud, QSelect c) {
        OmStoreItem ret = null;

        String tn = ud.getName();

        // The extra lookup applies only when the type name equals OmDomainId's global moniker, and
        // it reads values from the first selector only.
        if (OmDomainId.getGlobalMoniker().equals(tn)) {
            QSelector sel = c.first();
            String dom = (String) sel.getValue("domOid");
            String id = (String) sel.getValue("canonicalizedIdentity");
            ret = getOCache(join(tn, dom, id));
        }

        return ret;
    }

    @Override
    public boolean verify() {
        return false;
    }

    protected void clearOCacheByPartition(String moniker) {
        m_cacheRegistry.clearOCacheByPartition(moniker, sos().ss());
    }

    protected void clearOCacheAll() {
        m_cacheRegistry.clearOCacheAll(sos().ss());
    }

    /**
     * Errors are swallowed silently, so a failed removal can leave a stale entry that getOne will
     * later return.
     */
    protected void removeOCache(String key) {
        try {
            m_cacheRegistry.removeOCache(key, sos().ss());
        } catch (Exception e) {
        }
    }

    protected void putOCache(String key, OmStoreItem o) {
        // When the system property bc.configstore.dbstore.cache.disable.for.qa.automation is
        // "true" in any letter case, nothing is ever cached, so every getOne reloads from the
        // store.
        if (!"true".equalsIgnoreCase(System.getProperty("bc.configstore.dbstore.cache.disable.for.qa.automation"))) {
            try {
                m_cacheRegistry.putOCache(key, o, sos().ss());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A registry error is printed and returned as null, which getOne treats as a miss and answers
     * with a store load.
     */
    protected OmStoreItem getOCache(String key) {
        try {
            OmStoreItem item = m_cacheRegistry.getCacheItem(key, sos().ss());
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void iniz() {
        // The repository cookie serves as the session id for the registry the factory creates,
        // together with uid().
        String sid = sos().getRepository().getCookie();

        TracerFactory.dft().debug("Initializing config store cache: session=" + sid);

        m_cacheRegistry = CfgCacheFactory.getInstance().createCacheRegistry(this, sid, uid());
    }

    @Override
    public void cleanup() {
        m_cacheRegistry.cleanup(sos().ss());
    }

    private static String join(String first, String second, String third) {
        // Commons Lang writes null elements as empty strings, so join("T", null, "N") gives "T..N"
        // and does not throw.
        return StringUtils.join(new String[] { first, second, third }, '.');
    }

}
