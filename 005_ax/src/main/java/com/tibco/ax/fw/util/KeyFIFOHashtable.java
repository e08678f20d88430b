/*
 * Keeps a Hashtable's keys in first-insertion order in a side array whose first size() slots
 * mirror the table's keys. put appends a key only when super.put returned null, meaning the key
 * was new, so putting an existing key again keeps its place. remove shifts later keys down, and
 * clear drops the array. Only keys() reads this order.
 */
package com.tibco.ax.fw.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Hashtable derivative that preserves the key insert order
 */
public class KeyFIFOHashtable extends Hashtable
{

	private Object[] orderedKeys=null;

	public void clear()
	{
		super.clear();
		orderedKeys = null;
	}

	public Object remove( Object key )
	{
		Object retVal = super.remove(key);
		if ( retVal != null && orderedKeys != null )
		{
			// size() already reflects the removal; shift the later keys down over the removed one
			int imax = size();
			if ( imax > 0 )
			{
				int i=0;
				try
				{
					// Finds the removed key's slot; the next loop moves each later key one place
					// left.
					for ( ; i < imax && ! orderedKeys[i].equals(key); i++ );
					for ( ; i < imax; ++i )
					{
						orderedKeys[i] = orderedKeys[i+1];
					}
				}
				catch (	Exception ig) {}
			}
		}
		return retVal;
	}

	public Object put( Object key, Object value )
	{
		Object retVal = super.put(key,value);
		if (retVal == null)
		{
			if ( orderedKeys == null )
			{
				// Starts with 8 slots and doubles when the size exceeds the length, so the 9th key
				// grows it to 16.
				orderedKeys = new Object[ 8 ];
			}
			int imax = size();
			if ( orderedKeys.length < imax )
			{
				Object[] newStore = new Object[2 * orderedKeys.length];
				for ( int i=0; i<orderedKeys.length; ++i )
				{
					newStore[i] = orderedKeys[i];
				}
				orderedKeys = newStore;
			}
			try
			{
				orderedKeys[imax - 1] = key;
			}
			catch (	Exception ig) {}
		}
		return retVal;
	}

	public Enumeration keys()
	{
		return new KeyEnum( orderedKeys, size() );
	}


	public class KeyEnum implements Enumeration {

		private Object[] keys = null;
		private int track=0;

		/**
		 * Copies the first imax keys, so later table changes do not affect this enumeration. A
		 * null array yields an empty enumeration.
		 */
		KeyEnum( Object[] ks, int imax )
		{
			if ( ks != null )
			{
				keys = new Object[imax];
				for ( int i=0; i < imax; ++i )
				{
					keys[i] = ks[i];
				}
			}
		}

		public boolean hasMoreElements()
		{
			if ( keys == null )
			{
				return false;
			}
			return (keys==null) ? false : track < keys.length;
		}

		public Object nextElement(){
			return keys[track++];
		}
	}

}
