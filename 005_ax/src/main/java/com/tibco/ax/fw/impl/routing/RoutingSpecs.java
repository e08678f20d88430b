/*
 * A map of routing destination values limited to the keys "smartid" and "cmname". The generic put
 * accepts only those keys with String values. The String overload applies its own rules for each
 * key and stores through HashMap directly, which skips the key check.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.util.B2BRuntimeException;

import java.util.HashMap;

public class RoutingSpecs extends HashMap implements IRoutingSpecs
{
	private	String[] mFields = {"smartid", "cmname"};

	/**
	 * Rejects any key outside mFields, and any value that is null or not a String.
	 */
	public Object put(Object field, Object value)
	{
		boolean ok = false;
		for (int i=0; i<mFields.length; i++)
			if (mFields[i].equals(field))
				{ok=true; break;}
		if (!ok)
			throw new B2BRuntimeException("Routing specification field '"+field+"' is invalid.");
		if (value==null || !(value instanceof String))
			throw new B2BRuntimeException("Routing specification value '"+value+"' is invalid.");

		return super.put(field, value);
	}
	
	public String getSmartID()
	{
		return (String)get("smartid");
	}

	public String getCmName()
	{
		return (String)get("cmname");
	}

	/**
	 * The smart ID must be non-null and, after trimming, neither blank nor '*'; the CM name may be
	 * null or empty but not '*'.
	 */
	public void put(String field, String value)
	{
		if ("smartid".equals(field))
		{
			if (value==null || "*".equals(value.trim()) || "".equals(value.trim()))
				throw new B2BRuntimeException("Smart ID must have a valid value. Empty and wildcard (*) are not allowed.");
		}
		else if
			("cmname".equals(field))
		{
			if (value!=null && "*".equals(value.trim()))
				throw new B2BRuntimeException("CMName may not have a wildcard (*) value but it may be left empty.");
		}
		super.put(field, value);
	}

	/**
	 * Copies through the String overload, so cloning throws when this spec has no valid smart ID.
	 */
	public IRoutingSpecs cloneSpecs()
	{
		RoutingSpecs rs = new RoutingSpecs();
		rs.put("smartid", getSmartID());
		rs.put("cmname", getCmName());
		return rs;
	}
}
