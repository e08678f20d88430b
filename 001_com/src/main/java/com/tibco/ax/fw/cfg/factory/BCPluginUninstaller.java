/*
 * Deletes the repository rows that belong to one plugin, all in one JDBC transaction. execute
 * opens a connection and calls findPluginOID, which stores the database product name and the
 * plugin's object id in fields. It then calls seek, which walks the ownership tree (grammars,
 * protocols, channel infos, PB/PBV/OPB, document exchanges, security infos, uploaded files) and
 * deletes children before their parents, and finally commits. findPluginOID has to run first
 * because every SQL hint and every plugin-keyed delete reads those fields.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.impl.db.DbException;
import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Delete plugin specific db records.
 */
public class BCPluginUninstaller implements BCConstants
{
	/**
	 * BC instance is resolved based on the database properties
	 * @param props
	 * @param plugin
	 */
	public BCPluginUninstaller(Properties props, String plugin)
	{
		// A missing key leaves its slot null.
		m_plugin = plugin;
		m_jdbcs[0] = props.getProperty("bc.repo.db.driver");
		m_jdbcs[1] = props.getProperty("bc.repo.db.url");
		m_jdbcs[2] = props.getProperty("bc.repo.db.user");
		m_jdbcs[3] = props.getProperty("bc.repo.db.password");
	}
	
	public BCPluginUninstaller(String driver, String url, String user, String pwd, String plugin)
	{
		m_plugin = plugin;
		m_jdbcs[0] = driver;
		m_jdbcs[1] = url;
		m_jdbcs[2] = user;
		m_jdbcs[3] = pwd;
	}
	
	/**
	 * If no BC_PLUGIN_INFO row has the plugin name as OBJNID, the plugin id stays null and the
	 * deletes keyed on it find nothing, but the delete keyed on the plugin name itself still runs.
	 */
	public void execute()
	{
		Connection conn = null;
		try
		{
			conn = DBConnectionPoolManager.createConnection(
				m_jdbcs[0], m_jdbcs[1], m_jdbcs[2], m_jdbcs[3]);
			findPluginOID(conn);
			seek(conn);
			conn.commit();
		}
		catch (DbException x)
		{
			// Rollback is only tried when auto-commit is off, which holds once any delete has run.
			// A failing rollback is swallowed so the original error is the one thrown.
			try {if (conn.getAutoCommit() == false) conn.rollback();} catch (Exception y) {}
			throw x;
		} catch (Exception x)
		{
			try {if (conn.getAutoCommit() == false) conn.rollback();} catch (Exception y) {}
			throw new DbException(x);
		} finally
		{
			try {conn.close();} catch (Exception x) {}
		}
	}
	
	/**
	 * Find the object ids of all the grammars for the plugin, 
	 * then delete each of them.
	 * @param conn
	 * @throws SQLException
	 */
	private void seek(Connection conn) throws SQLException
	{
		// Child ids are always read before their parent rows are deleted. Deleting a parent first
		// would leave child rows that no later lookup could reach.
		List gms = findSubs(conn, "BC_GRAMMAR", "OWNER_OID", m_pluginOID);
		for (int i = 0; i < gms.size(); i ++)
		{
			String oid = (String) gms.get(i);
			List eps = findSubs(conn, "BC_PROTOCOL", "GRAMMAR_OID", oid);
			// With this placeholder the per-protocol destroy still runs once, so the grammar-owned
			// uploaded files, email monikers and PB tree are not skipped for a grammar that has no
			// protocols.
			if (eps.isEmpty()) eps.add(null);
			for (int j = 0; j < eps.size(); j ++)
			{
				String ep = (String) eps.get(j);
				destroy(conn, oid, ep);
			}
			destroy(conn, "BC_PROTOCOL", "GRAMMAR_OID", oid);
			
			List ops = findSubs(conn, "BC_INTFCOMPONENT", "GRAMMAR_OID", oid);
			for (int j = 0; j < ops.size(); j ++)
			{
				String op = (String) ops.get(j);
				destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", op);
			}
			destroy(conn, "BC_INTFCOMPONENT", "GRAMMAR_OID", oid);
		}
		
		destroy(conn, "BC_SMARTROUTERITEM", "PROTOCOL", m_plugin);
		
		destroy(conn, "BC_INSTALL_INFO", "OBJNID", BCProductInfo.fromPlugin(m_plugin));
		
		destroy(conn, "BC_GRAMMAR", "OWNER_OID", m_pluginOID);

		
		destroy(conn, "BC_PLUGIN_INFO", "OBJOID", m_pluginOID);
	}
	
	/**
	 * Runs once per protocol. Lines 882, 884, 885 and 897-909 repeat for each protocol of the
	 * grammar, and later calls match no rows. A grammar with no protocols reaches this method
	 * once with a null protocol, whose deletes match no rows.
	 */
	private void destroy(Connection conn, String gm, String ep) throws SQLException
	{
		destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", m_pluginOID);

		destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", gm);
		destroy(conn, "BC_EMAILMONIKER", "GRAMMAR_OID", gm);
		
		// ep keys the protocol's uploaded files, RB rows and channel infos. gm keys the email
		// monikers and the PB tree.
		destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", ep);
		destroy(conn, "BC_RB", "OWNER_OID", ep);
		List cids = findSubs(conn, "BC_CHANNELINFO", "OWNER_OID", ep);
		for (int i = 0; i < cids.size(); i ++)
		{
			String oid = (String) cids.get(i);
			destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", oid);
		}
		destroy(conn, "BC_CHANNELINFO", "OWNER_OID", ep);
		
		// Each PB's PBVs are emptied through destroy_pbv before the PBV rows and then the PB rows
		// are deleted.
		List pbs = findSubs(conn, "BC_PB", "GRAMMAR_OID", gm);
		for (int i = 0; i < pbs.size(); i ++)
		{
			String oid = (String) pbs.get(i);
			List pbvs = findSubs(conn, "BC_PBV", "OWNER_OID", oid); 
			for (int j = 0; j < pbvs.size(); j ++)
			{
				String pbv = (String) pbvs.get(j);
				destroy_pbv(conn, pbv);
			}
			destroy(conn, "BC_PBV", "OWNER_OID", oid);
		}
		destroy(conn, "BC_PB", "GRAMMAR_OID", gm);

	}
	
	/**
	 * Clears what hangs off one PBV: its channel infos and their uploaded files, its document
	 * exchanges with the security infos they reference, and its OPBs with their own exchanges.
	 */
	private void destroy_pbv(Connection conn, String pbv) throws SQLException
	{
		List cids = findSubs(conn, "BC_CHANNELINFO", "OWNER_OID", pbv);
		for (int i = 0; i < cids.size(); i ++)
		{
			String oid = (String) cids.get(i);
			destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", oid);
		}
		destroy(conn, "BC_CHANNELINFO", "OWNER_OID", pbv);
		
		List dxs = findSubs(conn, "BC_DOCEXCHANGE", "OWNER_OID", pbv);
		for (int i = 0; i < dxs.size(); i ++)
		{
			String oid = (String) dxs.get(i);
			// The signer and encrypter ids must be read while the exchange row still exists,
			// because these columns are the only way the security info rows are found.
			String[] x = findSIEI(conn, oid); // SIGNER, ENCRYPTER oids
			for (int j = 0; j < x.length; j ++) if (x[j] != null) destroy(conn, "BC_SECURITYINFO", "OBJOID", x[j]);
		}
		destroy(conn, "BC_DOCEXCHANGE", "OWNER_OID", pbv);
		
		List ops = findSubs(conn, "BC_OPB", "OWNER_OID", pbv);
		for (int i = 0; i < ops.size(); i ++)
		{
			String oid = (String) ops.get(i);
			destroy_opb(conn, oid);
		}
		destroy(conn, "BC_OPB", "OWNER_OID", pbv);

	}
	
	private void destroy_opb(Connection conn, String opb) throws SQLException
	{
		List dxs = findSubs(conn, "BC_DOCEXCHANGE", "OWNER_OID", opb);
		for (int i = 0; i < dxs.size(); i ++)
		{
			String oid = (String) dxs.get(i);
			String[] x = findSIEI(conn, oid); // SIGNER, ENCRYPTER oids
			for (int j = 0; j < x.length; j ++) if (x[j] != null) destroy(conn, "BC_SECURITYINFO", "OBJOID", x[j]);
		}
		destroy(conn, "BC_DOCEXCHANGE", "OWNER_OID", opb);	
	}
	
	/**
	 * For example, ("BC_PB", "GRAMMAR_OID", gm) builds "delete from BC_PB", then the
	 * database-specific row-lock hint, then " where GRAMMAR_OID = ?" with gm bound. Table and
	 * column always come from literals in this class.
	 */
	private void destroy(Connection conn, String table, String col, String val)
		throws SQLException
	{
		// Auto-commit is turned off before each delete, so every delete joins the transaction that
		// execute commits or rolls back.
		conn.setAutoCommit(false);
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(table);
		JDBCUtil.appendROWLOCKHint(m_db, sql);
		sql.append(" where ").append(col).append(" = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		try
		{
			stmt.setString(1, val);
			stmt.executeUpdate();
		} finally
		{
			try {stmt.close();} catch (Exception x) {}
		}
	}
	
	/**
	 * Returns signer then encrypter. A slot stays null when no exchange row matches or the column
	 * is null, and callers skip null slots.
	 */
	private String[] findSIEI(Connection conn, String dx) throws SQLException
	{
		StringBuffer sql = new StringBuffer(
			"select SIGNER_OID, ENCRYPTER_OID from BC_DOCEXCHANGE");
		JDBCUtil.appendNOLOCKHint(m_db, sql);
		sql.append(" where OBJOID = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		String[] ret = new String[2];
		try
		{
			stmt.setString(1, dx);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				ret[0] = rs.getString(1);
				ret[1] = rs.getString(2);
			}
			rs.close();
		} finally
		{
			try {stmt.close();} catch (Exception x) {}
		}
		return ret;
	}
	
	/**
	 * Collects the OBJOID of each row whose column equals parent. The list is empty when nothing
	 * matches.
	 */
	private List findSubs(Connection conn, String table, String col, String parent)
		throws SQLException
	{
		StringBuffer sql = new StringBuffer(
			"select OBJOID from " + table);
		JDBCUtil.appendNOLOCKHint(m_db, sql);
		sql.append(" where ").append(col).append(" = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		List ret = new ArrayList();
		try
		{
			stmt.setString(1, parent);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) ret.add(rs.getString(1));
			rs.close();
		} finally
		{
			try {stmt.close();} catch (Exception x) {}
		}
		return ret;
	}
	
	private String findPluginOID(Connection conn) throws SQLException
	{
		DatabaseMetaData md = conn.getMetaData();
		// Stored before any query because every hint call hands it to JDBCUtil to choose
		// database-specific syntax.
		m_db = md.getDatabaseProductName();
		StringBuffer sql = new StringBuffer(
			"select OBJOID from BC_PLUGIN_INFO");
		JDBCUtil.appendNOLOCKHint(m_db, sql);
		sql.append(" where OBJNID = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		try
		{
			stmt.setString(1, m_plugin);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is used. With no match the field keeps its prior value,
			// which is null on a fresh instance.
			if (rs.next()) m_pluginOID = rs.getString(1);
			rs.close();
		} finally
		{
			try {stmt.close();} catch (Exception x) {}
		}
		return m_pluginOID;
	}
		
	/**
	 * Connection settings, in the order driver, URL, user, password.
	 */
	private String[] m_jdbcs = new String[4];
	private String m_db, m_pluginOID;
	private String m_plugin;
}
