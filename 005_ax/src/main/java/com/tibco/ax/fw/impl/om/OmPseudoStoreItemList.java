/*
 * A read-only list over a list of oid strings. get, indexOf and the iterators resolve positions to
 * OmPseudoStoreItem entries in mitems by a linear search that compares getOid. Size and positions
 * come from the oid list, and subList pairs the same mitems with a sub-range of oids.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPseudoStoreItemList;
import com.tibco.ax.fw.store.OIDList;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.list.ReadOnlyList;

public class OmPseudoStoreItemList extends ReadOnlyList implements IPseudoStoreItemList
  {

  public OmPseudoStoreItemList(List<OmPseudoStoreItem> items, OIDList oids)
    {
    super(oids);
    mitems = items;
    }

  public OmPseudoStoreItemList(List<OmPseudoStoreItem> items, List oids)
    {
    super(oids);
    mitems = items;
    }

  /**
   * A null oid gives null, and so does an oid with no matching item among the first size() entries
   * of mitems.
   */
  public Object get(int i)
    {
    String oid = (String)super.get(i);
    if (oid==null) return null;

    for (int index=0; index<size(); index++) {
      OmPseudoStoreItem o = mitems.get(index);
      if (o.getOid().equals(oid)) return o;
    }
    return null;
    }

  public boolean contains(Object object)
    {
    return indexOf(object)!=-1;
    }

  /**
   * Returns the position in mitems of the first entry whose oid equals the candidate's, searching
   * only indices below size(); null gives -1.
   */
  public int indexOf(Object object)
    {
    if (object==null) return -1;
    for (int index=0; index<size(); index++) {
      if (((OmPseudoStoreItem)object).getOid().equals(mitems.get(index).getOid())) return index;
    }
    return -1;
    }

  /**
   * Same search as indexOf, run from the end so the last match wins.
   */
  public int lastIndexOf(Object object)
    {
    for (int index=size()-1; index>=0; index--) {
      if (((OmPseudoStoreItem)object).getOid().equals(mitems.get(index).getOid())) return index;
    }
    return -1;
    }

  /**
   * Iteration walks the oid list and resolves each oid to an item only as it is reached.
   */
  public Iterator iterator()
    {
    return new PseudoStoreItemIterator(super.listIterator());
    }

  public ListIterator listIterator()
    {
    return new PseudoStoreItemIterator(super.listIterator());
    }

  public ListIterator listIterator(int i)
    {
    return new PseudoStoreItemIterator(super.listIterator(i));
    }

  public List subList(int fromIndex, int toIndex)
    {
    return new OmPseudoStoreItemList(mitems, super.subList(fromIndex, toIndex));
    }

  private List<OmPseudoStoreItem> mitems;

  private class PseudoStoreItemIterator implements ListIterator
    {
    public PseudoStoreItemIterator(ListIterator iter)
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

    /**
     * Oids with no matching item are skipped by advancing the underlying iterator. If the iterator
     * runs out, the last item examined is returned, or null if none was examined.
     */
    public Object next()
      {
      OmPseudoStoreItem o=null;
      while (iter.hasNext()) {
        final String oid = (String)iter.next();
        for (int index=0; index<size(); index++) {
          o = mitems.get(index);
          if (o.getOid().equals(oid)) return o;
        }
      }
      return o;
      }

    /**
     * The mirror of next: it walks backwards through both the oids and mitems.
     */
    public Object previous()
      {
      OmPseudoStoreItem o=null;
      while (iter.hasPrevious()) {
        final String oid = (String)iter.previous();
        for (int index=size()-1; index>=0; index--) {
          o = mitems.get(index);
          if (o.getOid().equals(oid)) return o;
        }
      }
      return o;
      }

    /**
     * Removal is passed to the underlying oid iterator.
     */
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
     * set and add do nothing and ignore their argument.
     */
    public void set(Object element) { }

    public void add(Object element) { }

    private transient ListIterator iter;
    }
  }
