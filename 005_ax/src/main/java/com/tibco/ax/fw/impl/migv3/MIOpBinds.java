/*
 * Starts an MIOpBind for each assoc element and passes its name as the operation id. The new
 * handler is not stored here.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIOpBinds extends MISaxBase
{
	public MIOpBinds(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}

	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		if ("assoc".equals(ln)) {
			if( "RosettaNet".equals(ep().getName()))
			{
				// RosettaNet names drop their first two parts. StringUtils.split skips empty
				// tokens, so "a/b/c/d" and "/a/b/c/d" both give "c/d".
				String str[] = StringUtils.split(id,"/");
				id = "";
				for(int i = 2; i < str.length; i++)
				{
					if(id.length() != 0) 
						id += "/";
					id += str[i]; 
				}
				
			}
			new MIOpBind(id, this);
		}
	}

	protected void endXmle(String ln, String data)
	{
		reset_assoc(ln);
	}
}
