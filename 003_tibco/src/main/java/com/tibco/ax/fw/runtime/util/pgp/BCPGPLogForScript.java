/*
 * Specializes the PGP logger for callers that already hold audit objects and have no message
 * context. The constructor fills the inherited fields directly, since the implicit no-arg super
 * constructor leaves them null. It then defaults the operation ID, marks the exchange as not
 * host-initiated and prepares an NR entry. The overridden error methods send advisories built from
 * fields captured here, always with direction "Inbound", instead of using a message context or
 * service. The logMessage overload that takes a file name only stores the description in the
 * caller's map.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;
import java.util.Map;

public class BCPGPLogForScript extends BCPGPLog {
    
    /**
     * Host and trading-partner names are copied at construction, so later setTPName calls do not
     * change the names used in advisories.
     */
    private String              mProtocolName;
    private String              mOperationID;
    private String              hostName;
    private String              tpName;
    private IDecision           mSmartIdData;
    /**
     * The caller's map, used directly; entries added by logMessage show up in it and in
     * getAuditMessages.
     */
    private Map                 mAuditMessages;
    
    public BCPGPLogForScript(String protocolName, AuditTransactionContext auditContext, AuditTransactionEntry auditEntry,
            ILogAccess logHandle, IDecision smartIdData, Map auditMessages) {
        
        this.mProtocolName      = protocolName;
        this.mSmartIdData       = smartIdData;
        this.mAuditContext      = auditContext;
        this.mAuditEntry        = auditEntry;
        this.mAuditMessages     = auditMessages;
        this.hostName           = auditContext.getHostName();
        this.tpName             = auditContext.getTPName();

        String pname = mAuditContext.getProtocolName();
        if (pname == null)
            this.setProtocolName(protocolName);
        this.mOperationID = mAuditContext.getOperationID();
        // A null or empty operation ID is replaced with "BC/1.0/Notify" and written back to the
        // audit context.
        if ((mOperationID == null) || (mOperationID.length() == 0)) {
            mOperationID = "BC/1.0/Notify";
            this.mAuditContext.setOperationID(mOperationID);
        }
        // Always false, whatever the audit context held before.
        this.setHostInitiates(false);
        
        mAuditLogHandle = logHandle;
        // mMessageId is still null here, so the NR entry starts without a message ID;
        // setDocumentId updates it later, setDocID does not.
        mNREntry = this.createNRTransactionEntry();

        mIncludeMsgInAuditLog = BCConfigHelper.sIncludeMessageInAuditLog();
        
    }
    
    
    /**
     * Unlike the base class, this skips duplicate-detect removal and builds the advisory from the
     * stored protocol, operation, host, trading partner and smart-route data.
     */
    @Override
    public void logError(String ecode, String estate, String edesc, BCTrace trace)
    {
        String errcode = "699";
        if(ecode != null)
            errcode = ecode;
        AdvisoryUtil.sSendErrorAdvisory(
                mProtocolName,
                "Inbound",
                null,
                mOperationID,
                null,
                hostName,
                tpName,
                errcode, estate, edesc,
                mSmartIdData,
                trace);
        // then log the error in the audit log
        this.logErrorNoAdvisory(estate, edesc, trace);
    }
    
    /**
     * Records the ERROR SECURITY status in the audit log; no advisory is sent.
     */
    @Override
    public void logSecErrorNoAdvisory(String estate, String edesc, BCTrace trace)
    {
        this.logStatus(getSecurityErrorStatusConstant(),
                estate, edesc, trace);
    }

    /**
     * Sends the advisory with the same stored fields as logError, then records the security-error
     * status.
     */
    @Override
    public void logSecError(String ecode, String estate, String edesc, BCTrace trace)
    {
        String errcode = "699";
        if(ecode != null)
            errcode = ecode;
        
        AdvisoryUtil.sSendErrorAdvisory(
                mProtocolName,
                "Inbound",
                null,
                mOperationID,
                null,
                hostName,
                tpName,
                errcode,
                estate,
                edesc,
                mSmartIdData,
                trace);
        // then log the error in the audit log
        this.logSecErrorNoAdvisory(estate, edesc, trace);
    }
    
    public void logExceptionSendAdvisory(PGPException ex, BCTrace trace)
    {
        // A null exception is ignored; otherwise the error code defaults to "699" before routing
        // on the security flag, and a missing flag means a plain error.
        if(ex != null) {
            HashMap errorInfo = ex.getErrorInfo();

            String ecode = (String)errorInfo.get("PGP-error_code");
            String estate = (String)errorInfo.get("PGP-error-state");
            String edesc = (String)errorInfo.get("PGP-error_description");
            Boolean secErr = (Boolean)errorInfo.get("PGP-error-security-related");

            if(secErr != null && secErr.booleanValue() == true) {
                String errcode = "699";
                if(ecode != null)
                    errcode = ecode;
                this.logSecError(errcode, estate, edesc, trace);
            }
            else {
                String errcode = "699";
                if(ecode != null)
                    errcode = ecode;
                this.logError(errcode, estate, edesc, trace);
            }
        }
    }
    
    /**
     * Writes nothing to the audit log; only the description is stored, keyed by file name, so a
     * repeated file name replaces the earlier description.
     */
    public void logMessage(String status, String state, String desc, Object msg, String filename, BCTrace trace)
    {
        this.mAuditMessages.put(filename, desc);
    }

    /**
     * Changes the logger's message ID and the audit transaction ID, but not the audit entry's or
     * NR entry's message IDs.
     */
    public void setDocID(String userDocId) {
        this.mMessageId = userDocId;
        this.mAuditContext.setTransactionID(mMessageId);       
    }
    
    public Map getAuditMessages(){
        return this.mAuditMessages;
    }
    
    
}
