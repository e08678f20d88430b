/*
 * Abstract per-type cache bound to one store, answering single and multi-item queries and told
 * about loaded and locked items.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.store.QSelect;

import java.util.Map;

public abstract class DbCache  {

	protected DbCache(DbStore sos) {
		m_so = sos;
	}

	protected DbStore sos() {
		return m_so;
	}
	public abstract OmStoreItem getOne(QSelect query);

	public abstract Map getMany(QSelect query);

	/**
	 * Drops everything cached; subclasses extend it to clear their own side indexes.
	 */
	public abstract void flush();

	public abstract void onLock( OmStoreItem om);

	public abstract void onLoad( OmStoreItem om);

	private DbStore m_so;
}
