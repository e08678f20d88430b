package com.tibco.ax.fw.util;

import java.util.LinkedList;

/**
 * First-in first-out work queue of the ThreadPool. Callers synchronize on the queue itself.
 */
public class Queue
{
    LinkedList<Object> m_items = new LinkedList<Object>();

    public void add( Object item ) {
        m_items.addLast( item );
    }

    /** Returns the oldest item, or null when the queue is empty. */
    public Object remove() {
        return m_items.isEmpty() ? null : m_items.removeFirst();
    }

    public void clear() {
        m_items.clear();
    }

    public int getSize() {
        return m_items.size();
    }
}
