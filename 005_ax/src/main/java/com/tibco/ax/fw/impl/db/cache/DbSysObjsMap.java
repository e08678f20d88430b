/*
 * Caches every item of a fixed set of system object types, keeping in m_sos a map from oid to item
 * for each type name. iniz registers the nine types and loads them when the database is
 * initialised. refresh rebuilds all maps from the store, while onLoad, onLock and onUnLock keep
 * them current, for registered types only. getOne finds one item by oid or by owner and name,
 * getMany returns matches keyed by name, and getManyWithAll returns them keyed by oid.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmDomainType;
import com.tibco.ax.fw.impl.om.OmInstallationInfo;
import com.tibco.ax.fw.impl.om.OmPartnerCCode;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmRole;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.impl.om.OmSmartRouteBase;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmSupplyCCode;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class DbSysObjsMap extends DbCacheMap
{
	/**
	 * Returns null when the type is not one of the system types or the query has no selectors;
	 * only the first selector is used.
	 */
	public OmStoreItem getOne(MUserDefined ud, QSelect c)
	{
		Map cc = (Map) m_sos.get(ud.getName());
		if(cc == null || c.size() == 0) return null;
		
		QSelector selector = c.first();
		OmStoreItem ret = null;
		String ooid, nid, oid;
		ooid = (String) selector.getValue("ownerOid");
		nid = MiscUtil.nullToBlank((String)selector.getValue("nid"));
		// Names are compared with equalsIgnoreCase below, so case does not affect matching.
		nid = nid.toUpperCase();
		oid = (String)selector.getValue("oid");
		// Without an oid, the type's items are scanned for the first whose owner matches (when an
		// owner is given) and whose name matches; with an oid, the map is read directly.
		if(oid == null)
		{
			Iterator it = cc.values().iterator();
			while(it.hasNext())
			{
				OmStoreItem item = (OmStoreItem) it.next();
				if(ooid != null)
				{
					if(!ooid.equals(item.getOwnerOid())) continue;
				}
				if(nid == null || !nid.equalsIgnoreCase(item.getName())) continue;
				ret = item;
				break;
			}
		}
		else
		{
			ret = (OmStoreItem) cc.get(oid);
		}
		// An item that is found but flagged dead counts as a miss.
		if(ret != null && ret.isDead()) ret = null;
		
		traceCacheHitMiss(ud, c, ret != null);
		return ret;
	}

	/**
	 * Unlike getOne, a type outside the system set yields an empty map rather than null, and dead
	 * items are not filtered out. With an owner and no name, every item of that owner is taken;
	 * with a name, the name must match ignoring case; with neither, every item is taken.
	 */
	public Map getMany(MUserDefined ud, QSelect c)
	{
		Map cc = (Map) m_sos.get(ud.getName());
		Map ret = MiscUtil.newNocaseMap();
		if(cc == null) return ret;
		
		QSelector selector = c.first();
		String ooid = null, nid = null;
		Integer act = null;
		if(selector != null)
		{
			ooid = (String) selector.getValue("ownerOid");
			nid = (String) selector.getValue("nid");
			act = (Integer) selector.getValue("isActivated");
		}
		Iterator it = cc.values().iterator();
		while(it.hasNext())
		{
			OmStoreItem item = (OmStoreItem) it.next();
			String n = item.getName();
			if(ooid != null)
			{
				if(!ooid.equals(item.getOwnerOid())) continue;
				if(nid == null)
				{
					conditionalForPlugin(ud, item, n, act, ret); continue;
				}
			}
			if(nid != null)
			{
				if(nid.equalsIgnoreCase(n))
				{
					conditionalForPlugin(ud, item, n, act, ret);
				}
			}
			else
			{
				conditionalForPlugin(ud, item, n, act, ret);
			}
		}
		
		if(TracerFactory.dft().isDebug() && sos().debugCache())
		{
			String nn = ud.getName(), z = sos().CID(ud, c);
			if(ret.isEmpty())
			{
				TracerFactory.dft().debug("Cache Missed*[" + nn + "] " + z);
			}
			else
			{
				TracerFactory.dft().debug("Cache Hit*[" + nn + "] " + z);
			}
		}
		return ret;
	}
	
	/**
	 * Applies the same owner and name filters as getMany but keys the result by oid, so items
	 * sharing a name are all kept, whereas getMany keeps only one of them.
	 */
	public Map getManyWithAll(MUserDefined ud, QSelect c)
	{
		Map cc = (Map) m_sos.get(ud.getName());
		Map ret = MiscUtil.newNocaseMap();
		if(cc == null) return ret;
		
		QSelector selector = c.first();
		String ooid = null, nid = null;
		Integer act = null;
		if(selector != null)
		{
			ooid = (String) selector.getValue("ownerOid");
			nid = (String) selector.getValue("nid");
			act = (Integer) selector.getValue("isActivated");
		}
		Iterator it = cc.values().iterator();
		while(it.hasNext())
		{
			OmStoreItem item = (OmStoreItem) it.next();
			String n = item.getName();
			if(ooid != null)
			{
				if(!ooid.equals(item.getOwnerOid())) continue;
				if(nid == null)
				{
					conditionalForPluginWithAll(ud, item, n, act, ret); continue;
				}
			}
			if(nid != null)
			{
				if(nid.equalsIgnoreCase(n))
				{
					conditionalForPluginWithAll(ud, item, n, act, ret);
				}
			}
			else
			{
				conditionalForPluginWithAll(ud, item, n, act, ret);
			}
		}
		
		if(TracerFactory.dft().isDebug() && sos().debugCache())
		{
			String nn = ud.getName(), z = sos().CID(ud, c);
			if(ret == null)
			{
				TracerFactory.dft().debug("Cache Missed*[" + nn + "] " + z);
			}
			else
			{
				TracerFactory.dft().debug("Cache Hit*[" + nn + "] " + z);
			}
		}
		return ret;
	}
	
	private void conditionalForPlugin(MUserDefined ud, OmStoreItem item,
			String n, Integer cond, Map bag)
	{
		bag.put(n, item);
	}
	
	private void conditionalForPluginWithAll(MUserDefined ud,
			OmStoreItem item, String n, Integer cond, Map bag)
	{
		bag.put(item.getOid(), item);
	}

	public void onLoad(OmStoreItem item)
	{
		if(item != null)
		{
			Map cc = (Map) m_sos.get(item.getType().getName());
			if(cc != null)
			{
				String id = item.getOid();
				cc.put(id, item);
			}
		}
	}

	/**
	 * An item marked for deletion leaves its type's map; any other item replaces the entry under
	 * its oid.
	 */
	public void onLock(OmStoreItem item)
	{
		if(item != null)
		{
			Map cc = (Map) m_sos.get(item.getType().getName());
			if(cc != null)
			{
				String id = item.getOid();
				if(item.markedDelete())
				{
					cc.remove(id);
				}
				else
				{
					cc.put(id, item);
				}
			}
		}
	}
	
	/**
	 * Releases a lock: a persistent item that is not dead is put back with its delete mark
	 * cleared, a non-persistent one is dropped, and a persistent dead item is left untouched.
	 */
	public void onUnLock(OmStoreItem item)
	{
		if(item != null)
		{
			Map cc = (Map) m_sos.get(item.getType().getName());
			String id = item.getOid();
			if(cc != null)
			{
				if(item.isPersistent())
				{
					if(!item.isDead())
					{
						item.markForDelete(false);
						cc.put(id, item);
					}
				}
				else
				{
					cc.remove(id);
				}
			}
		}		
	}

	public void refresh(ConcurrentMap<String, Object> ignore)
	{
		refresh();
	}
	
	/**
	 * The fresh maps are built from the registered type names and swapped in before the old inner
	 * maps are cleared, so m_sos is never left holding emptied maps.
	 */
	public void refresh()
	{
		Map cur = m_sos;
		m_sos = load();
		flush(cur);
	}
	
	/**
	 * Clears each type's items but keeps the type keys, so isSysObjs still answers and a later
	 * refresh still knows which types to list.
	 */
	public void flush()
	{
		flush(m_sos);
	}
	
	public boolean isSysObjs(MUserDefined ud)
	{
		return m_sos.containsKey(ud.getName());
	}
	
	/**
	 * True only when the server info type holds at least one item, as after a load from an
	 * initialised database.
	 */
	public boolean verify()
	{
		Map m = (Map) m_sos.get(OmServerInfo.getGlobalMoniker());
		return m != null && m.size() > 0;
	}
	
	private void flush(Map m)
	{
		Iterator it = m.values().iterator();
		while(it.hasNext())
		{
			((Map) it.next()).clear();
		}
	}
	
	/**
	 * The keys put here define the system types; load() reads them from m_sos, so they must be in
	 * place before it runs.
	 */
	protected void iniz()
	{
		m_sos = new HashMap();
		m_sos.put(OmDomainType.getGlobalMoniker(), new HashMap());
		m_sos.put(OmInstallationInfo.getGlobalMoniker(), new HashMap());
		m_sos.put(OmPartnerCCode.getGlobalMoniker(), new HashMap());
		m_sos.put(OmSupplyCCode.getGlobalMoniker(), new HashMap());
		m_sos.put(OmPluginInfo.getGlobalMoniker(), new HashMap());
		m_sos.put(OmProtocolGrammar.getGlobalMoniker(), new HashMap());
		m_sos.put(OmRole.getGlobalMoniker(), new HashMap());
		m_sos.put(OmSmartRouteBase.getGlobalMoniker(), new HashMap());
		m_sos.put(OmServerInfo.getGlobalMoniker(), new HashMap());
		if(sos().dbu.isDBInited())
		{
			m_sos = load();
		}
	}
	
	/**
	 * Also removes the type keys, after which isSysObjs is false for every type and refresh lists
	 * nothing.
	 */
	public void cleanup()
	{
		flush(m_sos);
		m_sos.clear();
	}
	
	/**
	 * Builds a new bag from the current m_sos keys without modifying m_sos, with one store listing
	 * per type.
	 */
	private Map load()
	{
		MTypeFactory fac = MModel.dft();
		Map bag = new HashMap();
		Iterator it = m_sos.keySet().iterator();
		while(it.hasNext())
		{
			MUserDefined ud = fac.getTypeByName((String)it.next());
			List lst = sos().listStoreObjects(ud);
			load(ud, lst, bag);
		}
		return bag;
	}
	
	private void load(MUserDefined ud, List lst, Map bag)
	{
		Map m = new HashMap();
		for(int i=0;i<lst.size();i++)
		{
			OmStoreItem ii = (OmStoreItem) lst.get(i);
			m.put(ii.getOid(), ii);
		}
		bag.put(ud.getName(), m);
	}
	
	public DbSysObjsMap(DbStore store)
	{
		super(store);
	}
	
	private Map m_sos;
}
