/*
 * Builds two zip packages in a "tunnelbroker" subfolder of the deployment directory, one for
 * Windows and one for Unix, each holding three jars under lib/ and a starter script made from a
 * template. deploy delegates to setup, which finds the install locations from plugin properties,
 * checks that the jars exist, reads both script templates and fills their ##NAME## markers with
 * the server instance name and transport settings. setup then calls install once per platform, and
 * install calls clear first to make the folder and remove an older zip. A failure on one platform
 * is written into the returned message instead of stopping the other.
 */
package com.tibco.ax.fw.webengine.tunnelbroker.deployer;

import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.webengine.tunnelbroker.TunnelException;
import com.tibco.pe.plugin.PluginProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TunnelDeployer {
	
	/**
	 * Marker names; in a template each one appears wrapped in MARKER, e.g. ##DISCOVERY_INSTANCE##.
	 */
	private static final String DISCOVERY_INSTANCE = "DISCOVERY_INSTANCE";
	private static final String DISCOVERY_DAEMON = "DISCOVERY_DAEMON";
	private static final String DISCOVERY_NETWORK = "DISCOVERY_NETWORK";
	private static final String DISCOVERY_SERVICE = "DISCOVERY_SERVICE";
	private static final String LIB_TUNNELBR = "tunnelbroker.jar";
	private static final String LIB_TIBRVJAR = "tibrvj.jar";
	private static final String LIB_LOG4JJAR = "log4j.jar";
	private static final String SCRIPT_WIN = "com/tibco/ax/fw/webengine/tunnelbroker/deployer/templates/win/starter.template";
	private static final String SCRIPT_UNIX = "com/tibco/ax/fw/webengine/tunnelbroker/deployer/templates/unix/starter.template";
	private static final String APPNAME = "tunnelbroker";
	private static final String MARKER = "##";
	
	private IServerInfo si;
	/**
	 * When null, setup replaces it with the product home and stores that value here, so later
	 * calls reuse it.
	 */
	private String deployDir;
	/**
	 * Shared by the template reads in setup and the jar copies in install, at up to 4096 bytes per
	 * read.
	 */
	private byte[] buff = new byte[4096];
	
	public TunnelDeployer(IServerInfo si) {
		this(si,null);
	}
	
	public TunnelDeployer(IServerInfo si,String deployDir) {
		this.si = si;
		this.deployDir = deployDir;
	}
	
	/**
	 * Performs the actual tunnelbroker deployment.
	 * 
	 * @return Success or error result
	 * @throws TunnelException
	 */
	public String deploy() throws TunnelException {
		try {
			return setup();	
		} catch (Exception e) {
			// Only the message of the setup failure is kept; per-platform packaging errors never
			// reach here because setup catches them.
			throw new TunnelException("Failed to deploy tunnelbroker: " + e.getMessage());
		}
	}
	

	/**
	 * Builds the tunnelbroker packages for the Windows and Unix platforms.
	 * At this point, deployDir, si should be initialized
	 * 
	 * @return Success or error result
	 * @throws Exception
	 */
	private String setup() throws Exception {
		
		final String rv = PluginProperties.getString("tibco.env.RV_HOME");
		final String tpcl = PluginProperties.getString("tibco.env.TPCL_HOME");
		
		String bc = PluginProperties.getString("tibco.env.BC_HOME");
		// MFT_HOME is read only when BC_HOME is unset, so bcprod is BC_HOME if present, else
		// MFT_HOME, else null.
		String mft = bc == null ? PluginProperties.getString("tibco.env.MFT_HOME") : null;
		final String bcprod = bc != null ? bc : mft;
		
		//if deployDir is null, going to deploy to BC HOME
		deployDir = deployDir == null ? bcprod : deployDir;
		
		// Checked after the fallback, so a null deployDir means neither a folder was given nor a
		// product home was found.
		if(deployDir == null || rv==null || tpcl==null) {
			throw new Exception("Broker/Rv/Tra environment locations cannot be determined");
		}
		
		// The broker jar always comes from the product home, even when an explicit deployDir was
		// given; e.g. "/opt/bc" gives "/opt/bc/lib/tunnelbroker.jar".
		final File tunneljar = new File(bcprod+"/lib/"+LIB_TUNNELBR);
		final File rvjar = new File(rv+"/lib/"+LIB_TIBRVJAR);
		final File log4jar = new File(tpcl+"/lib/"+LIB_LOG4JJAR);
		
		if(!tunneljar.exists() || !rvjar.exists() || !log4jar.exists()) {
			throw new Exception("Broker/Rv/Tra environment libraries cannot be accessed");
		}
			
		// Supplies the daemon, network and service values written into the scripts.
		final ITibrvTransport t = this.si.getIntercomponentsInfo().getMshOutToDmz();
		
		//loading templates for scripts
		final InputStream winTmp = getClass().getClassLoader().getResourceAsStream(SCRIPT_WIN);
		final InputStream unixTmp = getClass().getClassLoader().getResourceAsStream(SCRIPT_UNIX);

		//reading the script templates into memory
		int r = 0;
		ByteArrayOutputStream bosWin = new ByteArrayOutputStream();
		ByteArrayOutputStream bosUnix = new ByteArrayOutputStream();
		
		try {
			while((r=winTmp.read(buff))!=-1) {
				bosWin.write(buff, 0, r);
			}
			
			while((r=unixTmp.read(buff))!=-1) {
				bosUnix.write(buff, 0, r);
			}
		} finally {
			if(winTmp != null)
				winTmp.close();
			if(unixTmp != null)
				unixTmp.close();
		}
		// Windows text is decoded as UTF-8 and Unix as ASCII; install encodes each back with the
		// same charset.
		String winScript = new String(bosWin.toByteArray(),"UTF-8");
		
		String unixScript = new String(bosUnix.toByteArray(),"ASCII");
		
		String pfx = this.si.getPrefix();
		// Prefix "p" with name "srv" gives "p.srv"; a null or empty prefix gives just "srv".
		final String instance = ((pfx == null || "".equals(pfx)) ? "" : pfx +".") + this.si.getName();
		final String daemon = t.getDaemon();
		final String network = t.getNetwork();
		final String service = t.getService();
		
		//doing RV discovery parameters insert into the script
		String[] scripts={winScript, unixScript};
		
		for(int idx=0; idx< scripts.length; idx++) {

			// Only the first occurrence of each marker is replaced, and a null transport value
			// becomes an empty string.
			scripts[idx] = scripts[idx].replaceFirst(MARKER+DISCOVERY_INSTANCE+MARKER, instance);
			scripts[idx] = scripts[idx].replaceFirst(MARKER+DISCOVERY_DAEMON+MARKER, daemon==null ? "" : daemon);
			scripts[idx] = scripts[idx].replaceFirst(MARKER+DISCOVERY_NETWORK+MARKER, network==null ? "" : network);
			scripts[idx] = scripts[idx].replaceFirst(MARKER+DISCOVERY_SERVICE+MARKER, service==null ? "" : service);
		}

		//creating package		
		StringBuffer installed = new StringBuffer();
		
		try {
			// scripts[0] is the Windows script from the array order; each call is caught on its
			// own, so a result such as "/x/tunnelbroker/tunnelbroker_win.zip. Could not generate
			// Unix platform: ... . " is possible.
			installed.append(install(new File[]{tunneljar,rvjar,log4jar}, scripts[0], false)).append(". ");
		} catch(Exception e) {
			installed.append("Could not generate Windows platform: " + e.getMessage()).append(". ");
		}
		

		try {
			installed.append(install(new File[]{tunneljar,rvjar,log4jar}, scripts[1], true)).append(". ");
		} catch(Exception e) {
			installed.append("Could not generate Unix platform: " + e.getMessage()).append(". ");
		}
		
		return installed.toString();
	}	
	

	/**
	 * Performs the actual tunnelbroker installation.
	 * 
	 * @return The path to the packaged tunnelbroker
	 * @throws Exception
	 */
	private String install(File[] files, String script, boolean unix) throws Exception {
		
		// Returns deployDir/tunnelbroker after making sure it exists and that no zip for this
		// platform is left in it.
		File instDir = clear(unix);
		
		{
			FileInputStream fis = null;
			ZipOutputStream zip = null;
			int r;
			
			try {  
				// For example deployDir/tunnelbroker/tunnelbroker_unix.zip.
				File ziploc = new File(instDir, APPNAME + getPackagePostfix(unix));			
				zip = new ZipOutputStream(new FileOutputStream(ziploc));
				
				for(File f:files) {
					// Each jar is stored under lib/ in the zip, keeping its file name.
					ZipEntry ze = new ZipEntry("lib/" + f.getName());
					zip.putNextEntry(ze);
					fis = new FileInputStream(f);
					
					while((r=fis.read(buff))!=-1) {
						zip.write(buff,0,r);
					}
					
					zip.closeEntry();
					// Each input is closed before the next one opens, so at most the last stream
					// is left for the finally block.
					fis.close();
				}
				
				String ext = unix ? ".sh" : ".bat";
				// The script sits at the zip root as tunnelbroker.sh or tunnelbroker.bat.
				ZipEntry scr = new ZipEntry(APPNAME + ext);
				zip.putNextEntry(scr);
				String scrEnc = unix ? "ASCII" : "UTF-8";
				zip.write(script.getBytes(scrEnc));
				zip.closeEntry();
				
				return ziploc.getAbsolutePath();
			} catch (Exception e) {
				// setup adds a platform prefix on top of this message.
				throw new Exception(APPNAME + " deployment failed: " + e.getMessage());
			} finally {
				if(fis != null)
					fis.close();
				if(zip != null)
					zip.close();	
			}
			
		}
		
	}
	
	private String getPackagePostfix(final boolean unix) {
		// Yields "_unix.zip" or "_win.zip".
		return (unix ? "_unix" : "_win") + ".zip";
	}
	
	
	private File clear(final boolean unix) throws Exception {
		
		try {
			//testing if deployment path exists
			File f = new File(deployDir);
			// The deployment folder itself must already exist; it is not created here.
			if(!f.exists()) {
				throw new Exception("Deployment folder not found: " + deployDir);
			}
			
			f = new File(f, APPNAME);
			//removing a previously generated package, if any
			if(f.exists()) {				
				File fzip = new File(f,APPNAME + getPackagePostfix(unix));
				// A leftover zip that cannot be deleted stops the package for this platform.
				if(fzip.exists() && !fzip.delete()) {
					throw new Exception("Couldn't clean " + APPNAME + " file: " + fzip.getName());
				}
				
			} 
			//creating tunneling folder in deploy directory
			else if(!f.mkdir()) {
				throw new Exception("Couldn't create " + APPNAME + " folder");
			}
			
			return f;
			
		} catch(Exception e) {
			// Any failure above, including the more specific messages, is replaced by this one
			// generic message.
			throw new Exception("Couldn't clear " + APPNAME + " folder");
		}
	}
}
