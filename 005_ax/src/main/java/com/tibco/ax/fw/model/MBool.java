package com.tibco.ax.fw.model;

/**
 * Implements the Bool object as modeled.
 */
public class MBool extends MPrimitive
{
	public MTypeID rtti() 
	{
		return MTypeID.BOOL;
	}

	public Object getJavaEquivalent() 
	{
		// The default value of a modeled bool is false.
		return new Boolean(false);
	}

	protected MBool() {}
}
