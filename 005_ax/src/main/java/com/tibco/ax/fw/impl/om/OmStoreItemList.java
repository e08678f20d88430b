/*
 * A read-only list view over item oids that resolves each oid through an OmItemCatalog when read.
 * get resolves by position, while indexOf, lastIndexOf and contains resolve every entry and
 * compare by identity. The iterators wrap the underlying oid iterator and skip oids that resolve
 * to nothing, and subList keeps the same catalog.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.SOStore;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.list.ReadOnlyList;

public class OmStoreItemList extends ReadOnlyList implements IStoreItemList
{
	private OmItemCatalog catalog;

	public OmStoreItemList(SOStore ss, String moniker, OIDList oids)
	{
		super(oids);
		catalog = new OmItemCatalog(ss, moniker);
	}

	public OmStoreItemList(OmItemCatalog container, List oids)
	{
		super(oids);
		catalog = container;
	}

	public Object get(int index)
	{
		String oid = (String)super.get(index);
		// A null oid yields null without a catalog lookup; otherwise the result is whatever the
		// catalog returns, possibly null.
		return ((null != oid) ? catalog.getItemByOid(oid) : null);
	}

	public boolean contains(Object object)
	{
		return (-1 != indexOf(object));
	}

	public int indexOf(Object object)
	{
		for (int index = 0; index < this.size(); index++)
		{
			// Compares with ==, not equals, and resolves each oid in turn, so a search costs one
			// catalog lookup per entry.
			if (object == catalog.getItemByOid((String)super.get(index)))
			{
				return index;
			}
		}

		return -1;
	}

	public int lastIndexOf(Object object)
	{
		for (int index = this.size() - 1; index >= 0; index--)
		{
			if (object == catalog.getItemByOid((String)super.get(index)))
			{
				return index;
			}
		}

		return -1;
	}

	public Iterator iterator()
	{
		return new StoreItemIterator(super.listIterator());
	}

	public ListIterator listIterator()
	{
		return new StoreItemIterator(super.listIterator());
	}

	public ListIterator listIterator(int fromIndex)
	{
		return new StoreItemIterator(super.listIterator(fromIndex));
	}

	public List subList(int fromIndex, int toIndex)
	{
		// The sublist shares this catalog rather than building a new one.
		return new OmStoreItemList(catalog, super.subList(fromIndex, toIndex));
	}


	// iterates over the stored oids, resolving each to its item and skipping unresolvable ones
	private class StoreItemIterator implements ListIterator 
	{
		private transient ListIterator iter;
		
		public StoreItemIterator(ListIterator iter)
		{
			this.iter = iter;
		}
		
		public boolean hasNext()
		{
			return iter.hasNext();
		}

		public boolean hasPrevious()
		{
			return iter.hasPrevious();

		}

		public Object next()
		{
			// Unresolvable oids are skipped; if all the remaining ones fail, null is returned even
			// though hasNext was true.
			OmStoreItem o = null; 
			while (iter.hasNext() && ((o = catalog.getItemByOid((String)iter.next())) == null));
			return o;
		}

		public Object previous()
		{
			OmStoreItem o = null; 
			while (iter.hasPrevious() && ((o = catalog.getItemByOid((String)iter.previous())) == null));
			return o;
		}

		public void remove()
		{
			iter.remove();
		}

		public int nextIndex()
		{
			return iter.nextIndex();
		}

		public int previousIndex()
		{
			return iter.previousIndex();
		}

		/**
		 * set and add leave the list unchanged.
		 */
		public void set(Object obj)
		{
		}

		public void add(Object obj)
		{
		}
	}
}
