/*
 * Provides session storage on top of BCHibernator: a session record is stored under a freshly
 * generated key, and its child entries are stored under "<session key>-<entry key>". Each call
 * that reaches storage builds its own BCHibernator(false, trace), and this class keeps no fields,
 * so calls share no state here. Store, retrieve, aggregate and single delete all rebuild the same
 * hyphenated child key, so they must agree on that format. Most methods wrap any exception in
 * B2BException; the two count methods have no try/catch and let exceptions propagate as thrown.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.GUIDHexGenerator;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Hibernates the state of a session.
 * Since session transactions use the standard hibernation services, most of
 * these routines extract the session component out of callers in order
 * to use BCHibernator
 */
public class SessionHibernator implements ISessionHibernator {

	/**
	 * Builds a new request from the caller's expiration, context, audit ID and the five aux
	 * values, but keys it with a new UUID rather than the caller's key; the stored record is then
	 * read back and its key is returned.
	 */
	public String hibernateSession(HiberRequest req,
			BCTrace trace) throws B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			// The generated key is the session ID that storeActiveSessionEntry later uses as the
			// prefix of child keys.
			String uuid = GUIDHexGenerator.newUUID();
			HiberRequest newReq = new HiberRequest(uuid,
				req.getExpiration(), req.getTransactionContext());
			newReq.setAuditID(req.getAuditID());
			newReq.setAuxValue("AUX1", req.getAuxValue("AUX1"));
			newReq.setAuxValue("AUX2", req.getAuxValue("AUX2"));
			newReq.setAuxValue("AUX3", req.getAuxValue("AUX3"));
			newReq.setAuxValue("AUX4", req.getAuxValue("AUX4"));
			newReq.setAuxValue("AUX5", req.getAuxValue("AUX5"));
			// The GS type is set on the caller's context, the same object fetched when newReq was
			// built, and it is set before hibernate runs.
			req.getTransactionContext().setGSType("SignOn");
			hibernator.hibernate(newReq, trace);
			// The record is read back under the context's protocol name, so the returned key comes
			// from storage rather than directly from uuid.
			HiberResponse resp = hibernator.resurrect(uuid,
				req.getTransactionContext().getProtocolName(), trace);
			return resp.getHiberKey();
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public String storeActiveSessionEntry(String sessionHiberID,
			HiberRequest req, BCTrace trace) throws B2BException {
		// store the active session info as a child entry keyed
		// <session id>-<entry key>, expiring one year from now
		try {
			// Rejects an entry key that already carries the session prefix; for session "ab12" and
			// key "ab12-t1" the child key would otherwise become "ab12-ab12-t1".
			if (req.getHiberKey().startsWith(sessionHiberID)) {
				throw new Exception("Transaction Entry should not concatenate the sessionHibernation ID");
			}
			BCHibernator hibernator = new BCHibernator(false, trace);
			// For session "ab12" and entry key "t1" the child key is "ab12-t1";
			// retrieveActiveSessionEntry and deleteSingleTxnSessionEntry rebuild it the same way.
			String childID = sessionHiberID + "-" + req.getHiberKey();
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// The caller's expiration is ignored here. Calendar is lenient by default, so on 29
			// February the next year's date rolls to 1 March; getTime() yields epoch milliseconds.
			cal.set(Calendar.YEAR, year + 1);
			Long time = (cal.getTime()).getTime();
			HiberRequest newReq = new HiberRequest(childID, time,
				req.getTransactionContext());
			newReq.setAuditID(req.getAuditID());
			newReq.setAuxValue("AUX1", req.getAuxValue("AUX1"));
			newReq.setAuxValue("AUX2", req.getAuxValue("AUX2"));
			newReq.setAuxValue("AUX3", req.getAuxValue("AUX3"));
			newReq.setAuxValue("AUX4", req.getAuxValue("AUX4"));
			newReq.setAuxValue("AUX5", req.getAuxValue("AUX5"));
			hibernator.hibernate(newReq, trace);
			HiberResponse resp = hibernator.resurrect(childID,
				req.getTransactionContext().getProtocolName(), trace);
			return resp.getHiberKey();
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public HibernateTransEntry retrieveActiveSessionEntry(
			String sessionID, String id, String protocol, BCTrace trace)
			throws B2BException {
		// Rebuilds the "<session>-<id>" key that storeActiveSessionEntry used.
		return retrieveSessionEntry(sessionID + "-" + id, protocol, trace);
	}
		
	public HibernateTransEntry retrieveSessionEntry(String key,
			String protocol, BCTrace trace) throws B2BException {
		try {
			Condition cond = new Condition(
				"HIBERKEY",
				0, key);
			Criteria criteria = new Criteria(cond);
			BCHibernator hibernator = new BCHibernator(false, trace);
			Vector v = hibernator.retrieveHiberEntries(protocol,
				criteria, 0L, -1, trace);
			// A null or empty result gives null; when several rows match, only the first is
			// returned.
			if(v == null || v.size() == 0) {
				return null;
			} else {
				// return first element
				HibernateTransEntry entry = (HibernateTransEntry)
					v.elementAt(0);
				return entry;
			}
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public void updateExpiration(String key, Long newExp, String protocol,
			BCTrace trace) throws B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			hibernator.updateExpiration(key, newExp, protocol, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public void forceUpdateExpiration(String key, Long newExp, String protocol,
			BCTrace trace) throws B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			hibernator.forceUpdateExpiration(key, newExp, protocol, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	/**
	 * Passes the state to BCHibernator.forceUpdate rather than to an update of the whole record.
	 */
	public void updateStatus(String hiberKey, int state, String protocol, BCTrace trace)
			throws B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			hibernator.forceUpdate(hiberKey, state, protocol, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public void updateSession(HiberRequest req, BCTrace trace) throws
			B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			hibernator.update(req, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public void removeSession(HiberRequest req, BCTrace trace) throws
			B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			hibernator.remove(req, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public Vector retrieveHiberEntries(String protocol, Criteria criteria,
			Long startIndex, int numRows, BCTrace trace) throws B2BException {
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			return hibernator.retrieveHiberEntries(protocol, criteria,
				startIndex, numRows, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public Vector retrieveHiberEntries(String protocol, Criteria criteria,
			BCTrace trace) throws B2BException {
		// Passes a null start index, whereas the other callers in this class pass 0L.
		return retrieveHiberEntries(protocol, criteria, null, -1, trace);
	}

	public Vector aggregateSessionEntries(String sessionID, String protocol,
			BCTrace trace) throws B2BException {
		try {
			// The match value ends with "-", so for session "ab12" it is "ab12-", the prefix
			// shared by all child keys.
			Condition cond = new Condition(
					"HIBERKEY",
				10, sessionID + "-");
			Criteria criteria = new Criteria(cond);
			BCHibernator hibernator = new BCHibernator(false, trace);
			return hibernator.retrieveHiberEntries(protocol, criteria, 0L, -1, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	public Long deleteSessionEntries(String sessionID, String protocol,
			BCTrace trace) throws B2BException {
		try {
			// Unlike aggregateSessionEntries, the match value is the bare session ID without the
			// trailing "-".
			Condition cond = new Condition(
				"HIBERKEY",
				10, sessionID);
			Criteria criteria = new Criteria(cond);
			BCHibernator hibernator = new BCHibernator(false, trace);
			return hibernator.deleteSessionEntries(protocol, criteria, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}
	
	public void deleteSingleTxnSessionEntry(String sessionID, String txnID,
			String protocol, BCTrace trace)	throws B2BException {
		try {
			TransactionContext ctxt = new TransactionContext(protocol);
			// The char '-' concatenates to the same "ab12-t1" form as storeActiveSessionEntry; a
			// context holding only the protocol is enough for removal.
			HiberRequest req = new HiberRequest(sessionID + '-' + txnID, ctxt);
			removeSession(req, trace);
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}

	/**
	 * A session counts as valid only if peekHiberInfo returns a response whose expiration is
	 * positive and not yet passed; a missing record leaves exp at 0 and gives false.
	 */
	public boolean isSessionValid(String key, String protocol, BCTrace trace)
			throws B2BException {
		try {
				BCHibernator hibernator = new BCHibernator(false, trace);
				HiberResponse resp = hibernator.peekHiberInfo(key, protocol, false, trace);
				Long exp = 0L;
				if (resp != null) {
					exp = resp.getExpiration();
				}
				if (exp > 0) {
					Date d = new Date(exp.longValue());
					// Only a current time strictly after the expiration is invalid, so an
					// expiration equal to the current millisecond still counts as valid.
					if (!Calendar.getInstance().getTime().after(d)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
		} catch(Exception e) {
			throw new B2BException(e);
		}
	}
	
	public HiberResponse retrieveSession( String key, String  protocol, BCTrace trace) throws B2BException{
		try {
			BCHibernator hibernator = new BCHibernator(false, trace);
			// Returns whatever peekHiberInfo gives, including null when nothing is found.
			HiberResponse resp = hibernator.peekHiberInfo(key, protocol, false, trace);
			return resp;
		}
		catch(Exception e){
			throw new B2BException(e);
		}
	}
	
	/**
	 * Counts the rows in the hibernate table for the given partners that have
	 * GSSTATE=status and GSTYPE "Any" or "PX".
	 * 
	 * @param tpName
	 *            the first partner name
	 * @param hostName
	 *            the second partner name
	 * @param status
	 *            the GSSTATE value to match
	 * 
	 * @exception B2BException
	 *                subcomponents' exceptions in database backend
	 */
	public long getCountByStatus(String tpName, String hostName, String status, BCTrace trace)
			throws B2BException {

		// There is no try/catch here, so failures from BCHibernator propagate unwrapped.
		BCHibernator hibernator = new BCHibernator(false, trace);

		Vector<String> selectColumnNames = new Vector<String>();
		String columnName = "COUNT(HIBERKEY)";
		// The alias repeats the expression text, so each result row is read back under columnName
		// at the summing step.
		String aliasColumn = columnName + " AS \"COUNT(HIBERKEY)\"";

		selectColumnNames.add(aliasColumn);
		Condition cond = new Condition(
				"TPNAME",
				0, tpName);
		Criteria criteria = new Criteria(cond);
		cond = new Condition("HOSTNAME",
				0, hostName);
		criteria.addCondition(1, cond);
		
		cond = new Condition("GSSTATE",
				0, status);
		criteria.addCondition(1, cond);
		
		Criteria subCriteria = new Criteria();
		criteria.addSubCriteria(1, subCriteria);
		subCriteria.addCondition(2, new Condition("GSTYPE", 0, "Any"));
		subCriteria.addCondition(2, new Condition("GSTYPE", 0, "PX"));
		
		List<Criteria.OrderElement> orderBy = criteria.getOrderByClause();
		Vector groupBy = criteria.getGroupByClause();

		// When order-by columns exist and their count differs from the group-by count, every
		// order-by column is added as a group-by column, so the COUNT can be selected next to
		// them; each group then returns one row.
		if (orderBy != null && orderBy.size() > 0) {
			if (groupBy == null || groupBy.size() != orderBy.size()) {
				String[] stringName = new String[orderBy.size()];

				int i = 0;
				for (Criteria.OrderElement el : orderBy) {
					stringName[i++] = el.getColumnName();
				}
				criteria.addGroupByClause(stringName);
			}
		}

		// A null protocol is passed here, whereas getCountOfHiberEntries forwards the caller's
		// protocol.
		Vector<HibernateTransEntry> results = hibernator.getListBySelectColumns(
				null, criteria, selectColumnNames, trace);

		int isize = 0;
		// Counts from grouped rows are summed, for example 3 and 4 give 7; both Integer and Long
		// values are accepted, and any other value type is skipped.
		if (results != null && results.size() > 0) {
			for (HibernateTransEntry entry : results) {
				Object val = entry.getFieldValue(columnName);
				if (val instanceof Integer) {
					isize += ((Integer) val).intValue();
				} else if (val instanceof Long) {
					isize += ((Long) val).longValue();
				}
			}
		}

		return isize;
	}

	/**
	 * Works like getCountByStatus but on the caller's criteria, which may gain group-by columns
	 * here and keep them afterwards.
	 */
	public long getCountOfHiberEntries(String protocol, Criteria criteria, BCTrace trace)
	throws B2BException {

		BCHibernator hibernator = new BCHibernator(false, trace);

		Vector<String> selectColumnNames = new Vector<String>();
		String columnName = "COUNT(HIBERKEY)";
		String aliasColumn = columnName + " AS \"COUNT(HIBERKEY)\"";

		selectColumnNames.add(aliasColumn);
		
		List<Criteria.OrderElement> orderBy = criteria.getOrderByClause();
		Vector groupBy = criteria.getGroupByClause();

		if (orderBy != null && orderBy.size() > 0) {
			if (groupBy == null || groupBy.size() != orderBy.size()) {
				String[] stringName = new String[orderBy.size()];

				int i = 0;
				for (Criteria.OrderElement el : orderBy) {
					stringName[i++] = el.getColumnName();
				}
				criteria.addGroupByClause(stringName);
			}
		}

		Vector<HibernateTransEntry> results = hibernator.getListBySelectColumns(
				protocol, criteria, selectColumnNames, trace);

		int size = 0;
		if (results != null && results.size() > 0) {
			for (HibernateTransEntry entry : results) {
				Object val = entry.getFieldValue(columnName);
				if (val instanceof Integer) {
					size += ((Integer) val).intValue();
				} else if (val instanceof Long) {
					size += ((Long) val).longValue();
				}
			}
		}

		return size;
	}

}
