/*
 * Keeps cached store items in Ehcache caches, one per partition moniker from CfgCacheFactory, each
 * added to the singleton CacheManager under the name moniker?uid. A key goes to the first
 * partition whose moniker it starts with, or else to the Others partition. cleanup removes these
 * caches from the manager, freeing their names.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class EhcacheRegistry extends CfgCacheRegistry
{
	public EhcacheRegistry(String sid, String uid)
	{
		iniz(sid, uid);
	}
	
	public OmStoreItem getCacheItem(String key, SOSession session)
			throws Exception
	{
		try
		{
			// getQuiet reads without updating the element's access statistics; a null key returns
			// null, and any failure is rethrown wrapped in BCObjectModelException.
			Element elm = key == null ? null : getPartition(key).getQuiet(key);
			return elm == null ? null : (OmStoreItem) elm.getValue();
		}
		catch(Exception e)
		{
			throw new BCObjectModelException(e);
		}
	}

	public void clearOCacheByPartition(String moniker, SOSession session)
	{
		try
		{
			Cache cache = m_caches.get(moniker);
			// Errors while clearing are swallowed, so one failing partition does not stop
			// clearOCacheAll from reaching the rest.
			if(cache != null)cache.removeAll();
		}
		catch(Exception e)
		{
		}
	}
	
	public void clearOCacheAll(SOSession session)
	{
		String[] partmon = CfgCacheFactory.getPartitionMonikers();
		for(int i=0;i<partmon.length;i++)
		{
			clearOCacheByPartition(partmon[i], session);
		}
	}
	
	public void removeOCache(String key, SOSession session)
			throws Exception
	{
		if(key != null) getPartition(key).remove(key);
	}

	public void putOCache(String key, OmStoreItem o, SOSession session)
			throws Exception
	{
		if(key != null && o != null) getPartition(key).putQuiet(new Element(key, o));
	}

	protected void iniz(String sid, String uid)
	{
		try
		{
			// The partition size comes from a system property with a default of 8000; a value that
			// does not parse, or is zero or negative, becomes 1000.
			String n = System.getProperty("bc.repo.db.cache.size", "8000");
			int sz;
		    try
		    {
		    	sz = Integer.parseInt(n);
		    }
		    catch(Exception e)
		    {
		    	sz = 1000;
		    }
			if(sz <= 0) sz = 1000;
			
			TracerFactory.dft().debug("Initializing config store cache: session=" + sid + " partition-size=" + sz);

			CacheManager mgr = CacheManager.getInstance();
			m_caches = new HashMap();
			String[] partmon = CfgCacheFactory.getPartitionMonikers();
			for(int i=0;i<partmon.length;i++)
			{
				String prefix = partmon[i];
				String partition = prefix + "?" + uid;
				// Holds up to sz elements in memory with no disk overflow; eternal is true, so the
				// 120-second time-to-live and time-to-idle are not applied.
				Cache cache = new Cache(partition, sz, false, true, 120, 120);
				m_caches.put(prefix, cache);
				mgr.addCache(cache);
			}
		}
		catch(Exception e)
		{
			throw new BCObjectModelException(e);
		}
	}
	
	private Cache getPartition(String key)
	{
		String[] partmon = CfgCacheFactory.getPartitionMonikers();
		for(int i=0;i<partmon.length;i++)
		{
			String prefix = partmon[i];
			// Prefixes are tried in the factory's order, so when one moniker is a prefix of
			// another, the earlier one wins.
			if(key.startsWith(prefix))
			{
				return m_caches.get(prefix);
			}
		}
		return m_caches.get("Others");
	}
	
	public void cleanup(SOSession session)
	{
		try
		{
			CacheManager mgr = CacheManager.getInstance();
			Iterator it = m_caches.values().iterator();
			while(it.hasNext())
			{
				Cache cache = (Cache) it.next();
				cache.removeAll();
				mgr.removeCache(cache.getName());
			}
		}
		catch(Exception e)
		{
		}
	}

	private Map<String, Cache> m_caches;
	
	@Override
	public String getConnectionName()
	{
		// No connection name is kept: this returns null and the setter ignores its argument.
		return null;
	}

	@Override
	public void setConnectionName(String connectionName)
	{
		
	}
}
