/*
 * Gathers the JDBC string settings of one named connection. When its assoc element closes, it
 * reports them and adds a JDBC entry to the server info of the repository. Settings arrive through
 * startXmle and the write happens in endXmle, so every setting must come before the closing assoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIJdbcInfo extends MISaxBase
{
	public MIJdbcInfo(String id, XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		m_id = id;
	}
	
	@Override
	protected void startXmle(String ln, Map atts)
	{
		String id = (String) atts.get("name");
		String value = (String) atts.get("value");
		
		// Only string elements whose name begins with JDBC are kept, and a later one with the same
		// name replaces the earlier value; each string element is expected to carry a name
		// attribute.
		if ("string".equals(ln) && id.startsWith("JDBC"))
		{
			m_props.put(id, value);
		}

	}

	@Override
	protected void endXmle(String ln, String data)
	{
		if ("assoc".equals(ln))
		{
			String username = (String)m_props.get("JDBCUsername");
			String password = (String)m_props.get("JDBCPassword");
			String driver = (String)m_props.get("JDBCDriver");
			String url = (String)m_props.get("JDBCURL");
			
			if(driver == null)
				driver = "";
			if(url == null)
				url = "";
			
			// Only the reserved connection is dropped when its driver or URL is empty; any other
			// connection is added even when both are empty strings.
			if("_Reserved_PX_JDBC_Connection_Name".equals(m_id) && 
				(driver != null && driver.length() == 0 ||
						url != null && url.length() == 0))
			{
				reset_assoc(ln); //we won't add the reserved connection if it's empty.
				return;
			}


			MIWriteToReport.printHeading2(m_id);
			MIWriteToReport.printHeading2ln("JDBCUsername, " + username);
			MIWriteToReport.printHeading2ln("JDBCPassword, " + (password == null ? null : "********"));
			MIWriteToReport.printHeading2ln("JDBCDriver, " + driver);
			MIWriteToReport.printHeading2ln("JDBCURL, " + url);

			// Decode the stored password
			password = MiscUtil.decodeSecret(password);
			
			// ServerInfo obj
			IServerInfo serverInfo = repo().getSystemStore().getServerInfo();
			// A name already in use gets a suffix, so an existing entry orders leads to a new one
			// named orders_3x; m_id keeps the new name from here on.
			if(serverInfo.getJdbcInfoByName(m_id) != null)
			{
				m_id = m_id+"_3x";
			}
			IJdbcInfo jdbcInfo = serverInfo.addJdbcInfo(m_id);
			jdbcInfo.setJdbcDriver(driver);
			jdbcInfo.setJdbcUrl(url);
			jdbcInfo.setUsername(username);
			jdbcInfo.setPassword(password);
			
			reset_assoc(ln);
		}
	}

	private Map m_props = new HashMap();
	private String m_id;
}
