package com.tibco.plugin.ax.bc;

/**
 * Inherited by B2BPluginConstants, so its implementers see both names.
 */
public interface B2BPluginProductBase 
{
	/* Use these constants for centralizing the product names. */
	public static final String PRODUCTNAME = "BusinessConnect";
	public static final String ABBREV_PRODUCTNAME = "BC";
}
