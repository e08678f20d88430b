/*
 * Static helpers that record a PGP error through PGPLogUtil and then send an error advisory for an
 * inbound message context. Two entry points take a PGPException or its raw error-info map, read
 * the code, state, description and security flag, and pass them to the security or plain variant.
 * Each variant writes the log entry before sending the advisory, the reverse of the order in
 * BCPGPLog.logError.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.log.IPGPLog;
import com.tibco.ax.fw.pgp.log.PGPLogUtil;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

/**
 * Methods for logging PGP exceptions in a particular format,
 * which include sending of a BC advisory.
 *
 */

public class BCPGPLogUtil {
    /**
     * Private constructor; the class is used only through its static methods.
     */
    private BCPGPLogUtil(){}

    public static void logErrorSendAdvisory(IPGPLog logger, IBMessageContext msgCxt,
            String ecode, String estate, String edesc,
            IDecision smartIdData, BCTrace trace)
    {
        // "699" is used whenever the caller passes a null error code.
        String errcode = "699";
        if(ecode != null)
            errcode = ecode;

        // Logging comes first, so the log entry is written before the advisory is sent.
        PGPLogUtil.logError(logger, estate, edesc, trace);
        AdvisoryUtil.sSendErrorAdvisory(msgCxt, errcode, estate, edesc,
                smartIdData, trace);
    }

    public static void logSecErrorSendAdvisory(IPGPLog logger, IBMessageContext msgCxt,
            String ecode, String estate, String edesc,
            IDecision smartIdData, BCTrace trace)
    {
        String errcode = "699";
        if(ecode != null)
            errcode = ecode;

        // Same order as the plain variant, but records the security error through PGPLogUtil.
        PGPLogUtil.logSecError(logger, estate, edesc, trace);
        AdvisoryUtil.sSendErrorAdvisory(msgCxt, errcode, estate, edesc,
                smartIdData, trace);
    }

    public static void logExceptionSendAdvisory(IPGPLog logger, IBMessageContext msgCxt,
            PGPException ex,
            IDecision smartIdData, BCTrace trace)
    {
        // A null exception is ignored; a missing security flag sends the error down the plain
        // path.
        if(ex != null) {
            HashMap errorInfo = ex.getErrorInfo();

            String ecode = (String)errorInfo.get("PGP-error_code");
            String estate = (String)errorInfo.get("PGP-error-state");
            String edesc = (String)errorInfo.get("PGP-error_description");

            Boolean secErr = (Boolean)errorInfo.get("PGP-error-security-related");

            if(secErr != null && secErr.booleanValue() == true)
                logSecErrorSendAdvisory(logger, msgCxt, ecode, estate, edesc,
                        smartIdData, trace);
            else
                logErrorSendAdvisory( logger, msgCxt, ecode, estate, edesc,
                        smartIdData, trace);
        }
    }

    public static void logErrorInfoSendAdvisory(IPGPLog logger, IBMessageContext msgCxt,
            HashMap errorInfo,
    IDecision smartIdData, BCTrace trace) {
        // A null map is ignored; the same four keys as in logExceptionSendAdvisory are read, and
        // absent values reach the logger and advisory as null, except the code, which becomes
        // "699".
        if(errorInfo == null)
            return;

        String ecode = (String)errorInfo.get("PGP-error_code");
        String estate = (String)errorInfo.get("PGP-error-state");
        String edesc = (String)errorInfo.get("PGP-error_description");

        Boolean secErr = (Boolean)errorInfo.get("PGP-error-security-related");

        if(secErr != null && secErr.booleanValue() == true)
            logSecErrorSendAdvisory(logger, msgCxt, ecode, estate, edesc,
                    smartIdData, trace);
        else
            logErrorSendAdvisory( logger, msgCxt, ecode, estate, edesc,
                    smartIdData, trace);

    }
}
