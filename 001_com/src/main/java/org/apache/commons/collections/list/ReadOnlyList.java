/*
 * Wraps a list so that reads pass through to it while every mutating List method throws
 * RuntimeException. The wrapper keeps a reference to the given list rather than a copy, so changes
 * made through that list show up in later reads. Iterators come from Collections.unmodifiableList
 * over the same list, and subList is wrapped again, so neither gives a way to change the wrapped
 * list.
 */
package org.apache.commons.collections.list;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ReadOnlyList implements List
{
    /**
     * The wrapped list; if it is null, every delegated call fails with NullPointerException.
     */
    private List m_list;

    public ReadOnlyList(List l)
    {
        m_list = l;
    }

    public int size()
    {
        return m_list.size();
    }

    public void clear()
    {
        throw new RuntimeException("ReadOnly: cannot clear()");
    }

    public boolean isEmpty()
    {
        return m_list.isEmpty();
    }

    public Object[] toArray()
    {
        return m_list.toArray();
    }

    public Object get(int index)
    {
        return m_list.get(index);
    }

    public Object remove(int index)
    {
        throw new RuntimeException("ReadOnly: cannot remove()");
    }

    public void add(int index, Object element)
    {
        throw new RuntimeException("ReadOnly: cannot add()");
    }

    public int indexOf(Object o)
    {
        return m_list.indexOf(o);
    }

    public int lastIndexOf(Object o)
    {
        return m_list.lastIndexOf(o);
    }

    public boolean add(Object o)
    {
        throw new RuntimeException("ReadOnly: cannot add()");
    }

    public boolean contains(Object o)
    {
        return m_list.contains(o);
    }

    public boolean remove(Object o)
    {
        throw new RuntimeException("ReadOnly: cannot remove()");
    }

    public boolean addAll(int index, Collection c)
    {
        throw new RuntimeException("ReadOnly: cannot addAll()");
    }

    public boolean addAll(Collection c)
    {
        throw new RuntimeException("ReadOnly: cannot addAll()");
    }

    public boolean containsAll(Collection c)
    {
        return m_list.containsAll(c);
    }

    public boolean removeAll(Collection c)
    {
        throw new RuntimeException("ReadOnly: cannot removeAll()");
    }

    public boolean retainAll(Collection c)
    {
        throw new RuntimeException("ReadOnly: cannot retainAll()");
    }

    /**
     * Changing the list through the returned iterator throws UnsupportedOperationException from
     * the unmodifiable view, not the RuntimeException thrown by this class's own mutators.
     */
    public Iterator iterator()
    {
        return Collections.unmodifiableList(m_list).iterator();
    }

    /**
     * The range view is wrapped again, so mutating methods called on it also throw.
     */
    public List subList(int fromIndex, int toIndex)
    {
        return new ReadOnlyList(m_list.subList(fromIndex,toIndex));
    }

    public ListIterator listIterator()
    {
        return Collections.unmodifiableList(m_list).listIterator();
    }

    public ListIterator listIterator(int index)
    {
        return Collections.unmodifiableList(m_list).listIterator(index);
    }

    public Object set(int index, Object element)
    {
        throw new RuntimeException("ReadOnly: cannot set()");
    }

    /**
     * Delegates directly, so how the array is filled or reallocated follows the wrapped list's
     * toArray.
     */
    public Object[] toArray(Object[] a)
    {
        return m_list.toArray(a);
    }

}
