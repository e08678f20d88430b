/*
 * Installs the BC platform into a database by loading a DDL utility class through a
 * caller-supplied class loader and calling its static methods reflectively. Each init variant
 * first looks up its methods, then builds or completes a BCProductInfo and may check for an
 * existing install. It then runs configProps, initDB and initBCPlatform in that order, feeding the
 * properties from the first into the last. Any failure, including a missing method signature or an
 * exception thrown inside an invoked method, comes out as a BCInstallationException. main drives
 * the same path from a properties file and command-line version numbers.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCInstallationException;
import com.tibco.ax.fw.cfg.common.BCVersionMisMatchException;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.impl.db.ddl.DbDdlUtil;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;

import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class InstallBC
{
	/**
	 * Returns rather than throws the mismatch exception; when the detected product is unset, pd
	 * stands on both sides of the comparison.
	 */
	public static BCInstallationException detectInstall( String driver, String url, String uid, String pwd, BCProductInfo pd)
	{
		BCProductInfo existingPd = detectBC( driver, url, uid, pwd );
		if( existingPd.isUnset() )
			existingPd = pd;

		return new BCVersionMisMatchException( existingPd, pd );
	}

	public static BCProductInfo detectBC( String driver, String url, String uid, String pwd )
	{
		return DbDdlUtil.detectBC( driver, url, uid, pwd );
	}

	public static void init( BCProductInfo pd, String driver, String url, String uid, String pwd, String logFolder, String installDirName, String instanceName, ClassLoader cl ) throws BCInstallationException
	{
		Boolean stop = Boolean.FALSE;
		try
		{
			// The class is loaded by name through cl, so it is resolved as the caller's loader
			// sees it; getDeclaredMethod throws NoSuchMethodException if a parameter list differs,
			// and the catch block below wraps that.
			Class dbcls = MiscUtil.loadClass( "com.tibco.ax.fw.impl.db.ddl.DbDdlUtil", cl );
			Method initBCPlatform = dbcls.getDeclaredMethod("initBCPlatform", new Class[] { Properties.class, String.class, String.class, BCProductInfo.class, ClassLoader.class });
			Method initDB = dbcls.getDeclaredMethod("initDB", new Class[] { String.class, String.class, String.class, String.class });
			Method configProps = dbcls.getDeclaredMethod("configProps", new Class[] { String.class, String.class, String.class, String.class, String.class });

			// An empty or null build is filled from the build number looked up for "BC" before any
			// version comparison.
			if( StringUtils.isEmpty( pd.getBuild() ) )
				pd.setBuild( BCProductInfo.getPluginBuildNumber( "BC", cl ) );

			// With overwrite off, an installed version that isHigher than pd aborts before any DDL
			// step runs; a null detection result lets the install go ahead.
			if( ! pd.getOverwrite() )
			{
		 		BCProductInfo existingPd = detectBC( driver, url, uid, pwd );
		  		if( existingPd != null && existingPd.isHigher( pd ) )
					throw new BCVersionMisMatchException( existingPd, pd );
		 		stop = Boolean.FALSE;
			}
		  		
			// configProps must run first because its Properties are passed to initBCPlatform;
			// initDB runs between them with the raw connection arguments.
			if( ! stop )
			{
				Properties props = (Properties) configProps.invoke(null, new Object[] { driver, url, uid, pwd, logFolder });
				initDB.invoke(null, new Object[] { driver, url, uid, pwd });
				initBCPlatform.invoke(null, new Object[] { props, installDirName, instanceName, pd, cl });
			}
		}
		catch (Exception exc)
		{
			throw new BCInstallationException(exc);
		}
	}

	/**
	 * Passes a null user auth context to the full variant.
	 */
	public static void init( boolean allowOverwriteFlag, String driver, String url, String uid, String pwd, String logFolder, String installShortName, String instanceName, int major, int minor, int patch, String build, ClassLoader cl )
		throws BCInstallationException
	{
		init( allowOverwriteFlag, driver, url, uid, pwd, logFolder, installShortName, instanceName, major, minor, patch, build, cl, null );
	}

	/**
	 * Builds the "BC" product info from the version numbers. Overwrite on pd is set from
	 * allowOverwriteFlag.
	 */
	public static void init( boolean allowOverwriteFlag, String driver, String url, String uid, String pwd, String logFolder, String installDirName, String instanceName, int major, int minor, int patch, String build, ClassLoader cl, IUserAuthContext uac )
		throws BCInstallationException
	{
		Boolean stop = Boolean.FALSE;
		try
		{
			// In this variant the existence check is testInstall rather than a version comparison,
			// and the same three steps follow, with the caller's user auth context passed to
			// initBCPlatform.
			Class dbcls = MiscUtil.loadClass("com.tibco.ax.fw.impl.db.ddl.DbDdlUtil", cl );
			Method initBCPlatform = dbcls.getDeclaredMethod("initBCPlatform", new Class[] { Properties.class, String.class, String.class, BCProductInfo.class, ClassLoader.class, IUserAuthContext.class });
			Method testInstall = dbcls.getDeclaredMethod("testInstall", new Class[] {String.class, String.class, String.class, String.class });
			Method initDB = dbcls.getDeclaredMethod("initDB", new Class[] { String.class, String.class, String.class, String.class });
			Method configProps = dbcls.getDeclaredMethod("configProps", new Class[] { String.class, String.class, String.class, String.class, String.class });

			// The product is always named "BC"; version fields come from the arguments and the
			// overwrite flag is copied so initBCPlatform sees it.
			BCProductInfo pd = new BCProductInfo( "BC" );
			if( StringUtils.isEmpty( build ) )
				build = BCProductInfo.getPluginBuildNumber( "BC", cl );
			pd.setMajorVersion( major );
			pd.setMinorVersion( minor );
			pd.setPatchVersion( patch );
			pd.setBuild( build );
			pd.setOverwrite( allowOverwriteFlag );

	        
	        // testInstall is invoked only when overwrite is not allowed. When it reports an
	        // existing install, the steps below are skipped.
	        if( ! allowOverwriteFlag )
	        {
	            stop = (Boolean) testInstall.invoke(null, new Object[] {driver, url, uid, pwd});
	            if ( stop )
	            {
	            }

	  		}
	  		
	        // When overwrite is allowed, stop stays FALSE and the three steps run without checking
	        // for an existing install.
	        if ( ! stop )
	        {
	            Properties props = (Properties) configProps.invoke(null, new Object[] {driver, url, uid, pwd, logFolder});
	            initDB.invoke(null, new Object[] {driver, url, uid, pwd});
	            initBCPlatform.invoke(null, new Object[] {props, installDirName, instanceName, pd, cl, uac});
	        }
    	}
    	catch (Exception exc)
    	{
    		throw new BCInstallationException(exc);
    	}
	}

	/**********************************************************************************
	 * Command-line install, using the properties file named by the BC.properties
	 * system property.
	 **********************************************************************************/
	public static void main(String args[])
	{
		// Initialize the system
		new ConfigStoreVersion();
		// Exit status is 0 on success and 1 for any Throwable, including a missing or non-numeric
		// argument. args[0] is the install directory name and args[1] to args[3] are major, minor
		// and patch; the build is fixed at "v1", so no build number lookup happens, and overwrite
		// is always allowed.
		int status = 0;
		try
		{
			// Read properties
			String propsFile = System.getProperty( "BC.properties" );
			Properties props = new Properties();
			props.load( CompressionUtil.readFileAsStream( propsFile ) );
			// ConfigurationRepository is initialised from the same properties before the install
			// and finalised in the finally block on both outcomes, before System.exit.
			ConfigurationRepository.init( props );

			// Do the init
			InstallBC.init( true,
							props.getProperty( "bc.repo.db.driver" ),
							props.getProperty( "bc.repo.db.url" ),
							props.getProperty( "bc.repo.db.user" ),
							props.getProperty( "bc.repo.db.password" ),
							props.getProperty( "bc.log.dir" ),
				args[0],
				"AX.BC",
				// Version Information
				Integer.parseInt( args[1] ),
				Integer.parseInt( args[2] ),
				Integer.parseInt( args[3] ),
				"v1",
				new InstallBC().getClass().getClassLoader()
				);
		}
		catch( Throwable t )
		{
			t.printStackTrace();
			status = 1;
		}
		finally
		{
			ConfigurationRepository.finz();
		}

		// Exits with status 1 when the install failed, after printing the stack trace.
		System.exit(status);
	}
}
