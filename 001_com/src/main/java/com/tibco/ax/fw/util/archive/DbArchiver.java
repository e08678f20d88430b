/*
 * Runs a command-line archiving job that exports, purges and restores runtime tables by launching
 * database client tools (mysqldump and mysql, bcp and osql, exp, imp and sqlplus, or db2) as child
 * processes. The constructor parses the option tokens into an attribute map and flag fields, then
 * execute walks the plan list, asks each plan for its ordered steps for the chosen vendor and runs
 * the enabled ones. Each step is a list of actions whose templates get a per-protocol clause and
 * numbered placeholders filled from the attributes, sometimes through the scratch file query.bin.
 * A nonzero tool exit stops all remaining work.
 */
package com.tibco.ax.fw.util.archive;

import com.tibco.ax.fw.util.archive.protocols.EDIData;
import com.tibco.ax.fw.util.archive.protocols.ExecutePlan;
import com.tibco.ax.fw.util.archive.protocols.IProtocolData;
import com.tibco.ax.fw.util.archive.protocols.tibEDIData;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both as the job driver and as the plan named BC in its own plan list; getCommandActions
 * fills the instance maps mActions and mParams, which getSql and replacer later read through the
 * same fields.
 */
public class DbArchiver implements IArchiver, IProtocolData
{
 
    /***********
     * MS SQL  *
     ***********/
     public static final String MSSQL_EXPORT_AUDIT="mssql-export-audit";
     /**
      * Step keys: each names one step listed by getCommandActions and is also the key under which
      * the matching setup method stores that step's action list and its parameter names.
      */
     public static final String MSSQL_RESTORE_AUDIT_WITH_TXN="mssql-restore-audit";
     public static final String MSSQL_EXPORT_NR="mssql-export-nr";
     public static final String MSSQL_RESTORE_NR_WITH_TXN="mssql-restore-nr";
     public static final String MSSQL_DELETE_TXN="mssql-delete-txn";
     public static final String MSSQL_EXPORT_UAAT="mssql-export-uaat";
     public static final String MSSQL_RESTORE_UAAT="mssql-restore-uaat";
     public static final String MSSQL_DELETE_UAAT="mssql-delete-uaat";

    /***********
     * MySQL   *
     ***********/
     public static final String MYSQL_EXPORT_AUDIT="mysql-export-audit";
     /**
      * Every value carries a vendor prefix, so keys never clash even though each vendor's setup
      * writes into the same two maps.
      */
     public static final String MYSQL_RESTORE_AUDIT_WITH_TXN="mysql-restore-audit";
     public static final String MYSQL_EXPORT_NR="mysql-export-nr";
     public static final String MYSQL_RESTORE_NR_WITH_TXN="mysql-restore-nr";
     public static final String MYSQL_DELETE_TXN="mysql-delete-txn";
     public static final String MYSQL_EXPORT_UAAT="mysql-export-uaat";
     public static final String MYSQL_RESTORE_UAAT="mysql-restore-uaat";
     public static final String MYSQL_DELETE_UAAT="mysql-delete-uaat";

    
    /***********
     * Oracle  *
     ***********/
    public static final String ORACLE_EXPORT_AUDIT="oracle-export-audit";
    public static final String ORACLE_RESTORE_AUDIT_WITH_TXN="oracle-restore-audit";
    public static final String ORACLE_EXPORT_NR="oracle-export-nr";
    public static final String ORACLE_RESTORE_NR_WITH_TXN="oracle-restore-nr";
    public static final String ORACLE_DELETE_TXN="oracle-delete-txn";
    public static final String ORACLE_EXPORT_UAAT="oracle-export-uaat";
    public static final String ORACLE_RESTORE_UAAT="oracle-restore-uaat";
    public static final String ORACLE_DELETE_UAAT="oracle-delete-uaat";

    /***********
     * DB2     *
     ***********/
    public static final String DB2_EXPORT_AUDIT="db2-export-audit";
    public static final String DB2_RESTORE_AUDIT_WITH_TXN="db2-restore-audit";
    public static final String DB2_EXPORT_NR="db2-export-nr";
    public static final String DB2_RESTORE_NR_WITH_TXN="db2-restore-nr";
    public static final String DB2_DELETE_TXN="db2-delete-txn";
    public static final String DB2_EXPORT_UAAT="db2-export-uaat";
    public static final String DB2_RESTORE_UAAT="db2-restore-uaat";
    public static final String DB2_DELETE_UAAT="db2-delete-uaat";

    // plan name
    private final static String PLANNAME="BC";

    /**
     * Scratch file for a generated DB2 script, sqlplus script or exp parameter file; it is written
     * at mLocalDir, deleted after every action that exits with 0, and marked for deletion at JVM
     * exit by preconfig.
     */
    private static final String    QUERYFILE      ="query.bin";
    /**
     * Subdirectory of the working directory that holds every dump file, each named RESULTPRFX plus
     * '.' plus an extension, for example exp/bcdbexp.txndata.
     */
    private static final String    EXPSUBDIR      ="exp";
    /**
     * Static so main can still log an exception thrown from the constructor; preconfig creates it
     * before anything else logs.
     */
    private static ArchiveLogger   mTrace;
    /**
     * Absolute working directory with forward slashes and a trailing slash, for example D:\arch
     * becomes D:/arch/, so file names can be appended directly.
     */
    private static String          mLocalDir;
    /**
     * Dump file extensions; an export and its matching restore are built with the same one, so the
     * restore reads exactly the file the export wrote.
     */
    private static final String    EXT_MSGDATA    ="msgdata";
    private static final String    EXT_TXNDATA    ="txndata";
    private static final String    EXT_MSGBINDATA ="msgbindata";
    private static final String    EXT_ALERTDATA  ="alertdata";
    private static final String    EXT_RESENDDATA ="resenddata";

    /**
     * Extensions for the NR tables, one for each table the NR export step dumps.
     */
    private static final String    EXT_NRMSGDATA  ="nrmsgdata";
    private static final String    EXT_NRTXNDATA  ="nrtxndata";
    private static final String    EXT_NRBINDATA  ="nrbindata";
    private static final String    EXT_NREDCREDDATA ="nredcreddata";
    private static final String    EXT_NRSIGCREDDATA ="nrsigcreddata";
    private static final String    EXT_NRSIGNDATA ="nrsigndata";
    private static final String    EXT_NRVALIDATA ="nrvalidata";

    /**
     * Extensions for the two UAAT tables, log and detail.
     */
    private static final String    EXT_UAATLOGDATA  ="uaatlogdata";
    private static final String    EXT_UAATDETAILDATA  ="uaatdetaildata";

    /**
     * Plans run in the order config adds them, with this object first.
     */
    private PlanList               mPlanList=new PlanList();
    
    /**
     * Everything happens during construction: config must complete first because execute reads the
     * vendor, flags, attributes and plan list that config sets.
     */
    public DbArchiver(String[] args) throws Exception {
        config(args);
         
        execute();
    }

    /**
     * execute compares this name with each plan's name to tell this plan apart from the
     * protocol-specific ones.
     */
    public String getName()
    {
         return PLANNAME;
    }

    /**
     * Builds the ordered step list for the -dbvendor value: it first runs that vendor's setup
     * method, which rebuilds every action and stores the action lists and parameter names in
     * mActions and mParams, then lists the eight steps together with the condition under which
     * each one runs.
     */
    public ExecutePlan getCommandActions(String vendor) throws Exception
    {
        // Raw Vector of CommandInfo; execute casts each element back.
        Vector cmds=new Vector();

        if ("mysql".equals(vendor)) {
            setupMySQLActions();
            // Steps run in list order: both exports, then both restores, then the purge of the
            // source rows, then the same for UAAT. Because a nonzero tool exit stops everything, a
            // failed export leaves the source rows in place. Exports and purges depend on
            // DOEXPORT, restores on DOIMPORT; for example with -doonly import only the restore
            // steps are enabled.
            cmds.add(new CommandInfo(MYSQL_EXPORT_AUDIT, "Export Audit", DOEXPORT));
            cmds.add(new CommandInfo(MYSQL_EXPORT_NR, "Export NR", DOEXPORT));
            cmds.add(new CommandInfo(MYSQL_RESTORE_AUDIT_WITH_TXN, "Restore Audit", DOIMPORT));
            cmds.add(new CommandInfo(MYSQL_RESTORE_NR_WITH_TXN, "Restore NR", DOIMPORT));
            // A purge needs DOEXPORT true and NODELETEONEXPORT false, so -no_delete_on_export true
            // keeps the source rows even when exporting.
            cmds.add(new CommandInfo(MYSQL_DELETE_TXN, "Purge Source", DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(MYSQL_EXPORT_UAAT, "Export UAAT", DOEXPORT));
            cmds.add(new CommandInfo(MYSQL_DELETE_UAAT, "Purge UAAT", DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(MYSQL_RESTORE_UAAT, "Restore UAAT", DOIMPORT));
        }
        else if ("mssql".equals(vendor))
        {
            // The other vendors list the same eight steps in the same order; only the keys, and so
            // the action lists looked up later, differ.
            setupMSSQLActions();
            cmds.add(new CommandInfo(MSSQL_EXPORT_AUDIT, "Export Audit", DOEXPORT));
            cmds.add(new CommandInfo(MSSQL_EXPORT_NR, "Export NR", DOEXPORT));
            cmds.add(new CommandInfo(MSSQL_RESTORE_AUDIT_WITH_TXN, "Restore Audit", DOIMPORT));
            cmds.add(new CommandInfo(MSSQL_RESTORE_NR_WITH_TXN, "Restore NR", DOIMPORT));
            cmds.add(new CommandInfo(MSSQL_DELETE_TXN, "Purge Source", DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(MSSQL_EXPORT_UAAT, "Export UAAT", DOEXPORT));
            cmds.add(new CommandInfo(MSSQL_DELETE_UAAT, "Purge UAAT", DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(MSSQL_RESTORE_UAAT, "Restore UAAT", DOIMPORT));
        }
        else if ("oracle".equals(vendor))
        {
            setupOracleActions();
            cmds.add(new CommandInfo(ORACLE_EXPORT_AUDIT, "Export Audit", DOEXPORT));
            cmds.add(new CommandInfo(ORACLE_EXPORT_NR, "Export NR", DOEXPORT));
            cmds.add(new CommandInfo(ORACLE_RESTORE_AUDIT_WITH_TXN, "Restore Audit", DOIMPORT));
            cmds.add(new CommandInfo(ORACLE_RESTORE_NR_WITH_TXN, "Restore NR", DOIMPORT));
            cmds.add(new CommandInfo(ORACLE_DELETE_TXN, "Purge Source",  DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(ORACLE_EXPORT_UAAT, "Export UAAT", DOEXPORT));
            cmds.add(new CommandInfo(ORACLE_DELETE_UAAT, "Purge UAAT",  DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(ORACLE_RESTORE_UAAT, "Restore UAAT", DOIMPORT));
        }
        else if ("db2".equals(vendor))
        {
            setupDb2Actions();
            cmds.add(new CommandInfo(DB2_EXPORT_AUDIT, "Export Audit", DOEXPORT));
            cmds.add(new CommandInfo(DB2_EXPORT_NR, "Export NR", DOEXPORT));
            cmds.add(new CommandInfo(DB2_RESTORE_AUDIT_WITH_TXN, "Restore Audit", DOIMPORT));
            cmds.add(new CommandInfo(DB2_RESTORE_NR_WITH_TXN, "Restore NR", DOIMPORT));
            cmds.add(new CommandInfo(DB2_DELETE_TXN, "Purge Source", DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(DB2_EXPORT_UAAT, "Export UAAT", DOEXPORT));
            cmds.add(new CommandInfo(DB2_DELETE_UAAT, "Purge UAAT", DOEXPORT && !NODELETEONEXPORT));
            cmds.add(new CommandInfo(DB2_RESTORE_UAAT, "Restore UAAT", DOIMPORT));

        }

        // An unrecognised or null vendor reaches here with no steps, and the maps then hold only
        // what earlier setup calls put in them.
        return new ExecutePlan(cmds, mActions, mParams);
    }

    /**
     * Drives the run: checks that the vendor tools can be launched, logs the settings, then for
     * each plan takes its step list and its own action and parameter maps and runs every enabled
     * step. Exceptions all end in the catch below, which logs them instead of passing them on.
     */
    private void execute() throws Exception
    {
        try
        {
            mTrace.info(
                   "Starting BusinessConnect Runtime Data Archiving with Database Type '"+mVendor+"'...");
            
            // Fails fast before any data moves: a tool that cannot be started throws here and the
            // catch logs it.
            checkClient(mVendor);
                  
            listAtts();
            // Plan names given with -special, used below to decide which protocol plans run.
            HashMap specials=getSpecialTasks();
            
            for(int pi=0; pi<mPlanList.size(); ++pi) {
                IProtocolData pd=mPlanList.get(pi);
                // This plan is skipped when -specialonly is true; every other plan runs only if
                // its name was listed in -special. For example -special "A, B" with -specialonly
                // false runs BC plus the plans named A and B, while -specialonly true runs just A
                // and B.
                if((PLANNAME.equals(pd.getName()) && PROTSPECONLY) || 
                   (!PLANNAME.equals(pd.getName()) && specials.get(pd.getName())==null)) {
                    mTrace.info("Skipping Archive Plan '"+pd.getName()+"'...");
                    continue;
                }

                // Swapping in the plan's own maps matters: getSql and replacer read mActions and
                // mParams, so each plan's steps are looked up in the maps that plan returned.
                ExecutePlan ep=pd.getCommandActions(mVendor);
                Vector cl=ep.getCommandList();
                mActions=ep.getActions();
                mParams=ep.getParams();

                for(int ci=0; ci<cl.size(); ++ci) {
                    CommandInfo c=(CommandInfo)cl.get(ci);
                    // Disabled steps are only logged; getCommandActions decides which ones are
                    // enabled.
                    if(c.isOk()) {
                        mTrace.info("Executing '"+c.getDescription()+"'...");
                        executeCommand(c.getCommand());
                    }
                    else {
                        mTrace.info("Skipping '"+c.getDescription()+"'...");
                    }
                }
            }
        }
        catch (Exception e) {
            // Reached on the first failure, including a nonzero exit thrown by executeCommand, so
            // later steps and plans never run; logging it as an error sets the flag the finally
            // block tests.
            mTrace.error("Error during archiving: "+e.getMessage());
        }
        finally {
            // The summary depends only on whether anything was logged as an error, which includes
            // getTS parse failures and, in debug mode, stderr output of non-oracle tools.
            if(mTrace.isError()) {
                mTrace.info("Error(s) have occured during archiving. "+
                        (!DEBUG?"Setting the DEBUG parameter to 'true' can provide more information. ":
                            "The error.txt and log.txt files may provide more details. "));
            }
            else {
                mTrace.info("Archiving process completed successfully.");
            }
        }
    }

    /**
     * Runs every action of one step in order, one child process at a time. Each action's text is
     * finished by getSql, checked against the dump directory, turned into a runnable command by
     * prepareForExecute and started; the caller's loop only continues if this returns normally.
     */
    private void executeCommand(String command_mode) throws Exception{
        Runtime rt=Runtime.getRuntime();
        // Placeholders are filled here, so the action texts are final from this point on.
        Vector commands=getSql(command_mode);
        for(int i=0; i<commands.size(); ++i) {
            ActionInfo ai=(ActionInfo)commands.get(i);
            // Throws before launch if an export would overwrite a dump or a restore has no dump to
            // read.
            checkDump(ai);
            String qs=prepareForExecute(ai, command_mode);
            String[] args=null;
            // Only mysql commands get an argument array, so a quoted --where, --execute or -e
            // value reaches the tool as a single argument; other vendors go through the string
            // form.
            if("mysql".equals(mVendor)) {
                args=buildArgs(qs);
            }
            
            // With a null array the string form is used, which splits the command purely on
            // whitespace.
            Process p=args==null?rt.exec(qs):rt.exec(args);
            // Both streams are drained on background threads so the child does not stall on a full
            // pipe. For oracle, stderr is logged as info and never marks the run as failed; for
            // the other vendors stderr output counts as an error, though only when DEBUG is set,
            // since the readers log nothing otherwise.
            if("oracle".equals(mVendor)) {
                new OutputReader(p.getInputStream(), false, i);
                new OutputReader(p.getErrorStream(), false, i);
            }
            else {
                new OutputReader(p.getInputStream(), false, i);
                new OutputReader(p.getErrorStream(), true, i);
            }
            
            // Blocks until the tool ends; only its exit code decides success.
            p.waitFor();
            int retval=p.exitValue();
            // The message names the step key, the action's dump extension and the exit code, for
            // example "... unit: mysql-export-audit [msgdata] [2]".
            if(retval!=0){
                throw new RuntimeException("Error reported in unit: "+command_mode+" ["+ai.mExt+"] ["+retval+"]");
            }
            // Reached only after exit code 0, so after a failed action query.bin stays in place
            // until the JVM exits.
            cleanUp();
        }
    }
    
    /**
     * Splits a command line into an argument array, keeping one quoted part whole, and returns
     * null when there is no quote or parsing fails. Backslash-quote pairs are looked for first:
     * then the whole space-delimited token around them stays one argument, escapes included.
     * Otherwise the text between the first and last plain quote becomes one argument without the
     * quotes, so mysql --user u -e "source /a/f" gives [mysql, --user, u, -e, source /a/f].
     */
    private String[] buildArgs(String qs) {
        Vector params=new Vector();
        try {
            // Positions of the first and last backslash-quote pair, the form the oracle query=
            // parameter uses.
            int idx1=qs.indexOf("\\\"");
            int idx2=qs.lastIndexOf("\\\"");
            
            String quoted=null;
            if(idx1>-1 && idx2>-1) {
                // Moves the start back to the space before the token holding the first escaped
                // quote, so a token like query=\"where ...\" is kept whole, prefix included.
                idx1=qs.substring(0, idx1).lastIndexOf(" ");
                // When no space follows the last escaped quote, the token runs to the end of the
                // string.
                idx2=qs.substring(idx2).indexOf(" ");
                if(idx2==-1) idx2=qs.length();
                quoted=qs.substring(idx1+1, idx2);
            }
            else {
                // Plain quotes: the part between the first and last quote becomes the argument,
                // with the quotes dropped.
                idx1=qs.indexOf("\"");
                idx2=qs.lastIndexOf("\"");
                if(idx1>-1 && idx2>-1) quoted=qs.substring(idx1+1, idx2);
            }

            String param=null;
            // No quotes at all: the caller then uses the string form.
            if(quoted==null) return null;

            // In the plain-quote case idx1 is the quote itself, so these tokens stop just before
            // it; in the escaped case it is the space before the quoted token.
            StringTokenizer st=new StringTokenizer(qs.substring(0, idx1));
            while(st.hasMoreTokens()) {
                param=st.nextToken();
                params.add(param);
            }

            // Added as one element with its inner spaces kept, so the tool sees the whole clause
            // as one argument.
            params.add(quoted);
            
            // Remaining tokens after the closing position; Math.min keeps the start inside the
            // string when the closing mark is the last character.
            st=new StringTokenizer(qs.substring(Math.min(idx2+1,qs.length())));
            while(st.hasMoreTokens()) {
                param=st.nextToken();
                params.add(param);
            }
        }
        catch (Exception e) {
            // Any index error also gives null, which executeCommand treats as a request for the
            // string form.
            return null;
        }
        return (String[])params.toArray(new String[0]);
    }
    
    /**
     * Any system whose os.name lacks "windows" counts as Unix; an absent property counts as not
     * Unix, which selects the Windows command forms.
     */
    private boolean isUnix() {
        String os = System.getProperty("os.name");
        if (os != null){
            return ((os.toLowerCase().indexOf("windows") < 0));
        }
        return false;
    }

    /**
     * QUERYFILE is relative here, so it resolves against the working directory, the same one
     * mLocalDir names.
     */
    private void cleanUp() {
        File f=new File(QUERYFILE);
        if(f.exists()) f.delete();
    }

    /**
     * Guards the dump directory before each action; actions with no extension, the purges, are not
     * checked. An export refuses to overwrite exp/bcdbexp.<ext> unless -overwrite is true, and a
     * restore requires that file to exist, so restores depend on an export having run in the same
     * directory.
     */
    private void checkDump(ActionInfo ai) {
        if(ai.mExt==null) return;
        File f=new File(EXPSUBDIR+File.separator+RESULTPRFX+"."+ai.mExt);
        // For example a second export run with -overwrite false stops at the first action whose
        // dump file from the earlier run is still present.
        if(f.exists() && "exp".equals(ai.mOpr) && !OVERWRITE ) {
            throw new RuntimeException("Archived data found under "+mLocalDir +EXPSUBDIR+ 
                " with '"+RESULTPRFX+"...'. Either specify 'true' for 'OVERWRITE' or remove the existing temporary archive data."); 
        }
        // A restore-only run with -doonly import therefore needs the exp directory left by a
        // previous export.
        if(!f.exists() && "imp".equals(ai.mOpr)) {
            throw new RuntimeException("Import data was not found under "+mLocalDir +EXPSUBDIR+
                " with '"+RESULTPRFX+"."+ai.mExt+"'. Verify that the export process has completed successfully.");
        }
    }
    
    /**
     * Sets up the working-directory state before parsing: mLocalDir, the logger writing into that
     * directory, the JVM-exit deletion of query.bin and the exp subdirectory. The run stops with
     * exit status 1 unless exactly 44 tokens are given, which is 22 option-value pairs, the number
     * of options config recognises; empty values must be passed as "".
     */
    static private void preconfig(String[] args) {
        String ldpath=System.getProperty("user.dir");
        File ld=new File(ldpath);
        // Backslashes become slashes so the paths built later can use "/" on every system, for
        // example D:\arch\ becomes D:/arch/.
        mLocalDir=(ld.getAbsolutePath()+File.separator).replaceAll("\\\\", "/");
        mTrace=new ArchiveLogger(ld);
        if(args==null || args.length!=44) {
            mTrace.info(
                   "Please verify that the script parameters are all set, use \"\" for empty values. "+args.length);
            System.exit(1);
        }
        File qf = new File(mLocalDir+QUERYFILE);
        // The scratch file is removed at JVM exit even if an action fails before cleanUp runs.
        qf.deleteOnExit();
        File sf=new File(EXPSUBDIR);
        boolean subok=true;
        // mkdir creates only this last level; the working directory itself already exists.
        if(!sf.exists()) subok=sf.mkdir();
        if(!subok) throw new RuntimeException("Folder cannot be created under '"+ld.getAbsolutePath()+"'.");
         
    }

    /**
     * Parses the options, then derives the flags, default time bounds, placeholder masks,
     * executable directory, final-status table and selected protocols, and finally builds the plan
     * list. The order matters: mFinalMap must be filled before getCompleteList, and DOEXPORT and
     * DOIMPORT must be set before the protocol plans are constructed with them.
     */
    private void config(String[] args)
    {
        preconfig(args); 
        int pos=0;
        try {
            // Each recognised option consumes the next token as its value through ++pos, and the
            // pos++ at the end of the loop moves past that value.
            while (pos < args.length){
                if ("-protocol".equals(args[pos])){
                    // A missing value after the last token raises an index error, which the catch
                    // below turns into exit status 1.
                    attput("-protocol", args[++pos]); 
                }
                else if ("-fromowner".equals(args[pos])){
                    attput("-fromowner", args[++pos]); 
                }
                else if ("-fromuser".equals(args[pos])){
                    attput("-fromuser", args[++pos]); 
                }
                else if ("-frompwd".equals(args[pos])){
                    attput("-frompwd", args[++pos]); 
                }
                else if ("-fromsvr".equals(args[pos])){
                    attput("-fromsvr", args[++pos]); 
                }
                else if ("-fromdb".equals(args[pos])){
                    attput("-fromdb", args[++pos]); 
                }
                else if ("-toowner".equals(args[pos])){
                    attput("-toowner", args[++pos]); 
                }
                else if ("-touser".equals(args[pos])){
                    attput("-touser", args[++pos]); 
                }
                else if ("-topwd".equals(args[pos])) {
                    attput("-topwd", args[++pos]);
                }
                else if ("-tosvr".equals(args[pos])) {
                    attput("-tosvr", args[++pos]); 
                }
                else if ("-todb".equals(args[pos])) {
                    attput("-todb", args[++pos]); 
                }
                else if("-before".equals(args[pos])) {
                    // Stored as a Timestamp when the text parses as yyyy-MM-dd HH:mm:ss, otherwise
                    // as the raw text.
                    attput("-before",getTS(args[++pos]));
                }
                else if("-after".equals(args[pos])) {
                    attput("-after",getTS(args[++pos]));
                }

                else if ("-dbvendor".equals(args[pos])) {
                    // The vendor is kept in a field rather than in the attribute map; the check
                    // after the loop limits it to the four supported values.
                    mVendor=args[++pos];
                }
                
                else if ("-executabledir".equals(args[pos])) {
                    // Normalised after the loop.
                    EXECDIR=args[++pos];
                }
                else if ("-no_delete_on_export".equals(args[pos])) {
                    // Boolean options are true only for the text "true" in any letter case; any
                    // other value, including "", means false.
                    NODELETEONEXPORT=args[++pos].toLowerCase().equals("true");
                }
                else if ("-onlycompleted".equals(args[pos])) {
                    DOONLYCOMPLETED=args[++pos].toLowerCase().equals("true");
                }
                else if ("-debug".equals(args[pos])) {
                    DEBUG=args[++pos].toLowerCase().equals("true");
                }
                else if ("-overwrite".equals(args[pos])) {
                    OVERWRITE=args[++pos].toLowerCase().equals("true");
                }
                else if ("-special".equals(args[pos])) {
                    PROTSPEC=args[++pos];
                }
                else if ("-doonly".equals(args[pos])) {
                    // Lower-cased and trimmed so that "Export " matches "export" below.
                    DOONLY=args[++pos].toLowerCase().trim();
                }
                else if ("-specialonly".equals(args[pos])) {
                    PROTSPECONLY=args[++pos].toLowerCase().equals("true");
                }
                else {
                    // An unknown option stops the run with status 1 after printing the option.
                    System.out.println("Unknown option: " + args[pos]);
                    usage();
                    System.exit(1);
                }
                pos++;
            }
        }
        catch (Exception e) {
            // Reached when parsing throws, for example when an option is the last token and has no
            // value.
            usage();
            System.exit(1);
        }
        
        // A vendor other than mysql, mssql, oracle or db2 stops the run; the comparison is
        // case-sensitive, so "Oracle" is rejected.
        if(mVendor!=null && !"db2".equals(mVendor) && !"oracle".equals(mVendor) && !"mssql".equals(mVendor) && !"mysql".equals(mVendor)) 
        {
            mTrace.info("Unknown database type is specified: "+mVendor);
            System.exit(1);
        }

        //import and/or export?
        DOEXPORT=ONLYEXPORT.equals(DOONLY) || "".equals(DOONLY);
        // Together with the line above: "export" enables only exports and purges, "import" only
        // restores, "" both; any other value enables neither, so every step is skipped.
        DOIMPORT=ONLYIMPORT.equals(DOONLY) || "".equals(DOONLY);
        

        //process before / after
        if(att("-before")==null) {
            // Default upper bound when -before was not given, stored as a Timestamp like a parsed
            // value so both bounds render the same way.
            attput("-before", getTS("2029-12-31 23:59:59"));
        }
        if(att("-after")==null) {
            // Default lower bound when -after was not given.
            attput("-after", getTS("1970-01-01 00:00:00"));
        }

        // Mask values the replacer recognises: a placeholder whose parameter maps to one of these
        // is filled with the current action's dump path, dump directory or dump file name instead
        // of the mask.
        attput("-resultfile",RESULTFILEMASK);
        attput("-resultfiledir", RESULTFILEDIRMASK);
        attput("-resultfilebase", RESULTFILEBASEMASK);
        
        // Empty means the tools are found through the system search path; otherwise the directory
        // must exist and becomes an absolute, slash-separated prefix ending in a slash, for
        // example C:\db\bin becomes C:/db/bin/.
        if(EXECDIR==null || EXECDIR.trim().equals("")) {
            EXECDIR="";
        }
        else {
            File exedir=new File(EXECDIR);
            if(!exedir.exists()) throw new RuntimeException("Executable path was specified but it does not exist: "+exedir.getAbsolutePath()+".");
            EXECDIR=(exedir.getAbsolutePath()+File.separator).replaceAll("\\\\", "/");
        }

        // Each entry maps a protocol name to the SQL list of status values that count as final for
        // it; replacer puts the list into an IN clause when -onlycompleted is true, and the keys
        // are the names -protocol accepts.
        mFinalMap.put("EZComm", "'COMPLETED','ERROR','ERROR TRANSPORT','ERROR SECURITY'");
        
        // The EDI-style names each hold their own copy of the same list, so a change to that
        // status set has to be repeated in every one of these entries.
        mFinalMap.put("EDI-X12", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH " +
            "ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR'," +
            "'DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR" +
            " SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("EDI-EDIFACT", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS'," +
            "'ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED'," +
            "'ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY'," +
            "'ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("EDI-TRADACOMS", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS'," +
            "'ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED'," +
            "'ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY'," +
            "'ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");

        
        mFinalMap.put("EDI-Gateway", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS'," +
            "'ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR'," +
            "'ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY'," +
            "'ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("EDI-TEXT", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("X12", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("EDIFACT", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("TRADACOMS", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("Gateway", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
        mFinalMap.put("TEXT", "'COMPLETED','COMPLETED WITH ERRORS','ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS','ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION','WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR','ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION','ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT','RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION','ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'");
        
       
        mFinalMap.put("RosettaNet", "'COMPLETED','ERROR','EXPIRED'");
        
        mFinalMap.put("SOAP", "'COMPLETED','ERROR','COMPLETED_WITH_ERROR'");
        
        mFinalMap.put("PartnerSelfService", "'COMPLETED','ERROR'");
        
        mFinalMap.put("BCRemote", "'COMPLETED','ERROR'");
        
        mFinalMap.put("cXML", "'COMPLETED','ERROR','CANCELED'");
        
        mFinalMap.put("ebXML", "'COMPLETED','ERROR','CANCELED'");
        
        mFinalMap.put("CMI", "'REQ_COMPLETED','COMPLETED','COMPLETED WITH ERRORS', 'ERROR'");

        mFinalMap.put("SFWS", "'COMPLETED','ERROR'");

        mFinalMap.put("MFT", "'SUCCESS','COMPLETED','ERROR','CANCELED'");

        mFinalMap.put("MFTX_DataTransfer", "'COMPLETED','ERROR'");
        mFinalMap.put("MFTX_Hosted", "'COMPLETED','ERROR'");


        // Resolved from -protocol into a map of protocol name to status list; an empty or unknown
        // name throws here, and main logs it.
        PROTOASSOC=getCompleteList(att("-protocol"));

        // This plan first, then the two protocol plans, each built with the flags derived above so
        // they enable and disable the same kinds of steps.
        mPlanList.addPlan(this);
        mPlanList.addPlan(new EDIData(NODELETEONEXPORT, DOEXPORT, DOIMPORT));
        mPlanList.addPlan(new tibEDIData(NODELETEONEXPORT, DOEXPORT, DOIMPORT));
    }

    /**
     * Reads an attribute as text; non-string values such as the Timestamps from getTS come back
     * through toString, which always includes fractional seconds, at least ".0". That form is what
     * the oracle templates parse with their .FF mask. Returns null only when the attribute was
     * never set.
     */
    String att(String name) {
        Object o=mAttributes.get(name);
        return o==null?null:(o instanceof String?(String)o:o.toString()) ;
    }
    
    /**
     * Stores any value; att converts it back to text on every read.
     */
    void attput(String name, Object val) {
        mAttributes.put(name, val);
    }
    
    
    /**
     * Logs only the settings that are non-empty; the flags are always shown.
     */
    private void listAtts() {
        mTrace.info("Provided Export / Import parameters:");
        if(att("-protocol")!=null && !"".equals(att("-protocol"))) mTrace.info("Protocol    : "+att("-protocol"));
        if(mVendor!=null && !"".equals(mVendor)) mTrace.info("DB Type     : "+mVendor);
        if(att("-fromowner")!=null && !"".equals(att("-fromowner"))) mTrace.info("From Owner  : "+att("-fromowner"));
        if(att("-fromuser")!=null && !"".equals(att("-fromuser"))) mTrace.info("From User   : "+att("-fromuser"));
        // Passwords are never written, whatever their value.
        mTrace.info("From Pwd    : *****");
        if(att("-fromsvr")!=null && !"".equals(att("-fromsvr"))) mTrace.info("From Svr    : "+att("-fromsvr"));
        if(att("-fromdb")!=null && !"".equals(att("-fromdb"))) mTrace.info("From DB Name: "+att("-fromdb"));
        if(att("-toowner")!=null && !"".equals(att("-toowner"))) mTrace.info("To Owner    : "+att("-toowner"));
        if(att("-touser")!=null && !"".equals(att("-touser"))) mTrace.info("To User     : "+att("-touser"));        
        mTrace.info("To Pwd      : *****");
        if(att("-tosvr")!=null && !"".equals(att("-tosvr"))) mTrace.info("To Svr      : "+att("-tosvr"));
        if(att("-todb")!=null && !"".equals(att("-todb"))) mTrace.info("To DB Name  : "+att("-todb"));
        if(att("-before")!=null && !"".equals(att("-before"))) mTrace.info("Before      : "+att("-before"));
        if(att("-after")!=null && !"".equals(att("-after"))) mTrace.info("After       : "+att("-after"));        
        if(EXECDIR!=null && !"".equals(EXECDIR)) mTrace.info("Exec Dir    : "+EXECDIR);
        mTrace.info("Overwrite     : "+OVERWRITE);
        mTrace.info("No Delete     : "+NODELETEONEXPORT);
        mTrace.info("Only Completed: "+DOONLYCOMPLETED);
        mTrace.info("Debug         : "+DEBUG);
        mTrace.info("Do Only       : "+DOONLY);
        mTrace.info("Special       : "+PROTSPEC);
        mTrace.info("Special Only  : "+PROTSPECONLY+"\r\n");
    }

    /**
     * Entry point; an exception escaping the constructor is written both to log.txt with the
     * console and to error.txt.
     */
    public static void main(String[] args)
    {
        try {
            new DbArchiver(args);
        } catch (Exception e) {
            String msg=("Exception: " + e.getMessage());
            mTrace.info(msg);
            mTrace.error(msg);
        }
    }

    /**
     * Prints nothing; config still exits with status 1 after calling it.
     */
    public void usage()
    {
    }
    
    /**
     * Turns the comma-separated -special value into a set of trimmed plan names, held as map keys
     * with empty values, since only presence is tested. An empty or absent value gives an empty
     * map, so no protocol plan runs.
     */
    private HashMap getSpecialTasks() {
        HashMap spec=new HashMap();
        if(PROTSPEC==null || "".equals(PROTSPEC)) return spec;
        StringTokenizer st=new StringTokenizer(PROTSPEC, ",");
        while(st.hasMoreTokens()) {
            spec.put(st.nextToken().trim(), "");
        }
        return spec;
    }

    /**
     * Returns the actions stored under a step key with their final command text: each action's
     * template is replaced in place by the filled-in text, prefixed with EXECDIR unless the action
     * is marked bDump, whose text prepareForExecute wraps itself. The setup methods build new
     * action objects on each getCommandActions call, so each step starts from fresh templates.
     */
    private Vector getSql(String mode){
        Vector sqls=new Vector();
        Vector actions=(Vector)mActions.get(mode);
        for(int i=0; i<actions.size(); ++i) {
            ActionInfo sql=(ActionInfo)actions.get(i);
            if(sql!=null) {
                // For example with EXECDIR /opt/bin/ a mysql action becomes /opt/bin/mysqldump
                // --user ..., while DB2 actions stay bare because they are written into query.bin.
                sql.mAction=(sql.bDump?"":EXECDIR)+replacer(sql, (String[])mParams.get(mode));
                sqls.add(sql);
            }
        }
        
        return sqls;
    }

    // expands the ##>...<## protocol clause per protocol, then fills the numbered %%n%% placeholders
    private String replacer(ActionInfo sql, String[] with)
    {
        String currwith=null;
        Map cmap=PROTOASSOC;
        // Works on a copy of the action's current text.
        StringBuffer source=new StringBuffer(sql.mAction);
        // Greedy and single-line, so it spans from the first ##> to the last <## on the line; each
        // template has at most one such clause, and templates without the markers, the UAAT ones,
        // get no protocol filter at all.
        Pattern scpat=Pattern.compile("##>.*<##");
        Matcher scm=scpat.matcher(source);
        Pattern ptn_prot=Pattern.compile("%%P%%");
        Pattern ptn_clst=Pattern.compile("%%C%%");
        StringBuffer newclause=new StringBuffer();
        // Only the first clause found is expanded.
        if(scm.find()) {
            // The clause body without its markers; this same body is copied once for each selected
            // protocol.
            StringBuffer base=new StringBuffer(source.substring(scm.start()+CLAUSE_LEFT.length(), 
                scm.end()-CLAUSE_RIGHT.length()));
            StringBuffer tsource=new StringBuffer();
            // One copy per protocol; HashMap order decides the order of the ORs, which does not
            // change which rows match.
            Iterator it=cmap.keySet().iterator();
            while(it.hasNext()) {
                String pr=(String)it.next();
                // With -onlycompleted true a row must carry one of the protocol's final statuses;
                // otherwise LIKE '%' matches any non-null status.
                String cl=DOONLYCOMPLETED ? "IN ("+(String)cmap.get(pr)+")" : "LIKE '%'";
                StringBuffer clause=new StringBuffer();
                StringBuffer temp=new StringBuffer();
                Matcher protmatch=ptn_prot.matcher(base);
                // Only the first %%P%% and %%C%% in the body are replaced; each template has at
                // most one of each, and the NR templates have no %%C%% at all, so they ignore
                // -onlycompleted.
                if (protmatch.find()) {
                    protmatch.appendReplacement(clause, pr);
                }
                protmatch.appendTail(clause);
                Matcher clstmatch=ptn_clst.matcher(clause);
                if(clstmatch.find()) {
                    clstmatch.appendReplacement(temp, cl);
                }
                clstmatch.appendTail(temp);
                clause=temp;
                // For example protocols EZComm and SOAP with -onlycompleted false turn "status
                // %%C%% AND protocol_name='%%P%%' AND ..." into "(status LIKE '%' AND
                // protocol_name='EZComm' AND ...) OR (status LIKE '%' AND protocol_name='SOAP' AND
                // ...)".
                newclause.append("("+clause+")"+(it.hasNext() ? " OR " : ""));
            }
            // The whole OR list gets an outer pair of parentheses so it binds as one condition
            // inside the surrounding SQL.
            scm.appendReplacement(tsource, "("+newclause.toString()+")");
            scm.appendTail(tsource);
            source=tsource; 
        }
        
        // Placeholder %%n%% takes the value of the attribute named by with[n-1]; this runs after
        // the protocol copies exist, so every copy is filled too.
        for(int i=0; i<with.length; ++i) {
            // For example i = 4 builds %%5%%; "%%1%%" never matches inside "%%10%%" because a
            // digit, not %, follows the 1 there.
            Pattern pat=Pattern.compile(REPLACER+(i+1)+REPLACER);
            Matcher m=pat.matcher(source);
            StringBuffer result=new StringBuffer();
            // A parameter whose attribute was never set leaves its placeholder in the text.
            if(att(with[i])!=null) {
                // Dump masks are resolved per action. For a mysql export with from_params, with[4]
                // is -resultfile, so %%5%% becomes mLocalDir plus "exp/bcdbexp.msgdata" for the
                // messages action; for DB2, %%9%% (-resultfiledir) becomes mLocalDir plus "exp"
                // and %%10%% (-resultfilebase) becomes "bcdbexp.msgbindata". An action without an
                // extension gets the raw mask text.
                currwith=att("-resultfile").equals(att(with[i])) && sql.mExt!=null 
                    ? mLocalDir+EXPSUBDIR+"/"+RESULTPRFX+"."+sql.mExt 
                        : (att("-resultfiledir").equals(att(with[i])) && sql.mExt!=null 
                             ? mLocalDir+EXPSUBDIR 
                                 : (att("-resultfilebase").equals(att(with[i])) && sql.mExt!=null
                                        ? RESULTPRFX+"."+sql.mExt
                                            :att(with[i])));
                // Every occurrence is filled; the mssql templates, for example, repeat %%3%% and
                // %%4%% several times.
                while (m.find()) {
                    // quoteReplacement keeps any $ or \ in a value, such as a password or a
                    // Windows path, literal.
                    m.appendReplacement(result, Matcher.quoteReplacement(currwith));   
                }
                m.appendTail(result);
                source=result;
            }
        }

        return source.toString();
    }
    
    /**
     * Maps the -protocol value to the protocols to archive and their final-status lists. "all"
     * selects every entry of mFinalMap, an exact key selects that one, and anything else is read
     * as a comma-separated list whose trimmed names must each be keys. For example "EZComm, SOAP"
     * gives two entries, while "EZComm, Foo" throws for Foo.
     */
    private Map getCompleteList(String protpar)
    {
        
        // Nothing can be archived without a protocol; the exception ends the run through main.
        if(protpar==null || "".equals(protpar))
            throw new RuntimeException("No protocol has been specified for archiving.");
        
        HashMap cprotomap=new HashMap();
        // Looked up before the "all" test; it only decides between the single-key and list
        // branches below.
        String list=(String)mFinalMap.get(protpar);
        
        if(protpar.trim().equals("all")) {
            Iterator it=mFinalMap.keySet().iterator();
            while(it.hasNext()) {
                String pr=(String)it.next();
                String clist=(String)mFinalMap.get(pr);
                cprotomap.put(pr, clist);                          
            }
        }
        else if(list==null) {
            // Each name is trimmed, so spaces after commas are allowed.
            StringTokenizer st=new StringTokenizer(protpar, ",");
            while(st.hasMoreTokens()) {
                String pr=st.nextToken().trim();
                String clist=(String)mFinalMap.get(pr);
                if(clist==null) throw new RuntimeException("Unrecognized protocol name: "+pr);
                cprotomap.put(pr, clist);
            }
        }
        else {
            // Exact match on the whole value, which the lookup above already found.
            String clist=(String)mFinalMap.get(protpar);
            if(clist==null) throw new RuntimeException("Unrecognized protocol name: "+protpar);
            cprotomap.put(protpar, clist);
        }
        return cprotomap;
    }
    
    /**
     * Parses text of the form yyyy-MM-dd HH:mm:ss into a java.sql.Timestamp for the time-bound
     * attributes. On failure it logs to error.txt, which also makes the final summary report
     * errors, and returns the text unchanged so it is still substituted as typed.
     */
    private static Object getTS(String date) {
        Timestamp ts=null;
        Date d=null;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over instead of failing.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d=sdf.parse(date);
            ts=new Timestamp(d.getTime());
            return ts;
        }
        catch(Exception e) {
            mTrace.error("Could not parse before/after parameter to 'YYYY-MM-DD HH:MM:SS' format, will be using: "+date);
            return date;
        }
    }
    
    /**
     * Appends time-stamped lines to log.txt and error.txt in the given directory. info goes to
     * log.txt and the console, error only to error.txt and sets the flag behind isError. If a file
     * cannot be opened its writer stays null and those file writes are skipped.
     */
    private static class ArchiveLogger {
        /**
         * Read by execute's summary through isError.
         */
        boolean anyerrors=false;
        static final String LOGFILE="log.txt";
        static final String ERRORFILE="error.txt";
        /**
         * Stamp with milliseconds and a trailing ": " so the prefix follows directly.
         */
        SimpleDateFormat SDF=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS: ");
        private BufferedWriter mInfo, mError;
        
        ArchiveLogger(File f) {
            try {
                // true opens in append mode, so successive runs accumulate in the same files.
                mInfo=new BufferedWriter(new FileWriter(new File(f, LOGFILE), true));
                mError=new BufferedWriter(new FileWriter(new File(f, ERRORFILE), true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        String getStamp() {
            return SDF.format(new Date());
        }
        
        /**
         * Info with the [INFO] prefix and a timestamp.
         */
        void info(String s) {
            info("[INFO] ", s, true);
        }

        /**
         * With writepref false the line goes out without stamp and prefix; OutputReader uses this
         * for continuation chunks. Null text is dropped before anything is written.
         */
        void info(String pref, String s, boolean writepref) {
            try {
                if(s==null) return;
                if(mInfo!=null) mInfo.write((writepref?getStamp()+pref:"")+s+"\r\n");
                if(mInfo!=null) mInfo.flush();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The console copy is written even when the file write failed, and always carries a
            // timestamp whatever writepref says.
            report(s);
        }
        
        /**
         * Error with the [ERROR] prefix and a timestamp; nothing goes to the console.
         */
        void error(String s) {
            error("[ERROR] ", s, true);
        }
        
        void error(String pref, String s, boolean writepref){
            try {
                if(s==null) return;
                if(mError!=null) mError.write((writepref?getStamp()+pref:"")+s+"\r\n");
                if(mError!=null) mError.flush();
                // The flag is set only after the write and flush succeed, or when no error file is
                // open.
                anyerrors=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Console output with a timestamp and no prefix.
         */
        void report(String s) {
            System.out.println(getStamp()+s);
            System.out.flush();

        }
        
        /**
         * Errors while closing are ignored.
         */
        void close(){
            try {
                mInfo.close();
                mError.close();
            } catch (Exception e) {
            }
        }
        
        /**
         * True once any error call with non-null text has completed.
         */
        boolean isError() {
            return anyerrors;
        }
    }

    
    /**
     * Drains one stream of a child process on its own thread. It starts itself in the constructor
     * and reads until end of stream; in DEBUG mode it logs each chunk as info or as error,
     * otherwise the data is read and discarded.
     */
    private class OutputReader extends Thread
    {  
        InputStream is;
        boolean bIsError;
        /**
         * Index of the action within its step; the error header below is written only for the
         * step's first action.
         */
        int cn=0;

        OutputReader(InputStream is, boolean iserror, int commandnum){  
            this.is=is;
            bIsError=iserror;
            cn=commandnum;
            // Starting here means the reader runs as soon as it is built, before executeCommand
            // calls waitFor.
            start();
        }  
      
        public void run() {  
            int r=0; 
            // Each chunk of up to 1024 bytes becomes one log entry, decoded with the default
            // charset.
            byte[] buff=new byte[1024];
            boolean first=true;
            BufferedInputStream bis = new BufferedInputStream(is);
            try{  
                while ((r=bis.read(buff))!=-1){
                    // Only DEBUG mode logs anything; reading continues either way so the child is
                    // not held up.
                    if(DEBUG) {
                        if(bIsError) {
                            // A header line in log.txt before the first error chunk of the step's
                            // first action.
                            if(first && cn==0) mTrace.info("-- Error(s) during execution of archiving process.");
                            // The stamp and prefix go only on the first chunk; later chunks are
                            // appended bare.
                            mTrace.error("Error: ", new String(buff, 0, r), first);
                        }
                        else {
                            mTrace.info("Info: ", new String(buff, 0, r), first);
                        }
                    }
                    first=false;
                }
                // Exceptions from reading or closing are ignored; the exit code alone decides
                // success.
                bis.close();
            }catch(Exception e) {
            }
        }  
    }  

    /**
     * Checks that every client program the vendor needs can be started, by launching each from
     * EXECDIR and destroying it at once. A failure is logged and thrown, so execute stops before
     * any data is touched.
     */
    private void checkClient(String vendor) throws Exception{
        String msg=null;
        if ("oracle".equals(vendor)) {
                msg=getProcess(new String[]{EXECDIR,"exp", "imp", "sqlplus"});
        }
        else if ("mssql".equals(vendor)) {
                msg=getProcess(new String[]{EXECDIR, "bcp", "osql"});
        }
        else if ("mysql".equals(vendor)) {
                msg=getProcess(new String[]{EXECDIR, "mysqldump", "mysql"});
        }
        else if ("db2".equals(vendor)) {
                // On Windows DB2 commands go through db2cmd and elsewhere through db2, matching
                // the forms prepareForExecute launches.
                String cmd=!isUnix() ? "db2cmd" : "db2";
                msg=getProcess(new String[]{EXECDIR, cmd});
        }
        if(msg!=null) {
            mTrace.info(msg);
            throw new Exception(msg);
        }
    }
    
    /**
     * Tries to start params[0] plus each following name in turn; the first name that cannot be
     * started yields a message naming it and the directory, and null means all started. For
     * example {"", "bcp", "osql"} launches bcp, then osql, from the search path.
     */
    private String getProcess(String[] params) {
        if(params==null || params.length==0) return null;
        int i=0;
        String path=params[0];
        try {
            Runtime rt=Runtime.getRuntime();
            for(i=1; i<params.length; ++i) {
                Process p=rt.exec(path+params[i]);
                // Only whether the program starts matters, so it is killed right away.
                p.destroy();
            }
            return null;
        }catch (Exception e) {
            // i still holds the index of the name whose start failed.
            return "Utility '"+params[i]+
                "' "+(path!=null && !path.trim().equals("") ? "at '"+path+"' " : "")+
                "is not installed or cannot be found. Please verify that it is available on the system from the vendor of the database: "+mVendor;
        }
    }
    
/////////////////// Attributes ////////////////////////    
    private HashMap mAttributes=new HashMap(); 
    /**
     * Vendor key, one of mysql, mssql, oracle or db2 after config's check, or null when -dbvendor
     * was absent.
     */
    private String mVendor;

    /**
     * Mask values stored under -resultfile, -resultfiledir and -resultfilebase; replacer compares
     * attribute values with them, so they must not equal any real option value.
     */
    private static final String RESULTFILEMASK="##result##";
    private static final String RESULTFILEDIRMASK="##resultdir##";
    private static final String RESULTFILEBASEMASK="##resultbase##";
    /**
     * Base name of every dump file, combined with an action's extension.
     */
    private static final String RESULTPRFX="bcdbexp";
    /**
     * Directory prefix for the tools: empty, or an absolute path ending in "/" after config.
     */
    private String EXECDIR;
    /**
     * These flags are set from the options of matching meaning in config and stay false for any
     * value other than "true".
     */
    private boolean NODELETEONEXPORT=false;
    private boolean DOONLYCOMPLETED=false;
    private boolean DEBUG=false;
    private boolean OVERWRITE=false;
    /**
     * Comma-separated plan names from -special.
     */
    private String PROTSPEC;
    /**
     * "", "export" or "import" in normal use, after lower-casing and trimming in config.
     */
    private String DOONLY;
    private boolean PROTSPECONLY=false;

    /**
     * Delimiter around numbered placeholders, for example %%3%%.
     */
    private static final String REPLACER="%%";
    /**
     * Markers around the clause that replacer copies once per protocol; their lengths are used to
     * strip them.
     */
    private static final String CLAUSE_LEFT="##>";
    private static final String CLAUSE_RIGHT="<##";

    /**
     * Step key to Vector of actions, filled by the setup methods and swapped per plan by execute.
     */
    private HashMap mActions=new HashMap();
    /**
     * Step key to parameter names; the name at index n-1 fills placeholder %%n%%.
     */
    private HashMap mParams=new HashMap();
    /**
     * Protocol to final-status list, from getCompleteList.
     */
    private Map PROTOASSOC;
    private static final String ONLYEXPORT="export";
    private static final String ONLYIMPORT="import";
    
    /**
     * Static, unlike the other flags, and passed into the protocol plans' constructors.
     */
    private static boolean DOEXPORT;
    private static boolean DOIMPORT;

    /**
     * Protocol name to the SQL list of its final statuses.
     */
    private HashMap mFinalMap=new HashMap();

    /***********
     * MS SQL  *
     ***********/
     private static ActionInfo ACTION_MSSQL_EXPORT_MSG;
     /**
      * Action holders for each vendor; every setup method assigns its own set anew on each call,
      * and only the lists stored in mActions are read afterwards.
      */
     private static ActionInfo ACTION_MSSQL_EXPORT_MSG_TXN;
     private static ActionInfo ACTION_MSSQL_DELETE_MSG_TXN;
     private static ActionInfo ACTION_MSSQL_EXPORT_MSG_BIN;
     private static ActionInfo ACTION_MSSQL_EXPORT_ALERT;
     private static ActionInfo ACTION_MSSQL_EXPORT_RESEND_BIN;

     private static ActionInfo ACTION_MSSQL_RESTORE_MSG;
     private static ActionInfo ACTION_MSSQL_RESTORE_MSG_TXN;
     private static ActionInfo ACTION_MSSQL_RESTORE_MSG_BIN;
     private static ActionInfo ACTION_MSSQL_RESTORE_ALERT;
     private static ActionInfo ACTION_MSSQL_RESTORE_RESEND_BIN;

     private static ActionInfo ACTION_MSSQL_EXPORT_NR_MSG;
     private static ActionInfo ACTION_MSSQL_EXPORT_NR_TXN;
     private static ActionInfo ACTION_MSSQL_DELETE_NR_TXN;
     private static ActionInfo ACTION_MSSQL_EXPORT_NR_BIN;
     private static ActionInfo ACTION_MSSQL_EXPORT_NR_BIN_EDCRED;
     private static ActionInfo ACTION_MSSQL_EXPORT_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_MSSQL_EXPORT_NR_BIN_SIG;
     private static ActionInfo ACTION_MSSQL_EXPORT_NR_BIN_VALICERT;

     private static ActionInfo ACTION_MSSQL_RESTORE_NR_MSG;
     private static ActionInfo ACTION_MSSQL_RESTORE_NR_TXN;
     private static ActionInfo ACTION_MSSQL_RESTORE_NR_BIN;
     private static ActionInfo ACTION_MSSQL_RESTORE_NR_BIN_EDCRED;
     private static ActionInfo ACTION_MSSQL_RESTORE_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_MSSQL_RESTORE_NR_BIN_SIG;
     private static ActionInfo ACTION_MSSQL_RESTORE_NR_BIN_VALICERT;

     private static ActionInfo ACTION_MSSQL_EXPORT_UAAT_DETAIL;
     private static ActionInfo ACTION_MSSQL_EXPORT_UAAT_LOG;
     private static ActionInfo ACTION_MSSQL_RESTORE_UAAT_DETAIL;
     private static ActionInfo ACTION_MSSQL_RESTORE_UAAT_LOG;
     private static ActionInfo ACTION_MSSQL_DELETE_UAAT;

    /***********
     * MySQL   *
     ***********/
     private static ActionInfo ACTION_MySQL_EXPORT_MSG;
     private static ActionInfo ACTION_MySQL_EXPORT_MSG_TXN;
     private static ActionInfo ACTION_MySQL_DELETE_MSG_TXN;
     private static ActionInfo ACTION_MySQL_EXPORT_MSG_BIN;
     private static ActionInfo ACTION_MySQL_EXPORT_ALERT;
     private static ActionInfo ACTION_MySQL_EXPORT_RESEND_BIN;

     private static ActionInfo ACTION_MySQL_RESTORE_MSG;
     private static ActionInfo ACTION_MySQL_RESTORE_MSG_TXN;
     private static ActionInfo ACTION_MySQL_RESTORE_MSG_BIN;
     private static ActionInfo ACTION_MySQL_RESTORE_ALERT;
     private static ActionInfo ACTION_MySQL_RESTORE_RESEND_BIN;

     private static ActionInfo ACTION_MySQL_EXPORT_UAAT_DETAIL;
     private static ActionInfo ACTION_MySQL_EXPORT_UAAT_LOG;
     private static ActionInfo ACTION_MySQL_RESTORE_UAAT_DETAIL;
     private static ActionInfo ACTION_MySQL_RESTORE_UAAT_LOG;
     private static ActionInfo ACTION_MySQL_DELETE_UAAT;

     private static ActionInfo ACTION_MySQL_EXPORT_NR_MSG;
     private static ActionInfo ACTION_MySQL_EXPORT_NR_TXN;
     private static ActionInfo ACTION_MySQL_DELETE_NR_TXN;
     private static ActionInfo ACTION_MySQL_EXPORT_NR_BIN;
     private static ActionInfo ACTION_MySQL_EXPORT_NR_BIN_EDCRED;
     private static ActionInfo ACTION_MySQL_EXPORT_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_MySQL_EXPORT_NR_BIN_SIG;
     private static ActionInfo ACTION_MySQL_EXPORT_NR_BIN_VALICERT;
 
     private static ActionInfo ACTION_MySQL_RESTORE_NR_MSG;
     private static ActionInfo ACTION_MySQL_RESTORE_NR_TXN;
     private static ActionInfo ACTION_MySQL_RESTORE_NR_BIN;
     private static ActionInfo ACTION_MySQL_RESTORE_NR_BIN_EDCRED;
     private static ActionInfo ACTION_MySQL_RESTORE_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_MySQL_RESTORE_NR_BIN_SIG;
     private static ActionInfo ACTION_MySQL_RESTORE_NR_BIN_VALICERT;

    /***********
     * Oracle  *
     ***********/
     private static ActionInfo ACTION_ORACLE_EXPORT_MSG;
     private static ActionInfo ACTION_ORACLE_EXPORT_MSG_TXN;
     private static ActionInfo ACTION_ORACLE_DELETE_MSG_TXN;
     private static ActionInfo ACTION_ORACLE_EXPORT_MSG_BIN;
     private static ActionInfo ACTION_ORACLE_EXPORT_ALERT;
     private static ActionInfo ACTION_ORACLE_EXPORT_RESEND_BIN;

     private static ActionInfo ACTION_ORACLE_RESTORE_MSG;
     private static ActionInfo ACTION_ORACLE_RESTORE_MSG_TXN;
     private static ActionInfo ACTION_ORACLE_RESTORE_MSG_BIN;
     private static ActionInfo ACTION_ORACLE_RESTORE_ALERT;
     private static ActionInfo ACTION_ORACLE_RESTORE_RESEND_BIN;

     private static ActionInfo ACTION_ORACLE_EXPORT_UAAT_DETAIL;
     private static ActionInfo ACTION_ORACLE_EXPORT_UAAT_LOG;
     private static ActionInfo ACTION_ORACLE_RESTORE_UAAT_DETAIL;
     private static ActionInfo ACTION_ORACLE_RESTORE_UAAT_LOG;
     private static ActionInfo ACTION_ORACLE_DELETE_UAAT;

     private static ActionInfo ACTION_ORACLE_EXPORT_NR_MSG;
     private static ActionInfo ACTION_ORACLE_EXPORT_NR_TXN;
     private static ActionInfo ACTION_ORACLE_DELETE_NR_TXN;
     private static ActionInfo ACTION_ORACLE_EXPORT_NR_BIN;
     private static ActionInfo ACTION_ORACLE_EXPORT_NR_BIN_EDCRED;
     private static ActionInfo ACTION_ORACLE_EXPORT_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_ORACLE_EXPORT_NR_BIN_SIG;
     private static ActionInfo ACTION_ORACLE_EXPORT_NR_BIN_VALICERT;

     private static ActionInfo ACTION_ORACLE_RESTORE_NR_MSG;
     private static ActionInfo ACTION_ORACLE_RESTORE_NR_TXN;
     private static ActionInfo ACTION_ORACLE_RESTORE_NR_BIN;
     private static ActionInfo ACTION_ORACLE_RESTORE_NR_BIN_EDCRED;
     private static ActionInfo ACTION_ORACLE_RESTORE_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_ORACLE_RESTORE_NR_BIN_SIG;
     private static ActionInfo ACTION_ORACLE_RESTORE_NR_BIN_VALICERT;

    /***********
     * DB2     *
     ***********/
     private static ActionInfo ACTION_DB2_EXPORT_MSG;
     private static ActionInfo ACTION_DB2_EXPORT_MSG_TXN;
     private static ActionInfo ACTION_DB2_DELETE_MSG_TXN;
     private static ActionInfo ACTION_DB2_EXPORT_MSG_BIN;
     private static ActionInfo ACTION_DB2_EXPORT_ALERT;
     private static ActionInfo ACTION_DB2_EXPORT_RESEND_BIN;

     private static ActionInfo ACTION_DB2_RESTORE_MSG;
     private static ActionInfo ACTION_DB2_RESTORE_MSG_TXN;
     private static ActionInfo ACTION_DB2_RESTORE_MSG_BIN;
     private static ActionInfo ACTION_DB2_RESTORE_ALERT;
     private static ActionInfo ACTION_DB2_RESTORE_RESEND_BIN;

     private static ActionInfo ACTION_DB2_EXPORT_UAAT_DETAIL;
     private static ActionInfo ACTION_DB2_EXPORT_UAAT_LOG;
     private static ActionInfo ACTION_DB2_RESTORE_UAAT_DETAIL;
     private static ActionInfo ACTION_DB2_RESTORE_UAAT_LOG;
     private static ActionInfo ACTION_DB2_DELETE_UAAT;

     private static ActionInfo ACTION_DB2_EXPORT_NR_MSG;
     private static ActionInfo ACTION_DB2_EXPORT_NR_TXN;
     private static ActionInfo ACTION_DB2_DELETE_NR_TXN;
     private static ActionInfo ACTION_DB2_EXPORT_NR_BIN;
     private static ActionInfo ACTION_DB2_EXPORT_NR_BIN_EDCRED;
     private static ActionInfo ACTION_DB2_EXPORT_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_DB2_EXPORT_NR_BIN_SIG;
     private static ActionInfo ACTION_DB2_EXPORT_NR_BIN_VALICERT;

     private static ActionInfo ACTION_DB2_RESTORE_NR_MSG;
     private static ActionInfo ACTION_DB2_RESTORE_NR_TXN;
     private static ActionInfo ACTION_DB2_RESTORE_NR_BIN;
     private static ActionInfo ACTION_DB2_RESTORE_NR_BIN_EDCRED;
     private static ActionInfo ACTION_DB2_RESTORE_NR_BIN_SIGCRED;
     private static ActionInfo ACTION_DB2_RESTORE_NR_BIN_SIG;
     private static ActionInfo ACTION_DB2_RESTORE_NR_BIN_VALICERT;

     /**
      * Builds the mysql actions and registers them under the mysql step keys. Exports use
      * mysqldump with --no-create-info and a --where filter, so each dump holds only insert data
      * for the selected rows; restores feed that dump back through the mysql client's source
      * command; purges run a delete through --execute. The templates use %%1%% user, %%2%%
      * password, %%3%% database and %%5%% dump path, with %%6%% and %%7%% as upper and lower time
      * bounds on the source side.
      */
     public void setupMySQLActions() {
        // Messages are selected through a correlated subquery on their transaction's protocol,
        // time window and status, so message rows follow the same filter as the transactions
        // themselves.
        ACTION_MySQL_EXPORT_MSG=new ActionInfo("mysqldump --user %%1%% --password=%%2%% "+
            "--no-create-info %%3%% BC_MESSAGES --single-transaction --result-file=%%5%% \"--where=##>"+
            "(SELECT status FROM `BC_TRANSACTIONS` where bc_trans_id=BC_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##"+"\"", false, EXT_MSGDATA, "exp");
        // Transactions are filtered directly on status, protocol and the inclusive ts window
        // between the after and before bounds.
        ACTION_MySQL_EXPORT_MSG_TXN=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_TRANSACTIONS "+
            "--single-transaction --result-file=%%5%% \"--where=##>status %%C%% AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\"", false, EXT_TXNDATA, "exp");
        // Deletes the selected transactions; the action carries no extension, so checkDump does
        // not apply to it.
        ACTION_MySQL_DELETE_MSG_TXN=new ActionInfo("mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from BC_TRANSACTIONS where "+
            "##>status %%C%% AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\"", false, null, "exp");
        // NR transactions are deleted for the selected protocols and window whatever their status,
        // since the clause uses a fixed LIKE '%'.
        ACTION_MySQL_DELETE_NR_TXN=new ActionInfo("mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from BC_NR_TRANSACTIONS where "+
            "##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\"", false, null, "exp");
        // Binary rows are chosen through the binindex of the selected messages, so they match the
        // messages dump.
        ACTION_MySQL_EXPORT_MSG_BIN=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_MESSAGES_BIN "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_MESSAGES where ##>(SELECT status "+
            "FROM `BC_TRANSACTIONS` where bc_trans_id=BC_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\"", false, EXT_MSGBINDATA, "exp");
        // Alert rows, and the resend rows below, use the same binindex selection as the binary
        // rows.
        ACTION_MySQL_EXPORT_ALERT=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_ALERT "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_MESSAGES where ##>(SELECT status FROM "+
            "`BC_TRANSACTIONS` where bc_trans_id=BC_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\"", false, EXT_ALERTDATA, "exp");
        ACTION_MySQL_EXPORT_RESEND_BIN=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_RESEND_BIN "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_MESSAGES where ##>(SELECT status FROM "+
            "`BC_TRANSACTIONS` where bc_trans_id=BC_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\"", false, EXT_RESENDDATA, "exp");
        // NR templates contain no %%C%%, so -onlycompleted never narrows them.
        ACTION_MySQL_EXPORT_NR_MSG=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_MESSAGES "+
            "--single-transaction --result-file=%%5%% \"--where=##>(SELECT status FROM "+
            "`BC_NR_TRANSACTIONS` where bc_trans_id=BC_NR_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##\"", false, EXT_NRMSGDATA, "exp");
        ACTION_MySQL_EXPORT_NR_TXN=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_TRANSACTIONS "+
            "--single-transaction --result-file=%%5%% \"--where=##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\"", false, EXT_NRTXNDATA, "exp");
        // Each NR binary table is selected through the binindex of the selected NR messages.
        ACTION_MySQL_EXPORT_NR_BIN=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_BIN "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_NR_MESSAGES where ##>(SELECT status FROM "+
            "`BC_NR_TRANSACTIONS` where bc_trans_id=BC_NR_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)\"", false, EXT_NRBINDATA, "exp");
        ACTION_MySQL_EXPORT_NR_BIN_EDCRED=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_BIN_EDCRED "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_NR_MESSAGES where ##>(SELECT status FROM "+
            "`BC_NR_TRANSACTIONS` where bc_trans_id=BC_NR_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)\"", false, EXT_NREDCREDDATA, "exp");
        ACTION_MySQL_EXPORT_NR_BIN_SIGCRED=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_BIN_SIGCRED "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_NR_MESSAGES where ##>(SELECT status FROM "+
            "`BC_NR_TRANSACTIONS` where bc_trans_id=BC_NR_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)\"", false, EXT_NRSIGCREDDATA, "exp");
        ACTION_MySQL_EXPORT_NR_BIN_SIG=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_BIN_SIGNATURE "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_NR_MESSAGES where ##>(SELECT status FROM "+
            "`BC_NR_TRANSACTIONS` where bc_trans_id=BC_NR_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)\"", false, EXT_NRSIGNDATA, "exp");
        ACTION_MySQL_EXPORT_NR_BIN_VALICERT=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_NR_BIN_VALICERT "+
            "--single-transaction --result-file=%%5%% \"--where=binindex IN (SELECT binindex FROM BC_NR_MESSAGES where ##>(SELECT status FROM "+
            "`BC_NR_TRANSACTIONS` where bc_trans_id=BC_NR_MESSAGES.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)\"", false, EXT_NRVALIDATA, "exp");

        // UAAT templates have no ##> clause, so they are filtered by OPERATION_TIME only, not by
        // protocol.
        ACTION_MySQL_EXPORT_UAAT_DETAIL=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_UACLOG_DETAIL "+
            "--single-transaction --result-file=%%5%% \"--where=(SELECT ID FROM `BC_UACLOG` where ID=BC_UACLOG_DETAIL.LOG_ID "+
            "AND OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%') "+
            "\"", false, EXT_UAATDETAILDATA, "exp");
        // Log rows are selected by the same OPERATION_TIME window as the details.
        ACTION_MySQL_EXPORT_UAAT_LOG=new ActionInfo("mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_UACLOG "+
            "--single-transaction --result-file=%%5%% \"--where=OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%'\"", false, EXT_UAATLOGDATA, "exp");
        // Purges BC_UACLOG rows in the window; this statement names no other table.
        ACTION_MySQL_DELETE_UAAT=new ActionInfo("mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from BC_UACLOG where "+
            "OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%'\"", false, null, "exp");

        // Every restore is the same command apart from the dump extension, which decides the file
        // %%5%% points at.
        ACTION_MySQL_RESTORE_MSG=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_MSGDATA, "imp");
        ACTION_MySQL_RESTORE_MSG_TXN=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_TXNDATA, "imp");
        ACTION_MySQL_RESTORE_MSG_BIN=new ActionInfo( "mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_MSGBINDATA, "imp");
        ACTION_MySQL_RESTORE_ALERT=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_ALERTDATA, "imp");
        ACTION_MySQL_RESTORE_RESEND_BIN=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_RESENDDATA, "imp");
        ACTION_MySQL_RESTORE_NR_TXN=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NRTXNDATA, "imp");
        ACTION_MySQL_RESTORE_NR_MSG=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NRMSGDATA, "imp");
        ACTION_MySQL_RESTORE_NR_BIN=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NRBINDATA, "imp");
        ACTION_MySQL_RESTORE_NR_BIN_EDCRED=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NREDCREDDATA, "imp");
        ACTION_MySQL_RESTORE_NR_BIN_SIGCRED=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NRSIGCREDDATA, "imp");
        ACTION_MySQL_RESTORE_NR_BIN_SIG=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NRSIGNDATA, "imp");
        ACTION_MySQL_RESTORE_NR_BIN_VALICERT=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_NRVALIDATA, "imp");

        ACTION_MySQL_RESTORE_UAAT_DETAIL=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_UAATDETAILDATA, "imp");
        ACTION_MySQL_RESTORE_UAAT_LOG=new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"", false, EXT_UAATLOGDATA, "imp");


        // Index i fills placeholder %%i+1%%: %%1%% -fromuser, %%2%% -frompwd, %%3%% -fromdb, %%4%%
        // -fromowner, %%5%% -resultfile, %%6%% -before, %%7%% -after, %%8%% -fromsvr.
        String[] from_params=new String[]{"-fromuser", "-frompwd", "-fromdb", "-fromowner", "-resultfile", "-before", "-after", "-fromsvr"};
        // Restores target the "to" side: %%1%% -touser, %%2%% -topwd, %%3%% -todb, %%4%% -toowner,
        // %%5%% -resultfile, %%6%% -tosvr.
        String[] to_params=new String[]{"-touser", "-topwd", "-todb", "-toowner", "-resultfile", "-tosvr"};
        Vector actionlist=new Vector();
        // Audit export order: messages, transactions, binary, alert, resend.
        actionlist.add(ACTION_MySQL_EXPORT_MSG);
        actionlist.add(ACTION_MySQL_EXPORT_MSG_TXN);
        actionlist.add(ACTION_MySQL_EXPORT_MSG_BIN);
        actionlist.add(ACTION_MySQL_EXPORT_ALERT);
        actionlist.add(ACTION_MySQL_EXPORT_RESEND_BIN);
        mActions.put(MYSQL_EXPORT_AUDIT, actionlist);
        mParams.put(MYSQL_EXPORT_AUDIT, from_params);
        actionlist=new Vector();
        // The purge step removes NR transactions as well, which is why getCommandActions places it
        // after both exports.
        actionlist.add(ACTION_MySQL_DELETE_MSG_TXN);
        actionlist.add(ACTION_MySQL_DELETE_NR_TXN);
        mActions.put(MYSQL_DELETE_TXN, actionlist);
        mParams.put(MYSQL_DELETE_TXN, from_params);

        actionlist=new Vector();
        // NR export starts with the transactions, then the messages and each binary table.
        actionlist.add(ACTION_MySQL_EXPORT_NR_TXN);
        actionlist.add(ACTION_MySQL_EXPORT_NR_MSG);
        actionlist.add(ACTION_MySQL_EXPORT_NR_BIN);
        actionlist.add(ACTION_MySQL_EXPORT_NR_BIN_EDCRED);
        actionlist.add(ACTION_MySQL_EXPORT_NR_BIN_SIGCRED);
        actionlist.add(ACTION_MySQL_EXPORT_NR_BIN_SIG);
        actionlist.add(ACTION_MySQL_EXPORT_NR_BIN_VALICERT);
        mActions.put(MYSQL_EXPORT_NR, actionlist);
        mParams.put(MYSQL_EXPORT_NR, from_params);
        actionlist=new Vector();
        // Audit restore loads messages before transactions here, while the oracle and DB2 lists
        // start with transactions.
        actionlist.add(ACTION_MySQL_RESTORE_MSG);
        actionlist.add(ACTION_MySQL_RESTORE_MSG_TXN);
        actionlist.add(ACTION_MySQL_RESTORE_MSG_BIN);
        actionlist.add(ACTION_MySQL_RESTORE_ALERT);
        actionlist.add(ACTION_MySQL_RESTORE_RESEND_BIN);
        mActions.put(MYSQL_RESTORE_AUDIT_WITH_TXN, actionlist);
        mParams.put(MYSQL_RESTORE_AUDIT_WITH_TXN, to_params);
        actionlist=new Vector();
        actionlist.add(ACTION_MySQL_RESTORE_NR_TXN);
        actionlist.add(ACTION_MySQL_RESTORE_NR_MSG);
        actionlist.add(ACTION_MySQL_RESTORE_NR_BIN);
        actionlist.add(ACTION_MySQL_RESTORE_NR_BIN_EDCRED);
        actionlist.add(ACTION_MySQL_RESTORE_NR_BIN_SIGCRED);
        actionlist.add(ACTION_MySQL_RESTORE_NR_BIN_SIG);
        actionlist.add(ACTION_MySQL_RESTORE_NR_BIN_VALICERT);
        mActions.put(MYSQL_RESTORE_NR_WITH_TXN, actionlist);
        mParams.put(MYSQL_RESTORE_NR_WITH_TXN, to_params);
        actionlist=new Vector();
        // UAAT export writes the detail rows before the log rows.
        actionlist.add(ACTION_MySQL_EXPORT_UAAT_DETAIL);
        actionlist.add(ACTION_MySQL_EXPORT_UAAT_LOG);
        mActions.put(MYSQL_EXPORT_UAAT, actionlist);
        mParams.put(MYSQL_EXPORT_UAAT, from_params);
        actionlist=new Vector();
        // UAAT restore loads log rows before the detail rows that refer to them through LOG_ID.
        actionlist.add(ACTION_MySQL_RESTORE_UAAT_LOG);
        actionlist.add(ACTION_MySQL_RESTORE_UAAT_DETAIL);
        mActions.put(MYSQL_RESTORE_UAAT, actionlist);
        mParams.put(MYSQL_RESTORE_UAAT, to_params);
        actionlist=new Vector();
        // The purge uses from_params, so it acts on the source database.
        actionlist.add(ACTION_MySQL_DELETE_UAAT);
        mActions.put(MYSQL_DELETE_UAAT, actionlist);
        mParams.put(MYSQL_DELETE_UAAT, from_params);
     }    
    
     /**
      * Builds the mssql actions. Exports run bcp with a query and queryout into the dump file,
      * restores run bcp in on that file, and purges run a delete through osql -Q. Tables are
      * qualified as %%3%%.%%4%%, database then owner, and the server comes from %%8%% on the
      * source side and from %%6%% for restores, because to_params is shorter.
      */
     public void setupMSSQLActions() {
        // The -N flag is used on both the export and the matching restore, so both sides read and
        // write the same file format.
        ACTION_MSSQL_EXPORT_MSG=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_messages where ##>(SELECT status FROM %%3%%.%%4%%.bc_transactions where "+
            "bc_trans_id=%%3%%.%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_MSGDATA, "exp");
        ACTION_MSSQL_EXPORT_MSG_TXN=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_transactions where ##>status %%C%% AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_TXNDATA, "exp");
        // Delete through osql against the source server %%8%%; there is no dump file.
        ACTION_MSSQL_DELETE_MSG_TXN=new ActionInfo("osql -Q \"delete from "+
            "%%3%%.%%4%%.bc_transactions where ##>status %%C%% AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\" -U%%1%% -P%%2%% -S%%8%% ", false, null, "exp");
        // NR transactions are purged whatever their status.
        ACTION_MSSQL_DELETE_NR_TXN=new ActionInfo("osql -Q \"delete from "+
            "%%3%%.%%4%%.bc_nr_transactions where ##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\" -U%%1%% -P%%2%% -S%%8%% ", false, null, "exp");
        // Binary rows are selected through the binindex of the selected messages.
        ACTION_MSSQL_EXPORT_MSG_BIN=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_messages_bin where binindex IN (select binindex from %%3%%.%%4%%.bc_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_transactions where "+
            "bc_trans_id=%%3%%.%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_MSGBINDATA, "exp");
        ACTION_MSSQL_EXPORT_ALERT=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_alert where binindex IN (select binindex from %%3%%.%%4%%.bc_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_transactions where "+
            "bc_trans_id=%%3%%.%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_ALERTDATA, "exp");
        ACTION_MSSQL_EXPORT_RESEND_BIN=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_resend_bin where binindex IN (select binindex from %%3%%.%%4%%.bc_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_transactions where "+
            "bc_trans_id=%%3%%.%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_RESENDDATA, "exp");

        // In to_params %%6%% is -tosvr, so restores connect to the target server.
        ACTION_MSSQL_RESTORE_MSG=new ActionInfo("bcp %%3%%.%%4%%.bc_messages in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_MSGDATA, "imp");
        ACTION_MSSQL_RESTORE_MSG_TXN=new ActionInfo("bcp %%3%%.%%4%%.bc_transactions in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_TXNDATA, "imp");
        ACTION_MSSQL_RESTORE_MSG_BIN=new ActionInfo("bcp %%3%%.%%4%%.bc_messages_bin in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_MSGBINDATA, "imp");
        ACTION_MSSQL_RESTORE_ALERT=new ActionInfo("bcp %%3%%.%%4%%.bc_alert in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_ALERTDATA, "imp");
        ACTION_MSSQL_RESTORE_RESEND_BIN=new ActionInfo("bcp %%3%%.%%4%%.bc_resend_bin in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_RESENDDATA, "imp");

        // NR transactions are exported with a fixed LIKE '%', whatever -onlycompleted says.
        ACTION_MSSQL_EXPORT_NR_TXN=new ActionInfo(
            "bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_transactions where ##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NRTXNDATA, "exp");
        ACTION_MSSQL_EXPORT_NR_MSG=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_messages where ##>(SELECT status FROM %%3%%.%%4%%.bc_nr_transactions "+
            "where bc_trans_id=%%3%%.%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NRMSGDATA, "exp");
        ACTION_MSSQL_EXPORT_NR_BIN=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_bin where binindex IN (select binindex from %%3%%.%%4%%.bc_nr_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_nr_transactions "+
            "where bc_trans_id=%%3%%.%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NRBINDATA, "exp");
        ACTION_MSSQL_EXPORT_NR_BIN_EDCRED=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_bin_edcred where binindex IN (select binindex from %%3%%.%%4%%.bc_nr_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_nr_transactions "+
            "where bc_trans_id=%%3%%.%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NREDCREDDATA, "exp");
        ACTION_MSSQL_EXPORT_NR_BIN_SIGCRED=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_bin_sigcred where binindex IN (select binindex from %%3%%.%%4%%.bc_nr_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_nr_transactions "+
            "where bc_trans_id=%%3%%.%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NRSIGCREDDATA, "exp");
        ACTION_MSSQL_EXPORT_NR_BIN_SIG=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_bin_signature where binindex IN (select binindex from %%3%%.%%4%%.bc_nr_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_nr_transactions "+
            "where bc_trans_id=%%3%%.%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NRSIGNDATA, "exp");
        ACTION_MSSQL_EXPORT_NR_BIN_VALICERT=new ActionInfo("bcp "+
            "\"select * from %%3%%.%%4%%.bc_nr_bin_valicert where binindex IN (select binindex from %%3%%.%%4%%.bc_nr_messages where "+
            "##>(SELECT status FROM %%3%%.%%4%%.bc_nr_transactions "+
            "where bc_trans_id=%%3%%.%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)"+
            "\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_NRVALIDATA, "exp");

        ACTION_MSSQL_RESTORE_NR_TXN=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_transactions in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NRTXNDATA, "imp");
        ACTION_MSSQL_RESTORE_NR_MSG=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_messages in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NRMSGDATA, "imp");
        ACTION_MSSQL_RESTORE_NR_BIN=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_bin in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NRBINDATA, "imp");
        ACTION_MSSQL_RESTORE_NR_BIN_EDCRED=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_bin_edcred in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NREDCREDDATA, "imp");
        ACTION_MSSQL_RESTORE_NR_BIN_SIGCRED=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_bin_sigcred in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NRSIGCREDDATA, "imp");
        ACTION_MSSQL_RESTORE_NR_BIN_SIG=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_bin_signature in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NRSIGNDATA, "imp");
        ACTION_MSSQL_RESTORE_NR_BIN_VALICERT=new ActionInfo("bcp %%3%%.%%4%%.bc_nr_bin_valicert in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_NRVALIDATA, "imp");


        // UAAT details whose log entry lies in the OPERATION_TIME window; no protocol filter
        // applies.
        ACTION_MSSQL_EXPORT_UAAT_DETAIL=new ActionInfo("bcp \"select * from %%3%%.%%4%%.BC_UACLOG_DETAIL where LOG_ID in "+
                                       "(SELECT ID FROM %%3%%.%%4%%.BC_UACLOG where ID=%%3%%.%%4%%.BC_UACLOG_DETAIL.LOG_ID "+
                                       "AND OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%') \" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_UAATDETAILDATA, "exp");
        ACTION_MSSQL_EXPORT_UAAT_LOG=new ActionInfo("bcp \"select * from %%3%%.%%4%%.BC_UACLOG "+
                                                    "where  OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%'\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N", false, EXT_UAATLOGDATA, "exp");
        // UAAT purge against the source server, deleting log rows in the window.
        ACTION_MSSQL_DELETE_UAAT=new ActionInfo("osql -Q \"delete from "+
            "%%3%%.%%4%%.BC_UACLOG where OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%'\" -U%%1%% -P%%2%% -S%%8%% ", false, null, "exp");
        ACTION_MSSQL_RESTORE_UAAT_DETAIL=new ActionInfo("bcp %%3%%.%%4%%.BC_UACLOG_DETAIL in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_UAATDETAILDATA, "imp");
        ACTION_MSSQL_RESTORE_UAAT_LOG=new ActionInfo("bcp %%3%%.%%4%%.BC_UACLOG in %%5%% -U%%1%% -P%%2%% -S%%6%% -N", false, EXT_UAATLOGDATA, "imp");

        // Same parameter order as for mysql, so the placeholder numbers mean the same on both
        // vendors.
        String[] from_params=new String[]{"-fromuser", "-frompwd", "-fromdb", "-fromowner", "-resultfile", "-before", "-after", "-fromsvr"};
        String[] to_params=new String[]{"-touser", "-topwd", "-todb", "-toowner", "-resultfile", "-tosvr"};
        Vector actionlist=new Vector();
        // Audit export order: messages, transactions, binary, alert, resend.
        actionlist.add(ACTION_MSSQL_EXPORT_MSG);
        actionlist.add(ACTION_MSSQL_EXPORT_MSG_TXN);
        actionlist.add(ACTION_MSSQL_EXPORT_MSG_BIN);
        actionlist.add(ACTION_MSSQL_EXPORT_ALERT);
        actionlist.add(ACTION_MSSQL_EXPORT_RESEND_BIN);
        mActions.put(MSSQL_EXPORT_AUDIT, actionlist);
        mParams.put(MSSQL_EXPORT_AUDIT, from_params);

        actionlist=new Vector();
        // Audit restore follows the same order as the export.
        actionlist.add(ACTION_MSSQL_RESTORE_MSG);
        actionlist.add(ACTION_MSSQL_RESTORE_MSG_TXN);
        actionlist.add(ACTION_MSSQL_RESTORE_MSG_BIN);
        actionlist.add(ACTION_MSSQL_RESTORE_ALERT);
        actionlist.add(ACTION_MSSQL_RESTORE_RESEND_BIN);
        mActions.put(MSSQL_RESTORE_AUDIT_WITH_TXN, actionlist);
        mParams.put(MSSQL_RESTORE_AUDIT_WITH_TXN, to_params);

        actionlist=new Vector();
        // The purge step deletes from both transaction tables.
        actionlist.add(ACTION_MSSQL_DELETE_MSG_TXN);
        actionlist.add(ACTION_MSSQL_DELETE_NR_TXN);
        mActions.put(MSSQL_DELETE_TXN, actionlist);
        mParams.put(MSSQL_DELETE_TXN, from_params);



        actionlist=new Vector();
        actionlist.add(ACTION_MSSQL_EXPORT_NR_TXN);
        actionlist.add(ACTION_MSSQL_EXPORT_NR_MSG);
        actionlist.add(ACTION_MSSQL_EXPORT_NR_BIN);
        actionlist.add(ACTION_MSSQL_EXPORT_NR_BIN_EDCRED);
        actionlist.add(ACTION_MSSQL_EXPORT_NR_BIN_SIGCRED);
        actionlist.add(ACTION_MSSQL_EXPORT_NR_BIN_SIG);
        actionlist.add(ACTION_MSSQL_EXPORT_NR_BIN_VALICERT);
        mActions.put(MSSQL_EXPORT_NR, actionlist);
        mParams.put(MSSQL_EXPORT_NR, from_params);

        actionlist=new Vector();
        actionlist.add(ACTION_MSSQL_RESTORE_NR_TXN);
        actionlist.add(ACTION_MSSQL_RESTORE_NR_MSG);
        actionlist.add(ACTION_MSSQL_RESTORE_NR_BIN);
        actionlist.add(ACTION_MSSQL_RESTORE_NR_BIN_EDCRED);
        actionlist.add(ACTION_MSSQL_RESTORE_NR_BIN_SIGCRED);
        actionlist.add(ACTION_MSSQL_RESTORE_NR_BIN_SIG);
        actionlist.add(ACTION_MSSQL_RESTORE_NR_BIN_VALICERT);
        mActions.put(MSSQL_RESTORE_NR_WITH_TXN, actionlist);
        mParams.put(MSSQL_RESTORE_NR_WITH_TXN, to_params);

        actionlist=new Vector();
        actionlist.add(ACTION_MSSQL_EXPORT_UAAT_DETAIL);
        actionlist.add(ACTION_MSSQL_EXPORT_UAAT_LOG);
        mActions.put(MSSQL_EXPORT_UAAT, actionlist);
        mParams.put(MSSQL_EXPORT_UAAT, from_params);

        actionlist=new Vector();
        // Log rows are loaded before the detail rows.
        actionlist.add(ACTION_MSSQL_RESTORE_UAAT_LOG);
        actionlist.add(ACTION_MSSQL_RESTORE_UAAT_DETAIL);
        mActions.put(MSSQL_RESTORE_UAAT, actionlist);
        mParams.put(MSSQL_RESTORE_UAAT, to_params);

        actionlist=new Vector();
        actionlist.add(ACTION_MSSQL_DELETE_UAAT);
        mActions.put(MSSQL_DELETE_UAAT, actionlist);
        mParams.put(MSSQL_DELETE_UAAT, from_params);



    }
    
     /**
      * Builds the oracle actions. Exports run exp with a query= filter and skip grants, indexes,
      * constraints, statistics and triggers; restores run imp with ignore=y into existing tables;
      * purges are plain delete statements that prepareForExecute sends through sqlplus. The oracle
      * parameter lists are shorter, so the numbers differ from the other vendors: %%3%% is the
      * dump file and %%4%% and %%5%% are the time bounds.
      */
     public void setupOracleActions() {

        // Oracle exp actions are bDump, so on Unix prepareForExecute rewrites them into a parfile,
        // where the escaped quotes around the query become plain quotes. On other systems the
        // command runs as written, after the executable directory.
        ACTION_ORACLE_EXPORT_MSG=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_messages file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where ##>"+
            "(SELECT status FROM bc_transactions where "+
            "bc_trans_id=bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##\\\"",
            true, EXT_MSGDATA, "exp");
        // The bounds arrive as Timestamp text with fractional seconds, which the TO_TIMESTAMP mask
        // ending in .FF parses.
        ACTION_ORACLE_EXPORT_MSG_TXN=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% "+
            "tables=bc_transactions file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n "+
            "query=\\\"where ##>status %%C%% AND protocol_name='%%P%%' AND ts <= "+
            "TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')"+
            "<##\\\"", true, EXT_TXNDATA, "exp");
        // Tagged "imp" with no extension: prepareForExecute therefore writes the statement into a
        // sqlplus script, and checkDump skips it. The trailing semicolon ends the statement inside
        // that script.
        ACTION_ORACLE_DELETE_MSG_TXN=new ActionInfo(
            "delete from bc_transactions where "+
            "##>status %%C%% AND protocol_name='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')<##;", true, null, "imp");
        // NR purge for the selected protocols and window, whatever the status.
        ACTION_ORACLE_DELETE_NR_TXN=new ActionInfo(
        "delete from bc_nr_transactions where ##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')<##;", true, null, "imp");
        
        // Binary rows are chosen through the binindex of the selected messages.
        ACTION_ORACLE_EXPORT_MSG_BIN=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_messages_bin file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_messages where ##>(SELECT status "+
            "FROM bc_transactions where "+
            "bc_trans_id=bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##)\\\"", true, EXT_MSGBINDATA, "exp");
        ACTION_ORACLE_EXPORT_ALERT=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_alert file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_messages where ##>(SELECT status FROM "+
            "bc_transactions where "+
            "bc_trans_id=bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##)\\\"", true, EXT_ALERTDATA, "exp");
        ACTION_ORACLE_EXPORT_RESEND_BIN=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_resend_bin file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_messages where ##>(SELECT status FROM "+
            "bc_transactions where "+
            "bc_trans_id=bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##)\\\"", true, EXT_RESENDDATA, "exp");

        // NR transactions are exported with a fixed LIKE '%', whatever -onlycompleted says.
        ACTION_ORACLE_EXPORT_NR_TXN=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% "+
            "tables=bc_nr_transactions file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n "+
            "query=\\\"where ##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= "+
            "TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')"+
            "<##\\\"", true, EXT_NRTXNDATA, "exp");
        ACTION_ORACLE_EXPORT_NR_MSG=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_nr_messages file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where ##>"+
            "(SELECT status FROM bc_nr_transactions where "+
            "bc_trans_id=bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) LIKE '%'<##\\\"",
            true, EXT_NRMSGDATA, "exp");
        ACTION_ORACLE_EXPORT_NR_BIN=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_nr_bin file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_nr_messages where ##>(SELECT status FROM "+
            "bc_nr_transactions where "+
            "bc_trans_id=bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) LIKE '%'<##)\\\"", true, EXT_NRBINDATA, "exp");
        ACTION_ORACLE_EXPORT_NR_BIN_EDCRED=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_nr_bin_edcred file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_nr_messages where ##>(SELECT status FROM "+
            "bc_nr_transactions where "+
            "bc_trans_id=bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) LIKE '%'<##)\\\"", true, EXT_NREDCREDDATA, "exp");
        ACTION_ORACLE_EXPORT_NR_BIN_SIGCRED=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_nr_bin_sigcred file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_nr_messages where ##>(SELECT status FROM "+
            "bc_nr_transactions where "+
            "bc_trans_id=bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) LIKE '%'<##)\\\"", true, EXT_NRSIGCREDDATA, "exp");
        ACTION_ORACLE_EXPORT_NR_BIN_SIG=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_nr_bin_signature file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_nr_messages where ##>(SELECT status FROM "+
            "bc_nr_transactions where "+
            "bc_trans_id=bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) LIKE '%'<##)\\\"", true, EXT_NRSIGNDATA, "exp");
        ACTION_ORACLE_EXPORT_NR_BIN_VALICERT=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=bc_nr_bin_valicert file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN"+
            " (select binindex from bc_nr_messages where ##>(SELECT status FROM "+
            "bc_nr_transactions where "+
            "bc_trans_id=bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) LIKE '%'<##)\\\"", true, EXT_NRVALIDATA, "exp");


        // In to_params %%3%% is the dump file and %%4%% the target server.
        ACTION_ORACLE_RESTORE_MSG=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_messages file=%%3%% "+
                                                 "ignore=y", false, EXT_MSGDATA, "imp");
        ACTION_ORACLE_RESTORE_MSG_TXN=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_transactions file=%%3%% "+
                                                     "ignore=y", false, EXT_TXNDATA, "imp");
        ACTION_ORACLE_RESTORE_MSG_BIN=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_messages_bin file=%%3%% "+
                                                     "ignore=y", false, EXT_MSGBINDATA, "imp");
        ACTION_ORACLE_RESTORE_ALERT=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_alert file=%%3%% "+
                                                   "ignore=y", false, EXT_ALERTDATA, "imp");
        ACTION_ORACLE_RESTORE_RESEND_BIN=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_resend_bin file=%%3%% "+
                                                        "ignore=y", false, EXT_RESENDDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_TXN=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_transactions file=%%3%% "+
                                                     "ignore=y", false, EXT_NRTXNDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_MSG=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_messages file=%%3%% "+
                                                     "ignore=y", false, EXT_NRMSGDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_BIN=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_bin file=%%3%% "+
                                                     "ignore=y", false, EXT_NRBINDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_BIN_EDCRED=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_bin_edcred file=%%3%% "+
                                                     "ignore=y", false, EXT_NREDCREDDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_BIN_SIGCRED=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_bin_sigcred file=%%3%% "+
                                                     "ignore=y", false, EXT_NRSIGCREDDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_BIN_SIG=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_bin_signature file=%%3%% "+
                                                     "ignore=y", false, EXT_NRSIGNDATA, "imp");
        ACTION_ORACLE_RESTORE_NR_BIN_VALICERT=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_nr_bin_valicert file=%%3%% "+
                                                     "ignore=y", false, EXT_NRVALIDATA, "imp");





        // UAAT details selected by their log entry's OPERATION_TIME window; no protocol filter
        // applies.
        ACTION_ORACLE_EXPORT_UAAT_DETAIL=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=BC_UACLOG_DETAIL file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where "+
            "LOG_ID IN (SELECT ID FROM BC_UACLOG where ID=BC_UACLOG_DETAIL.LOG_ID AND "+
            "OPERATION_TIME <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND OPERATION_TIME >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) \\\"", true, EXT_UAATDETAILDATA, "exp");
        ACTION_ORACLE_EXPORT_UAAT_LOG=new ActionInfo("exp userid=%%1%%/%%2%%@%%6%% tables=BC_UACLOG file=%%3%% "+
            "grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where "+
            " OPERATION_TIME <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND OPERATION_TIME >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')\\\"", true, EXT_UAATLOGDATA, "exp");
        // The UAAT purge also goes through sqlplus, for the same reason as the transaction purges.
        ACTION_ORACLE_DELETE_UAAT=new ActionInfo(
            "delete from BC_UACLOG where "+
            " OPERATION_TIME <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND OPERATION_TIME >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF');", true, null, "imp");

        ACTION_ORACLE_RESTORE_UAAT_DETAIL=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=BC_UACLOG_DETAIL file=%%3%% "+
                                                 "ignore=y", false, EXT_UAATDETAILDATA, "imp");
        ACTION_ORACLE_RESTORE_UAAT_LOG=new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=BC_UACLOG file=%%3%% "+
                                                 "ignore=y", false, EXT_UAATLOGDATA, "imp");



        // %%1%% -fromuser, %%2%% -frompwd, %%3%% -resultfile, %%4%% -before, %%5%% -after, %%6%%
        // -fromsvr; the sqlplus command built in prepareForExecute also takes the server from
        // %%6%%.
        String[] from_params=new String[]{"-fromuser", "-frompwd", "-resultfile", "-before", "-after", "-fromsvr"};
        // %%1%% -touser, %%2%% -topwd, %%3%% -resultfile, %%4%% -tosvr.
        String[] to_params=new String[]{"-touser",  "-topwd", "-resultfile", "-tosvr"};
        Vector actionlist=new Vector();
        actionlist.add(ACTION_ORACLE_EXPORT_MSG);
        actionlist.add(ACTION_ORACLE_EXPORT_MSG_TXN);
        actionlist.add(ACTION_ORACLE_EXPORT_MSG_BIN);
        actionlist.add(ACTION_ORACLE_EXPORT_ALERT);
        actionlist.add(ACTION_ORACLE_EXPORT_RESEND_BIN);
        mActions.put(ORACLE_EXPORT_AUDIT, actionlist);
        mParams.put(ORACLE_EXPORT_AUDIT, from_params);
        
        actionlist=new Vector();
        actionlist.add(ACTION_ORACLE_DELETE_MSG_TXN);
        actionlist.add(ACTION_ORACLE_DELETE_NR_TXN);
        mActions.put(ORACLE_DELETE_TXN, actionlist);
        mParams.put(ORACLE_DELETE_TXN, from_params);
        
        actionlist=new Vector();
        actionlist.add(ACTION_ORACLE_EXPORT_NR_TXN);
        actionlist.add(ACTION_ORACLE_EXPORT_NR_MSG);
        actionlist.add(ACTION_ORACLE_EXPORT_NR_BIN);
        actionlist.add(ACTION_ORACLE_EXPORT_NR_BIN_EDCRED);
        actionlist.add(ACTION_ORACLE_EXPORT_NR_BIN_SIGCRED);
        actionlist.add(ACTION_ORACLE_EXPORT_NR_BIN_SIG);
        actionlist.add(ACTION_ORACLE_EXPORT_NR_BIN_VALICERT);
        mActions.put(ORACLE_EXPORT_NR, actionlist);
        mParams.put(ORACLE_EXPORT_NR, from_params);
        
        actionlist=new Vector();
        // Transactions are restored first here, then messages and the dependent tables.
        actionlist.add(ACTION_ORACLE_RESTORE_MSG_TXN);
        actionlist.add(ACTION_ORACLE_RESTORE_MSG);
        actionlist.add(ACTION_ORACLE_RESTORE_MSG_BIN);
        actionlist.add(ACTION_ORACLE_RESTORE_ALERT);
        actionlist.add(ACTION_ORACLE_RESTORE_RESEND_BIN);
        mActions.put(ORACLE_RESTORE_AUDIT_WITH_TXN, actionlist);
        mParams.put(ORACLE_RESTORE_AUDIT_WITH_TXN, to_params);
        
        actionlist=new Vector();
        actionlist.add(ACTION_ORACLE_RESTORE_NR_TXN);
        actionlist.add(ACTION_ORACLE_RESTORE_NR_MSG);
        actionlist.add(ACTION_ORACLE_RESTORE_NR_BIN);
        actionlist.add(ACTION_ORACLE_RESTORE_NR_BIN_EDCRED);
        actionlist.add(ACTION_ORACLE_RESTORE_NR_BIN_SIGCRED);
        actionlist.add(ACTION_ORACLE_RESTORE_NR_BIN_SIG);
        actionlist.add(ACTION_ORACLE_RESTORE_NR_BIN_VALICERT);
        mActions.put(ORACLE_RESTORE_NR_WITH_TXN, actionlist);
        mParams.put(ORACLE_RESTORE_NR_WITH_TXN, to_params);

        actionlist=new Vector();
        actionlist.add(ACTION_ORACLE_EXPORT_UAAT_DETAIL);
        actionlist.add(ACTION_ORACLE_EXPORT_UAAT_LOG);
        mActions.put(ORACLE_EXPORT_UAAT, actionlist);
        mParams.put(ORACLE_EXPORT_UAAT, from_params);

        actionlist=new Vector();
        // Log rows are loaded before the detail rows.
        actionlist.add(ACTION_ORACLE_RESTORE_UAAT_LOG);
        actionlist.add(ACTION_ORACLE_RESTORE_UAAT_DETAIL);
        mActions.put(ORACLE_RESTORE_UAAT, actionlist);
        mParams.put(ORACLE_RESTORE_UAAT, to_params);

        actionlist=new Vector();
        actionlist.add(ACTION_ORACLE_DELETE_UAAT);
        mActions.put(ORACLE_DELETE_UAAT, actionlist);
        mParams.put(ORACLE_DELETE_UAAT, from_params);


     }
    
     /**
      * Builds the db2 actions as bare DB2 commands; each is later written after a connect line
      * into query.bin and run with db2 -f. Exports write IXF files with export to, restores load
      * them with import ... insert into, and purges are delete statements; tables are qualified by
      * %%4%%, the owner.
      */
     public void setupDb2Actions() {
        // Messages follow their transaction's protocol, window and status through a correlated
        // subquery.
        ACTION_DB2_EXPORT_MSG=new ActionInfo("export to %%5%% of ixf select * from %%4%%.bc_messages where ##>"+
            "(SELECT status FROM %%4%%.bc_transactions where "+
            "bc_trans_id=%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##", true, EXT_MSGDATA, "exp");
        ACTION_DB2_EXPORT_MSG_TXN=new ActionInfo("export to %%5%% of ixf select * "+
            "from %%4%%.bc_transactions where ##>status %%C%% AND protocol_name='%%P%%' AND ts <= "+
            "'%%6%%' AND ts >= '%%7%%'<##", true, EXT_TXNDATA, "exp");
        ACTION_DB2_DELETE_MSG_TXN=new ActionInfo(
            "delete from "+"%%4%%.bc_transactions where "+
            "##>status %%C%% AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##", true, null, "exp");
        ACTION_DB2_DELETE_NR_TXN=new ActionInfo(
            "delete from "+"%%4%%.bc_nr_transactions where "+
            "##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##", true, null, "exp");
        
        // LOB columns go to separate files in the dump directory (%%9%%), named from the dump file
        // name (%%10%%) plus .lob, for example bcdbexp.msgbindata.lob.
        ACTION_DB2_EXPORT_MSG_BIN=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+ 
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_messages_bin where binindex "+
            "IN (select binindex from %%4%%.bc_messages where ##>(SELECT status "+
            "FROM %%4%%.bc_transactions where "+
            "bc_trans_id=%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)", true, EXT_MSGBINDATA, "exp");
        ACTION_DB2_EXPORT_ALERT=new ActionInfo("export to %%5%% of ixf select * "+
            "from %%4%%.bc_alert where binindex IN "+
            "(select binindex from %%4%%.bc_messages where ##>(SELECT status "+
            "FROM %%4%%.bc_transactions where "+
            "bc_trans_id=%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)", true, EXT_ALERTDATA, "exp");
        ACTION_DB2_EXPORT_RESEND_BIN=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+ 
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_resend_bin where binindex "+
            "IN (select binindex from %%4%%.bc_messages where ##>(SELECT status "+
            "FROM %%4%%.bc_transactions where "+
            "bc_trans_id=%%4%%.bc_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)", true, EXT_RESENDDATA, "exp");
            
            
        // Imports append rows to the existing tables with insert into.
        ACTION_DB2_RESTORE_MSG=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_messages", true, EXT_MSGDATA, "imp");
        ACTION_DB2_RESTORE_MSG_TXN=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_transactions", true, EXT_TXNDATA, "imp");
        ACTION_DB2_RESTORE_MSG_BIN=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_messages_bin", true, EXT_MSGBINDATA, "imp");
        ACTION_DB2_RESTORE_ALERT=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_alert", true, EXT_ALERTDATA, "imp");
        ACTION_DB2_RESTORE_RESEND_BIN=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_resend_bin", true, EXT_RESENDDATA, "imp");

        // NR transactions are exported whatever their status.
        ACTION_DB2_EXPORT_NR_TXN=new ActionInfo("export to %%5%% of ixf select * from %%4%%.bc_nr_transactions where "+
                                                "##>status LIKE '%' AND protocol_name='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##", true, EXT_NRTXNDATA, "exp");
        ACTION_DB2_EXPORT_NR_MSG=new ActionInfo("export to %%5%% of ixf select * from %%4%%.bc_nr_messages where ##>"+
            "(SELECT status FROM %%4%%.bc_nr_transactions where "+
            "bc_trans_id=%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##", true, EXT_NRMSGDATA, "exp");
        ACTION_DB2_EXPORT_NR_BIN=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_nr_bin where binindex "+
            "IN (select binindex from %%4%%.bc_nr_messages where "+
            "##>(SELECT status "+
            "FROM %%4%%.bc_nr_transactions where "+
            "bc_trans_id=%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)", true, EXT_NRBINDATA, "exp");
        ACTION_DB2_EXPORT_NR_BIN_EDCRED=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_nr_bin_edcred where binindex "+
            "IN (select binindex from %%4%%.bc_nr_messages where "+
            "##>(SELECT status "+
            "FROM %%4%%.bc_nr_transactions where "+
            "bc_trans_id=%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)", true, EXT_NREDCREDDATA, "exp");
        ACTION_DB2_EXPORT_NR_BIN_SIGCRED=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_nr_bin_sigcred where binindex "+
            "IN (select binindex from %%4%%.bc_nr_messages where "+
            "##>(SELECT status "+
            "FROM %%4%%.bc_nr_transactions where "+
            "bc_trans_id=%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)", true, EXT_NRSIGCREDDATA, "exp");
        ACTION_DB2_EXPORT_NR_BIN_SIG=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_nr_bin_signature where binindex "+
            "IN (select binindex from %%4%%.bc_nr_messages where "+
            "##>(SELECT status "+
            "FROM %%4%%.bc_nr_transactions where "+
            "bc_trans_id=%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)", true, EXT_NRSIGNDATA, "exp");
        ACTION_DB2_EXPORT_NR_BIN_VALICERT=new ActionInfo("export to %%5%% of ixf lobs to %%9%% lobfile "+
            "%%10%%.lob modified by lobsinfile select * from %%4%%.bc_nr_bin_valicert where binindex "+
            "IN (select binindex from %%4%%.bc_nr_messages where "+
            "##>(SELECT status "+
            "FROM %%4%%.bc_nr_transactions where "+
            "bc_trans_id=%%4%%.bc_nr_messages.bc_trans_id AND protocol_name='%%P%%' "+
            "AND ts <= '%%6%%' AND ts >= '%%7%%') LIKE '%'<##)", true, EXT_NRVALIDATA, "exp");



        ACTION_DB2_RESTORE_NR_TXN=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_transactions", true, EXT_NRTXNDATA, "imp");
        ACTION_DB2_RESTORE_NR_MSG=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_messages", true, EXT_NRMSGDATA, "imp");
        ACTION_DB2_RESTORE_NR_BIN=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_bin", true, EXT_NRBINDATA, "imp");
        ACTION_DB2_RESTORE_NR_BIN_EDCRED=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_bin_edcred", true, EXT_NREDCREDDATA, "imp");
        ACTION_DB2_RESTORE_NR_BIN_SIGCRED=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_bin_sigcred", true, EXT_NRSIGCREDDATA, "imp");
        ACTION_DB2_RESTORE_NR_BIN_SIG=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_bin_signature", true, EXT_NRSIGNDATA, "imp");
        ACTION_DB2_RESTORE_NR_BIN_VALICERT=new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_nr_bin_valicert", true, EXT_NRVALIDATA, "imp");




        // UAAT details selected through their log entry's OPERATION_TIME window.
        ACTION_DB2_EXPORT_UAAT_DETAIL=new ActionInfo("export to %%5%% of ixf "+
                                       "select * from %%4%%.BC_UACLOG_DETAIL where LOG_ID "+
                                       "in (SELECT ID FROM %%4%%.BC_UACLOG where ID=%%4%%.BC_UACLOG_DETAIL.LOG_ID AND "+
                                       "OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%') ", true, EXT_UAATDETAILDATA, "exp");
        ACTION_DB2_EXPORT_UAAT_LOG=new ActionInfo("export to %%5%% of ixf select * "+
                                                  "from %%4%%.BC_UACLOG where OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%'", true, EXT_UAATLOGDATA, "exp");
        // UAAT purge by OPERATION_TIME window only.
        ACTION_DB2_DELETE_UAAT=new ActionInfo(
            "delete from "+"%%4%%.BC_UACLOG where "+
            "OPERATION_TIME <= '%%6%%' AND OPERATION_TIME >= '%%7%%'", true, null, "exp");
        ACTION_DB2_RESTORE_UAAT_DETAIL=new ActionInfo("import from %%5%% of ixf insert into %%4%%.BC_UACLOG_DETAIL", true, EXT_UAATDETAILDATA, "imp");
        ACTION_DB2_RESTORE_UAAT_LOG=new ActionInfo("import from %%5%% of ixf insert into %%4%%.BC_UACLOG", true, EXT_UAATLOGDATA, "imp");


        
        // -resultfiledir and -resultfilebase appear only here, as %%9%% and %%10%% for the LOB
        // exports; %%3%% -fromdb is used by the connect line.
        String[] from_params=new String[]{"-fromuser", "-frompwd", "-fromdb", "-fromowner", "-resultfile", "-before", "-after", "-fromsvr", "-resultfiledir", "-resultfilebase"};
        // For restores the connect line takes %%3%% -todb, and the tables are qualified by %%4%%
        // -toowner.
        String[] to_params=new String[]{"-touser", "-topwd", "-todb", "-toowner", "-resultfile", "-tosvr"};
        Vector actionlist=new Vector();
        actionlist.add(ACTION_DB2_EXPORT_MSG);
        actionlist.add(ACTION_DB2_EXPORT_MSG_TXN);
        actionlist.add(ACTION_DB2_EXPORT_MSG_BIN);
        actionlist.add(ACTION_DB2_EXPORT_ALERT);
        actionlist.add(ACTION_DB2_EXPORT_RESEND_BIN);
        mActions.put(DB2_EXPORT_AUDIT, actionlist);
        mParams.put(DB2_EXPORT_AUDIT, from_params);
        
        actionlist=new Vector();
        actionlist.add(ACTION_DB2_DELETE_MSG_TXN);
        actionlist.add(ACTION_DB2_DELETE_NR_TXN);
        mActions.put(DB2_DELETE_TXN, actionlist);
        mParams.put(DB2_DELETE_TXN, from_params);
        
        actionlist=new Vector();
        actionlist.add(ACTION_DB2_EXPORT_NR_TXN);
        actionlist.add(ACTION_DB2_EXPORT_NR_MSG);
        actionlist.add(ACTION_DB2_EXPORT_NR_BIN);
        actionlist.add(ACTION_DB2_EXPORT_NR_BIN_EDCRED);
        actionlist.add(ACTION_DB2_EXPORT_NR_BIN_SIGCRED);
        actionlist.add(ACTION_DB2_EXPORT_NR_BIN_SIG);
        actionlist.add(ACTION_DB2_EXPORT_NR_BIN_VALICERT);
        mActions.put(DB2_EXPORT_NR, actionlist);
        mParams.put(DB2_EXPORT_NR, from_params);
        
        actionlist=new Vector();
        // Transactions are restored first here, then messages and the dependent tables.
        actionlist.add(ACTION_DB2_RESTORE_MSG_TXN);
        actionlist.add(ACTION_DB2_RESTORE_MSG);
        actionlist.add(ACTION_DB2_RESTORE_MSG_BIN);
        actionlist.add(ACTION_DB2_RESTORE_ALERT);
        actionlist.add(ACTION_DB2_RESTORE_RESEND_BIN);
        mActions.put(DB2_RESTORE_AUDIT_WITH_TXN, actionlist);
        mParams.put(DB2_RESTORE_AUDIT_WITH_TXN, to_params);
        
        actionlist=new Vector();
        actionlist.add(ACTION_DB2_RESTORE_NR_TXN);
        actionlist.add(ACTION_DB2_RESTORE_NR_MSG);
        actionlist.add(ACTION_DB2_RESTORE_NR_BIN);
        actionlist.add(ACTION_DB2_RESTORE_NR_BIN_EDCRED);
        actionlist.add(ACTION_DB2_RESTORE_NR_BIN_SIGCRED);
        actionlist.add(ACTION_DB2_RESTORE_NR_BIN_SIG);
        actionlist.add(ACTION_DB2_RESTORE_NR_BIN_VALICERT);
        mActions.put(DB2_RESTORE_NR_WITH_TXN, actionlist);
        mParams.put(DB2_RESTORE_NR_WITH_TXN, to_params);

        actionlist=new Vector();
        actionlist.add(ACTION_DB2_EXPORT_UAAT_DETAIL);
        actionlist.add(ACTION_DB2_EXPORT_UAAT_LOG);
        mActions.put(DB2_EXPORT_UAAT, actionlist);
        mParams.put(DB2_EXPORT_UAAT, from_params);

        actionlist=new Vector();
        actionlist.add(ACTION_DB2_RESTORE_UAAT_LOG);
        actionlist.add(ACTION_DB2_RESTORE_UAAT_DETAIL);
        mActions.put(DB2_RESTORE_UAAT, actionlist);
        mParams.put(DB2_RESTORE_UAAT, to_params);

        actionlist=new Vector();
        actionlist.add(ACTION_DB2_DELETE_UAAT);
        mActions.put(DB2_DELETE_UAAT, actionlist);
        mParams.put(DB2_DELETE_UAAT, from_params);

     }
    
    /**
     * Turns an action's filled text into the command line to launch, per vendor. For oracle,
     * actions not marked bDump run as they are, imp-tagged ones (the deletes) go into a sqlplus
     * script, and exp ones become a parameter file on Unix. For db2 each action is written after a
     * connect line into query.bin. Other vendors run the text unchanged.
     */
    private String prepareForExecute(ActionInfo q, String command)
    {
        if("oracle".equals(mVendor)) {
            // These already carry EXECDIR from getSql.
            if(!q.bDump) return q.mAction;

            // The delete statement is written to query.bin followed by exit, and sqlplus then runs
            // that script given as @file.
            if(q.mOpr=="imp") {
                makeOracleSqlPlusQuery(q.mAction);
                // The connection prefix is filled with the same step's parameters, so %%1%%, %%2%%
                // and %%6%% give user, password and server; it gets EXECDIR here because bDump
                // action text has none.
                String sp=replacer(new ActionInfo(EXECDIR+"sqlplus %%1%%/%%2%%@%%6%% ", false, null, "imp"), (String[])mParams.get(command));
                // For example /opt/bin/sqlplus u/p@svr @/work/query.bin.
                return sp+"@"+mLocalDir+QUERYFILE;
            }
            else if(q.mOpr=="exp" && isUnix()) {
                // Drops the leading "exp", leaving only its parameters.
                int idx=q.mAction.indexOf(" ");
                String parq=q.mAction.substring(idx+1);
                // The query= token is kept as one element with its escaped quotes, and the other
                // parameters are split on spaces.
                String[] params=buildArgs(parq);
                // Each element becomes one line of the parameter file.
                makeOracleExpQuery(params);
                return EXECDIR+"exp parfile="+mLocalDir+QUERYFILE;
            }
            // On Windows exp runs the text as one command string with EXECDIR in front.
            return EXECDIR+q.mAction;
        }
        else if("db2".equals(mVendor)) {
            // Connect line built from the step's parameters: %%3%% database, %%1%% user, %%2%%
            // password.
            String sp=replacer(new ActionInfo("connect to %%3%% user %%1%% using %%2%%", false, null, "exp"), (String[])mParams.get(command));
            // The script holds the connect line and the action, separated by CRLF.
            makeDb2Query(sp+"\r\n"+q.mAction);
            // On Windows db2 is started through db2cmd, the same program checkClient tests there.
            if(!isUnix()) {
                return EXECDIR+"db2cmd /c /w /i db2 -f "+mLocalDir+QUERYFILE;
            }
            return EXECDIR+"db2 -f "+mLocalDir+QUERYFILE;
        }
        
        // mysql and mssql text runs as filled in.
        return q.mAction;
    }
    
    
    /**
     * Writes the statement and an exit command into query.bin so sqlplus ends after running it
     * instead of waiting for more input.
     */
    private void makeOracleSqlPlusQuery(String q)  {
        try {
            FileOutputStream fos=new FileOutputStream(mLocalDir+QUERYFILE);
            // Bytes use the platform default charset.
            fos.write(q.getBytes());
            fos.write("\r\nexit;".getBytes());
            fos.close();
        }
        catch (Exception e) {
            // A write failure is only logged; the caller still launches the tool.
            mTrace.error("Exception: "+e.getMessage());
        }
    }

    /**
     * Writes one exp parameter per line, turning each backslash-quote into a plain quote, so
     * query=\"where ...\" becomes query="where ...".
     */
    private void makeOracleExpQuery(String[] params) {
        try {
            FileOutputStream fos=new FileOutputStream(mLocalDir+QUERYFILE);
            String p;
            for(int i=0; i<params.length; ++i) {
                // The regex matches a backslash followed by a quote.
                p=params[i].replaceAll("\\\\\"", "\"");
                fos.write(p.getBytes());
                fos.write("\n".getBytes());
            }
            fos.close();
        }
        catch (Exception e) {
            mTrace.error("Exception: "+e.getMessage());
        }
    }
    
    /**
     * Writes the DB2 script as given; the caller supplies the connect line and the line break.
     */
    private void makeDb2Query(String q) {
        try {
            FileOutputStream fos=new FileOutputStream(mLocalDir+QUERYFILE);
            fos.write(q.getBytes());
            fos.close();
        }
        catch (Exception e) {
            mTrace.error("Exception: "+e.getMessage());
        }
    }

}
