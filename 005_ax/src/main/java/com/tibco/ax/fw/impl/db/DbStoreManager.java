/*
 * Keeps an in-memory table of which session holds a lock on which context item. Two maps stay in
 * step: s_oids maps an item oid to the session holding it, and s_sessions maps each session to its
 * own map of oid to DbLockedItem. Every public entry point synchronizes on the instance and hands
 * off to the __ helpers. Locking also asks CSLock for a lock before recording the item. Each
 * unlock path removes both map entries, tells the session's DbStore through SODataSource, and
 * drops a session map once it is empty; forced unlocks also pass the forcer's cookie and username
 * to that store.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCObjectLockException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.CSLock;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.list.UnmodifiableList;
import org.apache.commons.lang.ObjectUtils;

public class DbStoreManager {

	/**
	 * Empties both maps without calling peerUnlock or any DbStore; a failure while tracing is
	 * ignored so the clearing still happens.
	 */
	public synchronized void destroy() {
		try {
			TracerFactory.dft().info("Lock Manager: cleared");
		} catch (Exception x) {
			// eat it... shutting down
		}
		s_sessions.clear();
		s_oids.clear();
	}

	public synchronized String dbgLocksInStore() {
		// The keys are copied into an array first, so the loop reads a snapshot of the lock table.
		String[] ids = (String[]) s_oids.keySet().toArray(new String[0]);
		StringBuffer b = new StringBuffer(4000);
		if (!MiscUtil.isEmptyArray(ids)) {
			for (int i = 0; i < ids.length; i++) {
				String oid = ids[i];
				b.append("item: ").append(oid).append(
						", locked by session: ").append(
						MiscUtil.nullToNull(s_oids.get(oid))).append("\n");
			}
		}
		return b.toString();
	}

	public boolean isLocked(Object sessionID, MDynaObj obj) {
		synchronized (this) {
			// True only if this exact session holds the lock; a null object gives false.
			return obj == null ? false : isLocked(sessionID, obj.getOid());
		}
	}

	public boolean isLocked(MDynaObj obj) {
		synchronized (this) {
			// True if any session holds the item.
			return obj == null ? false : s_oids.containsKey(obj.getOid());
		}
	}

	public boolean lockItem(Object sessionID, MDynaObj item) {
		synchronized (this) {
			// Only non-null items whose type reports isContext() may be locked; anything else
			// throws instead of returning false.
			if (item == null || !item.getType().isContext()) {
				throw new BCObjectModelException(
						"Cannot lock item, either null or not context item");
			}
			return __lockItem(sessionID, item);
		}

	}

	public void unlockItem(Object sessionID, MDynaObj item) {
		synchronized (this) {
			__unlockItem(sessionID, item);
		}
	}

	public void unlock(Object sessionID) {
		synchronized (this) {
			__unlock(sessionID);
		}
	}

	public void bulkUnlock(Object sessionID, List items) {
		synchronized (this) {
			// Each item goes through the same path as unlockItem, so items held by other sessions
			// are skipped silently.
			for (int i = 0; i < items.size(); i++) {
				__unlock(sessionID, (MDynaObj) items.get(i));
			}
		}
	}

	public List getListOfItemsLocked() {
		synchronized (this) {
			// The result is a copy of the oids locked at call time, wrapped so it cannot be
			// modified.
			return UnmodifiableList.decorate(new ArrayList(s_oids.keySet()));
		}
	}

	public void forceUnlockAll(DbRepository forcer) {
		synchronized (this) {
			if (s_oids.size() > 0) {
				// The keys are copied before the loop because forceUnlockOne removes entries from
				// s_oids while it runs.
				List lst = new ArrayList(s_oids.keySet());
				for (int i = 0; i < lst.size(); i++) {
					String oid = (String) lst.get(i);
					forceUnlockOne(forcer, s_oids.get(oid), oid);
				}
			}
		}
	}

	public void forceUnlock(DbRepository forcer, MDynaObj item) {
		synchronized (this) {
			if (item != null) {
				forceUnlockOne(forcer, s_oids.get(item.getOid()), item.getOid());
			}
		}
	}

	private void forceUnlockOne(DbRepository forcer, Object sessionID,
			String oid) {
		// A null session means no session holds the oid, so nothing is done.
		if (sessionID != null && oid != null) {
			// maybeGetMap creates a map if none exists, so m is never null; itm is null when only
			// s_oids knows the oid.
			Map m = maybeGetMap(sessionID);
			// there's a lock in peer dbs.
			DbLockedItem itm = (DbLockedItem) m.remove(oid);
			ILock lck = itm == null ? null : itm.m_lck;
			OmStoreItem ii = itm == null ? null : (OmStoreItem) itm.m_obj;
			if (lck == null) {
				peerUnlock(sessionID, oid);
			} else {
				peerUnlock(sessionID, lck);
			}
			if (ii != null) {
				ii.unlock(); // the item now belongs to the force unlocker.
			}
			DbStore store = (DbStore) SODataSource.dft().getConnection(
					sessionID);
			if (store != null) {
				// The owning store is told who took the item: the forcer's cookie and its
				// username, which may be null.
				Object fid = forcer.getCookie();
				IUserAuthContext uac = forcer.getUAC();
				String uid = uac == null ? null : uac.getUsername();
				store.stolenByForce(fid, MiscUtil.nullToNull(uid), ii);
			}
			s_oids.remove(oid);
			// An empty per-session map is removed so s_sessions keeps only sessions that still
			// hold locks.
			if (m.size() == 0) {
				maybeDelMap(sessionID);
			}
			TracerFactory.dft().debug("Forcefully unlocked item: " + oid);
		}
	}

	private boolean __lockItem(Object sessionID, MDynaObj item) {
		boolean ok = false;
		if (sessionID != null && item != null) {
			String oid = item.getOid();
			// Three cases follow: another session holds the item and a lock exception is thrown;
			// the same session holds it and the call just returns true, keeping the original entry
			// and time; or it is free and a new lock is taken.
			Object sid = s_oids.get(oid);
			if (sid != null) {
				if (!ObjectUtils.equals(sessionID, sid)) {
					// If sid has no map, maybeGetMap creates an empty one, ii is null, and the
					// message has empty user and time fields.
					DbLockedItem ii = (DbLockedItem) maybeGetMap(sid).get(oid);
					String userName = "";
					String when = "";
					if (ii != null) {
						if (ii.m_uac != null) {
							userName = ii.m_uac.getUsername();
						}
						SimpleDateFormat d = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						when = d.format(ii.m_when);
					}
					throw new BCObjectLockException(
							"Item checked out (locked) by another user: "
									+ userName + ", time of check out: " + when);
				}

			} else {
				DbRepository repo = (DbRepository) item.ss();
				// The repository's user context is stored so later conflicts can name who checked
				// the item out.
				IUserAuthContext uac = (repo == null) ? null : repo.getUAC();
				// request a peer lock for the item.
				ILock lck = peerLock(sessionID, oid);
				// A null peer lock means the CSLock request failed, which is reported as a lock
				// held by another process.
				if (lck == null) {
					throw new BCObjectLockException(
							"Item checked out (locked) by another process");
				}
				maybeGetMap(sessionID).put(oid,
						new DbLockedItem(item, uac, lck));
				s_oids.put(oid, sessionID);
			}
			ok = true;
		}
		return ok;
	}

	private void __unlockItem(Object sessionID, MDynaObj item) {
		__unlock(sessionID, item);
	}

	private void __unlock(Object sessionID) {
		BCTrace tracer = TracerFactory.dft();
		List lst = new ArrayList();
		// All of the session's entries are dropped at once; s_oids is then scanned because it is
		// keyed by oid, not by session.
		Map m = maybeDelMap(sessionID);
		if (m != null) {
			m.clear(); // goodbye, outbound references to objects.
		}
		Iterator it = s_oids.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (ObjectUtils.equals(sessionID, entry.getValue())) {
				lst.add(entry.getKey());
			}
		}
		// Keys are gathered before removal so s_oids is not changed while its iterator is in use;
		// no peer or store unlock is called on this path.
		for (int i = 0; i < lst.size(); i++) {
			String key = (String) lst.get(i);
			s_oids.remove(key);
			// Per-item logging happens only when debug tracing is on and the system property
			// bc.repo.db.locks.log equals "true" in any case.
			if (tracer != null && tracer.isDebug()
					&& "true".equalsIgnoreCase(System.getProperty("bc.repo.db.locks.log"))) {
				tracer.debug("Unlocked item: " + key);
			}
		}
	}

	private void __unlock(Object sessionID, MDynaObj item) {
		// Only the holding session can release the item; after the key-based release, IContextItem
		// instances also get the item-level store unlock.
		if (isLocked(sessionID, item)) {
			__unlock(sessionID, item.getOid());
			DbStore store = (DbStore) SODataSource.dft()
					.getConnection(sessionID);
			if (store != null && item instanceof IContextItem) {
				store.unlock((OmStoreItem) item, 911);
			}
		}
	}

	private void __unlock(Object sessionID, String key) {
		if (isLocked(sessionID, key)) {
			BCTrace tracer = TracerFactory.dft();
			// Order of release: session map entry, peer lock, store.unlock(key), s_oids entry,
			// then the session map if it is now empty.
			Map m = maybeGetMap(sessionID);
			DbLockedItem itm = (DbLockedItem) m.remove(key);
			ILock lck = itm == null ? null : itm.m_lck;
			if (lck == null) {
				peerUnlock(sessionID, key);
			} else {
				peerUnlock(sessionID, lck);
			}
			DbStore store = (DbStore) SODataSource.dft()
					.getConnection(sessionID);
			if (store != null) {
				store.unlock(key);
			}
			s_oids.remove(key);
			if (m.size() == 0) {
				maybeDelMap(sessionID);
			}
			if (tracer != null && tracer.isDebug()
					&& "true".equalsIgnoreCase(System.getProperty("bc.repo.db.locks.log"))) {
				tracer.debug("Unlocked item: " + key);
			}
		}
	}

	// ****************************************************************************

	private static synchronized DbStoreManager init() {
		// Lazy singleton creation, guarded by the static synchronized lock on the class.
		if (s_dft == null) {
			s_dft = new DbStoreManager();
		}
		return s_dft;
	}

	/**
	 * Get-or-create: it never returns null, and it adds an empty map for an unknown session.
	 */
	private Map maybeGetMap(Object sessionID) {
		if (!ssid(sessionID)) {
			s_sessions.put(sessionID, new HashMap());
		}
		return (Map) s_sessions.get(sessionID);
	}

	private Map maybeDelMap(Object sessionID) {
		// Returns the removed map, or null if the session had none.
		return (Map) s_sessions.remove(sessionID);
	}

	private void peerUnlock(Object sessionID, ILock lck) {
		return;
	}

	private void peerUnlock(Object sessionID, String oid) {
		return;
	}

	private ILock peerLock(Object sessionID, String oid) {
		try {
			// With no CSLock available a DummyLock is returned, so locking still succeeds; any
			// exception returns null, which __lockItem turns into a lock exception.
			DBLock lck = CSLock.dft();
			return lck == null ? new DummyLock() : lck.requestLock(sessionID
					.toString(), "cs-" + oid, EXPTIME);
		} catch (Exception x) {
			// its ok
			return null;
		}
	}

	private boolean ssid(Object sessionID) {
		return s_sessions.containsKey(sessionID);
	}

	private boolean isLocked(Object sessionID, String oid) {
		boolean ok = false;
		// A null session or oid gives false.
		if (sessionID != null && oid != null) {
			ok = ObjectUtils.equals(sessionID, s_oids.get(oid));
		}
		return ok;
	}

	private static DbStoreManager s_dft;
	/**
	 * Session to (oid to DbLockedItem); owned and changed only under this instance's lock.
	 */
	private Map s_sessions = new HashMap();
	/**
	 * Oid to holding session; each key also appears in that session's map when it is set by
	 * __lockItem.
	 */
	private Map s_oids = new HashMap();
	private static class DbLockedItem {
		public IUserAuthContext m_uac;
		public ILock m_lck;
		public Date m_when;
		public MDynaObj m_obj;

		public DbLockedItem(MDynaObj obj, IUserAuthContext uac, ILock lck) {
			// The construction time is the checkout time shown to other sessions in conflict
			// messages.
			m_when = new Date();
			m_obj = obj;
			m_uac = uac;
			m_lck = lck;
		}
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to requestLock as the lock's expiry time.
	 */
	private static long EXPTIME = (long) (24 * 60 * 60 * 1000);

	/**
	 * Placeholder used when no CSLock exists: it has a null id and always reports itself as
	 * invalid.
	 */
	private static class DummyLock implements ILock {
		public String getLockID() {
			return null;
		}

		public boolean isLockValid() {
			return false;
		}
	}
}
