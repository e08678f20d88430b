/*
 * Abstract base for the cache registries the factory builds, adding cleanup by session and a
 * connection name.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.store.SOSession;

public abstract class CfgCacheRegistry implements ICacheRegistry {

	public abstract void cleanup(SOSession session);

	public abstract void setConnectionName(String name);

	public abstract String getConnectionName();

}
