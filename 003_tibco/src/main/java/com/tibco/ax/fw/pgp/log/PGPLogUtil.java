package com.tibco.ax.fw.pgp.log;

import com.tibco.ax.fw.util.BCTrace;

/**
 * Audit logging of PGP errors without an advisory; the caller sends the advisory itself.
 */
public class PGPLogUtil {

    private PGPLogUtil() {
    }

    /**
     * A null logger only traces the error.
     */
    public static void logError(IPGPLog logger, String estate, String edesc, BCTrace trace) {
        if (logger != null) {
            logger.logErrorNoAdvisory(estate, edesc, trace);
        } else if (trace != null) {
            trace.error(edesc);
        }
    }

    public static void logSecError(IPGPLog logger, String estate, String edesc, BCTrace trace) {
        if (logger != null) {
            logger.logSecErrorNoAdvisory(estate, edesc, trace);
        } else if (trace != null) {
            trace.error(edesc);
        }
    }
}
