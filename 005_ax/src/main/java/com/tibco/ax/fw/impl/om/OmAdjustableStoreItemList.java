/*
 * Stores OID strings in a GrowthList and resolves them to store items through an OmItemCatalog
 * only when they are read. get resolves a single element. indexOf, lastIndexOf and contains for
 * non-strings resolve each OID and compare the items by identity. The iterators resolve as they
 * move and skip OIDs that yield no item. subList keeps the same catalog, so the views resolve in
 * the same way.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.SOStore;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.list.GrowthList;

public class OmAdjustableStoreItemList extends GrowthList implements IAdjustableStoreItemList {

    /**
     * Resolves OIDs to items and is shared with every sub-list view.
     */
    private OmItemCatalog catalog;
	
	public OmAdjustableStoreItemList(SOStore store, String qMoniker, OIDList oids) {
		super(oids);
		catalog = new OmItemCatalog(store, qMoniker);
	}
	
	/**
	 * Used by subList to wrap a raw OID view with an existing catalog.
	 */
	public OmAdjustableStoreItemList(OmItemCatalog catalog, List oids) {
		super(oids);
		this.catalog = catalog;
	}
	
	/**
	 * String elements are resolved through the catalog, and any other element is returned as it is
	 * stored.
	 */
	public Object get(int i) {
		Object oid = super.get(i);
		if (oid instanceof String) {
			oid = (oid != null)? catalog.getItemByOid((String)oid) : null;
		}
		return oid;
	}

	/**
	 * A String argument is checked against the raw OIDs. Any other object is found by resolving
	 * each OID and comparing identity, e.g. contains("a1") checks the OIDs, while contains(item)
	 * resolves each one.
	 */
	public boolean contains(Object object) {
		boolean isContains = object instanceof String;
		if (isContains) {
			isContains = super.contains(object);
		}else {
			isContains = indexOf(object) != -1;
		}
		return isContains;
	}

	/**
	 * Costs one catalog lookup per element up to the match. An equal but distinct item object is
	 * not found, because == is used.
	 */
	public int indexOf(Object object) {
		for (int index = 0; index < size(); ++index) {
			if (object == catalog.getItemByOid((String)super.get(index))) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Same identity search as indexOf, scanning from the last element back to the first.
	 */
	public int lastIndexOf(Object object) {
		for (int index = size() - 1; index >= 0; --index) {
			if (object == catalog.getItemByOid((String)super.get(index))) {
				return index;
			}
		}
		return -1;
	}

	public Iterator iterator() {
		return new StoreItemIterator(super.listIterator());
	}

	public ListIterator listIterator() {
		return new StoreItemIterator(super.listIterator());
	}

	public ListIterator listIterator(int i) {
		// Iterates starting at i; nextIndex and previousIndex count from the start of this list.
		return new StoreItemIterator(super.listIterator(i));
	}

	/**
	 * Wraps the underlying list's sub-list view of the raw OIDs, so changes through it reach this
	 * list.
	 */
	public List subList(int fromIndex, int toIndex) {
		return new OmAdjustableStoreItemList(catalog, super.subList(fromIndex, toIndex));
	}
	
    
	/**
	 * Wraps an iterator over the raw OIDs and hands out resolved items.
	 */
	private class StoreItemIterator implements ListIterator {
	    private transient ListIterator iter;
	
	    public StoreItemIterator(ListIterator iter) {
	        this.iter = iter;
	    }
	
	    public boolean hasNext() {
	        return iter.hasNext();
	    }
	
	    public boolean hasPrevious() {
	        return iter.hasPrevious();
	    }
	
	    /**
	     * For OIDs [a, b, c] where b has no item, the call after a returns c's item. If no later
	     * OID resolves, it returns null instead of throwing, and nextIndex has moved to the end.
	     */
	    public Object next() {
			OmStoreItem o = null;
			// skip oids that no longer resolve to an item
	    	while (iter.hasNext() && (o = catalog.getItemByOid((String)iter.next())) == null);
	    	
	        return o;
	    }
	
	    /**
	     * Mirrors next, walking backwards and returning null if no earlier OID resolves.
	     */
	    public Object previous() {
			OmStoreItem o = null;
	    	while (iter.hasPrevious() && (o = catalog.getItemByOid((String)iter.previous())) == null);
	    	
	        return o;
	    }
	
	    /**
	     * Removes the OID the wrapped iterator returned last, which is the one behind the item
	     * just returned.
	     */
	    public void remove() {
	        iter.remove();
	    }
	
	    public int nextIndex() {
	        return iter.nextIndex();
	    }
	
	    public int previousIndex() {
	        return iter.previousIndex();
	    }
	
	    /**
	     * Calls are ignored without an exception, so the list stays unchanged.
	     */
	    public void set(Object e) {
	        // optional operation
	    }
	
	    public void add(Object e) {
	        // optional operation
	    }
	}
}
