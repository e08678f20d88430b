/*
 * Gathers the archiver's shared constants: database vendor names, command-line option flags,
 * per-protocol lists of final transaction states, common column names and export options. Fields
 * of an interface are implicitly public static final, so each is a compile-time constant.
 */
package com.tibco.ax.fw.util.archive;

public interface IArchiver {
	public String VENDOR_MYSQL = "mysql";
	public String VENDOR_MSSQL = "mssql";
	public String VENDOR_ORACLE = "oracle";
	public String VENDOR_DB2 = "db2";

	public String IMP = "imp";
	public String EXP = "exp";
	
	/**
	 * The option flags all begin with a dash and come in -from/-to pairs for user, password,
	 * server, database and owner, followed by -before, -after and the result-file options.
	 */
	public String PROTOCOL = "-protocol";
	public String USERNAME_FROM = "-fromuser";
	public String PWD_FROM = "-frompwd";
	public String SERVER_FROM = "-fromsvr";
	public String DBNAME_FROM = "-fromdb";
	public String OWNER_FROM = "-fromowner";
	public String USERNAME_TO = "-touser";
	public String PWD_TO = "-topwd";
	public String SERVER_TO = "-tosvr";
	public String DBNAME_TO = "-todb";
	public String OWNER_TO = "-toowner";
	public String BEFORE = "-before";
	public String AFTER = "-after";
	public String RESULTFILE = "-resultfile";
	public String ONLYCOMPLETED = "-onlycompleted";
	public String RESULTFILEDIR = "-resultfiledir";
	public String RESULTFILEBASE ="-resultfilebase";
	
	/**
	 * Each final-state list is one string of single-quoted, comma-separated literals, shaped to
	 * sit inside a SQL IN (...) clause; the EDI and TIBEDI lists hold the same twenty-two states.
	 */
	public String EDI_FINALSTATES = "'COMPLETED','COMPLETED WITH ERRORS'," +
			"'ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS'," +
			"'ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION'," +
			"'WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR'," +
			"'ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION'," +
			"'ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT'," +
			"'RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION'," +
			"'ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'";

	public String TIBEDI_FINALSTATES = "'COMPLETED','COMPLETED WITH ERRORS'," +
			"'ERRORS','ACK ACCEPTED','ACK ACCEPTED WITH ERRORS'," +
			"'ACK REJECTED ERROR','ERROR VALIDATION','INFO VALIDATION'," +
			"'WARNING VALIDATION','ACK TIMEOUT ERROR','DENIED','ERROR'," +
			"'ERROR ACK CREATION','ERROR ACK RECONCILIATION','ERROR CONFIGURATION'," +
			"'ERROR PARSING','ERROR SECURITY','ERROR TRANSPORT'," +
			"'RECEIPT TIMEOUT ERROR','ERROR ACK VALIDATION'," +
			"'ACK ACCEPTED MANUALLY','ACK REJECTED MANUALLY'";

	public String EZCOMM_FINALSTATES = "'COMPLETED','ERROR','ERROR TRANSPORT','ERROR SECURITY'";
	
	public String SOAP_FINALSTATES = "'COMPLETED','ERROR','COMPLETED_WITH_ERROR'";
	public String RN_FINALSTATES = "'COMPLETED','ERROR','EXPIRED'";
	public String TCM_FINALSTATES = "'COMPLETED','ERROR'";
	public String CXML_FINALSTATES = "'COMPLETED','ERROR','CANCELED'";
	public String EBXML_FINALSTATES = "'COMPLETED','ERROR','CANCELED'";
	/**
	 * State spellings differ between protocols, for example 'REQ_COMPLETED' here and
	 * 'COMPLETED_WITH_ERROR' in the SOAP list, so swapping one protocol's list for another changes
	 * which states match.
	 */
	public String CMI_FINALSTATES = "'REQ_COMPLETED','COMPLETED'," +
			"'COMPLETED WITH ERRORS', 'ERROR'";
	public String SFWS_FINALSTATES = "'COMPLETED','ERROR'";
	
	public String MFTX_HOSTED_FINALSTATES = "'COMPLETED','ERROR'";
	public String MFTX_DATATRANSFER_FINALSTATES = "'COMPLETED','ERROR'";

	public String MFT_FINALSTATES = "'SUCCESS','COMPLETED','ERROR','CANCELED'";
	
	// common table fields for all the protocols
	public String FIELD_TRANSID = "bc_trans_id";
	public String FIELD_PROTOCOLNAME = "protocol_name";
	
	/**
	 * The option string ends with a space, so text appended directly after it stays a separate
	 * token.
	 */
	public String ORAEXPOPTIONS = "grants=n indexes=n constraints=n statistics=none triggers=n ";
	
}
