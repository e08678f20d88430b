/*
 * Stores per-conversation sequencing state for ebXML message ordering in a database table through
 * the inherited DbAccess operations. init registers the implementation with DbAccessFactory under
 * CONVER_QUEUE_NAME, and getInstance looks the handle up by that name, so init must run first.
 * Every store, lookup, update and removal passes the conversation ID through deriveKey, so the
 * same raw ID always maps to the same stored key. Polling selects rows by their expiration against
 * the current time and rebuilds its criteria on each call.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.util.Base64;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Vector;

public class ConverQueDBAccess extends DbAccess implements IConverQueAccess, IConverQueConstants {

	private static final long serialVersionUID = 8339966787033250952L;
	private static final int KEY_MAXLENGTH = 255;

	/**
	 * A registration failure is rethrown unchecked, so code calling this sees a BCRuntimeException
	 * rather than a B2BException.
	 */
	public static void init() {
		try {
			DbAccessFactory.registerDbAccessImpl(CONVER_QUEUE_NAME,
					ConverQueDBAccess.class.getName(), STATUS_PARAMS, null,
					ConverQueTransEntry.class.getName());
		} catch (B2BException e) {
			throw new BCRuntimeException(
					"Error registering EBXML_Conversation_Queue DB Access.", e);
		}
	}

	/**
	 * Rebuilt by buildPollCriteria on each poll; only pollConverQue reads it.
	 */
	private Criteria mConverQuePollerCriteria;

	public ConverQueDBAccess(IJdbcInfo jdbcInfo) {
		super(CONVER_QUEUE_NAME, jdbcInfo, DEFAULT_TRANSCONTEXT_CLASSNAME,
				ConverQueTransEntry.class.getName());
	}

	public static IConverQueAccess getInstance() {
		return (IConverQueAccess) DbAccessFactory
				.getDbAccessHandle(CONVER_QUEUE_NAME);
	}

	/*---------------------------------methods in IConverQueAccess------------------------------------*/
	public ConverQueTransEntry[] pollConverQue(int maxEntries)
			throws B2BException {
		// Refreshes the time bound before querying, so each poll compares expiration with the time
		// of that poll.
		buildPollCriteria();
		Vector resultSet = retrieveTransactionEntry(mConverQuePollerCriteria,
				null, maxEntries);
		// The array is sized to the result, so toArray fills and returns it; an empty result gives
		// a zero-length array.
		int arraySize = resultSet.size();
		ConverQueTransEntry[] result = new ConverQueTransEntry[arraySize];
		return (ConverQueTransEntry[]) resultSet
				.toArray(result);
	}

	/**
	 * The ID is derived the same way as when storing, so a long ID removes the row stored under
	 * its digest.
	 */
	public void removeConverQueInfo(String conversationID) throws B2BException {
		Condition condition = new Condition(FLD_CONVERSATION_ID, 0,
				deriveKey(conversationID));
		Criteria criteria = new Criteria(condition);
		remove(criteria);
	}
	
	public String retrieveConverQueStatus(String conversationID) throws B2BException {
		ConverQueTransEntry transEntry = retrieveConverQueInfo(conversationID);
		if (transEntry != null)
			return transEntry.getStatus();
		else
			return null;
	}
	
	/**
	 * Returns -1 when no row exists, the same value updateConverQue treats as leave unchanged.
	 */
	public int retrieveConverQueNoNextToTP(String conversationID) throws B2BException {
		ConverQueTransEntry transEntry = retrieveConverQueInfo(conversationID);
		if (transEntry != null)
			return transEntry.getNextToTPSeqNO().intValue();
		else
			return -1;
	}
	
	public int retrieveConverQueNoLastToPP(String conversationID) throws B2BException {
		ConverQueTransEntry transEntry = retrieveConverQueInfo(conversationID);
		if (transEntry != null)
			return transEntry.getLastToPPSeqNO().intValue();
		else
			return -1;
	}


	/**
	 * Matches on the derived key and returns only the first matching row, or null when none match.
	 * Any exception, including a B2BException, is rewrapped with a message-order error text.
	 */
	public ConverQueTransEntry retrieveConverQueInfo(String conversationID)
			throws B2BException {
		Condition condition = new Condition(FLD_CONVERSATION_ID, 0,
				deriveKey(conversationID));
		Criteria criteria = new Criteria(condition);
		ConverQueTransEntry transEntry = null;
		try {
			Vector resultSet = retrieveTransactionEntry(criteria);
			if (resultSet == null || resultSet.size() == 0)
				return transEntry;
			transEntry = (ConverQueTransEntry) resultSet.firstElement();
			return transEntry;
		} catch (Exception e) {
			throw new B2BException("Error retrieving Message Order transaction entry",e);
		}
	}

	/**
	 * Replaces the entry's conversation ID with its derived key before logging it, so the caller's
	 * object holds the derived key afterwards. A 300-character ID, for example, is stored as its
	 * digest and left on the entry in that form.
	 */
	public void storeConverQueInfo(ConverQueTransEntry transEntry)
			throws B2BException {
		try {
			String id = transEntry.getConversationID();
			String hid = deriveKey(id);
			transEntry.setConversationID(hid);
			Log(transEntry);
		} catch (B2BException e) {
			throw new B2BException("Error storing Conversation Queue info", e);
		}
	}

	/**
	 * Inserts a new row only when none exists for the ID; an existing row is left as it is. A
	 * failed lookup counts as no row, so an insert is attempted. The insert stamps the current
	 * time into the last-modified field.
	 */
	public void storeConverQueInfo(String conversationID, int nextToTP,
			int lastToPP, String status, Long expiration) throws B2BException {
		ConverQueTransEntry transEntry = null;
		try {
			transEntry = retrieveConverQueInfo(conversationID);
		} catch (B2BException ex) {
			transEntry = null;
		}

		if (transEntry == null) {
			transEntry = new ConverQueTransEntry();
			transEntry.setConversationID(conversationID);
			transEntry.setNextToTPSeqNO(Integer.valueOf(nextToTP));
			transEntry.setLastToPPSeqNO(Integer.valueOf(lastToPP));
			transEntry.setStatus(status);
			transEntry.setExpiration(expiration);
			java.util.Date date = new Date();
			transEntry.setStartDate(date);
			storeConverQueInfo(transEntry);
		}
	}

	/**
	 * Builds an entry holding only the values to change. A value of -1 for either sequence number,
	 * or null for status or expiration, leaves that value out. When all four are left out, the
	 * method returns without touching the database.
	 */
	public void updateConverQue(String conversationID, int nextToTP,
			int lastToPP, String status, Long expiration) throws B2BException {
		ConverQueTransEntry transEntry = null;
		transEntry = new ConverQueTransEntry();
		if (nextToTP != -1)
			transEntry.setNextToTPSeqNO(Integer.valueOf(nextToTP));
		if (lastToPP != -1)
			transEntry.setLastToPPSeqNO(Integer.valueOf(lastToPP));
		if (status != null)
			transEntry.setStatus(status);
		if (expiration != null)
			transEntry.setExpiration(expiration);

		if (nextToTP == -1 && lastToPP == -1 && status == null
				&& expiration == null)
			return;

		Condition condition = new Condition(FLD_CONVERSATION_ID, 0,
				deriveKey(conversationID));
		Criteria criteria = new Criteria(condition);
		updateColumns(criteria, transEntry);
	}

	/*---------------------------------methods in IConverQueAccess end------------------------------------*/

	// keys longer than the column allows are replaced by their Base64 SHA-1 digest
	public String deriveKey(String key) {
		// IDs of up to 255 characters are returned as they are. Longer ones give the 28-character
		// Base64 form of the 20-byte digest, computed over the bytes in the platform default
		// charset. If hashing fails, null is returned; a null key throws NullPointerException.
		if (key.length() <= 255)
			return key;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(key.getBytes());
			return Base64.encode(md.digest());
		} catch (Exception e) {

		}
		return null;
	}

	// *----------------------------Build criteria for polling Conver Queue
	private void buildPollCriteria() {
		// Compares expiration with the current millisecond time using condition code 3. If
		// building the condition throws, the error is swallowed and the field keeps its previous
		// criteria.
		try {
			Date date = new Date();
			long curTime = date.getTime();

			Condition condition = new Condition(
					IConverQueConstants.FLD_EXPIRATION, 3,
					curTime);
			mConverQuePollerCriteria = new Criteria(condition);
		} catch (B2BException e) {
		}
	}

}
