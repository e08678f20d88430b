package com.tibco.ax.fw.db.ddl;

import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.util.DDLUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to initialize the BusinessConnect runtime configstore at
 * deployment time.
 * 
 *  
 */
public class InstallRuntimeDDL
{

	// definition of query types
	public static final int DDL_RUNTIME = 0;

	/**
	 * These values double as indices into every per-type array and vendor resource list, so they
	 * must stay 0, 1, 2 in this order.
	 */
	public static final int DDL_AUDIT = 1;

	public static final int DDL_NR = 2;

	/**
	 * Detects a valid BC installation looking for specific runtime tables.
	 * 
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param what
	 *            the type of DDL to query - DDL_RUNTIME, DDL_AUDIT or DDL_NR
	 * @return true if the requested DDL is found, false otherwise
	 * @throws SQLException
	 */
	public static boolean testBCDDL(String jdbcDriver, String jdbcUrl,
			String user, String pwd, int what) throws SQLException
	{

		// Each type is detected by one table it creates. Any other value returns false without
		// touching the database.
		if (DDL_RUNTIME == what)
		{
			// look for hibernation tables
			return DDLUtil.tableExists(jdbcDriver, jdbcUrl, user, pwd,
					"BC_HIBERNATION");
		}
		else if (DDL_AUDIT == what)
		{
			// look for detail/wire message tables
			return DDLUtil.tableExists(jdbcDriver, jdbcUrl, user, pwd,
					"BC_TRANSACTIONS");
		}
		else if (DDL_NR == what)
		{
			// look for NR tables
			return DDLUtil.tableExists(jdbcDriver, jdbcUrl, user, pwd,
					"BC_NR_TRANSACTIONS");
		}
		else
			return false;
	}

	/**
	 * Detects a valid BC DDL installation looking for a specific version of the
	 * DDL at the versioning table.
	 * 
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param what
	 *            the type of DDL to look up - DDL_RUNTIME, DDL_AUDIT or DDL_NR
	 * @return BCProductInfo the product information for this library
	 */
	public static BCProductInfo detectBCDDL(String jdbcDriver, String jdbcUrl,
			String user, String pwd, int what)
	{
		BCProductInfo prod = new BCProductInfo("BC");
		// These defaults stay in place for any version column that is null in the row.
		int major = 5, minor = 0, patch = 0;
		boolean ok = true;

		try
		{
			// The type index picks the version table. Values outside 0..2 throw and are caught
			// below.
			ok = DDLUtil.tableExists(jdbcDriver, jdbcUrl, user, pwd,
					s_vers[what]);
			if (ok == false)
			{
				return null;
			}
			else
			{
				String qry = StringUtil.strstr(s_qrys[what], "$0", DDL_OID);
				Map row = DDLUtil.firstRow(jdbcDriver, jdbcUrl, user, pwd, qry);

				String build = null, hotfix = null;
				Object obj;

				if ((obj = row.get("MAJORVERSION")) != null)
				{
					// The column value is parsed as a double so that decimal-typed results such as
					// "7.0" still read as 7. Any fraction is truncated, so 7.9 becomes 7.
					major = (int) (Double.parseDouble(obj.toString()));
				}

				if ((obj = row.get("MINORVERSION")) != null)
				{
					minor = (int) (Double.parseDouble(obj.toString()));
				}

				if ((obj = row.get("PATCHLEVEL")) != null)
				{
					patch = (int) (Double.parseDouble(obj.toString()));
				}

				// Both casts expect String columns. Any other type throws ClassCastException,
				// which ends in a null return.
				hotfix = (String) row.get("HOTFIXID");
				build = (String) row.get("BUILDID");

				prod.setMajorVersion(major);
				prod.setMinorVersion(minor);
				prod.setPatchVersion(patch);
				prod.setHotfixID(hotfix);
				prod.setBuild(build);

			}
		}
		catch (Exception e)
		{
			// Every failure, including a bad type index, a missing row or a driver error, returns
			// the same null as a missing version table.
			prod = null;
		}

		return prod;
	}

	/**
	 * Export a DDL file using a string buffer and a classloader
	 * 
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @param index
	 * @return
	 * @throws SQLException
	 */
	public static String exportDDLAsString(String jdbcDriver, String jdbcUrl,
			String user, String pwd, ClassLoader ldr, int index)
			throws SQLException
	{
		String db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, user, pwd);
		String ddlPath;
		// The vendor name must be a key of s_rcs, and index must be 0..2 in DDL_* order. An
		// unknown vendor fails with a NullPointerException here.
		ddlPath = ((String[]) s_rcs.get(db))[index];
		StringBuffer p = new StringBuffer(BASE_DIR);
		// With oracle and index 0 this gives "com/tibco/ax/fw/db/ddl/Oracle-tibcobc-runtime.sql",
		// loaded through ldr.
		p.append(ddlPath);
      return MiscUtil.resource2String( p.toString(), ldr );

	}


	/**
	 * Returns an InputStream for a specific DDL file.
	 * 
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @param index
	 * @return
	 * @throws SQLException
	 */

	public static InputStream exportDDL(String jdbcDriver, String jdbcUrl,
			String user, String pwd, ClassLoader ldr, int index)
			throws SQLException
	{
		String db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, user, pwd);
		String ddlPath;
		ddlPath = ((String[]) s_rcs.get(db))[index];
		StringBuffer p = new StringBuffer(BASE_DIR);
		p.append(ddlPath);
		return MiscUtil.resource2Stream(p.toString(), ldr);
	}

	/**
	 * Initializes all runtime configstore tables and markup table to the
	 * expected version.
	 * 
	 * @param prod
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initBCDDLs(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		// Runs runtime, then audit, then NR. An exception in one type stops the types after it.
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_RUNTIME);
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_AUDIT);
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_NR);

	}

	/**
	 * Initializes all runtime configstore tables and markup table to the
	 * expected version.
	 * 
	 * @param overwrite
	 *            indicates if an existing configstore must be updated with the
	 *            DDL scripts
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initBCDDLs(boolean overwrite, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		BCProductInfo prod = new BCProductInfo("BC");

		// The target version always comes from the built-in version string, here 7.4.0.
		updateBCProdVersion(prod);
		prod.setOverwrite(overwrite);

		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_RUNTIME);
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_AUDIT);
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_NR);
	}

	/**
	 * Initializes runtime configstore tables and markup table to the expected
	 * version.
	 * 
	 * @param prod
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initRuntime(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_RUNTIME);
	}

	/**
	 * Initializes runtime configstore tables and markup table to the expected
	 * version.
	 * 
	 * @param overwrite
	 *            indicates if an existing configstore must be updated with the
	 *            DDL scripts
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initRuntime(boolean overwrite, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		BCProductInfo prod = new BCProductInfo("BC");
		updateBCProdVersion(prod);

		prod.setOverwrite(overwrite);

		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_RUNTIME);
	}

	/**
	 * Initializes the audit configstore tables and markup table to the expected
	 * version.
	 * 
	 * @param prod
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initAudit(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_AUDIT);
	}

	/*
	 * sets the major, minor and patch numbers of the given BCProductInfo from
	 * the build version
	 */
	public static void updateBCProdVersion(BCProductInfo prod)
			throws SQLException
	{
		String version = "7.4.0";

		// split takes a regular expression, so the dot is escaped. "7.4.0" gives 7, 4 and 0, and
		// any parts past the third are ignored.
		String[] arr = version.split("\\.");
		if (arr.length < 3)
		{
			throw new SQLException("Incorrect version found in build "
					+ version);
		}

		try
		{

			// A non-numeric part throws NumberFormatException, which is rethrown as SQLException.
			prod.setMajorVersion((Integer.valueOf(arr[0])).intValue());
			prod.setMinorVersion((Integer.valueOf(arr[1])).intValue());
			prod.setPatchVersion((Integer.valueOf(arr[2])).intValue());
		}
		catch (Exception ex)
		{
			throw new SQLException("Error parsing version from ConfigStoreVersion7.4.0");
		}
	}

	/**
	 * Initializes the audit configstore tables and markup table to the expected
	 * version.
	 * 
	 * @param overwrite
	 *            indicates if an existing configstore must be updated with the
	 *            DDL scripts
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initAudit(boolean overwrite, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		BCProductInfo prod = new BCProductInfo("BC");
		updateBCProdVersion(prod);
		prod.setOverwrite(overwrite);

		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_AUDIT);
	}

	/**
	 * Initializes the NR configstore tables and markup table to the expected
	 * version.
	 * 
	 * @param prod
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initNR(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_NR);
	}

	/**
	 * Initializes the NR configstore tables and markup table to the expected
	 * version.
	 * 
	 * @param overwrite
	 *            indicates if an existing configstore must be updated with the
	 *            DDL scripts
	 * @param jdbcDriver
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 * @param ldr
	 * @throws SQLException
	 */
	public static void initNR(boolean overwrite, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		BCProductInfo prod = new BCProductInfo("BC");
		updateBCProdVersion(prod);
		prod.setOverwrite(overwrite);

		init(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_NR);
	}

	/*
	 * updating the BC configstore via a delta resource based on our product
	 * info number
	 */
	public static void updateBCDDLs(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_RUNTIME);
		delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_AUDIT);
		delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_NR);
	}

	/*
	 * updating the BC configstore via a delta resource based on our product
	 * info number
	 */
	public static void updateRuntime(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_RUNTIME);
	}

	/*
	 * updating the audit configstore via a delta resource based on our product
	 * info number
	 */
	public static void updateAudit(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_AUDIT);
	}

	/* updating the NR configstore via a delta resource based on our product
	 * info number
	 */
	public static void updateNR(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr)
			throws SQLException
	{
		delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, DDL_NR);
	}


	// defines the database vendor and correspondent delta ddl resource
	private static Map s_deltas = new HashMap();
	/**
	 * Keys are the vendor names returned by DDLUtil.getDBVendor. Each array is indexed by
	 * DDL_RUNTIME, DDL_AUDIT and DDL_NR.
	 */
	static
	{
		String[] orcl =
		{ "Oracle-tibcobc-runtime.delta", "Oracle-tibcobc-audit.delta",
				"Oracle-tibcobc-nr.delta" };

		String[] mssql =
		{ "MSSQL-tibcobc-runtime.delta", "MSSQL-tibcobc-audit.delta",
				"MSSQL-tibcobc-nr.delta" };

		String[] mysql =
		{ "MySQL-tibcobc-runtime.delta", "MySQL-tibcobc-audit.delta",
				"MySQL-tibcobc-nr.delta" };

		String[] db2 =
		{ "DB2-tibcobc-runtime.delta", "DB2-tibcobc-audit.delta",
				"DB2-tibcobc-nr.delta" };

		s_deltas.put("mssql", mssql);
		s_deltas.put("oracle", orcl);
		s_deltas.put("mysql", mysql);
		s_deltas.put("db2", db2);
	}

	// defines the database vendor and correspondent ddl resource
	private static Map s_rcs = new HashMap();
	/**
	 * Full install scripts, keyed and indexed the same way as s_deltas.
	 */
	static
	{
		String[] orcl =
		{ "Oracle-tibcobc-runtime.sql", "Oracle-tibcobc-audit.sql",
				"Oracle-tibcobc-nr.sql" };

		String[] mssql =
		{ "MSSQL-tibcobc-runtime.sql", "MSSQL-tibcobc-audit.sql",
				"MSSQL-tibcobc-nr.sql" };

		String[] mysql =
		{ "MySQL-tibcobc-runtime.sql", "MySQL-tibcobc-audit.sql",
				"MySQL-tibcobc-nr.sql" };

		String[] db2 =
		{ "DB2-tibcobc-runtime.sql", "DB2-tibcobc-audit.sql",
				"DB2-tibcobc-nr.sql" };

		s_rcs.put("mssql", mssql);
		s_rcs.put("oracle", orcl);
		s_rcs.put("mysql", mysql);
		s_rcs.put("db2", db2);
	}


	/*
	 * checks the current BC DDL version number and runs the delta installation
	 * files needed to bring it up to the version of the given product info
	 */
	private static void delta(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr, int what)
			throws SQLException
	{
		String db, vendor;
		BCProductInfo cur;
		StringBuffer ddl = null;

		// A null result (missing version table or any read failure) is treated as 5.0.0, so the
		// whole delta chain runs.
		cur = detectBCDDL(jdbcDriver, jdbcUrl, user, pwd, what);

		if (cur == null)
		{
			cur = new BCProductInfo("BC");
			cur.setMajorVersion(5);
			cur.setMinorVersion(0);
			cur.setPatchVersion(0);

		}

		/*
		 * do the delta installations only if current Bc version is lower than
		 * that passed to us in the parameter (i.e. we have a newer library)
		 */
		if (cur.isLower(prod) == false)
		{
			return;
		}

		TracerFactory.getTracer().debug("--Preparing " + cur.toString() + " delta update" + " for " + s_displays[what] + " tables..."); 

		/*
		 * nothing to run when only the patch level differs
		 */
		if (cur.getMajor() == prod.getMajor()
				&& cur.getMinor() == prod.getMinor())
		{
			return;
		}
		/*
		 * since the current version of the product is lower than us, then
		 * update accordingly
		 */
		else
		{
			db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, user, pwd);
			// The vendor name is kept apart because db is reused below to hold script text.
			vendor = db;
			String fname;
			fname = ((String[]) s_deltas.get(db))[what];

			// The minor checks cascade, so a store at 5.0 runs every later block in turn. The
			// blocks must stay in ascending order because each script expects the previous one to
			// have run.
			if (cur.getMajor() == 5) // combined delta
			{
				if (cur.getMinor() == 0)
				{
					// This first step appends no marker. Each later step deletes the version row
					// and re-inserts it with the target version taken from prod, not the step's
					// own version.
					StringBuffer base = getDeltaDDLResource(5, 1).append(fname);
					ddl = new StringBuffer(MiscUtil.resource2String(base
							.toString(), ldr));
					TracerFactory.getTracer().debug("--Executing 5.0 to 5.1 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1)
				{
					StringBuffer base = getDeltaDDLResource(5, 2).append(fname);
					ddl = new StringBuffer(MiscUtil.resource2String(base
							.toString(), ldr));
					TracerFactory.getTracer().debug("--Executing 5.1 to 5.2 delta update for "
							+ s_displays[what] + " tables...");
					// The delete is appended before the insert so the single OBJOID row is
					// replaced rather than duplicated.
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(5, 3)
							.append(fname).toString(), ldr);
					if ((DDL_RUNTIME == what)
							&& ("mssql".equals(vendor))) // mssql version
														// dependent
					{
						int version = DDLUtil.getDBMajorVersion(jdbcDriver,
								jdbcUrl, user, pwd);
						if (version == 8) // MSSQL 2000
						{
							// Rewrites every VARBINARY(MAX) in the 5.3 runtime delta to IMAGE when
							// the SQL Server major version is 8, so "DATA VARBINARY(MAX)" becomes
							// "DATA IMAGE". Each pass rebuilds the whole string and searches again
							// from past the replaced spot until no token is left.
							int startInd = 0;
							int ind = db.indexOf(IMG_TOK, startInd);
							StringBuffer tmp = new StringBuffer();
							while (ind != -1)
							{
								tmp.append(db.substring(0, ind));
								tmp.append(IMG_TOK_1);
								// Skips the full 14 characters of VARBINARY(MAX), so the token is
								// dropped rather than only its head.
								tmp.append(db.substring(ind + IMG_TOK_HEAD_LEN));
								db = tmp.toString();
								tmp.setLength(0);
								startInd = ind + IMG_TOK_1.length();
								ind = db.indexOf(IMG_TOK, startInd);
							}
						}

					}
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 5.2 to 5.3 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2 || cur.getMinor() == 3)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(6, 0)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 5.3 to 6.0 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2 || cur.getMinor() == 3)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(6, 1)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.0 to 6.1 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2 || cur.getMinor() == 3)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(6, 2)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.1 to 6.2 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}
				// The store now stands at 6.2, so the major-6 steps below continue from there.
				cur.setMajorVersion(6);
				cur.setMinorVersion(2);
			}


			// These are separate ifs, not else branches. A store read as 5.x enters this
			// block at 6.2 because cur is moved to 6.2 after the major-5 steps.
			if (cur.getMajor() == 6) // combined delta
			{
				if (cur.getMinor() == 0)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(6, 1)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.0 to 6.1 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(6, 2)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.1 to 6.2 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2)
				{
					db = "";
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.2 to 6.3 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2 || cur.getMinor() == 3)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(6, 4)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.3 to 6.4 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}

				if (cur.getMinor() == 0 || cur.getMinor() == 1
						|| cur.getMinor() == 2 || cur.getMinor() == 3
						|| cur.getMinor() == 4)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(7, 0)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 6.4 to 7.0 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);

					db = MiscUtil.resource2String(getDeltaDDLResource(7, 1)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					// Only the log text differs here; the same 7.1 delta script runs in both
					// cases.
					if (prod.getMajor() == 7 && prod.getMinor() == 2)
					{
						TracerFactory.getTracer().debug("--Executing 7.0 to 7.1 & 7.1 to 7.2 delta update for "
								+ s_displays[what] + " tables...");
					}
					else
					{
						TracerFactory.getTracer().debug("--Executing 7.0 to 7.1 delta update for "
								+ s_displays[what] + " tables...");
					}
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}
			}

			// A 7.x store receives only the 7.1 delta before the marker is reset to the target.
			if (cur.getMajor() == 7)
			{
				if (cur.getMinor() == 0 || cur.getMinor() == 1)
				{
					db = MiscUtil.resource2String(getDeltaDDLResource(7, 1)
							.append(fname).toString(), ldr);
					ddl = new StringBuffer(db);
					TracerFactory.getTracer().debug("--Executing 7.0 to 7.1 delta update for "
							+ s_displays[what] + " tables...");
					DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, ddl
							.append(delMarker(what)).append(
									getNewMarker(prod, what)).toString(), true);
				}
			}
		}

	}

	/*
	 * returns an stringbuffer containing the proper delta ddl resource
	 */
	private static StringBuffer getDeltaDDLResource(int maj, int min)
	{
		StringBuffer ret = new StringBuffer(DELTA_DIR);

		// For example, (6, 1) gives "com/tibco/ax/fw/db/ddl/v610/", and the file name is appended
		// by the caller. The minor is written as a single digit here.
		ret.append("v").append(maj).append(min).append(0).append("/");

		return ret;
	}

	// initializes a BC library ddl version at the given repository
	private static void init(BCProductInfo prod, String jdbcDriver,
			String jdbcUrl, String user, String pwd, ClassLoader ldr, int what)
			throws SQLException
	{
		String db, marker;

		boolean exists = testBCDDL(jdbcDriver, jdbcUrl, user, pwd, what);

		/*
		 * install the full DDL when the tables are missing or overwrite is
		 * set, otherwise apply the delta updates
		 */

		if (exists == true && prod.getOverwrite() == false)
		{
			// Tables exist and overwrite is off, so only the delta path runs and nothing is
			// reinstalled.
			delta(prod, jdbcDriver, jdbcUrl, user, pwd, ldr, what);
		}
		else
		{

			db = DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, user, pwd);

			StringBuffer p = new StringBuffer(BASE_DIR);
			String ddl = ((String[]) s_rcs.get(db))[what];

			String db_vendor = db;
			p.append(ddl);
			db = MiscUtil.resource2String(p.toString(), ldr);
			if ((DDL_RUNTIME == what) && ("mssql".equals(db_vendor))) // mssql version dependent
			{
				int version = DDLUtil.getDBMajorVersion(jdbcDriver, jdbcUrl,
						user, pwd);
				if (version == 8) // MSSQL 2000
				{
					// Same VARBINARY(MAX) to IMAGE rewrite as in the delta path, applied to the
					// full runtime script for SQL Server major version 8 only.
					int startInd = 0;
					int ind = db.indexOf(IMG_TOK, startInd);
					StringBuffer tmp = new StringBuffer();
					while (ind != -1)
					{
						tmp.append(db.substring(0, ind));
						tmp.append(IMG_TOK_1);
						tmp.append(db.substring(ind + IMG_TOK_HEAD_LEN));
						db = tmp.toString();
						tmp.setLength(0);
						startInd = ind + IMG_TOK_1.length();
						ind = db.indexOf(IMG_TOK, startInd);
					}
				}
			}
			// The version insert is loaded together with the full script. No delete precedes it on
			// this path.
			marker = getNewMarker(prod, what);

			// Unlike the delta path, this call passes no extra flag to loadDDL.
			DDLUtil.loadDDL(jdbcDriver, jdbcUrl, user, pwd, db + marker);
		}
	}

	// SQL inserting the version marker
	private final static String[] s_markers =
	{ "INSERT INTO BC_RT_VERSION (OBJOID, MAJORVERSION, MINORVERSION, PATCHLEVEL) VALUES ( '$0', $1, $2, $3)",
			"INSERT INTO BC_AUDIT_VERSION (OBJOID, MAJORVERSION, MINORVERSION, PATCHLEVEL) VALUES ( '$0', $1, $2, $3)",
			"INSERT INTO BC_NR_VERSION (OBJOID, MAJORVERSION, MINORVERSION, PATCHLEVEL) VALUES ( '$0', $1, $2, $3)" };

	// cached SQL for resetting markup table
	private final static String[] s_dels =
	{ "DELETE FROM BC_RT_VERSION WHERE OBJOID='$0'",
			"DELETE FROM BC_AUDIT_VERSION WHERE OBJOID='$0'",
			"DELETE FROM BC_NR_VERSION WHERE OBJOID='$0'" };

	private final static String[] s_qrys =
	{ "SELECT * FROM BC_RT_VERSION WHERE OBJOID='$0'",
			"SELECT * FROM BC_AUDIT_VERSION WHERE OBJOID='$0'",
			"SELECT * FROM BC_NR_VERSION WHERE OBJOID='$0'" };

	// version table names for runtime, audit and NR tables
	private final static String[] s_vers =
	{ "BC_RT_VERSION", "BC_AUDIT_VERSION", "BC_NR_VERSION" };

	// display names per DDL type
	private final static String[] s_displays =
	{ "Runtime", "Audit", "NR" };

	/**
	 * The single OBJOID value shared by the insert, delete and select, so each version table keeps
	 * one row.
	 */
	private static final String DDL_OID = "0x00";

	private static final String IMG_TOK = "VARBINARY(MAX)";

	private static final String IMG_TOK_1 = "IMAGE";

	/**
	 * This is 14, the length of VARBINARY(MAX), and is used to cut the token out when it is
	 * replaced.
	 */
	private static final int IMG_TOK_HEAD_LEN = IMG_TOK.length();

	private final static String BASE_DIR = "com/tibco/ax/fw/db/ddl/";

	/**
	 * Delta scripts live in versioned subfolders such as v610 under the base folder.
	 */
	private final static String DELTA_DIR = BASE_DIR;

	// returns an string containing a markup setting for the specified version
	// and ddl type
	private static String getNewMarker(BCProductInfo prod, int what)
	{
		int major, min, pat;
		String marker = s_markers[what];

		major = prod.getMajor();
		min = prod.getMinor();
		pat = prod.getPatch();

		// For a 7.4.0 target with the runtime type this yields the BC_RT_VERSION insert with
		// values 7, 4 and 0 and the DDL_OID key.
		marker = StringUtil.strstr(marker, "$1", Integer.toString(major));
		marker = StringUtil.strstr(marker, "$2", Integer.toString(min));
		marker = StringUtil.strstr(marker, "$3", Integer.toString(pat));
		marker = StringUtil.strstr(marker, "$0", DDL_OID);

		// The separators on both sides keep the marker a statement of its own, even when the
		// preceding script does not end with one.
		return "\r\n--:\r\n" + marker + "\r\n--:\r\n"; // wrapped in statement
														// separators
	}

	// returns an string containing a markup deletion sql
	private static String delMarker(int what)
	{
		String marker = s_dels[what]; // get the delete SQL

		marker = StringUtil.strstr(marker, "$0", DDL_OID);

		return "\r\n--:\r\n" + marker + "\r\n--:\r\n"; // wrapped in statement separators
	}

	/**
	 * Manual entry point. Any failure is printed and nothing is rethrown.
	 */
	public static void main(String[] args)
	{
		try
		{
			String driver = "oracle.jdbc.driver.OracleDriver"; //driver case
			String url = "jdbc:oracle:thin:@dbhost.example:1521:tibco19"; //Oracle

			driver = "tibcosoftwareinc.jdbc.oracle.OracleDriver";
			url = "jdbc:tibcosoftwareinc:oracle://dbhost.example:1521;SID=tibco19";

			InstallRuntimeDDL.initBCDDLs(false, driver, url,"bc_user", "bc_password", null);

			BCProductInfo p = new BCProductInfo();
			p.setMajorVersion(5);
			p.setMinorVersion(2);
			p.setPatchVersion(0);
				InstallRuntimeDDL.init(p, "com.mysql.jdbc.Driver", "jdbc:mysql://10.105.148.123:3306/bc51", "db_user", "db_password", null, DDL_AUDIT);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
