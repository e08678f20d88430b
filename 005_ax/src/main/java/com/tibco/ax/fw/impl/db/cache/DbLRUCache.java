/*
 * Caches items of one type in three maps: owner oid plus name, name alone, and oid. Only the oid
 * map is bounded by the LRU size; the two name maps grow until flush. getOne chooses a map by
 * selector size, onLoad fills all three, and onLock either removes the item or replaces it.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.lang.StringUtils;

public abstract class DbLRUCache extends  DbCache
{
	protected Map m_onms;
	protected Map m_nms;
	protected Map m_ids;
	
	public DbLRUCache(DbStore store, int lruSize)
	{
		super(store);
		m_ids = new LRUMap(lruSize);
		m_nms = new HashMap();
		m_onms = new HashMap();
	}

	protected abstract MUserDefined ud(); 

	
	public void refresh()
	{
		flush();
	}

	public void flush()
	{
		m_onms.clear();
		m_nms.clear();
		m_ids.clear();
	}

	public OmStoreItem getOne(QSelect c)
	{
		QSelector sel = c.first(); 
		OmStoreItem om = null;
		if(sel != null)
		{
			String ooid = (String) sel.getValue("ownerOid");
			String oid = (String) sel.getValue("oid");
			String n = (String) sel.getValue("nid");
			// With one value, the oid takes precedence over the name.
			if(sel.size() == 1)
			{
				if(StringUtils.isNotEmpty(oid))
					om = (OmStoreItem) m_ids.get(oid);
				else if(StringUtils.isNotEmpty(n))
					om = (OmStoreItem) m_nms.get(n);
			}
			else if(sel.size() == 2) //find by name and owner oid
			{
				if(StringUtils.isNotEmpty(ooid) && StringUtils.isNotEmpty(n))
					om = (OmStoreItem) m_onms.get(ooid+n);
			}
		}	
		return om;
	}

	public Map getMany(QSelect c)
	{
		return null;
	}
	
	public void onLoad(OmStoreItem i)
	{
		if(i != null)
		{
			m_onms.put(i.getOwnerOid() + i.getName(), i);
			m_nms.put(i.getName(), i);
			m_ids.put(i.getOid(),i); 
		}
	}

	public void onLock(OmStoreItem i)
	{
		if(i != null)
		{
			if (i.markedDelete()) {
				m_onms.remove(i.getOwnerOid() + i.getName());
				m_nms.remove(i.getName());
				m_ids.remove(i.getOid());				
			} else {
				// Entries are matched by identity or oid, so a renamed item loses its entry under
				// the old name before it is re-added. Each scan is linear in the map size.
				removeStale(m_onms, i);
				removeStale(m_nms, i);
				onLoad(i);
			}
		}
	}

	private void removeStale(Map m, OmStoreItem i)
	{
		Object oid = i.getOid();
		for (Iterator it = m.values().iterator(); it.hasNext();)
		{
			OmStoreItem o = (OmStoreItem) it.next();
			if (o == i || (oid != null && oid.equals(o.getOid())))
				it.remove();
		}
	}
}
