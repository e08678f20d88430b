package com.tibco.ax.fw.runtime.util;

import edu.emory.mathcs.backport.java.util.concurrent.helpers.Utils;

/** 
 * Provides a nano time value through the backport concurrency utilities.
 */
public class NanoTime {

    /**
     * Meaningful only as a difference between two calls, not as wall-clock time.
     */
    public static long getNanoTime(){
        return Utils.nanoTime();
    }
}
