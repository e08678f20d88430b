/*
 * A collection type whose runtime type id is LIST and whose Java equivalent is a new empty
 * ArrayList.
 */
package com.tibco.ax.fw.model;

import java.util.ArrayList;

public class MList extends MCollection
{
	@Override
	public MTypeID rtti() { return MTypeID.LIST; }
	@Override
	public Object getJavaEquivalent() { return new ArrayList(); }

}
