/*
 * Fixed set of ten priority constants, PRIORITY_0 to PRIORITY_9, and no other instances because
 * the constructor is private. iniz hands each constant a shared type name and its own key through
 * the inherited set. The other static methods convert between constants and strings using toString
 * and the inherited cmp.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public class PPPriorityTypeConstant extends BCEnumeration
{
	public static PPPriorityTypeConstant PRIORITY_0=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_1=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_2=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_3=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_4=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_5=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_6=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_7=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_8=new PPPriorityTypeConstant();
	public static PPPriorityTypeConstant PRIORITY_9=new PPPriorityTypeConstant();
	
	
	private static final String STYPE = "PPPriorityTypes";
	
	/**
	 * The default is PRIORITY_4, the middle of the ten.
	 */
	public static String getDefaultAsString()
	{
		return PPPriorityTypeConstant.PRIORITY_4.toString();
	}

	/**
	 * Ten strings in ascending order, from PRIORITY_0 to PRIORITY_9.
	 */
	public static String[] getListOfModes()
	{
		return new String[]
		{	
				PRIORITY_0.toString(), 
				PRIORITY_1.toString(), 
				PRIORITY_2.toString(), 
				PRIORITY_3.toString(), 
				PRIORITY_4.toString(), 
				PRIORITY_5.toString(), 
				PRIORITY_6.toString(), 
				PRIORITY_7.toString(), 
				PRIORITY_8.toString(), 
				PRIORITY_9.toString()
		};
	}
	
	
	/**
	 * Tries the constants in order and returns the first one that cmp matches; a string matching
	 * none gives null rather than an exception, so callers must check the result.
	 */
	public static PPPriorityTypeConstant fromString(String s)
	{
		if (cmp(PRIORITY_0, s))
			return PRIORITY_0;

		if (cmp(PRIORITY_1, s))
			return PRIORITY_1;

		if (cmp(PRIORITY_2, s))
			return PRIORITY_2;
		if (cmp(PRIORITY_3, s))
			return PRIORITY_3;
		if (cmp(PRIORITY_4, s))
			return PRIORITY_4;
		if (cmp(PRIORITY_5, s))
			return PRIORITY_5;
		if (cmp(PRIORITY_6, s))
			return PRIORITY_6;
		if (cmp(PRIORITY_7, s))
			return PRIORITY_7;
		if (cmp(PRIORITY_8, s))
			return PRIORITY_8;
		if (cmp(PRIORITY_9, s))
			return PRIORITY_9;
		return null;
	}

	/**
	 * Every constant shares the STYPE group and gets the key with its own digit, so constants and
	 * keys pair by index; for example, PRIORITY_3 goes with CID_P3.
	 */
	public static void iniz(IConfigSchema xsd)
	{
		PRIORITY_0.set(xsd, STYPE, "CID_P0");
		PRIORITY_1.set(xsd, STYPE, "CID_P1");
		PRIORITY_2.set(xsd, STYPE, "CID_P2");
		PRIORITY_3.set(xsd, STYPE, "CID_P3");
		PRIORITY_4.set(xsd, STYPE, "CID_P4");
		PRIORITY_5.set(xsd, STYPE, "CID_P5");
		PRIORITY_6.set(xsd, STYPE, "CID_P6");
		PRIORITY_7.set(xsd, STYPE, "CID_P7");
		PRIORITY_8.set(xsd, STYPE, "CID_P8");
		PRIORITY_9.set(xsd, STYPE, "CID_P9");
	}

	private PPPriorityTypeConstant()
	{
	}

    /**
     * Works only when toString yields a decimal integer; any other text makes Integer.parseInt
     * throw NumberFormatException.
     */
    public int getInt() 
    {
       return Integer.parseInt(toString());
    }

}
