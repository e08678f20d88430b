/*
 * Builds, for one of four databases, the command-line and SQL templates that archive EDI batch
 * data: export it to files, restore it from those files and purge it from the source.
 * getCommandActions picks the database by name, calls the matching setup method and returns an
 * ExecutePlan of three commands together with two maps that tie each command key to an ordered
 * list of ActionInfo templates and to the option names whose positions fill the numbered %%n%%
 * placeholders. The constructor's flags set the boolean handed to each command. The templates
 * cover four tables, each tied to the previous one: scheduled task, batch task, batch transaction
 * and binary. Child rows are always picked through their parent rows.
 */
package com.tibco.ax.fw.util.archive.protocols;

import com.tibco.ax.fw.util.archive.ActionInfo;
import com.tibco.ax.fw.util.archive.CommandInfo;
import com.tibco.ax.fw.util.archive.IActionSetup;
import com.tibco.ax.fw.util.archive.IArchiver;

import java.util.HashMap;
import java.util.Vector;

/**
 * Serves as protocol data, archiver and action setup at once, so one instance both fills the
 * action maps and builds the plan that reads them.
 */
public class tibEDIData implements IProtocolData,IArchiver,IActionSetup
{
	/**
	 * Command keys, one export, delete and restore trio per database; each key is used both as the
	 * CommandInfo id and as the key into mActions and mParams, so the two must stay equal.
	 */
	public static final String MSSQL_EXPORT_EDI_BATCH = "mssql-export-edi-batch";
	public static final String MSSQL_DELETE_EDI_BATCH = "mssql-delete-edi-batch";
	public static final String MSSQL_RESTORE_EDI_BATCH = "mssql-restore-edi-batch";

	public static final String MYSQL_EXPORT_EDI_BATCH = "mysql-export-edi-batch";
	public static final String MYSQL_DELETE_EDI_BATCH = "mysql-delete-edi-batch";
	public static final String MYSQL_RESTORE_EDI_BATCH = "mysql-restore-edi-batch";

	public static final String ORACLE_EXPORT_EDI_BATCH = "oracle-export-edi-batch";
	public static final String ORACLE_DELETE_EDI_BATCH = "oracle-delete-edi-batch";
	public static final String ORACLE_RESTORE_EDI_BATCH = "oracle-restore-edi-batch";

	public static final String DB2_EXPORT_EDI_BATCH = "db2-export-edi-batch";
	public static final String DB2_DELETE_EDI_BATCH = "db2-delete-edi-batch";
	public static final String DB2_RESTORE_EDI_BATCH = "db2-restore-edi-batch";

	/**
	 * Name returned by getName.
	 */
	private final static String PLANNAME					= "tibEDI";
	/**
	 * File extensions given to the ActionInfo templates; each table's export and restore actions
	 * carry the same extension, which is what pairs a dump with the action that loads it back.
	 */
	private static final String EXT_SCHDATA = "schdata";
	private static final String EXT_BATCHTASKDATA = "btskdata";
	private static final String EXT_BATCHTXDATA = "btxdata";
	private static final String EXT_BATCHTXBINDATA = "btxbindata";

	/**
	 * Maps a command key to a Vector of ActionInfo in run order; mParams maps the same key to a
	 * String[] of option names. Each setup call overwrites only its own database's three keys, so
	 * entries left by earlier calls for other databases remain.
	 */
	private HashMap mActions = new HashMap();
	private HashMap mParams = new HashMap();

	/**
	 * Flags read by getCommandActions; bNoDel is derived in the constructor rather than copied.
	 */
	private boolean bNoDel = false, bDoExp = false, bDoImp = false;

	/** Creates a new instance of tibEDIData
	 * @param _bNoDel Do not delete if true.
	 */
	public tibEDIData(boolean _bNoDel, boolean _bDoExp, boolean _bDoImp)
	{
		// no purge for a pure import, or for an export with the no-delete option
		bNoDel = (!(_bDoExp) && _bDoImp) || (_bDoExp && _bNoDel);
		// Traced through the expression above: (false, true, false) gives false, so purge is
		// flagged on; (true, false, true) gives true; with both _bDoExp and _bDoImp false the
		// result is false, so purge is still flagged on.
		bDoExp = _bDoExp;
		bDoImp = _bDoImp;
	}

	/**
	 * Fixed for every instance, whatever flags it was built with.
	 */
	@Override
	public String getName()
	{
		return PLANNAME;
	}

	/**
	 * Calling a setup method rebuilds the static ActionInfo fields and refills this instance's
	 * maps before the plan is built. An unknown or null name matches no branch, so the plan gets
	 * an empty command list and whatever the maps already hold, which is nothing on a first call.
	 */
	@Override
	public ExecutePlan getCommandActions(String adbname)
	{
		// Commands are added in the order export, restore, purge; the boolean with each comes from
		// bDoExp, bDoImp and the negation of bNoDel.
		Vector cmds = new Vector();

		if("mysql".equals(adbname))
		{
			setupMySQLActions();

			cmds.add(new CommandInfo(MYSQL_EXPORT_EDI_BATCH,"Export Batch",(bDoExp)));
			cmds.add(new CommandInfo(MYSQL_RESTORE_EDI_BATCH,"Restore Batch",(bDoImp)));
			cmds.add(new CommandInfo(MYSQL_DELETE_EDI_BATCH,"Purge Source",!(bNoDel)));
		}
		else if("mssql".equals(adbname))
		{
			setupMSSQLActions();

			cmds.add(new CommandInfo(MSSQL_EXPORT_EDI_BATCH,"Export Batch",(bDoExp)));
			cmds.add(new CommandInfo(MSSQL_RESTORE_EDI_BATCH,"Restore Batch",(bDoImp)));
			cmds.add(new CommandInfo(MSSQL_DELETE_EDI_BATCH,"Purge Source",!(bNoDel)));
		}
		else if("oracle".equals(adbname))
		{
			setupOracleActions();

			cmds.add(new CommandInfo(ORACLE_EXPORT_EDI_BATCH,"Export Batch",(bDoExp)));
			cmds.add(new CommandInfo(ORACLE_RESTORE_EDI_BATCH,"Restore Batch",(bDoImp)));
			cmds.add(new CommandInfo(ORACLE_DELETE_EDI_BATCH,"Purge Source",!(bNoDel)));
		}
		else if("db2".equals(adbname))
		{
			setupDb2Actions();

			cmds.add(new CommandInfo(DB2_EXPORT_EDI_BATCH,"Export Batch",(bDoExp)));
			cmds.add(new CommandInfo(DB2_RESTORE_EDI_BATCH,"Restore Batch",(bDoImp)));
			cmds.add(new CommandInfo(DB2_DELETE_EDI_BATCH,"Purge Source",!(bNoDel)));
		}

		// The plan receives this instance's own map objects, so it sees the entries of every
		// database set up so far.
		return new ExecutePlan(cmds,mActions,mParams);
	}

	/**
	* ###############################
	* ## MySQL Commands and Params ##
	* ###############################
	* <P>
	* 1	User
	* <BR> 2	Password
	* <BR> 3	From Database
	* <BR> 4	From Owner
	* <BR> 5	Result File
	* <BR> 6	SQL before this timestamp
	* <BR> 7	SQL after this timestamp
	* <BR> 8	Host
	*/
	private static ActionInfo ACTION_MySQL_EXPORT_SCHEDULED_TASK, ACTION_MySQL_EXPORT_BATCH_TASK, ACTION_MySQL_EXPORT_BATCH_TX, ACTION_MySQL_EXPORT_BATCH_TX_BIN;
	/**
	 * Static, so the templates are shared by all instances and replaced each time any instance
	 * runs the setup method.
	 */
	private static ActionInfo ACTION_MySQL_RESTORE_SCHEDULED_TASK, ACTION_MySQL_RESTORE_BATCH_TASK, ACTION_MySQL_RESTORE_BATCH_TX, ACTION_MySQL_RESTORE_BATCH_TX_BIN;
	/**
	 * Only two delete templates exist: scheduled-task rows and batch-task rows; the transaction
	 * and binary tables have none.
	 */
	private static ActionInfo ACTION_MySQL_DELETE_SCHEDULED_TASK, ACTION_MySQL_DELETE_BATCH_TASK;

	/**
	 * <p>setup the export, delete and restore actions for MySQL EDI batch data
	 */
	@Override
	public void setupMySQLActions()
	{
		// --no-create-info makes mysqldump write row inserts without table definitions. The where
		// clause keeps scheduled tasks whose status matches the %%C%% suffix, whose protocolname
		// is %%P%% and whose ts lies between %%7%% and %%6%%, both ends inclusive.
		ACTION_MySQL_EXPORT_SCHEDULED_TASK = new ActionInfo(
			"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_SCHEDULED_TASK --single-transaction --result-file=%%5%% \"--where=##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\""
			,false,EXT_SCHDATA,"exp");

		// Batch-task rows carry no timestamp of their own here; the correlated subquery fetches
		// the status of the parent scheduled task via schd_taskid, applying the same protocol and
		// time filter, and the %%C%% suffix tests that status. A batch task whose parent fails the
		// filter yields no status and is left out.
		ACTION_MySQL_EXPORT_BATCH_TASK = new ActionInfo(
			"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% TIBEDI_BATCH_TASK --single-transaction --result-file=%%5%% \"--where=##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=TIBEDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\""
		,false,EXT_BATCHTASKDATA,"exp");

		// Transaction rows are chosen by batchid from the batch tasks the previous filter keeps,
		// one nesting level deeper.
		ACTION_MySQL_EXPORT_BATCH_TX = new ActionInfo(
			"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% TIBEDI_BATCH_TX --single-transaction --result-file=%%5%% \"--where=batchid IN (SELECT batchid FROM TIBEDI_BATCH_TASK where ##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=TIBEDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\""
		,false,EXT_BATCHTXDATA,"exp");

		// Binary rows are reached through the binindex of the selected transactions, so this dump
		// holds only binaries of exported transactions.
		ACTION_MySQL_EXPORT_BATCH_TX_BIN = new ActionInfo(
			"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% TIBEDI_BATCH_TX_BIN --single-transaction --result-file=%%5%% \"--where=binindex IN (select binindex from TIBEDI_BATCH_TX where batchid IN (SELECT batchid FROM TIBEDI_BATCH_TASK where ##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=TIBEDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##))\""
		,false,EXT_BATCHTXBINDATA,"exp");

		// The four restore templates are the same mysql call that sources file %%5%% into database
		// %%3%%; they differ only in the extension passed, which sets which dump each one loads.
		ACTION_MySQL_RESTORE_SCHEDULED_TASK = new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",false,EXT_SCHDATA,"imp");
		ACTION_MySQL_RESTORE_BATCH_TASK = new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",false,EXT_BATCHTASKDATA,"imp");
		ACTION_MySQL_RESTORE_BATCH_TX = new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",false,EXT_BATCHTXDATA,"imp");
		ACTION_MySQL_RESTORE_BATCH_TX_BIN = new ActionInfo("mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",false,EXT_BATCHTXBINDATA,"imp");

		// Uses the same where clause as the scheduled-task export, so with equal parameter values
		// it removes exactly the rows that export wrote.
		ACTION_MySQL_DELETE_SCHEDULED_TASK = new ActionInfo(
			"mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from BC_SCHEDULED_TASK where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\""
		,false,null,"exp");

		// Must run before the scheduled-task delete: its subquery looks up the parent scheduled
		// task, and once that row is gone the subquery finds nothing and the batch tasks would no
		// longer match.
		ACTION_MySQL_DELETE_BATCH_TASK = new ActionInfo(
			"mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from TIBEDI_BATCH_TASK where ##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=TIBEDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\""
		,false,null,"exp");

		// Positions line up with the numbered list above: -fromuser fills %%1%%, -fromdb %%3%%,
		// -resultfile %%5%%, -before %%6%%, -after %%7%%, -fromsvr %%8%%. In to_params -tosvr sits
		// at position 6.
		String[] from_params = { "-fromuser","-frompwd","-fromdb","-fromowner","-resultfile","-before","-after","-fromsvr" };
		String[] to_params = { "-touser","-topwd","-todb","-toowner","-resultfile","-tosvr" };

		Vector actionlist = new Vector();

		// Export runs parents first, matching the nesting of the where clauses.
		actionlist.add(ACTION_MySQL_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_MySQL_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_MySQL_EXPORT_BATCH_TX);
		actionlist.add(ACTION_MySQL_EXPORT_BATCH_TX_BIN);
		// put replaces any list stored under this key by an earlier call.
		mActions.put(MYSQL_EXPORT_EDI_BATCH, actionlist);
		mParams.put(MYSQL_EXPORT_EDI_BATCH, from_params);

		actionlist = new Vector();

		// batch tasks are deleted before the scheduled tasks they refer to
		actionlist.add(ACTION_MySQL_DELETE_BATCH_TASK);
		actionlist.add(ACTION_MySQL_DELETE_SCHEDULED_TASK);
		mActions.put(MYSQL_DELETE_EDI_BATCH, actionlist);
		// The purge reads the same option names as the export, since it needs the same source and
		// time range.
		mParams.put(MYSQL_DELETE_EDI_BATCH, from_params);

		actionlist = new Vector();

		// Restore also runs parents first, so scheduled tasks exist before the batch tasks that
		// refer to them are loaded.
		actionlist.add(ACTION_MySQL_RESTORE_SCHEDULED_TASK);
		actionlist.add(ACTION_MySQL_RESTORE_BATCH_TASK);
		actionlist.add(ACTION_MySQL_RESTORE_BATCH_TX);
		actionlist.add(ACTION_MySQL_RESTORE_BATCH_TX_BIN);
		mActions.put(MYSQL_RESTORE_EDI_BATCH, actionlist);
		// The restore lists use the target-side options instead of the source ones.
		mParams.put(MYSQL_RESTORE_EDI_BATCH, to_params);
	}

	/**
	* ###############################
	* ## MSSQL Commands and Params ##
	* ###############################
	* <P>
	* 1	User
	* <BR> 2	Password
	* <BR> 3	From Database
	* <BR> 4	From Owner
	* <BR> 5	Result File
	* <BR> 6	SQL before this timestamp
	* <BR> 7	SQL after this timestamp
	* <BR> 8	Host
	*/
	private static ActionInfo ACTION_MSSQL_EXPORT_SCHEDULED_TASK, ACTION_MSSQL_EXPORT_BATCH_TASK, ACTION_MSSQL_EXPORT_BATCH_TX, ACTION_MSSQL_EXPORT_BATCH_TX_BIN;
	/**
	 * Static like the MySQL fields, rebuilt on every call to setupMSSQLActions.
	 */
	private static ActionInfo ACTION_MSSQL_RESTORE_SCHEDULED_TASK, ACTION_MSSQL_RESTORE_BATCH_TASK, ACTION_MSSQL_RESTORE_BATCH_TX, ACTION_MSSQL_RESTORE_BATCH_TX_BIN;
	private static ActionInfo ACTION_MSSQL_DELETE_SCHEDULED_TASK, ACTION_MSSQL_DELETE_BATCH_TASK;

	/**
	 * <p>setup the export, delete and restore actions for MSSQL EDI batch data
	 */
	@Override
	public void setupMSSQLActions()
	{
		// NB BCP is an MS utility to do Bulk Copy to and from a file

			ACTION_MSSQL_EXPORT_SCHEDULED_TASK = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N"
			,false,EXT_SCHDATA,"exp");

			// Tables are named database.owner.table from %%3%% and %%4%%, with -S%%8%% taking the
			// server from -fromsvr. -N writes the native bcp format, so the restore side must also
			// use -N.
			ACTION_MSSQL_EXPORT_BATCH_TASK = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.tibedi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N"
			,false,EXT_BATCHTASKDATA,"exp");

			// Same parent-status nesting as the MySQL transaction export, with every table fully
			// qualified.
			ACTION_MSSQL_EXPORT_BATCH_TX = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.tibedi_batch_tx where batchid IN (select batchid from %%3%%.%%4%%.tibedi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N"
			,false,EXT_BATCHTXDATA,"exp");

			// Binary rows are reached through transactions and batch tasks, three levels deep.
			ACTION_MSSQL_EXPORT_BATCH_TX_BIN = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.tibedi_batch_tx_bin where binindex IN (select binindex from %%3%%.%%4%%.tibedi_batch_tx where batchid IN (select batchid from %%3%%.%%4%%.tibedi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##))\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N"
			,false,EXT_BATCHTXBINDATA,"exp");

			// The server comes from %%6%% here, not %%8%%, because restores use to_params, where
			// -tosvr is position 6 and %%3%% and %%4%% are -todb and -toowner.
			ACTION_MSSQL_RESTORE_SCHEDULED_TASK = new ActionInfo("bcp %%3%%.%%4%%.bc_scheduled_task in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",false,EXT_SCHDATA,"imp");

			ACTION_MSSQL_RESTORE_BATCH_TASK = new ActionInfo("bcp %%3%%.%%4%%.tibedi_batch_task in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",false,EXT_BATCHTASKDATA,"imp");

			ACTION_MSSQL_RESTORE_BATCH_TX = new ActionInfo("bcp %%3%%.%%4%%.tibedi_batch_tx in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",false,EXT_BATCHTXDATA,"imp");

			ACTION_MSSQL_RESTORE_BATCH_TX_BIN = new ActionInfo("bcp %%3%%.%%4%%.tibedi_batch_tx_bin in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",false,EXT_BATCHTXBINDATA,"imp");

		// osql -Q runs the single delete and exits, with the same filter as the scheduled-task
		// export.
		ACTION_MSSQL_DELETE_SCHEDULED_TASK = new ActionInfo(
			"osql -Q \"delete from %%3%%.%%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\" -U%%1%% -P%%2%% -S%%8%% "
		,false,null,"exp");

		// Same ordering reason as for MySQL: this subquery needs the scheduled-task rows still
		// present.
		ACTION_MSSQL_DELETE_BATCH_TASK = new ActionInfo(
			"osql -Q \"delete from %%3%%.%%4%%.tibedi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\" -U%%1%% -P%%2%% -S%%8%% "
		,false,null,"exp");

		String[] from_params = { "-fromuser","-frompwd","-fromdb","-fromowner","-resultfile","-before","-after","-fromsvr" };
		// MSSQL restore templates use positions 1 to 6; a change to this array's order moves every
		// placeholder.
		String[] to_params = { "-touser","-topwd","-todb","-toowner","-resultfile","-tosvr" };

		Vector actionlist = new Vector();

		actionlist.add(ACTION_MSSQL_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_MSSQL_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_MSSQL_EXPORT_BATCH_TX);
		actionlist.add(ACTION_MSSQL_EXPORT_BATCH_TX_BIN);
		mActions.put(MSSQL_EXPORT_EDI_BATCH, actionlist);
		mParams.put(MSSQL_EXPORT_EDI_BATCH, from_params);

		actionlist = new Vector();

		// batch tasks are deleted before the scheduled tasks they refer to
		actionlist.add(ACTION_MSSQL_DELETE_BATCH_TASK);
		actionlist.add(ACTION_MSSQL_DELETE_SCHEDULED_TASK);
		mActions.put(MSSQL_DELETE_EDI_BATCH, actionlist);
		mParams.put(MSSQL_DELETE_EDI_BATCH, from_params);

		actionlist = new Vector();

		actionlist.add(ACTION_MSSQL_RESTORE_SCHEDULED_TASK);
		actionlist.add(ACTION_MSSQL_RESTORE_BATCH_TASK);
		actionlist.add(ACTION_MSSQL_RESTORE_BATCH_TX);
		actionlist.add(ACTION_MSSQL_RESTORE_BATCH_TX_BIN);
		mActions.put(MSSQL_RESTORE_EDI_BATCH, actionlist);
		mParams.put(MSSQL_RESTORE_EDI_BATCH, to_params);
	}

	/**
	* <p>
	* ##################################
	* ## ORACLE Commands and Params   ##
	* ##################################
	* <p>
	* 1	User
	* <BR> 2 	Password
	* <BR> 3	Archive Filename
	* <BR> 4	Archive before this timestamp
	* <BR> 5	Archive after this timestamp
	* <BR> 6	Host
	*/
	private static ActionInfo ACTION_ORACLE_EXPORT_SCHEDULED_TASK, ACTION_ORACLE_EXPORT_BATCH_TASK, ACTION_ORACLE_EXPORT_BATCH_TX, ACTION_ORACLE_EXPORT_BATCH_TX_BIN;
	/**
	 * The Oracle placeholder numbers differ from the other three databases, because its option
	 * arrays omit database and owner.
	 */
	private static ActionInfo ACTION_ORACLE_RESTORE_SCHEDULED_TASK, ACTION_ORACLE_RESTORE_BATCH_TASK, ACTION_ORACLE_RESTORE_BATCH_TX, ACTION_ORACLE_RESTORE_BATCH_TX_BIN;
	/**
	 * Like the other databases, only scheduled-task and batch-task rows get delete templates.
	 */
	private static ActionInfo ACTION_ORACLE_DELETE_SCHEDULED_TASK, ACTION_ORACLE_DELETE_BATCH_TASK;

	/**
	 * <p>setup the export, delete and restore actions for Oracle EDI batch data
	 */
	@Override
	public void setupOracleActions()
	{
		// With this from_params layout %%3%% is -resultfile, %%4%% -before, %%5%% -after and %%6%%
		// -fromsvr. The timestamps go through TO_TIMESTAMP with the format 'YYYY-MM-DD
		// HH24:MI:SS.FF', so option values must follow it. The grants, indexes, constraints,
		// statistics and triggers settings leave only rows in the file. The Java escapes yield \"
		// inside the command.
		ACTION_ORACLE_EXPORT_SCHEDULED_TASK = new ActionInfo(
			"exp userid=%%1%%/%%2%%@%%6%% tables=bc_scheduled_task file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where ##>status %%C%% AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')<##\\\""
		,true,EXT_SCHDATA,"exp");

		// Same parent-status subquery as the other databases, written with Oracle timestamp
		// conversion.
		ACTION_ORACLE_EXPORT_BATCH_TASK = new ActionInfo(
			"exp userid=%%1%%/%%2%%@%%6%% tables=tibedi_batch_task file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where ##>(SELECT status FROM bc_scheduled_task where taskid=tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##\\\""
		,true,EXT_BATCHTASKDATA,"exp");

		ACTION_ORACLE_EXPORT_BATCH_TX = new ActionInfo(
			"exp userid=%%1%%/%%2%%@%%6%% tables=tibedi_batch_tx file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where batchid IN (select batchid from tibedi_batch_task where ##>(SELECT status FROM bc_scheduled_task where taskid=tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##)\\\""
		,true,EXT_BATCHTXDATA,"exp");

		// The binary rows, as with every database, are chosen through transaction and batch-task
		// rows.
		ACTION_ORACLE_EXPORT_BATCH_TX_BIN = new ActionInfo(
			"exp userid=%%1%%/%%2%%@%%6%% tables=tibedi_batch_tx_bin file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n query=\\\"where binindex IN (select binindex from tibedi_batch_tx where batchid IN (select batchid from tibedi_batch_task where ##>(SELECT status FROM bc_scheduled_task where taskid=tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##))\\\""
		,true,EXT_BATCHTXBINDATA,"exp");

		// The connect string uses %%4%% since -tosvr is position 4 in to_params. ignore=y lets imp
		// load rows into tables that already exist instead of stopping on the creation error.
		ACTION_ORACLE_RESTORE_SCHEDULED_TASK = new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=bc_scheduled_task file=%%3%% ignore=y",false,EXT_SCHDATA,"imp");

		ACTION_ORACLE_RESTORE_BATCH_TASK = new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=tibedi_batch_task file=%%3%% ignore=y",false,EXT_BATCHTASKDATA,"imp");

		ACTION_ORACLE_RESTORE_BATCH_TX = new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=tibedi_batch_tx file=%%3%% ignore=y",false,EXT_BATCHTXDATA,"imp");

		ACTION_ORACLE_RESTORE_BATCH_TX_BIN = new ActionInfo("imp userid=%%1%%/%%2%%@%%4%% tables=tibedi_batch_tx_bin file=%%3%% ignore=y",false,EXT_BATCHTXBINDATA,"imp");

		// A bare SQL statement ending in a semicolon rather than a tool call, with no file
		// extension; filter and order match the export.
		ACTION_ORACLE_DELETE_SCHEDULED_TASK = new ActionInfo(
			"delete from bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')<##;"
		,true,null,"imp");

		// Listed first in the delete Vector, as the parent lookup in its subquery needs the
		// scheduled-task rows.
		ACTION_ORACLE_DELETE_BATCH_TASK = new ActionInfo(
			"delete from tibedi_batch_task where ##>(SELECT status FROM bc_scheduled_task where taskid=tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##;"
		,true,null,"imp");

		// Six source options and four target options; the numbered list above describes the source
		// side.
		String[] from_params = { "-fromuser","-frompwd","-resultfile","-before","-after","-fromsvr" };
		String[] to_params = { "-touser","-topwd","-resultfile","-tosvr" };

		Vector actionlist = new Vector();

		actionlist.add(ACTION_ORACLE_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_ORACLE_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_ORACLE_EXPORT_BATCH_TX);
		actionlist.add(ACTION_ORACLE_EXPORT_BATCH_TX_BIN);
		mActions.put(ORACLE_EXPORT_EDI_BATCH, actionlist);
		mParams.put(ORACLE_EXPORT_EDI_BATCH, from_params);

		actionlist = new Vector();

		// batch tasks are deleted before the scheduled tasks they refer to
		actionlist.add(ACTION_ORACLE_DELETE_BATCH_TASK);
		actionlist.add(ACTION_ORACLE_DELETE_SCHEDULED_TASK);
		mActions.put(ORACLE_DELETE_EDI_BATCH, actionlist);
		mParams.put(ORACLE_DELETE_EDI_BATCH, from_params);

		actionlist = new Vector();

		actionlist.add(ACTION_ORACLE_RESTORE_SCHEDULED_TASK);
		actionlist.add(ACTION_ORACLE_RESTORE_BATCH_TASK);
		actionlist.add(ACTION_ORACLE_RESTORE_BATCH_TX);
		actionlist.add(ACTION_ORACLE_RESTORE_BATCH_TX_BIN);
		mActions.put(ORACLE_RESTORE_EDI_BATCH, actionlist);
		mParams.put(ORACLE_RESTORE_EDI_BATCH, to_params);
	}

	/**
	* <p>
	* ##################################
	* ## DB2 Commands and Params      ##
	* ##################################
	* <p>
	* 1	User
	* <BR> 2 	Password
	* <BR> 3	From Schema
	* <BR> 4	From Owner
	* <BR> 5	Result File
	* <BR> 6	SQL before this timestamp
	* <BR> 7	SQL after this timestamp
	*/
	private static ActionInfo ACTION_DB2_EXPORT_SCHEDULED_TASK,ACTION_DB2_EXPORT_BATCH_TASK,ACTION_DB2_EXPORT_BATCH_TX,ACTION_DB2_EXPORT_BATCH_TX_BIN;
	/**
	 * DB2 templates are stored in statics too, replaced on each call to setupDb2Actions.
	 */
	private static ActionInfo ACTION_DB2_RESTORE_SCHEDULED_TASK,ACTION_DB2_RESTORE_BATCH_TASK,ACTION_DB2_RESTORE_BATCH_TX,ACTION_DB2_RESTORE_BATCH_TX_BIN;
	private static ActionInfo ACTION_DB2_DELETE_SCHEDULED_TASK,ACTION_DB2_DELETE_BATCH_TASK;

	/**
	 * <p>setup the export, delete and restore actions for DB2 EDI batch data
	 */
	@Override
	public void setupDb2Actions()
	{
			// DB2 export writes IXF and qualifies tables only by schema %%4%%. Timestamps are
			// compared as plain quoted strings, as for MySQL and MSSQL, with no conversion.
			ACTION_DB2_EXPORT_SCHEDULED_TASK = new ActionInfo(
				"export to %%5%% of ixf select * from %%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##"
			,true,EXT_SCHDATA,"exp");

			ACTION_DB2_EXPORT_BATCH_TASK = new ActionInfo(
				"export to %%5%% of ixf select * from %%4%%.tibedi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##"
			,true,EXT_BATCHTASKDATA,"exp");

			ACTION_DB2_EXPORT_BATCH_TX = new ActionInfo(
				"export to %%5%% of ixf select * from %%4%%.tibedi_batch_tx where batchid IN (select batchid from %%4%%.tibedi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)"
			,true,EXT_BATCHTXDATA,"exp");

			// The binary table alone adds lobfile with lobsinfile, so LOB values go to separate
			// files whose names start from the result file name plus .lob, while the IXF file
			// holds the rows.
			ACTION_DB2_EXPORT_BATCH_TX_BIN = new ActionInfo(
				"export to %%5%% of ixf lobfile %%5%%.lob modified by lobsinfile select * from %%4%%.tibedi_batch_tx_bin where binindex IN (select binindex from %%4%%.tibedi_batch_tx where batchid IN (select batchid from %%4%%.tibedi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##))"
			,true,EXT_BATCHTXBINDATA,"exp");

			// Import inserts into the schema given by -toowner, position 4 of to_params, from file
			// %%5%%; the template adds no load options.
			ACTION_DB2_RESTORE_SCHEDULED_TASK = new ActionInfo("import from %%5%% of ixf insert into %%4%%.bc_scheduled_task",true,EXT_SCHDATA,"imp");

			ACTION_DB2_RESTORE_BATCH_TASK = new ActionInfo("import from %%5%% of ixf insert into %%4%%.tibedi_batch_task",true,EXT_BATCHTASKDATA,"imp");

			ACTION_DB2_RESTORE_BATCH_TX = new ActionInfo("import from %%5%% of ixf insert into %%4%%.tibedi_batch_tx",true,EXT_BATCHTXDATA,"imp");

			ACTION_DB2_RESTORE_BATCH_TX_BIN = new ActionInfo("import from %%5%% of ixf insert into %%4%%.tibedi_batch_tx_bin",true,EXT_BATCHTXBINDATA,"imp");

		// Deletes in the schema given by %%4%%, with the same filter as the scheduled-task export.
		ACTION_DB2_DELETE_SCHEDULED_TASK = new ActionInfo(
			"delete from %%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##"
		,true,null,"exp");

		ACTION_DB2_DELETE_BATCH_TASK = new ActionInfo(
			"delete from %%4%%.tibedi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.tibedi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##"
		,true,null,"exp");

		// The DB2 templates use positions 4 to 7, plus the %%C%% and %%P%% tokens; the other
		// entries only keep the positions equal to MySQL and MSSQL.
		String[] from_params = { "-fromuser","-frompwd","-fromdb","-fromowner","-resultfile","-before","-after","-fromsvr" };
		String[] to_params = { "-touser","-topwd","-todb","-toowner","-resultfile","-tosvr" };

		Vector actionlist = new Vector();

		actionlist.add(ACTION_DB2_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_DB2_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_DB2_EXPORT_BATCH_TX);
		actionlist.add(ACTION_DB2_EXPORT_BATCH_TX_BIN);
		mActions.put(DB2_EXPORT_EDI_BATCH, actionlist);
		mParams.put(DB2_EXPORT_EDI_BATCH, from_params);

		actionlist = new Vector();

		// batch tasks are deleted before the scheduled tasks they refer to
		actionlist.add(ACTION_DB2_DELETE_BATCH_TASK);
		actionlist.add(ACTION_DB2_DELETE_SCHEDULED_TASK);
		mActions.put(DB2_DELETE_EDI_BATCH, actionlist);
		mParams.put(DB2_DELETE_EDI_BATCH, from_params);

		actionlist = new Vector();

		// Restore runs in the same parent-first order as for the other databases.
		actionlist.add(ACTION_DB2_RESTORE_SCHEDULED_TASK);
		actionlist.add(ACTION_DB2_RESTORE_BATCH_TASK);
		actionlist.add(ACTION_DB2_RESTORE_BATCH_TX);
		actionlist.add(ACTION_DB2_RESTORE_BATCH_TX_BIN);
		mActions.put(DB2_RESTORE_EDI_BATCH, actionlist);
		mParams.put(DB2_RESTORE_EDI_BATCH, to_params);
	}
}
