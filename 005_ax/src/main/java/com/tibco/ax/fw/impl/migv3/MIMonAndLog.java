/*
 * Reads monitoring and logging settings from the current assoc element into the server info of the
 * repository; only the includeMessageInLogEntry string is used.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIMonAndLog extends MISaxBase
{

	public MIMonAndLog(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
	}

	@Override
	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		String value = (String)atts.get("value");
		
		if("assoc".equals(ln))
		{
			++m_cnt;
		} 
		else if("string".equals(ln) && m_cnt == 0)
		{
			if("includeMessageInLogEntry".equals(id))
			{
				IServerInfo serverInfo = repo().getSystemStore().getServerInfo();
				IMonitoringAndLog monAndLog = serverInfo.getMonAndLog();
				// Boolean.valueOf gives true only for true in any letter case; any other value, or
				// a missing one, gives false.
				monAndLog.setLogWithMsg(Boolean.valueOf(value));
				MIWriteToReport.printHeading1ln("includeMessageInLogEntry, " + value);
			}
		}
	}

	@Override
	protected void endXmle(String ln, String data)
	{
		if("assoc".equals(ln))
		{
			--m_cnt;
			// A nested open and close give 1 and then 0, so -1 marks the closing of the assoc this
			// handler started in.
			if(m_cnt < 0)
			{
				reset_assoc(ln);
			}
		}
	}

	private int m_cnt = 0;

}
