package com.tibco.ax.fw.model;

/**
 * Implements the Char object as modeled.
 */
public class MChar  extends MPrimitive
{
	public MTypeID rtti() 
	{
		return MTypeID.CHAR;
	}

	public Object getJavaEquivalent() 
	{
		// '*' is the default value of a modeled char.
		return new Character('*');
	}

	protected MChar() {}
}
