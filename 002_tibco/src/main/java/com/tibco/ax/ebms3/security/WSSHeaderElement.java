/*
 * Holds a header element's name and namespace plus an encryption modifier string, as a mutable
 * value with plain getters and setters.
 */
package com.tibco.ax.ebms3.security;

public class WSSHeaderElement
{
	private String elementName = null; 
	private String elementNameSpace = null;
	/**
	 * Keeps "Element" only when the two-argument constructor is used; the three-argument
	 * constructor and setEncModifier replace it with whatever is passed, null included.
	 */
	private String elementEncModifier = "Element";
	
	public WSSHeaderElement(String eName, String eNameSpace)
	{
		elementName = eName;
		elementNameSpace = eNameSpace;
	}
	
	public WSSHeaderElement(String eName, String eNameSpace, String eEncModifier)
	{
		elementName = eName;
		elementNameSpace = eNameSpace;
		elementEncModifier = eEncModifier;
	}
	
	public String getEName()
	{
		return elementName;
	}
	
	public String getENameSpace()
	{
		return elementNameSpace;
	}
	
	public String getEncModifier()
	{
		return elementEncModifier;
	}
	
	public void setEName(String eName)
	{
		elementName = eName;
	}
	
	public void setENamespace(String eNameSpace)
	{
		elementNameSpace = eNameSpace;
	}
	
	public void setEncModifier(String eEncModifier)
	{
		elementEncModifier = eEncModifier;
	}
}
