/*
 * Copies smart routing records from a source database into a configuration repository, one
 * protocol grammar at a time. main calls start(String[]), which opens the report writer and turns
 * key=value arguments (or an init properties file) into two Properties sets, one for the source
 * and one for the target. start(Properties, Properties) then opens a JDBC connection to the source
 * and the repository on the target. For each grammar in the repository it queries the source
 * filter and route-id tables by protocol name, builds one route entry per row and applies the
 * repository once per grammar. The isInternal and fromRN260 fields, set while parsing arguments,
 * control stack-trace output and which query is used.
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
 * Utility to migrate Smart Routing entries from the source database
 * into the BC 5.0 configuration store.
 */
public class MISmartRoutingEx {
	
	/**
	 * The exit status is 0 only when start returns normally; any Throwable prints its trace and
	 * exits with -1.
	 */
	public static void main(String[] args){
	      int rc = -1;
	      try {
	         new MISmartRoutingEx().start(args);
	         rc = 0;
	      } catch(Throwable t){
	         t.printStackTrace();
	      }
	      System.exit(rc);
	}
	
	public void start(String[] args) throws Exception {
		try{
			
			String dir = System.getProperty("dir");
			// "--internal" is checked here, before parseArgs, so that the report writer is already
			// opened in internal mode.
			if (Arrays.asList(args).contains("--internal")) isInternal = true;
	        // The "dir" system property picks the report folder; without it the report goes to a
	        // path relative to the working directory.
	        if (dir != null)
	        	MIWriteToReport.initPrintWriter(dir + "/MigSmartRouter.out", isInternal);
	        else
	        	MIWriteToReport.initPrintWriter("../log/migration/MigSmartRouter.out", isInternal);
			
			Properties props = new Properties();
			Properties srcProps = new Properties();
			
			// Afterwards props holds the target settings and srcProps the source settings, each
			// reduced by makeDBParamEx to user, password, url and driver.
			parseArgs(args, props, srcProps);
			
			MIWriteToReport.printHeading0("Migrating Smart Routing...");
			start(srcProps, props);
		}catch(Exception e){
			// This reads the static flag on MIWriteToReport, not this instance's isInternal field.
			if (MIWriteToReport.isInternal)
	        	  e.printStackTrace();
			
			String msg = "\n"+ "Smart Routing migration is failed. Caused: \n"+e.getMessage()+"\n";
			MIWriteToReport.printError(msg);
			System.out.println(msg);
			// A null message would leave the report with no cause, so the stack trace is printed
			// in that case as well.
			if (e.getMessage() == null || MIWriteToReport.isInternal)
				e.printStackTrace();
			// Rethrown so that main exits with -1; the finally block still closes the report
			// writer first.
			throw e;
		}finally{
			MIWriteToReport.closePrintWriter();
		}
	}
	
	/**
	 * Both Properties must already hold bc.repo.db.driver, url, user and password, as produced by
	 * parseArgs.
	 */
	public void start(Properties srcProps, Properties targetProps) throws Exception{
		IRepository repo50 = null;
		Connection conn = null;
		try {
			//build jdbc connection to source database
			try {
				conn = DBConnectionPoolManager.createConnection(
					srcProps.getProperty("bc.repo.db.driver"),
					srcProps.getProperty("bc.repo.db.url"),
					srcProps.getProperty("bc.repo.db.user"),
					srcProps.getProperty("bc.repo.db.password"));
		  
				System.out.println("connecting to ..."+srcProps.getProperty("bc.repo.db.url"));
			} catch (Exception e) {
				String msg = "ERROR: failed to connect to source database ..."+srcProps.getProperty("bc.repo.db.url");
				MIWriteToReport.printError(msg);
				System.out.println(msg);
				if (MIWriteToReport.isInternal)
					e.printStackTrace();
				throw e;
			}
		
			try {
				// connect reports a repository failure as an Exception whose message names the
				// target URL, and that message is logged here.
				repo50 =  connect(targetProps);
			} catch (Exception e) {
				MIWriteToReport.printError(e.getMessage());
				System.out.println(e.getMessage());
				if (MIWriteToReport.isInternal){
					e.printStackTrace();
				}
				throw e;
			}
			
			//migrate the routing entries of each protocol grammar
			Map grammars =repo50.getOperationStore().getCompleteSetOfGrammars();
			// With no grammar map nothing is migrated, but the finally block still releases
			// everything.
			if (grammars != null){
				Iterator iter = grammars.values().iterator();
				while (iter.hasNext()){
					IProtocolGrammar grammar =(IProtocolGrammar) iter.next();
					String protocolName = grammar.getName();
					String query = "";
					// With -fromRN260 the fourth column is an empty literal instead of
					// info.locationid, so every location falls back to "*" below; both queries
					// return the same eleven columns in the order the getString indexes expect.
					if (fromRN260)
						query = "select map.routeid, info.fromtpid, info.totpid, '', info.direction, info.interfacename, \n"
						+ "info.interfaceversion, info.protocolversion, info.protocolname, info.pptrackingid, info.pppreregisteredname \n"
						+ "from bc_pp_filter_info info, bc_pp_routeid_map map \n"
						+ "where info.ppid = map.ppid and info.protocolname = ?";
					else
						query = "select map.routeid, info.fromtpid, info.totpid, info.locationid, info.direction, info.interfacename, \n"
						+ "info.interfaceversion, info.protocolversion, info.protocolname, info.pptrackingid, info.pppreregisteredname \n"
						+ "from bc_pp_filter_info info, bc_pp_routeid_map map \n"
						+ "where info.ppid = map.ppid and info.protocolname = ?";
					PreparedStatement stat = conn.prepareStatement(query);
					stat.setString(1, protocolName);
					ResultSet rs = stat.executeQuery();
					
					// A grammar with no rows is skipped before edit is called, so no edit, apply
					// or release happens for it.
					if (!rs.next()){
						rs.close();
						stat.close();
						continue;
					}
						
					// The smart route client is fetched only once a grammar has rows; if it is
					// missing, the whole run stops.
					ISystemStore ss = repo50.getSystemStore();
					ISmartRouteClient smartRouter = ss.getSmartRouteClient();
					if (smartRouter == null){
						throw new Exception("BC5.0 is not installed properly. Smart Routing base table is empty.");
					}
					// edit must come before entries are created and added; release follows apply
					// after the last row.
					smartRouter.edit();
					
					String protocolversion = null;
					String cmname = null;
					IRouteEntry entry = null;
					IProtocolSpecs protocolSpec = null;
					// The cursor is already on the first row from the check above, so the loop
					// reads first and advances at its end.
					boolean hasRow = true;
					while (hasRow){
						String routeid=rs.getString(1);
						String fromtpid=rs.getString(2);
						String totpid=rs.getString(3);
						String locationid=rs.getString(4);
						String direction=rs.getString(5); 
						String interfacename=rs.getString(6)+"/"+rs.getString(7)+"/*";
						protocolversion=rs.getString(8);
						String protocolname=rs.getString(9);
						String pptrackingid=rs.getString(10);
						cmname=rs.getString(11);
						
						// Any value other than "inbound" (ignoring case) becomes "outbound"; a
						// null direction stays null.
						if (direction != null){
							direction = "inbound".equalsIgnoreCase(direction)?"inbound":"outbound";
						}
						
						if (StringUtils.isEmpty(locationid)){
							//we use wildcard to refer all location but shared location
							locationid = "*";
						}
						// A tracking id stored as the text "NULL" is treated the same as a missing
						// one.
						if (StringUtils.isEmpty(pptrackingid) || "NULL".equalsIgnoreCase(pptrackingid)){
							pptrackingid = "*";
						}
						if (StringUtils.isEmpty(protocolversion)){
							protocolversion = "*";
						}
							
						entry = smartRouter.createEntry(protocolname, fromtpid, totpid, direction, interfacename);
						IRoutingSpecs routingSpec = entry.createRoutingSpec();
						routingSpec.put("cmname", cmname);
						routingSpec.put("smartid",routeid);
							
						protocolSpec = entry.createProtocolSpec();
						// After the defaults above these three values are never empty, so every
						// entry gets all three protocol keys.
						if (!StringUtils.isEmpty(locationid)){
							protocolSpec.put("locationID",locationid);
						}
						if (!StringUtils.isEmpty(protocolversion)){
							protocolSpec.put("protocolVersion",protocolversion);
						}
						if (!StringUtils.isEmpty(pptrackingid)){
							protocolSpec.put("ppTrackingID",pptrackingid);
						}
						
						smartRouter.addEntry(entry);
						
						// One report line per row, with fields in query column order and the
						// defaults already applied.
						MIWriteToReport.printHeading0ln(routeid+", "+ fromtpid+", "+ totpid+", "+ locationid+", "+ direction+", "+ interfacename+", "+ protocolversion
							+", "+ protocolname+", "+ pptrackingid+", "+ cmname);
						hasRow  = rs.next();
					}
					// Applied once per grammar, after all of that grammar's rows have been added.
					repo50.apply();
					
					smartRouter.release();
					
					if (rs != null){
						try{
							rs.close();
						}catch(Exception e){}
					}
					
			        if(stat !=null )
			        	stat.close();
				}
			}
			
		}finally{
			// Runs on failures as well. SAX state is finalized and the repository is
			// closed before the factory itself is finalized; the source connection is closed last.
			MISaxBase.finz();
			BCUtils.safeClose(repo50);
			ConfigurationRepository.finz();
			if (conn != null)
				conn.close();
		}
	}
	
	/**
	 * Returns false when no init.properties system property is set. Otherwise the file replaces
	 * props entirely, the same entries are copied into srcProps, and both sets are rewritten, so
	 * command-line key=value arguments are discarded.
	 */
	private boolean loadInitProperties(Properties srcProps, Properties props) throws Exception{
		String initFile = System.getProperty("init.properties");	
		if (StringUtils.isEmpty(initFile))
			return false;
		
		FileInputStream fi = new FileInputStream(initFile);
		try {
			props.clear();
			props.load(fi);
		} finally {
			fi.close();
		}
		// The source set gets every key in the file, so one file carries both the src.* keys and
		// the target keys.
		srcProps.putAll(props);
		makeDBParamSrc(srcProps);
		makeDBParam(props);
		
		return true;
	}
	
	private void makeDBParamSrc(Properties props)throws Exception{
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
	 * Reads user, password and vendor under the same bc.repo.db.* names that makeDBParamEx writes
	 * back, so these values pass through unchanged.
	 */
	private void makeDBParam(Properties props)throws Exception{
		String user = props.getProperty("bc.repo.db.user");
		String pwd = props.getProperty("bc.repo.db.password");
		String vendor = props.getProperty("bc.repo.db.vendor");
		String sid = props.getProperty(TOSID);
		String db = props.getProperty(TODB);
		String port = props.getProperty(TOPORT);
		String serverName = props.getProperty(TOSERVERNAME);
		
		makeDBParamEx(user, pwd, vendor, sid, db, port, serverName, props);
	}
	
	private void makeDBParamEx(String user, String pwd, String vendor, String sid, String db, String port, String serverName, Properties props)throws Exception{
		props.clear();
		String driver = null;
		String url = null;
		
		if ("oracle".equalsIgnoreCase(vendor)){
			driver = "tibcosoftwareinc.jdbc.oracle.OracleDriver";
			url = "jdbc:tibcosoftwareinc:oracle://" + serverName + ":" + port
			+";SID="+ sid;
		}else if ("db2".equalsIgnoreCase(vendor)){
			driver = "tibcosoftwareinc.jdbc.db2.DB2Driver";
			url = "jdbc:tibcosoftwareinc:db2://" + serverName + ":" + port
			+";databaseName="+ db;
		}else if ("mysql".equalsIgnoreCase(vendor)){
			driver = "com.mysql.jdbc.Driver";
			url = "jdbc:mysql://" + serverName + ":" + port 
			+"/"+ db;
		}else if ("mssql".equalsIgnoreCase(vendor)){
			driver = "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver";
			url = "jdbc:tibcosoftwareinc:sqlserver://" + serverName + ":" + port
			+";databaseName="+ db;
		}else{
			// A missing or unrecognised vendor stops the run, so both the source and the target
			// need one.
			throw new Exception("invalid database vendor "+vendor);
		}
		
		props.put("bc.repo.db.user", user);
		props.put("bc.repo.db.password", pwd);
		props.put("bc.repo.db.url", url);
		props.put("bc.repo.db.driver", driver);
	}
	
	/**
	 * Keys are matched by prefix and split at the first '='. Target keys go into props and src.*
	 * keys into srcProps; "--internal" and "-fromRN260" set flags, and anything else is ignored.
	 */
	private void parseArgs(String[] args, Properties props, Properties srcProps) throws Exception{
		File cdata = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			if (arg.startsWith("bc.repo.db.user") || arg.startsWith("bc.repo.db.password") 
					|| arg.startsWith("bc.repo.db.vendor") 
					|| arg.startsWith(TOSID) || arg.startsWith(TODB) || arg.startsWith(TOPORT)
					|| arg.startsWith(TOSERVERNAME)){
				int pos = arg.indexOf("=");
				String v = arg.substring(pos+1);
				
				// A value with '<' or '>' after its first character is blanked; for example
				// "<port>" is blanked because its '>' is at index 5.
				if (v.indexOf("<") >0 || v.indexOf(">") >0)
					v = "";
				props.put(arg.substring(0, pos) , v);
			}else if (arg.startsWith(SRCUSER) || arg.startsWith(SRCPWD) || arg.startsWith(SRCVENDOR)
					|| arg.startsWith(SRCSID) || arg.startsWith(SRCDB) || arg.startsWith(SRCPORT)
					|| arg.startsWith(SRCSERVERNAME)){
				int pos = arg.indexOf("=");
				String v = arg.substring(pos+1);
				
				if (v.indexOf("<") >0 || v.indexOf(">") >0)
					v = "";
				srcProps.put(arg.substring(0, pos) , v);
			}else if (arg.equals("--internal")) {
				isInternal = true;
			}else if (arg.equals("-fromRN260")){
				fromRN260 = true;
			}
		}
		// When an init file is given, it replaces everything parsed from key=value arguments.
		if (!loadInitProperties(srcProps, props)){
			makeDBParam(props);
			makeDBParamSrc(srcProps);
		}
	}
	
	
	private void migrateStatement(String s) {
		MIWriteToReport.printHeading0("Going to migrate " + s + " ...");
	}

	/**
	 * init configures the static default repository from props; start's finally block calls
	 * ConfigurationRepository.finz to undo it.
	 */
	private IRepository connect(Properties props) throws Exception {
		IRepository r = null;

		try {
			ConfigurationRepository.init(props);
			System.out.println("connecting to ..."+props.getProperty("bc.repo.db.url"));
			r = ConfigurationRepository.dft().openForMigrator(null);
		} catch (RepositoryException e) {
			if (isInternal)
				e.printStackTrace();
			throw new Exception("ERROR: failed to connect to 5.x BC config store..."+props.getProperty("bc.repo.db.url"), e);
		}

		return r;
	}
	

	/**
	 * Set by "--internal"; in connect it adds stack traces to repository failures.
	 */
	public boolean isInternal = false;
	/**
	 * Set by "-fromRN260"; it selects the query that does not read a location id.
	 */
	public boolean fromRN260	= false;
	
	/**
	 * Target connection keys; the source keys below are the same names with a "src." prefix.
	 */
	private String TOSID = "oracle.sid";
	private String TODB = "db";
	private String TOPORT = "db.port";
	private String TOSERVERNAME = "db.serverName";
	
	private String SRCSID = "src.oracle.sid";
	private String SRCDB = "src.db";
	private String SRCPORT = "src.db.port";
	private String SRCSERVERNAME = "src.db.serverName";
	private String SRCUSER = "src.db.user";
	private String SRCPWD = "src.db.password";
	private String SRCVENDOR = "src.db.vendor";
}
