// Stand-in for the data grid's com.tibco.as.space.DateTime: a point in time stored in a tuple.
package com.tibco.as.space;

import java.io.Serializable;

public final class DateTime implements Serializable {
    private final long mMillis;

    private DateTime(long millis) {
        mMillis = millis;
    }

    public static DateTime create() {
        return new DateTime(System.currentTimeMillis());
    }

    public static DateTime create(long millis) {
        return new DateTime(millis);
    }

    public long getTimeInMillis() {
        return mMillis;
    }

    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime) o).mMillis == mMillis;
    }

    public int hashCode() {
        return (int) (mMillis ^ (mMillis >>> 32));
    }

    public String toString() {
        return new java.util.Date(mMillis).toString();
    }
}
