/*
 * Installs a named plugin into a database where BC must already be present, calling the DDL
 * utility's static methods reflectively through the caller's class loader. init first asks testBC
 * whether BC is installed, then gets properties from configProps and passes them, with a
 * BCProductInfo built from the version arguments, to initBCPlugin. Every failure surfaces as a
 * BCInstallationException.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCInstallationException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class InstallPlugin
{
	public static void init( boolean allowOverwriteFlag, String driver, String url, String uid, String pwd, String logFolder, String pluginName, int major, int minor, int patch, String build, ClassLoader cl )
		throws BCInstallationException
	{
		Boolean stop = Boolean.FALSE;
		try
		{
			Class dbcls = MiscUtil.loadClass( "com.tibco.ax.fw.impl.db.ddl.DbDdlUtil", cl );
			Method initBCPlugin = dbcls.getDeclaredMethod("initBCPlugin", new Class[] { Properties.class, String.class, BCProductInfo.class, ClassLoader.class });
			Method testBC = dbcls.getDeclaredMethod("testBC", new Class[] {String.class, String.class, String.class, String.class });
			Method configProps = dbcls.getDeclaredMethod("configProps", new Class[] { String.class, String.class, String.class, String.class, String.class });

			// testBC must return true; otherwise the exception thrown here is caught below and
			// wrapped in a second BCInstallationException.
			stop = (Boolean) testBC.invoke(null, new Object[] {driver, url, uid, pwd});
			if( ! stop )
				throw new BCInstallationException( "BC not installed/configured" );
			Properties props = (Properties) configProps.invoke(null, new Object[] { driver, url, uid, pwd, logFolder });           
			BCProductInfo pd = new BCProductInfo();
			// An empty or null build is filled from the build number looked up for pluginName.
			if( StringUtils.isEmpty( build ) )
				build = BCProductInfo.getPluginBuildNumber( pluginName, cl );
			pd.setMajorVersion( major );
			pd.setMinorVersion( minor );
			pd.setPatchVersion( patch );
			pd.setBuild( build );
			pd.setOverwrite( allowOverwriteFlag );


			initBCPlugin.invoke(null, new Object[] { props, pluginName, pd, cl });
		}
		catch (Exception exc)
		{
			throw new BCInstallationException(exc);
		}
	}

	/**********************************************************************************
	 * Command-line plugin install, using the properties file named by the
	 * BC.properties system property.
	 **********************************************************************************/
	public static void main(String args[])
	{
		try
		{
			// Read properties
			String propsFile = System.getProperty( "BC.properties" );
			Properties props = new Properties();
			InputStream propsStream = CompressionUtil.readFileAsStream( propsFile );
			// The stream is closed in the finally block even if load throws.
			try
			{
				props.load( propsStream );
			}
			finally
			{
				propsStream.close();
			}
			ConfigurationRepository.init( props );

			// Do the init
			InstallPlugin.init( true,
								props.getProperty( "bc.repo.db.driver" ),
								props.getProperty( "bc.repo.db.url" ),
								props.getProperty( "bc.repo.db.user" ),
								props.getProperty( "bc.repo.db.password" ),
								props.getProperty( "bc.log.dir" ),
								args[0],
								// Version Information
								Integer.parseInt( args[1] ),
								Integer.parseInt( args[2] ),
								Integer.parseInt( args[3] ),
								"v1",
								new InstallBC().getClass().getClassLoader() );
		}
		catch( Throwable t )
		{
			// finz is called here as well because System.exit does not return, so the finally
			// block below never runs on this path.
			t.printStackTrace();
			ConfigurationRepository.finz();
			System.exit(1);
		}
		finally
		{
			ConfigurationRepository.finz();
		}

		// Reached only on success, after the finally block has finalised the repository.
		System.exit(0);
	}
}
