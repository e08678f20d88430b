/*
 * Defines the audit log that PGP processing writes to: four status constants chosen by the
 * implementation, an operation id, and message, status, error and exception entries.
 */
package com.tibco.ax.fw.pgp.log;

import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Audit logger used by PGP processing. The hosting product supplies the implementation.
 */
public interface IPGPLog {

    public String getErrorStatusConstant();

    public String getPendingStatusConstant();

    public String getSecurityErrorStatusConstant();

    public String getCompletedStatusConstant();

    public void setOperationId(String sval);

    public void logMessage(String status, String state, String desc, Object msg, BCTrace trace);

    public void logStatus(String status, String state, String desc, BCTrace trace);

    /**
     * The NoAdvisory variants take no error code; PGPLogUtil calls them when the caller sends its
     * own advisory.
     */
    public void logErrorNoAdvisory(String estate, String edesc, BCTrace trace);

    public void logError(String ecode, String estate, String edesc, BCTrace trace);

    public void logSecErrorNoAdvisory(String estate, String edesc, BCTrace trace);

    public void logSecError(String ecode, String estate, String edesc, BCTrace trace);

    public void logException(PGPException ex, BCTrace trace);
}
