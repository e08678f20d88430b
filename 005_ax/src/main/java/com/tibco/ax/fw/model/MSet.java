package com.tibco.ax.fw.model;

import java.util.HashSet;

/**
 * The Class MSet.
 */
public class MSet extends MCollection {
	
	/**
	 * RTTI.
	 *
	 * @return the type id
	 */
	public MTypeID rtti() { return MTypeID.SET; }
	
	/**
	 * Gets the java equivalent.
	 *
	 * @return the java equivalent
	 */
	public Object getJavaEquivalent() {
		// A new empty HashSet is returned on every call.
		return new HashSet<Object>();
	}
}
