package com.tibco.ax.fw.model;

import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Serves as the base class for relationships. It binds some operations to a
 * given owner, such as items in a one-to-many relation. It is the runtime
 * representation of an {@link MAssociation}.
 */ 
public class MAssoc implements MConsts,Serializable
{
  private static final long serialVersionUID = 1644184781674557723L;

	public String getID()
	{
		return m_ac.getName();
	}

	/**
	 * Returns the owner of this relation.
	 */
	public MDynaObj getBase()
	{
		return m_base;
	}
	
	/**
	 * Returns the <b>owner's</b> perspective on this relation: i.e. whether the
	 * relation is cascaded etc.
	 */
	public MAssociation	getAssociation()
	{
		return m_ac;
	}
	
	/**
	 * Exposes a relationship's items programmatically. For a one-to-many this
	 * is the list of peers shadowed by this relationship, for one-to-one, this
	 * will be a single element.
	 * @param sync do a db sync or not?
	 * @return base on sync value, if it's true, sync from db, otherwise return current setting items
	 */
	public Map getItems(boolean sync)
	{
		// The view is read-only, so callers cannot add or remove entries. With sync false, nothing
		// is loaded and an empty map comes back if no items are loaded yet.
		return UnmodifiableMap.decorate(sync
		  ? this.items()
		      : this.getCurrentSetOfItems());
	} 
	
	public Map getItems()
	{
		return getItems(true);
	}
	
	/**
	 * Returns the first of the peers.
	 */
	public MDynaObj getFirst()
	{
		// items() loads from the store on first use. "First" is whatever the map yields first.
		Map m = this.items();
		if(m.size() == 0)
			return null;
		Vector v = new Vector(m.values());
		return (MDynaObj)v.get(0);
	}
	
	/**
	 * Pair a relationship item with some other name.
	 */ 
	public void renameItem(MDynaObj itm, String alias)
	{
		if(itm == null)
			return;
		
		String old = itm.getValueAsString("nid");
		// An item already marked for deletion is left under its old name.
		if(this.m_trash.get(old) != null)
			return;

		// prevent same case differentiation
		if(StringUtils.equalsIgnoreCase(old,alias)==true) {
			resync(old,alias,itm);
			return; 
		}

		
		// trim
		alias = (alias != null) ? alias.trim() : null;
		
		// dedup
		if(this.items().get(alias) != null)
			throw new MException("Another item exists with name: "+alias);
		
		// rename
	  itm.setValueByName("nid",alias);
	  resync(old,alias,itm);
	}
	
	/**
	 * Finds the first item whose pairing name matches the name given. 
	 */
	public MDynaObj getItemByName(String alias)
	{
		return getItemByName(alias, true);
	}

	/**
	 * Finds the first item whose pairing name matches the name given. 
	 */
  public MDynaObj getItemByName(String alias, boolean sync)
  {
	  MDynaObj ret = (MDynaObj)this.getItems(sync).get(alias);
	  return ret;
  }
	
	/**
	 * Adds a new empty item with polymorphic key into this
	 * relationship pairing. The relation must be one-to-many.
	 */
	public MDynaObj addItem(String alias, String polymorphicKey)
	{
	  return this.addOneItem(alias,polymorphicKey);
	}

	/**
	 * Adds a new empty item into this
	 * relationship pairing. The relation must be one-to-many.
	 */
	public MDynaObj addItem(String alias)
	{
	  return this.addOneItem(alias,null);
	}
	
	/**
	 * Add a contained object to this relationship. The association will be
	 * marked as "owner" of the given item.
	 */
	public MDynaObj addItem(MDynaObj item)
	{
		this.ok2w();

		if(item != null)
		{
      // The trimmed nid is used only for the duplicate check.
      String n = item.getValueAsString("nid").trim();
      if(items().containsKey(n))
      {
    	 // The rejected item's pending changes are rolled back before the exception is thrown.
    	 this.getBase().ss().getUACLogger().undo(item);
      	 throw new MDuplicateException("Another item exists with name: "+n);
      }
      
			item.bind(this.m_base.ss());
	    item.setParent(this.m_base);
	    item.setValueByName("assocID", getID());
	    items().put(item.getValueAsString("nid"),item);
	    // The item is written to the store at once only when a data source exists. Otherwise it
	    // lives only in the map.
	    if(this.inMemory() == false)
	    {
	    	SOStore s = SODataSource.dft().getConnection(this.m_base.ss());
	  	  s.newObject(item);		    	
	    }
		}
		// The owner is marked modified even when item is null.
		this.touch();
		return item;
	}
	
	/**
	 * Sets the item of a one-to-one relationship. If the association is set up to
	 * be cascaded, this new object's lifetime will be controlled by this association,
	 * and the previous item in the relationship (if any) will be removed from the
	 * relationship. For one-to-many relations this call does nothing.
	 */ 
  public void setItem(MDynaObj obj, boolean own)
  {
  	this._setItem(obj,own);
  }
  
	/**
	 * Sets the item of a one-to-one relationship. If the association is set up to
	 * be cascaded, this new object's lifetime will be controlled by this association,
	 * and the previous item in the relationship (if any) will be removed from the
	 * relationship. For one-to-many relations this call does nothing.
	 */ 
	public void setItem(MDynaObj obj)
	{
		this._setItem(obj,true);
	}
	
	/*
	 * Do the real work here. Set the value of the foreign key.
	 */
  private void _setItem(MDynaObj obj, boolean own)
  {
  	if (m_ac.isOneToOne() == false)
  		return;
  	
  	// Under cascade delete with ownership, the previous item goes to the trash unless it has the
  	// same oid as the new one. That stops re-setting the same object from deleting it.
  	if(m_ac.isCascadeDelete() && own)
  	{
  		MDynaObj o = this.getItem();
  		if(o != null)
  		{
  			if(obj != null && ObjectUtils.equals(o.getOid(),obj.getOid()))
  				o = null;
    		if(o != null)
    			m_trash.put(o.getValueAsString("nid"),o);
  		}
   		m_base.setValueByName(m_ac.getLProp(), "");
  	}
  	
  	// The owner's local property takes the new item's foreign-key value. A null obj clears it to
  	// null.
  	String oid = (obj==null) ? null : obj.getValueAsString(m_ac.getFProp());
    m_base.setValueByName(m_ac.getLProp(), oid);
    if(m_ac.isCascadeDelete() && obj != null && own)
      obj.setParent(this.m_base);
    // The item is cached, so getItem returns it without a query.
    this.saveToMemory(obj);
  }
  
  public MDynaObj getItem()
  {
  	return getItem(true);
  }
  
	/**
	 * Returns the item at the other end of the relationship. This method
	 * makes sense only for one-to-one relations. For one-to-many relations,
	 * use getItems().
	 */
	public MDynaObj getItem(boolean sync)
	{
		if(m_ac.isOneToMany())
			return null;
		
		MDynaObj o = this.getFromMemory(); 
		// The store is queried only on a cache miss with a data source. getItem(Object) also
		// refills the cache.
		if(o == null && this.inMemory()==false && sync)
		  synchronized(this) {o=getItem(m_base.getValue(m_ac.getLProp()));}
		return o;
	}

	/**
	 * Removes all relationship items from this association and marks them
	 * for deletion. However, no STORE operation will happen until the current
	 * object is saved.
	 */
	public void removeAll()
	{
		this.ok2w();
		// Force a load so that stored items, not only loaded ones, are trashed.
		this.items();
		
		// Iterate a copy, since m_items is cleared afterwards.
		List lst = new ArrayList(this.m_items.values());
		while(lst.size() > 0)
		{
			MDynaObj o = (MDynaObj)lst.remove(0);
			String id = o.getValueAsString("nid");
			// An existing trash entry under the same nid is kept.
			if(m_trash.get(id) == null)
				m_trash.put(id,o);
		}
		m_items.clear();
		this.touch();
	}
	
	/**
	 * Removes an item from the relationship bindings, by removing from the
	 * map: <code>m_items</code>. The change is marked
	 * as deletion to happen at save time. However, it only has effects if
	 * cascade deletion is in effect, meaning that no actual deletes will happen
	 * until the cascade is marked deletion, in which case, the deletes happen
	 * together with the parent.
	 */ 
	public void removeItemByName(String alias)
	{
		this.ok2w();
		// An unknown alias changes nothing and leaves the owner unmodified.
		MDynaObj ret = (MDynaObj)this.items().remove(alias);
	  if(ret != null)
	  {
	  	String id = ret.getValueAsString("nid");
		  m_trash.put(id,ret);
		  this.touch();
	  }
	}
	
	/**
	 * Switch to another owner. Used when new binding copies are made.
	 */
	public void setBase(MDynaObj obj)
	{
		m_base = obj;
	}
	
	/**
	 * Performs a save operation if need be.
	 */
	public void save(SOStore store)
	{
		this.ok2w();
	  
	  // The trash is purged only under cascade delete. Without it, removed items are only unlinked
	  // and stay in the trash until undo().
	  if(this.m_ac.isCascadeDelete() && m_trash.size() > 0)
		  this.purgeItems(store);
	  
	  if(this.m_ac.isOneToOne())
	  {
	  	MDynaObj o = this.getItem();
	   if(o != null && o.isModified())
		   store.save(o);
	  }
	  else
	    if(this.m_ac.isOneToMany())
	    	this.saveItems(store);
	}

	/**
	 * Performs a purge operation if need be.
	 */
	public void purge(SOStore store)
	{
		if(m_ac.isCascadeDelete() == false)
			return;
		
		if(this.m_ac.isOneToOne())
	      store.remove(this.getItem());
		else
	    if(this.m_ac.isOneToMany())
	    {
	    	// removeAll fills the trash. save then purges it, because cascade delete is known to
	    	// be on here.
	    	this.removeAll();
	    	save(store);
	    }
	}
	
	/**
	 * Discards any relationship component changes.
	 */	
	public void undo()
	{
		if(this.m_items != null)
		  this.m_items.clear();
		// A null map makes the next items() call reload from the store.
		this.m_items = null;
		this.m_mem = null;
		this.m_trash.clear();
	}
	
	/**
	 * Returns the currently loaded set of items on this polymorphic
	 * relationship if any. It will neither cause a sync operation.
	 */
	public Map getCurrentSetOfItems()
	{
		return (this.m_items == null) ? MiscUtil.nullEmptyMap() : this.m_items;
	}
	
	/**
	 * Reset the items to force sync on next operation invocation. Clears items.
	 */
	public void resetItems()
	{
		resetItems(false);
	}
	
	/**
	 * Reset the items to force sync on next operation invocation. Clears items.
	 * When sync is false, only mark m_items null.
	 */
	public void resetItems(boolean sync) 
	{
  	synchronized(this) {
	  // With sync false, the reload is deferred to the next items() call.
	  this.m_items=null;
	  if(sync!=false)
	   this.sync();
  	}
	}
	
	/*
	 * Realize own members into store.
	 */
	protected void saveItems(SOStore store)
	{
		// Every loaded item is saved, not only modified ones.
		if(this.m_items == null)
			return;
		Iterator it = this.m_items.values().iterator();
		while(it.hasNext())
		{
			MDynaObj si = (MDynaObj)it.next();
			store.save(si);
		}
	}
	
	protected void purgeItems(SOStore store)
	{
		Iterator it = this.m_trash.values().iterator();
		while(it.hasNext())
		{
			MDynaObj si = (MDynaObj)it.next();
			// An item never stored has nothing to remove, so it is just dropped.
			if(si.isNew()) // never saved
				continue;
			store.remove(si);
		}
		m_trash.clear();
	}
	
	/*
	 * Create a new item and pair it with another name. The item should not
	 * be related to any other items in the relationship.
	 */
	protected MDynaObj addOneItem(String alias, String hint)
	{
		this.ok2w();
    MTypeFactory fac = MModel.dft();
		MUserDefined ud = fac.getTypeByName(m_ac.getMoniker());
	  alias = (alias != null) ? alias.trim() : alias;
	  // An empty or null alias becomes "Unnamed", so a second unnamed item hits the duplicate
	  // check in addItem. Anonymous aliases get a generated one.
	  if(StringUtils.isEmpty(alias))
		  alias = "Unnamed";
	  else
	  	if(MUtil.isAnon(alias))
	  		alias = MUtil.anonAlias(ud);
	  
	  Object obj = StringUtils.isEmpty(hint)
	    ? fac.createInstance(ud)
	        : fac.createInstance(ud,hint);
	  MDynaObj dn = (MDynaObj)obj;
	  dn.setParent(this.m_base);
	  dn.setValueByName("nid", alias);
	  // onCreate runs before addItem because addItem may write the item to the store at once.
	  dn.onCreate();
	  return this.addItem(dn);
	}

	/* load the items of the relation. */
	protected Map items()
	{
		// Lock-free fast path. The null check is repeated under the lock so only one thread loads.
		Map m = m_items;
		if(m != null)
      return m;
		synchronized(this){
		 if(m_items==null)
		  return this.sync();
		 return this.m_items;
		}
	}
	
	/* Look up the foreign object by key. */
	protected MDynaObj getItem(Object value)
	{
		MDynaObj ret = null;

		if (value != null) {

			MUserDefined ud = this.getRelatedType();
			MProperty p = ud.getPropertyByName(this.m_ac.getFProp());
			SOStore store = SODataSource.dft().getConnection(this.m_base.ss());
			QSelect qry = store.createQuery();
			QSelector sel = qry.and();
			sel.add(p, value.toString());
			ret = store.findObjectBy(ud, qry);

		}
		// The result is cached even when null or not found.
		this.m_mem = ret;
		return ret;
	}
	
	/* Syncs up the collection of related items. */
	protected Map sync()
	{
		SODataSource ds = SODataSource.dft();
		SOStore store = (ds == null) ? null : ds.getConnection(this.m_base.ss());
		// Keys are compared ignoring case, so "A" and "a" collide.
		Map ret = MiscUtil.newNocaseMap();
		if(store != null)
		{
			MUserDefined ud = this.getRelatedType();
			
			// match on the foreign key and on this association's id
			MProperty assocIdProp = ud.getPropertyByName("assocID"); 
			MProperty foreignProp = ud.getPropertyByName(this.m_ac.getFProp());
	
			QSelect qry = store.createQuery();
      // If the store cannot build a query, the items become an empty map.
      QSelector sel = (qry==null) ? null : qry.and();
	    if(sel != null)
	    {
	      // Matching on assocID as well keeps two associations to the same type and key from
	      // sharing items.
	      sel.add(foreignProp, this.m_base.getValueAsString(m_ac.getLProp()));
				sel.add(assocIdProp, this.getID());
				OIDList oids = store.listStoreOIDs(ud,qry);
				Map map = MiscUtil.newNocaseMap();
				Iterator iter = oids.iterator();
				while(iter.hasNext()) {
					MDynaObj item = store.findObjectByOid((String)iter.next());
					if(item != null) map.put(item.getName(),item);
				}
				
				ret = realizeItems(ret,map);
	    }
		}
		m_items = ret;
		return ret;
	}

	/* Reconstitutes the set of items as objects. */
	protected Map realizeItems(Map items, Map m)
	{
		Iterator it = m.values().iterator();
		while(it.hasNext())
		{
			MDynaObj i = (MDynaObj)it.next();
			String id = i.getValueAsString("nid");
			// Items already in the map or pending deletion are not reloaded, so a reload never
			// brings back trashed items.
			if(items.containsKey(id) == false && m_trash.containsKey(id) == false)
			{
				i.beginOnLoad();
				i.setParent(m_base);
				i.endOnLoad();
				items.put(id,i);
			}
		}
		return items;
	}

	/* Can we write at this stage?. */
	protected void ok2w()
	{
	}

	/* call this on value setting operations. */ 
	protected void touch()
	{
		m_base.setModified(true);
	}

	/* Get the related type for items. */
	protected MUserDefined getRelatedType()
	{
    return MModel.dft().getTypeByName(m_ac.getMoniker());
	}

  /* memory mode test. */
  protected boolean inMemory()
  {
  	return SODataSource.dft() == null;
  }
  
  /* save a value in-store for later retrieval when previous
   * ones are dried out.
   */
  protected void saveToMemory(MDynaObj obj)
  {
  	m_mem = obj;
  }
  
  /* Get the instance in a MEMORY store manner. */
  protected MDynaObj getFromMemory()
  {
  	return m_mem;
  }
  
  /* Do a deep copy: forcing ownership. */
  protected void copy(MAssoc src)
  {
    // may happen when we copy from half-done new MObjects.
  	if (src == null)
  		return;

		// Start from a fresh map. One-to-many items are always cloned.
		m_items = MiscUtil.newNocaseMap();
    m_mem = null; // nothing is in-store for now
    
    if(m_ac.isOneToMany())
    {
    	Iterator it = src.getItems().values().iterator();
    	while(it.hasNext())
    	{
    		MDynaObj o = (MDynaObj)it.next();
    		MDynaObj cpy = (MDynaObj)o.clone();
    		cpy.setParent(this.m_base);
    		m_items.put(cpy.getValueAsString("nid"),cpy);
    	}
    }
    else
    {
    	MDynaObj o = null;
    	if((o = src.getItem()) != null)
    	{
    		// Without cascade delete, the one-to-one peer is shared, not cloned.
    		if(m_ac.isCascadeDelete())
    		{
    			o = (MDynaObj)o.clone();
    			o.setParent(this.m_base);
    		}
    		this.setItem(o);
    	}
    }
  }
  
  private void resync(String old, String name, MDynaObj dyna)
  {
  	// The remove must come first: when old and name differ only by case, put then remove would
  	// delete the entry just added.
  	items().remove(old); // remove
  	items().put(name,dyna);
  }
  
  /**
   * Constructs the run-time object that reflects the static model for
   * a relationship association end. 
   */
	public MAssoc(MDynaObj owner, MAssociation ac)
	{
		this.m_base = owner;
		this.m_ac = ac;
	}

	/* Internal use only */
	public MAssoc(MAssociation ac)
	{
		// m_base stays null until setBase is called.
		this.m_ac = ac;
	}
	
  /* static model meta. */
  protected MAssociation m_ac;
  
  /* base object. */
  protected MDynaObj m_base;
  
  /* In store cache. */
  protected MDynaObj m_mem;

  /* Realized items by ID. */
  protected Map m_items;
  
  /* deleted items kept until saved. */
  protected Map m_trash = MiscUtil.newNocaseMap();
}
