package com.tibco.ax.fw.util.cfgix.modules;

/**
 *
 * The definition of the IX Module
 * 
 */
public abstract class IXModule
{
	/**
	 * 
	 * Module Interface
	 * 
	 */
	public static final int TYPE_INTERFACE = 1;
	
	/**
	 * 
	 * Module Install
	 * 
	 */
	public static final int TYPE_INSTALL = 2;
	
	/**
	 * 
	 * Module UAC
	 * 
	 */
	public static final int TYPE_UAC = 3;
	
	/**
	 * 
	 * Module Profile
	 * 
	 */
	public static final int TYPE_PROFILE = 4;
	
	/**
	 * 
	 * Module Jasper Report
	 * 
	 */
    public static final int TYPE_JASPER_REPORT = 5;
    
    
    	
	/**
	 * The module type, one of the TYPE_ constants defined in the class.
	 */
	private int m_type;
	
	
	protected void setType(int mod)
	{
		m_type = mod;
	}
	
	
	public int getType()
	{
		return m_type;
	}
	
		
}
