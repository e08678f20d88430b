/*
 * Deletes every repository row that belongs to one plugin, in a single JDBC transaction. execute
 * opens a connection from the four stored settings and calls findPluginOID, which records the
 * database product name and the plugin's OBJOID in fields. It then calls seek, which walks
 * grammars, protocols, channels, PB, PBV and OPB rows and doc exchanges, deleting children before
 * the rows that own them. The run commits at the end and rolls back on any failure. findPluginOID
 * must run before seek, because the lock hints and the OID-keyed lookups read the fields it sets.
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

public class BCPluginUninstaller implements BCConstants {

	/**
	 * Reads the four connection settings from fixed property names; a missing property leaves null
	 * in its slot.
	 */
	public BCPluginUninstaller(Properties props, String plugin) {
		m_plugin = plugin;

		m_jdbcs[0] = props.getProperty("bc.repo.db.driver");

		m_jdbcs[1] = props.getProperty("bc.repo.db.url");
		m_jdbcs[2] = props.getProperty("bc.repo.db.user");
		m_jdbcs[3] = props.getProperty("bc.repo.db.password");
	}

	public BCPluginUninstaller(String driver, String url, String user,
			String pwd, String plugin) {
		m_plugin = plugin;

		m_jdbcs[0] = driver;
		m_jdbcs[1] = url;
		m_jdbcs[2] = user;
		m_jdbcs[3] = pwd;
	}

	/**
	 * If createConnection throws, conn stays null; the rollback and close calls then throw
	 * NullPointerException, which their empty catches swallow, so the original failure still
	 * surfaces as a DbException.
	 */
	public void execute() {
		Connection conn = null;
		try {
			conn = DBConnectionPoolManager.createConnection(m_jdbcs[0],
					m_jdbcs[1], m_jdbcs[2], m_jdbcs[3]);

			findPluginOID(conn);

			seek(conn);

			// Commits every delete at once, because the first destroy call turned autocommit off.
			conn.commit();
		} catch (DbException e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			// A DbException is rethrown as it is, so it is not wrapped a second time by the
			// general catch below.
			throw e;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new DbException(e);
		} finally {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Collects all grammar OIDs before deleting anything, then cleans each grammar's protocols and
	 * operations. If no plugin row was found, m_pluginOID is null and the OID-keyed lookups run
	 * with a null parameter, while the name-keyed deletes below still run.
	 */
	private void seek(Connection conn) throws SQLException {
		final String gmTable = "BC_GRAMMAR";
		List gms = findSubs(conn, gmTable, "OWNER_OID", m_pluginOID);

		for (int i = 0; i < gms.size(); i++) {
			String oid = (String) gms.get(i);

			// delivery channel
			List eps = findSubs(conn, "BC_PROTOCOL", "GRAMMAR_OID", oid);
			// Without this placeholder, a grammar with no protocols would skip the grammar-level
			// cleanup in the three-argument destroy, which covers its files, email monikers and
			// the whole BC_PB tree.
			if (eps.isEmpty()) eps.add(null);
			for (int j = 0; j < eps.size(); j++) {
				String ep = (String) eps.get(j);
				destroy(conn, oid, ep);
			}
			// Protocol rows are deleted only after the per-protocol cleanup above, which needed
			// their OIDs.
			destroy(conn, "BC_PROTOCOL", "GRAMMAR_OID", oid);

			// operation
			List ops = findSubs(conn, "BC_INTFCOMPONENT", "GRAMMAR_OID", oid);
			for (int j = 0; j < ops.size(); j++) {
				String op = (String) ops.get(j);
				// Each operation's uploaded files go first, because the operation OIDs are gone
				// once BC_INTFCOMPONENT is cleared.
				destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", op);
			}
			destroy(conn, "BC_INTFCOMPONENT", "GRAMMAR_OID", oid);
		}

		destroy(conn, "BC_SMARTROUTERITEM", "PROTOCOL", m_plugin);
		// This row is keyed by whatever BCProductInfo.fromPlugin derives from the plugin name, not
		// by the plugin OID.
		destroy(conn, "BC_INSTALL_INFO", "OBJNID",
				BCProductInfo.fromPlugin(m_plugin));

		// --- finally
		destroy(conn, gmTable, "OWNER_OID", m_pluginOID);
		// The plugin row is deleted last, since every earlier step was reached through its OID.
		destroy(conn, "BC_PLUGIN_INFO", "OBJOID", m_pluginOID);
	}

	/**
	 * Runs once per protocol, so its grammar-level deletes repeat and later runs match no rows.
	 * A grammar without protocols reaches it once with a null protocol, whose deletes match no rows.
	 */
	private void destroy(Connection conn, String gm, String ep)
			throws SQLException {
		// --- destroy grammar level objects
		destroy(conn, "BC_UPLOADEDFILE","OWNER_OID", m_pluginOID);
		// Files owned by the grammar itself, then the grammar's email monikers.
		destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", gm);
		destroy(conn, "BC_EMAILMONIKER", "GRAMMAR_OID", gm);

		// -- destroy delivery channel level objects
		destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", ep);

		// Rows in BC_RB owned by this protocol.
		destroy(conn, "BC_RB", "OWNER_OID", ep);

		// channels and their uploaded files
		List cids = findSubs(conn, "BC_CHANNELINFO", "OWNER_OID", ep);
		// Each channel's uploaded files are deleted before the channel rows, while the channel
		// OIDs can still be found.
		for (int i = 0; i < cids.size(); i++) {
			String oid = (String) cids.get(i);
			destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", oid);
		}
		destroy(conn, "BC_CHANNELINFO", "OWNER_OID", ep);

		// --- destroy grammar level objects
		List pbs = findSubs(conn, "BC_PB", "GRAMMAR_OID", gm);
		// Deepest rows first: each PBV is cleaned by destroy_pbv, then the PBV rows, and finally
		// the PB rows once their OIDs have been used.
		for (int i = 0; i < pbs.size(); i++) {
			String oid = (String) pbs.get(i);
			List pbvs = findSubs(conn, "BC_PBV", "OWNER_OID", oid);
			for (int j = 0; j < pbvs.size(); j++) {
				String pbv = (String) pbvs.get(j);
				destroy_pbv(conn, pbv);
			}
			destroy(conn, "BC_PBV", "OWNER_OID", oid);
		}
		destroy(conn, "BC_PB", "GRAMMAR_OID", gm);

	}

	/**
	 * Removes everything owned by one PBV: its channels with their files, its doc exchanges with
	 * their signer and encrypter security info, and its OPBs with their doc exchanges.
	 */
	private void destroy_pbv(Connection conn, String pbv) throws SQLException {
		// --- destroy channel objects
		List cids = findSubs(conn, "BC_CHANNELINFO", "OWNER_OID", pbv);
		for (int i = 0; i < cids.size(); i++) {
			String oid = (String) cids.get(i);
			destroy(conn, "BC_UPLOADEDFILE", "OWNER_OID", oid);
		}
		destroy(conn, "BC_CHANNELINFO", "OWNER_OID", pbv);

		// --- destroy doc exchange objects
		List dxs = findSubs(conn, "BC_DOCEXCHANGE", "OWNER_OID", pbv);
		// signer / encrypter security info
		for (int i = 0; i < dxs.size(); i++) {
			String oid = (String) dxs.get(i);
			// Has to run before BC_DOCEXCHANGE is cleared, or the lookup would find no row and the
			// security info would be left behind.
			String[] x = findSIEI(conn, oid);
			for (int j = 0; j<x.length; j++) {
				// An empty slot means no signer or encrypter; for example, {oid, null} leads to
				// one delete.
				if (x[j] != null) {
					destroy(conn, "BC_SECURITYINFO", "OBJOID", x[j]);
				}
			}			
		}
		destroy(conn, "BC_DOCEXCHANGE", "OWNER_OID", pbv);

		// --- OPBs
		List ops = findSubs(conn, "BC_OPB", "OWNER_OID", pbv);
		for (int i = 0; i < ops.size(); i++) {
			String oid = (String) ops.get(i);
			destroy_opb(conn, oid);
		}

		destroy(conn, "BC_OPB", "OWNER_OID", pbv);
	}

	/**
	 * The same doc-exchange and security-info cleanup as in destroy_pbv, applied to the rows owned
	 * by one OPB.
	 */
	private void destroy_opb(Connection conn, String opb) throws SQLException {
		// --- destroy doc exchange objects
		List dxs = findSubs(conn, "BC_DOCEXCHANGE", "OWNER_OID", opb);
		for (int i = 0; i < dxs.size(); i++) {
			String oid = (String) dxs.get(i);
			String[] x = findSIEI(conn, oid);
			for (int j = 0; j<x.length; j++) {
				if (x[j] != null) {
					destroy(conn, "BC_SECURITYINFO", "OBJOID", x[j]);
				}
			}			
		}
		
		destroy(conn, "BC_DOCEXCHANGE", "OWNER_OID", opb);
	}

	/**
	 * Builds "delete from TABLE <hint> where COL = ?". Only the value is bound as a parameter; the
	 * table and column are pasted in, so callers pass fixed names.
	 */
	private void destroy(Connection conn, String table, String col, String val)
			throws SQLException {
		// Called before every delete, so the first one starts the transaction that execute later
		// commits or rolls back.
		conn.setAutoCommit(false);

		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(table);
		// The hint is chosen from m_db, which findPluginOID set.
		JDBCUtil.appendROWLOCKHint(m_db, sql);
		sql.append(" where ").append(col).append(" = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		try {
			stmt.setString(1, val);
			stmt.executeUpdate();
		} finally {
			try {
				stmt.close();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Returns a two-element array of signer OID and encrypter OID, read from the first matching
	 * row only; both slots stay null when no row matches.
	 */
	private String[] findSIEI(Connection conn, String dx) throws SQLException {
		StringBuffer sql = new StringBuffer("select SIGNER_OID, ENCRYPTER_OID from BC_DOCEXCHANGE");
		JDBCUtil.appendNOLOCKHint(m_db, sql);
		sql.append(" where OBJOID = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		String[] ret = new String[2];
		
		try {
			stmt.setString(1, dx);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				ret[0] = rs.getString(1);
				ret[1] = rs.getString(2);
			}

			rs.close();
		} finally {
			try {
				stmt.close();
			} catch (Exception ee) {
			}
		}
		return ret;
	}
	
	/**
	 * Returns the OBJOID of every row whose column equals parent, in result order, or an empty
	 * list. The list is a mutable ArrayList, which seek relies on when it adds a null placeholder.
	 */
	private List findSubs(Connection conn, String table, String col,
			String parent) throws SQLException {
		StringBuffer sql = new StringBuffer("select OBJOID from "+table);
		JDBCUtil.appendNOLOCKHint(m_db, sql);
		sql.append(" where ").append(col).append(" = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		List ret = new ArrayList();
		try {
			stmt.setString(1, parent);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				ret.add(rs.getString(1));
			}
			rs.close();
		} finally {
			try {
				stmt.close();
			} catch (Exception ee) {
			}
		}
		return ret;
	}

	/**
	 * Sets m_db from the connection metadata and m_pluginOID from the first BC_PLUGIN_INFO row
	 * whose OBJNID equals the plugin name; if no row matches, m_pluginOID is left unchanged.
	 */
	private String findPluginOID(Connection conn) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		m_db = md.getDatabaseProductName();

		StringBuffer sql = new StringBuffer("select OBJOID from BC_PLUGIN_INFO");
		JDBCUtil.appendNOLOCKHint(m_db, sql);
		sql.append(" where OBJNID = ?");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());

		try {
			stmt.setString(1, m_plugin);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				m_pluginOID = rs.getString(1);
			}
			rs.close();
		} finally {
			try {
				stmt.close();
			} catch (Exception ee) {
			}
		}
		return m_pluginOID;
	}

	/**
	 * Driver, URL, user and password in that order, passed by position to createConnection.
	 */
	private String[] m_jdbcs = new String[4];
	/**
	 * Database product name, used to choose the lock hints in every query.
	 */
	private String m_db;
	private String m_pluginOID;
	/**
	 * Plugin name, matched against BC_PLUGIN_INFO.OBJNID and BC_SMARTROUTERITEM.PROTOCOL.
	 */
	private String m_plugin;

}
