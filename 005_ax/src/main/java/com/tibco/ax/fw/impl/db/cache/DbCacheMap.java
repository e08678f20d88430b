/*
 * Abstract cache of store items across user-defined types, identified by a generated or given id.
 * Construction saves the store and id and then runs iniz. It also offers hit/miss debug tracing
 * that logs only when both the tracer and the store have cache debugging on.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public abstract class DbCacheMap {
	/**
	 * A fresh UUID hex string becomes this cache's id.
	 */
	protected DbCacheMap(DbStore sos) {
		this(sos, UUIDHexGenerator.newUUID());
	}
	public abstract OmStoreItem getOne(MUserDefined ud, QSelect query);

	public abstract Map getMany(MUserDefined ud, QSelect query);

	public abstract Map getManyWithAll(MUserDefined ud, QSelect query);

	public abstract void onLoad( OmStoreItem om);

	public abstract void onUnLock( OmStoreItem om);

	public abstract void onLock(OmStoreItem om);

	public abstract void refresh(ConcurrentMap<String, Object> hintMap);
	public abstract void refresh();

	public abstract void flush();

	public abstract boolean isSysObjs( MUserDefined ud);

	public abstract boolean verify();

	public abstract void cleanup();

	protected abstract void iniz();

	protected DbStore sos() {
		return m_so;
	}
	protected String uid() {
		return m_id;
	}

	protected void traceCacheHitMiss(MUserDefined ud, QSelect c, boolean isHit) {
		// Returns before building the query id unless both debug switches are on, so tracing costs
		// little when disabled.
		if (false == TracerFactory.dft().isDebug() || false == sos().debugCache()) return;
		String nn = ud.getName();
		String z = sos().CID(ud, c);
		if (isHit) {
			TracerFactory.dft().debug("CacheMap: Hit " + nn + ": " + z);
		} else {
			TracerFactory.dft().debug("CacheMap: Missed " + nn + ": " + z);
		}
	}

	/**
	 * iniz runs inside this constructor, before subclass field initializers, so it must not rely
	 * on subclass fields.
	 */
	protected DbCacheMap(DbStore sos, String id) {
		m_so = sos;
		m_id = id;
		iniz();
	}

	private String m_id;

	private DbStore m_so;
}
