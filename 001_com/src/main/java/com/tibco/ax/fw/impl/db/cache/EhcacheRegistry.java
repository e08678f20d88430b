/*
 * Keeps config-store items in Ehcache caches, one per partition moniker from CfgCacheFactory, all
 * registered with a CacheManager that the constructor builds. Each operation routes a key to its
 * cache by matching the key's prefix against the monikers, falling back to the "Others" cache when
 * none matches. The SOSession arguments are not read here. cleanup empties and removes every cache
 * and then shuts the manager down.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.util.TracerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

public class EhcacheRegistry extends CfgCacheRegistry {

	/**
	 * Keyed by the bare moniker, while each cache itself is named moniker + "?" + uid.
	 */
	private Map<String, Cache> m_caches;
	private CacheManager cacheManager;
	public EhcacheRegistry(String sid, String uid) {
		iniz(sid, uid);
	}
	public OmStoreItem getCacheItem(String key, SOSession session) throws Exception {
			try {
				Element elm = null;
				// getQuiet reads without updating Ehcache's hit statistics or access time; a null
				// key short-circuits to a null result.
				elm = key==null ? null:getPartition(key).getQuiet(key);
				return elm==null ? null: (OmStoreItem) elm.getValue();
			}catch (Exception e) {
				throw new BCObjectModelException(e);
			}
	}

	public void clearOCacheByPartition(String moniker, SOSession session) {
		try {
			// A moniker with no cache is silently skipped, and any exception from the clear is
			// swallowed.
			Cache cache = (Cache) m_caches.get(moniker);
			if (cache!=null) cache.removeAll();
		}catch (Exception e) {;}
	}

	public void clearOCacheAll(SOSession session) {
		String[] partmon = CfgCacheFactory.getPartitionMonikers();
		for (int i=0;i<partmon.length;i++) {
			clearOCacheByPartition(partmon[i], session);	
		}
	}

	public void removeOCache(String key, SOSession session) throws Exception {
		if (key!=null) getPartition(key).remove(key);
	}

	public void putOCache(String key, OmStoreItem o, SOSession session) throws Exception {
		// Null keys and null items are ignored rather than stored; putQuiet does not notify cache
		// listeners.
		if (key==null || o==null) return;
		getPartition(key).putQuiet(new Element(key, o));
	}
	
	protected void iniz(String sid, String uid) {
		try {
			// Resolves the per-partition size: an unset property gives 8000, while an unparsable
			// value such as "abc" or a non-positive one such as "-5" gives 1000.
			String sizeProp = System.getProperty("bc.repo.db.cache.size", "8000");
			int size = 1000;
			try {
				size = Integer.parseInt(sizeProp);
			}catch(Exception e) {
				size = 1000;
			}
			if (size<=0) size = 1000;
			
			TracerFactory.dft().debug("Initializing config store cache: session="+sid+" partition-size="+size);
			
			Configuration configuration = ConfigurationFactory.parseConfiguration();
			try {
				// setName is called reflectively so a Configuration class without it still
				// initializes; every reflective failure is ignored and the parsed name is kept.
				Method setNameMethod = configuration.getClass().getMethod("setName", new Class[] { String.class} );
				setNameMethod.invoke((Object)configuration, new Object[] { sid } );
			} catch (SecurityException e) {
				// ignore
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalArgumentException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
			
			this.cacheManager = new CacheManager(configuration);
			
			this.m_caches = new HashMap();
			String[] partmon = CfgCacheFactory.getPartitionMonikers();
			for (int i=0;i<partmon.length;i++) {
				String prefix = partmon[i];
				// For example, moniker "Others" with uid "u1" gives the cache name "Others?u1", so
				// separate uids get distinct cache names.
				String partition = prefix+"?"+uid;
				// Memory-only (no disk overflow) and eternal, so entries leave only by eviction at
				// the size limit or explicit removal; Ehcache ignores the 120-second TTL/TTI for
				// eternal caches.
				Cache cache = new Cache(partition, size, false, true, 120, 120);
				this.m_caches.put(prefix, cache);
				
				this.cacheManager.addCache(cache);
			}
		}catch(Exception e) {
			throw new BCObjectModelException(e);
		}
	}

	private Cache getPartition(String key) {		
		String[] partmon = CfgCacheFactory.getPartitionMonikers();
		for (int i=0;i<partmon.length;i++) {
			String prefix = partmon[i];
			// The first moniker in array order that prefixes the key wins, so the order of
			// getPartitionMonikers decides between overlapping prefixes.
			if (key.startsWith(prefix)) return (Cache) this.m_caches.get(prefix);
		}
		return (Cache)this.m_caches.get("Others");		
	}

	public void cleanup(SOSession session) {
		try {
			for (Iterator ids = this.m_caches.values().iterator(); ids.hasNext();) {
				Cache cache = (Cache) ids.next();
				cache.removeAll();
				// Each cache is emptied before it is unregistered; errors anywhere are swallowed
				// so cleanup never throws.
				this.cacheManager.removeCache(cache.getName());
			}
			this.cacheManager.shutdown();
		} catch (Exception e) {
		}
	}
	
	public String getConnectionName() {
		return null;
	}

	public void setConnectionName(String value) {
		;
	}
}
