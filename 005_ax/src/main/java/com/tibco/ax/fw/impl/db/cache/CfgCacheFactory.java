/*
 * Hands out one process-wide cache registry whose backing kind is chosen by the system property
 * "bc.configstore.cacheType". The connection name and replication count set on the factory are
 * passed into an ActiveSpaces registry only when it is first built, so they must be set before the
 * first createCacheRegistry call. Later calls re-register the application with the existing
 * registry instead of building a new one. It also exposes the fixed list of partition monikers.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmParticipant;

public class CfgCacheFactory {

	// Singleton created lazily
	private static CfgCacheFactory sSingleton = null;

	// The cache registry. Only one copy per process
	private CfgCacheRegistry mCache = null;

	/**
	 * Passed to a newly built ActiveSpaces registry; if still null after registration, it is
	 * filled from the registry's own connection name.
	 */
	private String mConnectionName = null;

	private String mCacheType = null;

	/**
	 * Defaults to 1 and is read only when an ActiveSpaces registry is first created, so later
	 * changes do not reach an existing registry.
	 */
	private int mReplCount = 1;

	/**
	 * Created lazily on first call; every caller then shares the same factory and therefore the
	 * same registry.
	 */
	public static CfgCacheFactory getInstance() {
		if (null == sSingleton) sSingleton = new CfgCacheFactory();
		return sSingleton;
	}

	private CfgCacheFactory() {
		super( );
	}

	public void setConnectionName(String name) {
		mConnectionName = name;
	}

	public String getConnectionName() {
		return mConnectionName;
	}

	public void setReplicationCount(int replCount) {
		mReplCount = replCount;
	}

	public String getCacheType() {
		return mCacheType;
	}

	/**
	 * The first call builds the registry; later calls re-register appname and humanId with it, and
	 * the same instance is returned to all callers.
	 */
	public CfgCacheRegistry createCacheRegistry(DbItemsMap cacheMap, String appname, String humanId) {
		if (mCache == null) {
			// An unset property means "ehcache", so with no configuration an EhcacheRegistry is
			// built.
			String cacheType = System.getProperty("bc.configstore.cacheType","ehcache");
			if (cacheType.equals("ehcache")) {
				mCache = new EhcacheRegistry(appname, humanId);
				mCacheType = cacheType;
			} else if (cacheType.equals("activespace")) {
				mCache = new AsCacheRegistry(appname, humanId);
				mCache.setConnectionName(mConnectionName);
				((AsCacheRegistry) mCache).setReplicationCount(mReplCount);
				mCacheType = cacheType;
				((AsCacheRegistry) mCache).registerForSpace(appname, humanId);
				if (mConnectionName == null) {
					mConnectionName = mCache.getConnectionName();
				}
			} else {
				// Any value other than the two known names, for example "foo", builds an
				// ActiveSpaces registry and records the type as "activespace".
				mCache = new AsCacheRegistry(appname, humanId);
				mCache.setConnectionName(mConnectionName);
				((AsCacheRegistry) mCache).setReplicationCount(mReplCount);
				mCacheType = "activespace";
				((AsCacheRegistry) mCache).registerForSpace(appname, humanId);
				if (mConnectionName == null) {
					mConnectionName = mCache.getConnectionName();
				}
			}
		} else {
			// The property is read again here, so a value changed since the first call picks the
			// branch.
			String cacheType = System.getProperty("bc.configstore.cacheType","ehcache");
			if (cacheType.equals("ehcache")) {
				mCache = new EhcacheRegistry(appname, humanId);
				mCacheType = cacheType;
			} else if (cacheType.equals("activespace")) {
				((AsCacheRegistry) mCache).registerForSpace(appname, humanId);
				if (mConnectionName == null) {
					mConnectionName = mCache.getConnectionName();
				}
			} else {
				((AsCacheRegistry) mCache).registerForSpace(appname, humanId);
				if (mConnectionName == null) {
					mConnectionName = mCache.getConnectionName();
				}
			}
		}
		return mCache;
	}

	private static final String sMonikerOthers = "Others";

	public static String getOtherMoniker() {
		return sMonikerOthers;
	}
	public static String[] getPartitionMonikers() {
		return sPartitionMonikers;
	}

	/**
	 * Seven partitions: six model-type global monikers and "Others" as the catch-all.
	 */
	private static final String[] sPartitionMonikers = {
		OmParticipant.getGlobalMoniker(),
		OmDomainId.getGlobalMoniker(),
		OmBizAgreement.getGlobalMoniker(),
		OmKeyStoreItem.getGlobalMoniker(),
		OmChannelInfo.getGlobalMoniker(),
		OmEnabledProtocol.getGlobalMoniker(),
		sMonikerOthers
	};
}
