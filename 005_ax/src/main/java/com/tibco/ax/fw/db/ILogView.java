package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface ILogView {

	/**
	 * These names identify the views for the audit, network recovery, queue, user-action, resend
	 * and cancel logs, and the saved-query store.
	 */
	static final String	LOGVIEW_NAME				= "LOGVIEW";
	static final String	NRLOG_VIEW					= "NRLOGVIEW";
	static final String	QUEUELOG_VIEW				= "QUEUELOGVIEW";
	static final String	UACLOG_VIEW					= "UACLOGVIEW";
	static final String	LOGQUERY_NAME				= "LOGQUERY";
	static final String	RESEND_VIEW					= "RESENDVIEW";
	static final String	LOGVIEW_CANCEL_NAME			= "CANCELVIEW";
	
	/**
	 * Query type
	 */
	public static final int	QUERY_LOGTYPE_AUDIT		= 0;
	/**
	 * The QUERY_LOGTYPE_* values are what the saved-query methods below take as pLogType; the
	 * valid range is 0 to 5.
	 */
	public static final int	QUERY_LOGTYPE_NR		= 1;
	public static final int	QUERY_LOGTYPE_QUEUE		= 2;
	public static final int	QUERY_LOGTYPE_UAC		= 3;
	public static final int	QUERY_LOGTYPE_PX		= 4;
	public static final int	QUERY_LOGTYPE_TCM		= 5;

	/**
	 * Helper search fields using ANY
	 */
	public static final String ANY				= "ANY";	
	/**
	 * PROTOCOL_ALL, STATUS_ALL and STATE_ALL all equal ANY, so a filter set to any one of them
	 * matches the other three.
	 */
	public static final String PROTOCOL_ALL		= "ANY";
	public static final String STATUS_ALL		= "ANY";
	public static final String STATE_ALL		= "ANY";

	/**
	 * Message status constants
	 */
	public static final String STATUS_PENDING	= "PENDING";
	/**
	 * The constant names differ from their values: STATUS_COMPLETE is "COMPLETED" and
	 * STATUS_CANCEL is "CANCELED". STATUS_COMPLETE has the same value as
	 * ISFMsgStatusConstants.COMPLETED.
	 */
	public static final String STATUS_COMPLETE	= "COMPLETED";
	public static final String STATUS_CANCEL	= "CANCELED";

	/**
	 * Activity status constants
	 */
	public static final String STATUS_SUCCESS	= "SUCCESS";
	/**
	 * These activity results are kept apart from the message status values above.
	 */
	public static final String STATUS_ERROR		= "ERROR";	

	void setMaxEntries(int pLimit);

	int getMaxEntries();

	IJdbcInfo getJdbcInfo();

	/** 
	 *  B2B Message Audit Log view section:
	 *  - viewing/searching all messages sent over the B2B framework
	 *   for both INBOUND transactions (received) and OUTBOUND transactions (sent) 
	 **/
 	
	Vector getAuditTransactions(Date startDate, Date endDate, String operationName,
			String status, Vector partnerList, Criteria criteria) throws B2BException;

	// same as above, but we pass in: start index, page count and sort direction
	Vector getAuditTransactions(Date pStartDate, Date pEndDate, String pOperationName,
			String pStatus, Vector pPartnerList, Criteria pCriteria, int pStart,
			int pCount, boolean pSortDescending) throws B2BException;
	
	// To bring total count for the above function
	int getAuditTransactionCount(Criteria pCriteria) throws B2BException;

	/**
	 * getAuditTransactionsMFT
	 * 
	 * @param startDate Date
	 * @param endDate Date
	 * @param protocolName String
	 * @param status String
	 * @param partnerList Vector
	 * @param criteria Criteria
	 * @return Vector
	 * @throws B2BException
	 */
	Vector getAuditTransactionsMFT(Date startDate, Date endDate, String protocolName,
			String status, Vector partnerList, Criteria criteria) throws B2BException;
	/**
	 *  B2B Network Recovery Log view section:
	 *  - viewing/searching all messages sent over the B2B framework using
	 *   a protocol that supports Network Recovery
	 **/
	Vector getNRTransactions(Date startDate, Date endDate,
			String nrType,
			String nrStatus,
			Vector partnerList, Criteria criteria) throws B2BException;

	/**
	 *  B2B Queue Log view section:
	 *  - viewing/searching all messages queued for pick-up
	 **/
	Vector getQueueTransactions(Date startDate, Date endDate, String status,
			String userAction,
			Vector partnerList, Criteria criteria) throws B2BException;
	/**
	 * The element type of these Vectors is not declared, so the compiler does not check what a
	 * caller puts in them.
	 */
	void queueCancel(Vector pTransactions) throws B2BException;
 	void queueSend(Vector pTransactions) throws B2BException;

	/**
	 *  B2B Network Recovery Activity view section:
	 *  - viewing/searching all re-send attempts on messages sent over the B2B framework using
	 *   a protocol that supports Network Recovery
	 **/
	Vector getResendTransactions(Date startDate, Date endDate,
			String protocol, String nrType, String nrStatus, String userAction,
			Vector partnerList, Criteria criteria) throws B2BException;
	/**
	 * This overload only adds the sort direction to the filters of the one above.
	 */
	Vector getResendTransactions(Date pStartDate, Date pEndDate,
			String pProtocol, String pNrType, String pNrStatus, String pUserAction, Vector pPartnerList,
			Criteria pCriteria, boolean pSortDescending) throws B2BException;
	Vector getResendHistoryTransactions(Date pStartDate, Date pEndDate,
								String pProtocol,  
								String pStatus, Vector pPartnerList, 
								Criteria pCriteria) throws B2BException;
	/**
	 * The argument order differs between the two methods: resend takes the transactions first, and
	 * cancel takes the log name first.
	 */
	void resend(Vector pTransactions, String pFromLog) throws B2BException;
	void cancel(String pFromLog, Vector pTransactions)  throws B2BException;  
	
	/**
	 *  B2B Transaction Log View Query Engine
	 **/
	void saveQuery(String pQuery, String pUser, int pLogType, Criteria pCriteria) throws B2BException;
	/**
	 * These overloads add an operation name to the key made of query name, user and log type.
	 */
	void saveQuery(String pQuery, String pUser, int pLogType, String pOperation, Criteria pCriteria) throws B2BException;
	Vector getQueryList(String pUser, int pLogType) throws B2BException;
	Vector getQueryList(String pUser, int pLogType, String pOperation) throws B2BException;
	Vector executeQuery(String pQuery, String pUser, int pLogType, Date startDate, Date endDate, Vector partnerList) throws B2BException;
	/**
	 * retreiveQuery returns the stored conditions, while getQuery returns a Criteria, for the same
	 * query, user and log type.
	 */
	List<Condition> retreiveQuery(String pQuery, String pUser, int pLogType) throws B2BException; 
	void deleteQuery(String pQuery, String pUser, int pLogType) throws B2BException;
	public Criteria getQuery(
		String pQuery,
		String pUser,
		int pLogType)	throws B2BException;
	
	/**
	 *	User defined saved queries addressed by OID. The
	 *	Criteria and related information are saved in the database.
	 **/
	void saveQueryByOID(String pQuery, String pRepositoryName,
						String pOperation, String pPartnerName,
						String pPartnerDomain, 
						int pLogType, Criteria pCriteria) throws B2BException;
	/**
	 * Queries saved by OID are listed by repository user or by partner, and are then read or
	 * deleted by OID.
	 */
	Vector getQueryListByUser(String pRepositoryName, int pLogType) throws B2BException;
	Vector getQueryListByTP(String pPartnerName, int pLogType) throws B2BException;
	Map retreiveQueryAttributesByOID(String pQueryOid, int pLogType) throws B2BException;
	List<Condition> retreiveQueryCriteriaByOID(String pQueryOid, int pLogType) throws B2BException;
	void deleteQueryByOID(String pQueryOid, int pLogType) throws B2BException;
	

}
