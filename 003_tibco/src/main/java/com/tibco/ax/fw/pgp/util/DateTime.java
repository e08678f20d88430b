package com.tibco.ax.fw.pgp.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A point in time as carried by PGP key settings (creation and expiration of a key).
 */
public class DateTime implements Serializable {

    private static final long serialVersionUID = -3104853460261935372L;

    private long mTime;

    /**
     * The current time.
     */
    public DateTime() {
        this(new Date());
    }

    public DateTime(Date date) {
        mTime = date.getTime();
    }

    public Date getDate() {
        return new Date(mTime);
    }

    public String toString() {
        return getDate().toString();
    }
}
