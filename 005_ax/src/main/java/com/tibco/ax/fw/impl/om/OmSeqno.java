package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.model.MROException;

/**
 * OmSeqno
 * 
 * holds a sequence number.
 */
public class OmSeqno extends OmContextItem {

    /**
     * {@value}
     */
    public static final String MONIKER = "Seqno";

    /** {@value} P_SEQNO */
    public static final String P_SEQNO = "seqno";

    /**
     * Get global moniker.
     * 
     * @return global moniker
     */
    public static String getGlobalMoniker() {
        return MONIKER;
    }

    /**
     * Get moniker.
     * 
     * @return moniker
     */
    protected String getMoniker() {
        return getGlobalMoniker();
    }

    /**
     * C'tor.
     *
     */
    public OmSeqno() {
        super(getGlobalMoniker());
    }

    /**
     * C'tor.
     * 
     * @param parent
     *            parent
     * @param alias
     *            alias
     */
    public OmSeqno(OmStoreItem parent, String alias) {
        this();
        // The parent is set before nid and the initial value are written.
        setParent(parent);

        try {
            setValueByName("nid", alias);
            // A new sequence starts at 1.
            onCreate();
        } catch (MROException e) {
            // MROException is rethrown unchecked as BCObjectModelException.
            throw new BCObjectModelException(e); // NOSONAR
        }
    }

    /**
     * Override onCreate.
     */
    public void onCreate() {
        try {
            setValueByName(P_SEQNO, new Long(1));
        } catch (MROException e) {
            throw new BCObjectModelException(e); // NOSONAR
        }
    }

    /**
     * Get next sequence no.
     * 
     * @return seqno
     */
    public long getNextSeqno() {
        // The stored value is returned and the next one is saved. After Long.MAX_VALUE it wraps to
        // 1.
        long current = getValueAsLong(P_SEQNO);
        long next = current;
        if (next == Long.MAX_VALUE)
            next = 1;
        else
            next++;

        // re-up the next no to be returned next time 
        try {
            // The write is bracketed by lock and unlock, and unlock runs even if the write fails.
            lock();
            setValueByName(P_SEQNO, new Long(next));
        } catch (MROException e) {
            throw new BCObjectModelException(e); // NOSONAR
        } finally {
            unlock();
        }
        // For example, a stored 5 returns 5 and leaves 6 for the next call.
        return current;
    }
}
