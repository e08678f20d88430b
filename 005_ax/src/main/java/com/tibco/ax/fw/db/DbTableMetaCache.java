package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic metadata cache.
 * <p>
 * At present it caches a list of runtime table names and their respective
 * columns and their sizes.
 */
public class DbTableMetaCache
{
	/**
	 * Returns the cached size of a table column.
	 * @param table The table name.
	 * @param column The column name.
	 * @return The column's length (-1 if column length N/A, otherwise
	 * the length).
	 */
	public static int getColSize(String table, String column)
	{
		// The key is the table name followed directly by the column name, upper-cased, which is
		// the same form scanTable stores. For example ("bc_dup", "finger_print") looks up
		// "BC_DUPFINGER_PRINT". A null table becomes the text "null".
		Integer  size=(Integer )s_colsMap.get((""+table+column).toUpperCase());
		// -1 also covers tables that were never scanned, groups with no JDBC descriptor, and
		// tables whose metadata could not be read.
		return size==null?(-1):size.intValue();
	}
	
	/**
	 * Scans the tables, loads their respective columns and their sizes
	 * and stores them in an in-memory map.
	 * <p>
	 * The following groups of runtime tables' metadata are scanned:
	 * Audit; NR; Runtime.
	 * @param repo Reading repository.
	 * @param tracer Tracer for info messages.
	 */
	public static synchronized void init(IRepository repo, BCTrace tracer)
	throws Exception
	{
		tracer.info("Loading metadata from database: runtime tables, ...");
		
		IConfigReader reader=repo.getAnonymousReader();
		
		IDBMapping auditJdbcInfo	=reader.getAuditJdbcInfo();
		IDBMapping nrJdbcInfo		=reader.getNRJdbcInfo();
		IDBMapping runtimeJdbcInfo	=reader.getRuntimeJdbcInfo();
		
		// A missing mapping leaves the descriptor null, and the private init then skips that group
		// without error.
		IJdbcInfo auditJdbcInfo_=auditJdbcInfo==null?null:auditJdbcInfo.getJdbcInfo();
		IJdbcInfo nrJdbcInfo_=nrJdbcInfo==null?null:nrJdbcInfo.getJdbcInfo();
		IJdbcInfo runtimeJdbcInfo_=runtimeJdbcInfo==null?null:runtimeJdbcInfo.getJdbcInfo();
		
		/* 
		 * All groups are attempted before the first error encountered
		 * is rethrown. 
		 */
		 
		Exception audit	=null;
		Exception nr	=null;
		Exception runtime 	=null;
		try
		{ init(auditJdbcInfo_, s_audit); }
		catch(Exception e)
		{ audit=e; }
		try
		{ init(nrJdbcInfo_, s_nr); }
		catch(Exception e)
		{ nr=e; }
		try
		{ init(runtimeJdbcInfo_, s_rt); }
		catch(Exception e)
		{ runtime=e; }
		
		// Only the first failure, in the order audit, NR, runtime, is thrown. Later failures are
		// dropped.
		if(audit!=null)
		throw audit;
		
		if(nr!=null)
		throw nr;
		
		if(runtime!=null)
		throw runtime;

		// Reached only when all three groups loaded or were skipped.
		tracer.info("Runtime tables metadata loaded.");
	}
		
	/**
	 * Loads all DB column sizes for all tables (names given in the array).
	 * @param jdbcInfo The DB descriptor.
	 * @param tables The names of all tables whose column sizes are to be loaded.
	 */
	private static void init(IJdbcInfo jdbcInfo, String[] tables)
	throws Exception
	{
		if(jdbcInfo==null) return;
		
		Connection con=null;
		try
		{
			con=DBConnectionPoolManager.createConnection(
				jdbcInfo.getJdbcDriver(),
				jdbcInfo.getJdbcUrl(),
				jdbcInfo.getUsername(),
				jdbcInfo.getPasswordAsString());

			// A null connection skips the group silently, as a missing descriptor does.
			if(con==null) return;

			for(int i=0; i<tables.length; i++)
			scanTable(con, tables[i]);
		}
		finally
		{
			// Close errors are swallowed so that they never replace an exception from the scan.
			if(con!=null)
			try
			{ con.close(); }
			catch(Exception eDummy) {}
		}
	}

	/**
	 * Scans a single table and loads its column size info.
	 * @param con The connected database connection.
	 * @param tableName The name of the table to be scanned.
	 */
	private static void scanTable(Connection con, String tableName)
	throws Exception
	{
		// Upper-casing keeps the stored keys in the form getColSize looks up. A null entry in a
		// table list throws here, before the try, and ends the scan of that group.
		tableName=tableName.toUpperCase();
		
		ResultSet rs=null;
		try
		{        		     
			rs=con.getMetaData().getColumns(null, null, tableName, null);
			while(rs.next())
			{
				String colName=rs.getString("COLUMN_NAME");
				int colSize=rs.getInt("COLUMN_SIZE");
				
				// A table listed in two groups is scanned twice. The group scanned later
				// overwrites the earlier sizes for the same keys.
				s_colsMap.put((tableName+colName).toUpperCase(), new Integer(colSize));
			}
		}
		catch(Throwable eIgnored)
		{
			// columns of a table whose metadata can't be read stay uncached
		}
		finally
		{
			try
			{ if(rs!=null) rs.close(); }
			catch(SQLException eDummy) {} 
		}
	}
	
	/**
	 * Shared by all three groups and never cleared. Calling init again only adds or overwrites
	 * entries.
	 */
	private static Map s_colsMap=new HashMap();
	
	/**
	 * Every entry must be non-null. Only index 0 of AUDIT_AUX_TABLES holds a name; the other slots
	 * are null.
	 */
	private static final String[] s_audit=
	new String[]
	{
		"BC_AUDIT_VERSION",
		ILogConstants.AUDIT_TRANS_CONTEXT_TABLENAME, 
		ILogConstants.AUDIT_TRANS_DETAIL_TABLENAME,
		ILogConstants.AUDIT_PARAMS[2],
		ILogConstants.AUDIT_AUX_TABLES[0],
		"BC_ALERT",
		ILogConstants.POLLER_TABLENAME,
		"BC_DUP"
	};
	
	private static final String[] s_nr=
	new String[]
	{
		"BC_NR_VERSION",
		ILogConstants.NR_PARAMS[0],
		ILogConstants.NR_PARAMS[1],
		ILogConstants.NR_PARAMS[2],
		ILogConstants.NR_AUX_TABLES[0],
		ILogConstants.NR_AUX_TABLES[1],
		ILogConstants.NR_AUX_TABLES[2],
		ILogConstants.NR_AUX_TABLES[3]
	};
	
	/**
	 * POLLER_TABLENAME is also in s_audit. Because runtime is scanned last, its sizes are the ones
	 * kept.
	 */
	private static final String[] s_rt=
	new String[]
	{
		"BC_RT_VERSION",
		"BC_DB_LOCK",
		"BC_HIBERNATION_BIN",
		ILogConstants.QUERY_PARAMS[0],
		ILogConstants.QUERY_PARAMS[2],
		ILogConstants.POLLER_TABLENAME,
		"BC_QUEUE",
		ILogConstants.QUEUE_PARAMS[2],
		"BC_SCHEDULED_TASK"
	};
}
