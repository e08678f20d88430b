package com.tibco.ax.fw.db;

/**
 * Table, column and parameter names for DB logging.
 */
public interface ILogConstants
{
	/**
	 * Always put in first column of param set.<br>
	 * In upper case.<br>
	 * Used only by cancel info.
	 */
	public final static String BC_TRANSACTION_ID="BC_TRANS_ID";
	
	/**
	 * Named table that stores persistent poller data.
	 */
	public final static String POLLER_TABLENAME="BC_POLLER_INFO";
	
	/**
	 * Poller type column: type.
	 */
	public final static String POLLER_TYPE_COLUMNNAME="POLLER_TYPE";
	/**
	 * Used only by cancel info and pollers.
	 */
	public final static String POLLER_TRANSID_COLUMN="BC_TRANS_ID";
	/**
	 * Poller type column: protocol name.
	 */
	public final static String POLLER_NAME_COLUMNNAME="PROTOCOL_NAME";
	/**
	 * Aux columns of the poller table named by POLLER_TABLENAME.
	 */
	public final static String POLLER_AUX1="AUX1";
	public final static String POLLER_AUX2="AUX2";
	

	/**
	 * Used to recognize re-send cancel operations: ALWAYS 6 PRECISE CHARACTERS!
	 */
	public final static String RESEND_TYPE="RESEND";
	
	/**
	 * Used to recognize enqueued messages waiting transmission.
	 */
	public final static String QUEUE_SEND_TYPE="QUEUE_SEND";
	/**
	 * Used to recognize cancelled enqueued messages.
	 */
	public final static String QUEUE_CANCEL_TYPE="QUEUE_CANCEL";
	/**
	 * Used to recognize cancel operation only.
	 */
	public final static String RUNTIME_CANCEL_TYPE="RUNTIME_CANCEL";
		
	
	// ----------------------------------------------------------------------
	// Audit related section follows
	// ----------------------------------------------------------------------
	
	/**
	 * Table name at runtime joining context and details.
	 */
	public final static String AUDIT_TRANS_CONTEXT_TABLENAME="BC_TRANSACTIONS";
	/**
	 * Table name at runtime joining context and details.
	 */
	public final static String AUDIT_TRANS_DETAIL_TABLENAME ="BC_MESSAGES";
	
	/**
	 * Audit table parameters, including:
	 * <br>pass A - [value]=GetNext[value-bc-IDs]SeqNumber static method name
	 * <br>pass B - [value]=used in select nextval from [BC_IDS]SHARED_TABLE, index using pass A's return. 
	 */	
	public final static String[] AUDIT_PARAMS=
		new String[]{"BC_TRANSACTIONS", "BC_MESSAGES",
			"BC_MESSAGES_BIN", "BCAUDIT_TABLE$BININDEX", "bcaudit",
			"GetNextAuditSeqNumber","bcaudit", "BCAUDIT_TABLE$BININDEX", "NextAuditSequence"};
	
	/**
	 * Alert only covered by a subset of AUDIT_PARAMS.
	 */
	public final static String[] AUDIT_ALERT_PARAMS=
		new String[] {"BC_ALERT", 
				AUDIT_PARAMS[1], null,null,null,null,null,null,null};
	
	/**
	 * List of auto-key auxTables in registration order, '=null' for
	 * ommited.
	 */
	public final static String[] AUDIT_AUX_TABLES=
		new String[]
		{
			"BC_RESEND_BIN",null,null,null
		};
	
	// ----------------------------------------------------------
	// Queue related section follows
	// ----------------------------------------------------------
	
	public final static String QUEUE_LOG_NAME = "queue";
	
	/**
	 * Queue table parameters, including:
	 * <br>1. pass A - [value]=GetNext[value-bc-IDs]SeqNumber static method name
	 * <br>2. pass B - [value]=used in select nextval from [BC_IDS]SHARED_TABLE, index using pass A's return. 
	 */	
	public final static String[] QUEUE_PARAMS=
		new String[]{"BC_QUEUE", null,
			"BCQUEUE_BIN_TABLE", "BCQUEUE_TABLE$BININDEX", "bcqueue",
			"GetNextQueueSeqNumber", "bcqueue", "BCQUEUE_TABLE$BININDEX", "NextQueueSequence"};
	
	
	// ----------------------------------------------------------
	// NR related section follows
	// ----------------------------------------------------------
	
	/**
	 * NR table parameters, including:
	 * <br>pass A - [value]=GetNext[value-bc-IDs]SeqNumber static method name
	 * <br>pass B - [value]=used in select nextval from [BC_IDS]SHARED_TABLE, index using pass A's return. 
	 */	
	public final static String[] NR_PARAMS=
		new String[] {"BC_NR_TRANSACTIONS", "BC_NR_MESSAGES",
			"BC_NR_BIN", "BCNR_TABLE$BININDEX", "bcnr",
			"GetNextNRSeqNumber","bcnr", "BCNR_TABLE$BININDEX", "NextNRSequence"};	

	/**
	 * List of auto-key auxTables (the supp. table has static name),
	 * in registration order, '=null' for ommited.
	 */
	public final static String NR_SIGNATURE="BC_NR_BIN_SIGNATURE";
	/**
	 * Each of these names is also a slot of NR_AUX_TABLES below, in registration order.
	 */
	public final static String NR_VALICERT="BC_NR_BIN_VALICERT";
	public final static String NR_SIGNING_CREDENTIAL = "BC_NR_BIN_SIGCRED";
	public final static String NR_ENCRYPTION_CREDENTIAL = "BC_NR_BIN_EDCRED";
	/**
	 * DbTableMetaCache reads indexes 0 to 3 as table names. All four slots must stay non-null,
	 * unlike the null slots of AUDIT_AUX_TABLES.
	 */
	public final static String[] NR_AUX_TABLES=
		new String[]
		{
			NR_SIGNATURE,NR_VALICERT,NR_SIGNING_CREDENTIAL,NR_ENCRYPTION_CREDENTIAL
		};
	
	
	// ----------------------------------------------------------
	// DupDetect related section follows
	// ----------------------------------------------------------
	
	/**
	 * Duplicate detection table parameters.
	 */
	public final static String[] DUPDETECT_PARAMS=
		new String[] {"BC_DUP", null,
			null, null, null,
			null, null, null, null};
	
	// ----------------------------------------------------------
	// Query related section follows
	// ----------------------------------------------------------
		
	/**
	 * Log query table parameters, including:
	 * <br>1. pass A - [value]=GetNext[value-bc-IDs]SeqNumber static method name
	 * <br>2. pass B - [value]=used in select nextval from [BC_IDS]SHARED_TABLE, index using pass A's return. 
	 */
	public final static String[] QUERY_PARAMS=
		new String[] {"BC_LOGVIEWQUERY", null, "BC_LOGQUERYBIN",
			"BC_LOGQUERY$BININDEX", null, "GetNextLogQuerySeqNumber", null, "BC_LOGQUERY$BININDEX", "NextQuerySequence"};
	
	// ----------------------------------------------------------
	// Cancel related section follows
	// ----------------------------------------------------------

	/**
	 * Cancel table parameters.
	 */
	public final static String[] CANCEL_PARAMS=
		new String[]{"BC_POLLER_INFO", null, null, null, null, null, null, null, null};
	
	
	/**
	 * UAC log table parameters.
	 */
	public final static String[] UAC_LOG_PARAMS =
	    new String[]{"BC_UACLOG", null, null, null, null, null, null, null, null};
	
	// ----------------------------------------------------------
	// Query fields related section follows
	// ----------------------------------------------------------

	/**
	 * Used to collect user name field from filter.
	 */
	public final static String QUERY_USERNAME="USERNAME";
	
	/**
	 * Used to collect filter name (all).
	 */
	public final static String QUERY_NAME="QUERYNAME";
	
	/**
	 * Used to collect filter type field (all).
	 */
	public final static String QUERY_TYPE="QUERYTYPE";

	/**
	 * Used to collect filter category.
	 */
	public final static String QUERY_PROTOCOL="QUERYPROTOCOL";
	
	/**
	 * Used to collect filter description (all).
	 */
	public final static String QUERY_DESC="QUERYDESC";

	/**
	 * Used to collect filter BC_OID (only accepted "filter_id").
	 */
	public final static String QUERY_OID="QUERYOID";
	
	/**
	 * Used to collect filter TP (only accepted "filter_id").
	 */
	public final static String QUERY_TP="QUERYTP";
}
