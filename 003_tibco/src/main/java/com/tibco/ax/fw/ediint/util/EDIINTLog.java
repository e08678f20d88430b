/*
 * Fallback IEDIINTLog that writes audit entries to the default EDIINT tracer at info level, each
 * tagged with the document id. Non-repudiation calls write only an info line saying no record was
 * kept. Status constants are fixed strings, and setHostInitiates and setOperationId only store
 * their values.
 */
package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.util.BCTrace;

/**
 * Log used by the engine when no audit log is set up: entries go to the EDIINT tracer.
 */
public class EDIINTLog implements IEDIINTLog
{
    protected String mDocumentId;
    protected String mOperationId;
    protected boolean mHostInitiates;

    public void auditLogStatus(String status, String state, String desc) throws Exception
    {
        // The document id is null until setDocumentId is called, so the entry then shows "[null]".
        trace().info("[" + mDocumentId + "] " + status + " " + state + ": " + desc);
    }

    public void auditLogMessage(String status, String state, String desc, Object msg) throws Exception
    {
        // The message object is not written, so the entry matches what auditLogStatus writes.
        auditLogStatus(status, state, desc);
    }

    public void nrLogIBMessage(Object msg, Object certObj) throws Exception
    {
        trace().info("[" + mDocumentId + "] NR inbound message not logged: no NR log.");
    }

    public void nrLogOBMessage(Object msg, Object key) throws Exception
    {
        trace().info("[" + mDocumentId + "] NR outbound message not logged: no NR log.");
    }

    public String getErrorStatusConstant()
    {
        return "ERROR";
    }

    public String getPendingStatusConstant()
    {
        return "PENDING";
    }

    public String getReceiptPendingStatusConstant()
    {
        return "RECEIPT_PENDING";
    }

    public String getReceiptVerifiedStatusConstant()
    {
        return "RECEIPT_VERIFIED";
    }

    public String getSecurityErrorStatusConstant()
    {
        return "SECURITY_ERROR";
    }

    public String getCompletedStatusConstant()
    {
        return "COMPLETED";
    }

    public void setHostInitiates(boolean bval)
    {
        mHostInitiates = bval;
    }

    public void setOperationId(String sval)
    {
        mOperationId = sval;
    }

    public void setDocumentId(String sval)
    {
        mDocumentId = sval;
    }

    public String getDocumentId()
    {
        return mDocumentId;
    }

    private BCTrace trace()
    {
        // The tracer is fetched on each call, and no field holds it.
        return EDIINTTracerFactory.dft();
    }
}
