/*
 * Builds the export, restore and purge steps that archive EDI batch data from BC_SCHEDULED_TASK,
 * EDI_BATCH_TASK, EDI_BATCH_TX and EDI_BATCH_TX_BIN for MySQL, MSSQL, Oracle or DB2.
 * getCommandActions matches the vendor string, runs that vendor's setup method and returns an
 * ExecutePlan of three commands whose flags come from the constructor switches. Each setup method
 * fills the static ActionInfo fields with command templates. It then stores ordered action lists
 * in mActions and parameter-name arrays in mParams, both keyed by the command-name constants.
 * Child tables are selected through nested subqueries that lead back to their scheduled task's
 * status, protocol and time window.
 */
package com.tibco.ax.fw.util.archive.protocols;

import com.tibco.ax.fw.util.archive.ActionInfo;
import com.tibco.ax.fw.util.archive.CommandInfo;
import com.tibco.ax.fw.util.archive.IActionSetup;
import com.tibco.ax.fw.util.archive.IArchiver;

import java.util.HashMap;
import java.util.Vector;

/**
 * One instance carries the three switches for a run; getCommandActions may be called once per
 * vendor, and each call registers that vendor's actions again.
 */
public class EDIData implements IProtocolData, IArchiver, IActionSetup {
	
	/**
	 * Command keys: each one names an action list in mActions and a parameter array in mParams,
	 * and the same string is the first argument of the matching CommandInfo.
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
	
	private static final String PLANNAME = "EDI";
	
	/**
	 * Export and restore actions for the same table carry the same extension; delete actions pass
	 * null in this position.
	 */
	private static final String EXT_SCHDATA = "schdata";
	private static final String EXT_BATCHTASKDATA = "btskdata";
	private static final String EXT_BATCHTXDATA = "btxdata";
	private static final String EXT_BATCHTXBINDATA = "btxbindata";
	
	/**
	 * Maps a command key to the Vector of ActionInfo objects it runs, in order; entries are only
	 * added or replaced, never removed.
	 */
	private HashMap mActions = new HashMap();
	/**
	 * Maps a command key to the String array of option names for that command; a placeholder %%n%%
	 * in the templates matches the nth entry, counting from one.
	 */
	private HashMap mParams = new HashMap();
	
	private boolean bNoDel = false;
	private boolean bDoExp = false;
	private boolean bDoImp = false;
	
	/**
	 * bNoDel turns off the purge command, which getCommandActions enables as !bNoDel. Restore only
	 * (doexp false, doimp true) gives true, so there is no purge. Export with nodel true gives
	 * true, and export with nodel false gives false, so the source is purged. With doexp and doimp
	 * both false, bNoDel is false whatever nodel is, so purge stays enabled.
	 */
	public EDIData(boolean nodel, boolean doexp, boolean doimp) {
		bNoDel = (!doexp && doimp) || (doexp && nodel);
		bDoExp = doexp;
		bDoImp = doimp;
	}

	@Override
	public String getName() {
		return PLANNAME;
	}
	
	@Override
	public ExecutePlan getCommandActions(String vendor) {
		Vector cmds = new Vector();
		
		if ("mysql".equals(vendor)) {
			setupMySQLActions();
			// Commands are listed as export, restore, purge. Each takes its constructor switch as
			// the boolean, and its key must equal one that the setup call has just put in mActions
			// and mParams.
			cmds.add(new CommandInfo(MYSQL_EXPORT_EDI_BATCH, "Export Batch", bDoExp));
			cmds.add(new CommandInfo(MYSQL_RESTORE_EDI_BATCH, "Restore Batch", bDoImp));
			cmds.add(new CommandInfo(MYSQL_DELETE_EDI_BATCH, "Purge Source", !bNoDel));
		} else if ("mssql".equals(vendor)) {
			setupMSSQLActions();
			cmds.add(new CommandInfo(MSSQL_EXPORT_EDI_BATCH, "Export Batch", bDoExp));
			cmds.add(new CommandInfo(MSSQL_RESTORE_EDI_BATCH, "Restore Batch", bDoImp));
			cmds.add(new CommandInfo(MSSQL_DELETE_EDI_BATCH, "Purge Source", !bNoDel));
		} else if ("oracle".equals(vendor)) {
			setupOracleActions();
			cmds.add(new CommandInfo(ORACLE_EXPORT_EDI_BATCH, "Export Batch", bDoExp));
			cmds.add(new CommandInfo(ORACLE_RESTORE_EDI_BATCH, "Restore Batch", bDoImp));
			cmds.add(new CommandInfo(ORACLE_DELETE_EDI_BATCH, "Purge Source", !bNoDel));
		} else if ("db2".equals(vendor)) {
			setupDb2Actions();
    		cmds.add(new CommandInfo(DB2_EXPORT_EDI_BATCH, "Export Batch", bDoExp));
    		cmds.add(new CommandInfo(DB2_RESTORE_EDI_BATCH, "Restore Batch", bDoImp));
    		cmds.add(new CommandInfo(DB2_DELETE_EDI_BATCH, "Purge Source", !bNoDel));
		}
		
		// The plan receives the whole maps, so keys registered for other vendors by earlier calls
		// on this instance go along with it.
		return new ExecutePlan(cmds, mActions, mParams);
	}
	
	/**
	 * Setup all Actions and parameters for MySQL
	 */
	@Override
	public void setupMySQLActions() {
		// --no-create-info dumps only row inserts, not CREATE TABLE, so a restore adds rows to
		// existing tables; --single-transaction reads a consistent snapshot. %%6%% and %%7%% are
		// the inclusive upper and lower ts bounds, matching -before and -after in from_params.
		ACTION_MySQL_EXPORT_SCHEDULED_TASK = new ActionInfo(
				"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% BC_SCHEDULED_TASK --single-transaction --result-file=%%5%% \"--where=##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\"",
				false, EXT_SCHDATA, "exp"
			);
		// This filter takes its status from the scheduled task whose taskid equals schd_taskid,
		// and it applies that task's protocol and time window, so a batch task follows its parent.
		ACTION_MySQL_EXPORT_BATCH_TASK = new ActionInfo(
				"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% EDI_BATCH_TASK --single-transaction --result-file=%%5%% \"--where=##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=EDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\"",
				false, EXT_BATCHTASKDATA, "exp"
			);
		// Transactions are reached one step further, through the batchid values of the batch tasks
		// that the same parent filter selects.
		ACTION_MySQL_EXPORT_BATCH_TX = new ActionInfo(
				"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% EDI_BATCH_TX --single-transaction --result-file=%%5%% \"--where=batchid IN (SELECT batchid FROM EDI_BATCH_TASK where ##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=EDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\"",
				false, EXT_BATCHTXDATA, "exp"
			);
		// Bin rows are reached through the binindex values of those transactions, three levels
		// below BC_SCHEDULED_TASK.
		ACTION_MySQL_EXPORT_BATCH_TX_BIN = new ActionInfo(
				"mysqldump --user %%1%% --password=%%2%% --no-create-info %%3%% EDI_BATCH_TX_BIN --single-transaction --result-file=%%5%% \"--where=binindex IN (select binindex from EDI_BATCH_TX where batchid IN (SELECT batchid FROM EDI_BATCH_TASK where ##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=EDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##))\"",
				false, EXT_BATCHTXBINDATA, "exp"
			);
		
		// All four MySQL restores run the same command and differ only in extension, so the file
		// given as %%5%% decides which table is loaded; the mysql client replays the statements
		// mysqldump wrote.
		ACTION_MySQL_RESTORE_SCHEDULED_TASK = new ActionInfo(
				"mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",
				false, EXT_SCHDATA, "imp"
			);
		ACTION_MySQL_RESTORE_BATCH_TASK = new ActionInfo(
				"mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",
				false, EXT_BATCHTASKDATA, "imp"
			);
		ACTION_MySQL_RESTORE_BATCH_TX = new ActionInfo(
				"mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",
				false, EXT_BATCHTXDATA, "imp"
			);
		ACTION_MySQL_RESTORE_BATCH_TX_BIN = new ActionInfo(
				"mysql --user %%1%% --database=%%3%% --password=%%2%% -e \"source %%5%%\"",
				false, EXT_BATCHTXBINDATA, "imp"
			);
		
		// Uses the same filter as the scheduled-task export, so given the same parameters and
		// unchanged data, it removes the rows that export selected.
		ACTION_MySQL_DELETE_SCHEDULED_TASK = new ActionInfo(
				"mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from BC_SCHEDULED_TASK where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\"",
				false, null, "exp"
			);
		// Removes batch tasks through the same parent subquery used by the batch-task export.
		ACTION_MySQL_DELETE_BATCH_TASK = new ActionInfo(
				"mysql --user=%%1%% --password=%%2%% --database=%%3%% \"--execute=delete from EDI_BATCH_TASK where ##>(SELECT status FROM `BC_SCHEDULED_TASK` where taskid=EDI_BATCH_TASK.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\"",
				false, null, "exp"
			);
		
		// Positions fix the placeholder numbers: %%1%% user, %%2%% password, %%3%% database, %%4%%
		// owner, %%5%% result file, %%6%% before, %%7%% after, %%8%% server.
		String[] from_params = new String[] { "-fromuser", "-frompwd",
				"-fromdb", "-fromowner", "-resultfile",
				"-before", "-after", "-fromsvr" };
		// Restore numbering differs from export after position five: here %%6%% is -tosvr, not a
		// time bound.
		String[] to_params = new String[] { "-touser", "-topwd",
				"-todb", "-toowner", "-resultfile", "-tosvr" };
		
		Vector actionlist = new Vector();
		
		// Exports go parent first: scheduled tasks, batch tasks, transactions, then bins. Each
		// later filter reads tables earlier in the chain, and exporting leaves those tables
		// unchanged.
		actionlist.add(ACTION_MySQL_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_MySQL_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_MySQL_EXPORT_BATCH_TX);
		actionlist.add(ACTION_MySQL_EXPORT_BATCH_TX_BIN);
		mActions.put(MYSQL_EXPORT_EDI_BATCH, actionlist);
		mParams.put(MYSQL_EXPORT_EDI_BATCH, from_params);
		
		actionlist = new Vector();
		
		// Batch tasks are deleted before scheduled tasks because their filter reads status,
		// protocol and ts from the parent row. If the parents went first, that subquery would find
		// no parent, and the batch tasks would no longer be matched by their window.
		actionlist.add(ACTION_MySQL_DELETE_BATCH_TASK);
		actionlist.add(ACTION_MySQL_DELETE_SCHEDULED_TASK);
		mActions.put(MYSQL_DELETE_EDI_BATCH, actionlist);
		// Delete reuses the export array instance, so both commands take the same source options
		// and placeholder numbers.
		mParams.put(MYSQL_DELETE_EDI_BATCH, from_params);
		
		actionlist = new Vector();
		
		// Restores go in the same parent-first order: scheduled tasks exist before the batch tasks
		// that point to them through schd_taskid, and batch tasks exist before the transactions
		// linked by batchid.
		actionlist.add(ACTION_MySQL_RESTORE_SCHEDULED_TASK);
		actionlist.add(ACTION_MySQL_RESTORE_BATCH_TASK);
		actionlist.add(ACTION_MySQL_RESTORE_BATCH_TX);
		actionlist.add(ACTION_MySQL_RESTORE_BATCH_TX_BIN);
		mActions.put(MYSQL_RESTORE_EDI_BATCH, actionlist);
		mParams.put(MYSQL_RESTORE_EDI_BATCH, to_params);	
	}
	
	/**
	 * Setup all Actions and parameters for MSSQL
	 */
	@Override
	public void setupMSSQLActions() {
		// bcp queryout writes the query result to %%5%%, and -N uses native format for
		// non-character data and Unicode for character data, the format the restore reads back.
		// Tables are named database.owner.table from %%3%% and %%4%%, and %%8%% is -fromsvr.
		ACTION_MSSQL_EXPORT_SCHEDULED_TASK = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N",
				false, EXT_SCHDATA, "exp"
			);
		ACTION_MSSQL_EXPORT_BATCH_TASK = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.edi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N",
				false, EXT_BATCHTASKDATA, "exp"
			);
		ACTION_MSSQL_EXPORT_BATCH_TX = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.edi_batch_tx where batchid IN (select batchid from %%3%%.%%4%%.edi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N",
				false, EXT_BATCHTXDATA, "exp"
			);
		ACTION_MSSQL_EXPORT_BATCH_TX_BIN = new ActionInfo(
				"bcp \"select * from %%3%%.%%4%%.edi_batch_tx_bin where binindex IN (select binindex from %%3%%.%%4%%.edi_batch_tx where batchid IN (select batchid from %%3%%.%%4%%.edi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##))\" queryout %%5%% -U%%1%% -P%%2%% -S%%8%% -N",
				false, EXT_BATCHTXBINDATA, "exp"
			);
		
		// bcp in adds the file's rows to the named table; the server is %%6%% because to_params
		// ends with -tosvr in sixth place.
		ACTION_MSSQL_RESTORE_SCHEDULED_TASK = new ActionInfo(
				"bcp %%3%%.%%4%%.bc_scheduled_task in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",
				false, EXT_SCHDATA, "imp"
			);
		ACTION_MSSQL_RESTORE_BATCH_TASK = new ActionInfo(
				"bcp %%3%%.%%4%%.edi_batch_task in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",
				false, EXT_BATCHTASKDATA, "imp"
			);
		ACTION_MSSQL_RESTORE_BATCH_TX = new ActionInfo(
				"bcp %%3%%.%%4%%.edi_batch_tx in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",
				false, EXT_BATCHTXDATA, "imp"
			);
		ACTION_MSSQL_RESTORE_BATCH_TX_BIN = new ActionInfo(
				"bcp %%3%%.%%4%%.edi_batch_tx_bin in %%5%% -U%%1%% -P%%2%% -S%%6%% -N",
				false, EXT_BATCHTXBINDATA, "imp"
			);
		
		// Deletes run through osql -Q, which runs one query and exits; null stands where the
		// others give an extension.
		ACTION_MSSQL_DELETE_SCHEDULED_TASK = new ActionInfo(
				"osql -Q \"delete from %%3%%.%%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##\" -U%%1%% -P%%2%% -S%%8%% ",
				false, null, "exp"
			);
		ACTION_MSSQL_DELETE_BATCH_TASK = new ActionInfo(
				"osql -Q \"delete from %%3%%.%%4%%.edi_batch_task where ##>(SELECT status FROM %%3%%.%%4%%.bc_scheduled_task where taskid=%%3%%.%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##\" -U%%1%% -P%%2%% -S%%8%% ",
				false, null, "exp"
			);
		
		// Same layout as MySQL, so the numbering traced there holds for every MSSQL template.
		String[] from_params = new String[] { "-fromuser", "-frompwd",
				"-fromdb", "-fromowner", "-resultfile", 
				"-before", "-after", "-fromsvr" };
		String[] to_params = new String[] { "-touser", "-topwd",
				"-todb", "-toowner", "-resultfile", "-tosvr" };
		
		Vector actionlist = new Vector();
		actionlist.add(ACTION_MSSQL_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_MSSQL_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_MSSQL_EXPORT_BATCH_TX);
		actionlist.add(ACTION_MSSQL_EXPORT_BATCH_TX_BIN);
		mActions.put(MSSQL_EXPORT_EDI_BATCH, actionlist);
		mParams.put(MSSQL_EXPORT_EDI_BATCH, from_params);
		
		actionlist = new Vector();
		// Child before parent, for the same reason as the MySQL delete list.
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
	 * Setup all Actions and parameters for ORACLE
	 */
	@Override
	public void setupOracleActions() {
		// The exp utility runs with grants, indexes, constraints, statistics and triggers off, so
		// the file holds only table rows. The Java escapes yield \" around the query clause. The
		// before and after values in %%4%% and %%5%% must fit TO_TIMESTAMP's YYYY-MM-DD
		// HH24:MI:SS.FF pattern, and %%6%% is the server.
		ACTION_ORACLE_EXPORT_SCHEDULED_TASK = new ActionInfo(
				"exp userid=%%1%%/%%2%%@%%6%% tables=bc_scheduled_task "
				+"file=%%3%% grants=n indexes=n constraints=n statistics=none triggers=n "
				+ "query=\\\"where ##>status %%C%% AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') "
				+ "AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')<##\\\"",
				true, EXT_SCHDATA, "exp"
			);
		ACTION_ORACLE_EXPORT_BATCH_TASK = new ActionInfo(
				"exp userid=%%1%%/%%2%%@%%6%% tables=edi_batch_task file=%%3%% "
				+"grants=n indexes=n constraints=n statistics=none triggers=n "
				+ "query=\\\"where ##>(SELECT status FROM bc_scheduled_task where taskid=edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##\\\"",
				true, EXT_BATCHTASKDATA, "exp"
			);
		ACTION_ORACLE_EXPORT_BATCH_TX = new ActionInfo(
				"exp userid=%%1%%/%%2%%@%%6%% tables=edi_batch_tx file=%%3%% "
				+"grants=n indexes=n constraints=n statistics=none triggers=n "
				+ "query=\\\"where batchid IN (select batchid from edi_batch_task where ##>(SELECT status FROM bc_scheduled_task where taskid=edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##)\\\"",
				true, EXT_BATCHTXDATA, "exp"
			);
		ACTION_ORACLE_EXPORT_BATCH_TX_BIN = new ActionInfo(
				"exp userid=%%1%%/%%2%%@%%6%% tables=edi_batch_tx_bin file=%%3%% "
				+"grants=n indexes=n constraints=n statistics=none triggers=n "
				+ "query=\\\"where binindex IN (select binindex from edi_batch_tx where batchid IN (select batchid from edi_batch_task where ##>(SELECT status FROM bc_scheduled_task where taskid=edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##))\\\"",
				true, EXT_BATCHTXBINDATA, "exp"
			);
		
		// imp with ignore=y skips the error for a table that already exists and loads the rows
		// into it.
		ACTION_ORACLE_RESTORE_SCHEDULED_TASK = new ActionInfo(
				"imp userid=%%1%%/%%2%%@%%4%% tables=bc_scheduled_task "
				+ "file=%%3%% ignore=y",
				false, EXT_SCHDATA, "imp"
			);
		ACTION_ORACLE_RESTORE_BATCH_TASK = new ActionInfo(
				"imp userid=%%1%%/%%2%%@%%4%% tables=edi_batch_task "
				+ "file=%%3%% ignore=y",
				false, EXT_BATCHTASKDATA, "imp"
			);
		ACTION_ORACLE_RESTORE_BATCH_TX = new ActionInfo(
				"imp userid=%%1%%/%%2%%@%%4%% tables=edi_batch_tx "
				+ "file=%%3%% ignore=y",
				false, EXT_BATCHTXDATA, "imp"
			);
		ACTION_ORACLE_RESTORE_BATCH_TX_BIN = new ActionInfo(
				"imp userid=%%1%%/%%2%%@%%4%% tables=edi_batch_tx_bin "
				+ "file=%%3%% ignore=y",
				false, EXT_BATCHTXBINDATA, "imp"
			);
		
		// Oracle deletes are plain SQL statements that end in a semicolon, not shell commands;
		// their bounds go through TO_TIMESTAMP as in the export.
		ACTION_ORACLE_DELETE_SCHEDULED_TASK = new ActionInfo(
				"delete from bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' "
				+ "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') "
				+ "AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')<##;",
				true, null, "imp"
			);
		ACTION_ORACLE_DELETE_BATCH_TASK = new ActionInfo(
				"delete from edi_batch_task where ##>(SELECT status FROM bc_scheduled_task where taskid=edi_batch_task.schd_taskid AND protocolname='%%P%%' "
				+ "AND ts <= TO_TIMESTAMP('%%4%%','YYYY-MM-DD HH24:MI:SS.FF') "
				+ "AND ts >= TO_TIMESTAMP('%%5%%','YYYY-MM-DD HH24:MI:SS.FF')) %%C%%<##;",
				true, null, "imp"
			);
		
		// Oracle arrays have no -fromdb or -fromowner, so the numbering shifts: %%3%% is the
		// result file, %%4%% and %%5%% are before and after, and %%6%% is the server. On restore,
		// %%3%% is the file and %%4%% is the server.
		String[] from_params = new String[] { "-fromuser", "-frompwd",
				"-resultfile", "-before", "-after", "-fromsvr" };
		String[] to_params = new String[] { "-touser", "-topwd",
				"-resultfile", "-tosvr" };
		
		Vector actionlist = new Vector();
		actionlist.add(ACTION_ORACLE_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_ORACLE_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_ORACLE_EXPORT_BATCH_TX);
		actionlist.add(ACTION_ORACLE_EXPORT_BATCH_TX_BIN);
		mActions.put(ORACLE_EXPORT_EDI_BATCH, actionlist);
		mParams.put(ORACLE_EXPORT_EDI_BATCH, from_params);
		
		actionlist = new Vector();
		// Child before parent, as in the other vendors' delete lists.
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
	 * Setup all Actions and parameters for DB2
	 */
	@Override
	public void setupDb2Actions() {
		// DB2 export writes IXF to %%5%%; tables are qualified only by owner %%4%%, with no
		// database part, and %%6%% and %%7%% are the ts bounds.
		ACTION_DB2_EXPORT_SCHEDULED_TASK = new ActionInfo(
	    		"export to %%5%% of ixf select * from %%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##",
	    		true, EXT_SCHDATA, "exp"
	    	);
	    ACTION_DB2_EXPORT_BATCH_TASK = new ActionInfo(
	    		"export to %%5%% of ixf select * from %%4%%.edi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##",
	    		true, EXT_BATCHTASKDATA, "exp"
	    	);
	    ACTION_DB2_EXPORT_BATCH_TX = new ActionInfo(
	    		"export to %%5%% of ixf select * from %%4%%.edi_batch_tx where batchid IN (select batchid from %%4%%.edi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##)",
	    		true, EXT_BATCHTXDATA, "exp"
	    	);
	    // Bin rows hold large objects: lobsinfile moves them out of the IXF file into a companion
	    // file named after the result file with .lob added.
	    ACTION_DB2_EXPORT_BATCH_TX_BIN = new ActionInfo(
	    		"export to %%5%% of ixf lobfile %%5%%.lob modified by lobsinfile select * from %%4%%.edi_batch_tx_bin where binindex IN (select binindex from %%4%%.edi_batch_tx where batchid IN (select batchid from %%4%%.edi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##))",
	    		true, EXT_BATCHTXBINDATA, "exp"
	    	);
	    
	    // import with insert into adds the IXF rows to the existing table.
	    ACTION_DB2_RESTORE_SCHEDULED_TASK = new ActionInfo(
	    		"import from %%5%% of ixf insert into %%4%%.bc_scheduled_task",
	    		true, EXT_SCHDATA, "imp"
	    	);
	    ACTION_DB2_RESTORE_BATCH_TASK = new ActionInfo(
	    		"import from %%5%% of ixf insert into %%4%%.edi_batch_task",
	    		true, EXT_BATCHTASKDATA, "imp"
	    	);
	    ACTION_DB2_RESTORE_BATCH_TX = new ActionInfo(
	    		"import from %%5%% of ixf insert into %%4%%.edi_batch_tx",
	    		true, EXT_BATCHTXDATA, "imp"
	    	);
	    ACTION_DB2_RESTORE_BATCH_TX_BIN = new ActionInfo(
	    		"import from %%5%% of ixf insert into %%4%%.edi_batch_tx_bin",
	    		true, EXT_BATCHTXBINDATA, "imp"
	    	);
	    
	    // The DB2 delete is a bare statement filtered exactly like the scheduled-task export
	    // above.
	    ACTION_DB2_DELETE_SCHEDULED_TASK = new ActionInfo(
	    		"delete from %%4%%.bc_scheduled_task where ##>status %%C%% AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%'<##",
	    		true, null, "exp"
	    	);
	    ACTION_DB2_DELETE_BATCH_TASK = new ActionInfo(
	    		"delete from %%4%%.edi_batch_task where ##>(SELECT status FROM %%4%%.bc_scheduled_task where taskid=%%4%%.edi_batch_task.schd_taskid AND protocolname='%%P%%' AND ts <= '%%6%%' AND ts >= '%%7%%') %%C%%<##",
	    		true, null, "exp"
	    	);
	    
		// Same layout as MySQL. The DB2 templates use only %%4%% to %%7%%, so user, password,
		// database and server positions do not appear in them.
		String[] from_params = new String[] { "-fromuser", "-frompwd",
				"-fromdb", "-fromowner", "-resultfile",
				"-before", "-after", "-fromsvr" };
		String[] to_params = new String[] { "-touser", "-topwd",
				"-todb", "-toowner", "-resultfile", "-tosvr" };
		
		Vector actionlist = new Vector();
		actionlist.add(ACTION_DB2_EXPORT_SCHEDULED_TASK);
		actionlist.add(ACTION_DB2_EXPORT_BATCH_TASK);
		actionlist.add(ACTION_DB2_EXPORT_BATCH_TX);
		actionlist.add(ACTION_DB2_EXPORT_BATCH_TX_BIN);
		mActions.put(DB2_EXPORT_EDI_BATCH, actionlist);
		mParams.put(DB2_EXPORT_EDI_BATCH, from_params);
		
		actionlist = new Vector();
		// Child before parent, so the batch-task filter can still read its scheduled task.
		actionlist.add(ACTION_DB2_DELETE_BATCH_TASK);
		actionlist.add(ACTION_DB2_DELETE_SCHEDULED_TASK);
		mActions.put(DB2_DELETE_EDI_BATCH, actionlist);
		mParams.put(DB2_DELETE_EDI_BATCH, from_params);
		
		actionlist = new Vector();
		actionlist.add(ACTION_DB2_RESTORE_SCHEDULED_TASK);
		actionlist.add(ACTION_DB2_RESTORE_BATCH_TASK);
		actionlist.add(ACTION_DB2_RESTORE_BATCH_TX);
		actionlist.add(ACTION_DB2_RESTORE_BATCH_TX_BIN);
		mActions.put(DB2_RESTORE_EDI_BATCH, actionlist);
		mParams.put(DB2_RESTORE_EDI_BATCH, to_params);
	}
	
	/**
	 * MYSQL ACTIONS	 */
	private static ActionInfo ACTION_MySQL_EXPORT_SCHEDULED_TASK;
	/**
	 * These fields are static, so all EDIData instances share them. Each setup call overwrites
	 * them and builds new Vectors, while lists stored earlier keep the objects they already hold.
	 * They are set only by setupMySQLActions and stay null until it runs.
	 */
	private static ActionInfo ACTION_MySQL_EXPORT_BATCH_TASK;
	private static ActionInfo ACTION_MySQL_EXPORT_BATCH_TX;
	private static ActionInfo ACTION_MySQL_EXPORT_BATCH_TX_BIN;
	private static ActionInfo ACTION_MySQL_RESTORE_SCHEDULED_TASK;
	private static ActionInfo ACTION_MySQL_RESTORE_BATCH_TASK;
	private static ActionInfo ACTION_MySQL_RESTORE_BATCH_TX;
	private static ActionInfo ACTION_MySQL_RESTORE_BATCH_TX_BIN;
	private static ActionInfo ACTION_MySQL_DELETE_SCHEDULED_TASK;
	private static ActionInfo ACTION_MySQL_DELETE_BATCH_TASK;
	
	/**
	 * MSSQL ACTIONS	 */
	private static ActionInfo ACTION_MSSQL_EXPORT_SCHEDULED_TASK;
	/**
	 * Set only by setupMSSQLActions; null until that method first runs on any instance.
	 */
	private static ActionInfo ACTION_MSSQL_EXPORT_BATCH_TASK;
	private static ActionInfo ACTION_MSSQL_EXPORT_BATCH_TX;
	private static ActionInfo ACTION_MSSQL_EXPORT_BATCH_TX_BIN;
	private static ActionInfo ACTION_MSSQL_RESTORE_SCHEDULED_TASK;
	private static ActionInfo ACTION_MSSQL_RESTORE_BATCH_TASK;
	private static ActionInfo ACTION_MSSQL_RESTORE_BATCH_TX;
	private static ActionInfo ACTION_MSSQL_RESTORE_BATCH_TX_BIN;
	private static ActionInfo ACTION_MSSQL_DELETE_SCHEDULED_TASK;
	private static ActionInfo ACTION_MSSQL_DELETE_BATCH_TASK;
	
	/**
	 * ORACLE ACTIONS	 */
	private static ActionInfo ACTION_ORACLE_EXPORT_SCHEDULED_TASK;
	/**
	 * Set only by setupOracleActions; null until that method first runs on any instance.
	 */
	private static ActionInfo ACTION_ORACLE_EXPORT_BATCH_TASK;
	private static ActionInfo ACTION_ORACLE_EXPORT_BATCH_TX;
	private static ActionInfo ACTION_ORACLE_EXPORT_BATCH_TX_BIN;
	private static ActionInfo ACTION_ORACLE_RESTORE_SCHEDULED_TASK;
	private static ActionInfo ACTION_ORACLE_RESTORE_BATCH_TASK;
	private static ActionInfo ACTION_ORACLE_RESTORE_BATCH_TX;
	private static ActionInfo ACTION_ORACLE_RESTORE_BATCH_TX_BIN;
	private static ActionInfo ACTION_ORACLE_DELETE_SCHEDULED_TASK;
	private static ActionInfo ACTION_ORACLE_DELETE_BATCH_TASK;
	
	/**
	 * DB2 ACTIONS	 */
	private static ActionInfo ACTION_DB2_EXPORT_SCHEDULED_TASK;
	/**
	 * Set only by setupDb2Actions; null until that method first runs on any instance.
	 */
	private static ActionInfo ACTION_DB2_EXPORT_BATCH_TASK;
	private static ActionInfo ACTION_DB2_EXPORT_BATCH_TX;
	private static ActionInfo ACTION_DB2_EXPORT_BATCH_TX_BIN;
	private static ActionInfo ACTION_DB2_RESTORE_SCHEDULED_TASK;
	private static ActionInfo ACTION_DB2_RESTORE_BATCH_TASK;
	private static ActionInfo ACTION_DB2_RESTORE_BATCH_TX;
	private static ActionInfo ACTION_DB2_RESTORE_BATCH_TX_BIN;
	private static ActionInfo ACTION_DB2_DELETE_SCHEDULED_TASK;
	private static ActionInfo ACTION_DB2_DELETE_BATCH_TASK;
}
