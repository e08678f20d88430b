package com.tibco.ax.fw.model;

/**
 * The Class MRelation.
 */
public class MRelation extends MPrimitive {

	/** The Constant O2M. */
	public static final String O2M = "o2m";
	
	/** The Constant O2O. */
	public static final String O2O = "o2o";
	
	public MTypeID rtti() { return MTypeID.RELATION; }
	
	public Object getJavaEquivalent() {
		// A new plain Object is returned on every call.
		return new Object();
	}	
}
