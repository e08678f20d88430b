package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.util.B2BException;

import java.util.Vector;

/**
 * Class specifies the interface required for an access to underlying hibernate
 * source. Class should provide a full implamentation for storage/retrieval
 * helper functions used by HibernateCache. This class is responsible for
 * reading raw hibernation data (BC data, records of cross-references, etc.)
 */
public interface IHibernateAccess {
	public static String HIBERNATE_INFO_NAME = "Hibernate";

	/**
	 * Positions in this array carry meaning: 0 table, 2 content table, 3 content index, 5
	 * procedure, 7 index, 8 sequence. The null entries hold the unused slots so later positions
	 * keep their index, and removing or reordering any entry shifts everything after it. Slots 3
	 * and 7 hold the same index name.
	 */
	public static String[] HIBERNATE_INFO_PARAMS = {
			"BC_HIBERNATION", // table name
			null, // Not used for this DAL
			"BC_HIBERNATION_BIN", // Content table name
			"BC_HIBERNATE_TABLE$BININDEX", // Content table index name
			null, // Not used for this DAL
			"GetNextHiberSeqNumber", // procedure name
			null, // Not used for this DAL
			"BC_HIBERNATE_TABLE$BININDEX", // index name
			"NextHibernationSequence" // sequence name
	};

	/**
	 * Stores session details in database
	 * 
	 * @param sEntry
	 *            session that is being stored
	 * @throws B2BException
	 */
	void storeHibernateInfo(HibernateTransEntry sEntry) throws B2BException;

	/**
	 * Retrieves session details from database
	 * 
	 * @param hibernateID
	 *            key to indicate which session must be retrieved
	 * @param isBinNeeded
	 *            whether the binary content is needed
	 * @return session corresponding to the hibernateID
	 * @throws B2BException
	 */
	HibernateTransEntry retrieveHibernateInfo(String hibernateID,
			boolean isBinNeeded) throws B2BException;

	/**
	 * Removes the hibernate entry.
	 * 
	 * @param hibernateID
	 *            key of the entry to remove
	 * @throws B2BException
	 *             if something wrong during deleting
	 */
	void removeHibernateInfo(String hibernateID) throws B2BException;

	/**
	 * Checks status of session
	 * 
	 * @param hibernateID
	 *            key to indicate which session must be retrieved
	 * @return response containing status of sessionID
	 * @throws B2BException
	 */
	HiberResponse checkStatus(String hibernateID) throws B2BException;

	/**
	 * Updates the status of the session being identified by the supplied
	 * hibernateID
	 * 
	 * @param hibernateID
	 *            indicates which session to update
	 * @param status
	 * @throws B2BException
	 */
	void updateStatus(String hibernateID, int status) throws B2BException;

	/**
	 * Updates the expiration of the session
	 * 
	 * @param hibernateID
	 *            key to indicate which session must be updated
	 * @param expir
	 *            expiration time (in seconds)
	 * @throws B2BException
	 */
	void updateExpiration(String hibernateID, Long expir) throws B2BException;

	/**
	 * Update the transaction context for the session described by the request.
	 * 
	 * @param hiberReq
	 * @throws B2BException
	 */
	void updateTransactionContext(HiberRequest hiberReq) throws B2BException;

	/**
	 * Updates the session described by the supplied request.
	 * 
	 * @param searchReq
	 *            containing hibernation information
	 * @throws B2BException
	 */

	void update(HiberRequest searchReq) throws B2BException;

	/**
	 * Retrieves list of alerts relating to the sessions corresponding to the tpID
	 * 
	 * @param tpID
	 *            which indicates which session to retrieve
	 * @return vector of alarms
	 * @throws B2BException
	 */
	Vector getHibernateAlerts(long tpID) throws B2BException;

	/**
	 * Retrieves entries from the cache with out regard to expiration
	 * 
	 * @param crit
	 *            for querying which entries are relevant
	 * @return vector of session entries
	 * @throws B2BException
	 */
	Vector retrieveEntryList(Criteria crit, Vector fieldList, Long context,
			int retrievalContext)
			throws B2BException;

	/**
	 * Calculates primary key to session entries corresponding to the supplied
	 * hibernateID
	 * 
	 * @param hibernateID
	 *            used to calculate the key
	 * @return value that indicates primary key for database
	 */
	String deriveKey(String hibernateID);

	/**
	 * Delete session entries from the cache on the basis of the supplied
	 * search criteria
	 * 
	 * @param criteria
	 *            used for querying to which entries are being deleted
	 * @return count of the number of entries being deleted
	 * @throws B2BException
	 */
	Long deleteSessionEntries(Criteria criteria) throws B2BException;

}
