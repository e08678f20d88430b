/*
 * Reads every gateway server management row from the BC_SCHEDULED_TASK table of the runtime
 * database and turns each row into an Instance, copying host, JMX port, types, states, token name
 * and per-type alerts. getInstance runs the full query and then scans the results for a host and
 * port match, so each lookup costs one database query. One shared object is handed out by
 * getSingleton, and it keeps no state of its own between calls.
 */
package com.tibco.ax.gs.mgmt.common;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogView;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.LogViewImpl;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InstanceIterator
{
	static InstanceIterator singleton = new InstanceIterator();
	
	private InstanceIterator() {};
	public static InstanceIterator getSingleton() {
		return singleton;
	}
	
	/**
	 * Matching uses StringUtils.equals, so a null host or port matches only a row whose column is
	 * also null; the first match in query order is returned, or null if there is none.
	 */
	public Instance getInstance(String host, String jmxPort, IRepository irepo) throws B2BException {
		List<Instance> instances = getInstances(irepo);
		for (Instance inst : instances) {
			if (StringUtils.equals(host, inst.getHostName()) && StringUtils.equals(jmxPort, inst.getJmxPort())
					) return inst;
		}
		return null;
	}
	
	public List<Instance> getInstances(IRepository irepo) throws B2BException {
		List<Instance> lst = new ArrayList<Instance>();
		
		// Pull the instances from the runtime DB
		PreparedStatement psmt = null;
		ResultSet rs = null;
		DBConnectionPoolManager dbPoolMgr = DBConnectionPoolManager.getInstance();
		DBConnectionEntry dbConEntry = null;
		boolean failed = false;
			
		try
	    {
			// The log view is initialised with the repository on every call, before a handle is
			// requested from it.
			LogViewImpl.init(irepo);

			// creat the dbconn to query the needed data
			IDBMapping mp = irepo.getSystemStore().getServerInfo().getMonAndLog().getRuntime();
			IJdbcInfo inf = mp.getJdbcInfo();
			ILogView logView = DbAccessFactory.getLogViewHandle(inf);
			// The cast requires the handle to be a LogViewImpl; otherwise the ClassCastException
			// is caught below and wrapped in a B2BException.
			dbConEntry = ((LogViewImpl) logView).getDBConnection();

			// Pull the instances from the runtime DB
			String selectSQL = "SELECT TASKID, AUX1, AUX2, AUX3, AUX4, AUX5, AUX6, AUX7, AUX8, AUX9, AUX10, AUX11, AUX12, AUX13, AUX14 FROM BC_SCHEDULED_TASK WHERE PROTOCOLNAME='GatewayServerManagement'";
			psmt = JDBCUtil.fetchPreparedStatement(dbConEntry.getConnection(), selectSQL);
			   
			rs = psmt.executeQuery();
		
			while (rs.next()) {
				String sid = rs.getString("TASKID");
				String hostname = rs.getString("AUX1");
				String jmxport = rs.getString("AUX2");
				String types = rs.getString("AUX3");
				String savedState = rs.getString("AUX4");
				String state = rs.getString("AUX5");
				String ftState = rs.getString("AUX6");
				// A null or empty alert column adds no key; for example, an empty AUX8 leaves "PX"
				// out of the map.
				Map alerts = new HashMap();
				addIfNotNull(alerts, GSConstants.TYPE_GS, rs.getString("AUX7"));
				addIfNotNull(alerts, GSConstants.TYPE_PX, rs.getString("AUX8"));
				addIfNotNull(alerts, GSConstants.TYPE_HTTP, rs.getString("AUX9"));
				addIfNotNull(alerts, GSConstants.TYPE_FTPS, rs.getString("AUX10"));
				addIfNotNull(alerts, GSConstants.TYPE_SFTP, rs.getString("AUX11"));
				addIfNotNull(alerts, GSConstants.TYPE_FILE, rs.getString("AUX12"));
				String tokenName = rs.getString("AUX14");
				// The repository is passed on for the instance's JMX client; no connection is
				// opened here.
				Instance inst = new Instance(hostname, jmxport,irepo);
				
				inst.setSid(sid);
				inst.setTypes(types);
				inst.setState(state);
				inst.setSavedState(savedState);
				inst.setFtState(ftState);
				inst.setAlerts(alerts);
				inst.setTokenName(tokenName);
				lst.add(inst);
			}
			
			// On success each resource is closed and then set to null, so the finally block finds
			// nulls and skips them; it only releases what is left after an exception.
			rs.close();
			rs = null;
			JDBCUtil.releasePreparedStatement(psmt);
			psmt = null;
			dbPoolMgr.freeConnection(dbConEntry);
			dbConEntry = null;
	    }
	    catch(Exception e)
		{
	    	// This flag makes the finally block ignore cleanup errors, so the original query error
	    	// is the exception that reaches the caller.
	    	failed = true;
	    	throw new B2BException("Error querying instance information from runtime database", e);
		}
	    finally
	    {
	      // Each resource has its own try, so a failure releasing one does not stop the next from
	      // being released.
	      try
	      {
	        if(rs != null)
	        {
	          rs.close();
	        }
	      } catch(Exception e)
	      {
	        if (!failed) throw new B2BException("Error releasing ResultSet", e);
	      }
	      try
	      {
	        if(psmt != null)
	        {
	          JDBCUtil.releasePreparedStatement(psmt);
	        }
	      } catch (Exception e)
	      {
	        if (!failed) throw new B2BException("Error releasing prepared statement", e);
	      }
	      try
	      {
	        if (dbPoolMgr != null && dbConEntry != null)
	        {
	          dbPoolMgr.freeConnection(dbConEntry);
	        }
	      } catch (Exception e)
	      {
	        if (!failed) throw new B2BException("Error freeing db connection", e);
	      }
	    }
		return lst;
	}
	
	/**
	 * isNotEmpty rejects both null and "", so either value leaves the map unchanged.
	 */
	private void addIfNotNull(Map mp, String key, String value) {
		if (StringUtils.isNotEmpty(value)) mp.put(key, value);
	}
}
