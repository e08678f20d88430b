/*
 * Serves protocol grammar items from the lazily loaded snapshot in DbSnapshotCache, overriding
 * both lookups with stricter rules on the query's first selector. getOne finds an item by oid, or
 * else by owner oid and name together; getMany filters by owner and name and returns a name-keyed
 * map, or null when nothing matches.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbProtocolGrammar extends DbSnapshotCache
{
	@Override
	protected MUserDefined ud()
	{
		return MModel.dft().getTypeByName(CID);
	}
	
	public DbProtocolGrammar(DbStore store)
	{
		super(store);
	}

	/**
	 * Without a selector every item is returned, and items sharing a name collapse to the one
	 * iterated last.
	 */
	public Map getMany(QSelect c)
	{
		load();
		QSelector sel = c.first();
		Map ret = new HashMap();
		String ooid = null, n = null;
		if(sel != null)
		{
			ooid  = (String) sel.getValue("ownerOid");
			n  = (String) sel.getValue("nid");
		}

		Iterator it = m_ids.values().iterator();
		while(it.hasNext())
		{
			OmStoreItem om = (OmStoreItem) it.next();
			if(sel == null)
			{
				ret.put(om.getName(), om);
			}
			else
			{
				if(StringUtils.isNotEmpty(ooid))
				{
					if(!ooid.equals(om.getOwnerOid())) continue;
				}
				// with a selector, only items matching the given name are returned
				if(!StringUtils.isNotEmpty(n) || !n.equals(om.getName())) continue;
				ret.put(om.getName(), om);
			}
		}
		return ret.size() == 0 ? null : ret;
	}

	public OmStoreItem getOne(QSelect c)
	{
		load();
		
		QSelector sel = c.first();
		OmStoreItem om = null;
		if(sel != null)
		{
			String ooid  = (String) sel.getValue("ownerOid");
			String oid  = (String) sel.getValue("oid");
			String n  = (String) sel.getValue("nid");
			
			// An oid takes priority; without it, both owner and name are required, else the result
			// is null.
			if(StringUtils.isNotEmpty(oid))
			{
				om = (OmStoreItem) m_ids.get(oid);
			}
			else if(StringUtils.isNotEmpty(ooid) && StringUtils.isNotEmpty(n))
			{
				Iterator it = m_ids.values().iterator();
				while(it.hasNext())
				{
					om = (OmStoreItem) it.next();
					if(ooid.equals(om.getOwnerOid()) && n.equals(om.getName()))
					{
						return om;
					}
				}
				// Reset so that a scan without a match returns null, not the last item visited.
				om = null;
			}
		}
		return om;
	}
	
    public static final String CID = OmProtocolGrammar.getGlobalMoniker();
}
