package com.tibco.ax.fw.store;

import java.io.Serializable;

/**
 * <p> Enums for Store Link Mode</p>
 * <p>A wrapper of {@link java.lang.String}</p>
 */
public class SOAccess implements Serializable {

    /* -------------------------------------------------------------------------
     *
     * Members
     *
     * ------------------------------------------------------------------------- */

    static final long serialVersionUID = 5762898099056628557L;

    private String m_id;

    /**
     * The constructor is private and readResolve maps a read-back mode onto these, so only these
     * two exist. SOSession.isWritable compares them by identity.
     */
    public static final SOAccess RO = new SOAccess("RO");
    public static final SOAccess RW = new SOAccess("RW");

    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    public static SOAccess fromString(String s) {
        // Matching is case-sensitive, so "rw" does not map to RW.
        if (RO.toString().equals(s))
            return RO;
        else if (RW.toString().equals(s)) return RW;
        // Unknown or null text gives null.
        return null;
    }

    public String toString() {
        return m_id;
    }

    private SOAccess(String id) {
        m_id = id;
    }

    private Object readResolve() {
        return fromString(m_id);
    }
}

// EOF
