/*
 * Installs and upgrades the ebXML runtime database schema using plain JDBC settings.
 * Vendor-specific scripts are picked from classpath resources by the vendor key that
 * DDLUtil.getDBVendor reports for the connection. init first checks that four runtime tables
 * exist. If any is missing, or overwrite is set, it loads the full script with a version-marker
 * INSERT appended. Otherwise delta reads the stored version row and loads an incremental script
 * only when that version is lower than the requested one. A table counts as present when a SELECT
 * on it runs without an SQLException.
 */
package com.tibco.ax.ebxml.admin;

import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.DDLUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class InstallRuntimeDDL
{
	/**
	 * Maps a vendor key to script names, indexed by the which argument; only the five keys put in
	 * the static block have entries.
	 */
	static private Map resourceFiles = new HashMap();
	/**
	 * Same keys as resourceFiles, naming the incremental scripts that delta reads from a
	 * per-version subdirectory.
	 */
	static private Map deltaFiles;

	/**
	 * Templates whose $0..$3 placeholders are filled by StringUtil.strstr before use.
	 */
	static private String markerSql;
	static private String deleteSql;
	static private String querySql;

	/**
	 * Key of the single version row that these templates insert, delete and query.
	 */
	private static final String DDL_OID = "0x00";

	/**
	 * Index into the script-name arrays; the init and update entry points always pass it as which.
	 */
	public static final int DDL_EBXMLRUNTIME = 0;

	public static final String VERSION_TABLENAME = "EBXML_VERSION"; 
	
	static
	{
		String []oracle = {"Oracle-tibcobc-ebxml.sql", "",""};
		String []mssql = {"MSSQL-tibcobc-ebxml.sql", "",""};
		String []mysql = {"MySQL-tibcobc-ebxml.sql","",""};
		String []db2 = {"DB2-tibcobc-ebxml.sql","",""};
		String []hsqldb = {"HSQLDB-tibcobc-ebxml.sql","",""};


		resourceFiles.put("mssql", mssql);
		resourceFiles.put("oracle", oracle);
		resourceFiles.put("mysql", mysql);
		resourceFiles.put("db2", db2);
		resourceFiles.put("hsqldb", hsqldb);

		deltaFiles = new HashMap();

		String []oracle1 = {"Oracle-tibcobc-ebxml.delta", "",""};
		String []mssql1 = {"MSSQL-tibcobc-ebxml.delta", "",""};
		String []mysql1 = {"MySQL-tibcobc-ebxml.delta","",""};
		String []db21 = {"DB2-tibcobc-ebxml.delta","",""};
		String []hsqldb1 = {"HSQLDB-tibcobc-ebxml.delta","",""};

		deltaFiles.put("mssql", mssql1);
		deltaFiles.put("oracle", oracle1);
		deltaFiles.put("mysql", mysql1);
		deltaFiles.put("db2", db21);
		deltaFiles.put("hsqldb", hsqldb1);

		// For version 6.0.0, getNewMarker turns this into INSERT INTO EBXML_VERSION (...) VALUES (
		// '0x00', 6, 0, 0).
		String p1 = "INSERT INTO " + VERSION_TABLENAME
					+ " (OBJOID, MAJORVERSION, MINORVERSION, PATCHLEVEL) VALUES ( '$0', $1, $2, $3)";
		String p2 = "DELETE FROM "+VERSION_TABLENAME+" WHERE OBJOID='$0'";
		String p3 = "SELECT * FROM "+VERSION_TABLENAME+" WHERE OBJOID='$0'";

		markerSql = p1;
		deleteSql = p2;
		querySql = p3;
	}

	/**
	 * All four tables must be present; each tableExists call opens two connections, so this makes
	 * eight.
	 */
	public static boolean testEBXMLDDL(String jdbcDriver, String jdbcUrl, String username, String password) throws SQLException
	{
		boolean versionTableExist = tableExists(jdbcDriver, jdbcUrl, username, password, VERSION_TABLENAME);
		boolean statusTableExist = tableExists(jdbcDriver, jdbcUrl, username, password, "EBXML_MSG_STATUS");
		boolean converQueExist = tableExists(jdbcDriver, jdbcUrl, username, password, "EBXML_CONVERSATION_QUEUE");
		boolean msgQueExist = tableExists(jdbcDriver, jdbcUrl, username, password, "EBXML_MESSAGE_QUEUE");

		return versionTableExist && statusTableExist && converQueExist && msgQueExist;
	}

	/**
	 * Returns null when the version table is missing or any step throws, which includes a missing
	 * row; columns that come back null keep the 5.0.0 defaults.
	 */
	public static BCProductInfo detectEBXMLDDL(String jdbcDriver, String jdbcUrl, String username, String password) {
		BCProductInfo prod = new BCProductInfo("BC-ebXML");
		int major = 5, minor = 0, patch=0;
		try {
			if(!tableExists(jdbcDriver, jdbcUrl, username, password, "EBXML_VERSION")) {
				return null;
			}
			String sql = StringUtil.strstr(querySql, "$0", DDL_OID);
			// debug only
		    BCTrace bcTrace = TracerFactory.dft();
		    // Logs the SQL only when debug is on and the system property bc.repo.db.sql.log is
		    // true.
		    if(bcTrace.isDebug()&&"true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))) bcTrace.debug(sql);
			Map row = DDLUtil.firstRow(jdbcDriver, jdbcUrl, username, password, sql);
			String buildId = null;
			String hotfixId = null;
			Object obj = row.get("MAJORVERSION");
			if(obj!=null) {
				// Parsing through Double accepts integer text as well as decimal forms such as
				// 6.0, which the cast truncates to 6.
				major = (int) Double.parseDouble(obj.toString());

			}
			obj = row.get("MINORVERSION");
			if(obj!=null) {
				minor = (int) Double.parseDouble(obj.toString());
			}
			obj = row.get("PATCHLEVEL");
			if(obj!=null) {
				patch = (int) Double.parseDouble(obj.toString());
			}
			// A non-String value here throws ClassCastException, which the catch below turns into
			// a null result.
			hotfixId = (String)row.get("HOTFIXID");
			buildId = (String)row.get("BUILDID");
			prod.setMajorVersion(major);
			prod.setMinorVersion(minor);
			prod.setPatchVersion(patch);
			prod.setHotfixID(hotfixId);
			prod.setBuild(buildId);

		} catch (Exception ignore) {
			prod = null;
		}
		return prod;
	}

	/**
	 * Resolves the vendor and returns the text of the script at index which in the ddl resource
	 * folder.
	 */
	public static String exportDDLAsString(String jdbcDriver, String jdbcUrl, String username, String password, ClassLoader classLoader, int which) throws SQLException
	{
		String db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, username, password);
		String []s = (String[])resourceFiles.get(db);
		StringBuffer rc = new StringBuffer("com/tibco/ax/ebxml/resource/ddl/");
		db = MiscUtil.resource2String(rc.append(s[which]).toString(), classLoader);
		return db;
	}

	/**
	 * Same lookup as exportDDLAsString but hands back the raw resource stream, which the caller
	 * then owns.
	 */
	public static InputStream exportDDL(String jdbcDriver, String jdbcUrl, String username, String password, ClassLoader classLoader, int which) throws SQLException
	{
		String db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, username, password);
		String []s = (String[])resourceFiles.get(db);
		StringBuffer rc = new StringBuffer("com/tibco/ax/ebxml/resource/ddl/");
		InputStream in = MiscUtil.resource2Stream(rc.append(s[which]).toString(), classLoader);
		return in;
	}

	public static void initEBXMLDDLs(BCProductInfo ebxmlProd, String jdbcDriver, String jdbcUrl, String username, String password, ClassLoader classLoader) throws SQLException{
		init(ebxmlProd, jdbcDriver, jdbcUrl, username, password, classLoader, DDL_EBXMLRUNTIME);
	}

	/**
	 * Fixes the target version at 6.0.0: a full load writes 6, 0, 0 into the marker row, and the
	 * delta path looks under v600/.
	 */
	public static void initEBXMLDDLs(boolean overwrite, String jdbcDriver, String jdbcUrl, String username, String password, ClassLoader classLoader) throws SQLException {
		BCProductInfo ebxmlProd = new BCProductInfo("BC-ebXML");
		ebxmlProd.setMajorVersion(6);
		ebxmlProd.setMinorVersion(0);
		ebxmlProd.setPatchVersion(0);
		ebxmlProd.setOverwrite(overwrite);
		init(ebxmlProd, jdbcDriver, jdbcUrl, username, password, classLoader, DDL_EBXMLRUNTIME);
	}

	/**
	 * Goes straight to delta with the connection settings from jdbc, skipping the table check that
	 * init makes.
	 */
	public static void updateEBXMLDDLs(BCProductInfo ebxmlProd, boolean overWrite, RepoSystemJdbc jdbc, ClassLoader cl) throws SQLException
	{
		delta(ebxmlProd, jdbc.getJdbcDriver(), jdbc.getJdbcUrl(), jdbc.getUsername(), jdbc.getPasswordAsString(), cl, DDL_EBXMLRUNTIME);
	}

	public static void init(BCProductInfo ebxmlProd, String jdbcDriver, String jdbcUrl, String username, String password, ClassLoader classLoader, int which) throws SQLException
	{
		// detect DDL exists and get version
		// if no overwrite flag and DDL exists
		// then just insert delta for the version from productInfo higher than detected.
		// else load the full DDL
		boolean exists = testEBXMLDDL(jdbcDriver, jdbcUrl, username, password);
		// Appending the marker INSERT to the script text writes the version row in the same
		// loadDDL pass as the schema.
		if(!exists || ebxmlProd.getOverwrite()){
			String db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, username, password);
			StringBuffer rc = new StringBuffer("com/tibco/ax/ebxml/resource/ddl/");
  			String []s = (String[])resourceFiles.get(db);
			db = MiscUtil.resource2String(rc.append(s[which]).toString(), classLoader);
			String newMarker = getNewMarker(ebxmlProd, which);
			DDLUtil.loadDDL(jdbcDriver, jdbcUrl, username, password, db+newMarker);
		}
		else {
			// Schema exists and overwrite is off, so only the incremental script for the requested
			// version is applied.
			delta(ebxmlProd, jdbcDriver, jdbcUrl, username, password, classLoader, which);
		}
	}

	private static void delta(BCProductInfo ebxmlProd, String jdbcDriver, String jdbcUrl, String username, String password, ClassLoader classLoader, int which) throws SQLException
	{
		// A null cur means the version table is missing or could not be read.
		BCProductInfo cur = detectEBXMLDDL(jdbcDriver, jdbcUrl, username, password);
		// no version info, or installed version is not lower: no delta
		if(cur==null||!cur.isLower(ebxmlProd)) {
		}
		else {
			String db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, username, password);
  			String []s = (String[])deltaFiles.get(db);
			StringBuffer rc = new StringBuffer("com/tibco/ax/ebxml/resource/ddl/");
			// build resource directory name
			rc.append("v").append(ebxmlProd.getMajor()).append(ebxmlProd.getMinor()).append(ebxmlProd.getPatch()).append("/");
			db = MiscUtil.resource2String(rc.append(s[which]).toString(), classLoader);
			DDLUtil.loadDDL(jdbcDriver, jdbcUrl, username, password, db);
			return;
		}

	}

 	/**
 	 * Fills the version numbers first and the row key last, then frames the statement with --:
 	 * lines on both sides before it is appended to the script.
 	 */
 	private static String getNewMarker(BCProductInfo p, int which){
 		String str = markerSql;
 		int maj = p.getMajor(), min = p.getMinor(), pl = p.getPatch();

		str = StringUtil.strstr(str, "$1", Integer.toString(maj));
		str = StringUtil.strstr(str, "$2", Integer.toString(min));
		str = StringUtil.strstr(str, "$3", Integer.toString(pl));

		// insert a marker entry in db version table
 		str = StringUtil.strstr(str, "$0", DDL_OID);

		return "\r\n--:\r\n"+str+"\r\n--:\r\n";
 	}

 	/**
 	 * Builds the DELETE for the version row, framed with the same --: lines as getNewMarker.
 	 */
 	private static String delMarker(BCProductInfo p, int which){
		String str = deleteSql;
		// delete the marker entry from db version table
 		str = StringUtil.strstr(str, "$0", DDL_OID);

		return "\r\n--:\r\n"+str+"\r\n--:\r\n";
 	}

	/**
	 * Opens and closes one connection only to surface failures: an SQLException propagates
	 * unchanged, any other exception is rewrapped as an SQLException with its message, and errors
	 * on close are ignored.
	 */
	public static void testConnection(String jdbcDriver, String jdbcUrl, String username, String password) throws SQLException
	{
		Connection con = null;
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, username, password);
		} catch (SQLException se) {
			throw se;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		} finally {
			try {
				con.close();
			} catch (Exception e) {}
		}
	}


	public static boolean tableExists(String jdbcDriver, String jdbcUrl, String username, String password, String table) throws SQLException
	{
		// Runs first so that a connection failure is thrown instead of being reported as a missing
		// table.
		testConnection(jdbcDriver, jdbcUrl, username, password);
		String sql = "SELECT * FROM $0";
		Connection con = null;
		Statement stm = null;
		ResultSet res = null;
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, username, password);
			sql = StringUtil.strstr(sql, "$0", table);
			stm = con == null ? null : con.createStatement();
			res = stm == null ? null : stm.executeQuery(sql);
			// No rows are read, so an empty table still counts as present.
			return (res != null);
		} catch (SQLException se) {
			// Any SQLException from the SELECT, such as an unknown table, is reported as absence.
			return false;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		} finally {
			try { if (res != null) res.close(); } catch (Exception igore) {}
			try {stm.close();} catch (Exception igore) {}
			try {con.close();} catch (Exception igore) {}
		}
	}

	/**
	 * Runs init for version 5.0.0 against fixed local connection settings with no class loader.
	 */
	public static void main(String args[])
	{
		try {
			BCProductInfo p = new BCProductInfo();
			p.setMajorVersion(5); p.setMinorVersion(0); p.setPatchVersion(0);
			init(p, "com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3309/bc", "bc", "bc", null, DDL_EBXMLRUNTIME);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
