/*
 * Tracks how deeply assoc elements nest below the one this handler was made for, and calls
 * reset_assoc once an assoc closes with the count below zero.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MILocationIDs extends MISaxBase
{
	
	private int m_cnt = 0;

	public MILocationIDs(XmlHandlerBase backToHandler)
	{
		super(backToHandler);

	}

	@Override
	protected void startXmle(String ln, Map atts)
	{
		String id = (String) atts.get("name");
		
		if ("assoc".equals(ln))
		{
			m_cnt++;
			
			if("default_RNIF11".equals(id))
			{
			}
			else if("default_RNIF20".equals(id))
			{
			}
		}
	}

	@Override
	protected void endXmle(String ln, String data)
	{
		if("assoc".equals(ln))
		{
			// The count rises on each opening and falls on each closing, so a nested open, close
			// and then the outer close give 1, 0, -1.
			if(--m_cnt < 0)
			{
				reset_assoc(ln);
			}
		}
	}

}
