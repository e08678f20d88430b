/*
 * Migrates smart-routing filter rows from a source database into smart-route entries of the target
 * configuration repository. main calls start(args), which opens the report writer, builds two
 * property sets from the arguments or from an init properties file, and passes them to
 * start(srcProps, targetProps). After parsing, each set holds exactly the four keys
 * bc.repo.db.user, password, url and driver. The copy step opens a JDBC connection to the source
 * and opens the target repository. For each target grammar it queries the matching source rows and
 * adds one entry per row, applying and releasing the smart-route client once per protocol that has
 * rows.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepositoryException;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * MISmartRoutingEx is used to accept batch-mode migration task
 *
 */

public class MISmartRoutingEx {
	
	/**
	 * Any Throwable from start, Errors included, is only printed, so the exit code is 0 on success
	 * and -1 otherwise. System.exit ends the JVM even if other threads are still running.
	 */
	public static void main(String[] args) {
		int rc = -1;

		try {
			new MISmartRoutingEx().start(args);
			rc = 0;
		} catch (Throwable t) {
			// paranoid catch
			t.printStackTrace();
		}

		System.exit(rc);
	}

	/**
	 * The report writer is opened before the arguments are parsed. It goes under the "dir" system
	 * property when that is set, otherwise under ../log/migration. Failures are reported to the
	 * file and stdout, then rethrown, and the writer is always closed.
	 */
	public void start(String[] args) throws Exception {
		try {
			String dir = System.getProperty("dir");
			// The flag is read here, before parseArgs, because the report writer is initialised
			// with it on the next lines.
			if (Arrays.asList(args).contains("--internal")) isInternal = true;
			if (dir != null) {
				MIWriteToReport.initPrintWriter(dir + "/MigSmartRouter.out",isInternal);
			} else {
				MIWriteToReport.initPrintWriter("../log/migration/MigSmartRouter.out",isInternal);
			}

			// props receives the target settings and srcProps the source settings; parseArgs
			// rewrites both into bc.repo.db.* keys.
			Properties props = new Properties();
			Properties srcProps = new Properties();
			/* process cmd line args */
			parseArgs(args, props, srcProps);

			MIWriteToReport.printHeading0("Migrating " + "Smart Routing..." );
			
			start(srcProps, props);
		} catch (Exception e) {
			if (MIWriteToReport.isInternal)	e.printStackTrace();
			String msg = "\nSmart Routing migration is failed. Caused: \n" + e.getMessage() + "\n"; 
			MIWriteToReport.printError(msg);
			System.out.println(msg);
			// Without a message the report line would only say "null", so the stack trace is the
			// only useful detail.
			if (e.getMessage() == null || MIWriteToReport.isInternal)
				e.printStackTrace();
			// Rethrowing after reporting makes main exit with -1; the finally block still closes
			// the report writer first.
			throw e;
		} finally {
			MIWriteToReport.closePrintWriter();
		}
	}
	
	/**
	 * For each grammar in the target repository, copies the source filter rows of that protocol
	 * into smart-route entries. If either connection fails, the error is reported and thrown.
	 */
	public void start(Properties srcProps, Properties targetProps) throws Exception {
		
		// Both start as null so the finally block closes only what was actually opened.
		IRepository repo50 = null;
		Connection conn = null;

		try {
			try {
				//get connection to source database
				conn = DBConnectionPoolManager.createConnection(srcProps.getProperty("bc.repo.db.driver"),
						srcProps.getProperty("bc.repo.db.url"), srcProps
								.getProperty("bc.repo.db.user"), srcProps
								.getProperty("bc.repo.db.password"));
				// The URL is printed only after the connection succeeded; on failure the message
				// below names the same URL.
				System.out.println("connecting to ..." + srcProps.getProperty("bc.repo.db.url"));
			} catch (Exception e) {
				String msg = "ERROR: failed to connect to source database ..." + srcProps.getProperty("bc.repo.db.url");
				MIWriteToReport.printError(msg);
				System.out.println(msg);if (MIWriteToReport.isInternal) e.printStackTrace();
				throw e;
			}
			
			//get connection to 5.0 repostory
			try {
				// The target is opened after the source. If it fails, the source connection is
				// already open and is closed in the finally block.
				repo50 = connect(targetProps);
			} catch (Exception e) {
				MIWriteToReport.printError(e.getMessage());
				System.out.println(e.getMessage());if (MIWriteToReport.isInternal) e.printStackTrace();
				throw e;
			}
						
			/*get all available grammars*/
			Map m = repo50.getOperationStore().getCompleteSetOfGrammars();
			if(m != null) {		
				Iterator iter = m.values().iterator();
				while(iter.hasNext()) {		
					IProtocolGrammar ipg = (IProtocolGrammar)iter.next();
					final String protocolName = ipg.getName();
	
					String query = "";
					// The column order must match the getString indexes 1 to 11 below. This
					// variant selects an empty literal in column 4, so locationid falls back to
					// "*" for every row.
					if(fromRN260) {
						query = "select map.routeid, info.fromtpid, info.totpid, '', info.direction, info.interfacename, \n" +
								"info.interfaceversion, info.protocolversion, info.protocolname, info.pptrackingid, info.pppreregisteredname \n" +
								"from bc_pp_filter_info info, bc_pp_routeid_map map \n" +
								"where info.ppid = map.ppid and info.protocolname = ?"; 
					} else {
						query = "select map.routeid, info.fromtpid, info.totpid, info.locationid, info.direction, info.interfacename, \n" +
								"info.interfaceversion, info.protocolversion, info.protocolname, info.pptrackingid, info.pppreregisteredname \n" +
								"from bc_pp_filter_info info, bc_pp_routeid_map map \n" +
								"where info.ppid = map.ppid and info.protocolname = ?"; 
					}		
					
					PreparedStatement stat = conn.prepareStatement(query);
					// The grammar name is the only filter, so column 9 of each row equals this
					// protocol's name.
					stat.setString(1, protocolName);
					ResultSet rs = stat.executeQuery();
					// Protocols without rows are skipped before the smart-route client is touched,
					// so edit, apply and release happen only for protocols with data.
					if(!rs.next()) {
						rs.close();
						stat.close();
						continue;
					}
					
					ISystemStore ss = repo50.getSystemStore();
					ISmartRouteClient smartRouter = ss.getSmartRouteClient();
					// A missing client aborts the whole run; the finally block still closes both
					// connections.
					if(smartRouter == null) 
						throw new Exception("BC5.0 is not installed properly. Smart Routing base table is empty.");
	
					// The client is put into edit mode before entries are created and added, and
					// released only after repo50.apply().
					smartRouter.edit();
					
					String protocolversion = null;
					String cmname = null;
					IRouteEntry re = null;
					IProtocolSpecs ps = null;
					//now do the mapping
					boolean b = true;				
					// The first row was already fetched by the rs.next() check above, so the loop
					// reads it before advancing at the bottom.
					while (b) {					
						final String routeid = rs.getString(1);
						final String fromtpid = rs.getString(2);
						final String totpid = rs.getString(3);
						String locationid = rs.getString(4);
						String direction = rs.getString(5);
						String iFaceName = rs.getString(6);
						String iFaceVersion = rs.getString(7);					
						
						final String interfacename = iFaceName + "/" + iFaceVersion +"/*";
						
						protocolversion = rs.getString(8); 
						
						String protocolname = rs.getString(9);
						String pptrackingid = rs.getString(10);
						cmname = rs.getString(11); 
						
						if(direction != null) {
							// Example: "INBOUND" becomes "inbound", any other value such as "in"
							// becomes "outbound", and null stays null.
							direction = direction.equalsIgnoreCase("inbound")? "inbound" : "outbound";
						}
						
						if(StringUtils.isEmpty(locationid)) 
							  locationid = "*";
						
						// The literal text "NULL", in any case, is treated like an empty tracking
						// id and becomes "*".
						if(StringUtils.isEmpty(pptrackingid) || pptrackingid.equalsIgnoreCase("NULL")) 
							  pptrackingid = "*";
						if(StringUtils.isEmpty(protocolversion)) 
							  protocolversion = "*";						
						
						//use facade API to create smart route
						re = smartRouter.createEntry(protocolname,
									  fromtpid, totpid, direction, interfacename);
						
						IRoutingSpecs rs1 = re.createRoutingSpec();						
						rs1.put("cmname", cmname);
						rs1.put("smartid", routeid);
						
						
						ps = re.createProtocolSpec();
						
						if(!StringUtils.isEmpty(locationid))
							ps.put("locationID", locationid);
						if(!StringUtils.isEmpty(protocolversion)) 
							ps.put("protocolVersion", protocolversion);
						if(!StringUtils.isEmpty(pptrackingid))
							ps.put("ppTrackingID", pptrackingid);
						
						smartRouter.addEntry(re);
						// The report line shows the values after defaulting, so "*" marks source
						// fields that were empty.
						MIWriteToReport.printHeading0ln(routeid + ", " + fromtpid + ", " + totpid + ", " + locationid + ", " + direction + ", " + interfacename + 
								", " + protocolversion + ", " + protocolname + ", " + pptrackingid + ", " + cmname);
						//next record
						b = rs.next();
					}
					
					// Apply runs once per protocol. If a later protocol fails, entries from
					// protocols processed before it have already been applied.
					repo50.apply();
					smartRouter.release();
					if (stat != null) stat.close();
				}
			}
		} finally {
			// Cleanup runs on success and on failure. The order is the SAX base, then the target
			// repository, then the repository factory, then the source connection.
			MISaxBase.finz();
			BCUtils.safeClose(repo50);
			ConfigurationRepository.finz();
			
			if(conn != null) {
				conn.close();
			}
		}
	}
	
	
	
	
	
	/**
	 * Returns false when the init.properties system property is unset or empty; parseArgs then
	 * builds both sets from the command-line values instead.
	 */
	private boolean loadInitProperties(Properties srcProps, Properties props) throws Exception {
		// check for an init properties file
		String initFile = System.getProperty("init.properties");
		if (StringUtils.isEmpty(initFile))
			return false;

		FileInputStream fi = new FileInputStream(initFile);
		try {
			// Clearing first drops any target values parsed from the command line, so the file
			// fully decides the target settings.
			props.clear();
			props.load(fi);
		} finally {
			fi.close();
		}
		
		// the stream is consumed, so the source settings come from the loaded copy
		srcProps.putAll(props);
		// putAll only overwrites keys present in the file, so a src.* command-line value survives
		// where the file lacks that key.
		makeDBParamSrc(srcProps);
		makeDBParam(props);
		
		return true;
	}
	
	/**
	 * Maps the src.* keys to bc.repo.db.* keys in the same object; start(srcProps, ...) reads the
	 * source connection from those keys.
	 */
	private void makeDBParamSrc(Properties props) throws Exception{
		String user = props.getProperty(SRCUSER);
		String pwd = props.getProperty(SRCPWD);
		String vendor = props.getProperty(SRCVENDOR);

		String sid = props.getProperty(SRCSID);
		String db = props.getProperty(SRCDB);
		String port = props.getProperty(SRCPORT);
		String serverName = props.getProperty(SRCSERVERNAME);
		
		makeDBParamEx(user, pwd, vendor, sid, db, port, serverName, props);
	}
	
	/**
	 * Target user, password and vendor are read under their bc.repo.db.* names, while server,
	 * port, sid and db use the unprefixed keys.
	 */
	private void makeDBParam(Properties props) throws Exception{
		String user = props.getProperty("bc.repo.db.user");
		String pwd = props.getProperty("bc.repo.db.password");
		String vendor = props.getProperty("bc.repo.db.vendor");

		String sid = props.getProperty(TOSID);
		String db = props.getProperty(TODB);
		String port = props.getProperty(TOPORT);
		String serverName = props.getProperty(TOSERVERNAME);
		
		makeDBParamEx(user, pwd, vendor, sid, db, port, serverName, props);
	}
	private void makeDBParamEx(String user, String pwd, String vendor, 
			String sid, String db, String port, String serverName,
			Properties props) throws Exception{
		props.clear();
		
		String driver = null, url =null;
		if ("oracle".equalsIgnoreCase(vendor)) {
			driver = "tibcosoftwareinc.jdbc.oracle.OracleDriver";
			// Oracle addresses the database by SID; the other three vendors use the db value.
			url = "jdbc:tibcosoftwareinc:oracle://" + serverName + ":" + port + ";SID=" + sid;
		} else if ("db2".equalsIgnoreCase(vendor)) {
			driver = "tibcosoftwareinc.jdbc.db2.DB2Driver";
			url = "jdbc:tibcosoftwareinc:db2://" + serverName + ":" + port + ";databaseName=" + db;
		} else if ("mysql".equalsIgnoreCase(vendor)) {
			driver = "com.mysql.jdbc.Driver";
			url = "jdbc:mysql://" + serverName + ":" + port + "/" + db;
		} else if ("mssql".equalsIgnoreCase(vendor)) {
			driver = "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver";
			url = "jdbc:tibcosoftwareinc:sqlserver://" + serverName + ":" + port + ";databaseName=" + db;
		} else {
			throw new Exception("invalid database vendor " + vendor);
		}

		props.put("bc.repo.db.user", user);
		props.put("bc.repo.db.password", pwd);
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.driver", driver);
	}
	/**
	 * Each recognised argument is expected as key=value: the key is the text before the first '='
	 * and the value the text after it. Target keys go to props, src.* keys to srcProps, and other
	 * arguments are ignored unless they are one of the two flags.
	 */
	private void parseArgs(String[] args, Properties props, Properties srcProps) throws Exception {
		File cdata = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// TODB is "db", which is also a prefix of "db.port" and "db.serverName". All three
			// still land in props under their full key, because the key is cut at '='.
			if (arg.startsWith("bc.repo.db.user") || arg.startsWith("bc.repo.db.password") ||
					arg.startsWith("bc.repo.db.vendor") || arg.startsWith(TOSID) ||
					arg.startsWith(TODB)|| arg.startsWith(TOPORT) || arg.startsWith(TOSERVERNAME)) {
				int pos = arg.indexOf("=");
				String v = arg.substring(pos + 1);
				// Example: "db.port=<port>" gives v "<port>". '<' is at index 0, but '>' is at
				// index 5, so v becomes "".
				if( v.indexOf("<") > 0 || v.indexOf(">") > 0) {
					//invalid value
					v = "";
				}
				props.put(arg.substring(0, pos), v);
			} else if (arg.startsWith(SRCUSER) || arg.startsWith(SRCPWD) || 
					arg.startsWith(SRCVENDOR) || arg.startsWith(SRCSID) ||
					arg.startsWith(SRCDB) || arg.startsWith(SRCPORT)|| arg.startsWith(SRCSERVERNAME)) {
				int pos = arg.indexOf("=");
				String v = arg.substring(pos + 1);
				if( v.indexOf("<") > 0 || v.indexOf(">") > 0) {
					//invalid value
					v = "";
				}
				srcProps.put(arg.substring(0, pos), v);
			} else if (arg.equals("--internal")) {
				isInternal = true;
			} else if(arg.equals("-fromRN260")) {
				fromRN260 = true;
			}
			
		}
		// An init file, when named, takes precedence over the command-line values; otherwise the
		// parsed values are converted in place.
		if (!loadInitProperties(srcProps, props)){
		    makeDBParam(props);
		    makeDBParamSrc(srcProps);
		}
	}
	
	private void migrateStatement(String s) {// todo localize
		MIWriteToReport.printHeading0("Going to migrate " + s + " ...");
	}

	/**
	 * ConfigurationRepository.init must run before dft() is used. A RepositoryException is
	 * rewrapped with the target URL in its message, while other exceptions pass through unchanged.
	 */
	private IRepository connect(Properties props) throws Exception {// todo localize
		try {
			ConfigurationRepository.init(props);
			System.out.println("connecting to ..." + props.getProperty("bc.repo.db.url"));
			return ConfigurationRepository.dft().openForMigrator(null);
			
		} catch (RepositoryException e) {
			if(isInternal) e.printStackTrace();
			throw new Exception("ERROR: failed to connect to 5.x BC config store..." + props.getProperty("bc.repo.db.url"), e);
		}
	}
	
	
	
	
	/**
	 * Both flags are set during argument parsing. fromRN260 selects the source query variant, and
	 * isInternal turns on stack traces.
	 */
	public boolean isInternal = false; 
	public boolean fromRN260 = false;
		
	
	/**
	 * Target argument keys. The target user, password and vendor use the bc.repo.db.* names
	 * directly.
	 */
	private String TOSID = "oracle.sid";
	private String TODB = "db";
	private String TOPORT = "db.port"; 
	private String TOSERVERNAME = "db.serverName";
	
	
	/**
	 * Source argument keys, all prefixed with src.
	 */
	private String SRCSID = "src.oracle.sid";
	private String SRCDB = "src.db";
	private String SRCPORT = "src.db.port"; 
	private String SRCSERVERNAME = "src.db.serverName";
	private String SRCUSER = "src.db.user";
	private String SRCPWD = "src.db.password";
	private String SRCVENDOR = "src.db.vendor";
	
}
