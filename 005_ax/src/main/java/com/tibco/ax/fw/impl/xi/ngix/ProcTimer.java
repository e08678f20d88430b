package com.tibco.ax.fw.impl.xi.ngix;

/**
 * ProcTimer is a timer helper to kick off periodic procedures
 * 
 */
public class ProcTimer {

    /**
     * Zero makes the first updateTimer call succeed.
     */
    private long timer = 0;

    /**
     * update the procTimer and return true if it exceeds the bound value. A true reaturn will be
     * followed by timer updating afterwards.
     * 
     * @param secs bound value in seconds
     * @return true when time is up
     */
    public boolean updateTimer(int secs) {
        long now = System.currentTimeMillis();
        // Strictly greater: with secs 5, exactly 5000 ms returns false. secs * 1000 is int
        // arithmetic, so keep secs below 2147484.
        if (((now - timer) > (secs * 1000))) {
            timer = now;
            return true;
        } else {
            return false;
        }
    }
}
