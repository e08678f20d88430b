/*
 * Keeps a full snapshot of one store type in two maps, by name and by oid, filled from the store
 * on first use and kept current by onLoad and onLock. Subclasses name the type through ud(), and
 * each lookup calls load(), which refreshes only while the oid map is empty.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class DbSnapshotCache extends DbCache
{
	protected abstract MUserDefined ud();
	
	public DbSnapshotCache(DbStore store)
	{
		super(store);
	}
	
	/**
	 * Clears both maps, then refills them; when two listed items share a name, the later one holds
	 * the name key.
	 */
	public void refresh()
	{
		flush();
		List lst = sos().listStoreObjects(ud());
		for(int i=0;i<lst.size();i++)
		{
			OmStoreItem om = (OmStoreItem) lst.get(i);
			m_nms.put(om.getName(), om);
			m_ids.put(om.getOid(), om);
		}
	}
	
	public void flush()
	{
		m_nms.clear();
		m_ids.clear();
	}
	
	/**
	 * Only the first selector counts: an oid goes to m_ids, otherwise a name goes to m_nms; with
	 * neither, the result is null.
	 */
	public OmStoreItem getOne(QSelect c)
	{
		load();
		QSelector sel = c.first();
		OmStoreItem om = null;
		if(sel != null)
		{
			String oid  = (String) sel.getValue("oid");
			String n  = (String) sel.getValue("nid");
			if(StringUtils.isNotEmpty(oid))
			{
				om = (OmStoreItem) m_ids.get(oid);
			}
			else if(StringUtils.isNotEmpty(n))
			{
				om = (OmStoreItem) m_nms.get(n);
			}
		}
		return om;
	}

	public Map getMany(QSelect c)
	{
		load();
		QSelector sel = c.first();
		String ooid = sel == null ? null : (String) sel.getValue("ownerOid");
		String n = sel == null ? null : (String) sel.getValue("nid");
		Map ret = new HashMap();
		Iterator it = m_ids.values().iterator();
		while(it.hasNext())
		{
			OmStoreItem om = (OmStoreItem) it.next();
			// An owner or name given in the query must match; a query without either takes all.
			if(StringUtils.isNotEmpty(ooid) && !ooid.equals(om.getOwnerOid())) continue;
			if(StringUtils.isNotEmpty(n) && !n.equals(om.getName())) continue;
			ret.put(om.getName(), om);
		}
		return ret.size() == 0 ? null : ret;
	}

	public void onLoad(OmStoreItem i)
	{
		if(i != null)
		{
			m_nms.put(i.getName(), i);
			m_ids.put(i.getOid(), i);
		}
	}

	public void onLock(OmStoreItem i)
	{
		if(i != null)
		{
			if(i.markedDelete())
			{
				m_nms.remove(i.getName());
				m_ids.remove(i.getOid());
			}
			else
			{
				onLoad(i);
			}
		}
	}

	protected void load()
	{
		// Because emptiness triggers a refresh, a type with no stored items is listed from the
		// store again on every lookup.
		if(m_ids.size() == 0)
		{
			refresh();
		}
	}

	protected Map m_nms = new HashMap(), m_ids = new HashMap();
}
