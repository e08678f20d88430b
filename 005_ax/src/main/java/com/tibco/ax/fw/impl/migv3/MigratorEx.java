/*
 * Runs a one-shot migration of configuration data, such as users, roles, certificates and trading
 * partners, into a repository database. main calls start(String[]), which parses arguments into
 * database properties and a set of task keys, opens the report writer, then calls
 * start(Properties, File, TreeMap). That method connects to the repository, lets iniz register one
 * task object per key and settle which keys to run, executes them in key order, and tears
 * everything down in finally. Static fields rncfg and sOverridePermissionIfExist carry parsed
 * options to the task classes.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepositoryException;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class MigratorEx {
    //   task enum
    public static final String USERS = "0";
    public static final String ROLES = "1";
    public static final String FILES = "2";
    public static final String INTFS = "3";
    public static final String GRMS = "4";
    public static final String CERTS = "5";
    public static final String HOST = "6";
    public static final String SYS = "7";
    public static final String PROPS = "8";
    public static final String RTPS = "9";
    /**
     * Keys are compared as strings in a TreeMap, so "99" sorts after "9" and this task runs last.
     */
    public static final String CFGPROPS = "99";
    /**
     * Never registered in m_ts; iniz replaces this key with the full task list, so it is never
     * executed itself.
     */
    public static final String EVERYTHING = "11";

    /** Start Migration. 
     * @param args <ul>
     * <li>-i input.xml: It specifies the path and filename of input.xml file</li>
     * <li>-t: comma separated task keys to migrate. the default value is all.</li>
     * <li>key=value: the database parameters <b>bc.repo.db.user,bc.repo.db.password,bc.repo.db.vendor,oracle.sid,db,db.port,db.serverName</b></li>
     * </ul> */
    public static void main(String[] args) {
        // Stays -1 unless start returns normally, so any Throwable gives a non-zero exit status.
        int rc = -1;

        try {
            // Called before start, ahead of anything the migration runs.
            com.tibco.ax.fw.crypto.InitCiphers.init();
            new MigratorEx().start(args);
            rc = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(rc);
    }

    /**
     * @param args args for start Migration.
     */
    public void start(String[] args) throws Exception {
        try {
            // For example, with bc.log.dir unset and user.dir "/opt/x", the report goes to
            // "/opt/x/migration/migration.out".
            String dir = System.getProperty("bc.log.dir", System.getProperty("user.dir"));

            Properties props = new Properties();
            // Must run before initPrintWriter, because the --internal flag it parses sets
            // isInternal, which the writer receives.
            File cdata = parseArgs(args, props);
            // Added after parseArgs because makeDBParam clears props; put in earlier, this key
            // would be wiped.
            props.put("bc.log.dir", dir);
            if (dir != null) {
                File f = new File(dir, "migration");
                f = new File(f, "migration.out");
                String pth = f.getPath();

                MIWriteToReport.initPrintWriter(pth, isInternal);
            } else
                MIWriteToReport.initPrintWriter("../log/migration/migration.out", isInternal);

            start(props, cdata, m_selected);
        } finally {
            // Closes the report even when parsing, connecting or a task throws.
            MIWriteToReport.closePrintWriter();
        }
    }

    public void start(Properties props, File cdata, TreeMap tasks) throws Exception {
        IRepository repo = null;
        try {
            // Set before connect, so the repository opened for migration does not take peer
            // updates.
            ConfigurationRepository.setWantsPeerUpdates(false);
            // repo is assigned inside the call so the finally block can close it; it stays null if
            // connect throws.
            MISaxBase.realize(repo = connect(props));
            iniz(cdata, tasks);
            Iterator it = tasks.keySet().iterator();
            while (it.hasNext()) {
                Object o = it.next();
                // Values are either MITaskBase or IMiscTask; a key not registered by iniz, such as
                // "42", yields null, falls into the else branch and fails with
                // NullPointerException.
                Object exeObj = m_ts.get(o);
                if (exeObj instanceof MITaskBase) {
                    MITaskBase t = (MITaskBase) exeObj;
                    t.execute(o, mUtil);
                } else {
                    IMiscTask miscT = (IMiscTask) exeObj;
                    miscT.execute(o, mUtil);
                }
            }
        } finally {
            // Teardown runs in this order even on failure: SAX base, then the repository handle,
            // then the repository factory.
            MISaxBase.finz();
            BCUtils.safeClose(repo);
            ConfigurationRepository.finz();
        }
    }

    /**
     * Returns false when the init.properties system property is unset or empty; parseArgs then
     * builds the settings from its own arguments instead.
     */
    private boolean loadInitProperties(Properties prop) throws Exception {
        String initFile = System.getProperty("init.properties");
        if (StringUtils.isEmpty(initFile)) {
            return false;
        }
        FileInputStream fi = new FileInputStream(initFile);
        // Key=value pairs from the command line are discarded here; only the file's contents are
        // used.
        prop.clear();
        try {
            prop.load(fi);
        } finally {
            fi.close();
        }
        String p = prop.getProperty("tibco.home");
        // System.setProperty throws NullPointerException on a null value, so the file must define
        // tibco.home and tibco.admindomain.name.
        System.setProperty("TIBCO_HOME", p);
        System.setProperty("TIBCO_DOMAIN_HOME", p + "/tra/domain");
        p = prop.getProperty("tibco.admindomain.name");
        System.setProperty("TIBCO_DOMAIN_NAME", p);
        initOptions(prop);// must process this flag first, makeDBParam clears the properties
        makeDBParam(prop);
        if (isInternal) {
            StringBuffer tmg = new StringBuffer(512);
            tmg.append("#########\n");
            tmg.append("TIBCO_HOME=" + System.getProperty("TIBCO_HOME").toString());
            tmg.append("\n");
            tmg.append("TIBCO_ADMIN_HOME=" + System.getProperty("TIBCO_ADMIN_HOME"));
            tmg.append("\n");
            tmg.append("TIBCO_DOMAIN_HOME=" + System.getProperty("TIBCO_DOMAIN_HOME"));
            tmg.append("\n");
            tmg.append("TIBCO_DOMAIN_NAME=" + System.getProperty("TIBCO_DOMAIN_NAME"));
            tmg.append("\n#########");
            System.out.println(tmg.toString());
        }
        return true;
    }

    private File parseArgs(String[] args, Properties props) throws Exception {
        File cdata = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Keys are matched by prefix, and the key stored is the text before the first "=". For
            // example, "db.port=1521" stores key "db.port" with value "1521"; an argument with no
            // "=" makes substring(0, -1) throw.
            if (arg.startsWith("bc.repo.db.user") || arg.startsWith("bc.repo.db.password") || arg.startsWith("bc.repo.db.vendor") || arg.startsWith(TOSID)
                    || arg.startsWith(TODB) || arg.startsWith(TOPORT) || arg.startsWith(TOSERVERNAME) || arg.startsWith(OVERRIDE_PERMISSION_IF_EXIST)) {
                int pos = arg.indexOf("=");
                String v = arg.substring(pos + 1);
                // Blanks a value holding "<" or ">" past its first character. For example,
                // "<ORACLE_SID>" has ">" at index 11, so the stored value becomes "".
                if ((v.indexOf("<") > 0) || (v.indexOf(">") > 0)) {
                    v = "";
                }
                props.put(arg.substring(0, pos), v);
            }
            else if (arg.equals("-i")) {
                // Reads the following argument as the value and skips it; a trailing "-i" with
                // nothing after it throws ArrayIndexOutOfBoundsException.
                cdata = new File(args[i + 1]);
                ++i;
            }
            else if (arg.equals("--internal"))
                isInternal = true;
            else if (arg.equals("-t")) {
                String s = args[i + 1];
                ++i;
                // "0,1" adds keys "0" and "1"; only the keys matter, and values are left null.
                String[] ts = StringUtils.split(s, ",");
                for (int j = 0; j < ts.length; ++j) {
                    m_selected.put(ts[j], null);
                }
            }
            else if (arg.equals("-rncfg")) {
                // This flag and the five that follow all store their argument in rncfg, so the
                // last one given wins.
                rncfg = args[i + 1];
                ++i;

            }
            else if (arg.equals("-edicfg")) {
                rncfg = args[i + 1];
                ++i;
            }
            else if (arg.equals("-soapcfg")) {
                rncfg = args[i + 1];
                ++i;
            }
            else if (arg.equals("-cxmlcfg")) {
                rncfg = args[i + 1];
                ++i;
            }
            else if (arg.equals("-ebxmlcfg")) {
                rncfg = args[i + 1];
                ++i;
            }
            else if (arg.equals("-tibxmlcfg")) {
                rncfg = args[i + 1];
                ++i;
            }
        }
        // Runs after the loop so that every key=value pair and flag is collected first; an init
        // file, when present, replaces them.
        if (!loadInitProperties(props)) {
            initOptions(props);// must process this flag first, if need 
            makeDBParam(props);
            initProperties();
        }
        return cdata;
    }

    private void makeDBParam(Properties props) throws Exception {
        String user = props.getProperty("bc.repo.db.user");
        String pwd = props.getProperty("bc.repo.db.password");
        String vendor = props.getProperty("bc.repo.db.vendor");
        String sid = props.getProperty(TOSID);
        String db = props.getProperty(TODB);
        String port = props.getProperty(TOPORT);
        String serverName = props.getProperty(TOSERVERNAME);
        makeDBParamEx(user, pwd, vendor, sid, db, port, serverName, props);
    }

    private void makeDBParamEx(String user, String pwd, String vendor, String sid,
            String db, String port, String serverName, Properties props) throws Exception {
        props.clear();
        String driver = null;
        String url = null;

        if ("oracle".equalsIgnoreCase(vendor)) {
            driver = "tibcosoftwareinc.jdbc.oracle.OracleDriver";
            url = "jdbc:tibcosoftwareinc:oracle://" + serverName + ":" + port + ";SID=" + sid;
        }
        else if ("db2".equalsIgnoreCase(vendor)) {
            driver = "tibcosoftwareinc.jdbc.db2.DB2Driver";
            url = "jdbc:tibcosoftwareinc:db2://" + serverName + ":" + port + ";databaseName=" + db;
        }
        else if ("mysql".equalsIgnoreCase(vendor)) {
            driver = "com.mysql.jdbc.Driver";
            url = "jdbc:mysql://" + serverName + ":" + port + "/" + db;
        }

        else if ("mssql".equalsIgnoreCase(vendor)) {
            driver = "tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver";
            url = "jdbc:tibcosoftwareinc:sqlserver://" + serverName + ":" + port + ";databaseName=" + db;
        }
        else {
            throw new Exception("invalid database vendor " + vendor);
        }
        // Properties rejects null values, so a missing user or password throws
        // NullPointerException here.
        props.put("bc.repo.db.user", user);
        props.put("bc.repo.db.password", pwd);
        props.put("bc.repo.db.url", url);
        props.put("bc.repo.db.driver", driver);
    }

    private void initOptions(Properties props) throws Exception {
        String p = props.getProperty(OVERRIDE_PERMISSION_IF_EXIST, "false");
        // Only "true", in any letter case, enables the override; absent or other values give
        // false.
        sOverridePermissionIfExist = Boolean.parseBoolean(p);
    }

    /**
     * Used only when no init file is given; reads tibco.home and tibco.admindomain.name from
     * system properties, and setProperty throws if either is unset.
     */
    private void initProperties() {
        String p = System.getProperty("tibco.home");
        System.setProperty("TIBCO_HOME", p);
        System.setProperty("TIBCO_DOMAIN_HOME", p + "//tra//domain");
        p = System.getProperty("tibco.admindomain.name");
        System.setProperty("TIBCO_DOMAIN_NAME", p);
    }

    /**
     * Registers a task object under every key, then edits tasks in place. A non-empty selection
     * without EVERYTHING runs unchanged. An empty selection, or one with EVERYTHING, is cleared
     * and refilled from the completion state held by MIUtil.
     */
    private void iniz( File f, Map tasks ) {
        m_ts.put( USERS, new MITask_Users(f) );
        m_ts.put( ROLES, new MITask_Roles(f) );
        m_ts.put( FILES, new MITask_UFiles(f) );

        m_ts.put( INTFS, new MITask_Intfs(f) );  
        m_ts.put( GRMS, new MITask_Grmrs(f) );  
        m_ts.put( CERTS, new MITask_Certs(f) );  
        m_ts.put( HOST, new MITask_Host(f) );
        m_ts.put( SYS, new MITask_Syss(f) );
        m_ts.put( PROPS, new MITask_Props(f) );
        m_ts.put( RTPS, new MITask_Partners(f) );
        // The one task built without the input file.
        m_ts.put( CFGPROPS, new MITask_CfgProps() );

        mUtil = new MIUtil( );
        // Explicit keys such as "0,3" are run as given, with no check of completion state.
        if( tasks.size() != 0 ) {
            if( tasks.containsKey(EVERYTHING) == false ) return;
        }

        boolean everything = tasks.containsKey(EVERYTHING);
        tasks.clear( );
        // Checked before everything, so even an explicit "11" runs nothing once migration is
        // marked completed.
        if( mUtil.isAllCompleted( ) ) {
            MIWriteToReport.printEnd( "No Migration will be proceeded. Migration was marked completed at "+mUtil.completedDate( ) );
        }
        else if( mUtil.is1stTimeMigration( ) || everything ) {
            tasks.put( USERS, null );
            tasks.put( ROLES, null );
            tasks.put( FILES, null );

            tasks.put( INTFS, null );  
            tasks.put( GRMS, null );  
            tasks.put( CERTS, null );  
            tasks.put( HOST, null );
            tasks.put( SYS, null );
            tasks.put( PROPS, null );
            tasks.put( RTPS, null );
            tasks.put( CFGPROPS, null );
        }
        else {
            if( mUtil.isMigUsers( ) == false ) {
                migrateStatement( "admin users" );
                tasks.put( USERS, null );
            }

            if( mUtil.isMigRole( ) == false ) {
                migrateStatement( "Roles" );
                tasks.put( ROLES, null );
            }

            if( mUtil.isMigFiles( ) == false ) {
                migrateStatement( "Uploaded Files" );
                tasks.put( FILES, null );
            }

            if( mUtil.isMigIntfs( ) == false ) {
                migrateStatement( "Interfaces" );
                tasks.put( INTFS, null );
            }

            if( mUtil.isMigGrms( ) == false ) {
                migrateStatement( "Grammar"  );
                tasks.put( GRMS, null );
            }

            if( mUtil.isMigCerts( ) == false ) {
                migrateStatement( "Certificates" );
                tasks.put( CERTS, null );
            }

            if( mUtil.isMigHost( ) == false ) {
                migrateStatement( "Host"  );
                tasks.put( HOST, null );
            }

            if( mUtil.isMigSys( ) == false ) {
                migrateStatement( "System Server" );
                tasks.put( SYS, null );
            }

            if( mUtil.isMigProps( ) == false ) {
                migrateStatement( "BC Properties" );
                tasks.put( PROPS, null );
            }

            if( mUtil.isMigTp( ) == false ) {
                migrateStatement( "Trading Partner" );
                tasks.put( RTPS, null );
            }
            if( mUtil.isMigCfgProps() == false ) {
                migrateStatement( "Protocol Properties" );
                tasks.put( CFGPROPS, null );
            }
        }
    }

    private void migrateStatement( String s ) {
        MIWriteToReport.printHeading0( "Going to migrate "+s+ " ..." );
    }

    /**
     * Passes props to ConfigurationRepository.init, after dropping "Oracle.sid" and possibly
     * completing the JDBC URL, and returns the handle opened for migration. RepositoryException is
     * rethrown as BCObjectModelException; since connect declares no checked exceptions, that type
     * is unchecked.
     */
    private IRepository connect(Properties props) {
        try {
            String oracleSid = (String) props.get("Oracle.sid");
            // remove this oracle related property
            if (oracleSid != null) {
                // Removed so this key is not among the properties passed to
                // ConfigurationRepository.init.
                props.remove("Oracle.sid");
            }
            String initFile = System.getProperty("init.properties");
            // The URL is adjusted only when no init file is in use.
            if (initFile == null) {
                // add a missing sid / databaseName to the url
                String url = (String) props.get("bc.repo.db.url");
                String sqlServerDB = (String) props.get("sqlServer.db");
                if (oracleSid != null || sqlServerDB != null) {
                    // An Oracle URL with no "SID" in any letter case gets ";SID=" plus the sid,
                    // unless the sid is empty or the "<ORACLE_SID>" placeholder. A SQL Server URL
                    // without "databaseName" is treated the same way, with its own placeholder.
                    if (url != null
                            && url.indexOf("jdbc:tibcosoftwareinc:oracle") >= 0 && url.toUpperCase()
                                    .indexOf("SID") < 0) {
                        if (oracleSid != null
                                && oracleSid.length() > 0
                                && !oracleSid.equalsIgnoreCase("<ORACLE_SID>")) {
                            url += ";SID=" + oracleSid;
                            props.put("bc.repo.db.url", url);
                        }
                    }
                    else if (url != null && url.indexOf("jdbc:tibcosoftwareinc:sqlserver") >= 0
                            && url.toLowerCase().indexOf("databasename") < 0) {
                        if (sqlServerDB != null && sqlServerDB.length() > 0
                                && !sqlServerDB.equalsIgnoreCase("<db name>")) {
                            url += ";databaseName=" + sqlServerDB;
                            props.put("bc.repo.db.url", url);
                        }
                    }
                }

            }

            // Prints all properties, including the password, in internal mode.
            if (MIWriteToReport.isInternal)
                System.out.println("connecting to ..." + props.toString());
            ConfigurationRepository.init(props);
            return ConfigurationRepository.dft().openForMigrator(null);

        } catch (RepositoryException e) {
            throw new BCObjectModelException(e);
        }
    }

    // control params
    private String TOSID = "oracle.sid";

    private String TODB = "db";

    private String TOPORT = "db.port";

    private String TOSERVERNAME = "db.serverName";

    private String OVERRIDE_PERMISSION_IF_EXIST = "bc.migrate.overridePermissionIfExist";

    /**
     * Task keys chosen by -t; as a TreeMap it runs tasks in string order of their keys.
     */
    private TreeMap m_selected = new TreeMap( );

    /**
     * Maps each task key to an MITaskBase or IMiscTask; filled by iniz.
     */
    private Map     m_ts = new HashMap( );
    /**
     * Created in iniz and passed to every task's execute call.
     */
    private MIUtil  mUtil = null;

    /**
     * Static so that task classes can read the value parsed from the -*cfg flags.
     */
    static public String   rncfg = null;

    /**
     * Set by --internal; turns on extra console output and is passed to the report writer.
     */
    public boolean  isInternal = false;

    /**
     * Set by initOptions from bc.migrate.overridePermissionIfExist; static so it is read without
     * an instance.
     */
    public static boolean sOverridePermissionIfExist = false;
}
