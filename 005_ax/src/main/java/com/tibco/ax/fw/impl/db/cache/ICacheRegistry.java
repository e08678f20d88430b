/*
 * Defines the property keys and default transport values used to configure a config-store object
 * cache, which is backed by either "ehcache" or "activespace", and declares the cache operations
 * that callers run against it. Each operation takes an SOSession: items can be read, put and
 * removed by key, cleared by store path or cleared all at once. The activespace keys are built by
 * joining "bc.configstore", ".", "activespace", "." and a suffix, so
 * PROP_BC_ACTIVESPACE_UNICAST_PORT is "bc.configstore.activespace.unicastPort".
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.store.SOSession;

public interface ICacheRegistry {

	/**
	 * Names the property whose value picks the cache backend, compared against DBCACHETYPE_EHCACHE
	 * or DBCACHETYPE_ASPACE.
	 */
	public static final String DBCACHETYPE 									= "cacheType";
	public static final String DBCACHETYPE_PROP_PREFIX						= "bc.configstore";
	/**
	 * Despite its name, this is the "." separator placed between key segments, not a leading
	 * prefix.
	 */
	public static final String BC_PROP_PREFIX								= ".";
	public static final String DBCACHETYPE_EHCACHE							= "ehcache";
	public static final String DBCACHETYPE_ASPACE							= "activespace";

	/**
	 * Evaluates to "bc.configstore.activespace.multicast.format", which is a different key from
	 * PROP_BC_ACTIVESPACE_MULTICAST_FORMAT ("...multicastFormat"); its expected values are
	 * BC_AS_MULTICAST_FORMAT_RV or BC_AS_MULTICAST_FORMAT_PGM.
	 */
	public static final String BC_AS_MULTICAST_FORMAT						= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"multicast.format";
	public static final String BC_AS_MULTICAST_FORMAT_RV					= "tibrv";	
	public static final String BC_AS_MULTICAST_FORMAT_PGM					= "tibpgm";
	
	public static final String BC_CONFIGRUNTIME_AS_CONNECTION_NAME			= "bcconfigruntime";
	public static final String BC_CONFIGGUI_AS_CONNECTION_NAME				= "bcconfiggui";
	public static final String BC_AS_ESCAPE									= "\"";	
	public static final String BC_AS_MULTICAST_RV_PREFIX					= "tibrv://";
	public static final String BC_AS_MULTICAST_PGM_PREFIX					= "tibpgm://";
	public static final String BC_AS_UNICAST_PREFIX							= "tcp://";
	
	public static final String BC_AS_MULTICAST_RV_SERVICE					= "7889";
	public static final String BC_AS_MULTICAST_RV_NETWORK_INTERFACE			= ";";
	public static final String BC_AS_MULTICAST_RV_NETWORK					= "239.8.8.9";
	public static final String BC_AS_MULTICAST_RV_DAEMON					= "7500";	
	
	public static final String BC_AS_MULTICAST_PGM_DEST_PORT				= "7888";
	public static final String BC_AS_MULTICAST_PGM_INTERFACE				= ";";
	public static final String BC_AS_MULTICAST_PGM_MULTICAST_GROUP			= "239.8.8.8";
	
	public static final String BC_AS_UNICAST_INTERFACE						= "0.0.0.0";
	public static final String BC_AS_UNICAST_PORT							= "0";
	
	/**
	 * Evaluates to "bc.configstore.activespace.", the shared front of every PROP_BC_ACTIVESPACE_*
	 * key below, although those keys spell the segments out again rather than reusing this
	 * constant.
	 */
	public static final String PROP_BC_ACTIVESPACE_PREFIX = DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX;
	
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_FORMAT			= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"multicastFormat";
	
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_RV_SERVICE		= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"rvService";
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_RV_DAEMON		= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"rvDaemon";
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_RV_NETWORK		= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"rvNetwork";
	
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_PGM_DEST_PORT	= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"pgmDestinationPort";
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_PGM_INTERFACE	= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"pgmInterface";
	public static final String PROP_BC_ACTIVESPACE_MULTICAST_PGM_GROUP		= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"pgmMulticastGroup";

	public static final String PROP_BC_ACTIVESPACE_UNICAST_INTERFACE		= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"unicastInterface";
	public static final String PROP_BC_ACTIVESPACE_UNICAST_PORT				= DBCACHETYPE_PROP_PREFIX+BC_PROP_PREFIX+DBCACHETYPE_ASPACE+BC_PROP_PREFIX+"unicastPort";
	
	/**
	 * Looks up the cached store item for a key within the given session.
	 */
	public OmStoreItem getCacheItem(String anKey, SOSession anSession)
			throws Exception;

	/**
	 * Drops the cached entries that belong to the given store path, leaving the rest of the cache
	 * in place.
	 */
	public void clearOCacheByPartition(String anStorePath, SOSession anSession);

	public void clearOCacheAll(SOSession anSession);

	public void removeOCache(String anKey, SOSession anSession) throws Exception;

	public void putOCache(String anKey, OmStoreItem aoOMItem,SOSession anSession) throws Exception;
}
