/*
 * Caches store items in a CfgCacheRegistry. Each item is keyed two ways: by a dotted
 * "type.ownerOid.NAME" key with the name upper-cased, and by its bare oid; OmDomainId items also
 * get a "type.domainTypeOid.canonicalIdentity" key. getOne picks a key from the shape of the
 * selector and falls back to the store on a miss or a dead hit, caching what it loads. getMany and
 * getManyWithAll always query the store and cache every result. Lock and unlock callbacks add or
 * evict items, and refresh either clears everything or evicts the listed oids together with their
 * related objects. iniz must have run before any cache call, since every helper goes through the
 * registry it creates.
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

public class DbItemsMap extends DbCacheMap
{
	public DbItemsMap(DbStore store)
	{
		super(store);
	}
	
	/**
	 * A selector with two values is read as ownerOid plus name, and a selector with one value is
	 * read as an oid. For example, type "T", owner "o1" and name "acme" look up "T.o1.ACME".
	 */
	public OmStoreItem getOne(MUserDefined ud, QSelect c)
	{
		OmStoreItem ret = null;
		// An empty query returns null without touching the cache or the store.
		if(c.size() == 0) return ret;
		QSelector sel = c.first();
		String tn = ud.getName();
		String ooid = (String) sel.getValue("ownerOid");
		String nid = (String) sel.getValue("nid");
		// Blanking a missing name keeps toUpperCase from failing, and upper-casing matches the
		// keys that add writes.
		nid = MiscUtil.nullToBlank(nid);
		nid = nid.toUpperCase();
		String oid = (String) sel.getValue("oid");
		
		if(sel.size() == 2) //ownerOid, name
		{
			if(ooid != null && nid != null) 
			{
				String key = join(tn, ooid, nid);
				ret = getOCache(key);
				if(ret != null) //stored in cache
				{
					//check whether cached value matches what provided
					String n = ret.getName();
					// The key matched, but the item's current name differs, so it was renamed
					// after it was cached. The entry is moved to a key built from its current
					// name, and the call is treated as a miss so the store is queried.
					if(!n.equalsIgnoreCase(nid))
					{
						//cached value does not match
						//remove the cached key
						removeOCache(key);
						n = n.toUpperCase();
						key = join(tn, ooid, n);
						putOCache(key, ret);
						ret = null; //not matched
					}
				}
			}
		}
		else if(sel.size() == 1)
		{
			if(oid != null) ret = getOCache(oid);
		}
		
		// Domain ids are not found under the generic keys when the query is by domain and
		// identity, so the type-specific key is tried next.
		if(ret == null) ret = getOneBasedOnType(ud, c);
		
		traceCacheHitMiss(ud, c, ret != null);
		// A dead item is reloaded even on a cache hit.
		if(ret == null || ret.isDead())
		{			
			// fall through to store object
			ret = (OmStoreItem) sos().listStoreObject(ud, c);
			ret = sos().onLoad(ret, c);
			// add ignores null, so a store miss leaves nothing cached.
			add(ret);
		}
		return ret;
	}
	
	/**
	 * Results are keyed by name in a case-insensitive map, so two items whose names differ only in
	 * case keep only the later one.
	 */
	public Map getMany(MUserDefined ud, QSelect c)
	{
		List lst = sos().listStoreObjects(ud, c);
		Map ret = MiscUtil.newNocaseMap();
		lst = sos().onLoad(lst, c);
		for(int j=0; j<lst.size(); j++)
		{
			OmStoreItem i = (OmStoreItem) lst.get(j);
			add(i);
			ret.put(i.getName(), i);
		}
		return ret;
	}

	/**
	 * Same as getMany but keyed by oid, so items sharing a name are all returned.
	 */
	public Map getManyWithAll(MUserDefined ud, QSelect c)
	{
		List lst = sos().listStoreObjects(ud, c);
		Map ret = MiscUtil.newNocaseMap();
		lst = sos().onLoad(lst, c);
		for(int j=0; j<lst.size(); j++)
		{
			OmStoreItem i = (OmStoreItem) lst.get(j);
			add(i);
			ret.put(i.getOid(), i);
		}
		return ret;
	}

	public void onLoad(OmStoreItem i)
	{
		add(i);
	}

	/**
	 * An item that was never persisted is dropped on unlock, so it does not stay cached after its
	 * lock ends.
	 */
	public void onUnLock(OmStoreItem item)
	{
		if(item != null && !item.isPersistent())
		{
			//remove from cache
			del(item);
		}
	}

	/**
	 * A kept item is re-added, which rewrites all its keys with its current name and oid.
	 */
	public void onLock(OmStoreItem item)
	{
		if(item == null) return;
		if(item.markedDelete())
		{
			//remove from cache
			del(item);
		}
		else
		{
			add(item);
		}
	}
	
	private void removeFromCache(OmStoreItem item)
	{
		del(item);
	}
	
	/**
	 * Evicts the participant, then its enabled protocols, the transports of those protocols, its
	 * locations and the locations' contacts.
	 */
	private void removeParticipantFromCache(OmParticipant item)
	{
		if(sos().debugCache())
			TracerFactory.dft().debug("CacheMap: Removing participant: oid=" + item.getOid());

		removeFromCache(item);

		Map enabledProtocols = item.getEnabledProtocols(true, false);
		for(Object ep : enabledProtocols.values())
		{
			if(sos().debugCache())
				TracerFactory.dft().debug("CacheMap: +++ Removing enabled protocol: oid=" + ((OmStoreItem) ep).getOid());

			removeFromCache((OmStoreItem) ep);
			
			// no transports for host, only partners
			if(!item.getFlavor().equals( BCParticipantCategory.HOST ))
			{
				final Object pView = ep;
				Map transports = ((OmEnabledProtocol) pView).getTransports();
				for(Object transport : transports.values())
				{
					if(sos().debugCache())
						TracerFactory.dft().debug("CacheMap:       +++ Removing channel: oid=" + ((OmStoreItem) transport).getOid());
					
					removeFromCache((OmStoreItem) transport);
				}
			}
		}
		
		// BizLocations
		Map locations = item.getLocations(false);
		for(Object loc : locations.values())
		{
			if(sos().debugCache())
				TracerFactory.dft().debug("CacheMap: +++ Removing Bizlocations: oid=" + ((OmStoreItem) loc).getOid());

			removeFromCache((OmStoreItem) loc);
			// Bizcontacts
			Map contacts =	((OmBizLocation) loc).getContacts(false);
			for(Object contacts2 : contacts.values())
			{
				if(sos().debugCache())
					TracerFactory.dft().debug("CacheMap: +++ Removing BizContacts: oid=" + ((OmStoreItem) contacts2).getOid());

				removeFromCache((OmStoreItem) contacts2);
			}	
		}	
	}
	
	/**
	 * For each binding this evicts both parties, the binding itself and each party's view of it.
	 * Each view's inbound transports, supply chain code, classification code, doc exchanges and
	 * operations go with it. The parties are evicted only inside the loop, so an agreement with no
	 * bindings leaves them cached.
	 */
	private void removeBizAgreementFromCache(OmBizAgreement item)
	{		
		if(sos().debugCache())
			TracerFactory.dft().debug("CacheMap: Removing bizagreement: oid=" + item.getOid());

		removeFromCache(item);


		Map bindings =  item.getBindings(false);
		for(Object pb : bindings.values())
		{
			IParticipant companyA = item.getCompanyA(false);
			IParticipant companyB = item.getCompanyB(false);
			if(companyA != null)
			{
				if(sos().debugCache())
					TracerFactory.dft().debug("CacheMap: +++ Removing Participant: oid=" + ((OmStoreItem) companyA).getOid());
				removeFromCache((OmStoreItem) companyA);
			}
			if(companyB != null)
			{
				if(sos().debugCache())
					TracerFactory.dft().debug("CacheMap: +++ Removing Participant: oid=" + ((OmStoreItem) companyB).getOid());
				removeFromCache((OmStoreItem) companyB);
			}
			
			if(sos().debugCache())
				TracerFactory.dft().debug("CacheMap: +++ Removing bindings: oid=" + ((OmStoreItem) pb).getOid());
			
			removeFromCache((OmStoreItem) pb);
			
			IProtocolBindingView pbvs1 = ((OmProtocolBinding)pb).getView(companyA, false);
			IProtocolBindingView pbvs2 = ((OmProtocolBinding)pb).getView(companyB, false);
			
			if(pbvs1 != null)
			{
				if(sos().debugCache())
					TracerFactory.dft().debug("CacheMap:       +++ Removing channel: oid=" + ((OmStoreItem) pbvs1).getOid());

				Map channel = ((OmProtocolBindingView)pbvs1).getInboundTransports(false);
				for(Object ch : channel.values())
				{
					IChannelInfo c = (IChannelInfo)ch;
					removeFromCache((OmStoreItem) c);
				}
				
				if (((OmProtocolBindingView)pbvs1).getSupplyChainCode(false) != null)
					removeFromCache((OmStoreItem)((OmProtocolBindingView)pbvs1).getSupplyChainCode(false));

				if (((OmProtocolBindingView)pbvs1).getPartnerClassificationCode(false) != null)
					removeFromCache((OmStoreItem)((OmProtocolBindingView)pbvs1).getPartnerClassificationCode(false));

				if (((OmProtocolBindingView) pbvs1).getOutboundDocExchange() != null)
					removeFromCache((OmStoreItem) pbvs1.getOutboundDocExchange());

				if (((OmProtocolBindingView) pbvs1).getInboundDocExchange() != null)
					removeFromCache((OmStoreItem) pbvs1.getInboundDocExchange());

				Map opBinding = ((OmProtocolBindingView) pbvs1).getAllOperations(false);
				for(Object opB : opBinding.values())
				{
					IOperationBinding iopb = (IOperationBinding)opB;
					removeFromCache((OmStoreItem) iopb);
				}
				
				removeFromCache((OmStoreItem)pbvs1);
			}

			if(pbvs2 != null)
			{
				if(sos().debugCache())
					TracerFactory.dft().debug("CacheMap:       +++ Removing channel: oid=" + ((OmStoreItem) pbvs2).getOid());

				Map channel = pbvs2.getInboundTransports();
				for(Object ch : channel.values())
				{
					IChannelInfo c = (IChannelInfo)ch;
					removeFromCache((OmStoreItem) c);
				}
				
				Map opBinding = ((OmProtocolBindingView)pbvs2).getAllOperations(false);
				for(Object opB : opBinding.values())
				{
					IOperationBinding iopb = (IOperationBinding)opB;
					removeFromCache((OmStoreItem) iopb);
				}
				if (((OmProtocolBindingView)pbvs2).getSupplyChainCode(false) != null)
					removeFromCache((OmStoreItem)((OmProtocolBindingView)pbvs2).getSupplyChainCode(false));
				
				if (((OmProtocolBindingView)pbvs2).getPartnerClassificationCode(false) != null)
					removeFromCache((OmStoreItem)((OmProtocolBindingView)pbvs2).getPartnerClassificationCode(false));

				if (((OmProtocolBindingView) pbvs2).getOutboundDocExchange() != null)
					removeFromCache((OmStoreItem) pbvs2.getOutboundDocExchange());

				if (((OmProtocolBindingView) pbvs2).getInboundDocExchange() != null)
					removeFromCache((OmStoreItem) pbvs2.getInboundDocExchange());

				removeFromCache((OmStoreItem)pbvs2);
			}

		}
	}
	
	private void removeKeyStoreItemFromCache(OmKeyStoreItem item)
	{
		if(sos().debugCache())
			TracerFactory.dft().debug("CacheMap: Removing keystore item: oid=" + item.getOid());
		removeFromCache(item);
	}
  
	/**
	 * Keys are copied first because each oid is removed from the map as it is handled. An oid is
	 * removed whether or not it was found in the cache.
	 */
	private void _refresh(ConcurrentMap<String, Object> oids)
	{
		// Copy set of keys
		List<String> list = new ArrayList<String>();
		for ( String oid : oids.keySet() )
			list.add( oid );
		
		// Iterate over the copy of the set of keys
		for ( String oid : list )
		{
			OmStoreItem item = getOCache(oid);
			if (item != null)
			{				
			if(item instanceof OmParticipant)
			{
				removeParticipantFromCache((OmParticipant)item);
				// Agreements that involve the participant hold references to it, so every
				// agreement returned by the catalog is evicted too.
				OmBizAgreementCatalog cat = (OmBizAgreementCatalog)sos().getProperty("BizAgreementCatalog");
				Map bas = cat.getAgreementsWith((OmParticipant)item);
				if(bas != null && bas.size() > 0)
				{
					Iterator it = bas.values().iterator();
					while(it.hasNext())
					{
						removeBizAgreementFromCache((OmBizAgreement)it.next());
					}
				}
			}
			else if(item instanceof OmKeyStoreItem)
			{
				removeKeyStoreItemFromCache((OmKeyStoreItem)item);
			}
			else if(item instanceof OmBizAgreement)
			{
				removeBizAgreementFromCache((OmBizAgreement) item);
			}
			else if(item instanceof OmEnabledProtocol)
				{
					if(sos().debugCache())
						TracerFactory.dft().debug("CacheMap: +++ Removing enabled protocol: oid=" + item.getOid());

					removeFromCache((OmEnabledProtocol) item);
				}				
			}
			oids.remove( oid );
		}
		
		// After the targeted evictions, the domain-id partition and the other partition are
		// cleared wholesale.
		clearOCacheByPartition(OmDomainId.getGlobalMoniker());
		clearOCacheByPartition(CfgCacheFactory.getOtherMoniker());
	}
	
	public void refresh()
	{
		refresh(null);
	}

	public void refresh(ConcurrentMap<String, Object> oids)
	{
		// A null or empty map means a full flush instead of a targeted refresh.
		if(oids == null || oids.size() <= 0)
			flush();
		else
			_refresh(oids);
	}

	public void flush()
	{
		clearOCacheAll();
	}

	public boolean isSysObjs(MUserDefined ud)
	{
		return false;
	}
	
	/**
	 * The same item is stored under its name key and its oid key, so a lookup by either path finds
	 * it.
	 */
	private void add(OmStoreItem item)
	{
		if(item == null) return;
		MUserDefined ud = item.getType();
		String tn = ud.getName();
		String ooid = item.getOwnerOid();
		String nid = item.getName();
		nid = MiscUtil.nullToBlank(nid);
		nid = nid.toUpperCase();
		String oid = item.getOid();
		putOCache(join(tn, ooid, nid), item);
		putOCache(oid, item);
		addBasedOnType(ud, item);
	}

	/**
	 * Must build exactly the keys add built. If the name changed since add, the old name key stays
	 * behind, which is the case that getOne repairs.
	 */
	private void del(OmStoreItem item)
	{
		if(item == null) return;
		MUserDefined ud = item.getType();
		String tn = ud.getName();
		String ooid = item.getOwnerOid();
		String nid = item.getName();
		nid = MiscUtil.nullToBlank(nid);
		nid = nid.toUpperCase();
		String oid = item.getOid();
		removeOCache(join(tn, ooid, nid));
		removeOCache(oid);
		delBasedOnType(ud, item);
	}
	
	private void addBasedOnType(MUserDefined ud, OmStoreItem item)
	{		
		String tn = ud.getName();
		if(item instanceof OmDomainId)
		{
			OmDomainId domid = (OmDomainId) item;
			String domainTypeOid = domid.getDomainType().getOidAsString();
			String canonicalIdentity = domid.getCanonicalizedIdentity();
			putOCache(join(tn, domainTypeOid, canonicalIdentity), item);
		}
	}
	
	private void delBasedOnType(MUserDefined ud, OmStoreItem item)
	{
		String tn = ud.getName();
		if(item instanceof OmDomainId)
		{
			OmDomainId domid = (OmDomainId) item;
			String domainTypeOid = domid.getDomainType().getOidAsString();
			String canonicalIdentity = domid.getCanonicalizedIdentity();
			removeOCache(join(tn, domainTypeOid, canonicalIdentity));
		}
	}

	
	/**
	 * Reads domOid and canonicalizedIdentity from the first selector to form the key that
	 * addBasedOnType writes from the domain type oid and the canonicalized identity.
	 */
	private OmStoreItem getOneBasedOnType(MUserDefined ud, QSelect c)
	{
		OmStoreItem ret = null;
		String tn = ud.getName();
		if(OmDomainId.getGlobalMoniker().equals(tn))
		{
			//look at selector
			QSelector sel = c.first();
			String dom = (String) sel.getValue("domOid");
			String id = (String) sel.getValue("canonicalizedIdentity");
			ret = getOCache(join(tn, dom, id));
		}

		return ret;
	}

	public boolean verify()
	{
		return false;
	}

	/*
	 * Cache methods
	 */
	protected void clearOCacheByPartition(String moniker)
	{
		m_cacheRegistry.clearOCacheByPartition(moniker, sos().ss());
	}
	protected void clearOCacheAll()
	{
		m_cacheRegistry.clearOCacheAll(sos().ss());
	}
	/**
	 * Failures are swallowed, so eviction does not throw to callers.
	 */
	protected void removeOCache(String key)
	{
		try
		{
			m_cacheRegistry.removeOCache(key, sos().ss());
		}
		catch(Exception e)
		{			
		}
	}
	protected void putOCache(String key, OmStoreItem o)
	{
		// When this system property is "true" in any case, nothing is stored, and every getOne
		// ends up querying the store.
		if (!"true".equalsIgnoreCase(System.getProperty("bc.configstore.dbstore.cache.disable.for.qa.automation"))) {
			try {
				m_cacheRegistry.putOCache(key, o, sos().ss());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * A registry failure is printed and reported as a miss, so the caller falls through to the
	 * store.
	 */
	protected OmStoreItem getOCache(String key)
	{
		try
		{
			OmStoreItem item = m_cacheRegistry.getCacheItem(key, sos().ss());
			return item;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private CfgCacheRegistry m_cacheRegistry;
	
	/**
	 * The registry is bound to the repository cookie as session id and to uid().
	 */
	protected void iniz()
	{
		String sid = sos().getRepository().getCookie();
		TracerFactory.dft().debug("Initializing config store cache: session=" + sid);
		m_cacheRegistry = CfgCacheFactory.getInstance().createCacheRegistry(this, sid, uid());
	}
	
	public void cleanup()
	{
		m_cacheRegistry.cleanup(sos().ss());
	}

	/**
	 * StringUtils.join writes a null part as empty, so ("T", null, "A") gives "T..A".
	 */
	private static String join(String f, String s, String t)
	{
		return (StringUtils.join(new String[]{f, s, t}, '.'));
	}
}
