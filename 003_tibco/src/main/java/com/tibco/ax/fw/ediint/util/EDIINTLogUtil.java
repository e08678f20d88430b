/*
 * Audit calls are no-ops when no logger is given, and a logger that throws only produces a trace
 * error. Error entries always go to the trace first and then to the audit log under the logger's
 * own error or security-error status value. logException turns an EDIINTException's error-info map
 * into one of these two calls.
 */
package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

/**
 * Writes activity entries to an IEDIINTLog. Logging failures are traced, never thrown.
 */
public class EDIINTLogUtil
{
    public static void logStatus(IEDIINTLog logger, String status, String state, String desc, BCTrace trace)
    {
        // A missing logger is allowed and skips auditing. The trace argument is only used if the
        // logger throws.
        if (logger == null) {
            return;
        }
        try {
            logger.auditLogStatus(status, state, desc);
        } catch (Exception e) {
            trace.error("Audit log error: " + e.getMessage());
        }
    }

    public static void logMessage(IEDIINTLog logger, String status, String state, String desc, Object msg,
                                  BCTrace trace)
    {
        if (logger == null) {
            return;
        }
        try {
            logger.auditLogMessage(status, state, desc, msg);
        } catch (Exception e) {
            trace.error("Audit log error: " + e.getMessage());
        }
    }

    public static void logError(IEDIINTLog logger, String state, String desc, BCTrace trace)
    {
        // The trace line is written even when there is no logger, so errors are still recorded
        // somewhere.
        trace.error(state + ": " + desc);
        if (logger != null) {
            logStatus(logger, logger.getErrorStatusConstant(), state, desc, trace);
        }
    }

    public static void logSecError(IEDIINTLog logger, String state, String desc, BCTrace trace)
    {
        trace.error(state + ": " + desc);
        if (logger != null) {
            logStatus(logger, logger.getSecurityErrorStatusConstant(), state, desc, trace);
        }
    }

    public static void logException(IEDIINTLog logger, EDIINTException ex, BCTrace trace)
    {
        if (ex == null) {
            return;
        }
        // An exception without error info is logged as a plain error, with the fixed state
        // UNKNOWN_MIME_MSG_ERROR and the exception message as its description.
        HashMap errorInfo = ex.getErrorInfo();
        if (errorInfo == null) {
            logError(logger, "UNKNOWN_MIME_MSG_ERROR", ex.getMessage(), trace);
            return;
        }
        String estate = (String) errorInfo.get("EDIINT-error-state");
        String edesc = (String) errorInfo.get("EDIINT-error_description");
        // A missing security flag counts as false, so such errors get the ordinary error status.
        Boolean secErr = (Boolean) errorInfo.get("EDIINT-error-security-related");
        if ((secErr != null) && secErr.booleanValue()) {
            logSecError(logger, estate, edesc, trace);
        } else {
            logError(logger, estate, edesc, trace);
        }
    }
}
