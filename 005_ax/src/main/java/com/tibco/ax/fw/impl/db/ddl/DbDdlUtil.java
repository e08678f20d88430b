/*
 * Installs, initializes and upgrades the BC configuration store in a JDBC database. The static
 * test and detect helpers probe BC_SERVER_INFO and BC_INSTALL_INFO through DDLUtil. initDB
 * rebuilds the schema by handing DDLUtil.loadDDL an instance of this class, acting as the
 * DBDDLResolver, which supplies a vendor-specific SQL script from the classpath; it then writes
 * the metadata model. The init and update methods open a DbRepository through
 * ConfigurationRepository.openForInstaller, register product or plugin entries and call apply.
 * Their finally blocks close the repository and destroy the configuration, and any exception from
 * those two calls is discarded.
 */
package com.tibco.ax.fw.impl.db.ddl;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.BCPluginInstaller;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;
import com.tibco.ax.fw.cfg.factory.RepositoryException;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.impl.db.DbRepository;
import com.tibco.ax.fw.model.DbModelWriter;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.util.DBDDLResolver;
import com.tibco.ax.fw.util.DDLUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class DbDdlUtil implements DBDDLResolver, BCConstants
{
	/**
	 * <ol>
	 * <li> Test the database connectivity.
	 * <li> Test to see if bc_tables already exist or not
	 * </ol>
	 *
	 * @param driver
	 * @param url
	 * @param user
	 * @param pwd
	 * @return Boolean
	 * @throws SQLException
	 */
	public static Boolean testInstall(String driver, String url, String user, String pwd)
	throws SQLException
	{
		// Wraps DDLUtil.tableExists in a Boolean. Connection or SQL failures propagate as
		// SQLException rather than producing false.
		return DDLUtil.tableExists(driver, url, user, pwd, "BC_SERVER_INFO")
			?
			new Boolean(true)
			:
			new Boolean(false);
	}

	/**
	 * Checks whether the BC_SERVER_INFO table contains any rows.
	 *
	 * @param driver
	 * @param url
	 * @param user
	 * @param pwd
	 * @return Boolean
	 * @throws SQLException
	 */
	public static Boolean testBC(String driver, String url, String user, String pwd)
	throws SQLException
	{
		return DDLUtil.rowExists(driver, url, user, pwd, "BC_SERVER_INFO")
			?
			new Boolean(true)
			:
			new Boolean(false);
	}

	/**
	 * Drops the config store schema tables, recreates them and writes the metadata model.
	 */
	public static void initDB(String driver, String url, String user, String pwd)
	throws SQLException
	{
		TracerFactory.dft().info("Dropping configstore schema tables...");
		// The fresh DbDdlUtil is passed as the DBDDLResolver argument; checkExistence and resolve
		// are the methods it provides for that interface.
		DDLUtil.loadDDL(driver, url, user, pwd, null, new DbDdlUtil());
		TracerFactory.dft().info("Config store reseted");

		// Init metadata model
		TracerFactory.dft().info("Initializing metadata model...");
		// Runs only after loadDDL, so the model is written into the schema that was just
		// recreated.
		DbModelWriter modelWriter =
			new DbModelWriter(driver, url, user, pwd, null);
		modelWriter.writeModel(MModel.realizeFromInternalModel());

		TracerFactory.dft().info("Metadata model initialization completed...");
	}

	public static void initBCPlatform(Properties configProps, String engineName, String engineRole, BCProductInfo productInfo, ClassLoader loader)
	throws RepositoryException, Exception
	{
		// Passing a null auth context skips the setSuperSuper call and the whole admin-user block
		// in the full overload.
		initBCPlatform(configProps, engineName, engineRole, productInfo, loader, null);
	}

	public static void initBCPlatform(Properties configProps, String engineName, String engineRole, BCProductInfo productInfo, ClassLoader loader, IUserAuthContext uac)
	throws RepositoryException, Exception
	{
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try
		{
			// Validation throws before cfg and repo are assigned. The finally block still runs,
			// and the exceptions from calling close and destroy on null are caught and dropped, so
			// the caller sees only this RepositoryException.
			if (StringUtils.isBlank(engineName) || StringUtils.isBlank(engineRole))
			{
				throw new RepositoryException("InstallationName or Prefix cannot be blank");
			}
			if (productInfo == null || productInfo.isUnset())
			{
				throw new RepositoryException("ProductInfo is null or unset");
			}
			// With engineRole "R" and engineName "N", the log line reads "Initializing BC
			// platform#ServerInfo: R.N-" followed by productInfo.toString().
			TracerFactory.dft().info("Initializing BC platform#ServerInfo: "+engineRole+"."+engineName+"-"+productInfo.toString());

			if (uac != null)
			{
				// Set before the repository is opened, because the same context object is then
				// passed to openForInstaller.
				uac.setSuperSuper(true);
			}
			cfg = new ConfigurationRepository(configProps);
			repo = (DbRepository)cfg.openForInstaller(uac);
			// Wipes existing repository content before anything is registered, which makes this a
			// full reinitialization and not an upgrade.
			repo.clearAndReset();

			// UAC logging stays off for registration and user setup. The inner finally turns it
			// back on even when apply or a registry call throws.
			repo.getUACLogger().switchOffUACLogger();
			try
			{
				// productInfo is changed in place so that one set of version fields is registered
				// under five product names in turn. After a successful return the caller's object
				// has its product set to "BC-BCRemote".
				productInfo.setProduct("BC");
				repo.getProductRegistry().addBCEntry(productInfo, BCInstallType.INSTALL);
				productInfo.setProduct("BC-GS-HTTP");
				repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
				productInfo.setProduct("BC-GS-FILE");
				repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
				productInfo.setProduct("BC-GS-MGMT");
				repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
                productInfo.setProduct("BC-BCRemote");
				repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
				// The installation is recorded with the given name and role and the fixed platform
				// type B2BSERVER.
				repo.initInstallation(engineName, engineRole, BCPlatformType.B2BSERVER);
				if (uac != null)
				{
					String uDisplayName = uac.getUsername();
					BCUserCategory utype = uac.getCategory();
					// Only an ADMIN-category context is made a super user; other categories get no
					// user change here.
					if (utype == BCUserCategory.ADMIN)
					{
						String externalOid = uac.getExternalOid();
						boolean isSuper = true;
						IUACStore us = repo.getUACStore();
						IUser user = null;
						// The user is looked up by display name and category. When it is absent,
						// it is created with a null third argument, the external OID and super set
						// to true.
						user = us.getUser(uDisplayName, utype);
						if (user == null)
						{
							// create super user
							user = us.addUser(uDisplayName, utype, null, externalOid, isSuper);
						}
						else
						{
							// If locking does not yield an editable user, a new user is added just
							// as in the not-found branch. Otherwise the existing user is promoted
							// to super.
							user = (IUser) us.lockForEdit(user);
							if (user == null)
							{
								user = us.addUser(uDisplayName, utype, null, externalOid, isSuper);
							}
							else
							{
								user.setSuper(true);
							}
						}
					}
				}
				// Commits the queued changes. It is reached only when every registration and user
				// step above succeeded.
				repo.apply();
			}
			finally
			{
				repo.getUACLogger().switchOnUACLogger();
			}
			TracerFactory.dft().info("BC Platform inited successfully");
		}
		finally
		{
			try
			{
				// Close and destroy sit in separate try blocks, so a failure in one does not stop
				// the other from being attempted.
				repo.close();
			}
			catch (Exception ignoreMeToo)
			{
			}
			try
			{
				cfg.destroy();
			}
			catch (Exception meToo)
			{
			}
		}
	}
	
	/**
	 * Uses the name to build the installer class name: pluginName "Foo" gives
	 * "com.tibco.ax.foo.admin.AdminPlugin". If createInstance returns null, nothing is installed
	 * and no error is raised.
	 */
	public static void initBCPlugin(Properties configProps, String pluginName, BCProductInfo productInfo, ClassLoader loader)
	throws RepositoryException, Exception
	{
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try
		{   
			cfg = new ConfigurationRepository(configProps);
			repo = (DbRepository)cfg.openForInstaller(null);

            StringBuffer className = new StringBuffer("com.tibco.ax.").append(pluginName.toLowerCase()).append(".admin.AdminPlugin");
            BCPluginInstaller installer = (BCPluginInstaller)MiscUtil.createInstance(className.toString(), loader);
            if (installer != null) {
                installer.install(repo, productInfo, loader);
                // Repository changes are applied before any DDL runs.
                repo.apply();
                // Reads the same four "bc.repo.db.*" keys that configProps() writes, so properties
                // built there work here.
                RepoSystemJdbc jdbc = new RepoSystemJdbc(
                        configProps.getProperty("bc.repo.db.driver"), configProps.getProperty("bc.repo.db.url"),
                        configProps.getProperty("bc.repo.db.user"), configProps.getProperty("bc.repo.db.password"));
                boolean overwrite = productInfo.getOverwrite();
                // installDDL is called three times, with 10, then 20, then 30, each time with the
                // same overwrite flag, connection and loader.
                installer.installDDL(10, overwrite, jdbc, loader);
                installer.installDDL(20, overwrite, jdbc, loader);
                installer.installDDL(30, overwrite, jdbc, loader);
            }
		}
		finally
		{
			try
			{
				repo.close();
			}
			catch (Exception ignoreMeToo)
			{
			}
			try
			{
				cfg.destroy();
			}
			catch (Exception meToo)
			{
			}
		}
	}
	
	/**
	 * Registers the same five product entries as initBCPlatform, still marked
	 * BCInstallType.INSTALL. It does not call clearAndReset, does not switch off UAC logging, and
	 * calls updateInstallation instead of initInstallation.
	 */
	public static void updateBCPlatform(Properties configProps, BCProductInfo productInfo, ClassLoader loader)
	throws RepositoryException, Exception
	{
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try
		{
			cfg = new ConfigurationRepository(configProps);
			repo = (DbRepository)cfg.openForInstaller(null);

			productInfo.setProduct("BC");
			repo.getProductRegistry().addBCEntry(productInfo, BCInstallType.INSTALL);
			productInfo.setProduct("BC-GS-HTTP");
			repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
			productInfo.setProduct("BC-GS-FILE");
			repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
			productInfo.setProduct("BC-GS-MGMT");
			repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
            productInfo.setProduct("BC-BCRemote");
			repo.getProductRegistry().addPluginEntry(productInfo, BCInstallType.INSTALL);
			repo.updateInstallation();
			repo.apply();
		}
		finally
		{
			try
			{
				repo.close();
			}
			catch (Exception ignoreMeToo)
			{
			}
			try
			{
				cfg.destroy();
			}
			catch (Exception meToo)
			{
			}
		}
	}
	
	/**
	 * Resolves the plugin installer class the same way as initBCPlugin but only calls update and
	 * apply; no DDL is installed here.
	 */
	public static void updateBCPlugin(Properties configProps, String pluginName, BCProductInfo productInfo, ClassLoader loader)
	throws RepositoryException, Exception
	{
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try
		{
			cfg = new ConfigurationRepository(configProps);
			repo = (DbRepository)cfg.openForInstaller(null);
		
            StringBuffer className = new StringBuffer("com.tibco.ax.").append(pluginName.toLowerCase()).append(".admin.AdminPlugin");
            BCPluginInstaller installer = (BCPluginInstaller)MiscUtil.createInstance(className.toString(), loader);
            if (installer != null) {
                installer.update(repo, productInfo, loader);
                repo.apply();
            }
		}
		finally
		{
			try
			{
				repo.close();
			}
			catch (Exception ignoreMeToo)
			{
			}
			try
			{
				cfg.destroy();
			}
			catch (Exception meToo)
			{
			}
		}
	}
	

	/**
	 * Properties inherits Hashtable.put, so a null value for any argument makes put throw
	 * NullPointerException.
	 */
	public static Properties configProps(String driver, String url, String user, String pwd, String bcsLogDir)
	{
		Properties p = new Properties();

		p.put("bc.repo.db.driver", driver);
		p.put("bc.repo.db.url", url);
		p.put("bc.repo.db.user", user);
		p.put("bc.repo.db.password", pwd);
		p.put("bc.log.dir", bcsLogDir);

		return p;
	}

	public static BCProductInfo detectBCProduct(String driver, String url, String user, String pwd, BCProductInfo bcProd)
	{
		// escape single quotes so the product name cannot break out of the SQL literal
		String product = StringUtils.replace(bcProd.getProduct(), "'", "''");
		// The subquery finds the newest LASTMODIFIED among INSTALL rows for this product. The
		// outer query keeps rows with that timestamp and the same OBJNID, and firstRow takes the
		// first of them.
		String sql =
            "select * from BC_INSTALL_INFO where LASTMODIFIED=(select max(LASTMODIFIED) from BC_INSTALL_INFO where OBJNID='"+
            product+"' and ACTION_TYPE=" +
            "'INSTALL') and OBJNID='"+product+"'";
		
		int major = 0,minor = 0,patch =0;
		BCProductInfo prod = new BCProductInfo(bcProd.getProduct());
		String buildId = null;
		String hotfixId = null;
		try
		{
			Map row=DDLUtil.firstRow(driver, url, user, pwd, sql);
			Object obj =row.get("MAJORVERSION");
			if(obj != null)
			{
				// Parsing through Double accepts both integer and decimal text; "3.0" becomes 3.0
				// and then the int 3. A missing or null column leaves the version at 0.
				major = (int)Double.parseDouble(obj.toString());
			}
			obj = row.get("MINORVERSION");
			if(obj !=null)
			{
				minor = (int)Double.parseDouble(obj.toString());
			}
			obj = row.get("PATCHLEVEL");
			if(obj !=null)
			{
				patch = (int)Double.parseDouble(obj.toString());
			}
			hotfixId = (String)row.get("HOTFIXID");
			buildId = (String)row.get("BUILDID");

			prod.setMajorVersion(major);
			prod.setMinorVersion(minor);
			prod.setPatchVersion(patch);
			prod.setHotfixID(hotfixId);
			prod.setBuild(buildId);
		}
		catch (Exception e1)
		{
			// Any failure gives null, including a query error, a non-String HOTFIXID or BUILDID,
			// or row.get throwing because firstRow returned no map.
			prod = null;
		}
		
		return prod;
	}

	public static BCProductInfo detectBC(String driver, String url, String user, String pwd)
	{
		// Unlike detectBCProduct, the outer query has no OBJNID filter, so the first row returned
		// can be any BC_INSTALL_INFO row whose LASTMODIFIED equals the newest BC install time.
		String sql =
            "select * from BC_INSTALL_INFO where LASTMODIFIED=(select max(LASTMODIFIED) from BC_INSTALL_INFO where OBJNID='BC' and ACTION_TYPE=" +
            "'INSTALL')";
		
		int major = 0,minor = 0,patch =0;
		BCProductInfo prod = new BCProductInfo("BC");
		String buildId = null;
		String hotfixId = null;
		try
		{
			Map row=DDLUtil.firstRow(driver, url, user, pwd, sql);
			Object obj =row.get("MAJORVERSION");
			if(obj != null)
			{
				major = (int)Double.parseDouble(obj.toString());
			}
			obj = row.get("MINORVERSION");
			if(obj !=null)
			{
				minor = (int)Double.parseDouble(obj.toString());
			}
			obj = row.get("PATCHLEVEL");
			if(obj !=null)
			{
				patch = (int)Double.parseDouble(obj.toString());
			}
			hotfixId = (String)row.get("HOTFIXID");
			buildId = (String)row.get("BUILDID");

			prod.setMajorVersion(major);
			prod.setMinorVersion(minor);
			prod.setPatchVersion(patch);
			prod.setHotfixID(hotfixId);
			prod.setBuild(buildId);
		}
		catch (Exception e1)
		{
			// Any exception while reading the row makes the whole result null rather than a partly
			// filled product.
			prod = null;
		}
		
		return prod;
	}

	/**
	 * Instances are created only inside this class, as the resolver for loadDDL and to reach the
	 * class loader.
	 */
	private DbDdlUtil() {}

	@Override
	public boolean checkExistence(String jdbcDriver, String jdbcUrl,
			String user, String pwd) throws SQLException
	{
		// Checks the same table as testInstall but returns a primitive boolean for the resolver
		// contract.
		return DDLUtil.tableExists(jdbcDriver, jdbcUrl, user, pwd, "BC_SERVER_INFO");
	}

	@Override
	public String resolve(String jdbcDriver, String jdbcUrl, String user,
			String pwd, String dbHint) throws SQLException
	{
		// A null or empty hint falls back to asking the database for its vendor. The hint
		// "oracle", for example, loads the text of
		// "com/tibco/ax/fw/impl/db/ddl/Oracle-tibcobc_cs.sql".
		return getDDLAsString(StringUtils.isEmpty(dbHint)
				?
				DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, user, pwd)
				:
				dbHint);
	}
	
	/**
	 * The lookup is an exact, case-sensitive match on the lowercase vendor keys in sDBs; any other
	 * key returns null.
	 */
	public static String getResourcePath(String db)
	{
		return (String)sDBs.get(db);
	}

	private static String getDDLAsString(String db)
	{
		String ret = "";

		// A null vendor yields an empty script. The class loader comes from this class, the same
		// one that holds the DDL resources.
		if (db != null)
			ret = MiscUtil.resource2String(getResourcePath(db), (new DbDdlUtil()).getClass().getClassLoader());

		return ret;
	}

	/**
	 * Filled once by the static initializer below when the class is loaded, mapping each vendor
	 * key to its classpath script.
	 */
	private static Map sDBs = new HashMap();
	static
	{
		sDBs.put("db2", "com/tibco/ax/fw/impl/db/ddl/DB2-tibcobc_cs.sql");
		sDBs.put("hsqldb", "com/tibco/ax/fw/impl/db/ddl/HSQLDB-tibcobc_cs.sql");
		sDBs.put("mssql", "com/tibco/ax/fw/impl/db/ddl/MSSQL-tibcobc_cs.sql");
		sDBs.put("mysql", "com/tibco/ax/fw/impl/db/ddl/MySQL-tibcobc_cs.sql");
		sDBs.put("oracle", "com/tibco/ax/fw/impl/db/ddl/Oracle-tibcobc_cs.sql");
	}
}
