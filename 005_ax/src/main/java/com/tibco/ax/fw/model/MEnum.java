/*
 * An enum primitive type holding a name and its allowed string values. The values are kept as map
 * keys, so duplicates collapse and getEnumValues returns them in HashMap order, not constructor
 * order.
 */
package com.tibco.ax.fw.model;

import java.util.HashMap;
import java.util.Map;

public class MEnum extends MPrimitive
{
	@Override
	public MTypeID rtti() { return MTypeID.ENUM; }
	@Override
	public Object getJavaEquivalent() { return new HashMap(); }
	
	public String getEnumName()
	{
		return mID;
	}
	
	public String[] getEnumValues()
	{
		return (String[])mVals.keySet().toArray(new String[0]);
	}
		
	protected MEnum(String name, String[] values)
	{
		mID = name;
		for(int i=0; i<values.length; i++) mVals.put(values[i], mID);
	}
	
	private String mID;
	private Map mVals = new HashMap();
}
