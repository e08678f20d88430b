package com.tibco.ax.fw.model;

/**
 * Implements the Binary object as modeled.
 */
public class MBinary extends MPrimitive
{
	public MTypeID rtti() 
	{
		return MTypeID.BLOB;
	}

	public Object getJavaEquivalent() 
	{
		// A new empty array on each call, so callers never share one.
		return new byte[0];
	}

	protected MBinary() {}
}
