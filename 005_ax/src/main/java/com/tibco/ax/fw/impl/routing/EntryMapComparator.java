/*
 * Orders numeric strings by their integer value, so "9" sorts before "10", where plain string
 * order would put "10" first.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.util.B2BRuntimeException;

import java.util.Comparator;

public class EntryMapComparator implements Comparator
{
	/**
	 * A non-string argument throws; a non-numeric string fails in the Integer constructor with a
	 * NumberFormatException.
	 */
	public int compare(Object o1, Object o2)
	{
		if (! ((o1 instanceof String) && (o2 instanceof String)) )
			throw new B2BRuntimeException("Values are invalid: "+o1+", "+o2);
		int  v1 = (new Integer( (String)o1)).intValue(),
		     v2 = (new Integer( (String)o2)).intValue();
		return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
	}

	public boolean equals(Object obj)
	{
		return true;
	}
}
