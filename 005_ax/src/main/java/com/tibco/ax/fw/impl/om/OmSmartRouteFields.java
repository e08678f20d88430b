/*
 * Returns the values of the inherited property map as a String array, or an empty array when the
 * map is empty; any non-String value makes toArray throw ArrayStoreException.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmSmartRouteFields extends OmXsiPGTypeDef
{
	public OmSmartRouteFields(OmProtocolGrammar g, XmlHandlerBase backToHandler, Map m)
	{
		super(g,backToHandler,m);
	}
	
	public OmSmartRouteFields(OmProtocolGrammar g)
	{
		super(g);
	}
	
	public String[] getFields()
	{
		Map m = getProperties();
		String[] ret;
		if(m.size()>0)
			ret = (String[])m.values().toArray(new String[0]);
		else
			ret = new String[0];
		return ret;
	}
}
