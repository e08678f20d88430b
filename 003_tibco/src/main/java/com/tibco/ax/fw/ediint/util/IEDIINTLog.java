/*
 * Implementations write audit entries (a status, a state and a description, optionally with the
 * message) and non-repudiation copies of inbound and outbound messages.
 */
package com.tibco.ax.fw.ediint.util;

/**
 * Audit and non-repudiation log of the EDIINT engine. The program supplies BCEDIINTLog.
 */
public interface IEDIINTLog
{
    public void auditLogStatus(String status, String state, String desc) throws Exception;

    public void auditLogMessage(String status, String state, String desc, Object msg) throws Exception;

    public void nrLogIBMessage(Object msg, Object certObj) throws Exception;

    public void nrLogOBMessage(Object msg, Object key) throws Exception;

    /**
     * The status getters let callers such as EDIINTLogUtil pass the implementation's own status
     * values without knowing them.
     */
    public String getErrorStatusConstant();

    public String getPendingStatusConstant();

    public String getReceiptPendingStatusConstant();

    public String getReceiptVerifiedStatusConstant();

    public String getSecurityErrorStatusConstant();

    public String getCompletedStatusConstant();

    public void setHostInitiates(boolean bval);

    public void setOperationId(String sval);

    public void setDocumentId(String sval);

    public String getDocumentId();
}
