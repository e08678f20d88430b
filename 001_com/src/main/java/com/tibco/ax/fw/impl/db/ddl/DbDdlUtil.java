/*
 * Installs, upgrades and inspects the BC configuration store over JDBC through static helpers, and
 * doubles as the DBDDLResolver that picks the vendor DDL script. initDB resets the schema through
 * DDLUtil with an instance of this class as resolver, then writes the metadata model. The install
 * and update methods open a DbRepository from ConfigurationRepository properties, register
 * products and plugins, call apply, and always close the repository and destroy the configuration
 * in finally. The detect methods read the latest INSTALL row of BC_INSTALL_INFO back into a
 * BCProductInfo.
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

public class DbDdlUtil implements DBDDLResolver, BCConstants {

	/** Test if BC table exists */
	public static Boolean testInstall(String driver, String url, String user, String pwd)
			throws SQLException {
		// Checks only that the table is present; testBC checks for a row in it.
		return new Boolean(DDLUtil.tableExists(driver, url, user, pwd, "BC_SERVER_INFO"));
	}

	/** Test if BC server info row exists */
	public static Boolean testBC(String driver, String url, String user, String pwd)
			throws SQLException {
		return new Boolean(DDLUtil.rowExists(driver, url, user, pwd, "BC_SERVER_INFO"));
	}

	public static void initDB(String driver, String url, String user, String pwd)
			throws SQLException {

		// Reset BC config store
		if (!url.toLowerCase().startsWith("jdbc:bc")) {
			TracerFactory.dft().info("Dropping configstore schema tables...");
			// The null hint makes resolve detect the vendor from the connection to choose the DDL
			// script.
			DDLUtil.loadDDL(driver, url, user, pwd, null, new DbDdlUtil());
			TracerFactory.dft().info("Config store reseted");
		}

		// Init metadata model
		TracerFactory.dft().info("Initializing metadata model...");
		DbModelWriter modelWriter = new DbModelWriter(driver, url, user, pwd, null);
		modelWriter.writeModel(MModel.realizeFromInternalModel());
		TracerFactory.dft().info("Metadata model initialization completed...");
	}

	/** Install BC platform with specified configration and versioning */
	public static void initBCPlatform(Properties props, String installName, String prefix,
			BCProductInfo pd, ClassLoader ldr) throws RepositoryException, Exception {
		initBCPlatform(props, installName, prefix, pd, ldr, null);
	}

	public static void initBCPlatform(Properties props, String installName, String prefix,
			BCProductInfo pd, ClassLoader ldr, IUserAuthContext uac)
			throws RepositoryException, Exception {
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try {
			if (StringUtils.isBlank(installName) || StringUtils.isBlank(prefix))
				throw new RepositoryException("InstallationName or Prefix cannot be blank");
			if (pd==null || pd.isUnset())
				throw new RepositoryException("ProductInfo is null or unset");

			TracerFactory.dft().info(
							"Initializing BC platform#ServerInfo: "+prefix+'.'+installName+'-'+pd.toString());

			// The super-super flag is set on the caller's context before it is passed to
			// openForInstaller.
			if (uac!=null) uac.setSuperSuper(true);
			cfg = new ConfigurationRepository(props);
			repo = (DbRepository) cfg.openForInstaller(uac);
			// Clears the existing store, so this installs from scratch; updateBCPlatform does not
			// clear.
			repo.clearAndReset();


			// UAC logging is switched off during installation
			repo.getUACLogger().switchOffUACLogger();
			try {

				// Register BC core functionality
				pd.setProduct("BC");
				repo.getProductRegistry().addBCEntry(pd, BCInstallType.INSTALL);

				// Register BC plugins
				pd.setProduct("BC-GS-HTTP");
				repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);
				pd.setProduct("BC-GS-FILE");
				repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);
				pd.setProduct("BC-GS-MGMT");
				repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);
				pd.setProduct("BC-BCRemote");
				repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);

				repo.initInstallation(installName, prefix, BCPlatformType.B2BSERVER);

				// Add admin user
				if (uac!=null) {
					String uDisplayName = uac.getUsername();
					BCUserCategory utype = uac.getCategory();
					// Only an ADMIN category context creates or promotes a user. An existing user
					// is locked for edit and made super; if the lock gives null, a new super user
					// is added instead.
					if (utype==BCUserCategory.ADMIN) {
						String externalOid = uac.getExternalOid();
						boolean isSuper = true;
						IUACStore us = repo.getUACStore();
						IUser user = null;
						user = us.getUser(uDisplayName, utype);
						if (user==null)
							user = us.addUser(uDisplayName, utype, null, externalOid, isSuper);
						else {
							user = (IUser)us.lockForEdit(user);
							if (user==null)
								user = us.addUser(uDisplayName, utype, null, externalOid, isSuper);
							else
								user.setSuper(true);
						}
					}
				}
				// Commits the registrations, installation and user changes together; nothing
				// reaches the store before this.
				repo.apply();
			}
			finally {
				repo.getUACLogger().switchOnUACLogger();
			}
			TracerFactory.dft().info("BC Platform inited successfully");
		} finally {
			// The catches also absorb the NullPointerException when validation threw before repo
			// or cfg was assigned.
			try {repo.close();}catch(Exception e) {;}
			try {cfg.destroy();}catch(Exception e) {;}
		}
	}

	/**
	 * Install BC plugin
	 */
	public static void initBCPlugin(Properties props, String pluginName, BCProductInfo pd, ClassLoader ldr) 
			throws RepositoryException, Exception {
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try {
			cfg = new ConfigurationRepository(props);
			repo = (DbRepository) cfg.openForInstaller(null);

			StringBuffer className = new StringBuffer("com.tibco.ax.");
			// For example, plugin name "Edi" yields "com.tibco.ax.edi.admin.AdminPlugin", loaded
			// through ldr.
			className.append(pluginName.toLowerCase()).append(".admin.AdminPlugin");
			BCPluginInstaller installer = (BCPluginInstaller) MiscUtil.createInstance(className.toString(), ldr);
			// If no installer instance is created, nothing is installed or applied.
			if (installer!=null) {
				installer.install(repo, pd, ldr);
				repo.apply();
	
				// Install DDLs
				RepoSystemJdbc jdbc = new RepoSystemJdbc(
					props.getProperty("bc.repo.db.driver"), props.getProperty("bc.repo.db.url"),
					props.getProperty("bc.repo.db.user"), props.getProperty("bc.repo.db.password"));
				boolean overwrite = pd.getOverwrite();
				// The DDL stages run in the order 10, 20, 30, after the repository changes are
				// applied.
				installer.installDDL(10, overwrite, jdbc, ldr);
				installer.installDDL(20, overwrite, jdbc, ldr);
				installer.installDDL(30, overwrite, jdbc, ldr);
			}
		} finally {
			try {repo.close();}catch(Exception e) {;}
			try {cfg.destroy();}catch(Exception e) {;}
		}
	}

	/** Update BC platform with specified configration and versioning */
	public static void updateBCPlatform(Properties props, BCProductInfo pd, ClassLoader ldr)
			throws RepositoryException, Exception {
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try {
			cfg = new ConfigurationRepository(props);
			repo = (DbRepository) cfg.openForInstaller(null);

			// Register BC core functionality
			pd.setProduct("BC");
			repo.getProductRegistry().addBCEntry(pd, BCInstallType.INSTALL);

			// Register BC plugins
			pd.setProduct("BC-GS-HTTP");
			repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);
			pd.setProduct("BC-GS-FILE");
			repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);

			pd.setProduct("BC-GS-MGMT");
			repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);
			pd.setProduct("BC-BCRemote");
			repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);

			repo.updateInstallation();
			repo.apply();
		} finally {
			try {repo.close();}catch(Exception e) {;}
			try {cfg.destroy();}catch(Exception e) {;}
		}
	}

	public static void updateBCPlugin(Properties props, String pluginName, BCProductInfo pd, ClassLoader ldr) 
			throws RepositoryException, Exception {
		ConfigurationRepository cfg = null;
		DbRepository repo = null;
		try {
			cfg = new ConfigurationRepository(props);
			repo = (DbRepository) cfg.openForInstaller(null);

			StringBuffer className = new StringBuffer("com.tibco.ax.");
			className.append(pluginName.toLowerCase()).append(".admin.AdminPlugin");
			BCPluginInstaller installer = (BCPluginInstaller) MiscUtil.createInstance(className.toString(), ldr);
			if (installer!=null) {
				// Unlike initBCPlugin, no DDL is installed during an update.
				installer.update(repo, pd, ldr);
				repo.apply();
			}
		} finally {
			try {repo.close();}catch(Exception e) {;}
			try {cfg.destroy();}catch(Exception e) {;}
		}
	}

	public static Properties configProps(String driver, String url, String user, String pwd, String log) {
		// Properties rejects null values, so a null argument makes put throw a
		// NullPointerException.
		Properties props = new Properties();
		props.put("bc.repo.db.driver", driver);
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.user", user);
		props.put("bc.repo.db.password", pwd);
		props.put("bc.log.dir", log);
		return props;
	}

	public static BCProductInfo detectBCProduct(String driver, String url, String user, String pwd, BCProductInfo bcProd) {
		// Escape quotes since the product name is embedded in the SQL literal
		String product = StringUtils.replace(bcProd.getProduct(), "'", "''");
		// Selects the row of this product whose LASTMODIFIED equals the latest INSTALL timestamp
		// for it.
		String sql = "select * from BC_INSTALL_INFO where LASTMODIFIED=" +
				"(select max(LASTMODIFIED) from BC_INSTALL_INFO where OBJNID='" + product + "' and ACTION_TYPE='INSTALL') and OBJNID='" + product + "'";
		int major = 0;
		int minor = 0;
		int patch = 0;
		BCProductInfo prod = new BCProductInfo(bcProd.getProduct());
		String build = null;
		String hotfix = null;

		try {
			Map row = DDLUtil.firstRow(driver, url, user, pwd, sql);
			Object obj = row.get("MAJORVERSION");
			// Values pass through double and are truncated, so "5.0" gives 5 and "2.9" gives 2; an
			// absent column leaves 0.
			if (obj!=null) major = (int)Double.parseDouble(obj.toString());
			obj = row.get("MINORVERSION");
			if (obj!=null) minor = (int)Double.parseDouble(obj.toString());
			obj = row.get("PATCHLEVEL");
			if (obj!=null) patch = (int)Double.parseDouble(obj.toString());
			hotfix = (String) row.get("HOTFIXID");
			build = (String) row.get("BUILDID");
			prod.setMajorVersion(major);
			prod.setMinorVersion(minor);
			prod.setPatchVersion(patch);
			prod.setHotfixID(hotfix);
			prod.setBuild(build);
		} catch (Exception e) {prod=null;}

		return prod;
	}

	public static BCProductInfo detectBC(String driver, String url, String user, String pwd) {
		// Unlike detectBCProduct, the outer query has no OBJNID filter, so the first row with the
		// latest BC INSTALL timestamp is read.
		String sql = "select * from BC_INSTALL_INFO where LASTMODIFIED=" +
				"(select max(LASTMODIFIED) from BC_INSTALL_INFO where OBJNID='BC' and ACTION_TYPE='INSTALL')";
		int major = 0;
		int minor = 0;
		int patch = 0;
		BCProductInfo prod = new BCProductInfo("BC");
		String build = null;
		String hotfix = null;

		try {
			Map row = DDLUtil.firstRow(driver, url, user, pwd, sql);
			Object obj = row.get("MAJORVERSION");
			if (obj!=null) major = (int)Double.parseDouble(obj.toString());
			obj = row.get("MINORVERSION");
			if (obj!=null) minor = (int)Double.parseDouble(obj.toString());
			obj = row.get("PATCHLEVEL");
			if (obj!=null) patch = (int)Double.parseDouble(obj.toString());
			hotfix = (String) row.get("HOTFIXID");
			build = (String) row.get("BUILDID");
			prod.setMajorVersion(major);
			prod.setMinorVersion(minor);
			prod.setPatchVersion(patch);
			prod.setHotfixID(hotfix);
			prod.setBuild(build);
		} catch (Exception e) {prod=null;}

		return prod;
	}

	// Instance ---------------

	private DbDdlUtil() {
		super();
	}

	public boolean checkExistence(String jdbcDriver, String jdbcUrl, String user, String pwd) throws SQLException {
		return DDLUtil.tableExists(jdbcDriver, jdbcUrl, user, pwd, "BC_SERVER_INFO");
	}

	public String resolve(String jdbcDriver, String jdbcUrl, String user, String pwd, String dbHint) throws SQLException {
		// An empty or null hint triggers vendor detection over the connection; otherwise the hint
		// is used as the sDBs key directly.
		return getDDLAsString(StringUtils.isEmpty(dbHint)?DDLUtil.getDBVendor(jdbcDriver, jdbcUrl, user, pwd) : dbHint);
	}

	// dbhint vs. resource
	public static String getResourcePath(String db) {
		// Returns null for a key that sDBs does not contain.
		return (String)sDBs.get(db);
	}

	private static String getDDLAsString(String db) {
		String ret = "";
		// A null vendor returns "" without reading any resource.
		if (db!=null)
			ret = MiscUtil.resource2String(getResourcePath(db), new DbDdlUtil().getClass().getClassLoader());
		return ret;
	}

	/**
	 * Lookups are case-sensitive, so a hint must match one of these lowercase keys exactly.
	 */
	private static Map sDBs = new HashMap();
	static {
		sDBs.put("db2", "com/tibco/ax/fw/impl/db/ddl/DB2-tibcobc_cs.sql");
		sDBs.put("hsqldb", "com/tibco/ax/fw/impl/db/ddl/HSQLDB-tibcobc_cs.sql");
		sDBs.put("mssql", "com/tibco/ax/fw/impl/db/ddl/MSSQL-tibcobc_cs.sql");
		sDBs.put("mysql", "com/tibco/ax/fw/impl/db/ddl/MySQL-tibcobc_cs.sql");
		sDBs.put("oracle", "com/tibco/ax/fw/impl/db/ddl/Oracle-tibcobc_cs.sql");
	}
}
