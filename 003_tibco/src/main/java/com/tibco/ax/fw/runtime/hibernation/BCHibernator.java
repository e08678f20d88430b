/*
 * Stores, resurrects, rolls back and removes serialized transaction contexts under a hibernation
 * key, and enforces a small state machine over each stored entry. Most operations first call
 * fetchAccessor, which puts the storage accessor for a protocol into the shared mAccessor field,
 * then call check, and then work through that accessor. Checked state changes go through move,
 * which locks the key, reads the entry, tests the transition against the static transition table,
 * and then updates or deletes the entry. Locking uses a database lock named after the key when the
 * lock-on-critical flag is set, and each locking path releases it in a finally block. Failures are
 * reported as HibernationException carrying a HiberResponse built by buildResponse.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;
import com.tibco.io.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Hibernator provides a single point of access for transaction context hibernation,
 * resurrection or rollback operations. Hibernation is a process to save a transaction context
 * for a certain expiration time and resurrection is a process to collect the saved context for
 * further processing. The expiration time is provided when hibernating a transaction context.
 * The transition among the states of a saved context is constrained by the following table.
 * <pre>
 * ACTIVE  => PENDING   (resurrect)
 * PENDING => ACTIVE    (rollback)
 * PENDING => COMPLETED (remove)
 * </pre>
 */

public final class BCHibernator implements IHiberConstants {

	/**
	 * Holds the accessor picked by the latest fetchAccessor call. Each operation overwrites it, so
	 * the later steps of one call read whatever accessor that call selected.
	 */
	protected IHibernateAccess mAccessor = null;
	/**
	 * Static transition table mapping a from-state Integer to a map whose keys are the allowed
	 * target states. The values are empty-string markers; only the presence of a key is checked.
	 */
	protected static HashMap sTransMap = new HashMap();
	/**
	 * Static table from state number to display name, read only by getStatusAsString for messages.
	 */
	protected static HashMap sNameMap = new HashMap();
	/**
	 * Lock source. It is fetched in the constructor when locking is on, or lazily by lock if
	 * locking is switched on later.
	 */
	protected DBLock mDBLock=null;
	/**
	 * A single flag drives both the lock-on-resurrect and the lock-on-transition getters and
	 * setters.
	 */
	protected boolean bLockOnCritical = true;
	protected static final int RESURRECT_RETRY = 1;
	protected static final int RESURRECT_INTVL = 500;
	protected static final int ADAPTION_RATE = 2;
	/**
	 * Lock expiration passed to requestLock, read from a system property with a floor of 2000. A
	 * setting of "1500" gives 2000 and "5000" gives 5000. A non-numeric value makes parseInt throw
	 * during class initialization.
	 */
	protected static int DBLOCK_EXPIRATION = Math.max(Integer.parseInt(System.getProperty("bc.hibernate.lockOnCritical.timeout",
			"2000")), 2000);

	// states: 0 = ACTIVE, 1 = PENDING, 2 = COMPLETED
	static {
		// A state must be registered here to have a name in messages; an unregistered state prints
		// as null.
		addNameMap(0, "ACTIVE");
		addNameMap(1, "PENDING");
		addNameMap(2, "COMPLETED");

		// Pairs not added here, such as ACTIVE to COMPLETED, are rejected by verifyAction.
		addTransition(0, 1);
		addTransition(1, 0);
		addTransition(1, 2);
	}

	/**
	 * Defaults to locking around state transitions.
	 */
	public BCHibernator(BCTrace trace) throws B2BException{
		this(true,trace);
	}

	public BCHibernator(boolean lockOnCritical, BCTrace trace) throws B2BException {
		this.bLockOnCritical = lockOnCritical;
		// The factory is initialized first, because the DB lock and every later accessor lookup
		// come from it.
		HibernateCacheFactory.init(trace);
		// With locking off, no DB lock is fetched here; lock() fetches one later if the flag is
		// switched on.
		if (this.bLockOnCritical) {
			mDBLock = HibernateCacheFactory.getInstance(trace).getDBLock();
		}
		if (trace.isDebug()){
			trace.debug("Hibernation: Hibernator instance is successfully created.");
		}
	}

	/**
	 * Hibernates a transaction context.
	 */
	public void hibernate(HiberRequest req, BCTrace trace) throws B2BException {

		// Validation runs first, so a request with no key, expiration or context fails before any
		// accessor lookup.
		examRequest(req);
		String prot = req.getTransactionContext().getProtocolName();
		fetchAccessor(prot);
		check();

		// This protocol check comes after fetchAccessor and check. A blank protocol is therefore
		// passed to accessor selection before it is rejected.
		if (prot == null || prot.trim().equals("")) {
			throw new HibernationException(
				"Hibernation: Transaction context must specify the protocol name.",
				buildResponse(null, req, null));
		}

		HibernateTransEntry hte = new HibernateTransEntry();
		hte.setHibernateID(req.getHiberKey());
		// Expiry is stored differently per accessor kind. Other accessors store an absolute time,
		// the expiration plus now in milliseconds; the AS-cache-based accessor stores the
		// expiration divided by 1000. For example, an expiration of 60000 is stored as now+60000
		// or as 60.
		if (!HibernateCacheFactory.getInstance(trace).isASCacheBasedAccessor(mAccessor)){
			hte.setExpiryTime(new Long(req.getExpiration().longValue() + System.currentTimeMillis()));
		}
		else{
			hte.setExpiryTime(new Long(req.getExpiration().longValue()/1000));
		}
		hte.setProtocolname(prot);
		try{
			// The whole context object goes into the entry. handleEntry and buildResponse later
			// turn the stored message back into a context through createContext.
			hte.setMessage(req.getTransactionContext());
			// New entries start ACTIVE (0), so the only legal first transition is resurrect to
			// PENDING.
			hte.setStatus(0);
			updateGSDetails(hte, req);
			persist(hte);
			if (trace.isDebug()){
				trace.debug("Hibernation: Successful hibernation on key: "+req.getHiberKey()+".");
			}
		}
		catch(Exception e) {
			// Any failure while filling or storing the entry, including one from the accessor, is
			// wrapped in a response that carries the caller's own context.
			throw new HibernationException(
				"Hibernation: Error in saving transaction context: " + e.getMessage(),
				buildResponse(null, req, req.getTransactionContext(), e));
		}
	}

	/**
	 * Resurrects transaction context. The returned HiberResponse object carries the
	 * information of the transaction context.
	 */
	public HiberResponse resurrect(String key, BCTrace trace) throws B2BException {
		// The request holds only the key, so resurrect passes a null protocol to fetchAccessor.
		return resurrect(new HiberRequest(key), trace);
	}

	public HiberResponse resurrect(String key, String protocol, BCTrace trace) throws B2BException {
		return resurrect(new HiberRequest(key), protocol, trace);
	}

	/**
	* This method is used to query for sessions by some criteria
	*/
	public Vector retrieveHiberEntries(String protocol, Criteria criteria, Long startIndex,
			int numRows, BCTrace trace) throws B2BException {
					// Paging parameters pass straight to the accessor; queries take no lock and
					// make no state check.
					return _retrieveEntryList(protocol,criteria,startIndex,numRows,trace);
	}

	public Vector getListBySelectColumns(String protocol, Criteria criteria,
											Vector selectCols, BCTrace trace) throws B2BException {
											// Fetches only the named columns, passing start index
											// 0 and row count -1 instead of caller paging.
											return _getListBySelectColumns(protocol,criteria,selectCols,trace);
	}


	/**
	 * Delete sessions using criteria
	 */
	public Long deleteSessionEntries(String protocol, Criteria criteria, BCTrace trace) throws B2BException {
		// Deletion by criteria goes straight to the accessor, with no locking and no transition
		// check.
		return _deleteSessionEntries(protocol,criteria,trace);
	}

	private Long _deleteSessionEntries(String protocol, Criteria criteria, BCTrace trace) throws B2BException {
		fetchAccessor(protocol);
		return mAccessor.deleteSessionEntries(criteria);
	}

	private Vector _getListBySelectColumns(String protocol, Criteria criteria,
											Vector selectColumnNames, BCTrace trace) throws B2BException {
											fetchAccessor(protocol);
		return mAccessor.retrieveEntryList(criteria,selectColumnNames, 0L,-1);
	}

	private Vector _retrieveEntryList(String protocol, Criteria criteria, Long startIndex,int numRows, BCTrace trace) throws B2BException {
		fetchAccessor(protocol);
		// Passes null select columns, unlike _getListBySelectColumns.
		return mAccessor.retrieveEntryList(criteria,null,startIndex, numRows);
	}

	/**
	 * Return the hibernation info by key
	 */
	public HiberResponse retrieveHiberInfo(String key, String protocol, boolean bWithMessage,
			BCTrace trace) throws B2BException {
		// Although it reads like a query, this moves the entry from ACTIVE to PENDING through
		// retrieve, just as resurrect does. peekHiberInfo reads without a state change.
		HiberResponse hr = null;
		HibernateTransEntry hte = null;
		HiberRequest req = new HiberRequest(key);

		fetchAccessor(protocol);
		check();
		try {
			// move decides whether to fetch the binary from the target state alone, so the entry
			// is read with its message either way. bWithMessage only decides how the response is
			// built below.
			hte = retrieve(key, protocol, trace, bWithMessage);
			//handle message
			if (bWithMessage) {
				// With the message, handleEntry deserializes the context and requires that the
				// request carry none. Without it, buildResponse still tries to deserialize
				// whatever message the entry holds.
				hr = handleEntry(req, hte, key, trace);
			} else {
				hr = buildResponse(hte, req, null, null);
			}

			if (trace.isDebug()){
				trace.debug("Hibernation: Successful resurrection on key '"+key+"'.");
			}
		} catch (HibernationException he) {
			// A HibernationException passes through unchanged; any other B2BException is wrapped
			// with the entry and context obtained so far.
			throw he;
		} catch (B2BException e) {
			trace.error("Hibernation: Error during resurrection: "+e.getMessage());
			// hr is assigned only once handleEntry returns, so after a failure in retrieve or
			// handleEntry ctx is null and buildResponse falls back to deserializing the entry's
			// message.
			TransactionContext ctx = hr==null? null : hr.getTransactionContext();
			throw new HibernationException(e.getMessage(), buildResponse(hte, req,ctx, e));
		} catch (Exception generr) {
			String msg = "Hibernation: General error during resurrection: "+generr.getMessage();
			trace.error(msg);
			throw new HibernationException(
				msg, buildResponse(hte, req,null, generr));
		}
		return hr;
	}

	/**
	 * Follows the same flow as retrieveHiberInfo but goes through peek, which reads under the lock
	 * and leaves the state unchanged.
	 */
	public HiberResponse peekHiberInfo(String key, String protocol, boolean bWithMessage,
			BCTrace trace) throws B2BException {
		HiberResponse hr = null;
		HibernateTransEntry hte = null;
		HiberRequest req = new HiberRequest(key);

		fetchAccessor(protocol);
		check();
		try {
			// peek passes bWithMessage through to the accessor fetch, unlike move.
			hte = peek(key, protocol, trace, bWithMessage);
			//handle message
			if (bWithMessage) {
				hr = handleEntry(req, hte, key, trace);
			} else {
				hr = buildResponse(hte, req, null, null);
			}
			if (trace.isDebug()){
				trace.debug("Hibernation: Successful resurrection on key '"+key+"'.");
			}
		} catch (HibernationException he) {
			throw he;
		} catch (B2BException e) {
			trace.error("Hibernation: Error during resurrection: "+e.getMessage());
			TransactionContext ctx = hr==null? null : hr.getTransactionContext();
			throw new HibernationException(e.getMessage(), buildResponse(hte, req,ctx, e));
		} catch (Exception generr) {
			String msg = "Hibernation: General error during resurrection: "+generr.getMessage();
			trace.error(msg);
			throw new HibernationException(
				msg, buildResponse(hte, req,null, generr));
		}
		return hr;
	}

	/**
	 * Checks the null request, then the key, then the expiration, then the context. The first
	 * failure throws, and its response carries the request's context when there is one.
	 */
	protected void examRequest(HiberRequest req) throws B2BException {
		if (req == null) {
			throw new HibernationException(
				"Hibernation: Request must be provided.", null);
		}
		if (req.getHiberKey() == null || req.getHiberKey().equals("")) {
			throw new HibernationException(
				"Hibernation: Key must be provided.",
				buildResponse(null, req, req.getTransactionContext()));
		}
		if (req.getExpiration() == null) {
			throw new HibernationException(
				"Hibernation: Expiration must be provided.",
				buildResponse(null, req, req.getTransactionContext()));
		}
		if (req.getTransactionContext() == null) {
			throw new HibernationException(
				"Hibernation: Transaction context must be provided.",
				buildResponse(null, req, null));
		}
	}

	/**
	 * Same as examRequest minus the expiration check, for updates that replace only the context.
	 */
	protected void examRequestContextOnly(HiberRequest req) throws B2BException {
		if (req == null) {
			throw new HibernationException(
				"Hibernation: Request must be provided.", null);
		}
		if (req.getHiberKey() == null || req.getHiberKey().equals("")) {
			throw new HibernationException(
				"Hibernation: Key must be provided.",
				buildResponse(null, req, req.getTransactionContext()));
		}
		if (req.getTransactionContext() == null) {
			throw new HibernationException(
				"Hibernation: Transaction context must be provided.",
				buildResponse(null, req, null));
		}
	}

	protected HiberResponse resurrect(HiberRequest req, BCTrace trace) throws B2BException {
		return resurrect(req, null, trace);
	}

	protected HiberResponse resurrect(HiberRequest req, String protocol, BCTrace trace)
		throws B2BException {
		HiberResponse hr = null;
		HibernateTransEntry hte = null;
		String key = req.getHiberKey();
		String prot = protocol;

		// A non-empty protocol on the request's own context overrides the protocol argument.
		if(req.getTransactionContext() != null){
			if(StringUtils.isNotEmpty(req.getTransactionContext().getProtocolName())){
				prot = req.getTransactionContext().getProtocolName();
			}
		}
		fetchAccessor(prot);
		check();
		try {
			// The PENDING state is stored inside move before handleEntry runs, and an error in
			// handleEntry does not undo it.
			hte = retrieve(key, prot, trace, true);
				//handle message
				hr = handleEntry(req, hte, key, trace);
			if (trace.isDebug()){
				trace.debug("Hibernation: Successful resurrection on key '"+key+"'.");
			}
		} catch (HibernationException he) {
			throw he;
		} catch (B2BException e) {
			trace.error("Hibernation: Error during resurrection: "+e.getMessage());
			TransactionContext ctx = hr==null? null : hr.getTransactionContext();
			throw new HibernationException(e.getMessage(), buildResponse(hte, req,ctx, e));
		} catch (Exception generr) {
			String msg = "Hibernation: General error during resurrection: "+generr.getMessage();
			trace.error(msg);
			throw new HibernationException(
				msg, buildResponse(hte, req,null, generr));
		}
		return hr;
	}

	/**
	 * The request holds only the key, so the protocol resolves to null.
	 */
	public void remove(String key, BCTrace trace) throws B2BException {
		remove(new HiberRequest(key), trace);
	}

	/**
	 * Checks run in this order: missing entry, missing message, deserialization, then a request
	 * that already carries a context. Each failure is a plain B2BException, which callers wrap
	 * into a HibernationException.
	 */
	protected HiberResponse handleEntry(HiberRequest req, HibernateTransEntry hte, String key,
			BCTrace trace) throws B2BException {
		HiberResponse hr = null;
		TransactionContext ctx = null;

		Object msg = null;
		if (hte == null) {
			String inf = "Hibernation: Recovered no data on key '" + key + "'.";
			trace.debug(inf);
			throw new B2BException(inf);
		}
		if ((msg = hte.getMessage()) == null) {
			String inf = "Hibernation: Recovered no context on key '" + key + "'.";
			trace.debug(inf);
			throw new B2BException(inf);
		}
		try {
			// Any deserialization error, such as ClassNotFoundException from readObject, is
			// wrapped in a B2BException.
			ctx = createContext(msg);
		} catch (Exception e) {
			throw new B2BException(e);
		}
		// This check comes after deserialization, so a request that already has a context still
		// pays for reading the message before it is rejected.
		if (req.getTransactionContext() != null) {
			throw new B2BException("Hibernation: Request already has a valid context using key: "
			+ req.getHiberKey());
		}
		// Passing ctx keeps buildResponse from deserializing the message a second time.
		hr = buildResponse(hte, req, ctx);
		return hr;
	}

	/**
	 * Moving to COMPLETED deletes the stored entry. verifyAction allows this only from PENDING, so
	 * an entry must be resurrected before it can be removed.
	 */
	protected void remove(HiberRequest req, BCTrace trace) throws B2BException {
		String prot = null;
		// The protocol comes only from the request's context; without one, fetchAccessor receives
		// null.
		if (req.getTransactionContext() != null){
			prot = req.getTransactionContext().getProtocolName();
		}
		fetchAccessor(prot);

		check();
		move(req.getHiberKey(), 2, trace, true);
		if (trace.isDebug()){
			trace.debug("Hibernation: Data was removed successfully on key '"+req.getHiberKey()+"'.");
		}
	}

	/**
	 * Returns a PENDING entry to ACTIVE. The debug line is written only if the move succeeded,
	 * because errors propagate.
	 */
	public void rollback(String key, BCTrace trace) throws B2BException {
		rollback(new HiberRequest(key), trace);
		if (trace.isDebug()){
			trace.debug("Hibernation: Data was rolled back successfully on key '"+key+"'.");
		}
	}

	/**
	 * Skips verifyAction, so any state is written as given, and state 2 deletes the entry just as
	 * move does. An empty key returns quietly, but only after the accessor has been fetched and
	 * checked.
	 */
	public void forceUpdate(String key, int state, String protocol, BCTrace tracer) throws B2BException {
		ILock lock = null;
		fetchAccessor(protocol);
		check();
		if (StringUtils.isEmpty(key)){
			return;
		}
		try {
			lock = lock(key,tracer);
			// COMPLETED is represented by deleting the entry rather than by storing a status.
			if (2 == state) {
				mAccessor.removeHibernateInfo(key);
			} else {
				mAccessor.updateStatus(key, state);
			}
		} catch (TimeoutException toe){
			// The timeout comes from requestLock and is reported with a response that holds only
			// the key.
			String msg = "Hibernation: Timed out on getting lock for key: "+key+".";
			tracer.debug(msg);
			throw new HibernationException(msg, buildResponse(null, new HiberRequest(key), null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			String msg = "Hibernation: Generic error during transition: " + e.getMessage();
			tracer.debug(msg);
			throw new HibernationException(msg, buildResponse(null, new HiberRequest(key), null, e));
		} finally{
			// unlock does nothing for a null lock, which covers both locking turned off and a lock
			// that was never obtained.
			unlock(lock,key,tracer);
		}
	}
	/**
	 * Uses a null protocol.
	 */
	public void forceUpdate(String key, int state, BCTrace tracer) throws B2BException{
		forceUpdate(key,state,null,tracer);
	}

	/**
	 * Writes the request's data over the stored entry with no state check and no request
	 * validation; only the key must be non-empty.
	 */
	public void forceUpdate(HiberRequest req, BCTrace tracer) throws B2BException {
		String prot = null;
		if (req.getTransactionContext() != null){
			prot = req.getTransactionContext().getProtocolName();
		}
		fetchAccessor(prot);
		check();

		String key = req.getHiberKey();
		ILock lock = null;
		HibernateTransEntry hte = null;
		if (StringUtils.isEmpty(key)){
			return;
		}
		try {
			lock = lock(key,tracer);
			// a failed lookup is treated as a missing entry
			try{
				hte = mAccessor.retrieveHibernateInfo(key,false);
			}catch(Exception ce){
			}
			if (hte == null){
				// Releasing here and nulling lock means the finally block's unlock sees null and
				// does not release the lock a second time.
				unlock(lock,key,tracer);
				lock = null;
				String msg = "Hibernation: No hibernation context found for key '" + key + "'. Update failed.";
				tracer.debug(msg);
				throw new HiberContextNotFoundException(msg, buildResponse(null, req, null));
			}
			// The stored entry's bin index is copied into the request before the update, replacing
			// any value the request held.
			req.setBinIndex(hte.getBinIndex());
			mAccessor.update(req);
			if (tracer.isDebug()){
				tracer.debug("Hibernation: Context was successfully updated on key '"+key+"'.");
			}
		} catch (TimeoutException toe){
			String msg = "Hibernation: Timed out on getting lock for key: "+key+".";
			tracer.debug(msg);
			throw new HibernationException(msg, buildResponse(null, new HiberRequest(key), null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			String msg = "Hibernation: Generic error during transition: " + e.getMessage();
			tracer.debug(msg);
			throw new HibernationException(msg, buildResponse(null, new HiberRequest(key), null, e));
		} finally{
			unlock(lock,key,tracer);
		}
	}

	/**
	 * Force updating transaction context only, regardless of the entry's state.
	 */
	public void updateTransactionContext(HiberRequest req, BCTrace trace) throws B2BException {
		// A context-only update skips the expiration check and the PENDING requirement.
		_update(req, true, trace);
	}

	/**
	 * A full update requires an expiration and a PENDING entry.
	 */
	public void update(HiberRequest req, BCTrace trace) throws B2BException {
		_update(req, false, trace);
	}

	/**
	 * Picks the accessor from the request context's protocol, validates the request, locks the key
	 * and reads the entry without its message. It then requires PENDING unless contextOnly is set,
	 * copies the bin index and writes through the accessor.
	 */
	public void _update(HiberRequest req, boolean contextOnly, BCTrace trace) throws B2BException {
		String prot = null;
		if (req.getTransactionContext() != null){
			prot = req.getTransactionContext().getProtocolName();
		}
		fetchAccessor(prot);
		check();
		if (contextOnly) {
			examRequestContextOnly(req);
		} else {
			examRequest(req);
		}

		String key = req.getHiberKey();
		ILock lock = null;
		HibernateTransEntry hte = null;
		try {
			lock = lock(key,trace);
			// a failed lookup is treated as a missing entry
			try{
				hte = mAccessor.retrieveHibernateInfo(key,false);
			}catch(Exception ce){
			}
			if (hte == null){
				unlock(lock,key,trace);
				lock = null;
				String msg = "Hibernation: No hibernation context found for key '" + key + "'. Update failed.";
				trace.debug(msg);
				throw new HiberContextNotFoundException(msg, buildResponse(null, req, null));
			}
			// For example, an ACTIVE entry (0) passed to update throws IllegalTransitionException,
			// while updateTransactionContext writes it anyway.
			if (hte.getStatus() != 1 && !contextOnly) {
				throw new IllegalTransitionException(
					"Hibernation: Context must be '" + getStatusAsString(1) + "' when updating.",
						buildResponse(hte, new HiberRequest(key), null));
			}
			req.setBinIndex(hte.getBinIndex());
			if (contextOnly) {
				mAccessor.updateTransactionContext(req);
			} else {
				mAccessor.update(req);
			}
			if (trace.isDebug()){
				trace.debug("Hibernation: Context was successfully updated on key '"+key+"'.");
			}
		} catch (TimeoutException toe){
			String msg = "Hibernation: Timed out on getting lock for key: "+key;
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, req, null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			// Unlike the other catch paths, this message is just the cause's own message.
			throw new HibernationException(e.getMessage(), buildResponse(hte, req, null, e));
		} finally{
			unlock(lock,key,trace);
		}
	}


	public Vector alerts(BCTrace trace) throws B2BException {
		// Collects alerts due up to the current time.
		return alerts(new Date(), trace);
	}

	/**
	 * Gathers entries from all accessors through getAlerts and turns each into a response that
	 * carries the key, expiry, status and protocol but no context.
	 */
	public Vector alerts(Date expiration, BCTrace trace) throws B2BException {
		Vector hrs = new Vector();
		// The epoch milliseconds of the date are passed unchanged to every accessor, whichever
		// expiry form that accessor stores.
		Vector alerts = getAlerts(expiration.getTime());
		if (alerts == null){
			return hrs;
		}
		for(int i = 0; i < alerts.size(); i++) {
			hrs.add(buildAlertResponse((HibernateTransEntry)alerts.get(i)));
		}
		if (trace.isDebug()){
			trace.debug("Hibernation: Alerts were collected successfully: "+hrs.size()+" entri(es)");
		}
		return hrs;
	}

	protected void rollback(HiberRequest req, BCTrace trace) throws B2BException {
		String key = req.getHiberKey();
		// An empty key returns with no accessor lookup and no error.
		if (StringUtils.isEmpty(key)){
			return;
		}

		String prot = null;
		if (req.getTransactionContext() != null){
			prot = req.getTransactionContext().getProtocolName();
		}
		fetchAccessor(prot);

		check();
		move(key, 0, trace, true);
	}

	public HiberResponse getStatus(String key) throws B2BException {
		return getStatus(new HiberRequest(key));
	}

	/**
	 * Uses the accessor for a null protocol and takes no lock.
	 */
	protected HiberResponse getStatus(HiberRequest req) throws B2BException {
		HiberResponse hr = null;
		fetchAccessor(null);
		check();

		try {
			hr = lookup(req.getHiberKey());
			// A missing answer and a result code of 64 both become a fresh response with code 64,
			// the same code buildResponse uses when there is no entry.
			if ((hr == null) || hr.getResult() == 64) {
				hr = new HiberResponse(req, 64);
			} else {
				//make sure no context.
				hr.setTransactionContext(null);
			}
			return hr;
		} catch (HibernationException e) {
			throw e;
		} catch (B2BException e) {
			// Reuses hr if lookup had already returned; otherwise it builds a response that holds
			// only the key, with the error.
			HiberResponse hre = hr == null ?	buildResponse(null, req, null, e) : hr;
			throw new HibernationException(e.getMessage(), hre);
		}
	}

	/**
	 * Accepts a serialized byte array, an InputStream of serialized data, or a ready
	 * TransactionContext, which is returned as is; null gives null. The stream is read with Java
	 * serialization and closed on success, including a stream passed in by the caller.
	 */
	protected TransactionContext createContext(Object msg) throws Exception {
		if (msg == null) {
			return null;
		} else {
			TransactionContext ctx = null;
			InputStream bis = null;

			if (msg instanceof byte[]) {
				bis = new ByteArrayInputStream((byte[]) msg);
			} else if (msg instanceof InputStream) {
				bis = (InputStream) msg;
			} else if (msg instanceof TransactionContext) {
				return (TransactionContext)msg;
			}
			ObjectInputStream ois = new ObjectInputStream(bis);
			ctx = (TransactionContext) ois.readObject();
			bis.close();
			ois.close();
			return ctx;
		}
	}

	/**
	 * Builds a response with no error attached.
	 */
	protected HiberResponse buildResponse(HibernateTransEntry hte, HiberRequest req, TransactionContext ctx) {
		return buildResponse(hte, req, ctx, null);
	}

	/**
	 * The status is the entry's state, or 64 when there is no entry. An explicit ctx wins;
	 * otherwise the context is deserialized from the entry's message, and any error there is
	 * swallowed, leaving the response without a context. Expiry, audit ID and the five aux values
	 * come from the entry, and the protocol name comes from the chosen context.
	 */
	protected HiberResponse buildResponse(HibernateTransEntry hte, HiberRequest req, TransactionContext ctx, Throwable ex) {
		int status = 64;
		if (hte == null) {
			status = 64;
		} else {
			status = hte.getStatus();
		}
		HiberResponse hr = new HiberResponse(req, status, ex);
		TransactionContext fctx = null;
		if (hte != null && ctx == null) {
			try {
				fctx = createContext(hte.getMessage());
			} catch (Exception e) {
			}
		} else if (ctx != null) {
			fctx = ctx;
		}
		hr.setTransactionContext(fctx);
		if (hte != null) {
			hr.setExpiration(hte.getExpiryTime());
			hr.setAuditID(hte.getAuditID());
			hr.setAuxValue("AUX1", hte.getAux1());
			hr.setAuxValue("AUX2", hte.getAux2());
			hr.setAuxValue("AUX3", hte.getAux3());
			hr.setAuxValue("AUX4", hte.getAux4());
			hr.setAuxValue("AUX5", hte.getAux5());
		}
		if (fctx != null) {
			hr.setProtocolName(fctx.getProtocolName());
		}
		return hr;
	}

	/**
	 * The original hibernation ID is preferred when it is non-blank. For example, an original ID
	 * of "  " falls back to the entry's own ID.
	 */
	protected HiberResponse buildAlertResponse(HibernateTransEntry hte) {
		String orid = hte.getOrigHibernateID();
		String hid = (orid == null || orid.trim().equals("")) ?
			hte.getHibernateID() :
			orid;
		HiberRequest req = new HiberRequest(hid, hte.getExpiryTime());
		return new HiberResponse(req, hte.getStatus(), hte.getProtocolName());
	}

	/**
	 * Throws when fetchAccessor produced no accessor, so callers run it right after fetchAccessor.
	 */
	protected void check() throws B2BException {
		if (mAccessor == null) {
			throw new HibernationException(
				"Hibernation: Hibernator has not been initialized.", null);
		}
	}

	/**
	 * Uses the getInstance call without a trace; the factory was initialized in the constructor.
	 */
	protected void fetchAccessor(String protocol){
		mAccessor = HibernateCacheFactory.getInstance().getHibernateAccessor(protocol);
	}

	protected void persist(HibernateTransEntry hte) throws B2BException {
		mAccessor.storeHibernateInfo(hte);
	}

	/**
	 * Reads the status through the accessor's checkStatus, without locking and without changing
	 * state.
	 */
	protected HiberResponse lookup(String key) throws B2BException {
		return mAccessor.checkStatus(key);
	}

	/**
	 * Locks the key only for the read. Unlike move, it fetches according to bWithMessage and makes
	 * no transition.
	 */
	protected HibernateTransEntry peek(String key, String protocol, BCTrace trace, boolean bWithMessage) throws B2BException {
		fetchAccessor(protocol);
		ILock lock = null;
		HibernateTransEntry hte = null;
		try {
			lock = lock(key,trace);
			try{
				hte = mAccessor.retrieveHibernateInfo(key,bWithMessage);
			}catch(Exception ce){
			}
			if (hte == null){
				String msg = "Hibernation: No context was found for key '" + key + "'.";
				trace.debug(msg);
				throw new HiberContextNotFoundException(msg, buildResponse(null, new HiberRequest(key), null));
			}
			return hte;
		} catch (TimeoutException toe){
			String msg = "Hibernation: Timed out on getting lock for key: "+key+".";
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			String msg = "Hibernation: Generic error during transition: " + e.getMessage();
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, e));
		} finally {
			unlock(lock,key,trace);
		}
	}

	/**
	 * The resurrect step: moves the entry from ACTIVE to PENDING through move.
	 */
	protected HibernateTransEntry retrieve(String key, String protocol, BCTrace trace, boolean bWithMessage) throws B2BException {
		fetchAccessor(protocol);
		return move(key, 1, trace, bWithMessage);
	}

	/**
	 * The single path for checked transitions: lock, read, verifyAction, then delete for COMPLETED
	 * or store the new status otherwise. Not-found and illegal-transition errors surface after
	 * finally releases the lock.
	 */
	protected HibernateTransEntry move(String key, int newstate, BCTrace trace, boolean bWithMessage) throws B2BException {
		ILock lock = null;
		HibernateTransEntry hte = null;
		try {
			lock = lock(key,trace);
			//only bring binary context when resurrecting
			try{
				// For example, rollback (0) and remove (2) fetch without the binary, while
				// resurrect (1) fetches it.
				boolean withBin = (newstate==1);
				hte = mAccessor.retrieveHibernateInfo(key, withBin);
			}catch(Exception ce){
			}
			if (hte == null){
				String msg = "Hibernation: No context was found for key '" + key + "'.";
				trace.debug(msg);
				throw new HiberContextNotFoundException(msg, buildResponse(null, new HiberRequest(key), null));
			}
			verifyAction(hte, key, newstate, trace);
			// The status is set on the object before the store call, so the entry returned to
			// callers shows the new state.
			hte.setStatus(newstate);
			if (newstate == 2) {
				mAccessor.removeHibernateInfo(key);
			} else {
				mAccessor.updateStatus(key, newstate);
			}
		} catch (TimeoutException toe){
			String msg = "Hibernation: Timed out on getting lock for key: "+key+".";
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			String msg = "Hibernation: Generic error during transition: " + e.getMessage();
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, e));
		} finally {
			unlock(lock,key,trace);
		}

		return hte;
	}

	/**
	 * With locking on, the DB lock is fetched lazily if absent, and a lock named "hlck-" plus the
	 * key is requested with DBLOCK_EXPIRATION; key "A1" locks "hlck-A1". With locking off, null is
	 * returned and unlock later does nothing.
	 */
	private ILock lock(String key, BCTrace trace) throws B2BException, TimeoutException{
		ILock lock = null;
		if (isLockOnTransition()) {
			if (mDBLock == null) {
				mDBLock = HibernateCacheFactory.getInstance(trace).getDBLock();
			}
			lock = mDBLock.requestLock("hlck-" + key, DBLOCK_EXPIRATION, true);
			if (lock != null && trace.isDebug()){
				trace.debug("Hibernation: Successfully aquired lock on key: "+key);
			}
		}else{
			if (trace.isDebug()){
				trace.debug("Hibernation: Locking is skipped on key: "+key);
			}
		}
		return lock;
	}

	/**
	 * Does nothing when either the DB lock or the lock is null.
	 */
	private void unlock(ILock lock,String key, BCTrace trace) throws B2BException{
		if (mDBLock != null && lock != null) {
			mDBLock.releaseLock(lock);
			if (trace.isDebug()){
				trace.debug("Hibernation: Successfully released lock on key: "+key);
			}
		}
	}

	/**
	 * Uses a null protocol.
	 */
	public void updateExpiration(String key, Long newexp, BCTrace trace) throws B2BException {
		updateExpiration(key, newexp, null, trace);
	}

	/**
	 * Only a PENDING entry can have its expiry reset. The new value is relative and is converted
	 * as in hibernate; for a non-AS-cache accessor, a newexp of 30000 stores now+30000.
	 */
	public void updateExpiration(String key, Long newexp, String protocol, BCTrace trace) throws B2BException {
		ILock lock = null;
		HibernateTransEntry hte = null;
		fetchAccessor(protocol);
		check();
		try {
			lock = lock(key,trace);
			// a failed lookup is treated as a missing entry
			try{
				hte = mAccessor.retrieveHibernateInfo(key, false);
			} catch(Exception ce){
			}
			if (hte == null){
				unlock(lock,key,trace);
				lock = null;
				String msg = "Hibernation: No hibernation context found for key '" + key + "'. Extending the expiration failed.";
				trace.debug(msg);
				throw new HiberContextNotFoundException(msg, buildResponse(null, new HiberRequest(key), null));
			}
			if (hte.getStatus() != 1) {
				throw new IllegalTransitionException(
					"Hibernation: context must be '" + getStatusAsString(1) + "' for resetting its expiration.",
						buildResponse(hte, new HiberRequest(key), null));
			}
			if (!HibernateCacheFactory.getInstance(trace).isASCacheBasedAccessor(mAccessor)){
				mAccessor.updateExpiration(key, new Long(newexp.longValue()+System.currentTimeMillis()));
			}
			else{
				mAccessor.updateExpiration(key, new Long(newexp.longValue()/1000));
			}
			// The lock is released before the debug trace and nulled, so the finally block does
			// not release it again.
			unlock(lock,key,trace);
			lock = null;
			if (trace.isDebug()){
				trace.debug("Hibernation: Expiration was successfully extended on key '"+key+"'.");
			}
		} catch (TimeoutException toe){
			String msg = "Hibernation: Timed out on getting lock for key: "+key;
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			String msg = "Hibernation: Generic error during expiration update for key: "+key;
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, e));
		} finally {
			unlock(lock,key,trace);
		}
	}

	/**
	 * Same as updateExpiration but without the PENDING requirement.
	 */
	public void forceUpdateExpiration(String key, Long newexp, String protocol, BCTrace trace) throws B2BException {
		ILock lock = null;
		HibernateTransEntry hte = null;
		fetchAccessor(protocol);
		check();
		try {
			lock = lock(key,trace);
			// a failed lookup is treated as a missing entry
			try{
				hte = mAccessor.retrieveHibernateInfo(key, false);
			} catch(Exception ce){
			}
			if (hte == null){
				unlock(lock,key,trace);
				lock = null;
				String msg = "Hibernation: No hibernation context found for key '" + key + "'. Extending the expiration failed.";
				trace.debug(msg);
				throw new HiberContextNotFoundException(msg, buildResponse(null, new HiberRequest(key), null));
			}
			if (!HibernateCacheFactory.getInstance(trace).isASCacheBasedAccessor(mAccessor)){
				mAccessor.updateExpiration(key, new Long(newexp.longValue()+System.currentTimeMillis()));
			}
			else{
				mAccessor.updateExpiration(key, new Long(newexp.longValue()/1000));
			}
			unlock(lock,key,trace);
			lock = null;
			if (trace.isDebug()){
				trace.debug("Hibernation: Expiration was successfully extended on key '"+key+"'.");
			}
		} catch (TimeoutException toe){
			String msg = "Hibernation: Timed out on getting lock for key: "+key;
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, toe));
		} catch (HibernationException he) {
			throw he;
		} catch (Exception e) {
			String msg = "Hibernation: Generic error during expiration update for key: "+key;
			trace.debug(msg);
			throw new HibernationException(msg, buildResponse(hte, new HiberRequest(key), null, e));
		} finally {
			unlock(lock,key,trace);
		}
	}

	/**
	 * Copies routing and audit fields from the context into the entry. When the audit context
	 * reports that the host initiates, the to-partner name goes to TpName and the from-partner
	 * name to HostName; with no audit context, or otherwise, the two swap.
	 */
	private void updateGSDetails(HibernateTransEntry hte,HiberRequest req)
	{
		TransactionContext ctxt = req.getTransactionContext();

		if(ctxt.getAuditContext() != null && ctxt.getAuditContext().getHostInitiates()){
			hte.setTpName(ctxt.getToPartnerName());
			hte.setHostName(ctxt.getFromPartnerName());
		}
		else{
			hte.setTpName(ctxt.getFromPartnerName());
			hte.setHostName(ctxt.getToPartnerName());
		}

		if(ctxt.getAuditContext() != null){
			hte.setUserTransID(ctxt.getAuditContext().getTransactionID());
		}
		hte.setGsType(ctxt.getGSType());
		hte.setGsState(ctxt.getGSState());
		hte.setSFTransID(ctxt.getGSSFID());
		hte.setGsUser(ctxt.getGSUser());
		hte.setOperationID(ctxt.getOperationName());
		// A null or non-positive stream size leaves the entry's stream size untouched.
		if (ctxt.getStreamSize()!=null && ctxt.getStreamSize().longValue()>0){
			hte.setStreamSize(ctxt.getStreamSize());
		}
		// Aux slots AUX1 to AUX5 are copied as is; buildResponse copies them back out under the
		// same names.
		hte.setAux1(req.getAuxValue("AUX1"));
		hte.setAux2(req.getAuxValue("AUX2"));
		hte.setAux3(req.getAuxValue("AUX3"));
		hte.setAux4(req.getAuxValue("AUX4"));
		hte.setAux5(req.getAuxValue("AUX5"));
		hte.setAuditID(req.getAuditID());
	}

	/**
	 * Both getters read, and both setters write, the same flag, so resurrect locking and
	 * transition locking cannot be set separately.
	 */
	public boolean isLockOnResurrect(){
		return bLockOnCritical;
	}

	public boolean isLockOnTransition(){
		return bLockOnCritical;
	}

	public void lockOnResurrect(boolean lockonresurr){
		bLockOnCritical = lockonresurr;
	}

	public void lockOnTransition(boolean lockonresurr){
		bLockOnCritical = lockonresurr;
	}

	/**
	 * Called by move while the lock is held, before any store or delete. For example, remove on an
	 * ACTIVE entry looks up state 0, finds only 1 allowed, and throws.
	 */
	protected void verifyAction(HibernateTransEntry hte, String key, int to, BCTrace trace) throws B2BException {
		int from = hte.getStatus();
		// A transition is allowed only if the target state is a key in the from-state's map built
		// by addTransition. The illegal-transition error carries the entry's context when the
		// entry was fetched with its message.
		if (((Map) sTransMap.get(new Integer(from))).get(new Integer(to)) == null) {
			throw new IllegalTransitionException("Hibernation: Illegal transition for hibernated data: '" +
				getStatusAsString(from) + "' => '" + getStatusAsString(to) + "'.",
				buildResponse(hte, new HiberRequest(key, hte.getExpiryTime()), null));
		}
	}

	/**
	 * The inner map is created on the first edge from a state, and later edges add keys to it.
	 * Adding the same edge twice just replaces the marker.
	 */
	protected static void addTransition(int from, int to) {
		HashMap t;
		if ((t = (HashMap) sTransMap.get(new Integer(from))) == null) {
			HashMap m = new HashMap();
			m.put(new Integer(to), "");
			sTransMap.put(new Integer(from), m);
		} else {
			t.put(new Integer(to), "");
		}
	}

	/**
	 * A later name for the same state replaces the earlier one.
	 */
	protected static void addNameMap(int s, String name) {
		sNameMap.put(new Integer(s), name);
	}

	/**
	 * Returns null for a state with no registered name.
	 */
	protected String getStatusAsString(int status) {
		return (String) sNameMap.get(new Integer(status));
	}

	/**
	 * Asks each non-null accessor for alerts up to exp and joins the results in accessor order.
	 * Null or empty results are skipped, and an empty vector is returned when nothing is due.
	 */
	protected Vector getAlerts(long exp) throws B2BException {
		IHibernateAccess[] acc= HibernateCacheFactory.getInstance().getAllAccessors();
		Vector v = new Vector();

		if (acc != null && acc.length>0){
			for (int i=0;i<acc.length;i++){
				if (acc[i] != null){
					Vector res= acc[i].getHibernateAlerts(exp);
					if (res != null && res.size()>0)
					v.addAll(res);
				}
			}
		}
		return v;
	}
}
