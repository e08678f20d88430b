package com.tibco.ax.fw.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class is implements a Set interface that has a defined order.
 * Objects of this class will not be able to take duplicate values, 
 * unlike a list.
 */
public class OrderedSet extends Vector implements Set {
	
	/**
	 * Keeps insertion order and rejects an object equal to one already held; each add scans the
	 * whole vector. The inherited Vector mutators such as addElement, insertElementAt and set are
	 * not overridden.
	 */
	public boolean add (Object o) {
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			if (e.nextElement().equals(o)) {
				return false;
			}
		}
		super.add(o);
		return true;
	}
	
	/**
	 * Adds members of c that are not already present, in iteration order. Returns true if at least
	 * one was added; repeated members of c are added once.
	 */
	public boolean addAll (Collection c) {
		boolean exists;
		int nAdded = 0;
		Object member;
		for (Iterator i = c.iterator(); i.hasNext(); ) {
			member = i.next();
			exists = false;
			for (Enumeration e = elements(); e.hasMoreElements();) {
				if (member.equals(e.nextElement())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				add(member);
				nAdded++;
			}
		}
		return nAdded > 0;
	}
	
}
