// Part of the data-grid stand-in: the tuples of one space, shared by every member of the metaspace, with key locks, put listeners and an optional data-store file. It lives in the process that holds the grid; GridLink serves it to members of other processes.
package com.tibco.as.space;

import com.tibco.as.space.event.PutEvent;
import com.tibco.as.space.listener.PutListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SpaceData {
    private static final long LOCK_WAIT = 30000;
    /** Who holds a lock: the thread, or for a member of another process the name GridLink sets. */
    static final ThreadLocal OWNER = new ThreadLocal();

    final SpaceDef mDef;
    private final LinkedHashMap mTuples = new LinkedHashMap();
    private final Map mLocks = new HashMap();
    private final List mMembers = new ArrayList();
    private final List mListeners = new ArrayList();
    private File mStore;
    private boolean mRecovered;

    SpaceData(SpaceDef def) {
        mDef = def;
    }

    /** The key of the tuple: the values of the space's key fields. */
    List key(Tuple t) throws ASException {
        String[] k = mDef.getKey();
        if (k.length == 0) {
            throw new ASException("Space " + mDef.getName() + " has no key");
        }
        Object[] v = new Object[k.length];
        for (int i = 0; i < k.length; i++) {
            FieldDef fd = mDef.getFieldDef(k[i]);
            v[i] = fd == null ? t.get(k[i]) : fd.coerce(t.get(k[i]));
            if (v[i] == null) {
                throw new ASException("Key field " + k[i] + " missing for space " + mDef.getName());
            }
            if (v[i] instanceof byte[]) {
                v[i] = Arrays.asList(new Object[] {new String((byte[]) v[i])});
            }
        }
        return Arrays.asList(v);
    }

    /** A copy of the tuple with its values in the field types; unknown and missing fields are refused. */
    Tuple normalize(Tuple t) throws ASException {
        Tuple n = Tuple.create();
        for (Iterator it = t.getFieldNames().iterator(); it.hasNext();) {
            String f = (String) it.next();
            FieldDef fd = mDef.getFieldDef(f);
            if (fd == null) {
                throw new ASException("Space " + mDef.getName() + " has no field " + f);
            }
            n.put(f, fd.coerce(t.get(f)));
        }
        for (Iterator it = mDef.getFieldDefs().iterator(); it.hasNext();) {
            FieldDef fd = (FieldDef) it.next();
            if (!fd.isNullable() && n.get(fd.getName()) == null) {
                throw new ASException("Field " + fd.getName() + " of space " + mDef.getName() + " may not be null");
            }
        }
        return n;
    }

    private static Object owner() {
        Object o = OWNER.get();
        return o != null ? o : Thread.currentThread();
    }

    private void waitUnlocked(List key) throws ASException {
        long end = System.currentTimeMillis() + LOCK_WAIT;
        Object owner;
        while ((owner = mLocks.get(key)) != null && !owner.equals(owner())) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new ASException("Tuple " + key + " of space " + mDef.getName() + " is locked");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new ASException("Interrupted", e);
            }
        }
    }

    Tuple put(Tuple t) throws ASException {
        PutEvent ev;
        List listeners;
        Tuple prev;
        synchronized (this) {
            Tuple n = normalize(t);
            List key = key(n);
            waitUnlocked(key);
            prev = (Tuple) mTuples.put(key, n);
            save();
            ev = new PutEvent(prev == null ? null : prev.copy(), n.copy());
            listeners = new ArrayList(mListeners);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PutListener) listeners.get(i)).onPut(ev);
        }
        return prev == null ? null : prev.copy();
    }

    synchronized Tuple get(Tuple t) throws ASException {
        Tuple v = (Tuple) mTuples.get(key(t));
        return v == null ? null : v.copy();
    }

    synchronized Tuple take(Tuple t) throws ASException {
        List key = key(t);
        waitUnlocked(key);
        Tuple v = (Tuple) mTuples.remove(key);
        save();
        return v;
    }

    /** Puts back what a rolled-back transaction changed. */
    synchronized void restore(List key, Tuple prev) throws ASException {
        if (prev == null) {
            mTuples.remove(key);
        } else {
            mTuples.put(key, prev);
        }
        save();
    }

    synchronized Tuple lock(Tuple t) throws ASException {
        List key = key(t);
        waitUnlocked(key);
        mLocks.put(key, owner());
        Tuple v = (Tuple) mTuples.get(key);
        return v == null ? null : v.copy();
    }

    synchronized void unlock(Tuple t) throws ASException {
        List key = key(t);
        if (owner().equals(mLocks.get(key))) {
            mLocks.remove(key);
            notifyAll();
        }
    }

    Tuple compareAndPut(Tuple old, Tuple t) throws ASException {
        synchronized (this) {
            Tuple cur = (Tuple) mTuples.get(key(t));
            if (old == null ? cur != null : !normalize(old).sameAs(cur)) {
                throw new ASException("Tuple of space " + mDef.getName() + " was changed meanwhile");
            }
        }
        return put(t);
    }

    /** Copies of the tuples that match the filter text (all with a null or blank one). */
    synchronized List snapshot(String filter) throws ASException {
        Filter f = filter == null || filter.trim().length() == 0 ? null : new Filter(filter);
        List l = new ArrayList();
        for (Iterator it = mTuples.values().iterator(); it.hasNext();) {
            Tuple t = (Tuple) it.next();
            if (f == null || f.matches(t)) {
                l.add(t.copy());
            }
        }
        return l;
    }

    synchronized void listen(PutListener l) {
        mListeners.add(l);
    }

    synchronized void join(Member m) throws ASException {
        mMembers.add(m);
        notifyAll();
    }

    synchronized void leave(Member m) throws ASException {
        mMembers.remove(m);
    }

    synchronized List members() throws ASException {
        return new ArrayList(mMembers);
    }

    private int seeders() {
        int n = 0;
        for (int i = 0; i < mMembers.size(); i++) {
            if (((Member) mMembers.get(i)).getDistributionRole() == Member.DistributionRole.SEEDER) {
                n++;
            }
        }
        return n;
    }

    /** Ready when enough seeders joined and, for a persisted space, once it is recovered. */
    synchronized boolean isReady() {
        boolean persisted = mDef.getPersistenceType() != SpaceDef.PersistenceType.NONE;
        return seeders() >= mDef.getMinSeederCount() && (!persisted || mRecovered);
    }

    synchronized void waitForReady() throws ASException {
        while (!isReady()) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new ASException("Interrupted", e);
            }
        }
    }

    /** Reads the space's tuples from the file of the data store (when asked to, and it exists); from now on changes are written there. */
    synchronized void recover(File store, boolean withData) throws ASException {
        // Shared-all and shared-nothing persistence are handled alike in this stub, by one file
        // for the whole space; in the grid, shared-nothing keeps data on each seeder's own disk,
        // while shared-all passes it to a persister that the application supplies.
        if (mDef.getPersistenceType() != SpaceDef.PersistenceType.NONE && store != null) {
            mStore = store;
            if (withData && store.isFile()) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(store));
                    try {
                        mTuples.clear();
                        mTuples.putAll((Map) in.readObject());
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    throw new ASException("Cannot recover space " + mDef.getName() + " from " + store, e);
                }
            }
        }
        mRecovered = true;
        notifyAll();
    }

    /**
     * The whole tuple map is written at once, within the change that caused it, whatever the
     * persistence policy; in the grid, an asynchronous policy lets the write lag behind the
     * change.
     */
    private void save() throws ASException {
        if (mStore == null) {
            return;
        }
        try {
            mStore.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mStore));
            try {
                out.writeObject(mTuples);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ASException("Cannot persist space " + mDef.getName(), e);
        }
    }
}
