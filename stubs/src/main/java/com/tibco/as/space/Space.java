// Stand-in for the data grid's com.tibco.as.space.Space: one member's handle on a space: put, get, take, lock, browse.
package com.tibco.as.space;

import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;
import com.tibco.as.space.listener.PutListener;

import java.util.List;

public final class Space {
    private final Metaspace mMetaspace;
    private final SpaceData mData;
    private final Member mMember;

    Space(Metaspace ms, SpaceData data, Member member) throws ASException {
        mMetaspace = ms;
        mData = data;
        mMember = member;
        data.join(member);
    }

    public String getName() {
        return mData.mDef.getName();
    }

    public SpaceDef getSpaceDef() throws ASException {
        return mData.mDef;
    }

    /** Stores the tuple under its key; returns the tuple it replaced, or null. */
    public Tuple put(Tuple t) throws ASException {
        List key = mData.key(mData.normalize(t));
        Tuple prev = mData.put(t);
        mMetaspace.changed(mData, key, prev);
        return prev;
    }

    public Tuple get(Tuple key) throws ASException {
        return mData.get(key);
    }

    /** Removes the tuple with the key; returns it, or null when there was none. */
    public Tuple take(Tuple key) throws ASException {
        Tuple prev = mData.take(key);
        if (prev != null) {
            mMetaspace.changed(mData, mData.key(prev), prev);
        }
        return prev == null ? null : prev.copy();
    }

    /** Locks the key for this thread (others wait); returns the tuple stored under it, or null. */
    public Tuple lock(Tuple key) throws ASException {
        return mData.lock(key);
    }

    public void unlock(Tuple key) throws ASException {
        mData.unlock(key);
    }

    /** Puts the tuple if the stored one still equals the old one; ASException otherwise. */
    public Tuple compareAndPut(Tuple old, Tuple t) throws ASException {
        List key = mData.key(mData.normalize(t));
        Tuple prev = mData.compareAndPut(old, t);
        mMetaspace.changed(mData, key, prev);
        return prev;
    }

    public Browser browse(BrowserDef.BrowserType type) throws ASException {
        return browse(type, BrowserDef.create(BrowserDef.NO_WAIT, BrowserDef.TimeScope.ALL), null);
    }

    /** Walks the tuples that match the filter (all with a null one); a TAKE browser removes each it returns. */
    public Browser browse(final BrowserDef.BrowserType type, BrowserDef def, String filter) throws ASException {
        final List tuples = mData.snapshot(filter);
        return new Browser() {
            private int mNext;
            private boolean mStopped;

            public Tuple next() throws ASException {
                while (!mStopped && mNext < tuples.size()) {
                    Tuple t = (Tuple) tuples.get(mNext++);
                    if (type == BrowserDef.BrowserType.TAKE) {
                        t = take(t);
                    } else if (type == BrowserDef.BrowserType.LOCK) {
                        t = lock(t);
                    }
                    if (t != null) {
                        return t;
                    }
                }
                return null;
            }

            public void stop() {
                mStopped = true;
            }
        };
    }

    public void listen(PutListener listener) {
        mData.listen(listener);
    }

    public boolean isReady() {
        return mData.isReady();
    }

    public void waitForReady() throws ASException {
        mData.waitForReady();
    }

    public void leave() throws ASException {
        mData.leave(mMember);
    }
}
