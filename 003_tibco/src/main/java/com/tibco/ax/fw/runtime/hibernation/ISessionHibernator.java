package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Vector;

/**
 * Provides session helper functions
 */
public interface ISessionHibernator extends IHiberConstants {

	/**
	 * Stores the supplied record into hibernator cache
	 * 
	 * @param hiberReq
	 * @return String indicating hibernateID
	 * @throws B2BException
	 */
	String hibernateSession(HiberRequest hiberReq, BCTrace trace)
			throws B2BException;

	/**
	 * Stores details about an active session in the database
	 * 
	 * @param sessionId
	 *            being recorded
	 * @param ctx
	 *            indicates session details
	 * @throws B2BException
	 */
	String storeActiveSessionEntry(String sessionId, HiberRequest ctx,
			BCTrace trace) throws B2BException;

	/**
	 * Retrieves active session for the supplied details
	 * 
	 * @param sessionId
	 *            of session
	 * @param user
	 *            indicating who is going to perform the session
	 * @param protocol
	 *            used for comm
	 * @return entry that may be used to perform a dehibernate operation
	 * @throws B2BException
	 */
	HibernateTransEntry retrieveActiveSessionEntry(String sessionId,
			String user, String protocol, BCTrace trace) throws B2BException;

	/**
	 * Retrieves session for the supplied criteria
	 * 
	 * @param hibernateID
	 * @param user
	 *            details
	 * @return hibernateEntry that may be used for dehibernation
	 * @throws B2BException
	 */
	HibernateTransEntry retrieveSessionEntry(String hibernateID, String user,
			BCTrace trace) throws B2BException;

	/**
	 * Updates expiration for supplied session.
	 * 
	 * @param hibernateID
	 * @param expir
	 *            expiration value (in seconds)
	 * @param user
	 *            user who performed the operation
	 * @throws B2BException
	 */
	void updateExpiration(String hibernateID, Long expir, String user,
			BCTrace trace) throws B2BException;

	/**
	 * Takes the same arguments as updateExpiration, with operator in place of user.
	 */
	void forceUpdateExpiration(String hiberID, Long expiration,
			String operator, BCTrace trace) throws B2BException;

	/**
	 * Updates a session with the supplied information
	 * 
	 * @param hiberReq
	 *            indicates the session details
	 * @throws B2BException
	 */
	void updateSession(HiberRequest hiberReq, BCTrace trace)
			throws B2BException;

	/**
	 * Deletes the session described by the supplied hiberReq.
	 * 
	 * @param hiberReq
	 * @throws B2BException
	 */
	void removeSession(HiberRequest hiberReq, BCTrace trace)
			throws B2BException;

	/**
	 * Retrieves the sessions matching the supplied criteria
	 * 
	 * @param hibernateID
	 *            used as key of retrieval
	 * @param user
	 *            used as key of retrieval
	 * @return response containing session details
	 * @throws B2BException
	 */
	HiberResponse retrieveSession(String hibernateID, String user,
			BCTrace trace) throws B2BException;

	/**
	 * Retrieves list of entries satifsying the supplied searchCriteria
	 * 
	 * @param user
	 * @param searchCriteria
	 *            indicating values that query should match
	 * @return vector a vector of session entries.
	 * @throws B2BException
	 */
	Vector retrieveHiberEntries(String user, Criteria searchCriteria,
			BCTrace trace) throws B2BException;

	/**
	 * Like retrieveHiberEntries(user, criteria, trace) but also allows an
	 * expiration and a fetch size to be specified.
	 * 
	 * @param user
	 * @param criteria
	 *            for filtering query result
	 * @param expir
	 *            expiration
	 * @param fetchSize
	 *            fetch size
	 * @return vector of entries from cache that match the supplied criteria
	 * @throws B2BException
	 */
	Vector retrieveHiberEntries(String user, Criteria criteria, Long expir,
			int fetchSize, BCTrace trace) throws B2BException;

	Vector aggregateSessionEntries(String sessionID, String user, BCTrace trace)
			throws B2BException;

	/**
	 * Returns true if context is set and expiration time is reasonable; false
	 * otherwise.
	 * 
	 * @param sessionId
	 * @param user
	 * @exception B2BException
	 *                general exception
	 */
	boolean isSessionValid(String sessionId, String user, BCTrace trace)
			throws B2BException;

	/**
	 * Deletes the session entries of the supplied session
	 * 
	 * @param sessionID
	 * @param user
	 * @return count of sessions being deleted
	 * @throws B2BException
	 */
	Long deleteSessionEntries(String sessionID, String user,
			BCTrace trace) throws B2BException;

	/**
	 * Updates the status of the supplied sessionID
	 * 
	 * @param sessionID
	 * @param status
	 * @param user
	 *            who performed the operation
	 * @throws B2BException
	 */
	void updateStatus(String sessionID, int status, String user, BCTrace trace)
			throws B2BException;

	/**
	 * status is a String here, unlike the int taken by updateStatus, so the int status constants
	 * must be converted by the caller.
	 */
	long getCountByStatus(String tpName, String user, String status,
			BCTrace trace) throws B2BException;

	/**
	 * Logic to handle case where single transaction incurs a deletion.
	 * 
	 * @param sessionId
	 *            used to filter session that are retrieved
	 * @param user
	 *            used to filter session that are retrieved
	 * @param protocol
	 * @param trace
	 * @throws B2BException
	 */
	void deleteSingleTxnSessionEntry(String sessionId, String user,
			String protocol, BCTrace trace) throws B2BException;

	/**
	 * Returns counts of hibernation records corrsponding to user specifying the
	 * search criteria
	 * 
	 * @param user
	 *            who is retrieving hiber records
	 * @param criteria
	 *            uesd in query
	 * @return count of hiber records
	 * @throws B2BException
	 *             if something is wrong during retrieval
	 */
	long getCountOfHiberEntries(String user, Criteria criteria, BCTrace trace) throws B2BException;

}
