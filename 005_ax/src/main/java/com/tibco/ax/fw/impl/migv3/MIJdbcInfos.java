/*
 * Starts a separate JDBC connection handler for each assoc element, named by its name attribute,
 * passing itself as the handler to return to and keeping no reference; every closing element goes
 * to reset_assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIJdbcInfos extends MISaxBase
{

	public MIJdbcInfos(XmlHandlerBase backToHandler)
	{
		super(backToHandler);

	}

	@Override
	protected void startXmle(String ln, Map atts)
	{
		String id = (String) atts.get("name");
		
		if ("assoc".equals(ln))
		{
			new MIJdbcInfo(id,this);
		}
	}

	@Override
	protected void endXmle(String ln, String data)
	{
		reset_assoc(ln);
	}

}
