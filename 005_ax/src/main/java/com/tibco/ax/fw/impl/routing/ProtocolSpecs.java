/*
 * Holds protocol specific field/value pairs for an entry or a request, along with a list of the
 * fields whose value is "*". Before comparing an entry with a request, the matcher removes the
 * listed fields, so a wildcard field matches any value.
 */
package com.tibco.ax.fw.impl.routing;

import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.util.B2BRuntimeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class ProtocolSpecs extends HashMap implements IProtocolSpecs
{
    private Vector mReverseAny = new Vector();
    
    /**
     * A null value is stored as an empty string. Setting "*" adds the field to the wildcard list;
     * any other value removes every listed copy of it, so the list follows the latest value.
     */
    public String put(String  field, String value)
	{
		if (field == null || "".equals(field.trim()))
			throw new B2BRuntimeException("Protocol specific field name must not be null or blank.");
		if (value == null)
			value = "";
		if ("*".equals(value))
			mReverseAny.add(field);
		else
			while (mReverseAny.remove(field))
				;
		return (String)super.put(field, value);
    }
    
    /**
     * Sends each pair through the validating put and skips null keys and values.
     */
    public void put(HashMap spec)
	{
		if (spec==null)
			return;
		Iterator it = spec.keySet().iterator();
		while (it.hasNext())		
		{
			String field = (String)it.next();
			String value = (String)spec.get(field);
			if (field==null || value==null)
				continue;
			put(field, value);
		}
    }

    public String get(String field)
    {
		return (String)super.get(field);
    }
    

	public IProtocolSpecs cloneSpecs()
	{
		ProtocolSpecs ps = new ProtocolSpecs();
		ps.put((HashMap)this);
		// Replaces the list built by the copy above with a separate copy of this wildcard list.
		ps.mReverseAny = new Vector(mReverseAny);
		return ps;
	}
    
    
    public Vector getWildFields(){ return mReverseAny; }
}
