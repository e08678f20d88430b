/*
 * Serves a private key from the configuration repository as a PKCS#12 byte stream when the URL is
 * read. getInputStream takes four repository database settings from the runtime bootstrap and
 * passes them to initOrBuildCfgStore to set up the repository. It then opens the repository, looks
 * up the DMZ key named by the URL host, and exports that key with a password chosen by the URL
 * query. The static isInited flag, read and written under the class lock, makes the setup run on
 * each read until it first succeeds and then be skipped. connect does nothing, so all work happens
 * on each getInputStream call.
 */
package com.tibco.ax.fw.runtime.util.tibcobc;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.IXMode;
import com.tibco.pe.plugin.PluginProperties;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class tibcobcURLConnection extends URLConnection {

	public static final String PUBLIC_HTTPSCA_KEY      = "gatewayProperties/server/httpsca-sslCertURL";
	public static final String PUBLIC_HTTPS_KEY      = "gatewayProperties/server/https-sslCertURL";
	public static final String PUBLIC_HTTPSCA_PASSWORD = "gatewayProperties/server/httpsca-sslCertPassword";
	public static final String PUBLIC_HTTPS_PASSWORD = "gatewayProperties/server/https-sslCertPassword";
	public static final String HTTPS_OLD_PASSWORD    = "gatewayProperties/server/sslCertPassword";
	public static final String HTTPS_OLD_URL    = "gatewayProperties/server/sslCertURL";
	public static final String TYPE_HTTPS     = "https";
	public static final String TYPE_HTTPSCA    = "httpsca";
	public static final String TYPE_SFWS    = "sfws";
	
	public static final String DMZ_JDBC_DRIVER = "org.hsqldb.jdbcDriver";
	public static final String DMZ_JDBC_URL = "jdbc:hsqldb:mem:aname";
	public static final String DMZ_JDBC_USER="sa";
	public static final String DMZ_JDBC_PASSWORD="";
	/**
	 * Set only after initOrBuildCfgStore finishes without an exception, so a failed setup is tried
	 * again on the next read.
	 */
	static boolean isInited=false;
	public tibcobcURLConnection(URL u){
		super(u);
	}

	
	/**
	 * No connection step is needed here; getInputStream does all the work and does not call this
	 * method.
	 */
	public synchronized void connect() throws IOException {
		return;
	}
	public synchronized InputStream getInputStream() throws IOException {
		try {
			// Every failure in this block, including a missing key or type, is logged at DEBUG
			// with its stack trace and rethrown as an IOException that carries only the message.
			RuntimeBootstrap  boot=RuntimeBootstrap.sGetInstance();
			String userName=boot.getProperty("gatewayProperties/server/bc.repo.db.user");
			String pswd=boot.getProperty("gatewayProperties/server/bc.repo.db.password");
			String driver=boot.getProperty("gatewayProperties/server/bc.repo.db.driver");
			String url=boot.getProperty("gatewayProperties/server/bc.repo.db.url");
			// The four values go into a Properties object, which rejects null values with a
			// NullPointerException, so all four bootstrap properties must be set.
			initOrBuildCfgStore(userName, pswd,driver,url);
			// The repository opened here is closed in the finally below, even when the key lookup
			// or the export fails.
			IRepository irepo=ConfigurationRepository.dft().open(null);
			try {
			// The URL host names the key to export, and the query names the transport type that
			// selects its password. For example, host k1 with query httpsca exports key k1 with
			// the httpsca-sslCertPassword property.
			String defaultKey  = getURL().getHost();
			if (defaultKey == null || "".equals(defaultKey)) {
				throw new Exception("Key not specified");
			}
			String type = getURL().getQuery();
			if (type == null || "".equals(type)) {
				throw new Exception("Transport Type not specified");
			}
			// Only the three known types replace this initial password; any other non-empty type
			// still exports the key with it.
			String password = "";
			if (TYPE_HTTPS.equals(type)) {
				TracerFactory.dft().info("HTTPS URL  =" + getURL().toString());
				TracerFactory.dft().info("HTTPS Host  =" + getURL().getHost());
				TracerFactory.dft().info("HTTPS Query =" + getURL().getQuery());
				password = boot.getProperty(PUBLIC_HTTPS_PASSWORD);
			}
			if (TYPE_HTTPSCA.equals(type)) {
				TracerFactory.dft().info("HTTPSCA URL   =" + getURL().toString());
				TracerFactory.dft().info("HTTPSCA Host  =" + getURL().getHost());
				TracerFactory.dft().info("HTTPSCA Query =" + getURL().getQuery());
				password = boot.getProperty(PUBLIC_HTTPSCA_PASSWORD);
			}
			if (TYPE_SFWS.equals(type)) {
				TracerFactory.dft().info("SFWS HTTPS URL  =" + getURL().toString());
				TracerFactory.dft().info("SFWS HTTPS Host  =" + getURL().getHost());
				TracerFactory.dft().info("SFWS HTTPS Query =" + getURL().getQuery());
				// The sfws type reads its password from the older sslCertPassword property, not
				// from a https-prefixed one.
				password = boot.getProperty(HTTPS_OLD_PASSWORD);
			}
			IDmzInfo dmzInfo=irepo.getSystemStore().getServerInfo().getDmzInfo();
			IPrivateKeyCredential cred=dmzInfo.getKeyByName(defaultKey);
			// The export bundles the private key with every certificate in its path into PKCS#12
			// bytes under the chosen password, and the returned stream reads from that in-memory
			// array.
			byte[] arr=cred.export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, password);
			TracerFactory.dft().info("Key Exported Successfully : " + defaultKey);
			return new ByteArrayInputStream(arr);
			} finally {
				irepo.close();
			}
		} catch (Exception ex) {
			TracerFactory.dft().trace(BCTraceLevel.DEBUG, "Failed to read the key!", ex);
			throw new IOException(ex.getMessage());
		}
	}


	/**
	 * Static and synchronized, so concurrent first reads run the setup only once. When all four
	 * settings equal the in-memory HSQLDB constants, the database is built and filled; otherwise
	 * the repository is only initialised with the given settings.
	 */
	public static synchronized void  initOrBuildCfgStore(String userName,String pswd,String driver,String url) throws Exception{
		if(isInited){
			return;
		}
		Properties properties = new Properties ();
		properties.setProperty("bc.repo.db.user", userName);
		properties.setProperty("bc.repo.db.password", pswd);
		properties.setProperty("bc.repo.db.driver", driver);
		properties.setProperty("bc.repo.db.url", url);
		
		// in-memory DMZ repository: install the schema and import the DMZ configuration
		if(DMZ_JDBC_DRIVER.equals(driver) && DMZ_JDBC_URL.equals(url) && DMZ_JDBC_USER.equals(userName) &&DMZ_JDBC_PASSWORD.equals(pswd)){
			ConfigurationRepository.init(properties);
			try{
				// The DMZ configuration is read from dmz.csx in the directory named by the
				// tibco.repourl plugin property.
				String path=PluginProperties.getProperty("tibco.repourl");
				String dmzCsx=path+"/dmz.csx";
				String password="dmz";
				RepoSystemJdbc repojdbc = new RepoSystemJdbc(driver,url,userName,pswd);
				String tmpDir = System.getProperties().getProperty("java.io.tmpdir");
				String version = "6.2.0";
				// The version string is split on dots into the three integers passed to
				// InstallBC.init below.
				String arr[] = version.split("\\.");
				if (arr == null || arr.length < 3) {
					arr = new String[3];
					arr[0] = "5";
					arr[1] = "0";
					arr[2] = "0";
				}
				// Installs the schema into the in-memory database, using the system temp directory
				// and this class's class loader.
				InstallBC.init(true,
						driver,
						url,
						userName, 
						"", 
						tmpDir, 
						"INMemoryDB", 
						"AX.BC", 
						Integer.parseInt(arr[0]),
						Integer.parseInt(arr[1]), 
						Integer.parseInt(arr[2]), 
						"",
						tibcobcURLConnection.class.getClassLoader());
				
				// After the install, the repository is initialised again with the same properties
				// and opened, and only then is the DMZ configuration imported.
				ConfigurationRepository.init(properties);
				ConfigurationRepository.dft().open(null);
						
				// ConfigIX in IMPORTDMZ mode is given the same JDBC details as repojdbc.
				// Try-with-resources closes the file stream even if the import fails.
				ConfigIX  cfgimport   = new ConfigIX(repojdbc,password.toCharArray(),IXMode.IMPORTDMZ,null);
				cfgimport.setJdbcInfo(repojdbc.getJdbcDriver(),repojdbc.getJdbcUrl(),repojdbc.getUsername(),repojdbc.getPasswordAsString());
				try (FileInputStream csxIn = new FileInputStream(dmzCsx)) {
					cfgimport.importCSX(csxIn);
				}
			}catch(Exception ex){
				// Any setup failure is printed and rethrown, which leaves isInited false.
				ex.printStackTrace();
				throw ex;
			}
		}else{
			ConfigurationRepository.init(properties);
		}
		isInited=true;
		
	}
	
	public ConfigurationRepository getCfgRepo(){
		return RuntimeBootstrap.sGetInstance().getConfigRepository();
	}
	

}
