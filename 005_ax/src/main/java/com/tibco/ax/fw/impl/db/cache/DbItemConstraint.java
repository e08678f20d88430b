/*
 * LRU cache of item constraints with a second index keyed by item group joined directly to the
 * item name. Loading an item adds it to that index, locking a deleted one removes it, flushing
 * clears both, and lookups try the LRU first and then the index.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmItemConstraint;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbItemConstraint extends DbLRUCache {

	public static final String CID = OmItemConstraint.getGlobalMoniker();

	/**
	 * @param sos
	 */
	public DbItemConstraint(DbStore sos) {
		super(sos, 256);
	}

	protected MUserDefined ud() {
		return MModel.dft().getTypeByName(CID);
	}

	/**
	 * Falls back only when the LRU misses and the first selector has at least two terms with
	 * non-empty "itemGroup" and "nid"; group "A" and nid "B" look up key "AB".
	 */
	public OmStoreItem getOne(QSelect query) {
		OmStoreItem om = super.getOne(query);
		if (null != om) return om;
		// Fall back to the lookup by item group and name
		QSelector s0 = query.first();
		if (null != s0) {
			String g = (String)s0.getValue("itemGroup");
			String n = (String)s0.getValue("nid");
			if (s0.size() >= 2 && StringUtils.isNotEmpty(g) && StringUtils.isNotEmpty(n)) {
				om = (OmStoreItem)m_gnms.get(g+n);
			}
		}
		return om;
	}

	public void flush() {
		super.flush();
		m_gnms.clear();
	}

	public void onLoad(OmStoreItem om) {
		super.onLoad(om);
		if (null == om) return;
		// The key is the item group string followed by the name, matching the lookup in getOne.
		m_gnms.put(om.getValueAsString("itemGroup") + om.getName(), om);
	}

	public void onLock(OmStoreItem om) {
		super.onLock(om);
		if (null == om) return;
		// Only deletions remove the entry; a lock without delete keeps it reachable by group and
		// name.
		if (om.markedDelete()) {
			m_gnms.remove(om.getValueAsString("itemGroup") + om.getName());
		}
	}

	private Map m_gnms = new HashMap();

}
